/*
 * Static helpers that read and write one string value in a named private preferences file.
 */
package com.lorririx.magiceye.manager;

import android.content.Context;

/**
 * 本地缓存：按文件名和键读写字符串
 */
public class LocalSharedPrefManager {

	/**
	 * 没有保存过时返回空字符串
	 */
	public static String getSharedPref(Context context, String file, String key) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setSharedPref(Context context, String file, String key, String value) {
		// commit() writes synchronously, so the value is stored when this returns.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
