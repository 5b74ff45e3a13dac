/*
 * Rejects files whose lowercased text after the last dot is missing, empty, or not a key of the
 * format map filled from VideoTypeUtils.getCommonType().
 */
package com.lorririx.localmedia.scan.filter;

import android.text.TextUtils;

import com.lorririx.utils.VideoTypeUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件后缀过滤器,过滤掉后缀不在支持格式中的文件
 *
 */
public class FileSuffixFilter extends Filter {

	/**
	 * 支持的格式
	 */
	private static final Map<String, String> SUPPORT_FORMATS = new HashMap<String, String>();
	static {
		SUPPORT_FORMATS.putAll(VideoTypeUtils.getCommonType());
	}

	/**
	 * "Clip.MP4" gives "mp4". "README" has no dot and gives null, and "clip." gives nothing after
	 * the dot, so both are rejected.
	 */
	private String getSuffix(File file) {
		String suffix = null, fileName = file.getName();
		int pos = fileName.lastIndexOf(".");
		if (pos != -1) {
			try {
				suffix = fileName.substring(pos + 1).toLowerCase();
			} catch (Exception e) {

			}
		}
		return suffix;
	}

	@Override
	protected boolean doFilter(File file) {
		String suffix = getSuffix(file);
		return TextUtils.isEmpty(suffix) || !SUPPORT_FORMATS.containsKey(suffix);
	}

}
