/*
 * Fills the default_frame_container layout with a new MagicEyeFragment. No extras are passed to
 * the fragment here, so they must be on this activity's own intent.
 */
package com.lorririx.magiceye;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lorririx.fragment.MagicEyeFragment;

/**
 * Hosts MagicEyeFragment, the binding wizard, which reads the "status" and "convert_status" extras itself.
 */
public class MagicEyeActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_frame_container);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frame_container, new MagicEyeFragment());
		ft.commit();
	}
}
