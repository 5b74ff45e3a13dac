package com.lorririx.localmedia.scan;

import java.io.File;

/**
 * 扫描器接口
 *
 */
public interface Scanner {

	/**
	 * 扫描所有媒体
	 */
	public static final int MODE_SCAN_ALL = 0;

	/**
	 * 扫描修改过的媒体
	 */
	public static final int MODE_SCAN_MODIFIED = 1;

	/**
	 * 取消扫描(主要用于设置监听器为null)
	 */
	void cancel();

	/**
	 * 获取当前扫描模式
	 * 
	 * @return 返回MODE_SCAN_ALL或者MODE_SCAN_MODIFIED
	 */
	int getMode();

	/**
	 * 获取扫描出来媒体文件个数
	 */
	int getScannedNum();

	/**
	 * 是否正在扫描当中
	 */
	boolean isScanning();

	/**
	 * 查询文件是否需要过滤
	 * 
	 * @param file
	 *            文件或目录
	 * 
	 * @return 根据过滤条件判断是否需要过滤
	 */
	boolean needFilter(File file);

	/**
	 * 注册回调监听器
	 * 
	 * @param scannable
	 */
	void registerScannable(Scannable scannable);

	/**
	 * 扫描目录dirs列表
	 * 
	 * @param dirs
	 *            注意：不要传空字符串
	 */
	void scan(String... dirs);

	/**
	 * 设置扫描模式
	 * 
	 * @param mode
	 *            取值范围：MODE_SCAN_ALL和MODE_SCAN_MODIFIED之一
	 */
	void setMode(int mode);

	/**
	 * 取消注册回调监听器
	 */
	void unregisterScannable();

}
