/*
 * Sends user-detail requests through AQuery. Each public method logs its arguments, posts the url
 * and params, and turns the callback into a handler message whose what code marks success (with
 * the json attached) or failure (empty). Every method uses its own codes, so the handler tells
 * operations apart by code alone. Appreciate and collect changes also set a changed flag through
 * CommunityController. The callback built in the constructor answers the personal home page url
 * with a fixed sample JSON text.
 */
package com.lorririx.fragment.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorririx.constants.UrlConst;
import com.lorririx.log.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailController extends LogicController 
{

	private static final String TAG = UserDetailController.class.getSimpleName() ;
	private AQuery mAquery = null ;
	private AjaxCallback<JSONObject> mAjaxCallback  ;
	
	public UserDetailController(Context context, Handler handler) 
	{
		super(context, handler);
		mAquery = new AQuery(context);
		mAjaxCallback = new AjaxCallback<JSONObject>() 
		{
        	@Override
			public void callback(String url, JSONObject json, AjaxStatus status) 
			{
        		try {
        			Log.i(TAG, "callback url = "+ url);
        			// The reply is chosen by matching the url against UrlConst constants; a null
        			// url throws NullPointerException here, which the JSONException catch does not
        			// handle.
        			if(url.equals(UrlConst.POST_PERSONAL_HOME_PAGE_INFO)){
        				String text = "{\"errCode\":1000,\"errInfo\":\"\",\"action\":\"\",\"data\":{\"userId\"\",\"userName\":\"SampleUser\",\"portraitImage\":\"http://css.tv.itc.cn/channel/space/avatar/02_small.jpg\",\"isConcerned\":1,\"totalAppreciateCount\":200,\"totalConcernPeopleCount\":50,\"ugcList\":[{\"contentId\":123,\"createTime\":\"1431661940029\",\"duration\":900,\"url\":\"\",\"commentCount\":100,\"appreciateCount\":200,\"thumbImageUrl\":\"http://photocdn.sohu.com/tvmobilemvms/20150515/143168198147213024_hor_small.jpg\",\"contentType\":\"video\",\"isCollected\":false,\"isAppreciated\":false,\"description\":\"主题描述\"},{\"contentId\":123,\"createTime\":\"1431661940029\",\"duration\":900,\"url\":\"\",\"commentCount\":100,\"appreciateCount\":200,\"thumbImageUrl\":\"http://photocdn.sohu.com/tvmobilemvms/20150515/143168198147213024_hor_small.jpg\",\"contentType\":\"video\",\"isCollected\":false,\"isAppreciated\":false,\"description\":\"主题描述\"},{\"contentId\":123,\"createTime\":\"1431661940029\",\"duration\":900,\"url\":\"\",\"commentCount\":100,\"appreciateCount\":200,\"thumbImageUrl\":\"http://photocdn.sohu.com/tvmobilemvms/20150515/143168198147213024_hor_small.jpg\",\"contentType\":\"video\",\"isCollected\":false,\"isAppreciated\":false,\"description\":\"主题描述\"}]}}";
        				// The response argument is discarded and replaced by this parsed text; if
        				// parsing fails, control jumps to the catch, which posts 1001.
        				json = new JSONObject(text);
        				if (json == null) {
        					mHandler.sendEmptyMessage(1001);
        				} else {
        					Message msg = Message.obtain();
        					msg.what = 1000;
        					msg.obj = json;
        					mHandler.sendMessage(msg);
        				}
        			} else if(url.equals(UrlConst.POST_APPRECIATE)){
        				
        			}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure is reported with the same 1001 code as a missing response,
					// so the handler cannot tell the two apart.
					mHandler.sendEmptyMessage(1001);
				}
        		
         	}
        };
	}
	
	/**
	 * 获取用户信息
	 * @param url
	 * @param params
	 */
	public void getUserInfo(String url, Map<String, String> params ) 
	{
		// params must not be null, because toString is called before the request is made; a null
		// map throws here and no message is sent.
		Log.i(TAG, "getUserInfo params "+params.toString() +"url "+url );
		mAquery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>()
		{

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) 
			{
				try {
					// Only a null json counts as failure and status is never read, so any response
					// that parses as JSON, even an error body, is posted as 1000.
					if (json != null) 
					{
						Message msg = Message.obtain();
						msg.what = 1000;
						msg.obj = json;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(1001);
					}
				}
				catch (Exception e) {
					// Catching Exception stops an error while building the message from escaping
					// the callback; the handler still receives 1001.
					Log.i(TAG, e.toString(), e);
					mHandler.sendEmptyMessage(1001);
				}
			}

		});	
	}
	
	/**
	 * 点赞动态
	 * @param url
	 * @param params
	 */
	public void addAppreciate(String url, Map<String, String> params) 
	{
		Log.i(TAG, "addAppreciate params "+params.toString() +"url "+url );
		mAquery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>()
		{

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) 
			{
				try {
					if (json != null) 
					{
						Message msg = Message.obtain();
						msg.what = 14;
						msg.obj = json;
						mHandler.sendMessage(msg);
						// The flag is set only on the success path, after the message is queued;
						// failures leave it untouched.
						CommunityController.setDatasetChanged(true);
					} else {
						mHandler.sendEmptyMessage(15);
					}
				}
				catch (Exception e) {
					Log.i(TAG, e.toString(), e);
					mHandler.sendEmptyMessage(15);
				}
			}

		});
	}
	
	/**
	 * 添加收藏
	 * @param url
	 * @param params
	 */
	public void addCollect(String url, Map<String, String> params) 
	{
		Log.i(TAG, "addCollect params "+params.toString() +"url ="+url);
		mAquery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() 
		{

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) 
			{
				try {
					if (json != null) 
					{
						// This works like addAppreciate: success posts 8 with the json and sets
						// the CommunityController flag, while a null response or an exception
						// posts 9.
						Message msg = Message.obtain();
						msg.what = 8;
						msg.obj = json;
						mHandler.sendMessage(msg);
						CommunityController.setDatasetChanged(true);
					} else {
						mHandler.sendEmptyMessage(9);
					}
				}
				catch (Exception e) {
					Log.i(TAG, e.toString(), e);
					mHandler.sendEmptyMessage(9);
				}
			}

		});
	}
	
	/**
	 * 删除收藏
	 * @param url
	 * @param params
	 */
	public void deleteCollcet(String url, Map<String, String> params) 
	{
		Log.i(TAG, "deleteCollcet params "+params.toString() +"url ="+url);
		mAquery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() 
		{

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) 
			{
				try {
					if (json != null) 
					{
						Message msg = Message.obtain();
						msg.what = 12;
						msg.obj = json;
						mHandler.sendMessage(msg);
						// Removing a collect sets the flag too, so both adding and deleting a
						// collect mark the dataset as changed.
						CommunityController.setDatasetChanged(true);
					} else {
						mHandler.sendEmptyMessage(13);
					}
				}
				catch (Exception e) {
					Log.i(TAG, e.toString(), e);
					mHandler.sendEmptyMessage(13);
				}
			}

		});

	}
	
	/**
	 * 加关注
	 * @param url
	 * @param params
	 */
	public void addConcern(String url, Map<String, String> params) 
	{
		Log.i(TAG, "addConcern params "+params.toString() + "url = "+url);
		// A new AQuery is built from the inherited mContext for this call, and the local name
		// hides the mAquery field.
		AQuery mAquery  = new AQuery(mContext);
		mAquery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() 
		{

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) 
			{
				// Posts 5 for every response, null or not, without attaching json or reading
				// status.
				mHandler.sendEmptyMessage(5);
			}

		});
	}
	
	/**
	 * 解除关注
	 * @param url
	 * @param params
	 */
	public void deleteConcern(String url, HashMap<String, Object> params) 
	{
		// Unlike the other methods, params is a HashMap with Object values and is passed to AQuery
		// as it is.
		Log.i(TAG, "deleteConcern url= "+ url + " ,params "+ params.toString() );
		AQuery mAquery  = new AQuery(mContext);
		mAquery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() 
		{

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) 
			{
				try {
					if (json != null) 
					{
						// Success is posted as 6 and failure as 21, so this pair of codes is not
						// consecutive like the other methods' pairs.
						Message msg = Message.obtain();
						msg.what = 6;
						msg.obj = json;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(21);
					}
				}
				catch (Exception e) {
					Log.i(TAG, e.toString(), e);
					mHandler.sendEmptyMessage(21);
				}
			}

		});
	}
	
	/**
	 * 删除动态
	 * @param url
	 * @param params
	 */
	public void deleteUGC(String url, Map<String, String> params) 
	{
		Log.i(TAG, "deleteUGC params "+params.toString());
		mAquery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>()
		{

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) 
			{
				try {
					if (json != null) 
					{
						Message msg = Message.obtain();
						// Success posts 18 and failure 19; unlike the collect and appreciate
						// methods, no CommunityController flag is set here.
						msg.what = 18;
						msg.obj = json;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(19);
					}
				}
				catch (Exception e) {
					Log.i(TAG, e.toString(), e);
					mHandler.sendEmptyMessage(19);
				}
			}

		});
	}


}
