/*
 * Sends user-search and follow requests through AQuery and reports each outcome to the Handler
 * given at construction as Message codes. Search requests all share one callback built in the
 * constructor: it posts 1000 with the JSON when a response arrives and 1001 when none does. Each
 * follow request gets its own callback, which posts to the Handler (5 with the JSON, or 20) and
 * also tells the caller's ConcernListener 1000 or 1001. The Handler owner must know these codes,
 * because no other result is kept here.
 */
package com.lorririx.fragment.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorririx.fragment.adapter.AddConcernAdapter;
import com.lorririx.log.Log;

import java.util.Map;

import org.json.JSONObject;

/**
 *搜索关注模块控制类
 */
public class AddConcernController extends LogicController{
    
    /**
     * The tag is taken from MajordomoController's simple name, so this class logs under that name.
     */
    private static final String TAG = MajordomoController.class.getSimpleName();
    private AQuery mAquery = null;
    private AjaxCallback<JSONObject> mAjaxCallback = null;
    
    public AddConcernController(Context context, Handler handler) {
        super(context, handler);
        mAquery = new AQuery(context);
        // A single callback instance serves every getSearchResultList call, so every search
        // response reaches the Handler as 1000 or 1001, whatever URL was requested.
        mAjaxCallback = new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                Log.i(TAG, "getSearchResultList  url =" + url + " callback " + json);
                if (json == null) {
                    // AQuery hands the callback a null json when the request fails or the body
                    // cannot be read as JSON.
                    mHandler.sendEmptyMessage(1001);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 1000;
                    msg.obj = json;
                    mHandler.sendMessage(msg);
                }
            }
            
        };
    }
    
    /**
     * 搜索结果返回响应
     * @param url
     *          请求链接地址
     *@param searchParams
     *          post请求的参数键值对
     */
    public void getSearchResultList(String url, Map<String, String> searchParams) {
        // searchParams.toString() throws on a null map before any request is made, so callers must
        // pass a map.
        Log.i(TAG, "getConcernList url= " + url + ", params = " + searchParams.toString());
        mAquery.ajax(url, searchParams, JSONObject.class, mAjaxCallback);
    }
    
    /**
     * 添加关注，或者粉丝关注
     * @param addConcernUrl
     * @param searchParams
     */
    public void addConcern(String addConcernUrl, Map<String, String> searchParams,final AddConcernAdapter.ConcernListener concernListener) {
        Log.i(TAG, "addConcern params " + searchParams.toString());
        // Creating a new callback per call lets each request report to the listener it was given.
        mAquery.ajax(addConcernUrl, searchParams, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    // The Handler is always told before the listener, on both the failure path and
                    // the success path.
                    if (json == null) {
                        mHandler.sendEmptyMessage(20);
                        concernListener.onConcernResult(1001,null);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = 5;
                        msg.obj = json;
                        mHandler.sendMessage(msg);
                        concernListener.onConcernResult(1000,null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(20);
                    concernListener.onConcernResult(1001, null);
                }
            }
        });
    }
}
