/*
 * Rejects files modified before the stored scan time. With 1000, a file modified at 900 is dropped
 * and one at 1000 is kept; 0 rejects nothing.
 */
package com.lorririx.localmedia.scan.filter;

import java.io.File;

/**
 * 文件修改时间过滤器
 *
 */
public class FileModifiedFilter extends Filter {
	
	private long mLastScanTime = 0;

	public FileModifiedFilter(long lastScanTime) {
		mLastScanTime = lastScanTime;
	}
	
	@Override
	protected boolean doFilter(File file) {
		long modifiedTime = file.lastModified();
		return modifiedTime > 0 && mLastScanTime > modifiedTime;
	}

}
