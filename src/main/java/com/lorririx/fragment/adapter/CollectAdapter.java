/*
 * Backs the list of user-generated content items on the collect-topic screen. Each row is built
 * from a reused view holder, and every click in a row goes to one shared listener that finds the
 * row's position or item in view tags. A click action changes the item and its row at once, then
 * posts a message to a handler bound to the main looper. That handler hands appreciate, collect
 * and uncollect requests to a worker pool that calls the controller. It also opens the share sheet
 * once a background lookup of the play path returns. The request methods call mCollectController,
 * so setmCommunityController must run before any such click, and updateUGCList supplies the list
 * the rows read.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.entity.UserGeneratedContent;
import com.lorririx.fragment.controller.CollectController;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CollectTopicActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.utils.ImageLoaderUtil;
import com.lorririx.utils.ShareSDKUtils;
import com.lorririx.utils.SocketUtils;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.ThreadPoolManager;
import com.lorririx.utils.TimeUtils;
import com.lorririx.utils.VideoContentUtils;
import com.lorririx.widget.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CollectAdapter extends BaseAdapter implements View.OnClickListener{
	private static final String TAG = CollectAdapter.class.getSimpleName();
	/**
	 * Receives the server requests from addAppreciate, addCollect and deleteCollect. It is
	 * assigned only through setmCommunityController, so those requests depend on that call having
	 * been made.
	 */
	private CollectController mCollectController;
	private Context context;
	private CollectTopicActivity mActivity;
	/**
	 * Rows read this list by position. It starts empty and updateUGCList replaces it with the
	 * caller's own list reference.
	 */
	private ArrayList<UserGeneratedContent> mUGCs;
	 /**
	  * Message codes handled by mHandler. HIDE_ADD_IMAGE carries an ImageView, and the other three
	  * carry a map keyed by USER_ID_KEY and CONTENT_ID_KEY.
	  */
	 private static final int HIDE_ADD_IMAGE = 257;
	 private static final int  ADD_APPRECIATE = 258;
	    private static final int ADD_COLLECT = 259;
	    private static final int DELETE_COLLECT = 260;
	/**
	 * Executor key shared by the three request methods, kept apart from the socket executor that
	 * the share lookup uses.
	 */
	private static final String  THREAD_POOL_TAG = "commnity_pool";
	private DisplayImageOptions mDisplayImageOptions;
	private Handler mHandler;
	private static final String  USER_ID_KEY = "userid";
	private static final  String CONTENT_ID_KEY = "contentid";
	
	public CollectAdapter(CollectTopicActivity context) {
		super();
		mActivity = context;
		this.context = context;
		// Bound to the activity's main looper, so messages posted from the share worker thread are
		// handled on the UI thread, where view changes and the share sheet are allowed.
		mHandler = new Handler(context.getMainLooper()){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Posted 3200 ms after the +1 animation starts, so the increment icon hides once
				// the animation has played.
				case HIDE_ADD_IMAGE:
					ImageView addIvHide = (ImageView)msg.obj;
					addIvHide.setVisibility(View.GONE);
					break;

				case ADD_APPRECIATE:
					// The map is built in onClick from the logged-in user's uid and the tapped
					// item's content id.
					HashMap<String,String> ugcInfo = (HashMap<String,String>)msg.obj;
					String userId = ugcInfo.get(USER_ID_KEY);
					String contentId = ugcInfo.get(CONTENT_ID_KEY);
					addAppreciate(userId,contentId);
					break;
				// Both codes share one unpacking of the ids, and msg.what then picks whether the
				// server entry is added or deleted.
				case ADD_COLLECT:
				case DELETE_COLLECT:
					HashMap<String,String> ugcInfo2 = (HashMap<String,String>)msg.obj;
					String userId2 = ugcInfo2.get(USER_ID_KEY);
					String contentId2 = ugcInfo2.get(CONTENT_ID_KEY);
					if (msg.what == ADD_COLLECT) {
						addCollect(userId2, contentId2);
					}else if(msg.what == DELETE_COLLECT) {
						deleteCollect(userId2, contentId2);
					}
					break;
				// Code 5 is posted only by the share worker in onClick. It carries a Bundle with
				// the resolved play path, the original URL and the thumbnail URL.
				case 5:
					Bundle bundle = (Bundle) msg.obj;
					String resPath = bundle.getString("resPath");
					String resURL = bundle.getString("resURL");
					String thumbnailURL = bundle.getString("thumbnailURL");
					
					// The extension in the original URL picks the share kind: an mp4 passes 1 and
					// a jpg passes 2. Any other URL shows no share sheet.
					if (resURL.contains(".mp4") || resURL.contains(".MP4")) {					
					
						ShareSDKUtils.showShare(mActivity, mActivity.getWeiboShareAPI(), resPath, thumbnailURL, 1, true);
					}else if(resURL.contains(".jpg") || resURL.contains(".JPG")) {					
						
						ShareSDKUtils.showShare(mActivity, mActivity.getWeiboShareAPI(),resPath, thumbnailURL, 2, true);
					}
					break;
					
				default:
					break;
				}
				super.handleMessage(msg);
			}
			
		};
		mUGCs = new ArrayList<UserGeneratedContent>();
		// Snapshot images show the default video picture both while loading and as the builder's
		// default, and these options are built once for all rows.
		mDisplayImageOptions = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.video_pic_default)
		.showImageOnLoading(R.drawable.video_pic_default).build();
	}
	
	public CollectController getmCollectController() {
		return mCollectController;
	}

	/**
	 * Writes the same field that getmCollectController reads, despite the differing name.
	 */
	public void setmCommunityController(CollectController mCommunityController) {
		this.mCollectController = mCommunityController;
	}

	@Override
	public int getCount() {
		// Returns zero for a null or empty list, so no rows show until updateUGCList supplies
		// data.
		return (null != mUGCs && mUGCs.size() > 0) ? mUGCs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mUGCs.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id, so ids change when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i(TAG, "getview position = " + position);
		final ViewHolder viewHolder;
		// A recycled view without a holder tag is inflated fresh, just like a null one, so the
		// cast in the else branch only meets holders set here.
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.community_child_item, null);
			viewHolder.headPortrait = (CircularImageView) convertView
					.findViewById(R.id.head_portrait);
			viewHolder.communityNickname = (TextView) convertView
					.findViewById(R.id.community_nickname);
			viewHolder.communityNickname.setTag(position);
			viewHolder.createTime = (TextView) convertView
					.findViewById(R.id.create_time);
			viewHolder.communitySummary = (TextView) convertView
					.findViewById(R.id.community_summary);
			viewHolder.collect = (ImageView) convertView.findViewById(R.id.collect);
			viewHolder.snapshot = (ImageView) convertView
					.findViewById(R.id.snapshot_community);

			final int screenWidth = StormApplication.getInstance().mScreenWidth;
			// The snapshot is half as tall as the screen is wide: a 1080 px screen gives a 540 px
			// tall thumbnail. This is set once per inflated row.
			viewHolder.snapshot.getLayoutParams().height = screenWidth / 2;
			viewHolder.play = (ImageView) convertView.findViewById(R.id.play);
			viewHolder.duration = (TextView) convertView
					.findViewById(R.id.duration);
			viewHolder.commentBtnLayout = (RelativeLayout) convertView
					.findViewById(R.id.comment_btn_layout);
			viewHolder.commentTotal = (TextView) convertView
					.findViewById(R.id.comment_total);
			viewHolder.appreciateBtnLayout = (RelativeLayout) convertView
					.findViewById(R.id.appreciate_btn_layout);
			viewHolder.increment_iv = (ImageView) convertView.findViewById(R.id.increment_iv);
			// The appreciate button carries three keyed tags, all read back by onClick. tag_first
			// is the increment icon set here, and tag_second, the position, and tag_third, the
			// count view, are set on each bind.
			viewHolder.appreciateBtnLayout.setTag(R.id.tag_first, viewHolder.increment_iv);
			viewHolder.appreciateTotal = (TextView) convertView
					.findViewById(R.id.appreciate_total);
			viewHolder.shareBtnLayout = (RelativeLayout) convertView
					.findViewById(R.id.share_btn_layout);
			viewHolder.appreciateTotal = (TextView) convertView
					.findViewById(R.id.appreciate_total);
			viewHolder.fl = (FrameLayout)convertView.findViewById(R.id.fl_layout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Binding is skipped when the position is past the list end, which leaves the recycled
		// row's old content in place.
		if (mUGCs != null && mUGCs.size() > position) {
			UserGeneratedContent item = mUGCs.get(position);
			String thumbnailUrl = item.getPortraitImage();
			DisplayImageOptions portraitOption = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.navigation_login_off_ico_press)
					.showImageOnLoading(R.drawable.navigation_login_off_ico_press).build();
			ImageLoaderUtil.displayImage(viewHolder.headPortrait, thumbnailUrl,portraitOption);
			viewHolder.communityNickname.setText(item.getUserName());
			// Tags are rewritten on every bind because a recycled row may now show another
			// position, and onClick resolves items only through these tags.
			viewHolder.communityNickname.setTag(position);
			viewHolder.communityNickname.setOnClickListener(this);
			viewHolder.headPortrait.setOnClickListener(this);
			viewHolder.communitySummary.setText(item.getDescription());
			String cTime = TimeUtils.showTime(item.getCreateTime());
			viewHolder.createTime.setText(cTime);
			Log.i(TAG, "isCollected = " + item.isCollected());
			// Only the value 1 counts as collected; any other value shows the normal icon.
			if (item.isCollected() == 1) {
				viewHolder.collect.setImageResource(R.drawable.collect_selected);
			}else {
				viewHolder.collect.setImageResource(R.drawable.collect_normal);
			}
			Log.i(TAG,"collect position is "+position);
			viewHolder.collect.setTag(position);
			// A zero duration leaves the label blank instead of showing a formatted zero time.
			if (item.getDuration() == 0) {
				viewHolder.duration.setText("");
			} else {
				String dura = TimeUtils.secToTime(item.getDuration());
				viewHolder.duration.setText(dura);
			}
			// 根据不同的内容类型显示不同的图标
			if (item.getContentType().equals("1")) {
				// Any content type other than 1 or 2 keeps whatever play icon visibility the
				// recycled row had.
				viewHolder.play.setVisibility(View.VISIBLE);
			} else if (item.getContentType().equals("2")) {
				viewHolder.play.setVisibility(View.INVISIBLE);
			}

			viewHolder.play.setTag(position);
			viewHolder.play.setOnClickListener(this);

			ImageLoaderUtil.displayImage(viewHolder.snapshot,
					item.getThumbImageUrl(), mDisplayImageOptions);
			viewHolder.commentTotal.setText(String.valueOf(item
					.getCommentCount()));
			viewHolder.appreciateTotal.setText(String.valueOf(item
					.getAppreciateCount()));
			 viewHolder.appreciateBtnLayout.setTag(R.id.tag_third,viewHolder.appreciateTotal);
			
			viewHolder.collect.setOnClickListener(this);
			viewHolder.commentBtnLayout.setOnClickListener(this);
			// The comment button carries the item itself rather than a position, so onClick passes
			// it straight to gotoCommentActivity.
			viewHolder.commentBtnLayout.setTag(item);
			viewHolder.appreciateBtnLayout.setTag(R.id.tag_second,position);
			viewHolder.appreciateBtnLayout.setOnClickListener(this);
			viewHolder.shareBtnLayout.setTag(position);
			viewHolder.shareBtnLayout.setOnClickListener(this);
			// Tapping the snapshot frame starts playback through the same onClick branch as the
			// play icon.
			viewHolder.fl.setOnClickListener(this);
			viewHolder.fl.setTag(position);
		}
		return convertView;
	}

	public void updateUGCList(ArrayList<UserGeneratedContent> ugc) {
		Log.i(TAG, "updateUGCList");
		// The caller's list is kept by reference, so changes the caller makes to it later show on
		// the next redraw. A null list gives a count of zero.
		mUGCs = ugc;
		notifyDataSetChanged();
	}

	/**
	 * 内部控制类,表现层ViewHolder
	 */
	private static class ViewHolder {
		CircularImageView headPortrait;
		TextView communityNickname;
		TextView createTime;
		TextView communitySummary;
		ImageView collect;
		ImageView snapshot;
		ImageView play;
		RelativeLayout appreciateBtnLayout;
		ImageView increment_iv;
		TextView appreciateTotal;
		RelativeLayout commentBtnLayout;
		TextView commentTotal;
		RelativeLayout shareBtnLayout;
		TextView duration;
		FrameLayout fl;
	}

	/**
	 * 回调事件
	 */
	public void onClick(View v) {

		// Each branch gets its row from the tag that getView set on the clicked view.
		switch (v.getId()) {
		case R.id.play:
		case R.id.fl_layout:
			// The position is parsed back from the tag's string form, since getView stored an
			// Integer there.
			String tagPlay = v.getTag().toString();
			int positionPlay = Integer.parseInt(tagPlay);
			VideoContentUtils.startPlay(context,mUGCs.get(positionPlay).getUrl(),mUGCs.get(positionPlay).getContentId());
			break;

		case R.id.head_portrait:
		case R.id.community_nickname:
			// A missing or non-Integer tag is only logged, so the tap does nothing.
			if (null != v.getTag() && v.getTag() instanceof Integer) {
				int userPosition = (Integer) v.getTag();
				UserGeneratedContent userInfoItem = mUGCs.get(userPosition);
				mActivity.gotoUserDetailActivity(userInfoItem.getUserId());
			} else {
				Log.i(TAG,"" + v.getTag());
			}
			break;
		case R.id.comment_btn_layout:
			UserGeneratedContent ugc = (UserGeneratedContent) v.getTag();
			mActivity.gotoCommentActivity(ugc);
			break;
			// Add apprecaite
		case R.id.appreciate_btn_layout:
		case R.id.appreciate_iv:
			// Only a logged-in user can appreciate; anyone else gets a toast.
			MagicEyeUser apprUser = AccountManager.getInstance().getMagicEyeUser();
			boolean apprLogin = apprUser.isLogin();
			if(apprLogin) {
				    ImageView item = (ImageView)v.getTag(R.id.tag_first);
					int position = Integer.valueOf((Integer)v.getTag(R.id.tag_second));
				    TextView appreciateTotal = (TextView)v.getTag(R.id.tag_third);
					UserGeneratedContent currentUgc = mUGCs.get(position);
					final String userId = String.valueOf(apprUser.getUid());
					final String contentId = currentUgc.getContentId(); 
					
				    // Appreciating works only one way: an item whose flag is not 0 only shows the
				    // hint toast. For a count of 7, the item's count becomes 8 and the label
				    // updates at once, before the server request is queued.
				    if(currentUgc.isAppreciated() == 0) {
				    	currentUgc.setAppreciated(1);
				    	int appreTotal = currentUgc.getAppreciateCount();
				    	appreTotal = appreTotal + 1;
				    	currentUgc.setAppreciateCount(appreTotal);
					    appreciateTotal.setText(String.valueOf(appreTotal));
				    	item.setVisibility(View.VISIBLE);
						Animation animation = AnimationUtils.loadAnimation(
								mActivity, R.anim.appreciate_add);
						item.startAnimation(animation);
						Message msg = Message.obtain();
						msg.what = HIDE_ADD_IMAGE;
						msg.obj = item;
						// Hides the increment icon 3200 ms later on the main looper.
						mHandler.sendMessageDelayed(msg, 3200);
						
						//add apprecaite
						Message appreciateMsg = Message.obtain();
						appreciateMsg.what = ADD_APPRECIATE;
						HashMap<String,String> ugcInfo = new HashMap<String,String>();
						ugcInfo.put(USER_ID_KEY, userId);
						ugcInfo.put(CONTENT_ID_KEY, contentId);
						appreciateMsg.obj = ugcInfo;
						// The server call goes through the handler to addAppreciate, which moves
						// it onto the pool thread.
						mHandler.sendMessage(appreciateMsg);
				    }else {
				    	String hint = context.getResources().getString(R.string.appreciate_hint);
						Toast.makeText(context, hint, Toast.LENGTH_SHORT).show();
				    }
			}else  {
				Toast.makeText(context, "您为未登录，请先登录", Toast.LENGTH_SHORT).show();
			}
			
			break;

		// Share
		case R.id.share_btn_layout:
			// Sharing checks isLogin, while the collect branch instead checks for an empty uid.
			boolean login = AccountManager.getInstance().getMagicEyeUser().isLogin();
			if(!login) {
				Toast.makeText(mActivity, "请先登录！", Toast.LENGTH_SHORT).show();
				return;
			}
			int positionShare = (Integer)v.getTag();

			final UserGeneratedContent shareItem = mUGCs.get(positionShare);
			// The play path lookup runs on the socket executor, off the UI thread. Its result
			// returns to mHandler as code 5, so the share sheet opens on the main thread.
			ThreadPoolManager.getExecutor("socket").execute(new Runnable(){
				@Override
				public void run() {
					String resPath = SocketUtils.getInstance().getResPlayUrl(shareItem.getUrl());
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
				MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
				String collectUserId = user.getUid();
				// An empty user id counts as logged out here and stops the click before any state
				// changes.
				if(StringUtils.isEmpty(collectUserId)) {
					Toast.makeText(mActivity, "用户未登录", Toast.LENGTH_SHORT).show();
					return;
				}
				String tag = v.getTag().toString();
				int collectPosition = Integer.parseInt(tag);
				Log.i(TAG,"collect getTag " + collectPosition);
				UserGeneratedContent collectItem = mUGCs.get(collectPosition);
				Message collectMsg = Message.obtain();
				// The tap flips the item's flag and icon at once. The message code then tells the
				// handler whether to delete or add the collection on the server.
				if (collectItem.isCollected()  == 1) {
					
					collectItem.setCollected(0);
					((ImageView)v).setImageResource(R.drawable.collect_normal);
					collectMsg.what = DELETE_COLLECT;
					HashMap<String,String> ugcInfo = new HashMap<String,String>();
					ugcInfo.put(USER_ID_KEY, String.valueOf(collectUserId));
					ugcInfo.put(CONTENT_ID_KEY, collectItem.getContentId());
					collectMsg.obj = ugcInfo;
				}else {
					collectItem.setCollected(1);
					((ImageView)v).setImageResource(R.drawable.collect_selected);
					collectMsg.what = ADD_COLLECT;
					HashMap<String,String> ugcInfo = new HashMap<String,String>();
					ugcInfo.put(USER_ID_KEY, String.valueOf(collectUserId));
					ugcInfo.put(CONTENT_ID_KEY, collectItem.getContentId());
					collectMsg.obj = ugcInfo;
				}
				// The message is handled after onClick returns, and handleMessage then queues the
				// matching request.
				mHandler.sendMessage(collectMsg);
				break;
		}
	}
	
	/*
	 * 发送点赞的请求到服务器
	 */
	private void addAppreciate(final String userId ,final String contentId ) {
		// Runs on the shared community pool, so the controller call happens off the UI thread. Its
		// result is not handled in this class.
		ThreadPoolManager.getExecutor(THREAD_POOL_TAG).execute(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", userId);
				params.put("contentId", contentId);
				mCollectController .addAppreciate(UrlConst.POST_APPRECIATE,
						params);
			}
		});
	}
	
	/*
	 * 发送添收藏的请求到服务器
	 */
	private void addCollect(final String userId ,final String contentId ) {
		// Same pool and parameter names as addAppreciate, but sent to the add-collect URL.
		ThreadPoolManager.getExecutor(THREAD_POOL_TAG).execute(new Runnable() {

			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("userId", userId);
				params.put("contentId", contentId);
				mCollectController .addCollect(UrlConst.POST_ADD_COLLECT,
						params);
			}
		});
	}
	
/*
* 发送删除收藏的请求到服务器
*/
	private void deleteCollect(final String userId ,final String contentId ) {
	// Same pool and parameters as addCollect, but sent to the delete-collect URL.
	ThreadPoolManager.getExecutor(THREAD_POOL_TAG).execute(new Runnable() {
	
	@Override
	public void run() {
	Map<String, String> params = new HashMap<String, String>();
	params.put("userId", userId);
	params.put("contentId", contentId);
	mCollectController .deleteCollcet(UrlConst.POST_DELETE_COLLECT,
	params);
	}
	});
	}
}
