/*
 * Fills the default_frame_container layout with a new SelectContentFragment and does nothing else.
 * The screen's whole behaviour lives in that fragment.
 */
package com.lorririx.magiceye;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lorririx.fragment.SelectContentFragment;

/**
 * Hosts SelectContentFragment: pick the phone's or the camera's media for a new post.
 */
public class SelectContentActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_frame_container);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frame_container, new SelectContentFragment());
		ft.commit();
	}
}
