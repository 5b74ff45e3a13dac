/*
 * Hosts a two-page ViewPager that switches between a local and a remote content picker, under a
 * title bar whose back control goes through the activity's back handling. The pager, its adapter,
 * the tab indicator and both child fragments are built once, the first time a view is requested
 * with a parent container. Page changes reported through the indicator pause the child being left,
 * resume the one selected and record an index code. onResume passes that code to switchToChild, so
 * the same page is shown again when the host comes back.
 */
package com.lorririx.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorririx.fragment.adapter.FragAdapter;
import com.lorririx.log.Log;
import com.lorririx.magiceye.R;
import com.lorririx.widget.CommonTitleBar;
import com.lorririx.widget.tab.SwitchViewIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

public class SelectContentFragment extends AbsBaseFragment implements View.OnClickListener {
    private static final String TAG = SelectContentFragment.class.getSimpleName();
    private Activity mActivity;

    /**
     * These codes identify a child, not a pager position; the position is always looked up with
     * indexOf in mAllChildFragments, so the two values only have to differ from each other.
     */
    private static final int LOCAL_VIDEO_FRAGMENT_INDEX = 0x65;
    private static final int REMOTE_VIDEO_FRAGMENT_INDEX = 0x66;

    private CommonTitleBar mTitleBar;
    private ViewPager mViewPager;
    private SwitchViewIndicator mTabPageIndicator;
    private FragAdapter mFragAdapter;
    private AbsChildFragment mCurrentChildFragment;

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // Children are paused and resumed by hand here, each only while added and not detached.
        // Example: moving to position 1 pauses the local child, makes the remote child current,
        // sets mCurrentChildIndex to REMOTE_VIDEO_FRAGMENT_INDEX and resumes it.
        public void onPageSelected(int position) {
            if (mCurrentChildFragment != null) {
                if (mCurrentChildFragment.isAdded() && !mCurrentChildFragment.isDetached())
                    mCurrentChildFragment.onPause();
            }

            mCurrentChildFragment = (AbsChildFragment) mFragAdapter.getItem(position);
            // A position that matches neither child leaves mCurrentChildIndex unchanged.
            if (position == mAllChildFragments.indexOf(mLocalVideoFragment)) {
                mCurrentChildIndex = LOCAL_VIDEO_FRAGMENT_INDEX;
            } else if (position == mAllChildFragments.indexOf(mRemoteVideoFragment)) {
                mCurrentChildIndex = REMOTE_VIDEO_FRAGMENT_INDEX;
            }

            if (mCurrentChildFragment.isAdded() && !mCurrentChildFragment.isDetached())
                mCurrentChildFragment.onResume();
        }
    };

    private SelectLocalContentFragment mLocalVideoFragment;
    private SelectRemoteContentFragment mRemoteVideoFragment;
    /**
     * Insertion order fixes the pager positions: the local child, added first, sits at position 0
     * and the remote child at 1.
     */
    private List<AbsChildFragment> mAllChildFragments = new LinkedList<AbsChildFragment>();

    /**
     * Starts on the local page and is kept across pause and resume so onResume can restore the
     * last page.
     */
    private int mCurrentChildIndex = LOCAL_VIDEO_FRAGMENT_INDEX;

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

        View view = null;
        // Without a parent container no view is built and null is returned.
        if (container == null)
            return view;

        // The whole setup is guarded by mContainer, so repeated onCreateView calls reuse the same
        // pager and children instead of adding the children again.
        if (mContainer == null) {
            Log.i(TAG, "onCreateView mContainer is null");

            mActivity = getActivity();
            mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    R.layout.select_content_frame, mContainer, false);

            mLocalVideoFragment = new SelectLocalContentFragment();
            mRemoteVideoFragment = new SelectRemoteContentFragment();

            mAllChildFragments.add(mLocalVideoFragment);
            mAllChildFragments.add(mRemoteVideoFragment);

            mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    R.layout.select_content_frame, null);
            mTitleBar = (CommonTitleBar) mContainer.findViewById(R.id.common_titlebar);

            mFragAdapter = new FragAdapter(getChildFragmentManager());
            for (AbsChildFragment childFragment : mAllChildFragments) {
                mFragAdapter.addChildView(childFragment);
            }

            mViewPager = (ViewPager) mContainer.findViewById(R.id.nested_frame_pager);
            mViewPager.setAdapter(mFragAdapter);
            // Set before the page listener is attached, so the first page change already has a
            // previous child to pause.
            mCurrentChildFragment = mLocalVideoFragment;
            mViewPager.setCurrentItem(0, true);

            mTabPageIndicator = (SwitchViewIndicator) mContainer.findViewById(R.id.new_content_indicator);
            mTabPageIndicator.setViewPager(mViewPager);
            mTabPageIndicator.setOnPageChangeListener(mOnPageChangeListener);

            String title = "";
            title = getResources().getString(R.string.select_content);
            mTitleBar.setTitle(title);
            mTitleBar.setOnclickListener(this);
        }

        view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume begin");
        super.onResume();
        MobclickAgent.onPageStart(TAG);

        switchToChild(mCurrentChildIndex);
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
    public void handleMessage(Message message) {
        switch (message.what) {
            default:
                Log.i(TAG, "handleMessage begin");
                break;
        }
    }

    private void switchToChild(int id) {
        Log.i(TAG, "mCurrentChildIndex = " + mCurrentChildIndex);

        // The id is stored before the isAdded check, so a request made while detached is still
        // applied by the next onResume.
        mCurrentChildIndex = id;

        if (!isAdded())
            return;

        switch (id) {
            case LOCAL_VIDEO_FRAGMENT_INDEX:
                mViewPager.setCurrentItem(mAllChildFragments.indexOf(mLocalVideoFragment), true);
                break;
            case REMOTE_VIDEO_FRAGMENT_INDEX:
                mViewPager.setCurrentItem(mAllChildFragments.indexOf(mRemoteVideoFragment), true);
                break;
            // Unknown codes fall back to the local page.
            default:
                mViewPager.setCurrentItem(mAllChildFragments.indexOf(mLocalVideoFragment), true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_layout:
                // mActivity is only assigned inside the one-time setup in onCreateView.
                mActivity.onBackPressed();
                break;
            default:
                break;
        }
    }
}
