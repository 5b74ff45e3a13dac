/*
 * Holds one recording's progress: file size, creation time, two elapsed-time values, a thumbnail
 * name and a status string, as private fields with getters, setters and a toString. The two
 * elapsed-time fields are set independently, and nothing here keeps them in step.
 */
package com.lorririx.entity;

public class RecordingStatus {
	/* 视频文件大小 */
	private int video_size;
	/* 文件创建时间 */
	private int video_create_time;
	/* 文件已经录像时间 */
	private int video_elapsed_time;
	/* 缩略图名称 */
	private String video_thumb;
	/* 录像状态,play or pause */
	private String status;
	/* 已录像时间 */
	private int elapsed_time;

	public int getVideo_size() {
		return video_size;
	}

	/**
	 * The size is an int, so it holds at most 2147483647.
	 */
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

	public String getVideo_thumb() {
		return video_thumb;
	}

	public void setVideo_thumb(String video_thumb) {
		this.video_thumb = video_thumb;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * status is free text; nothing here restricts it to play or pause.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public int getElapsed_time() {
		return elapsed_time;
	}

	public void setElapsed_time(int elapsed_time) {
		this.elapsed_time = elapsed_time;
	}

	@Override
	public String toString() {
		return "RecordingStatus [video_size=" + video_size
				+ ", video_create_time=" + video_create_time
				+ ", video_elapsed_time=" + video_elapsed_time
				+ ", video_thumb=" + video_thumb + ", status=" + status
				+ ", elapsed_time=" + elapsed_time + "]";
	}

}
