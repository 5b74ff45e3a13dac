/*
 * Creates a CommentFragment, hands it the post from the intent and shows it in the frame
 * container.
 */
package com.lorririx.magiceye;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lorririx.entity.UserGeneratedContent;
import com.lorririx.fragment.CommentFragment;

/**
 * Hosts CommentFragment for the post put in the "ugc" extra (gotoCommentActivity).
 */
public class CommentActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_frame_container);

		CommentFragment fragment = new CommentFragment();
		// The post is set before the commit, so it is there when the fragment builds its view. A
		// missing "ugc" extra passes null.
		fragment.setmUserGeneratedContent((UserGeneratedContent) getIntent().getSerializableExtra("ugc"));
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frame_container, fragment);
		ft.commit();
	}
}
