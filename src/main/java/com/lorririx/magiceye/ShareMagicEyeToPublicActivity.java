/*
 * Fills the default_frame_container layout with a new ShareMagicEyeToPublicFragment. Nothing is
 * passed to the fragment here, so its extra must be on this activity's own intent.
 */
package com.lorririx.magiceye;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lorririx.fragment.ShareMagicEyeToPublicFragment;

/**
 * Hosts ShareMagicEyeToPublicFragment, which reads the "index_magic_eye" extra itself.
 */
public class ShareMagicEyeToPublicActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_frame_container);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frame_container, new ShareMagicEyeToPublicFragment());
		ft.commit();
	}
}
