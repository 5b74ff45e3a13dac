/*
 * Passes the Context and Handler to LogicController; startScan performs no work and sends no
 * messages.
 */
package com.lorririx.fragment.controller;

import android.content.Context;
import android.os.Handler;

/**
 * 本地视频控制器
 */
public class LocalVideoController extends LogicController {

    @SuppressWarnings("unused")
    private static final String TAG = LocalVideoController.class.getSimpleName();

    public LocalVideoController(Context context, Handler handler) {
        super(context, handler);
    }
    
    /**
     * 开始查找
     */
    public void startScan() {
        
    }

}
