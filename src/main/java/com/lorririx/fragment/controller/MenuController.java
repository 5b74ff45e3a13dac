/*
 * Asks the AccountHttpManager singleton to check the login and forwards whatever its callback
 * returns to the handler as message 272.
 */
package com.lorririx.fragment.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.androidquery.AQuery;
import com.lorririx.magiceye.manager.AccountHttpManager;

public class MenuController extends LoginController
{

	private static final String TAG = MenuController.class.getSimpleName();

	private AQuery mAquery;

	public MenuController(Context context, Handler handler)
	{
		super(context, handler);
		mAquery = new AQuery(context);
	}

	/**
	 * 登录验证
	 */
	public void CheckLogin()
	{
		AccountHttpManager.getInstance().CheckLogin(new AccountHttpManager.IcallBack() 
		{
			@Override
			public void resultCallBack(Object o)
			{
				// The result object is passed on without any check, so the handler must cope with
				// whatever type the manager delivers under what 272.
				Message msg = Message.obtain();
				msg.obj = o;
				msg.what = 272;
				mHandler.sendMessage(msg);
			}
		});
	}


}
