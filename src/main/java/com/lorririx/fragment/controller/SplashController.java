/*
 * Drives the splash screen by posting START_MAIN_PAGE_DELAY to the supplied handler from a
 * background thread, so the handler's own thread decides what happens next. init must be called
 * for anything to be sent. The worker thread reaches the handler through the outer controller it
 * is given.
 */
package com.lorririx.fragment.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lorririx.fragment.SplashFragment;

public class SplashController
{
	private static final String TAG = SplashController.class.getSimpleName();
	
	public static final int START_MAIN_PAGE_DELAY = 1;
	
	public static final int START_MAIN_PAGE = 2;
	
	protected Activity mActivity;

	protected Context mContext;
	
	protected Handler mHandler;

	private SplashFragment mSplashFragment;


	public SplashController(Activity activity, Handler handler)
	{
		mActivity = activity;
		mHandler = handler;
	}

	/**
	 * 初始化控制层
	 */
	public void init()
	{
		// Each call starts a new thread, so calling init twice posts the message twice.
		new SplashControllerThread(this).start();
	}

	private class SplashControllerThread extends Thread
	{
		private SplashController mSplashController;

		public SplashControllerThread(SplashController splashController)
		{
			mSplashController = splashController;
		}

		@Override
		public void run()
		{
			Log.i(TAG, "SplashControllerThread run begin ,SendEmptyMessage what= " + START_MAIN_PAGE_DELAY);
			// The message is queued here but handled later on the handler's looper thread, not on
			// this worker thread.
			mSplashController.mHandler.sendEmptyMessage(START_MAIN_PAGE_DELAY);
		}
	}
}
