/*
 * Binds a list of UserGeneratedContent items to recycled community_child_item rows and handles
 * every tap on those rows through one onClick. Each row carries its list position, or for the
 * comment button the item itself, in view tags, and onClick reads these back to find the item in
 * mUGCs. Appreciate and collect taps change the item and the row at once. They then post a message
 * to mHandler, which runs on the main looper and hands the request to a pooled background task
 * that calls the CommunityController. A share tap fetches a play URL on a "socket" pool thread and
 * posts the result back to mHandler, which opens the share dialog. setmCommunityController must be
 * called before any appreciate or collect task runs.
 */
package com.lorririx.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.entity.UserGeneratedContent;
import com.lorririx.fragment.controller.CommunityController;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CommonActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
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
import com.lorririx.widget.CircularImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CommunityAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = CommunityAdapter.class.getSimpleName();
    
    /**
     * Message codes read by mHandler. The later three are offsets from this one, so the four run
     * from 0x101 to 0x104 and stay distinct. The share result uses the literal 5, which falls
     * outside that range.
     */
    private static final int HIDE_ADD_IMAGE = 0x101;
    private static final int ADD_APPRECIATE = HIDE_ADD_IMAGE + 1;
    private static final int ADD_COLLECT = HIDE_ADD_IMAGE + 2;// 0x103
    private static final int DELETE_COLLECT = HIDE_ADD_IMAGE + 3;//0x104
	/**
	 * Keys of the HashMap sent as msg.obj for appreciate and collect messages. onClick writes them
	 * and handleMessage reads them back, so both sides must use these same constants.
	 */
	private static final String CONTENT_ID_KEY = "contentid";
	private static final String USER_ID_KEY = "userid";
    
    /**
     * Executor name for the controller calls. Share lookups run on the separate "socket" executor
     * instead.
     */
    private static final String THREAD_POOL_TAG = "commnity_pool";
    private CommunityController mCommunityController;
    private ArrayList<UserGeneratedContent> mUGCs;
    private Context context;
    private CommonActivity mActivity;
    /**
     * Written by the share task on its pool thread and read in onClick on the main thread. It
     * starts at 0, so the first share tap is always let through.
     */
    private int status=0;
    private DisplayImageOptions mDisplayImageOptions;
    /**
     * RGB_565 stores no alpha and uses two bytes per pixel instead of four, which halves the
     * memory each decoded avatar bitmap takes.
     */
    private DisplayImageOptions portraitOption;

    /**
     * Holds the row's child views, looked up once per inflation. It is stored as the row's tag, so
     * a recycled row skips inflation and every findViewById.
     */
    private static class ViewHolder {
        TextView createTime;
        TextView duration;
        TextView commentTotal;
        TextView appreciateTotal;
        TextView communityNickname;
        TextView communitySummary;
        ImageView collect;
        ImageView snapshot;
        ImageView play;
        ImageView increment_iv;
        CircularImageView headPortrait;
        
        RelativeLayout commentBtnLayout;
        RelativeLayout appreciateBtnLayout;
        RelativeLayout shareBtnLayout;
        RelativeLayout communityUserInfoLayout;
        FrameLayout fl;
    }

    /**
     * The one CommonActivity serves both as the Context for inflation, toasts and resources and as
     * the activity that opens navigation targets and the share API.
     */
    public CommunityAdapter(CommonActivity context) {
        mActivity = context;
        this.context = context;
        portraitOption = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.navigation_login_off_ico_press)
                .showImageOnLoading(R.drawable.navigation_login_off_ico_press)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // Bound to the main looper so each case runs on the UI thread, even when the message comes
        // from the share task's pool thread.
        mHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // msg.obj is the "+1" image shown by an appreciate tap; onClick sends this
                    // message with a 1200 ms delay so the image hides after its animation.
                    case HIDE_ADD_IMAGE: {
                        ImageView ivAppreciate = (ImageView) msg.obj;
                        ivAppreciate.setVisibility(View.GONE);
                        break;
                    }
                    // Runs on the main thread, so the network call is passed to addAppreciate,
                    // which moves it onto the pool.
                    case ADD_APPRECIATE: {
                        @SuppressWarnings("unchecked")
						HashMap<String, String> ugcInfo = (HashMap<String, String>) msg.obj;
                        String userId= ugcInfo.get(USER_ID_KEY);
                        String contentId= ugcInfo.get(CONTENT_ID_KEY);
                        addAppreciate(userId, contentId);
                        break;
                    }
                    // Both cases unpack the same map; msg.what then picks whether the controller
                    // adds or deletes the collection.
                    case ADD_COLLECT:
                    case DELETE_COLLECT:{
                    	@SuppressWarnings("unchecked")
						HashMap<String, String> ugcInfo = (HashMap<String, String>) msg.obj;
                        String userId= ugcInfo.get(USER_ID_KEY);
                        String contentId= ugcInfo.get(CONTENT_ID_KEY);
                        if (msg.what == ADD_COLLECT){
                        	addCollect(userId, contentId);
                        }else if(msg.what  == DELETE_COLLECT){
                        	deleteCollect(userId, contentId);
                        }
                        break;
                    }
                    // Result of a share lookup. The Bundle carries the resolved play path, the
                    // item's original URL and its thumbnail URL, all filled by the share task in
                    // onClick.
                    case 5:
                    	Bundle bundle = (Bundle)msg.obj;
                    	String resPath = bundle.getString("resPath");
							String resURL = bundle.getString("resURL");
							String thumbnailURL = bundle.getString("thumbnailURL");
                    	// 1 shares a video, 2 shares a picture
                    	if (resURL.contains(".mp4") || resURL.contains(".MP4") ) {
								ShareSDKUtils.showShare(mActivity,mActivity.getWeiboShareAPI(),
									resPath,thumbnailURL,1,true);
							} else if (resURL.contains(".jpg") || resURL.contains(".JPG")) {
								ShareSDKUtils.showShare(mActivity,mActivity.getWeiboShareAPI(),
										resPath,thumbnailURL,2,true);
							}
                    	break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        // Starts empty, so getCount returns 0 until updateUGCList supplies data.
        mUGCs = new ArrayList<UserGeneratedContent>();

        mDisplayImageOptions = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.ugc_default_pic).build();
    }

    public CommunityController getmCommunityController() {
        return mCommunityController;
    }

    /**
     * The appreciate and collect tasks call this controller from a pool thread, so it must be set
     * before the first such tap.
     */
    public void setmCommunityController(CommunityController mCommunityController) {
        this.mCommunityController = mCommunityController;
    }

    @Override
    public int getCount() {
        // Also covers updateUGCList(null), which stores null here; the list then shows no rows.
        if (mUGCs != null && mUGCs.size() > 0) {
            return mUGCs.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // ArrayList.get throws IndexOutOfBoundsException when position is outside 0..size-1.
        return mUGCs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change meaning whenever updateUGCList swaps the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A new row is inflated when there is no recycled view, or when the recycled one carries
        // no tag and so holds no ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.community_child_item, null);
            // 头像、昵称、创建时间、发言内容、增加收藏
            viewHolder.headPortrait = (CircularImageView) convertView.findViewById(R.id.head_portrait);
            viewHolder.communityNickname = (TextView) convertView.findViewById(R.id.community_nickname);
            viewHolder.communityNickname.setTag(Integer.valueOf(position));
            viewHolder.createTime = (TextView) convertView.findViewById(R.id.create_time);
            viewHolder.communitySummary = (TextView) convertView.findViewById(R.id.community_summary);

            viewHolder.collect = (ImageView) convertView.findViewById(R.id.collect);
            viewHolder.snapshot = (ImageView) convertView.findViewById(R.id.snapshot_community);
            // The snapshot is made half the screen width tall. For example, a 1080-pixel-wide
            // screen gives a 540-pixel box at a 2:1 ratio. This is set only at inflation, so
            // recycled rows keep it.
            int mScreenWidth = StormApplication.getInstance().mScreenWidth;
            int i = mScreenWidth / 2;
            viewHolder.snapshot.getLayoutParams().height = i;
            viewHolder.play = (ImageView) convertView.findViewById(R.id.play);
            viewHolder.duration = (TextView) convertView.findViewById(R.id.duration);
            viewHolder.commentBtnLayout = (RelativeLayout) convertView.findViewById(R.id.comment_btn_layout);
            viewHolder.commentTotal = (TextView) convertView.findViewById(R.id.comment_total);
            viewHolder.appreciateBtnLayout = (RelativeLayout) convertView.findViewById(R.id.appreciate_btn_layout);
            viewHolder.increment_iv = (ImageView) convertView.findViewById(R.id.increment_iv);
            // This is the first of three tags that onClick's appreciate case reads. tag_first
            // holds the "+1" image and is set once here; tag_second holds the position and
            // tag_third the count text, and both are set on every bind.
            viewHolder.appreciateBtnLayout.setTag(R.id.tag_first, viewHolder.increment_iv);
            viewHolder.appreciateTotal = (TextView) convertView.findViewById(R.id.appreciate_total);
            viewHolder.shareBtnLayout = (RelativeLayout) convertView.findViewById(R.id.share_btn_layout);
            viewHolder.communityUserInfoLayout = (RelativeLayout) convertView.findViewById(R.id.community_user_info_layout);
            viewHolder.appreciateTotal = (TextView) convertView.findViewById(R.id.appreciate_total);
            viewHolder.fl = (FrameLayout) convertView.findViewById(R.id.fl_layout);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // A position past the end of the list leaves the row as it was inflated or last bound.
        if (mUGCs != null && mUGCs.size() > position) {
            UserGeneratedContent item = mUGCs.get(position);
            String portraitImageUrl = item.getPortraitImage();
            Log.i(TAG, "portraitImageUrl :" + portraitImageUrl);
            ImageLoaderUtil.displayImage(viewHolder.headPortrait, portraitImageUrl, portraitOption);
            viewHolder.communityNickname.setText(item.getUserName());
            viewHolder.communityNickname.setOnClickListener(this);
            viewHolder.communityUserInfoLayout.setOnClickListener(this);
            // Position tags are rewritten on every bind, so a recycled row always points at the
            // item it now shows, not the one it was created for.
            viewHolder.communityUserInfoLayout.setTag(Integer.valueOf(position));
            viewHolder.communitySummary.setText(item.getDescription());
            String cTime = TimeUtils.showTime(item.getCreateTime());
			viewHolder.createTime.setText(cTime);
            // Collected state is an int flag; only 1 counts as collected.
            if (item.isCollected() == 1) {
                viewHolder.collect.setImageResource(R.drawable.collect_selected);
            } else {
                viewHolder.collect.setImageResource(R.drawable.collect_normal);
            }
            viewHolder.collect.setTag(Integer.valueOf(position));

            String dura = TimeUtils.secToTime(item.getDuration());
            // "1" is a video, "2" is a picture
            if (item.getContentType().equals("1")) {
                viewHolder.duration.setText(dura);
                viewHolder.play.setVisibility(View.VISIBLE);
            } else if (item.getContentType().equals("2")) {
                viewHolder.duration.setText("");
                viewHolder.play.setVisibility(View.INVISIBLE);
            }

            ImageLoaderUtil.displayImage(viewHolder.snapshot, item.getThumbImageUrl(), mDisplayImageOptions);
            viewHolder.commentTotal.setText(String.valueOf(item.getCommentCount()));
            viewHolder.appreciateTotal.setText(String.valueOf(item.getAppreciateCount()));
            viewHolder.appreciateBtnLayout.setTag(R.id.tag_third, viewHolder.appreciateTotal);
            viewHolder.collect.setOnClickListener(this);
            viewHolder.commentBtnLayout.setOnClickListener(this);
            // This tag is the item itself rather than a position, so onClick casts it straight to
            // UserGeneratedContent.
            viewHolder.commentBtnLayout.setTag(item);
            viewHolder.appreciateBtnLayout.setTag(R.id.tag_second, Integer.valueOf(position));
            viewHolder.appreciateBtnLayout.setOnClickListener(this);
            viewHolder.shareBtnLayout.setTag(Integer.valueOf(position));
            viewHolder.shareBtnLayout.setOnClickListener(this);
            viewHolder.fl.setOnClickListener(this);
            viewHolder.fl.setTag(Integer.valueOf(position));
        }

        return convertView;
    }

    /**
     * Keeps the caller's list by reference. Later item changes made in onClick, such as appreciate
     * or collect flags, are therefore written into that same list.
     */
    public void updateUGCList(ArrayList<UserGeneratedContent> ugc) {
        Log.i(TAG, "updateUGCList");
        mUGCs = ugc;
        notifyDataSetChanged();
    }

    /**
     * Assigned in the constructor; every cross-thread handoff in this class goes through it.
     */
    private Handler mHandler;

    @Override
    public void onClick(View v) {
    	// The network check runs before any action, including navigation and playback. On Wi-Fi,
    	// an SSID containing "moyan" in any letter case is treated as having no internet. Off
    	// Wi-Fi, NetworkUtil decides. Both failures show the same toast and stop here.
    	if (WifiUtils.getInstance(mActivity).isWifiConnected()) {//wifi环境
    		if(WifiUtils.getInstance(mActivity).getWifiConnectionInfo().getSSID().toLowerCase().contains("moyan")){//是摩眼设备
    			Toast.makeText(mActivity, "请先连接网络！", Toast.LENGTH_SHORT).show();
    			return;
    		}
    	} else {
    		if(!NetworkUtil.isConnectInternet(mActivity)){//非wifi环境
    			Toast.makeText(mActivity, "请先连接网络！", Toast.LENGTH_SHORT).show();
    			return;
    		}
    	}
        switch (v.getId()) {
        case R.id.community_user_info_layout: {
            // Anything other than an Integer tag is only logged, so no user page opens.
            if (v.getTag() != null && v.getTag() instanceof Integer) {
                int userPosition = ((Integer) v.getTag()).intValue();
                UserGeneratedContent userInfoItem = mUGCs.get(userPosition);
                mActivity.gotoUserDetailActivity(userInfoItem.getUserId());
            } else {
                Log.i(TAG, String.valueOf(v.getTag()));
            }
            break;
        }
        case R.id.comment_btn_layout: {
            final UserGeneratedContent ugc = (UserGeneratedContent) v.getTag();
            mActivity.gotoCommentActivity(ugc);
            MobclickAgent.onEvent(mActivity,"community_comment_click");
            break;
        }
        case R.id.appreciate_btn_layout:
        // Both ids take the same path and need the three tag_first, tag_second and tag_third tags
        // that getView sets on appreciateBtnLayout.
        case R.id.appreciate_iv: {
            MagicEyeUser apprUser = AccountManager.getInstance().getMagicEyeUser();
            if (apprUser.isLogin()) {
                ImageView item = (ImageView) v.getTag(R.id.tag_first);
                int position = (Integer) v.getTag(R.id.tag_second);
                TextView appreciateTotal=(TextView) v.getTag(R.id.tag_third);
                UserGeneratedContent currentUgc = mUGCs.get(position);
                String userId = String.valueOf(apprUser.getUid());
                String contentId = currentUgc.getContentId();
                // An item can be appreciated only once. The flag goes from 0 to 1 and the count is
                // raised locally before the server is called, so a shown count of 7 becomes 8 at
                // once. A second tap only shows the hint.
                if (currentUgc.isAppreciated() == 0) {
                    currentUgc.setAppreciated(1);
                    int appreTotal=currentUgc.getAppreciateCount();
                    appreTotal = appreTotal+1;
                    currentUgc.setAppreciateCount(appreTotal);
                    appreciateTotal.setText(String.valueOf(appreTotal));
                    item.setVisibility(View.VISIBLE);

                    // Shows the "+1" image with its animation; the delayed HIDE_ADD_IMAGE message
                    // below sets it back to GONE after 1200 ms.
                    Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.appreciate_add);
                    item.startAnimation(animation);
                    Message msg = Message.obtain();
                    msg.what = HIDE_ADD_IMAGE;
                    msg.obj = item;
                    mHandler.sendMessageDelayed(msg, 1200);

                    // The request goes through mHandler and then to the pool, so onClick returns
                    // without waiting on the network.
                    Message appreciateMsg = Message.obtain();
                    appreciateMsg.what = ADD_APPRECIATE;
                    HashMap<String, String> ugcInfo = new HashMap<String, String>();
                    ugcInfo.put(USER_ID_KEY, userId);
                    ugcInfo.put(CONTENT_ID_KEY, contentId);
                    appreciateMsg.obj=ugcInfo;
                    mHandler.sendMessage(appreciateMsg);
                } else {
                    String hint = context.getResources().getString(R.string.appreciate_hint);
                    Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
                }
            } else {
				Toast.makeText(context, "您为未登录，请先登录", Toast.LENGTH_SHORT).show();
            }
            break;
        }
        case R.id.share_btn_layout: {
        	// Share needs a logged-in user; without one, the tap returns before the status check
        	// or any analytics event.
        	boolean login = AccountManager.getInstance().getMagicEyeUser().isLogin();
            if(!login) {
            	Toast.makeText(context,"请先登录！",Toast.LENGTH_SHORT).show();
            	return; 
            }
            // status 1 blocks new shares while a play URL is being fetched
            if(status!=1){
            // The item is fetched here on the main thread, so the task shares the item that was
            // tapped even if the list is replaced while it runs.
            int positionShare = (Integer) v.getTag();
             final UserGeneratedContent shareItem = mUGCs.get(positionShare);
             ThreadPoolManager.getExecutor("socket").execute(new Runnable() {
					@Override
					public void run() {
						// status stays 1 only while getResPlayUrl runs its lookup on this pool
						// thread.
						status=1;
						String resPath = SocketUtils.getInstance().getResPlayUrl(shareItem.getUrl());
					status=0;
					// The result goes back through mHandler as what 5, so showShare runs on the
					// main thread.
					Message msg = Message.obtain();
					msg.what = 5;
					Bundle b = new Bundle();
					b.putString("resPath", resPath);
					b.putString("resURL", shareItem.getUrl());
					b.putString("thumbnailURL", shareItem.getThumbImageUrl());
					msg.obj = b;
					mHandler.sendMessage(msg);
					}
				});
       
            // Logged only when a share task was started, not when status held the tap back.
            MobclickAgent.onEvent(mActivity, "community_share_click");
            }
            break;
        }
        case R.id.collect: {
            MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
            // Login here is judged by an empty uid, while the appreciate and share cases use
            // isLogin.
            String collectUserId = user.getUid();
            if (StringUtils.isEmpty(collectUserId)) {
                Toast.makeText(mActivity, "用户未登录", Toast.LENGTH_SHORT).show();
            } else {
                // The Integer tag is turned into text and parsed back. For example, Integer 3
                // gives "3" and then position 3.
                String tag = v.getTag().toString();
                int collectPosition = Integer.parseInt(tag);
                Log.i(TAG, "collect getTag " + collectPosition);
                UserGeneratedContent collectItem = mUGCs.get(collectPosition);
                Message collectMsg = Message.obtain();
                // The collect state toggles. A 1 becomes 0 and sends DELETE_COLLECT; any other
                // value becomes 1 and sends ADD_COLLECT. The icon flips before the server is
                // called.
                if (collectItem.isCollected() == 1) {
                    collectItem.setCollected(0);
                    ((ImageView) v).setImageResource(R.drawable.collect_normal);
                    collectMsg.what = DELETE_COLLECT;
                    HashMap<String, String> ugcInfo = new HashMap<String, String>();
                    ugcInfo.put(USER_ID_KEY, String.valueOf(collectUserId));
                    ugcInfo.put(CONTENT_ID_KEY, collectItem.getContentId());
                    collectMsg.obj = ugcInfo;                   
                } else {
                    collectItem.setCollected(1);
                    ((ImageView) v).setImageResource(R.drawable.collect_selected);
                    collectMsg.what = ADD_COLLECT;
                    HashMap<String, String> ugcInfo = new HashMap<String, String>();
                    ugcInfo.put(USER_ID_KEY, String.valueOf(collectUserId));
                    ugcInfo.put(CONTENT_ID_KEY, collectItem.getContentId());
                    collectMsg.obj = ugcInfo;
                }
                mHandler.sendMessage(collectMsg);
                MobclickAgent.onEvent(mActivity,"community_collection_click");
            }
            break;
        }
        // A tap on the snapshot frame starts playback of the item's URL with its content id; a
        // null tag does nothing.
        case R.id.fl_layout: {
            if (v.getTag() != null) {
                String tag = v.getTag().toString();
                int positionPlay = Integer.parseInt(tag);
                VideoContentUtils.startPlay(context, mUGCs.get(positionPlay).getUrl(), mUGCs.get(positionPlay)
                        .getContentId());
            }
            break;
        }
        default:
            break;
        }

    }

    /**
     * Runs on the THREAD_POOL_TAG pool. The request keys are "userId" and "contentId", which
     * differ from the message-map keys. The controller's result is not read here.
     */
    private void addAppreciate(final String userId, final String contentId) {
        ThreadPoolManager.getExecutor(THREAD_POOL_TAG).execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", userId);
                params.put("contentId", contentId);
                mCommunityController.addAppreciate(UrlConst.POST_APPRECIATE, params);
            }
        });
    }

    /**
     * Same pattern as addAppreciate, posting to the add-collect URL.
     */
    private void addCollect(final String userId, final String contentId) {
        ThreadPoolManager.getExecutor(THREAD_POOL_TAG).execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", userId);
                params.put("contentId", contentId);
                mCommunityController.addCollect(
                		UrlConst.POST_ADD_COLLECT,
                		params);
            }
        });
    }

    /**
     * Same pattern as addAppreciate, posting to the delete-collect URL through the controller's
     * deleteCollcet.
     */
    private void deleteCollect(final String userId, final String contentId) {
        ThreadPoolManager.getExecutor(THREAD_POOL_TAG).execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userId", userId);
                params.put("contentId", contentId);
                mCommunityController.deleteCollcet(
                		UrlConst.POST_DELETE_COLLECT,
                		params);
            }
        });
    }
}
