/*
 * Builds a fresh map on each call, from lowercase file suffix to MIME type, holding only mp4 and
 * jpg.
 */
package com.lorririx.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 相册支持的媒体格式：小写后缀 -> MIME类型
 */
public class VideoTypeUtils {

	public static Map<String, String> getCommonType() {
		Map<String, String> types = new HashMap<String, String>();
		types.put("mp4", "video/mp4");
		types.put("jpg", "image/jpeg");
		return types;
	}
}
