/*
 * Base fragment: onAttach stores the host, which must be a BaseFragmentActivity; subclasses fill
 * mContainer and the base onCreateView hands it back; and mHandler forwards messages to the
 * subclass's handleMessage until clear drops them.
 */
package com.lorririx.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorririx.magiceye.BaseFragmentActivity;

/**
 * Base of every fragment: its host activity and context, its root view (mContainer, which
 * onCreateView returns), a handler that hands its messages to handleMessage on the main thread,
 * and the title a pager shows for it.
 */
public abstract class AbsBaseFragment extends Fragment {

	protected ViewGroup mContainer;

	protected Context mContext;

	protected BaseFragmentActivity mBaseFragmentActivity;

	protected String mTitle;

	/**
	 * Made without a Looper argument, so it binds to the looper of the thread that constructs the
	 * fragment.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AbsBaseFragment.this.handleMessage(msg);
		}
	};

	public abstract void handleMessage(Message msg);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		// The cast throws ClassCastException if the host is any other activity.
		mBaseFragmentActivity = (BaseFragmentActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is kept across view re-creation (a tab shown again): it leaves its old parent.
		if (mContainer != null && mContainer.getParent() != null) {
			((ViewGroup) mContainer.getParent()).removeView(mContainer);
		}
		// Returns null when a subclass has not built mContainer, which includes after clear().
		return mContainer;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * Called when the fragment is destroyed: no pending message reaches it any more, and its views go.
	 */
	public void clear() {
		mHandler.removeCallbacksAndMessages(null);
		mContainer = null;
	}
}
