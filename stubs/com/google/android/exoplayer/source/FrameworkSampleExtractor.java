/*
 * Stands in for ExoPlayer r1 (com.google.android.exoplayer, a modified build; not served by any
 * registry): no decoding; the renderers pull samples from their sources on the playback thread.
 */
package com.google.android.exoplayer.source;

import android.content.Context;
import android.media.MediaExtractor;
import android.net.Uri;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;

import java.io.IOException;
import java.util.Map;

/**
 * Hands on to android.media.MediaExtractor.
 */
public final class FrameworkSampleExtractor implements SampleExtractor {
	private final Context context;
	private final Uri uri;
	private final Map<String, String> headers;
	private final MediaExtractor extractor = new MediaExtractor();

	public FrameworkSampleExtractor(Context context, Uri uri, Map<String, String> headers) {
		this.context = context;
		this.uri = uri;
		this.headers = headers;
	}

	@Override
	public boolean prepare() throws IOException {
		extractor.setDataSource(context, uri, headers);
		return true;
	}

	@Override
	public TrackInfo[] getTrackInfos() {
		TrackInfo[] tracks = new TrackInfo[extractor.getTrackCount()];
		for (int i = 0; i < tracks.length; i++) {
			android.media.MediaFormat format = extractor.getTrackFormat(i);
			tracks[i] = new TrackInfo(format.getString(android.media.MediaFormat.KEY_MIME),
					format.containsKey(android.media.MediaFormat.KEY_DURATION) ? format.getLong(android.media.MediaFormat.KEY_DURATION) : -1);
		}
		return tracks;
	}

	@Override
	public void selectTrack(int index) {
		extractor.selectTrack(index);
	}

	@Override
	public void deselectTrack(int index) {
		extractor.unselectTrack(index);
	}

	@Override
	public long getBufferedPositionUs() {
		// Returns the cached duration itself, whereas ExoPlayer's extractor adds it to the current
		// sample time.
		return extractor.getCachedDuration();
	}

	@Override
	public void seekTo(long positionUs) {
		extractor.seekTo(positionUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
	}

	@Override
	public void getTrackMediaFormat(int track, MediaFormatHolder mediaFormatHolder) {
		String mime = extractor.getTrackFormat(track).getString(android.media.MediaFormat.KEY_MIME);
		// Every track, audio ones too, gets a video format with only the mime set, whereas
		// ExoPlayer's extractor converts the full framework format.
		mediaFormatHolder.format = MediaFormat.createVideoFormat(mime, MediaFormat.NO_VALUE, MediaFormat.NO_VALUE,
				MediaFormat.NO_VALUE, MediaFormat.NO_VALUE, null);
	}

	@Override
	public int readSample(int track, SampleHolder sampleHolder) throws IOException {
		int sampleTrack = extractor.getSampleTrackIndex();
		if (sampleTrack < 0) {
			return SampleSource.END_OF_STREAM;
		} else if (sampleTrack != track) {
			return SampleSource.NOTHING_READ;
		}
		int position = sampleHolder.data.position();
		sampleHolder.size = extractor.readSampleData(sampleHolder.data, position);
		if (sampleHolder.size < 0) {
			return SampleSource.END_OF_STREAM; // no more samples
		}
		sampleHolder.data.position(position + sampleHolder.size);
		sampleHolder.timeUs = extractor.getSampleTime();
		sampleHolder.flags = extractor.getSampleFlags();
		extractor.advance();
		return SampleSource.SAMPLE_READ;
	}

	@Override
	public void release() {
		extractor.release();
	}
}
