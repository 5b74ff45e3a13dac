/*
 * Maps AAC sampling frequencies and channel counts to their table indexes and back, and checks
 * which stream parameters the player accepts; a lookup that misses gives -1 or a MediaDescriptor
 * NOT_SET value.
 */
package com.elvefen.gmplayer;

/**
 * AAC (MPEG4-GENERIC, RFC 3640) values as the ADTS header and the AudioSpecificConfig carry them
 * (ISO/IEC 14496-3): a sampling frequency index and a channel configuration.
 */
public class AudioFormat_MPEG4_GENERIC {

	/**
	 * A rate's index is its position in the table: 44100 is 4 and 8000 is 11, while a rate that is
	 * not listed, such as 22000, gives -1.
	 */
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	// channel count by channel configuration; 0 means the count is given elsewhere
	private static final int[] CHANNELS = {-1, 1, 2, 3, 4, 5, 6, 8};

	public static int getSampleRateValue(int sampleRate) {
		return indexOf(SAMPLE_RATES, sampleRate);
	}

	public static int getSampleRateByConfig(int index) {
		return (index >= 0 && index < SAMPLE_RATES.length) ? SAMPLE_RATES[index] : MediaDescriptor.SAMPLE_RATE_NOT_SET;
	}

	/**
	 * Reverse lookup by value: 2 gives 2 and 8 gives 7, while -1 matches the placeholder at index
	 * 0.
	 */
	public static int getChannelValue(int channelCount) {
		return indexOf(CHANNELS, channelCount);
	}

	/**
	 * Configuration 0 is excluded, so it gives AUDIO_CHANNEL_NOT_SET rather than the -1 in the
	 * table; 7 gives 8 channels.
	 */
	public static int getChannelByConfig(int config) {
		return (config > 0 && config < CHANNELS.length) ? CHANNELS[config] : MediaDescriptor.AUDIO_CHANNEL_NOT_SET;
	}

	public static boolean checkObjectType(int objectType) {
		// ADTS keeps the object type minus one in two bits: AAC Main, LC, SSR and LTP.
		return (objectType >= 1 && objectType <= 4);
	}

	public static boolean checkSampleRate(int sampleRate) {
		return getSampleRateValue(sampleRate) >= 0;
	}

	public static boolean checkChannel(int channelCount) {
		// Only mono or stereo is played.
		return (channelCount > 0 && channelCount < 3);
	}

	public static boolean checkMode(String mode) {
		// the AU-header modes whose sizes the SDP gives
		return "AAC-hbr".equalsIgnoreCase(mode) || "AAC-lbr".equalsIgnoreCase(mode);
	}

	private static int indexOf(int[] table, int value) {
		for (int i = 0; i < table.length; i++) {
			if (table[i] == value) {
				return i;
			}
		}
		return -1;
	}
}
