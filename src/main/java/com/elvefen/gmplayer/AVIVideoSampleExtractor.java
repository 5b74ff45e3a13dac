/*
 * Adapts an AVIExtractor's video track to ExoPlayer's SampleExtractor interface, exposing it as
 * the single track 0. The constructor builds the MediaFormat from the extractor's video track info
 * once. prepare wraps the mime type and duration in a one-element TrackInfo array, so
 * getTrackInfos returns null until prepare has run. readSample copies one sample, reads its time
 * and flags, and then advances the extractor. Track selection, seeking and release do nothing
 * here.
 */
package com.elvefen.gmplayer;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.source.SampleExtractor;

import java.io.IOException;

public class AVIVideoSampleExtractor implements SampleExtractor {
	private static final String LOG_TAG = "AVIVideoSampleExtractor";
	
	private TrackInfo[] mTrackInfos;
	private AVIExtractor mExtractor;
	private MediaFormat mMediaFormat;

	public AVIVideoSampleExtractor(AVIExtractor extractor) {
		mExtractor = extractor;
		AVIExtractor.TrackInfo trackInfo = mExtractor.getVideoTrackInfo();
		mMediaFormat = MediaFormat.createVideoFormat(
				trackInfo.mime,
				trackInfo.maxInputSize,
				trackInfo.width,
				trackInfo.height,
				trackInfo.pixelWidthHeightRatio,
				null);
	}

	@Override
	public boolean prepare() throws IOException {
		// Duration is passed through as a long in microseconds.
		TrackInfo trackInfo = new TrackInfo(
				mExtractor.getVideoTrackInfo().mime,
				mExtractor.getVideoTrackInfo().duration);
		mTrackInfos = new TrackInfo[1];
		mTrackInfos[0] = trackInfo;
		return true;
	}

	@Override
	public TrackInfo[] getTrackInfos() {
		return mTrackInfos;
	}

	@Override
	public void selectTrack(int index) {
	}

	@Override
	public void deselectTrack(int index) {
	}

	@Override
	public long getBufferedPositionUs() {
		return -1;
	}

	@Override
	public void seekTo(long positionUs) {
	}

	@Override
	public void getTrackMediaFormat(int track, MediaFormatHolder mediaFormatHolder) {
		// Requests for any track other than 0 leave the holder's format unchanged.
		if (track != 0) {
			return;
		}
		
		mediaFormatHolder.format = mMediaFormat;
	}

	@Override
	public int readSample(int track, SampleHolder sampleHolder) throws IOException {
		if (track != 0)
			return SampleSource.NOTHING_READ;
		
		int videoTrack = mExtractor.getVideoTrack();
		int size = mExtractor.readSampleData(sampleHolder.data, videoTrack);
		// A negative byte count from the extractor means no samples remain.
		if (size < 0) {
			return SampleSource.END_OF_STREAM;
		}
		
		// Time and flags are read before the advance call so that they describe the sample just
		// copied and not the next one.
		sampleHolder.timeUs = mExtractor.getSampleTime(videoTrack);
		sampleHolder.flags = mExtractor.getSampleFlags(videoTrack);
		if (sampleHolder.data != null) {
			// readSampleData has already moved the buffer position past the bytes it wrote.
			sampleHolder.size = size;
			
		} else {
			// With no data buffer, the sample is reported with size 0 but still carries its time
			// and flags.
			sampleHolder.size = 0;
		}

		Log.v(LOG_TAG, "video sample size = " + sampleHolder.size + ", time = " + sampleHolder.timeUs + ", flag = " + sampleHolder.flags);
		
		// Moving on only after a successful read means an end-of-stream result leaves the
		// extractor where it was.
		mExtractor.advance(videoTrack);
		return SampleSource.SAMPLE_READ;
	}

	@Override
	public void release() {
	}
}
