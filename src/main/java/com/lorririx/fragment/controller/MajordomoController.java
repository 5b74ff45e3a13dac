/*
 * Sets up an AQuery instance and a JSON callback that, whenever it runs, ignores the response it
 * was given and instead parses a fixed two-device list from a literal string. It then posts that
 * list to the handler as message 1000, or posts 1001 if json ends up null. getMagicEyeList logs
 * its call and hands a task to a thread pool looked up by name.
 */
package com.lorririx.fragment.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorririx.log.Log;
import com.lorririx.utils.ThreadPoolManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MajordomoController extends LogicController 
{
	private static final String TAG = MajordomoController.class.getSimpleName() ;
	private AQuery mAquery = null ;
	private AjaxCallback<JSONObject> mAjaxCallback  ;
	
	public MajordomoController(Context context, Handler handler) 
	{
		super(context, handler);
		mAquery = new AQuery(context);
		mAjaxCallback = new AjaxCallback<JSONObject>() 
		{
        	@Override
			public void callback(String url, JSONObject json, AjaxStatus status) 
			{
        		try 
        		{
        			// The json argument is overwritten with this parsed literal, so the handler
        			// gets the same two-entry list whatever url, json or status arrive.
        			json = new JSONObject("{\"status\": 200,\"data\": [{\"device_id\":1,\"image\": \"http://photocdn.sohu.com/tvmobilemvms/20150515/143168198147213024_hor_small.jpg\",\"name\": \"公司\",\"pin_code\": 123456,\"is_online\": true,\"play_url\": \"rtsp://192.168.1.1/xxx\",\"location\": \"北京市海淀区\",\"desc\": \"魔眼描述1\"},{\"device_id\": 2,\"image\": \"http://photocdn.sohu.com/tvmobilemvms/20150515/143168198147213024_hor_small.jpg\",\"name\": \"我的家\",\"pin_code\": 654321,\"is_online\": true,\"play_url\": \"rtsp://192.168.1.1/xxx\",\"location\": \"上海市黄浦区\",\"desc\": \"魔眼描述2\"}]}");
				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
        		// json can only be null here if parsing threw and the callback was also called
        		// with a null json.
        		if (json == null) 
        		{
        			mHandler.sendEmptyMessage(1001);
        		} else 
        		{
        			// Message.obtain reuses a pooled Message instead of allocating a new one on
        			// every callback.
        			Message msg = Message.obtain();
        			msg.what = 1000;
        			msg.obj = json;
        			mHandler.sendMessage(msg);
        		}
         	}
        };
	}
	
	public void getMagicEyeList() 
	{
		Log.i(TAG, "getMagicEyeList");
		// The task runs on the pool obtained by this name, so it does not run on the caller's
		// thread.
		ThreadPoolManager.getExecutor("commnity_pool").execute(new Runnable() 
		{
			@Override
			public void run() 
			{
			}
		});
	}

}
