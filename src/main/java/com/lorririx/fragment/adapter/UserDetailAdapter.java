/*
 * Binds one user's list of generated content items to list rows, and turns clicks on each row's
 * play, comment, appreciate, share, collect and delete controls into navigation, local state
 * changes and background requests. Each row stores its list position, or for the comment button
 * the item itself, in view tags, and onClick reads those tags back to find the item in mUGCs.
 * Appreciate and collect changes update the item and the row at once. The matching server request
 * is then posted through mHandler, which runs on the activity's main looper and passes the request
 * to a thread pool where UserDetailController sends it. setMagicEyeUser must be called before
 * updateUGCList, and the controller and fragment setters must be called before the clicks that use
 * them.
 */
package com.lorririx.fragment.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.entity.UserDetailInfo;
import com.lorririx.entity.UserGeneratedContent;
import com.lorririx.fragment.UserDetailFragment;
import com.lorririx.fragment.controller.UserDetailController;
import com.lorririx.log.Log;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.UserDetailActivity;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.utils.ImageLoaderUtil;
import com.lorririx.utils.NetworkUtil;
import com.lorririx.utils.ShareSDKUtils;
import com.lorririx.utils.SocketUtils;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.ThreadPoolManager;
import com.lorririx.utils.TimeUtils;
import com.lorririx.utils.VideoContentUtils;
import com.lorririx.utils.WifiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserDetailAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = UserDetailAdapter.class.getSimpleName();

    /**
     * 删除收藏
     */
    private static final int DELETE_COLLECT = 259;

    /**
     * 添加收藏
     */
    private static final int ADD_COLLECT = 260;
    /**
     * Key of the executor pool that runs the appreciate and collect requests. The share lookup
     * uses the separate "socket" pool.
     */
    private static final String THREAD_POOL_TAG = "commnity_pool";
    /**
     * Message code for hiding the +1 image after its animation. msg.obj is that ImageView.
     */
    private static final int HIDE_ADD_IMAGE = 257;
    /**
     * Map keys shared by the click handlers that build request messages and by the handler cases
     * that read them back. Both sides must use the same constants.
     */
    private static final String USER_ID_KEY = "userid";
    private static final String CONTENT_ID_KEY = "contentid";
    /**
     * Message code whose obj is a map of user id and content id, handed to addAppreciate.
     */
    private static final int ADD_APPRECIATE = 258;
    /**
     * Bound to the activity's main looper, so its cases may touch views. The network work they
     * start runs on pool threads.
     */
    private Handler mHandler;
    /**
     * Backing list, replaced by reference in updateUGCList. Click handlers index into it with
     * positions stored in row tags, so those positions match only the list that was current when
     * the row was bound.
     */
    private ArrayList<UserGeneratedContent> mUGCs;
    private UserDetailController mUserDetailController;
    private Context context;
    private UserDetailFragment mUserDetailFragment;
    /**
     * 显示图片的选项
     */
    private DisplayImageOptions mDisplayImageOptions;
    /**
     * Read only when getView inflates a new row. When it is false, that row's delete button is
     * hidden, so this flag must be set before rows are first created.
     */
    private boolean mIsMyHomePage;
    /**
     * Owner of the shown content. updateUGCList takes its list, and the comment click copies its
     * id, portrait and name into the item it opens.
     */
    private UserDetailInfo mMagicEyeUser;
    private UserDetailActivity mActivity;

    public void setIsMyHomePage(boolean isMyHomePage) {
        mIsMyHomePage = isMyHomePage;
    }

    public void setUserDetailFragment(UserDetailFragment userDetailFragment) {
        mUserDetailFragment = userDetailFragment;
    }

    /**
     * Builds the main-thread handler that dispatches share, +1 hiding, appreciate and collect
     * messages, then starts with an empty list so getCount returns 0 until updateUGCList runs.
     */
    public UserDetailAdapter(UserDetailActivity mActivity) {
        this.mActivity = mActivity;
        this.context = mActivity;
        mIsMyHomePage = false;
        mHandler = new Handler(mActivity.getMainLooper()) {
            public void handleMessage(final Message msg) {
                switch (msg.what) {

                    // Posted from the share worker thread once the playable path is resolved. The
                    // bundle holds the resolved path, the source URL and the thumbnail URL.
                    case 5:
                        // 分享
                        Bundle bundle = (Bundle) msg.obj;
                        String resPath = bundle.getString("resPath");
                        String resURL = bundle.getString("resURL");
                        String thumbnailURL = bundle.getString("thumbnailURL");
                        // The share kind is chosen from the source URL's extension. A URL with
                        // .mp4 or .MP4 is passed with type 1, one with .jpg or .JPG with type 2,
                        // and any other URL shares nothing.
                        if (resURL.contains(".mp4") || resURL.contains(".MP4")) {// 分享视频
                            ShareSDKUtils.showShare(mActivity,
                                    mActivity.getWeiboShareAPI(), resPath, thumbnailURL,
                                    1, true);
                        } else if (resURL.contains(".jpg") || resURL.contains(".JPG")) {// 分享图片
                            ShareSDKUtils.showShare(mActivity,
                                    mActivity.getWeiboShareAPI(), resPath, thumbnailURL,
                                    2, true);
                        }
                        break;

                    /**
                     * 隐藏赞+1的图片
                     */
                    case HIDE_ADD_IMAGE:
                        // Sent one second after the +1 animation starts, so the image stays
                        // visible while the animation plays.
                        ImageView image = (ImageView) msg.obj;
                        image.setVisibility(View.GONE);
                        break;

                    case ADD_APPRECIATE:
                        HashMap<String, String> hashMap = (HashMap<String, String>) msg.obj;
                        String userid = hashMap.get(USER_ID_KEY);
                        String contentid = hashMap.get(CONTENT_ID_KEY);

                        addAppreciate(userid, contentid);
                        break;

                    // Both collect codes carry the same id map. msg.what then decides whether to
                    // add or delete.
                    case DELETE_COLLECT:
                    case ADD_COLLECT:

                        HashMap<String, String> collectHashMap = (HashMap<String, String>) msg.obj;
                        String collectUserid = collectHashMap.get(USER_ID_KEY);
                        String collectContentid = collectHashMap.get(CONTENT_ID_KEY);
                        if (msg.what == ADD_COLLECT) {
                            addCollect(collectUserid, collectContentid);
                        } else if (msg.what == DELETE_COLLECT) {
                            deleteCollect(collectUserid, collectContentid);
                        }

                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        mUGCs = new ArrayList<UserGeneratedContent>();
        // The same placeholder drawable is passed to the default builder and is also set for the
        // loading state.
        mDisplayImageOptions = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.video_pic_default)
                .showImageOnLoading(R.drawable.video_pic_default).build();
    }

    public UserDetailController getUserDetailController() {
        return mUserDetailController;
    }

    public void setUserDetailController(UserDetailController mCommunityController) {
        this.mUserDetailController = mCommunityController;
    }

    public void setMagicEyeUser(UserDetailInfo magicEyeUser) {
        this.mMagicEyeUser = magicEyeUser;
    }

    @Override
    public int getCount() {
        // A null list and an empty list both count as zero rows.
        if (mUGCs != null && mUGCs.size() > 0) {
            return mUGCs.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Has no bounds check, so position must be below getCount.
        return mUGCs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i(TAG, "getview position = " + position);
        ViewHolder viewHolder;

        // A recycled view without a holder tag is treated like a missing view and is inflated
        // again.
        if (convertView == null || convertView.getTag() == null) {
            viewHolder = new ViewHolder();
            convertView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.personal_ugc_item, null);
            viewHolder.createTime = (TextView) convertView.findViewById(R.id.create_time);
            viewHolder.communitySummary = (TextView) convertView
                    .findViewById(R.id.community_summary);
            viewHolder.collect = (ImageView) convertView.findViewById(R.id.collect);

            viewHolder.snapshot = (ImageView) convertView.findViewById(R.id.snapshot);
            int width = StormApplication.getInstance().mScreenWidth;
            // The snapshot height is half the screen width. For example, a 1080-pixel-wide screen
            // gives 540-pixel-high thumbnails.
            viewHolder.snapshot.getLayoutParams().height = width / 2;
            viewHolder.delete = (Button) convertView.findViewById(R.id.personal_ugc_delete);
            if (!mIsMyHomePage) {
                viewHolder.delete.setVisibility(View.GONE);
            }
            viewHolder.play = (ImageView) convertView.findViewById(R.id.play);

            viewHolder.duration = (TextView) convertView.findViewById(R.id.duration);
            viewHolder.commentBtnLayout = (RelativeLayout) convertView
                    .findViewById(R.id.comment_btn_layout);
            viewHolder.commentTotal = (TextView) convertView.findViewById(R.id.comment_total);
            viewHolder.appreciateBtnLayout = (RelativeLayout) convertView
                    .findViewById(R.id.appreciate_btn_layout);

            viewHolder.increment = (ImageView) convertView.findViewById(R.id.increment_iv);
            // The +1 image is stored on the appreciate layout under tag_first once per inflated
            // row, so a click animates the image that belongs to the clicked row.
            viewHolder.appreciateBtnLayout.setTag(R.id.tag_first, viewHolder.increment);

            viewHolder.appreciateTotal = (TextView) convertView.findViewById(R.id.appreciate_total);
            viewHolder.shareBtnLayout = (RelativeLayout) convertView
                    .findViewById(R.id.share_btn_layout);
            viewHolder.appreciateTotal = (TextView) convertView.findViewById(R.id.appreciate_total);
            viewHolder.fl = (FrameLayout) convertView.findViewById(R.id.fl_layout);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Guards against a position beyond the list. In that case the view is returned with
        // whatever it showed before.
        if (mUGCs != null && mUGCs.size() > position) {
            UserGeneratedContent item = mUGCs.get(position);
            viewHolder.communitySummary.setText(item.getDescription());
            String cTime = TimeUtils.showTime(item.getCreateTime());
            viewHolder.createTime.setText(cTime);
            Log.i(TAG, "isCollected = " + item.isCollected());
            // isCollected is an int flag. 1 shows the selected icon, and any other value shows the
            // normal one.
            if (item.isCollected() == 1) {
                viewHolder.collect.setImageResource(R.drawable.collect_selected);
            } else {
                viewHolder.collect.setImageResource(R.drawable.collect_normal);
            }
            Log.i(TAG, "collect position is " + position);
            // The position tag lets the collect click find its item in mUGCs.
            viewHolder.collect.setTag(position);

            // A duration of zero leaves the label empty instead of showing a formatted time.
            if (item.getDuration() == 0) {
                viewHolder.duration.setText("");
            } else {
                String dura = TimeUtils.secToTime(item.getDuration());
                viewHolder.duration.setText(dura);
            }

            // 视频或图片
            if (item.getContentType().equals("1")) {
                // Content type "1" shows the play icon and "2" hides it while keeping its space.
                // Any other type keeps the visibility left from the recycled row.
                viewHolder.play.setVisibility(View.VISIBLE);
            } else if (item.getContentType().equals("2")) {
                viewHolder.play.setVisibility(View.INVISIBLE);
            }
            // The play icon and the frame both carry the position and share the same play case in
            // onClick.
            viewHolder.play.setOnClickListener(this);
            viewHolder.play.setTag(position);
            ImageLoaderUtil.displayImage(viewHolder.snapshot, item.getThumbImageUrl(),
                    mDisplayImageOptions);
            // Counts are joined with an empty string so setText gets text. An int passed directly
            // would be read as a resource id.
            viewHolder.commentTotal.setText(item.getCommentCount() + "");
            viewHolder.appreciateTotal.setText(item.getAppreciateCount() + "");

            // tag_third lets the appreciate click update this row's count label without a full
            // list refresh.
            viewHolder.appreciateBtnLayout.setTag(R.id.tag_third, viewHolder.appreciateTotal);

            // 点击删除按钮并传递tag过去
            viewHolder.delete.setTag(position);
            viewHolder.delete.setOnClickListener(this);
            viewHolder.collect.setOnClickListener(this);
            // 点击评论按钮,传递内容过去
            viewHolder.commentBtnLayout.setOnClickListener(this);
            // The comment button carries the item object itself rather than a position, and
            // onClick changes that same item.
            viewHolder.commentBtnLayout.setTag(item);
            // 点击赞
            viewHolder.appreciateBtnLayout.setTag(R.id.tag_second, position);
            viewHolder.appreciateBtnLayout.setOnClickListener(this);
            // 分享
            viewHolder.shareBtnLayout.setTag(position);
            // The share click reads this plain Integer tag back by casting it.
            viewHolder.shareBtnLayout.setOnClickListener(this);

            viewHolder.fl.setOnClickListener(this);
            viewHolder.fl.setTag(position);
        }
        return convertView;
    }

    /**
     * 更新数据列表
     */
    public void updateUGCList() {
        Log.i(TAG, "updateUGCList");
        // Takes the user's list by reference and redraws. mMagicEyeUser must already be set, or
        // this call throws a NullPointerException.
        mUGCs = mMagicEyeUser.getUgcList();
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Every click first checks connectivity. When Wi-Fi is connected to a network whose
        // lowercased SSID contains the checked text, the click is refused with a toast. When Wi-Fi
        // is not connected, NetworkUtil must report an internet connection.
        if (WifiUtils.getInstance(mActivity).isWifiConnected()) {
            if (WifiUtils.getInstance(mActivity).getWifiConnectionInfo().getSSID().toLowerCase()
                    .contains("moyan")) {
                Toast.makeText(mActivity, "请先连接网络！", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (!NetworkUtil.isConnectInternet(mActivity)) {
            Toast.makeText(mActivity, "请先连接网络！", Toast.LENGTH_SHORT).show();
            return;
        }

        switch (v.getId()) {
        // 点击播放文件
            case R.id.play:
            case R.id.fl_layout:
                // The position tag is an Integer, read back through its string form.
                String tagPlay = v.getTag().toString();
                int positionPlay = Integer.parseInt(tagPlay);
                VideoContentUtils.startPlay(context, mUGCs.get(positionPlay).getUrl(), mUGCs.get(
                        positionPlay).getContentId());
                break;
            // 评论
            case R.id.comment_btn_layout:
                UserGeneratedContent content = (UserGeneratedContent) v.getTag();
                // Writes the page owner's id, portrait and name into the list item itself before
                // passing it to gotoCommentActivity.
                content.setUserId(String.valueOf(mMagicEyeUser.getUserId()));
                content.setPortraitImage(mMagicEyeUser.getPortraitImage());
                content.setUserName(mMagicEyeUser.getUserName());
                mActivity.gotoCommentActivity(content);
                break;
            case R.id.appreciate_btn_layout:
            case R.id.appreciate_iv:

                MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
                // Appreciating needs a logged-in account and is allowed once per item.
                // isAppreciated 0 allows it, and any other value shows the hint toast.
                if (user.isLogin()) {
                    String userid = String.valueOf(user.getUid());
                    ImageView item = (ImageView) v.getTag(R.id.tag_first);
                    // All three keyed tags read here are set on the appreciate layout in getView.
                    int position = (Integer) v.getTag(R.id.tag_second);

                    TextView btmTV = (TextView) v.getTag(R.id.tag_third);
                    UserGeneratedContent currentUgc = mUGCs.get(position);
                    String contentId = currentUgc.getContentId();

                    if (currentUgc.isAppreciated() == 0) {
                        // The item and its row change before any request is sent. For example, a
                        // count of 7 becomes 8 on screen at once.
                        currentUgc.setAppreciated(1);

                        int appreciateCount = currentUgc.getAppreciateCount();
                        appreciateCount += 1;
                        currentUgc.setAppreciateCount(appreciateCount);
                        btmTV.setText(String.valueOf(appreciateCount));
                        item.setVisibility(View.VISIBLE);//赞+1动画

                        Animation anim = AnimationUtils.loadAnimation(mActivity,
                                R.anim.appreciate_add);
                        item.startAnimation(anim);

                        // The +1 image is hidden one second later through HIDE_ADD_IMAGE, after
                        // its animation has started.
                        Message msg = Message.obtain();
                        msg.what = HIDE_ADD_IMAGE;
                        msg.obj = item;
                        mHandler.sendMessageDelayed(msg, 1000);

                        // The request is routed through mHandler to addAppreciate, which then
                        // moves it onto the community pool.
                        Message appreciateMsg = Message.obtain();
                        appreciateMsg.what = ADD_APPRECIATE;
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put(USER_ID_KEY, String.valueOf(userid));
                        hashMap.put(CONTENT_ID_KEY, contentId);
                        appreciateMsg.obj = hashMap;
                        mHandler.sendMessage(appreciateMsg);

                    } else {
                        String appHint = context.getResources().getString(R.string.appreciate_hint);
                        Toast.makeText(context, appHint, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, "您为未登录，请先登录", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_btn_layout:// 分享
                // Sharing is refused before any lookup unless the account reports it is logged in.
                boolean login = AccountManager.getInstance().getMagicEyeUser().isLogin();
                if (!login) {
                    Toast.makeText(context, "请先登录！", Toast.LENGTH_SHORT).show();
                    return;
                }
                final int positionShare = (Integer) v.getTag();
                final UserGeneratedContent shareItem = mUGCs.get(positionShare);
                // Resolving the playable path through SocketUtils runs on the socket pool. The
                // result comes back to the main thread as message 5, which opens the share sheet.
                ThreadPoolManager.getExecutor("socket").execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                String resPath = SocketUtils.getInstance().getResPlayUrl(
                                        shareItem.getUrl());
                                // 向mHandler压入分享的消息
                                Message msg = Message.obtain();
                                msg.what = 5;
                                Bundle bundle = new Bundle();
                                bundle.putString("resPath", resPath);
                                bundle.putString("resURL", shareItem.getUrl());
                                bundle.putString("thumbnailURL", shareItem.getThumbImageUrl());
                                msg.obj = bundle;
                                mHandler.sendMessage(msg);
                            }
                        });
                break;

            case R.id.collect:
                MagicEyeUser magicEyeUser = AccountManager.getInstance().getMagicEyeUser();
                String userId = magicEyeUser.getUid();
                // Collecting needs a non-empty account uid; the request carries that uid.
                if (StringUtils.isEmpty(userId)) {
                    Toast.makeText(mActivity, "用户未登录", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Collect tags hold an Integer position, parsed back from its string form.
                String tag = v.getTag().toString();
                int collectPosition = Integer.parseInt(tag);
                Log.i(TAG, "collect getTag " + collectPosition);
                UserGeneratedContent collectItem = mUGCs.get(collectPosition);

                Message collectMsg = Message.obtain();
                // The toggle flips the local flag and the icon first, then sends DELETE_COLLECT or
                // ADD_COLLECT with the same id map.
                if (collectItem.isCollected() == 1) {
                    collectItem.setCollected(0);
                    ((ImageView) v).setImageResource(R.drawable.collect_normal);
                    collectMsg.what = DELETE_COLLECT;
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put(USER_ID_KEY, userId);
                    hashMap.put(CONTENT_ID_KEY, collectItem.getContentId());
                    collectMsg.obj = hashMap;
                } else {
                    collectItem.setCollected(1);
                    ((ImageView) v).setImageResource(R.drawable.collect_selected);
                    collectMsg.what = ADD_COLLECT;

                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put(USER_ID_KEY, userId);
                    hashMap.put(CONTENT_ID_KEY, collectItem.getContentId());
                    collectMsg.obj = hashMap;
                }
                // The handler case reads msg.what to pick addCollect or deleteCollect.
                mHandler.sendMessage(collectMsg);
                break;
            case R.id.personal_ugc_delete:
                // 删除
                String deleteTag = v.getTag().toString();
                int deletePosition = Integer.parseInt(deleteTag);
                // Delete only looks up the content id. Confirmation and removal are left to the
                // fragment's dialog, so setUserDetailFragment must be called first.
                UserGeneratedContent deleteUgc = mUGCs.get(deletePosition);
                String contentId = deleteUgc.getContentId();
                mUserDetailFragment.showDeleteUGCDialog(contentId);
                break;
            default:
                break;
        }
    }

    /**
     * 添加赞
     * 
     * @param id
     */
    private void addAppreciate(final String userid, final String id) {
        // Runs the request on the community pool, away from the main thread. mUserDetailController
        // must be set by the time the task runs.
        ThreadPoolManager.getExecutor(THREAD_POOL_TAG).execute(new Runnable() {

            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", userid);
                params.put("contentId", id);
                mUserDetailController.addAppreciate(UrlConst.POST_APPRECIATE, params);
            }
        });
    }

    /**
     * 添加收藏
     * 
     * @param contentid
     */
    private void addCollect(final String userid, final String contentid) {
        // Same pattern as addAppreciate, using the add-collect URL with the same userId and
        // contentId parameter names.
        ThreadPoolManager.getExecutor(THREAD_POOL_TAG).execute(new Runnable() {

            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", userid);
                params.put("contentId", contentid);
                mUserDetailController.addCollect(UrlConst.POST_ADD_COLLECT, params);
            }
        });
    }

    /**
     * Counterpart of addCollect, sent when an already collected item is toggled off.
     */
    private void deleteCollect(final String userid, final String contentid) {
        Log.i(TAG, "deleteCollect");
        ThreadPoolManager.getExecutor(THREAD_POOL_TAG).execute(new Runnable() {

            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", userid);
                params.put("contentId", contentid);
                mUserDetailController.deleteCollcet(UrlConst.POST_DELETE_COLLECT, params);
            }
        });
    }

    /**
     * Views of one inflated row, looked up once and stored as the row's tag so recycled rows skip
     * the findViewById calls.
     */
    private static class ViewHolder {
        ImageView snapshot;
        TextView communitySummary;
        TextView createTime;
        Button delete;
        ImageView collect;
        ImageView play;
        TextView duration;
        RelativeLayout commentBtnLayout;
        TextView commentTotal;
        FrameLayout fl;
        RelativeLayout appreciateBtnLayout;
        RelativeLayout shareBtnLayout ; 
        TextView appreciateTotal;
        ImageView increment;
    }
}
