/*
 * Stands in for ExoPlayer r1 (com.google.android.exoplayer, a modified build; not served by any
 * registry): no decoding; the renderers pull samples from their sources on the playback thread.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;

import com.google.android.exoplayer.source.DefaultSampleSource;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Takes the source's first track whose mime starts with the renderer's kind, reads one sample
 * ahead, and hands each sample on when the position reaches its time.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

	public interface EventListener {
		void onDecoderInitializationError(DecoderInitializationException e);
		void onCryptoError(MediaCodec.CryptoException e);
	}

	public static class DecoderInitializationException extends Exception {
		public DecoderInitializationException(String message) {
			super(message);
		}
	}

	private static final int INPUT_BUFFER_SIZE = 1 << 20;

	private final DefaultSampleSource source;
	private final String mimePrefix;
	private final SampleHolder sampleHolder = new SampleHolder();
	private int track = -1;
	private boolean sampleReady = false;
	private boolean ended = false;

	MediaCodecTrackRenderer(DefaultSampleSource source, String mimePrefix) {
		this.source = source;
		this.mimePrefix = mimePrefix;
		sampleHolder.data = ByteBuffer.allocate(INPUT_BUFFER_SIZE);
	}

	@Override
	void prepare() throws IOException {
		TrackInfo[] tracks = source.prepare();
		for (int i = 0; i < tracks.length && track < 0; i++) {
			if (tracks[i].mimeType.startsWith(mimePrefix)) {
				track = i;
			}
		}
		// In this stub, a renderer with no matching track counts as ended, whereas ExoPlayer marks
		// such a renderer as ignored and leaves it out of playback.
		if (track < 0) {
			ended = true;
		} else {
			source.enable(track);
		}
	}

	@Override
	boolean doSomeWork(long positionUs) throws IOException {
		while (!ended) {
			if (!sampleReady) {
				sampleHolder.data.clear();
				int result = source.readData(track, sampleHolder);
				ended = result == SampleSource.END_OF_STREAM;
				sampleReady = result == SampleSource.SAMPLE_READ;
				if (!sampleReady) {
					break;
				}
			}
			if (sampleHolder.timeUs > positionUs) {
				break;
			}
			sampleReady = false;
			processSample(sampleHolder, positionUs);
		}
		return ended;
	}

	abstract void processSample(SampleHolder sample, long positionUs);

	@Override
	void release() {
		source.release();
	}
}
