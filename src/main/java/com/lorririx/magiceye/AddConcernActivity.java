/*
 * Fills the default_frame_container layout with a new AddConcernFragment and does nothing else.
 * replace, not add, keeps exactly one fragment in the container.
 */
package com.lorririx.magiceye;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lorririx.fragment.AddConcernFragment;

/**
 * Hosts AddConcernFragment: search users and follow them.
 */
public class AddConcernActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_frame_container);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frame_container, new AddConcernFragment());
		ft.commit();
	}
}
