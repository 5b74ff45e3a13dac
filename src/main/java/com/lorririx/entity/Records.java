/*
 * Holds one media record's rid, type, path and duration through getters only; duration is kept as
 * a string.
 */
package com.lorririx.entity;

/**
 * 设备上的一个媒体文件（thumbnail_list、file_get返回的records项）
 */
public class Records {

	private int rid;
	private int type;
	private String path;
	private String duration;

	public int getRid() {
		return rid;
	}

	public int getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	public String getDuration() {
		return duration;
	}
}
