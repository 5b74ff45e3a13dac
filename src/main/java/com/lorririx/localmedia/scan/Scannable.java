package com.lorririx.localmedia.scan;

import com.lorririx.entity.LocalVideo;

import java.util.Collection;

/**
 * 媒体扫描接口
 *
 */
public interface Scannable {
	
	/**
	 * Called once per non-empty scan, before any onScanned.
	 */
	void onStart();

	/**
	 * 若扫描出结果，则回调
	 * 
	 * @param dir 目录路径
	 * 
	 * @param files 目录下扫描出来的媒体文件
	 */
	void onScanned(String dir, Collection<LocalVideo> files);

	/**
	 * 扫描完成
	 */
	void onCompleted();

}
