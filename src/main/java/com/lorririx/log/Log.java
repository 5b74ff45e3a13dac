/*
 * Static wrappers over android.util.Log that pass each message through String.valueOf first, so a
 * null message is logged as the text "null" instead of reaching the platform logger as null.
 */
package com.lorririx.log;

/**
 * The app's log: every call goes to android.util.Log under the caller's tag.
 */
public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg, Throwable tr) {
		android.util.Log.i(tag, String.valueOf(msg), tr);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
