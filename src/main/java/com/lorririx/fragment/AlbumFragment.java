/*
 * Hosts two child pages, local videos and remote videos, in a ViewPager driven by a
 * SwitchViewIndicator, and both children share one AlbumTitleBar. mCurrentChildIndex tracks the
 * visible page with the constants 101 and 102 rather than pager positions. switchToChild and
 * onPageSelected translate between the two through list indexes. Title bar clicks go to whichever
 * child that index names. Page changes pause the old child, resume the new one and turn off edit
 * mode. Time spent on this screen is added up in seconds under the "album" SharedPreferences key
 * across each onResume/onPause pair.
 */
package com.lorririx.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorririx.fragment.adapter.FragAdapter;
import com.lorririx.log.Log;
import com.lorririx.magiceye.R;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.widget.AlbumTitleBar;
import com.lorririx.widget.tab.SwitchViewIndicator;

import java.util.LinkedList;
import java.util.List;

/***
 * 我的视频
 *
 */
public class AlbumFragment extends AbsBaseFragment {
	private static final String TAG = AlbumFragment.class.getSimpleName();

	/**
	 * Child identifiers, separate from pager positions (0 and 1 by list order).
	 */
	private static final int LOCAL_VIDEO_FRAGMENT_INDEX = 101;
	private static final int REMOTE_VIDEO_FRAGMENT_INDEX = 102;
	private AlbumTitleBar mAlbumTitleBar;
	private SwitchViewIndicator mTabPageIndicator;
	private ViewPager mViewPager;
	private Activity mActivity;
	private Context mSubContext;
	private FragAdapter mFragAdapter;
	private LocalVideoFragment mLocalVideoFragment;
	private RemoteVideoFragment mRemoteVideoFragment;
	/**
	 * The order here fixes pager order: local at position 0, remote at 1.
	 */
	private List<AbsChildFragment> mAllChildFragments = new LinkedList<AbsChildFragment>();
	private AbsChildFragment mCurrentChildFragment;
	/**
	 * Starts on local, so the first onResume shows the local page.
	 */
	private int mCurrentChildIndex = LOCAL_VIDEO_FRAGMENT_INDEX;

	// 统计相册页面交互时间
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Running total of seconds written back to the "album" key in onPause.
	 */
	private long result = 0;
	
	private SharedPreferencesUtil sp;
	

	@Override
	public void handleMessage(Message msg) {
		Log.i(TAG, "handleMessage begin");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated begin");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate begin");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView begin");
		if (container == null) {
			return null;
		}
		if (mContainer == null) {
			Log.i(TAG, "onCreateView mContainer is null");
			mActivity = getActivity();
			mSubContext = mActivity.getBaseContext();
			// mContainer is still null here, so the layout is inflated with no parent and not
			// attached.
			mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
					R.layout.album_frame, mContainer, false);
			mLocalVideoFragment = new LocalVideoFragment();
			mRemoteVideoFragment = new RemoteVideoFragment();
			mAllChildFragments.add(mLocalVideoFragment);
			mAllChildFragments.add(mRemoteVideoFragment);
			mAlbumTitleBar = (AlbumTitleBar) mContainer
					.findViewById(R.id.album_titlebar);
			// The child fragment manager makes the pages owned by this fragment rather than by the
			// activity.
			mFragAdapter = new FragAdapter(getChildFragmentManager());
			for (AbsChildFragment fragment : mAllChildFragments) {
				mFragAdapter.addChildView(fragment);
			}
			mViewPager = (ViewPager) mContainer
					.findViewById(R.id.nested_frame_pager);
			mViewPager.setVisibility(View.VISIBLE);
			mViewPager.setAdapter(mFragAdapter);

			// Matches page 0 set below, so the first page change pauses the local child.
			mCurrentChildFragment = mLocalVideoFragment;
			mLocalVideoFragment.setAlbumTitleBar(mAlbumTitleBar);
			mRemoteVideoFragment.setAlbumTitleBar(mAlbumTitleBar);

			mAlbumTitleBar.setOnclickListener(mTitleBarClickListener);

			mViewPager.setCurrentItem(0, true);
			mTabPageIndicator = (SwitchViewIndicator) mContainer
					.findViewById(R.id.album_indicator);
			mTabPageIndicator.setViewPager(mViewPager);
			// The page change listener is registered through the indicator, not directly on the
			// pager.
			mTabPageIndicator.setOnPageChangeListener(mOnPageChangeListener);
		}
		// Built on every call, outside the once-only block, because onResume and onPause both use
		// it.
		sp = new SharedPreferencesUtil(mContext);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume begin");
		// Whole seconds; onPause subtracts this value.
		startTime = System.currentTimeMillis() / 1000;
		sp.setString("fragment", "album");
		super.onResume();
		// Re-resolves the title bar if needed and hands it to both children again on every resume.
		addBar();
		// Restores the last selected child after resume.
		switchToChild(mCurrentChildIndex);
	}

	private void addBar() {
		if (mAlbumTitleBar == null) {
			mAlbumTitleBar = (AlbumTitleBar) mContainer
					.findViewById(R.id.album_titlebar);
		}
		// Runs unconditionally, so onResume assumes onCreateView already built both children.
		mLocalVideoFragment.setAlbumTitleBar(mAlbumTitleBar);
		mRemoteVideoFragment.setAlbumTitleBar(mAlbumTitleBar);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "album onPause begin");
		super.onPause();
		// Example: resumed at 1000 s, paused at 1090 s, stored total 30 gives 90 + 30 = 120, which
		// is written back; both readings are truncated to whole seconds.
		result = System.currentTimeMillis()/1000 - startTime + sp.getLong("album", 0L);
		sp.setLong("album", result);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy begin");
		super.onDestroy();
	}

	// 标题栏
	private View.OnClickListener mTitleBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any unknown index falls back to the local child.
			switch (mCurrentChildIndex) {
			case LOCAL_VIDEO_FRAGMENT_INDEX:
				mLocalVideoFragment.onClickEvent(v);
				break;
			case REMOTE_VIDEO_FRAGMENT_INDEX:
				mRemoteVideoFragment.onClickEvent(v);
				break;
			default:
				mLocalVideoFragment.onClickEvent(v);
				break;
			}
		}
	};
	
	private void switchToChild(int index) {
		Log.i(TAG, "mCurrentChildIndex = " + mCurrentChildIndex);
		mCurrentChildIndex = index;
		// When not added, only the index is recorded, and the next resume applies it.
		if (isAdded()) {
			switch (index) {
			case LOCAL_VIDEO_FRAGMENT_INDEX:
				// indexOf yields 0 for local and 1 for remote, from the list order.
				mViewPager.setCurrentItem(mAllChildFragments
						.indexOf(mLocalVideoFragment), true);
				break;
			case REMOTE_VIDEO_FRAGMENT_INDEX:
				mViewPager.setCurrentItem(mAllChildFragments
						.indexOf(mRemoteVideoFragment), true);
				break;
			default:
				mViewPager.setCurrentItem(mAllChildFragments
						.indexOf(mLocalVideoFragment), true);
				break;
			}
		}
	}

	// viewpager页面切换监听
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Child lifecycle calls are made directly: the page being left gets onPause and the
			// new one onResume, each only if it is added and not detached.
			if (mCurrentChildFragment != null) {
				if (mCurrentChildFragment.isAdded()
						&& !mCurrentChildFragment.isDetached())
					mCurrentChildFragment.onPause();
			}
			mCurrentChildFragment = (AbsChildFragment) mFragAdapter
					.getItem(position);
			// A position matching neither child leaves mCurrentChildIndex unchanged.
			if (position == mAllChildFragments.indexOf(mLocalVideoFragment)) {
				mCurrentChildIndex = LOCAL_VIDEO_FRAGMENT_INDEX;
			} else if (position == mAllChildFragments
					.indexOf(mRemoteVideoFragment)) {
				mCurrentChildIndex = REMOTE_VIDEO_FRAGMENT_INDEX;
				// The remote child is flagged for first loading every time it is selected.
				mRemoteVideoFragment.setFirstLoading(true);
			}
			if (mCurrentChildFragment.isAdded()
					&& !mCurrentChildFragment.isDetached())
				mCurrentChildFragment.onResume();
			// If the shared title bar is in edit mode, the newly shown child has edit mode
			// switched off.
			if (mAlbumTitleBar.isEditMode()) {
				if (mCurrentChildIndex == LOCAL_VIDEO_FRAGMENT_INDEX) {
					((LocalVideoFragment) mCurrentChildFragment).setEditMode(
							false, true, false);
				} else if (mCurrentChildIndex == REMOTE_VIDEO_FRAGMENT_INDEX) {
					((RemoteVideoFragment) mCurrentChildFragment).setEditMode(
							false, false);
				}
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Any scroll state change turns edit mode off; for the local child the third argument
			// depends on whether it has local files, and the casts assume the current child
			// matches the index.
			if (mCurrentChildIndex == LOCAL_VIDEO_FRAGMENT_INDEX) {
				LocalVideoFragment childFragment = (LocalVideoFragment) mCurrentChildFragment;
				if (childFragment.hasLocalFiles()) {
					childFragment.setEditMode(false, true, false);
				} else {
					childFragment.setEditMode(false, true, true);
				}
			} else if (mCurrentChildIndex == REMOTE_VIDEO_FRAGMENT_INDEX) {
				((RemoteVideoFragment) mCurrentChildFragment).setEditMode(
						false, false);
			}
		}
	};
}
