/*
 * Sends login and account-info requests through AQuery and reports results to the Handler. Login
 * counts as successful (22) only when errCode is "1000"; failure is 21. Account info posts 23 with
 * the JSON on errCode "1000" and 24 otherwise. When a login request gets no response, it is
 * re-sent, and an instance counter limits how many times.
 */
package com.lorririx.fragment.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorririx.log.Log;
import com.lorririx.utils.StringUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 *登录模块控制类
 */
public class LoginController extends LogicController{
    
    private static final String TAG = LoginController.class.getSimpleName();
    private AjaxCallback<JSONObject> mAjaxCallback = null;
    private AQuery mAquery = null;
    // 请求失败重新尝试次数，最多尝试3次
    private int mTryTimes;
    
    public LoginController(Context context, Handler handler) {
        super(context, handler);
        mAquery = new AQuery(context);
        mTryTimes = 0;
    }
    
    /**
     * 登录返回响应
     * @param url
     *          请求链接地址
     *@param loginParams
     *          post请求的参数键值对
     */
    public void getUserLogin(final String url, final Map<String, String> loginParams) {
        Log.i(TAG, "getUserLogin url = " + url + ", params = " + loginParams);
        // Inside the callback, url is the callback's own parameter. It shadows the method
        // argument, so a retry uses the URL that AQuery reports.
        mAquery.ajax(url, loginParams, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json,
                    AjaxStatus status) {
                Log.i(TAG, "getUserLogin json " + json);
            try {
                if (json == null) {
                    // The request is retried while the counter is below 3. Starting from 0, three
                    // null responses each trigger a new request and raise the counter to 1, 2 and
                    // 3. A fourth null response resets it to 0 and posts 21, so up to four
                    // requests are made.
                    if (mTryTimes < 3) {
                        getUserLogin(url, loginParams);
                        mTryTimes++;
                    } else {
                        mTryTimes = 0;
                        mHandler.sendEmptyMessage(21);
                    }
                } else {
                    // getString throws when errCode is absent, and that ends in the catch with 21.
                    String errorCode = json.getString("errCode");
                    if (!StringUtils.isEmpty(errorCode) && errorCode.equals("1000")) {
                        Message msg = Message.obtain();
                        msg.what = 22;
                        msg.obj = json;
                        mHandler.sendMessage(msg);
                    } else {
                        // 返回不合法，登录失败 
                        mHandler.sendEmptyMessage(21);
                    }
                    } 
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, e.toString(), e);
                    mHandler.sendEmptyMessage(21);
                }
            }
        });
    }
    
    /**
     * 请求用户账号信息
     * @param url
     * @param params
     */
    public void getMenuAccountInfo(String url, Map<String, String> params) {
        Log.i(TAG, "getMenuAccountInfo url = " + url + ", params = " + params );
        
        mAquery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json,
                    AjaxStatus status) {
            try {
                if (json == null) {
                    mHandler.sendEmptyMessage(24);
                } else {
                    String errorCode = json.getString("errCode");
                    // An empty errCode or any code other than "1000" posts 24. A null response or
                    // a missing errCode also ends in 24.
                    if (StringUtils.isEmpty(errorCode) || !errorCode.equals("1000")) {
                        mHandler.sendEmptyMessage(24);
                    } else {
                        Log.i(TAG, "getMenuAccountInfo json " + json);
                        Message msg = Message.obtain();
                        msg.what = 23;
                        msg.obj = json;
                        mHandler.sendMessage(msg);
                    }
                } 
            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, e.toString(), e);
                mHandler.sendEmptyMessage(24);
            }
            }
        });
    }
    
}
