/*
 * Stands in for ExoPlayer r1 (com.google.android.exoplayer, a modified build; not served by any
 * registry): no decoding; the renderers pull samples from their sources on the playback thread.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.source.DefaultSampleSource;

/**
 * Consumes the audio track's samples at their time; nothing is played.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
	public MediaCodecAudioTrackRenderer(DefaultSampleSource source) {
		super(source, "audio/");
	}

	/**
	 * ExoPlayer decodes these samples through MediaCodec and plays them through AudioTrack.
	 */
	@Override
	void processSample(SampleHolder sample, long positionUs) {
	}
}
