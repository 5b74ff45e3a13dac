/*
 * Stands in for ExoPlayer r1 (com.google.android.exoplayer, a modified build; not served by any
 * registry): no decoding; the renderers pull samples from their sources on the playback thread.
 */
package com.google.android.exoplayer;

/** Results of reading a sample. */
public interface SampleSource {
	/**
	 * Unlike ExoPlayer, this stub has no format or discontinuity result, so a read gives only
	 * samples, nothing or end of stream.
	 */
	int SAMPLE_READ = -3;
	int NOTHING_READ = -2;
	int END_OF_STREAM = -1;
}
