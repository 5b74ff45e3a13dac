/*
 * Holds one recorded video's file name, size, creation time and duration, with getters and
 * setters. Per the field notes, creation time is in Unix seconds and duration is in seconds; for
 * example, a create time of 3600 is one hour after the epoch. The signed int caps both at
 * 2147483647 seconds.
 */
package com.lorririx.entity;

public class VedioRecord {
	/* 视频文件名 */
	private String video_title;
	/* 录像/转码文件的尺寸 */
	private int video_size;
	/* 录像创建的时间，格式为unix时间，单位为秒 */
	private int video_create_time;
	/* 录像时长，单位为s */
	private int video_elapsed_time;

	public String getVideo_title() {
		return video_title;
	}

	public void setVideo_title(String video_title) {
		this.video_title = video_title;
	}

	public int getVideo_size() {
		return video_size;
	}

	public void setVideo_size(int video_size) {
		this.video_size = video_size;
	}

	public int getVideo_create_time() {
		return video_create_time;
	}

	public void setVideo_create_time(int video_create_time) {
		this.video_create_time = video_create_time;
	}

	public int getVideo_elapsed_time() {
		return video_elapsed_time;
	}

	public void setVideo_elapsed_time(int video_elapsed_time) {
		this.video_elapsed_time = video_elapsed_time;
	}

}
