/*
 * Hosts the magic eye list screen. On the first onCreateView it inflates
 * magic_eye_manager_list_frame, sets the title bar's text from a string resource and registers
 * itself for the title bar's clicks, then leaves returning the view to the base class. Only the
 * title bar's back area is handled, forwarding to the host activity's back handling; handler
 * messages are ignored, and the lifecycle methods log and report page start and end to analytics.
 */
package com.lorririx.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorririx.log.Log;
import com.lorririx.magiceye.MagicEyeManagerListActivity;
import com.lorririx.magiceye.R;
import com.lorririx.widget.CommonTitleBar;
import com.umeng.analytics.MobclickAgent;

public class MagicEyeManagerListFragment extends AbsBaseFragment implements
View.OnClickListener{
	private static final String TAG = MagicEyeManagerListFragment.class
			.getSimpleName();
	private CommonTitleBar mCommonTitleBar;
	private MagicEyeManagerListActivity mMagicEyeManagerListActivity;
	private Context mSubContext;
	public MagicEyeManagerListFragment() {
		super();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated begin");
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * No messages are handled here; every one is dropped.
	 */
	@Override
	public void handleMessage(Message msg) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate begin");
		super.onCreate(savedInstanceState);
	}

	/**
	 * Page start here pairs with page end in onPause for analytics timing.
	 */
	@Override
	public void onResume() {
		Log.i(TAG, "onResume begin");
	    super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause begin");
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy begin");
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView begin");
		if (container == null) {
			return null;
		}
		// The view tree is built once; later calls reuse mContainer.
		if (mContainer == null) {
			Log.i(TAG, "onCreateView mContainer is null");
			// Requires the host to be a MagicEyeManagerListActivity, since the cast throws
			// otherwise.
			mMagicEyeManagerListActivity = (MagicEyeManagerListActivity) getActivity();
			mSubContext = mMagicEyeManagerListActivity.getBaseContext();
			mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
					R.layout.magic_eye_manager_list_frame, null);
			mCommonTitleBar = (CommonTitleBar) mContainer
					.findViewById(R.id.common_titlebar);
			String title = getResources().getString(R.string.magic_eye_list);
			mCommonTitleBar.setOnclickListener(this);
			mCommonTitleBar.setTitle(title);
			mContainer.setFocusableInTouchMode(true);
			mContainer.requestFocus();
		}
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_layout:
			mMagicEyeManagerListActivity.onBackPressed();
			break;
		default:
			break;
		}
	}
	
}
