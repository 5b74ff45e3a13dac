/*
 * Fetches paged comment lists and posts new comments, reporting to the Handler as Message codes.
 * It extends CommonController, so it also has the like and collect requests and the shared static
 * changed flag. A comment-list response counts as valid only when its errCode reads "1000". The
 * first page and later pages are posted under different codes. Posting a comment reports only
 * success (16) or failure (17).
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

public class CommentController extends CommonController {

	private static final String TAG = CommentController.class.getSimpleName();
	/**
	 * This is a separate AQuery instance because the parent's field is private.
	 */
	private AQuery mAquery = null;

	public CommentController(Context context, Handler handler) {
		super(context, handler);
		mAquery = new AQuery(context);
	}

	/**
	 * 获取评论列表
	 */
	public void getCommentList(String url,
			final Map<String, String> postParams) {

		// The outer try covers only building and starting the request. A failure there posts 1001,
		// and failures inside the callback are caught separately.
		try {
			Log.i(TAG, "getCommentList postParams: " + postParams + "url= "
					+ url);
			
                // A null map sends nothing, not even a failure code.
                if (postParams != null) {
                    final String page = postParams.get("page");
                    Log.i(TAG, "getConcernList page = " + page);
                    mAquery.ajax(url, postParams, JSONObject.class,
                            new AjaxCallback<JSONObject>() {
    
                                @Override
                                public void callback(String url,
                                        JSONObject json, AjaxStatus status) {
                                    try {
                                        if (json == null) {
                                        	// A missing response posts 17 here, while a response
                                        	// with the wrong errCode posts 1001.
                                        	mHandler.sendEmptyMessage(17);
                                        } else {
                                        	// optString returns an empty string when errCode is
                                        	// absent, so such a response falls to 1001 instead of
                                        	// throwing. A numeric 1000 reads as "1000" and passes.
                                        	if (json.optString("errCode").equals("1000")) {
                                        		// Page "1" is delayed 500 ms as code 1, and any
                                        		// other page goes at once as code 2. A missing page
                                        		// throws here and becomes 1001.
                                        		if (page.equals("1")) {
	                                        		Message msg = Message.obtain();
	                                                msg.what = 1;
	                                                msg.obj = json;
	                                                mHandler.sendMessageDelayed(msg, 500);                                        			
                                        		} else {
                                        			Message msg = Message.obtain();
                                        			msg.what = 2;
                                        			msg.obj = json;
                                        			mHandler.sendMessage(msg);
                                        		}
                                        	} else {
                                        		mHandler.sendEmptyMessage(1001);
                                        	}
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        mHandler.sendEmptyMessage(1001);
                                    }
                                }
                            });
                }

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, e.toString(), e);
			mHandler.sendEmptyMessage(1001);
		}
	}

	/**
	 * 发送评论
	 * 
	 * @param url
	 *            接口文档中的URL
	 * @param postParams
	 *            接口参数
	 */
	public void sendCommentContent(String url,
			final Map<String, String> postParams) {
		Log.i(TAG, "sendCommentContent params " + postParams + ",url=" + url);

		try {
			// A comment counts as sent (16) only when errCode is "1000". A null response or any
			// other errCode gives 17. This callback has no try, so it relies on optString not
			// throwing.
			mAquery.ajax(url, postParams, JSONObject.class,
					new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							Log.i(TAG, "sendCommentContent " + json);
							if (json == null) {
								mHandler.sendEmptyMessage(17);        									
							} else {
								if (json.optString("errCode").equals("1000")) {
									mHandler.sendEmptyMessage(16);        														
								} else {
									mHandler.sendEmptyMessage(17);
								}
							}
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, e.toString(), e);
			// A failure while starting the request is also reported as 17, matching the callback's
			// failure code.
			mHandler.sendEmptyMessage(17);
		}
	}
}
