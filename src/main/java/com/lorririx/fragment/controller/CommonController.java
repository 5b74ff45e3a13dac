/*
 * Posts like, collect and uncollect requests and reports each outcome to the Handler in
 * success/failure code pairs: 14/15, 8/9 and 12/13. It also owns a static flag that any successful
 * response sets to true. The flag is shared by every instance and subclass, such as
 * CommentController and CommunityController, so other screens can tell that list data has changed.
 * Only setDatasetChanged can set the flag back to false.
 */
package com.lorririx.fragment.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorririx.log.Log;

import java.util.Map;

import org.json.JSONObject;

/**
 * 公共模块控制类,如收藏，点赞等业务逻辑接口
 */
public class CommonController extends LogicController {

	private static final String TAG = CommonController.class.getSimpleName();
	/**
	 * This field is private, so subclasses create their own AQuery.
	 */
	private AQuery mAquery = null;

	public CommonController(Context context, Handler handler) {
		super(context, handler);
		mAquery = new AQuery(context);
	}

	/**
	 * 记录评论列表，收藏列表，点赞是否有变化
	 */
	private static boolean isDatasetChanged = false;

	public static boolean isDatasetChanged() {
		return isDatasetChanged;
	}

	public static void setDatasetChanged(boolean isDatasetChanged) {
		Log.i(TAG, "setDatasetChanged: " + isDatasetChanged);
		CommonController.isDatasetChanged = isDatasetChanged;
	}

	/**
	 * 对视频点赞
	 */
	public void addAppreciate(String url, final Map<String, String> postParams) {
		// postParams.toString() throws on a null map before the request starts.
		Log.i(TAG, "addAppreciate params " + postParams.toString());
		mAquery.ajax(url, postParams, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						try {
							// Any non-null JSON counts as success, whatever its errCode. It sends
							// 14 and sets the changed flag.
							if (json != null) {
								Message msg = Message.obtain();
								msg.what = 14;
								msg.obj = json;
								mHandler.sendMessage(msg);
								isDatasetChanged = true;
							} else {
								mHandler.sendEmptyMessage(15);
							}
						} catch (Exception e) {
							Log.i(TAG, e.toString(), e);
							// An exception while posting is reported as 15, and the flag is left
							// unchanged.
							mHandler.sendEmptyMessage(15);
						}
					}
				});
	}

	/**
	 * 收藏视频
	 */
	public void addCollect(String url, final Map<String, String> postParams) {
		Log.i(TAG, "addCollect params " + postParams.toString());
		mAquery.ajax(url, postParams, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						try {
							// A non-null response posts 8 and sets the flag. A null response or an
							// exception posts 9.
							if (json != null) {
								Message msg = Message.obtain();
								msg.what = 8;
								msg.obj = json;
								mHandler.sendMessage(msg);
								isDatasetChanged = true;
								Log.i(TAG,"addCollect isDatasetChanged :" + isDatasetChanged);
							} else {
								mHandler.sendEmptyMessage(9);
							}
						} catch (Exception e) {
							Log.i(TAG, e.toString(), e);
							mHandler.sendEmptyMessage(9);
						}
					}
				});
	}

	/**
	 * 取消视频收藏
	 */
	public void deleteCollcet(String url, final Map<String, String> postParams) {
		Log.i(TAG, "deleteCollcet params " + postParams.toString());
		mAquery.ajax(url, postParams, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						try {
							// A non-null response posts 12 and sets the flag. A null response or
							// an exception posts 13.
							if (json != null) {
								Message msg = Message.obtain();
								msg.what = 12;
								msg.obj = json;
								mHandler.sendMessage(msg);
								isDatasetChanged = true;
							} else {
								mHandler.sendEmptyMessage(13);
							}
						} catch (Exception e) {
							Log.i(TAG, e.toString(), e);
							mHandler.sendEmptyMessage(13);
						}
					}
				});
	}
}
