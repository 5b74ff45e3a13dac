/*
 * Sends a Wi-Fi settings request through AQuery. The response is only written to the log: nothing
 * is posted to the Handler, so callers receive no success or failure message from this controller.
 */
package com.lorririx.fragment.controller;

import android.content.Context;
import android.os.Handler;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorririx.log.Log;

import java.util.Map;

import org.json.JSONObject;

/**
 * Magic眼部控制类
 */
public class MagicEyeController extends LogicController {
    
    private static final String TAG = MagicEyeController.class.getSimpleName();
    private AQuery mAquery = null;
    
    public MagicEyeController(Context context, Handler handler) {
        super(context, handler);
        mAquery = new AQuery(context);
    }
    
    /**
     * 设置Magic眼的Wi-Fi
     * @param url
     * @param params
     */
    public void setMagicEyeWifi(String url, Map<String, String> params) {
        Log.i(TAG, "magicEyeWifiSetting");
        mAquery.ajax(url, params, JSONObject.class,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json,
                            AjaxStatus status) {
                        // String.valueOf prints "null" when no JSON arrives, so a failed request
                        // is visible only in the log.
                        Log.i(TAG, String.valueOf(json));
                        
                    }
                });
    }
    
}
