/*
 * Shows a paged list of community posts for the "newest" tab. It works like the hottest tab, but
 * the first load happens in onResume and pull-to-refresh also re-enables paging. onCreateView
 * builds the list, adapter and CommunityController once. loadData shows a cached list first and
 * then requests the current page. Results come back to handleMessage, which replaces or appends to
 * mUGCList. mCurrentPage, isDataLoading and hasMoreData together decide when scrolling may fetch
 * another page. Visible time is summed across resume/pause pairs and reported to analytics on
 * destroy.
 */
package com.lorririx.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.entity.UserGeneratedContent;
import com.lorririx.fragment.adapter.CommunityAdapter;
import com.lorririx.fragment.controller.CommunityController;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CommonActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.magiceye.manager.LocalSharedPrefManager;
import com.lorririx.utils.StringUtils;
import com.lorririx.widget.pulltorefresh.PullToRefreshBase;
import com.lorririx.widget.pulltorefresh.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityNewestFragment extends AbsChildFragment {

	private static final String TAG = CommunityNewestFragment.class
			.getSimpleName();

	private CommunityController mCommunityController;

	private PullToRefreshListView mListView;

	/**
	 * Only logs the row id of the clicked item.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.d(TAG, "onItemClick.position=" + id);
		}
	};

	private Context mSubContext;

	private RelativeLayout mLoadMoreData;

	private CommonActivity mAlbumActivity;

	private long startTime;

	/**
	 * Accumulated visible seconds, reported as "duration" in onDestroy.
	 */
	private long result;

	private CommunityAdapter mCommunityAdapter;

	/**
	 * Displayed posts. Page-1 and cached data replace the list object; later pages extend it in
	 * place.
	 */
	private ArrayList<UserGeneratedContent> mUGCList = new ArrayList<UserGeneratedContent>();

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			Log.i(TAG, "eeeeeeeeeeeeeonScroll firstVisibleItem = "
					+ firstVisibleItem + ",visibleItemCount = "
					+ visibleItemCount + ", totalItemCount=" + totalItemCount);
			// Triggers load-more once the last row is on screen and the list has 3 or more items.
			// For example, first 10, visible 10 and total 20 fires. The guards in loadData(false)
			// stop this from sending a request on every scroll callback.
			if (totalItemCount >= 3) {
				if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
					Log.i(TAG, "onScroll onload data");
					LoadMoreData();
				}
			}
		}
	};

	public CommunityNewestFragment() {
		// Sets the inherited title shown for this tab.
		mTitle = "最新";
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
		Log.i(TAG, "onResume begin isDatasetChanged :"
				+ CommunityController.isDatasetChanged());
		super.onResume();

		// The controller may not exist yet if onResume runs before onCreateView.
		if (mCommunityController == null) {
			mCommunityController = new CommunityController(mContext, mHandler);
		}

		// Loads on the first visit, and again whenever the list is still empty, such as after a
		// failed first request.
		if (isFirstVisit || mUGCList.size() == 0) {
			isFirstVisit = false;
			loadData();
		}

		// The static flag is cleared before refreshing so that a single change causes one refresh.
		if (CommunityController.isDatasetChanged()) {
			CommunityController.setDatasetChanged(false);
			refreshData();
		}

		startTime = System.currentTimeMillis() / 1000;
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause begin");
		super.onPause();
		// Seconds since the matching onResume are added to the running total.
		long endTime = System.currentTimeMillis() / 1000;
		result += endTime - startTime;
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy begin");
		super.onDestroy();
		clear();
		Map<String, String> map = new HashMap<String, String>();
		map.put("duration", result + "");
		MobclickAgent.onEvent(mAlbumActivity, "community_newest_see_time", map);
	}

	@Override
	public void handleMessage(Message msg) {
		Log.i(TAG, "handleMessage what = " + msg.what);
		switch (msg.what) {
		// Case 1 replaces the list and case 2 appends a page. 1001 ends the spinner and releases
		// the load-more lock, and case 3 shows the cached list set by loadData. The other codes
		// are only logged.
		case 1:
			Log.i(TAG, "success obj =/r/n " + msg.obj);
			setUGCList((JSONObject) msg.obj, true);
			break;
		case 2:
			Log.i(TAG, "success obj =/r/n " + msg.obj);
			setUGCList((JSONObject) msg.obj, false);
			break;
		case 1001:
			Log.i(TAG, "fail");
			showDataEmptyHint();
			isDataLoading = false;
			break;
		case 3:
			Log.i(TAG, "Load local data ");
			if (mCommunityAdapter != null) {
				mCommunityAdapter.updateUGCList(mUGCList);
			}
			break;
		case 5:
			Log.i(TAG, "add concern success");
			break;
		case 6:
			Log.i(TAG, "add DELETE success");
			break;
		case 8:
			Log.i(TAG, "Collect Success");
			break;
		case 9:
			Log.i(TAG, "Collect Fail");
			break;
		case 14:
			Log.i(TAG, "add appreciate success");
			break;
		case 15:
			Log.i(TAG, "add appreciate fail");
			break;
		default:
			break;
		}
	}

	/**
	 * Stops the pull-to-refresh indicator; it is called on both success and failure.
	 */
	private void showDataEmptyHint() {
		mListView.onRefreshComplete();

	}

	/**
	 * The page counter advances only on a non-empty response. An empty one sets hasMoreData to
	 * false, which stops further scroll loads until the list is refreshed. If "data" is
	 * missing, the exception is logged and isDataLoading stays set.
	 */
	private void setUGCList(JSONObject obj, boolean showLoading) {
		Log.i(TAG, "setUGCList");
		try {
			showDataEmptyHint();
			Gson gson = new Gson();
			String deviceList = obj.getString("data");
			ArrayList<UserGeneratedContent> ugcList = gson.fromJson(
					deviceList,
					new TypeToken<ArrayList<UserGeneratedContent>>() {
					}.getType());
			// An adapter is required as well as posts, so results that arrive before onCreateView
			// count as "no more data".
			if (mCommunityAdapter != null && ugcList.size() > 0) {
				mCurrentPage++;
				isDataLoading = false;

				if (showLoading) {
					mUGCList = ugcList;
				} else {
					mUGCList.addAll(ugcList);
				}
				mCommunityAdapter.updateUGCList(mUGCList);
			} else {
				hasMoreData = false;
			}
		} catch (JSONException e) {
			Log.i(TAG, e.getMessage(), e);
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView begin");
		View view = null;
		if (container == null) {
			return null;
		} else {
			// Built once; later calls keep the existing views and the loaded list.
			if (mContainer == null) {
				Log.i(TAG, "onCreateView mContainer is null");
				mAlbumActivity = (CommonActivity) getActivity();
				mSubContext = mAlbumActivity.getBaseContext();
				mCommunityController = new CommunityController(mSubContext,
						mHandler);
				mContainer = (ViewGroup) getActivity().getLayoutInflater()
						.inflate(R.layout.community_child_frame, null);
				mListView = (PullToRefreshListView) mContainer
						.findViewById(R.id.community_listview);

				mCommunityAdapter = new CommunityAdapter(mAlbumActivity);
				mListView.setAdapter(mCommunityAdapter);
				mCommunityAdapter.setmCommunityController(mCommunityController);

				mLoadMoreData = (RelativeLayout) LayoutInflater.from(
						getActivity()).inflate(R.layout.load_more_data, null);
				mListView.setVerticalScrollBarEnabled(true);
				mListView.setOnItemClickListener(mOnItemClickListener);
				// Image loading pauses during drag and fling, and scroll events are passed on to
				// mOnScrollListener.
				mListView.setOnScrollListener(new PauseOnScrollListener(
						ImageLoader.getInstance(), true, true,
						mOnScrollListener));
				mListView
						.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
							@Override
							public void onRefresh(
									PullToRefreshBase<ListView> refreshView) {
								// Formats the current time as an abbreviated date and time for the
								// "last updated" label.
								String label = DateUtils
										.formatDateTime(
												StormApplication.getInstance()
														.getBaseContext(),
												System.currentTimeMillis(),
												DateUtils.FORMAT_SHOW_TIME
														| DateUtils.FORMAT_SHOW_DATE
														| DateUtils.FORMAT_ABBREV_ALL);

								refreshView.getLoadingLayoutProxy()
										.setLastUpdatedLabel(label);
								refreshData();
							}
						});

				// The user id must be set before onResume builds its first request.
				resetUid();
				mContainer.setFocusableInTouchMode(true);
				mContainer.requestFocus();
			}
			view = super.onCreateView(inflater, container, savedInstanceState);
		}
		return view;
	}

	@Override
	public final void clear() {
		if (mListView != null) {
			mListView.setAdapter(null);
		}
		super.clear();
	}

	private void loadData() {
		Log.i(TAG, "loadData");
		loadData(true);
	}

	private void LoadMoreData() {
		Log.i(TAG, "LoadMoreData");
		loadData(false);
	}

	/**
	 * Starts over from page 1 and sets hasMoreData back to true, so scroll loading works again
	 * after an empty page. The page-1 reply goes through setUGCList and replaces the list.
	 */
	public void refreshData() {
		if (mCommunityController == null) {
			mCommunityController = new CommunityController(mContext, mHandler);
		}
		resetUid();
		mCurrentPage = 1;
		isDataLoading = false;
		hasMoreData = true;
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", mUserId);
		params.put("type", CONTENT_TYPE);
		params.put("page", String.valueOf(mCurrentPage));
		params.put("pageSize", PAGE_SIZE);
		mCommunityController.getCommunityList(
				UrlConst.GET_COMMUNITY_UGC_CONTENT_LIST, params);
		// Hides the refresh indicator after 3000 ms in case no reply arrives.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.onRefreshComplete();
			}
		}, 3000);
	}

	/**
	 * Page number sent with the next request; it increases only after a non-empty reply.
	 */
	private int mCurrentPage = 1;
	private boolean isDataLoading = false;
	private boolean isFirstVisit = true;
	/**
	 * Set false by an empty reply. Only refreshData sets it back to true.
	 */
	private boolean hasMoreData = true;

	/**
	 * With isFirst, the cached list is shown and the current page is always requested. Otherwise a
	 * request is sent only after the first page has arrived, no other load-more is pending and the
	 * server has not returned an empty page.
	 */
	private void loadData(boolean isFirst) {
		Log.i(TAG, "loadData isFirstLoad = " + isFirst + ",mCurrentPage "
				+ mCurrentPage + ",isDataLoading " + isDataLoading);

		if (mCommunityController == null) {
			mCommunityController = new CommunityController(mContext, mHandler);
		}
		resetUid();

		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", mUserId);
		params.put("type", CONTENT_TYPE);
		params.put("page", String.valueOf(mCurrentPage));
		params.put("pageSize", PAGE_SIZE);
		if (isFirst) {
			// Show the cached list first, then request fresh data
			String localDataStr = LocalSharedPrefManager.getSharedPref(mSubContext, "UGCList", "newestUGCListStr");
			Gson gson = new Gson();
			ArrayList<UserGeneratedContent> localUGCList = gson.fromJson(localDataStr,
					new TypeToken<ArrayList<UserGeneratedContent>>() {
					}.getType());
			if (localUGCList != null && localUGCList.size() > 0) {
				mUGCList = localUGCList;
				mHandler.sendEmptyMessage(3);
			}
			
			mCommunityController.getCommunityList(
					UrlConst.GET_COMMUNITY_UGC_CONTENT_LIST, params);
		} else {
			// For example, after page 1 succeeds, mCurrentPage is 2 and page 2 is requested. A
			// second scroll callback is blocked until the reply resets isDataLoading.
			if (mCurrentPage > 1 && !isDataLoading && hasMoreData) {
				isDataLoading = true;
				mCommunityController.getCommunityList(
						UrlConst.GET_COMMUNITY_UGC_CONTENT_LIST, params);
			}
		}
	}

	/**
	 * Falls back to "-1" when nobody is logged in or the uid is empty.
	 */
	private void resetUid() {
		MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
		if (user != null && !StringUtils.isEmpty(user.getUid())) {
			mUserId = user.getUid();
		} else {
			Log.i(TAG, "user not login");
			mUserId = "-1";
		}
	}

	private String mUserId = "-1";

	/**
	 * Value of the "type" request parameter for this tab; the hottest tab sends "2".
	 */
	public static final String CONTENT_TYPE = "1";

	/**
	 * Page size sent with every request.
	 */
	private static final String PAGE_SIZE = "20";
}
