/*
 * Wraps an AVIExtractor's audio track as an AudioSampleExtractor: init moves the track past chunks
 * earlier than the start time, then each read returns the current chunk with its timestamp and
 * moves the track on.
 */
package com.elvefen.gmplayer;

/**
 * Reads the audio track of an AVIExtractor one chunk at a time; only PCMU audio reaches the
 * player from an AVI file.
 */
class AVIAudioSampleExtractor implements AudioSampleExtractor {

	private AVIExtractor mExtractor;
	private int mTrack;

	AVIAudioSampleExtractor(AVIExtractor extractor) {
		mExtractor = extractor;
		mTrack = extractor.getAudioTrack();
	}

	/**
	 * Skips the chunks before the start time.
	 */
	@Override
	public void init(Long startTimeUs) {
		long time;
		// Stops at the first chunk at or after the start time, or at a negative time; startTimeUs
		// is unboxed here, so it must not be null.
		while ((time = mExtractor.getSampleTime(mTrack)) >= 0 && time < startTimeUs) {
			mExtractor.advance(mTrack);
		}
	}

	@Override
	public AudioUnit read() {
		byte[] data = mExtractor.readSampleData(mTrack);
		if (data == null) {
			return null;
		}
		// The time is read before advance, which moves the track to the next chunk.
		AudioUnit unit = new AudioUnit(data, AudioUnit.TYPE_PCMU_SMAPLE, mExtractor.getSampleTime(mTrack), true);
		mExtractor.advance(mTrack);
		return unit;
	}

	@Override
	public void stop() {
		// the extractor is released by FileStreaming
	}
}
