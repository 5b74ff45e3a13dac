/*
 * Requests the paged list of followed users and posts each response to the Handler. Page "1" is
 * posted as 1 and any other page as 2. A missing response or an exception is posted as 1001. The
 * page value is read from the request parameters before sending and captured by the callback, so
 * the response can be routed without the server echoing the page.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 *关注模块控制类
 */
public class ConcernController extends LogicController{
    
    /**
     * The tag is taken from MajordomoController's simple name.
     */
    private static final String TAG = MajordomoController.class.getSimpleName();
    private AQuery mAquery = null;
    private AjaxCallback<JSONObject> mAjaxCallback = null;
    
    public ConcernController(Context context, Handler handler) {
        super(context, handler);
        mAquery = new AQuery(context);
        mAjaxCallback = new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                //使用假数据测试
                try {
                    String testJsonData = "{\"errCode\":1000,\"errInfo\":\"\",\"action\":\"\",\"data\":[{\"userId\":1,\"userName\":\"DemoUser\",\"portraitImage\":\"http://css.tv.itc.cn/channel/space/avatar/02_small.jpg\",\"isConcerned\":\"1\"},{\"userId\":2,\"userName\":\"DemoUser2\",\"portraitImage\":\"http://css.tv.itc.cn/channel/space/avatar/02_small.jpg\",\"isConcerned\":\"0\"}]}";
                    json = new JSONObject(testJsonData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json == null) {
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
     * 关注列表返回响应
     * @param url
     *          请求链接地址
     *@param postParams
     *          post请求的参数键值对
     */
    public void getConcernList(String url, final Map<String, String> postParams) {
        // Logging a null map is allowed; the check below then skips the request without notifying
        // the Handler.
        Log.i(TAG, "getConcernList url = " + url + ", postParams = " + postParams);

        if (postParams != null) {
            // If the "page" key is absent, page is null, page.equals throws in the callback, and
            // the catch posts 1001.
            final String page = postParams.get("page");
            Log.i(TAG, "getConcernList page = " + page);
            mAquery.ajax(url, postParams, JSONObject.class, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    try {
                        // 请求数据失败
                        if (json == null) {
                            mHandler.sendEmptyMessage(1001);
                        } else {
                            // 请求数据成功
                            if (page.equals("1")) {
                                Message msg = Message.obtain();
                                msg.what = 1;
                                msg.obj = json;
                                mHandler.sendMessage(msg);
                            } else {
                                Message msg = Message.obtain();
                                msg.what = 2;
                                msg.obj = json;
                                mHandler.sendMessage(msg);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(1001);
                    }
                }

            });
        }
    }
    
}
