/*
 * Stands in for ExoPlayer r1 (com.google.android.exoplayer, a modified build; not served by any
 * registry): no decoding; the renderers pull samples from their sources on the playback thread.
 */
package com.google.android.exoplayer.source;

import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.TrackInfo;

import java.io.IOException;

public interface SampleExtractor {
	boolean prepare() throws IOException;
	TrackInfo[] getTrackInfos();
	void selectTrack(int index);
	void deselectTrack(int index);
	long getBufferedPositionUs();
	void seekTo(long positionUs);
	void getTrackMediaFormat(int track, MediaFormatHolder mediaFormatHolder);
	/** Returns one of the SampleSource results. */
	int readSample(int track, SampleHolder sampleHolder) throws IOException;
	void release();
}
