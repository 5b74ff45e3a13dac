/*
 * Stands in for ExoPlayer r1 (com.google.android.exoplayer, a modified build; not served by any
 * registry): no decoding; the renderers pull samples from their sources on the playback thread.
 */
package com.google.android.exoplayer.source;

import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;

import java.io.IOException;

/**
 * One extractor shared by downstreamRendererCount renderers: prepared once, released when the
 * last of them releases.
 */
public final class DefaultSampleSource implements SampleSource {
	private final SampleExtractor extractor;
	private int remainingReleaseCount;
	private boolean prepared = false;

	public DefaultSampleSource(SampleExtractor extractor, int downstreamRendererCount) {
		this.extractor = extractor;
		this.remainingReleaseCount = downstreamRendererCount;
	}

	public TrackInfo[] prepare() throws IOException {
		if (!prepared) {
			prepared = extractor.prepare();
		}
		return extractor.getTrackInfos();
	}

	public void enable(int track) {
		extractor.selectTrack(track);
		// The format is read and then dropped, whereas ExoPlayer's source hands it to the renderer
		// as a format result before the first sample.
		extractor.getTrackMediaFormat(track, new MediaFormatHolder());
	}

	public int readData(int track, SampleHolder sampleHolder) throws IOException {
		return extractor.readSample(track, sampleHolder);
	}

	public void release() {
		if (--remainingReleaseCount == 0) {
			extractor.release();
		}
	}
}
