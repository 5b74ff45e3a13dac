/*
 * Stores the Context and Handler that every controller uses to build AQuery instances and
 * SharedPreferences calls and to post result Messages back to the caller's thread.
 */
package com.lorririx.fragment.controller;

import android.content.Context;
import android.os.Handler;

public class LogicController {
	
	/**
	 * 上下文对象.
	 */
	protected Context mContext = null;

	/**
     * handler的映射.
     */
    protected Handler mHandler = null;
    
    public LogicController(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }
}
