/*
 * Renders community post times relative to now, falling back to a plain date once a day has
 * passed, and hands duration formatting to TimeFormat.
 */
package com.lorririx.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 社区内容的时间显示
 */
public class TimeUtils {

	/**
	 * 发布时间（毫秒数的字符串）-> 刚刚 / N分钟前 / N小时前 / yyyy-MM-dd
	 */
	public static String showTime(String createTime) {
		long time;
		try {
			time = Long.parseLong(createTime);
		} catch (NumberFormatException e) {
			// A value that is not a millisecond count is shown as it stands.
			return createTime;
		}
		// Integer division truncates, so 119 seconds ago is 1 minute. A time in the future gives a
		// negative count and so shows 刚刚.
		long minutes = (System.currentTimeMillis() - time) / 60000;
		if (minutes < 1) {
			return "刚刚";
		} else if (minutes < 60) {
			return minutes + "分钟前";
		} else if (minutes < 24 * 60) {
			// 150 minutes shows as 2小时前; from 1440 minutes on, the date is shown instead.
			return minutes / 60 + "小时前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
	}

	/** 时长（秒）-> mm:ss 或 H:mm:ss */
	public static String secToTime(int seconds) {
		return TimeFormat.formatHideHour(seconds);
	}
}
