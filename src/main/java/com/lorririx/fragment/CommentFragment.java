/*
 * Shows one user-generated content item in a list header (portrait, name, time, description,
 * snapshot, counts) above a paged list of its comments, and handles posting comments, liking,
 * collecting, sharing and video playback. Requests go through CommentController, which is given
 * mHandler; handleMessage turns the returned codes into list and UI updates, with code 1 replacing
 * the list and code 2 appending a page. mCurrentPage, hasMoreData and isDataLoading together drive
 * paging: onResume and a successful comment restart at page 1, and the scroll listener asks for
 * later pages. The content must be set with setmUserGeneratedContent before onCreateView, or the
 * header stays empty and loadData sends nothing. While scrolling, onScroll moves the comment, like
 * and share icons between the header row and a top bar, then passes the event to the load-more
 * listener.
 */
package com.lorririx.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.Comment;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.entity.UserGeneratedContent;
import com.lorririx.fragment.adapter.CommentAdapter;
import com.lorririx.fragment.controller.CommentController;
import com.lorririx.fragment.controller.CommunityController;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CommentActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.utils.AnimatorUtils;
import com.lorririx.utils.ImageLoaderUtil;
import com.lorririx.utils.NetworkUtil;
import com.lorririx.utils.ShareSDKUtils;
import com.lorririx.utils.SocketUtils;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.ThreadPoolManager;
import com.lorririx.utils.TimeUtils;
import com.lorririx.utils.VideoContentUtils;
import com.lorririx.utils.WifiUtils;
import com.lorririx.widget.CircularImageView;
import com.lorririx.widget.CommonTitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部评论fragment
 */
public class CommentFragment extends AbsBaseFragment implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Used both as the log tag and as the page name given to MobclickAgent in onResume and
     * onPause.
     */
    private static final String TAG = CommentFragment.class.getSimpleName();

    public static final String SHAREDPREFERENCE_NAME = "Comment";
    public static final String SHAREDPREFERENCE_KEY = "CommentList";

    private static final String USER_ID_KEY = "userId";
    private static final String CONTENT_ID_KEY = "contentId";
    private static final String PAGE_KEY = "page";
    private static final String PAGE_SIZE_KEY = "pageSize";
    /**
     * Kept as a String because every request parameter map here is String to String; each page
     * asks for 20 comments.
     */
    private static final String PAGE_SIZE = "20";
    /**
     * Posted by onClick and handled in handleMessage, which unpacks the user and content ids and
     * starts the like request off the handler.
     */
    private static final int ADD_APPRECIATE = 258;
    /**
     * Executor name shared by addCollect and deleteCollect; addAppreciate uses "comment_pool" and
     * share uses "socket".
     */
    private static final String THREAD_POOL_TAG = "comment_pool_flag";
    /**
     * Sent with a 3200 ms delay after the like animation starts; handleMessage then hides the
     * ImageView carried in msg.obj.
     */
    private static final int HIDE_ADD_IMAGE = 257;
    /** 滑动过程中隐藏的topLayout Y坐标的 */
    private int mTopIconY;

    /** 列表 */
    private ListView mListView;
    /** 评论适配器 */
    private CommentAdapter mCommentAdapter;
    /** 评论的列表数据 */
    private ArrayList<Comment> mComments;
    /**
     * The activity's base context, used to build the controller, to get the input method service
     * and for most toasts.
     */
    private Context mSubContext;
    /** 当前页数 */
    private int mCurrentPage = 1;

    /** 发表评论内容 */
    private EditText mCommentContent;
    /** 评论&收藏&赞&分享操作布局 */
    private View mActionArea;
    /**
     * Used only to hide the soft keyboard after a submit attempt.
     */
    private InputMethodManager mInputMethodManager;
    /**
     * Disabled by clearInputText while a comment is in flight and re-enabled by handler codes 16
     * and 17 or by resetInputText.
     */
    private TextView mCommentSubmit;
    /** 标题样式 */
    private CommonTitleBar mTitleBar;
    /** 控制层对象 */
    private CommentController mCommentController;
    /**
     * Top-bar buttons that take the place of the header row's icons once the header scrolls out of
     * view (see showTopIcon).
     */
    private ImageButton mCommentToHeaderTop, appreciate_ivTop,comment_image_top;
    private ImageButton mShareTop;


    /**
     * Set only when a load-more request starts; cleared in setCommentList and on code 1001, so at
     * most one load-more request is in progress.
     */
    private boolean isDataLoading = false;
    /**
     * Cleared when a page comes back empty, which stops the load-more listener; a non-empty first
     * page sets it again.
     */
    private boolean hasMoreData = true;

    /**
     * Shown when icons move to the top bar and made invisible when they return to the header.
     */
    private RelativeLayout top_button_container;
	private ImageView appreciate_iv;
	private ImageView share_iv;
	private TextView share_tv;
	private TextView appreciate_tv;
	private TextView comment_tv;
	private ImageView comment_iv;

    /** 点击跳转到评论区域 */
    private RelativeLayout mCommentBtnLayout;
    /**
     * Same view as comment_tv, since both are found by R.id.comment_total in generateHeader.
     */
    private TextView mCommentTotal;

    /** 赞btn */
    private RelativeLayout mAppreciateBtnLayout;
    /**
     * Same view as appreciate_tv, since both are found by R.id.appreciate_total.
     */
    private TextView mAppreciateTotal;
    /**
     * The increment image shown during the like animation and hidden through HIDE_ADD_IMAGE.
     */
    private ImageView mIncrementIv;

    /** 分享btn */
    private RelativeLayout mShareBtnLayout;

    /** 头像 */
    private CircularImageView mHeadPortrait;
    /** 昵称 */
    private TextView mCommunityNickname;
    /** 创建时间或者地址 */
    private TextView mCreateTime;
    /** 内容描述 */
    private TextView mCommunitySummary;
    /** 收藏 */
    private ImageView mCollect;
    /** 快照 */
    private ImageView mSnapshot;
    /** 播放按钮 */
    private ImageView mPlay;
    /** 时长 */
    private TextView mDuration;
    /** 个人信息 */
    private RelativeLayout community_user_info_layout;
    /**
     * Frame around the snapshot; a click on it starts playback like the play button.
     */
    private FrameLayout fl_layout;
    /**
     * The item whose comments are shown; read by the header setup, loadData, the click handlers
     * and the share code.
     */
    private UserGeneratedContent mUserGeneratedContent;
    /**
     * The hosting activity, cast in onCreateView, so the fragment works only inside a
     * CommentActivity.
     */
    private CommentActivity mCommentActivity;

    /**
     * Must be called before onCreateView builds the header; a later call does not refill the
     * header views.
     */
    public void setmUserGeneratedContent(UserGeneratedContent mUserGeneratedContent) {
        this.mUserGeneratedContent = mUserGeneratedContent;
    }

    /**
     * Only logs and defers to the base class; all setup is in onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated begin");
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only logs and defers to the base class.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate begin");
        super.onCreate(savedInstanceState);

    }

    /**
     * Total seconds the page has been in the foreground, summed over each resume and pause pair
     * and reported once in onDestroy.
     */
    private long result;
    /**
     * Resume time in whole seconds; for example resuming at 1000 and pausing at 1045 adds 45 to
     * result, and a later 30 second visit makes it 75.
     */
    private long startTime;

    /**
     * Each resume resets paging and reloads page 1, so returning to the screen replaces the list
     * rather than appending to it.
     */
    @Override
    public void onResume() {
        Log.i(TAG, "onResume begin");
        startTime=System.currentTimeMillis()/1000;
        super.onResume();
        mCurrentPage = 1;
        MobclickAgent.onPageStart(TAG);
        loadData(true);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause begin");
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
        // Integer division truncates both times to seconds before subtracting, so very short
        // visits may add 0.
        result+=(System.currentTimeMillis()/1000-startTime);
    }

    /**
     * Sends the summed foreground time as a string under "duration" with the
     * community_comment_page_time event after the base class's clear().
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy begin");
        super.onDestroy();
        clear();
        Map<String, String> map = new HashMap<String, String>();
        map.put("duration", result + "");
        MobclickAgent.onEvent(mCommentActivity, "community_comment_page_time", map);
    }

    /**
     * Dispatches the codes posted to mHandler: list results, comment send results, collect and
     * like requests, the share result and toasts.
     */
    @Override
    public void handleMessage(Message msg) {
        Log.i(TAG, "message what = " + msg.what);
        switch (msg.what) {
        // First-page result: the parsed list replaces mComments.
        case 1:
            Log.i(TAG, "success obj =\r\n " + msg.obj);
            setCommentList((JSONObject) msg.obj, true);
            break;
        // Load-more result: the parsed page is appended to mComments.
        case 2:
            Log.i(TAG, "success obj =\r\n " + msg.obj);
            setCommentList((JSONObject) msg.obj, false);
            break;
        // Clears the loading flag so the next scroll near the bottom can request the page again.
        case 1001:
            isDataLoading = false;
            showDataEmptyHint();
            break;
        // Pushes the current mComments to the adapter again without parsing anything.
        case 3:
            Log.i(TAG, "Load local data ");
            if (mCommentAdapter != null) {
                mCommentAdapter.updateCommentList(mComments);
            }
            break;
        // Result of share(): obj is the resolved play path, possibly null. A URL containing .jpg
        // or .JPG shares as type 2, but only with a non-null path; one containing .mp4 or .MP4
        // shares as type 1 even if the path is null; any other URL shares nothing.
        case 5:
            String resPath = (String) msg.obj;
            if ((mUserGeneratedContent.getUrl().contains(".jpg") || mUserGeneratedContent.getUrl().contains(".JPG"))
                    && resPath != null) {
                ShareSDKUtils.showShare(mCommentActivity, mCommentActivity.getWeiboShareAPI(), resPath,
                        mUserGeneratedContent.getThumbImageUrl(), 2, true);
            } else if (mUserGeneratedContent.getUrl().contains(".mp4") || mUserGeneratedContent.getUrl().contains(".MP4")) {
                ShareSDKUtils.showShare(mCommentActivity, mCommentActivity.getWeiboShareAPI(), resPath,
                        mUserGeneratedContent.getThumbImageUrl(), 1, true);
            }
            break;
        // Marks the community list as changed without refreshing this screen.
        case 14:
            CommunityController.setDatasetChanged(true);// 告知CommunityFragment进行刷新操作
            break;
        // Comment sent: re-enables submit, marks the community list changed and reloads page 1 so
        // the new comment appears.
        case 16:
            mCommentSubmit.setEnabled(true);
            mCurrentPage = 1;
            CommunityController.setDatasetChanged(true);// 评论成功告知CommunityFragment进行刷新操作
            loadData(true);
            Toast.makeText(mSubContext, "\u8bc4\u8bba\u6210\u529f", Toast.LENGTH_SHORT).show();

            break;
        // Comment failed: only re-enables submit; the input was already cleared by clearInputText.
        case 17:
            mCommentSubmit.setEnabled(true);
            Toast.makeText(mSubContext, "\u8bc4\u8bba\u5931\u8d25", Toast.LENGTH_SHORT).show();
            break;
        case 8:
            Toast.makeText(mContext, "\u6536\u85cf\u6210\u529f", Toast.LENGTH_SHORT).show();
            break;
        // Posted by addCollect when the current user has no uid.
        case 29:
            Toast.makeText(mContext, "\u7528\u6237\u672a\u767b\u5f55", Toast.LENGTH_SHORT).show();
            break;
        case HIDE_ADD_IMAGE:
            ((ImageView) msg.obj).setVisibility(View.GONE);
            break;
        case ADD_APPRECIATE:
            HashMap<String, String> ugcInfo = (HashMap<String, String>) msg.obj;
            String userId = ugcInfo.get("userId");
            String contentId = ugcInfo.get("contentId");
            addAppreciate(userId, contentId);
            break;
        // Add-collect request; the flag and icon were already switched in onClick.
        case 260:
            addCollect();
            break;
        // Delete-collect request; addCollect and deleteCollect build their own parameters from the
        // current user and content.
        case 259:
            deleteCollect();
            break;
        default:
            break;
        }

    }

    /**
     * Runs the like request on the "comment_pool" executor; the local count and flag were already
     * updated in onClick.
     */
    private void addAppreciate(final String userId, final String contentId) {
        ThreadPoolManager.getExecutor("comment_pool").execute(new Runnable() {

            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(USER_ID_KEY, userId);
                params.put(CONTENT_ID_KEY, contentId);
                mCommentController.addAppreciate(UrlConst.POST_APPRECIATE, params);

            }
        });
    }

    /**
     * Builds the view tree only once, while mContainer is null, so later calls reuse the same
     * widgets; returns null when there is no container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        if (container == null) {
            return null;
        }

        if (mContainer == null) {
            Log.i(TAG, "onCreateView mContainer is null");
            mCommentActivity = (CommentActivity) getActivity();
            mSubContext = mCommentActivity.getBaseContext();
            // The controller reports back through mHandler, which is how its results reach
            // handleMessage.
            mCommentController = new CommentController(mSubContext, mHandler);

            // 设置mContainer
            mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.comment_frame, null);

            // 设置头部
            mTitleBar = (CommonTitleBar) mContainer.findViewById(R.id.common_titlebar);
            String title = getResources().getString(R.string.comment);
            mTitleBar.setTitle(title);
            mTitleBar.setOnclickListener(this);

            mCommentToHeaderTop = (ImageButton) mContainer.findViewById(R.id.comment_to_header_top);
            appreciate_ivTop = (ImageButton) mContainer.findViewById(R.id.comment_fav_top);
            comment_image_top= (ImageButton) mContainer.findViewById(R.id.comment_image_top);
            mShareTop = (ImageButton) mContainer.findViewById(R.id.comment_share_top);
            mCommentToHeaderTop.setOnClickListener(this);
            appreciate_ivTop.setOnClickListener(this);
            mShareTop.setOnClickListener(this);

            // The header must exist before the content fields are filled, because generateHeader
            // is what looks up mHeadPortrait, mCollect and the other header views.
            View mListViewHead = generateHeader();
            mCommentAdapter = new CommentAdapter(mCommentActivity);
            mListView = (ListView) mContainer.findViewById(R.id.comment_list);
            // Added before setAdapter because ListView on older platform versions refuses header
            // views added after an adapter is set.
            mListView.addHeaderView(mListViewHead);
            mListView.setAdapter(mCommentAdapter);
            mListView.setSelection(0);
            mListView.setSelectionAfterHeaderView();
            // Pauses image loading only during flings (pauseOnScroll false, pauseOnFling true) and
            // forwards each event to the load-more listener; this stays in place only when no
            // content was set.
            mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true,
                    mOnScrollListener));
            mListView.setVerticalScrollBarEnabled(true);

            mCommentContent = (EditText) mContainer.findViewById(R.id.comment_content);
            mCommentSubmit = (TextView) mContainer.findViewById(R.id.comment_submit);
            mCommentSubmit.setOnClickListener(this);
            mInputMethodManager = (InputMethodManager) mSubContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            top_button_container = (RelativeLayout) mContainer.findViewById(R.id.top_button_container);
            // 设置头部数据
            if (mUserGeneratedContent != null) {

                // 设置头像
                String thumbnailUrl = mUserGeneratedContent.getPortraitImage();
                // The logged-out navigation icon serves as the placeholder while the portrait
                // loads and if it fails.
                DisplayImageOptions defaultOptions = ImageLoaderUtil
                        .getDefaultImageBuilder(R.drawable.navigation_login_off_ico_press)
                        .showImageOnLoading(R.drawable.navigation_login_off_ico_press).build();
                ImageLoaderUtil.displayImage(mHeadPortrait, thumbnailUrl, defaultOptions);

                // 设置昵称、简介等
                mCommunityNickname.setText(mUserGeneratedContent.getUserName());
                // getCreateTime is formatted by TimeUtils.showTime before display.
                mCommunitySummary.setText(mUserGeneratedContent.getDescription());

                // 设置快照等
                String cTime = TimeUtils.showTime(mUserGeneratedContent.getCreateTime());
                mCreateTime.setText(cTime);
                // 设置收藏显示
                if (mUserGeneratedContent.isCollected() == 1) {
                    // A collected value of 1 means collected; any other value shows the normal
                    // icon.
                    mCollect.setImageResource(R.drawable.collect_selected);
                } else {
                    mCollect.setImageResource(R.drawable.collect_normal);
                }

                // 判断是否是视频，然后显示播放
                String dura = TimeUtils.secToTime(mUserGeneratedContent.getDuration());
                // Type "1" shows the formatted duration and the play button; type "2" blanks the
                // duration and makes the button INVISIBLE so its space remains; any other type
                // keeps the layout defaults. getContentType must not be null.
                mPlay.setOnClickListener(this);

                if (mUserGeneratedContent.getContentType().equals("1")) {
                    mDuration.setText(dura);
                    mPlay.setVisibility(View.VISIBLE);
                } else if (mUserGeneratedContent.getContentType().equals("2")) {
                    mDuration.setText("");
                    mPlay.setVisibility(View.INVISIBLE);
                }

                DisplayImageOptions options = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.default_pic)
                        .showImageOnLoading(R.drawable.default_pic).build();
                // Same placeholder pattern as the portrait, using default_pic for the snapshot.
                ImageLoaderUtil.displayImage(mSnapshot, mUserGeneratedContent.getThumbImageUrl(), options);


                // 评论,赞,分享
                mCommentTotal.setText(String.valueOf(mUserGeneratedContent.getCommentCount()));
                // These set the server totals, but comment_total is later overwritten with the
                // number of comments actually loaded (see setCommentList).
                mAppreciateTotal.setText(String.valueOf(mUserGeneratedContent.getAppreciateCount()));
                // 添加监听
                mCollect.setOnClickListener(this);
                mCommentBtnLayout.setOnClickListener(this);
                mAppreciateBtnLayout.setOnClickListener(this);
                mShareBtnLayout.setOnClickListener(this);

                // ListView keeps a single scroll listener, so this call replaces the
                // PauseOnScrollListener wrapper set above; onScroll passes each event on to the
                // load-more listener.
                mListView.setOnScrollListener(this);
                // Posted so it runs after the list has laid out; onScroll only moves icons into
                // the top bar while comment_iv is VISIBLE, so this fixes the starting state.
                mListView.post(new Runnable() {

                    @Override
                    public void run() {
                        comment_iv.setVisibility(View.VISIBLE);
                        comment_image_top.setVisibility(View.VISIBLE);
                        appreciate_iv.setVisibility(View.VISIBLE);
                        appreciate_ivTop.setVisibility(View.VISIBLE);
                        share_iv.setVisibility(View.VISIBLE);
                        mShareTop.setVisibility(View.VISIBLE);
                    }
                });
            }
            // mActionArea is the same view as community_comment_layout, which generateHeader hid;
            // it is shown here once the header is populated.
            mActionArea.setVisibility(View.VISIBLE);
            // Lets the container take focus so the comment EditText does not hold it when the
            // screen opens.
            mContainer.setFocusableInTouchMode(true);
            mContainer.requestFocus();
        }
        // The base class decides what view is returned, using the mContainer built above.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    /**
     * Reads the "data" field, parses it with Gson into Comment objects and updates paging.
     * Example: page 1 with 20 items sets mComments to those 20 and mCurrentPage to 2; page 2 with
     * 5 items makes 25 and page 3. A missing "data" field throws JSONException, which is only
     * logged.
     */
    private void setCommentList(JSONObject json, boolean isFirstLoad) {
        Log.i(TAG, "setCommentList isFirstLoad = " + isFirstLoad);
        try {
            // Cleared first so that a parse failure still lets the next load-more start.
            isDataLoading = false;
            String comments = json.getString("data");
            if (!StringUtils.isEmpty(comments)) {
                // 初始加载数据
                Log.i(TAG, "setCommentList json = " + comments);

                Gson gson = new Gson();
                ArrayList<Comment> commentList = gson.fromJson(comments, new TypeToken<ArrayList<Comment>>() {
                }.getType());
                if (commentList != null && commentList.size() > 0) {
                    // The page counter moves on only for a non-empty page, so an empty reply keeps
                    // asking for the same page number.
                    mCurrentPage++;
                    if (mCommentAdapter != null) {
                        if (isFirstLoad) {
                            mComments = commentList;
                            hasMoreData = true;
                        } else {
                            // Assumes a first-page load has already set mComments.
                            mComments.addAll(commentList);
                        }
                        mCommentAdapter.updateCommentList(mComments);
                        // comment_tv is the same view as mCommentTotal, so the header count now
                        // shows loaded comments, e.g. 25, instead of the server total.
                        comment_tv.setText(String.valueOf(mComments.size()));

                    }
                } else {
                    // An empty page sets hasMoreData to false, and the load-more listener then
                    // stops requesting pages. A non-empty first-page load sets it back to true.
                    showDataEmptyHint();
                    hasMoreData = false;
                }

            } else {
                // An empty "data" string leaves hasMoreData unchanged, unlike an empty parsed
                // list.
                showDataEmptyHint();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i(TAG, e.getMessage(), e);
        }
    }

    /**
     * Every click, including back, first passes a connectivity gate. On Wi-Fi, an SSID containing
     * the fixed substring "moyan" after lowercasing counts as no internet and any other SSID
     * passes; off Wi-Fi, NetworkUtil decides.
     */
    @Override
    public void onClick(View view) {

        if (WifiUtils.getInstance(mBaseFragmentActivity).isWifiConnected()) {
            if (WifiUtils.getInstance(mBaseFragmentActivity).getWifiConnectionInfo().getSSID().toLowerCase()
                    .contains("moyan")) {
                Toast.makeText(mBaseFragmentActivity, "请先连接网络！", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (!NetworkUtil.isConnectInternet(mBaseFragmentActivity)) {
            Toast.makeText(mBaseFragmentActivity, "请先连接网络！", Toast.LENGTH_SHORT).show();
            return;
        }

        switch (view.getId()) {
        // Both the play button and the snapshot frame start playback.
        case R.id.play:
        	case R.id.fl_layout:
            startPlay();
            break;
        case R.id.titlebar_back_layout:
            mCommentActivity.onBackPressed();
            break;
        case R.id.community_user_info_layout:
            if (mUserGeneratedContent != null) {
                String uid = mUserGeneratedContent.getUserId();
                mCommentActivity.gotoUserDetailActivity(uid);
            }
            break;
        case R.id.appreciate_btn_layout:
        case R.id.appreciate_iv:
        case R.id.comment_fav_btn:
        case R.id.comment_fav_top:
            //判断是否登陆，是否重复点赞
            MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
            if (user.isLogin()) {
            	
                    final String userId = String.valueOf(user.getUid());
                    final String contentId = mUserGeneratedContent.getContentId();
                    if (mUserGeneratedContent.isAppreciated() == 0) {
                        mUserGeneratedContent.setAppreciated(1);
                        int appreTotal = mUserGeneratedContent.getAppreciateCount() + 1;
                        mUserGeneratedContent.setAppreciateCount(appreTotal);
                        mAppreciateTotal.setText(String.valueOf(appreTotal));

                        // 点赞动画
                        mIncrementIv.setVisibility(View.VISIBLE);
                        // Starts the increment animation; the view is hidden 3200 ms later by the
                        // delayed HIDE_ADD_IMAGE message.
                        Animation appAnim = AnimationUtils.loadAnimation(mCommentActivity, R.anim.appreciate_add);
                        mIncrementIv.startAnimation(appAnim);
                        Message message = Message.obtain();
                        message.what = HIDE_ADD_IMAGE;
                        message.obj = mIncrementIv;
                        mHandler.sendMessageDelayed(message, 3200);

                        Message msg = Message.obtain();
                        msg.what = ADD_APPRECIATE;
                        HashMap<String, String> ugcInfo = new HashMap<String, String>();
                        ugcInfo.put("userId", userId);
                        ugcInfo.put("contentId", contentId);
                        msg.obj = ugcInfo;
                        // The request itself starts when handleMessage receives ADD_APPRECIATE.
                        mHandler.sendMessage(msg);


                    } else {
                        String hint = mSubContext.getResources().getString(R.string.appreciate_hint);
                        Toast.makeText(mSubContext, hint, Toast.LENGTH_SHORT).show();
                    }
            } else {
                Toast.makeText(mSubContext, "您为未登录，请先登录", Toast.LENGTH_SHORT).show();
            }



            break;
        case R.id.share_btn_layout:
        case R.id.share_iv:
        case R.id.comment_share_btn:
        case R.id.comment_share_top:
        	// Sharing requires a logged-in user; the early return also skips the share analytics
        	// event.
        	boolean login = AccountManager.getInstance().getMagicEyeUser().isLogin();
    		if (!login) {
    			Toast.makeText(mContext, "请先登录！", Toast.LENGTH_SHORT).show();
    			return;
    		}
            share();
            MobclickAgent.onEvent(mCommentActivity, "community_share_click");
            break;
            // Toggles the local collected flag and icon first, then posts 259 to delete or 260 to
            // add. The cast holds because only mCollect uses this id here.
            case R.id.collect:
                Message msg = Message.obtain();
                if (mUserGeneratedContent.isCollected() == 1) {
                    mUserGeneratedContent.setCollected(0);
                    ImageView imgView = (ImageView) view;
                    imgView.setImageResource(R.drawable.collect_normal);
                    msg.what = 259;

                    HashMap<String, String> ugcInfo = new HashMap<String, String>();
                    ugcInfo.put("userId", String.valueOf(mUserGeneratedContent.getUserId()));
                    ugcInfo.put("contentId", mUserGeneratedContent.getContentId());
                    msg.obj = ugcInfo;
                } else {
                    mUserGeneratedContent.setCollected(1);
                    ImageView imgView = (ImageView) view;
                    imgView.setImageResource(R.drawable.collect_selected);
                    msg.what = 260;

                    HashMap<String, String> ugcInfo = new HashMap<String, String>();
                    ugcInfo.put("userId", String.valueOf(mUserGeneratedContent.getUserId()));
                    ugcInfo.put("contentId", mUserGeneratedContent.getContentId());
                    msg.obj = ugcInfo;
                }
                mHandler.sendMessage(msg);

                MobclickAgent.onEvent(mCommentActivity, "community_collection_click");
                break;
        case R.id.comment_submit:
            // Trimmed, so a comment of only spaces counts as empty; the send-comment event is
            // logged in every case.
            String content = mCommentContent.getText().toString().trim();
            if (StringUtils.isEmpty(content)) {
                mInputMethodManager.hideSoftInputFromWindow(mCommentContent.getWindowToken(), 0);
                Toast.makeText(mContext, "评论不能为空", Toast.LENGTH_LONG).show();
            } else {
                // A comment is sent over any working connection. Without one the no-connection
                // toast appears instead.
                if (NetworkUtil.isConnectInternet(mBaseFragmentActivity)) {
                    sendComment(content);
                    mInputMethodManager.hideSoftInputFromWindow(mCommentContent.getWindowToken(), 0);
                } else {
                    Toast.makeText(mContext, "网络无连接", Toast.LENGTH_LONG).show();
                }
            }
            MobclickAgent.onEvent(mCommentActivity, "community_send_comment_click");
            break;
        // The header button and its top-bar copy both return to the top of the list.
        case R.id.comment_to_header_btn:
        case R.id.comment_to_header_top:
            scrollToHeader();
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing when no content was set; VideoContentUtils receives the raw content URL and the
     * content id.
     */
    private void startPlay() {
        Log.i(TAG, "startPlay");
        if (mUserGeneratedContent != null) {
            String url_base = mUserGeneratedContent.getUrl();
            VideoContentUtils.startPlay(getActivity(), url_base, mUserGeneratedContent.getContentId());
        }
    }

    /**
     * Position 0 is the header view, so selecting it brings the header back to the top.
     */
    private void scrollToHeader() {
        Log.i(TAG, "scrollToHeader");
        mCommentAdapter.notifyDataSetChanged();
        mListView.setSelection(0);
    }

    /**
     * The input is cleared and submit disabled before the login check; when nobody is logged in,
     * resetInputText turns submit back on.
     */
    private void sendComment(String content) {
        // prepare input text
        clearInputText();
        MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
        if (!user.isLogin()) {
            Log.i(TAG, "用户未登录");
            resetInputText();
            userNotLogin();// 提示用户未登录
        } else {
            if (mUserGeneratedContent != null && !StringUtils.isEmpty(mUserGeneratedContent.getContentId())) {
                Map<String, String> params = new HashMap<>();
                // The user id comes from the logged-in account, not from the content's owner.
                params.put(USER_ID_KEY, user.getUid());
                params.put(CONTENT_ID_KEY, mUserGeneratedContent.getContentId());
                params.put("content", content);
                // The outcome arrives as handler code 16 or 17, which re-enables submit.
                mCommentController.sendCommentContent(UrlConst.POST_SEND_COMMENT, params);
            }
        }
    }

    /**
     * Shows the same not-logged-in toast as handler code 29.
     */
    private void userNotLogin() {
        Toast.makeText(mContext, "用户未登录", Toast.LENGTH_LONG).show();
    }

    /**
     * Like resetInputText but leaves submit disabled until a send result arrives.
     */
    private void clearInputText() {
        mCommentSubmit.setEnabled(false);
        mCommentContent.getText().clear();
        mCommentContent.setHint(mContext.getString(R.string.comments_hint));
        if (mCommentContent.hasFocus()) {
            mCommentContent.clearFocus();
            mCommentContent.setCursorVisible(false);
        }
    }

    /**
     * Like clearInputText but re-enables submit, for the cases where no request was sent.
     */
    private void resetInputText() {
        mCommentSubmit.setEnabled(true);
        mCommentContent.getText().clear();
        mCommentContent.setHint(mContext.getString(R.string.comments_hint));
        if (mCommentContent.hasFocus()) {
            mCommentContent.clearFocus();
            mCommentContent.setCursorVisible(false);
        }
    }

    /**
     * Runs on the collect executor; an empty uid posts code 29 instead of sending a request.
     */
    private void addCollect() {
        ThreadPoolManager.getExecutor(THREAD_POOL_TAG).execute(new Runnable() {
            
            @Override
            public void run() {
                MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
                String userId = user.getUid();
                if (StringUtils.isEmpty(userId)) {
                    mHandler.sendEmptyMessage(29);// 提示用户未登录
                    return;
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put(USER_ID_KEY, String.valueOf(userId));
                    params.put(CONTENT_ID_KEY, mUserGeneratedContent.getContentId());
                    mCommentController.addCollect(UrlConst.POST_ADD_COLLECT, params);
                }
            }
        });
    }

    /**
     * Unlike addCollect there is no empty-uid check here; the uid is sent as it is.
     */
    private void deleteCollect() {
        ThreadPoolManager.getExecutor(THREAD_POOL_TAG).execute(new Runnable() {
            
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put(USER_ID_KEY, AccountManager.getInstance().getMagicEyeUser().getUid());
                params.put(CONTENT_ID_KEY, mUserGeneratedContent.getContentId());
                mCommentController.deleteCollcet(UrlConst.POST_DELETE_COLLECT, params);
            }
        });
    }

    /**
     * Inflates the list header and binds its views and click listeners. Several fields share
     * views: comment_tv and mCommentTotal, appreciate_tv and mAppreciateTotal, and mActionArea and
     * the local layout.
     */
    private View generateHeader() {
        View headView = View.inflate(mContext, R.layout.detail_header, null);
        comment_iv = (ImageView) headView.findViewById(R.id.comment_iv);
        appreciate_iv = (ImageView) headView.findViewById(R.id.appreciate_iv);
        share_iv = (ImageView) headView.findViewById(R.id.share_iv);
        comment_tv = (TextView) headView.findViewById(R.id.comment_total);
        appreciate_tv = (TextView) headView.findViewById(R.id.appreciate_total);
        share_tv = (TextView) headView.findViewById(R.id.share_tv);

        mActionArea = headView.findViewById(R.id.community_comment_layout);
        mHeadPortrait = (CircularImageView) headView.findViewById(R.id.head_portrait);
        mCommunityNickname = (TextView) headView.findViewById(R.id.community_nickname);
        mCreateTime = (TextView) headView.findViewById(R.id.create_time);
        mCommunitySummary = (TextView) headView.findViewById(R.id.community_summary);
        mCollect = (ImageView) headView.findViewById(R.id.collect);
        mSnapshot = (ImageView) headView.findViewById(R.id.snapshot_community);
        // 动态设置 headView的 高度
        int screenWidth = StormApplication.getInstance().mScreenWidth;
        // The snapshot is half the screen width tall; on a 1080 px wide screen it is 540 px.
        mSnapshot.getLayoutParams().height = screenWidth / 2;
        mPlay = (ImageView) headView.findViewById(R.id.play);
        mDuration = (TextView) headView.findViewById(R.id.duration);

        // 评论,赞,分享
        LinearLayout layout = (LinearLayout) headView.findViewById(R.id.community_comment_layout);
        // Hides the action row until onCreateView shows it again through mActionArea.
        layout.setVisibility(View.GONE);
        mCommentBtnLayout = (RelativeLayout) headView.findViewById(R.id.comment_btn_layout);
        mCommentTotal = (TextView) headView.findViewById(R.id.comment_total);
        mAppreciateBtnLayout = (RelativeLayout) headView.findViewById(R.id.appreciate_btn_layout);
        mAppreciateTotal = (TextView) headView.findViewById(R.id.appreciate_total);
        mIncrementIv = (ImageView) headView.findViewById(R.id.increment_iv);
        mShareBtnLayout = (RelativeLayout) headView.findViewById(R.id.share_btn_layout);
        mAppreciateTotal = (TextView) headView.findViewById(R.id.appreciate_total);
        community_user_info_layout = (RelativeLayout) headView.findViewById(R.id.community_user_info_layout);
        
        fl_layout=(FrameLayout) headView.findViewById(R.id.fl_layout);
        
        
        appreciate_iv.setOnClickListener(this);
        share_iv.setOnClickListener(this);
        mPlay.setOnClickListener(this);
        fl_layout.setOnClickListener(this);

        community_user_info_layout.setOnClickListener(this);
        return headView;
    }

    /**
     * On the first scroll state change, measures the window y of the share top button's vertical
     * centre, e.g. top at 100 and height 60 gives 130. It is measured once, while mTopIconY is
     * still 0.
     */
    @Override
    public void onScrollStateChanged(AbsListView comments, int scrollState) {
        if (mTopIconY == 0) {
            int[] sharePosition = new int[2];
            mShareTop.getLocationInWindow(sharePosition);
            mTopIconY = sharePosition[1] + mShareTop.getHeight() / 2;
        }
    }

    /**
     * Moves the icons to the top bar or back to the header, then passes the event on for
     * load-more.
     */
    @Override
    public void onScroll(AbsListView comments, int position, int count, int all) {
        int[] commentPosition;
        int index = 0;
        commentPosition = new int[2];
        comment_iv.getLocationInWindow(commentPosition);
        // Zero-based index of the first visible comment plus one, so with one header, position 0
        // (header visible) gives 0 and position 1 gives 1.
        index = position - mListView.getHeaderViewsCount() + 1;

        // Shows the top bar once the header has scrolled past, or the comment icon is above the
        // measured line. Requiring comment_iv to be VISIBLE makes this fire once per crossing,
        // because showTopIcon(true) hides it.
        if ((index > 0 || commentPosition[1] < mTopIconY) && comment_iv.getVisibility() == View.VISIBLE) {
            Log.i(TAG, "show anim");
            showTopIcon(true);
        } else if (index <= 0 && commentPosition[1] > mTopIconY && comment_iv.getVisibility() != View.VISIBLE) {
            Log.i(TAG, "hide anim");
            showTopIcon(false);
        }
        mOnScrollListener.onScroll(comments, position, count, all);
    }

    /**
     * 显示头部Icon
     * 
     * @param isAnim
     *            是否执行动画
     */
    private void showTopIcon(boolean isAnim) {
        // 头部按钮
        int[] actionAreaPosition = new int[2];
        // Window positions are read before any visibility changes so that the offsets between each
        // header icon and its top-bar copy reflect the current layout.
        int[] commentTopBtnPosition = new int[2];
        int[] shareTopBtnPosition = new int[2];
        int[] favTopBtnPosition = new int[2];
        // 底部按钮
        int[] commentBtnPosition = new int[2];
        int[] favBtnPosition = new int[2];
        int[] shareBtnPositon = new int[2];
        int[] appreciate_ivTopPostion = new int[2];
        int[] appreciate_ivPostion = new int[2];
        mCommentToHeaderTop.getLocationInWindow(commentTopBtnPosition);
        comment_iv.getLocationInWindow(commentBtnPosition);
        comment_image_top.getLocationInWindow(favBtnPosition);
        appreciate_iv.getLocationInWindow(appreciate_ivPostion);
        appreciate_ivTop.getLocationInWindow(appreciate_ivTopPostion);
        share_iv.getLocationInWindow(shareBtnPositon);
        mShareTop.getLocationInWindow(shareTopBtnPosition);
        // true moves icons into the top bar and false returns them to the header row; both
        // directions use animations.
        if (isAnim) {
            // 计算动画 分享
            int diffShare = shareBtnPositon[0] - shareTopBtnPosition[0];
            // Each offset is header position minus top-bar position, e.g. share_iv at x=900 and
            // mShareTop at x=980 gives diffShare = -80.
            int diffShareY = shareBtnPositon[1] - shareTopBtnPosition[1];
            // 计算动画 赞
            int diffFav = appreciate_ivPostion[0] - appreciate_ivTopPostion[0];
            int diffFavY = appreciate_ivPostion[1] - appreciate_ivTopPostion[1];
            // 计算动画 评论
            int diffTopLine = commentBtnPosition[0] - favBtnPosition[0];
            int diffTopLineY = commentBtnPosition[1] - favBtnPosition[1];
            // 计算动画 去头部按钮
            int diffTopGoHead = actionAreaPosition[0] - commentTopBtnPosition[0];
            // actionAreaPosition is never filled by getLocationInWindow, so it stays at {0, 0} in
            // these sums.
            int diffTopGoHeadY = actionAreaPosition[1] - commentTopBtnPosition[1];

            // The header copies are made invisible rather than gone, so the header row keeps its
            // height while the top-bar copies animate in.
            top_button_container.setVisibility(View.VISIBLE);
            mCommentToHeaderTop.setVisibility(View.VISIBLE);
            // Because actionAreaPosition is {0, 0}, the vertical argument is minus the top
            // button's window y.
            TranslateAnimation translateActionAreaAnimation = AnimatorUtils.getIconTranslateAnimation(0, 0,
                    actionAreaPosition[1] - commentTopBtnPosition[1], 0);
            AnimatorUtils.cancelAnimation(mActionArea);
            mActionArea.startAnimation(translateActionAreaAnimation);

            Animation translateAnimationLine = AnimatorUtils.getIconTranslateAnimation(diffTopLine, 0, diffTopLineY, 0);
            comment_iv.setVisibility(View.INVISIBLE);
            comment_tv.setVisibility(View.INVISIBLE);
            comment_image_top.setVisibility(View.VISIBLE);
            AnimatorUtils.cancelAnimation(comment_iv);
            AnimatorUtils.cancelAnimation(comment_tv);
            comment_image_top.startAnimation(translateAnimationLine);

            Animation translateAnimationFav = AnimatorUtils.getIconTranslateAnimation(diffFav, 0, diffFavY, 0);
            appreciate_iv.setVisibility(View.INVISIBLE);
            appreciate_tv.setVisibility(View.INVISIBLE);
            appreciate_ivTop.setVisibility(View.VISIBLE);
            AnimatorUtils.cancelAnimation(appreciate_iv);
            AnimatorUtils.cancelAnimation(appreciate_tv);
            appreciate_ivTop.startAnimation(translateAnimationFav);

            Animation translateAnimationShare = AnimatorUtils.getIconTranslateAnimation(diffShare, 0, diffShareY, 0);
            share_iv.setVisibility(View.INVISIBLE);
            share_tv.setVisibility(View.INVISIBLE);
            mShareTop.setVisibility(View.VISIBLE);
            AnimatorUtils.cancelAnimation(share_iv);
            AnimatorUtils.cancelAnimation(share_tv);

            // Animations on the header copies are cancelled before the top copies start, so a
            // return animation still running on them does not keep moving.
            mShareTop.startAnimation(translateAnimationShare);

        } else {
            // 计算动画 评论
            int diffCommentTop = favBtnPosition[0] - commentBtnPosition[0];
            // 计算动画 赞
            int diffFavTop = appreciate_ivTopPostion[0] - appreciate_ivPostion[0];
            // 计算动画 分享
            int diffShareTop = shareTopBtnPosition[0] - shareBtnPositon[0];

            // 上滑动画
            TranslateAnimation translateActionAreaAnimation = AnimatorUtils.getIconTranslateAnimation(0, 0, 0, 0);
            // Restarts the action row with zero offsets, replacing any translation begun when the
            // icons moved up.
            AnimatorUtils.cancelAnimation(mActionArea);
            mActionArea.startAnimation(translateActionAreaAnimation);

            // translate动画动画
            mCommentToHeaderTop.setVisibility(View.INVISIBLE);
            top_button_container.setVisibility(View.INVISIBLE);
            Animation translateAnimationComment = AnimatorUtils.getIconTranslateAnimation(diffCommentTop, 0, 0, 0);
            // 缩放动画
            Animation scaleAnimationComment = AnimatorUtils.getIconScaleAnimation(0f, 1f, 0f, 1f, diffCommentTop, 0f);
            comment_image_top.setVisibility(View.INVISIBLE);
            comment_iv.setVisibility(View.VISIBLE);
            comment_tv.setVisibility(View.VISIBLE);
            AnimatorUtils.cancelAnimation(comment_iv);
            comment_iv.startAnimation(translateAnimationComment);
            comment_tv.startAnimation(scaleAnimationComment);

            // 分享
            Animation translateAnimationShare = AnimatorUtils.getIconTranslateAnimation(diffShareTop, 0, 0, 0);
            Animation scaleAnimationshare = AnimatorUtils.getIconScaleAnimation(0f, 1f, 0f, 1f, diffShareTop, 0f);
            share_iv.setVisibility(View.VISIBLE);
            share_tv.setVisibility(View.VISIBLE);
            mShareTop.setVisibility(View.INVISIBLE);
            // Stops the top-bar copy's animation after hiding it; the same is done for the like
            // copy below.
            AnimatorUtils.cancelAnimation(mShareTop);
            share_iv.startAnimation(translateAnimationShare);
            share_tv.startAnimation(scaleAnimationshare);

            // 赞
            Animation translateAnimationFav = AnimatorUtils.getIconTranslateAnimation(diffFavTop, 0, 0, 0);
            Animation scaleAnimationFav = AnimatorUtils.getIconScaleAnimation(0f, 1f, 0f, 1f, diffFavTop, 0);
            appreciate_iv.setVisibility(View.VISIBLE);
            appreciate_tv.setVisibility(View.VISIBLE);
            appreciate_ivTop.setVisibility(View.INVISIBLE);
            AnimatorUtils.cancelAnimation(appreciate_ivTop);
            appreciate_iv.startAnimation(translateAnimationFav);
            appreciate_tv.startAnimation(scaleAnimationFav);

        }
    }

    /**
     * 获取资源播放地址后发起分享
     */
    private void share() {
        // Resolves the play path over the socket on the "socket" executor and posts it as code 5,
        // where handleMessage picks the share type.
        if (mUserGeneratedContent != null) {
            ThreadPoolManager.getExecutor("socket").execute(new Runnable() {

                @Override
                public void run() {
                    // Blocking socket work stays on the executor thread; only the result is handed
                    // to mHandler.
                    String resPath = SocketUtils.getInstance().getResPlayUrl(mUserGeneratedContent.getUrl());
                    Message msg = Message.obtain();
                    msg.what = 5;
                    msg.obj = resPath;
                    mHandler.sendMessage(msg);
                }
            });
        }
    }

    // 滚动到底部时加载更多
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        // Empty; the outer onScrollStateChanged does not forward here.
        @Override
        public void onScrollStateChanged(AbsListView comments, int scrollState) {

        }

        // Requests the next page when the last visible position equals the total or the total
        // minus 2. Example: 1 header plus 20 comments gives all = 21; first visible 12 and 9
        // visible gives lastItem 21, so loadData(false) runs.
        @Override
        public void onScroll(AbsListView comments, int position, int count, int all) {
            // all must exceed the footer count so that an empty list does not trigger a load.
            if (hasMoreData && all > mListView.getFooterViewsCount()) {
                int lastItem = position + count;
                if (lastItem == all - 2 || lastItem == all) {
                    loadData(false);
                } else {
                    Log.i(TAG, "onScroll not LoadMoreData begin");
                }
            }
        }
    };

    /**
     * flag true always requests page mCurrentPage and does not set isDataLoading. flag false
     * requests only after a first page has been loaded (mCurrentPage > 1) and while no other
     * load-more is running, and it marks one as running.
     */
    private void loadData(boolean flag) {
        Log.i(TAG, "loadData isFirstLoad = " + flag);
        try {
            Map<String, String> params = new HashMap<String, String>();
            if (mUserGeneratedContent != null) {
                params.put(CONTENT_ID_KEY, mUserGeneratedContent.getContentId());
                // The page number is sent as text; after one successful first load this is "2".
                params.put(PAGE_KEY, mCurrentPage + "");
                params.put(PAGE_SIZE_KEY, PAGE_SIZE);
                if (flag) {
                    mCommentController.getCommentList(UrlConst.POST_COMMENT_LIST, params);
                } else {
                    Log.i(TAG, "LoadMoreData");
                    if (mCurrentPage > 1 && !isDataLoading) {
                        isDataLoading = true;
                        mCommentController.getCommentList(UrlConst.POST_COMMENT_LIST, params);
                    }
                }
            } else {
                Log.i(TAG, "loadData mUserGeneratedContent is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.toString(), e);
            showDataEmptyHint();
        }
    }

    private void showDataEmptyHint() {
    }
}
