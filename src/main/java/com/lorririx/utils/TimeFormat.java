/*
 * Turns durations in seconds into clock strings, and epoch milliseconds into local date-time text.
 * All three methods are pure and fix Locale.US, so the digits stay ASCII whatever the device
 * locale is.
 */
package com.lorririx.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时长和时间的格式化
 */
public class TimeFormat {

	/** 秒数 -> HH:mm:ss */
	public static String format(int seconds) {
		// Hours are not wrapped at 24, so 90061 seconds gives 25:01:01. Minutes take the remainder
		// after whole hours, so 3725 gives 01:02:05.
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** 毫秒时间 -> yyyy-MM-dd HH:mm:ss（本地时间） */
	public static String getTimes(long millis) {
		// A new SimpleDateFormat is built on each call, so no formatter is shared between callers.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	/** 秒数 -> mm:ss，超过一小时为H:mm:ss */
	public static String formatHideHour(int seconds) {
		if (seconds < 3600) {
			// Under an hour the minutes need no wrap: 754 seconds gives 12:34.
			return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
		}
		// The hour has no zero padding here: 3725 seconds gives 1:02:05.
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
