/*
 * Serializable so it can travel as an intent extra; disLogo defaults to "1" and this class has no
 * setter for it.
 */
package com.lorririx.player;

import java.io.Serializable;

/**
 * What a player is told about a video (the "videoinfo" extra).
 */
public class VideoFileInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** "0" when the video is shown without the logo. */
	private String disLogo = "1";

	public String getDisLogo() {
		return disLogo;
	}
}
