/*
 * Rejects any file or directory for which File.exists() returns false.
 */
package com.lorririx.localmedia.scan.filter;

import java.io.File;

/**
 * 文件存在过滤器
 *  
 */
public class FileExistFilter extends Filter {

	@Override
	protected boolean doFilter(File file) {
		return !file.exists();
	}

}
