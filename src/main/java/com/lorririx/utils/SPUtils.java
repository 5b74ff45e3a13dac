/*
 * Resets the upload draft and the device connection values kept in shared preferences, so later
 * reads see empty strings, -1 for select_status, 0 for localupload and false for ConnectMoyanWifi.
 */
package com.lorririx.utils;

import android.content.Context;

/**
 * 
 * 清除SharedPreferences内容
 *
 */
public class SPUtils {

	private SharedPreferencesUtil sp;
	private Context context;

	public SPUtils(Context context) {
		this.context = context;
		sp = new SharedPreferencesUtil(context);
	}

	public void clearSP() {
		sp.setString("thumbnailpath", "");// 上传文件的缩略图路径
		sp.setString("resourcepath", "");// 上传文件路径
		sp.setString("words", "");// 输入框文字
		sp.setString("duration", null);
		sp.setInt("select_status", -1);
		sp.setInt("localupload", 0);
		sp.setString("resourcepath", "");// 上传文件路径

		// 清除本地数据
		sp.setBoolean("ConnectMoyanWifi", false);// 设置没有连接到moyan的wifi
		sp.setString("ipaddress", "");// ip地址
		sp.setString("wifi_name", "");// wifi的名称

	}

}
