/*
 * Sends collect-module POST requests through AQuery and turns each JSON reply into a message on
 * the handler inherited from LogicController. The collect-topic list uses its own callback, which
 * picks the message code from the requested page. Add collect, delete collect and appreciate share
 * one callback, which picks codes from the request URL. Failure is reported as the success code
 * plus one, or as 1001.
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

import java.util.Map;

import org.json.JSONObject;

/**
 *收藏模块控制类
 */
public class CollectController extends LogicController{
    
    private static final String TAG = CollectController.class.getSimpleName();
    private AQuery mAquery = null;
    private AjaxCallback<JSONObject> mAjaxCallback = null;
    
    public CollectController(Context context, Handler handler) {
        super(context, handler);
        mAquery = new AQuery(context);
        // A single callback object serves all three action methods and tells replies apart only by
        // the url argument. A reply for any URL not matched below sends no message.
        mAjaxCallback = new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                try {
                    Log.i(TAG, "callback url = " + url);
                    if (url.equals(UrlConst.POST_COMMENT_LIST)) {
                        // 请求数据失败
                        if (json == null) {
                            mHandler.sendEmptyMessage(1001);
                        } else {
                            // 请求数据成功
                            Message msg = Message.obtain();
                            msg.what = 1000;
                            msg.obj = json;
                            mHandler.sendMessage(msg);
                        }
                    } else if (url.equals(UrlConst.POST_APPRECIATE) || url.equals(UrlConst.POST_ADD_COLLECT)
                            || url.equals(UrlConst.POST_DELETE_COLLECT)) {
                        // 点赞 14/15、收藏 8/9、取消收藏 12/13，同 CommonController；成功后社区列表刷新
                        int what = url.equals(UrlConst.POST_APPRECIATE) ? 14 : url.equals(UrlConst.POST_ADD_COLLECT) ? 8 : 12;
                        // Worked example: a null reply to POST_ADD_COLLECT gives what 8, so 9 is
                        // sent as the failure code.
                        if (json == null) {
                            mHandler.sendEmptyMessage(what + 1);
                        } else {
                            Message msg = Message.obtain();
                            msg.what = what;
                            msg.obj = json;
                            mHandler.sendMessage(msg);
                            // The community list is marked as changed only after a successful
                            // reply, and only after its message has been queued.
                            CommunityController.setDatasetChanged(true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including one from a null url in equals, is reported as 1001,
                    // whichever request caused it.
                    mHandler.sendEmptyMessage(1001);
                }
            }

        };
    }
    
    /**
     * 获取收藏的视频话题列表
     */
    public void getCollectTopicList(String url, Map<String, String> postParams) {
        Log.i(TAG, "getCollectTopicList url = " + url + ", postParams = " + postParams);

        // With null params no request is made, and the handler never receives a message.
        if (postParams != null) {
            // page is final so the asynchronous callback can read it. If the "page" key is
            // missing, page is null, page.equals throws inside the callback, and the result is
            // reported as 1001.
            final String page = postParams.get("page");
            Log.i(TAG, "getCollectTopicList page = " + page);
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
                                // Page "1" is sent as what 1 after a 500 ms delay, while any other
                                // page goes out at once as what 2. This lets the handler tell a
                                // first load from a later page.
                                Message msg = Message.obtain();
                                msg.what = 1;
                                msg.obj = json;
                                mHandler.sendMessageDelayed(msg,500);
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
    
    /**
     * 收藏视频
     */
    public void addCollect(String url, Map<String, String> postParams) {
        Log.i(TAG, "addCollect");
        // The reply reaches mAjaxCallback, and url must equal POST_ADD_COLLECT to get codes 8 and
        // 9.
        mAquery.ajax(url, postParams, JSONObject.class, mAjaxCallback);
    }
    
    /**
     * 取消视频收藏
     */
    public void deleteCollcet(String url, Map<String, String> postParams) {
        Log.i(TAG, "deleteCollcet");
        // url must equal POST_DELETE_COLLECT for the shared callback to send codes 12 and 13.
        mAquery.ajax(url, postParams, JSONObject.class, mAjaxCallback);
    }
    
    /**
     * 对视频点赞
     */
    public void addAppreciate(String url, Map<String, String> postParams) {
        Log.i(TAG, "addAppreciate");
        // url must equal POST_APPRECIATE for the shared callback to send codes 14 and 15.
        mAquery.ajax(url, postParams, JSONObject.class, mAjaxCallback);
    }
}
