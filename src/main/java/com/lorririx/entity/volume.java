/*
 * Holds microphone and speaker volume as ints, with getters, setters and a toString. Setters store
 * any int, so the 0 to 100 range and 0-as-mute noted on the fields are not enforced here.
 */
package com.lorririx.entity;

/**
 * 音量
 * 
 * 
 */
public class volume {
	/* 麦克风音量，范围0-100， 0代表静音 */
	private int mic_volume;
	/* 扬声器音量，范围0-100， 0代表静音 */
	private int speaker_volume;

	public int getMic_volume() {
		return mic_volume;
	}

	public void setMic_volume(int mic_volume) {
		this.mic_volume = mic_volume;
	}

	public int getSpeaker_volume() {
		return speaker_volume;
	}

	public void setSpeaker_volume(int speaker_volume) {
		this.speaker_volume = speaker_volume;
	}

	@Override
	public String toString() {
		return "volume [mic_volume=" + mic_volume + ", speaker_volume="
				+ speaker_volume + "]";
	}

}
