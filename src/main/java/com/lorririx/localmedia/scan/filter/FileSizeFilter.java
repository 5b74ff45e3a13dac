/*
 * Rejects files whose length is at most the threshold. The default is 2 * 1024 * 1024 = 2097152
 * bytes, and a file of exactly that size is dropped.
 */
package com.lorririx.localmedia.scan.filter;

import java.io.File;

/**
 * 文件大小过滤器
 *
 */
public class FileSizeFilter extends Filter {

	/**
	 * 默认最小的文件为2M
	 */
	private static final long MIN_FILE_SIZE = 2 * 1024 * 1024;
	private long mSize = MIN_FILE_SIZE;

	public FileSizeFilter() {
		mSize = MIN_FILE_SIZE;
	}

	/**
	 * 
	 * @param size
	 *            文件大小限制
	 */
	public FileSizeFilter(long size) {
		mSize = size;
	}

	@Override
	protected boolean doFilter(File file) {
		return file.length() <= mSize;
	}

}
