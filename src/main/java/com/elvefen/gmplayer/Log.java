/*
 * Filters log messages by a single global level: a message reaches android.util.Log, with its tag
 * prefixed "GMPlayer-", only when its level is at or above sLogLevel. NONE suppresses everything.
 */
package com.elvefen.gmplayer;

public class Log {
	public enum LogLevel {
		VERBOSE,
		DEBUG,
		INFO,
		WARN,
		ERROR,
		NONE
	}

	/**
	 * The default of DEBUG hides verbose messages until setLogLevel lowers the level.
	 */
	private static LogLevel sLogLevel = LogLevel.DEBUG;

	public static void setLogLevel(LogLevel level) {
		sLogLevel = level;
	}

	public static void v(String tag, String log) {
		if (sLogLevel.ordinal() <= LogLevel.VERBOSE.ordinal())
			android.util.Log.v("GMPlayer-" + tag, log);
	}

	public static void d(String tag, String log) {
		if (sLogLevel.ordinal() <= LogLevel.DEBUG.ordinal())
			android.util.Log.d("GMPlayer-" + tag, log);
	}

	public static void i(String tag, String log) {
		if (sLogLevel.ordinal() <= LogLevel.INFO.ordinal())
			android.util.Log.i("GMPlayer-" + tag, log);
	}

	public static void w(String tag, String log) {
		if (sLogLevel.ordinal() <= LogLevel.WARN.ordinal())
			android.util.Log.w("GMPlayer-" + tag, log);
	}

	public static void e(String tag, String log) {
		if (sLogLevel.ordinal() <= LogLevel.ERROR.ordinal())
			android.util.Log.e("GMPlayer-" + tag, log);
	}
}
