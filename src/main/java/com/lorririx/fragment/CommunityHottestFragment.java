/*
 * Shows a paged list of community posts for the "hottest" tab, with pull-to-refresh, cached
 * startup data and loading more on scroll. onCreateView builds the list, adapter and
 * CommunityController once and reuses them. loadContent starts the first load, which shows a
 * cached list from shared preferences and then requests the current page. handleMessage takes
 * results from mHandler, either replacing or appending to mUGCList, and passes the list to the
 * adapter. mCurrentPage and isDataLoading control which page is asked for next. Time between
 * onResume and onPause is summed and reported to analytics in onDestroy.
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

public class CommunityHottestFragment extends AbsChildFragment {

    private static final String TAG = CommunityHottestFragment.class
            .getSimpleName();

    private CommunityController mCommunityController;

    private PullToRefreshListView mListView;

    /**
     * Only logs the clicked row's id; tapping an item opens nothing here.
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

    /**
     * Wall-clock time in seconds, taken at each onResume.
     */
    private long startTime;

    /**
     * Total seconds visible across all resume/pause pairs, sent as "duration" when the fragment is
     * destroyed.
     */
    private long result;

    private CommunityAdapter mCommunityAdapter;

    /**
     * The list the adapter shows. Page-1 and cached results replace it with a new list object;
     * later pages are appended to it in place.
     */
    private ArrayList<UserGeneratedContent> mUGCList = new ArrayList<UserGeneratedContent>();

    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Loads more when the last row becomes visible, but only once the list holds at least
            // 3 items. With 20 items, 14 as the first visible and 6 visible, 14 + 6 == 20 fires.
            // This callback runs on every scroll, so loadData(false) must block repeat requests
            // itself.
            if (totalItemCount >= 3) {
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    Log.i(TAG, "onScroll onload data");
                    LoadMoreData();
                }
            }
        }
    };

    public CommunityHottestFragment() {
        // Sets the inherited title to this tab's label.
        mTitle = "最热";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated begin");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Lazy first load, run at most once per fragment instance. Later visits rely on onResume and
     * pull-to-refresh.
     */
    public void loadContent() {

        if (isFirstVisit) {
            isFirstVisit = false;
            loadData();
        }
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
        // A static flag shared through CommunityController. Clearing it before refreshing means
        // only one visible fragment refreshes for each change.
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
        long endTime = System.currentTimeMillis() / 1000;
        // With a resume at 1000 s and a pause at 1060 s, 60 is added to result.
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
        MobclickAgent.onEvent(mAlbumActivity, "community_hostest_see_time", map);

    }

    @Override
    public void handleMessage(Message msg) {
        Log.i(TAG, "handleMessage what = " + msg.what);
        // Case 1 replaces the list (page-1 style), case 2 appends to it, 1001 ends a failed load,
        // and case 3 shows the cached list that loadData put in mUGCList. The remaining cases only
        // log.
        switch (msg.what) {
        case 1:
            Log.i(TAG, "success obj =\r\n " + msg.obj);
            setUGCList((JSONObject) msg.obj, true);
            break;
        case 2:
            Log.i(TAG, "success obj =\r\n " + msg.obj);
            setUGCList((JSONObject) msg.obj, false);
            break;
        case 1001:
            Log.i(TAG, "fail");
            // Clearing isDataLoading lets a later scroll try the next page again.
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

    private void showDataEmptyHint() {
        // Only ends the pull-to-refresh indicator. Each success and failure path calls it, so the
        // spinner stops whatever the outcome.
        mListView.onRefreshComplete();

    }

    /**
     * Parses the JSON "data" string into posts and either replaces (showLoading true) or appends
     * to mUGCList. mCurrentPage advances only when at least one post arrives and the adapter
     * exists. Otherwise hasMoreData is set false and isDataLoading keeps its value, so a load-more
     * that got an empty page keeps blocking later scroll loads until refreshData clears the flag.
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
            if (mCommunityAdapter != null && ugcList.size() > 0) {
                // After page 1 arrives, mCurrentPage becomes 2, which is both the page the next
                // scroll load asks for and the condition loadData(false) needs.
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
        // With no parent container there is nothing to attach to, so no view is made.
        if (container == null) {
            return null;
        } else {
            // Views, adapter and controller are built only on the first call; later calls reuse
            // mContainer and keep the loaded list.
            if (mContainer == null) {
                Log.i(TAG, "onCreateView mContainer is null");
                mAlbumActivity = (CommonActivity) getActivity();
                mSubContext = mAlbumActivity.getBaseContext();
                // The controller is given mHandler, the same handler that loadData posts message 3
                // to.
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
                // The image loader pauses while the list is dragged and while it flings, and
                // scroll events are still forwarded to mOnScrollListener for load-more.
                mListView.setOnScrollListener(new PauseOnScrollListener(
                        ImageLoader.getInstance(), true, true,
                        mOnScrollListener));
                mListView
                        .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                            @Override
                            public void onRefresh(
                                    PullToRefreshBase<ListView> refreshView) {
                                // Label shows the current date and time in abbreviated form as the
                                // last update time.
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
                // Sets mUserId before any request is built.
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
     * Requests page 1 again and resets the page counter. The reply, handled like any page-1
     * result, replaces the list through setUGCList.
     */
    public void refreshData() {
        if (mCommunityController == null) {
            mCommunityController = new CommunityController(mContext, mHandler);
        }
        resetUid();
        mCurrentPage = 1;
        isDataLoading = false;
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", mUserId);
        params.put("type", CONTENT_TYPE);
        params.put("page", String.valueOf(mCurrentPage));
        params.put("pageSize", PAGE_SIZE);
        mCommunityController.getCommunityList(
                UrlConst.GET_COMMUNITY_UGC_CONTENT_LIST, params);
        // Ends the refresh indicator after 3 seconds even if no response has called
        // onRefreshComplete yet.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.onRefreshComplete();
            }
        }, 3000);
    }

    /**
     * Next page to request; 1 until a non-empty response arrives.
     */
    private int mCurrentPage = 1;
    /**
     * True while a load-more request is outstanding, so repeated scroll callbacks do not send
     * duplicates.
     */
    private boolean isDataLoading = false;
    private boolean isFirstVisit = true;
    private boolean hasMoreData = true;

    /**
     * isFirst true shows the cached list, then always requests the current page. isFirst false
     * requests only after page 1 has been received and no load-more is pending.
     */
    private void loadData(boolean isFirst) {
        Log.i(TAG, "loadData isFirstLoad = " + isFirst + ",mCurrentPage="
                + mCurrentPage + ",isDataLoading=" + isDataLoading);

        if (mCommunityController == null) {
            mCommunityController = new CommunityController(mContext, mHandler);
        }
        resetUid();

        Log.i(TAG, "loadData isFirstLoad = " + isFirst);
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", mUserId);
        params.put("type", CONTENT_TYPE);
        params.put("page", String.valueOf(mCurrentPage));
        params.put("pageSize", PAGE_SIZE);
        if (isFirst) {
            // Show the cached list first, then request fresh data
            String localDataStr = LocalSharedPrefManager.getSharedPref(mSubContext, "UGCList", "hottestUGCListStr");
            Gson gson = new Gson();
            ArrayList<UserGeneratedContent> localUGCList = gson.fromJson(localDataStr,
                    new TypeToken<ArrayList<UserGeneratedContent>>() {
                    }.getType());
            if (localUGCList != null && localUGCList.size() > 0) {
                if (mUGCList == null) {
                    mUGCList = new ArrayList<UserGeneratedContent>();
                }
                mUGCList = localUGCList;
                // The adapter is updated through the handler, not directly here.
                mHandler.sendEmptyMessage(3);
            }
            
            mCommunityController.getCommunityList(
                    UrlConst.GET_COMMUNITY_UGC_CONTENT_LIST, params);
        } else {
            // mCurrentPage > 1 keeps scroll events from requesting before the first page has
            // arrived.
            if (mCurrentPage > 1 && !isDataLoading) {
                isDataLoading = true;
                mCommunityController.getCommunityList(
                        UrlConst.GET_COMMUNITY_UGC_CONTENT_LIST, params);
            }
        }
    }

    /**
     * Uses the logged-in user's uid, or "-1" when there is no user or the uid is empty.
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
     * Sent as the "type" request parameter; the newest tab sends "1" instead.
     */
    public static final String CONTENT_TYPE = "2";

    /**
     * Number of posts asked for per page, sent as "pageSize".
     */
    private static final String PAGE_SIZE = "20";
}
