/*
 * Checks PCMU parameters: only an 8000 Hz clock rate and one or two channels pass.
 */
package com.elvefen.gmplayer;

public class AudioFormat_PCMU {

	public static boolean checkSampleRate(int clockRate) {
		return (clockRate == 8000);
	}
	
	public static boolean checkChannel(int channelCount) {
		return (channelCount > 0 && channelCount < 3);
	}
	
}
