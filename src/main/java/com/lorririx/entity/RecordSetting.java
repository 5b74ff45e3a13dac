/*
 * Holds recording and snapshot settings as private int fields, with getters, setters and a
 * toString that lists every field. Setters store values exactly as given, and none of the ranges
 * noted on the fields is checked here.
 */
package com.lorririx.entity;

public class RecordSetting {
	/* 快门按键 */
	private int shuuter_click;
	/* 转码视频质量 */
	private int video_quality;
	/* 录像存储间隔 */
	private int record_interval;
	/* 快照模式，1为定时拍照，2为连续拍照，0为关闭 */
	private int snapshot_mode;
	/* 快照延时时间，单位s，范围0-60 */
	private int snapshot_delay;
	/* 连续拍照间隔，单位s，范围5-60 */
	private int continue_shot_interval;
	/* 连续拍照次数，范围1-10 */
	private int conutinue_shot_times;

	public int getShuuter_click() {
		return shuuter_click;
	}

	public void setShuuter_click(int shuuter_click) {
		this.shuuter_click = shuuter_click;
	}

	public int getVideo_quality() {
		return video_quality;
	}

	public void setVideo_quality(int video_quality) {
		this.video_quality = video_quality;
	}

	public int getRecord_interval() {
		return record_interval;
	}

	public void setRecord_interval(int record_interval) {
		this.record_interval = record_interval;
	}

	public int getSnapshot_mode() {
		return snapshot_mode;
	}

	/**
	 * Any int is kept, including values other than 0, 1 and 2.
	 */
	public void setSnapshot_mode(int snapshot_mode) {
		this.snapshot_mode = snapshot_mode;
	}

	public int getSnapshot_delay() {
		return snapshot_delay;
	}

	/**
	 * A delay outside 0 to 60 seconds is stored unchanged.
	 */
	public void setSnapshot_delay(int snapshot_delay) {
		this.snapshot_delay = snapshot_delay;
	}

	public int getContinue_shot_interval() {
		return continue_shot_interval;
	}

	/**
	 * The interval is in seconds; values below 5 or above 60 are kept as given.
	 */
	public void setContinue_shot_interval(int continue_shot_interval) {
		this.continue_shot_interval = continue_shot_interval;
	}

	public int getConutinue_shot_times() {
		return conutinue_shot_times;
	}

	/**
	 * The shot count is stored unchanged, so 0 or 11 pass through.
	 */
	public void setConutinue_shot_times(int conutinue_shot_times) {
		this.conutinue_shot_times = conutinue_shot_times;
	}

	@Override
	public String toString() {
		return "RecordSetting [shuuter_click=" + shuuter_click
				+ ", video_quality=" + video_quality + ", record_interval="
				+ record_interval + ", snapshot_mode=" + snapshot_mode
				+ ", snapshot_delay=" + snapshot_delay
				+ ", continue_shot_interval=" + continue_shot_interval
				+ ", conutinue_shot_times=" + conutinue_shot_times + "]";
	}

}
