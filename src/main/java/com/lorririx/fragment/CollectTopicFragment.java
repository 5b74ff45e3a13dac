/*
 * Shows the signed-in user's collected topics in a paged list. onResume resets the page counter
 * and requests the first page through the controller. Results come back through handleMessage,
 * which advances the counter and passes the JSON to setUGCList, which either replaces or extends
 * the list held by the adapter. Scrolling near the end requests the next page; isDataLoading and
 * mIsLoadedData gate these requests, and the footer view shows while a later page is pending.
 */
package com.lorririx.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.entity.UserGeneratedContent;
import com.lorririx.fragment.adapter.CollectAdapter;
import com.lorririx.fragment.controller.CollectController;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CollectTopicActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.widget.CommonTitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectTopicFragment extends AbsBaseFragment implements
		View.OnClickListener {
	private static final String TAG = CollectTopicFragment.class
			.getSimpleName();
	public static final String SHAREDPREFERENCE_NAME = "CollectTopic";
	public static final String SHAREDPREFERENCE_KEY = "CollectTopicList";
	private CollectTopicActivity mCollectTopicActivity;
	/**
	 * Footer row added to the list view. It is shown only while a later page is requested and
	 * hidden on any result or failure.
	 */
	private RelativeLayout mLoadMoreData;

	private CommonTitleBar mCommonTitleBar;
	private CollectController mCollectController;
	private ListView mListView;

	private CollectAdapter mCollectAdapter;

	/**
	 * The first page replaces this reference and later pages append to it. The whole list goes to
	 * the adapter after each change.
	 */
	private ArrayList<UserGeneratedContent> mUGCList = new ArrayList<UserGeneratedContent>();

	private static final String PAGE_SIZE = "20";
	/**
	 * The next page to request. It starts at 1, goes back to 1 on each onResume, and goes up by
	 * one only on a successful result (message 1 or 2), never on failure.
	 */
	private int mCurrentPage = 1;
	/**
	 * Set only when a later page is requested, and cleared by message 2 or 1001, so only one later
	 * page is pending at a time. First-page requests neither check nor set it.
	 */
	private boolean isDataLoading = false;

	private boolean mIsLoadedData = false;

	private Context mSubContext;

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			Log.i(TAG, "onScroll firstVisibleItem =" + firstVisibleItem
					+ ",visibleItemCount = " + visibleItemCount);
			// totalItemCount counts the footer, so a list holding only the footer is skipped. With
			// 20 items plus the footer (21), firstVisible 12 and 9 visible gives 21, so the next
			// page loads.
			if (totalItemCount > mListView.getFooterViewsCount()) {
				// mIsLoadedData is set only by the first-page result (message 1) and cleared by an
				// empty later page, so scrolls before the first page or past the last never load more.
				if (mIsLoadedData && totalItemCount > 3) {
					// Load more when the last or the third-to-last item comes into view
					if ((firstVisibleItem + visibleItemCount) == (totalItemCount - 2)
							|| (firstVisibleItem + visibleItemCount) == totalItemCount) {
						Log.i(TAG, "onScroll LoadMoreData begin");
						loadData(false);
					} else {
						Log.i(TAG, "onScroll not LoadMoreData begin");
					}
				}
			}
		}
	};

	@Override
	public void handleMessage(Message msg) {
		Log.i(TAG, "handleMessage what = " + msg.what);
		JSONObject jsonObject;
		switch (msg.what) {
		case 1:
			Log.i(TAG, "success obj =\r\n " + msg.obj);
			// After page 1 arrives the counter becomes 2, which loadData(false) needs before it
			// sends any later request.
			mCurrentPage++;
			mIsLoadedData = true;
			jsonObject = (JSONObject) msg.obj;
			setUGCList(jsonObject, true);
			break;

		case 2:
			Log.i(TAG, "success obj =\r\n " + msg.obj);
			mCurrentPage++;
			isDataLoading = false;
			jsonObject = (JSONObject) msg.obj;
			setUGCList(jsonObject, false);
			break;
		// On failure the counter stays the same, so the next qualifying scroll asks for the same
		// page again.
		case 1001:
			Log.i(TAG, "fail");
			isDataLoading = false;
			mLoadMoreData.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	};

	/**
	 * Reads the "data" string field and parses it with Gson into a list. A missing field throws
	 * JSONException, which is logged, and the shown list stays as it was.
	 */
	private void setUGCList(JSONObject jsonObject, boolean isFirstLoad) {
		Log.i(TAG, "setUGCList");
		try {
			mLoadMoreData.setVisibility(View.GONE);

			Gson gson = new Gson();
			String deviceList = jsonObject.getString("data");
			ArrayList<UserGeneratedContent> UGCList = gson
					.fromJson(
							deviceList,
							new TypeToken<ArrayList<UserGeneratedContent>>() {
							}.getType());
			// A null or empty first page hides both the footer and the list view; an empty later
			// page ends the paging until the first page comes again. The adapter keeps whatever
			// items it already holds.
			if (UGCList != null && UGCList.size() > 0) {
				// The adapter exists only after onCreateView has built the views; a result that
				// arrives earlier is dropped.
				if (null != mCollectAdapter) {
					if (isFirstLoad) {
						// Replaces the reference rather than copying the items, so the list that
						// was parsed becomes the one later pages append to.
						mUGCList = UGCList;
						mListView.setVisibility(View.VISIBLE);
					} else {
						mUGCList.addAll(UGCList);
					}
					mCollectAdapter.updateUGCList(mUGCList);
				}
			} else if (isFirstLoad) {
				showDataEmptyHint();
			} else {
				mIsLoadedData = false;
			}
		} catch (JSONException e) {
			Log.i(TAG, e.toString(), e);
			e.printStackTrace();
		}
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
	public void onResume() {
		Log.i(TAG, "onResume begin");
		super.onResume();
		// Reset before loading, so each return to the fragment fetches from the first page and
		// replaces the list instead of appending to it.
		mCurrentPage = 1;
		loadData(true);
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
		// This block runs only while mContainer is null, so the views, adapter and controller are
		// built once and reused on later calls.
		if (mContainer == null) {
			Log.i(TAG, "onCreateView mContainer is null");
			mCollectTopicActivity = (CollectTopicActivity) getActivity();
			mSubContext = mCollectTopicActivity.getBaseContext();
			mCollectController = new CollectController(mSubContext, mHandler);

			mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
					R.layout.collect_topic_frame, null);
			mCommonTitleBar = (CommonTitleBar) mContainer
					.findViewById(R.id.common_titlebar);
			String title = getResources().getString(
					R.string.my_collect_topics);
			mCommonTitleBar.setOnclickListener(this);
			mCommonTitleBar.setTitle(title);
			mLoadMoreData = (RelativeLayout) LayoutInflater.from(getActivity())
					.inflate(R.layout.load_more_data, null);

			mListView = (ListView) mContainer
					.findViewById(R.id.collect_list_view);
			mCollectAdapter = new CollectAdapter(mCollectTopicActivity);
			mListView.setAdapter(mCollectAdapter);
			mListView.setVerticalScrollBarEnabled(true);
			mListView.setFooterDividersEnabled(false);
			mListView.addFooterView(mLoadMoreData);
			// PauseOnScrollListener pauses image loading during a fling but not during a normal
			// scroll. It forwards each scroll event to mOnScrollListener.
			mListView.setOnScrollListener(
					new PauseOnScrollListener(ImageLoader.getInstance(), false,
							true, mOnScrollListener));

			mCollectAdapter.setmCommunityController(mCollectController);
			mContainer.setFocusableInTouchMode(true);
			mContainer.requestFocus();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_layout:
			mCollectTopicActivity.onBackPressed();
			break;
		default:
			break;
		}
	}

	private void loadData(boolean isFirstLoad) {
		Log.i(TAG, "loadData isFirstLoad = " + isFirstLoad);
		// With no signed-in user only a toast appears; the page counter and flags stay unchanged.
		MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
		if (null == user) {
			Log.i(TAG, "用户未登录");
			userNotLogin();
			return;
		}
		Map<String, String> paras = new HashMap<String, String>();
		paras.put("userId", user.getUid());
		paras.put("page", mCurrentPage + "");
		paras.put("pageSize", PAGE_SIZE);
		if (isFirstLoad) {
			mCollectController.getCollectTopicList(UrlConst.POST_COLLECT_UGC_CONTENT,paras);
		} else {
			Log.i(TAG, "LoadMoreData");
			// The counter must be past 1, meaning the first page has arrived, and no later page
			// may be pending.
			if (mCurrentPage > 1 && !isDataLoading) {
				isDataLoading = true;
				mLoadMoreData.setVisibility(View.VISIBLE);
				mCollectController.getCollectTopicList(UrlConst.POST_COLLECT_UGC_CONTENT,paras);
			}
		}
	}

	private void userNotLogin() {
		Toast.makeText(mContext, "用户未登录", Toast.LENGTH_SHORT).show();
	}

	private void showDataEmptyHint() {
		// Also hides the list view. Only a later non-empty first page makes it visible again.
		mLoadMoreData.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
	}

}
