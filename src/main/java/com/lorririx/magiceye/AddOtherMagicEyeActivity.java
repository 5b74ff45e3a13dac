/*
 * Puts an AddOtherMagicEyeFragment in the frame container and keeps a reference to it. Results of
 * activities started from here are passed on to it, because they are delivered to this activity.
 */
package com.lorririx.magiceye;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lorririx.fragment.AddOtherMagicEyeFragment;

/**
 * Hosts AddOtherMagicEyeFragment. The code scan is started from this activity
 * (gotoCodeScanActivity), so its result ("pin_code") is handed on to the fragment.
 */
public class AddOtherMagicEyeActivity extends BaseFragmentActivity {

	/**
	 * Set in onCreate. onActivityResult relies on onCreate having run first.
	 */
	private AddOtherMagicEyeFragment mAddOtherMagicEyeFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_frame_container);

		mAddOtherMagicEyeFragment = new AddOtherMagicEyeFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frame_container, mAddOtherMagicEyeFragment);
		ft.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded whatever its request code. The fragment decides which one is
		// its scan.
		mAddOtherMagicEyeFragment.onActivityResult(requestCode, resultCode, data);
	}
}
