/*
 * Fetches paged community lists and reports them to the Handler as Message codes. The first page
 * of a valid response is also stored in SharedPreferences, keyed by the list type. It inherits the
 * like and collect requests and the shared changed flag from CommonController.
 */
package com.lorririx.fragment.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorririx.log.Log;
import com.lorririx.magiceye.manager.LocalSharedPrefManager;

import java.util.Map;

import org.json.JSONObject;

/**
 * Ugc模块控制类
 */
public class CommunityController extends CommonController {

	private static final String TAG = CommunityController.class.getSimpleName();
	private AQuery mAquery = null;

	public CommunityController(Context context, Handler handler) {
		super(context, handler);
		mAquery = new AQuery(context);
	}

	/**
	 * 获取社区列表
	 */
	public void getCommunityList(String url,
			final Map<String, String> postParams) {
		Log.i(TAG, "getCommunityList postParams " + postParams);

		// A null map skips the request, and no message is sent.
		if (postParams != null) {
			final String page = postParams.get("page");
			final String type = postParams.get("type");

			mAquery.ajax(url, postParams, JSONObject.class,
					new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							try {
								if (json != null) {
									// getString throws when errCode is missing. The catch then
									// posts 1001, as it does for a non-"1000" code.
									if (json.getString("errCode").equals("1000")) {
										if (page.equals("1")) {
											// Only the first page is cached, under the "UGCList"
											// preferences. Type "2" is stored as hottestUGCListStr
											// and type "1" as newestUGCListStr. Other types are
											// posted but not cached, and a missing "data" throws
											// into the catch.
											String ugcList = json.getString("data");
											if (type.equals("2")) {
												LocalSharedPrefManager.setSharedPref(mContext,"UGCList","hottestUGCListStr",ugcList);
											} else if (type.equals("1")) {
												LocalSharedPrefManager.setSharedPref(mContext,"UGCList","newestUGCListStr",ugcList);
											}
											Message msg = Message.obtain();
											msg.what = 1;
											msg.obj = json;
											// The cached first page is posted as 1 after 500 ms.
											// Later pages go immediately as 2.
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
								} else {
									mHandler.sendEmptyMessage(1001);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Log.i(TAG, e.toString(), e);
								mHandler.sendEmptyMessage(1001);
							}
						}
					});
		}
	}

}
