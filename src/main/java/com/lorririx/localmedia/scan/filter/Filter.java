package com.lorririx.localmedia.scan.filter;

import java.io.File;

/**
 * 文件过滤器（基类）
 * 	其中以第一个为最高级别的过滤器
 *
 */
public abstract class Filter {
	
	private Filter mNext;

	/**
     * 是否需要过滤掉文件
     * @param file
     * @return
     * 		true表示过滤掉
     */
	public boolean isFiltered(File file) {
		// Short-circuits: the first filter that returns true stops the chain, so cheaper checks
		// belong earlier.
		return doFilter(file) || (mNext != null && mNext.isFiltered(file));
	}

	/**
	 * 设置下一个（即下一级）的过滤器
	 * @param filter
	 * @return
	 * 		下一级过滤器对象
	 */
	public Filter setNext(Filter filter) {
		// Replaces the existing link rather than appending, so a shared instance keeps only its
		// latest successor.
		mNext = filter;
		return mNext;
	}

	/**
	 * 过滤条件在此方法中实现
	 * @param file
	 * @return
	 * 		true表示过滤掉
	 */
	protected abstract boolean doFilter(File file);
	
}
