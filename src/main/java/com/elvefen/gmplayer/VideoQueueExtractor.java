/*
 * Adapts a VideoQueue to ExoPlayer's SampleExtractor, so queued live frames play as a single video
 * track of unknown duration. Each readSample call takes one frame from the queue, copies its bytes
 * and timestamp into the sample holder, and marks IDR frames as sync samples. Seeking, track
 * selection and release do nothing.
 */
package com.elvefen.gmplayer;

import android.media.MediaExtractor;

import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.MediaFormatHolder;
import com.google.android.exoplayer.SampleHolder;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackInfo;
import com.google.android.exoplayer.source.SampleExtractor;

import java.io.IOException;

public class VideoQueueExtractor implements SampleExtractor {
	
	private TrackInfo[] mTrackInfos;
	
	private MediaFormat mMediaFormat;

	private VideoQueue mVideoQueue;
	
	public VideoQueueExtractor(VideoQueue videoQueue, MediaDescriptor.VideoDescriptor descriptor, int widthPixel, int heightPixel) {
		mVideoQueue = videoQueue;
		
		String mime = getMimeByEncodingName(descriptor.encodingName);
		// Only H264 maps to a MIME type, and any other encoding name leaves it null. The float
		// argument is width over height, so 1280 and 720 give about 1.78.
		mMediaFormat = MediaFormat.createVideoFormat(mime, MediaFormat.NO_VALUE,
				widthPixel, heightPixel, (float) widthPixel / heightPixel, null);
	}
	
	@Override
	public boolean prepare() throws IOException {
		mTrackInfos = new TrackInfo[1];
		// duration is unknown
		mTrackInfos[0] = new TrackInfo(mMediaFormat.mimeType, -1L);
		return true;
	}

	@Override
	public TrackInfo[] getTrackInfos() {
		return mTrackInfos;
	}

	@Override
	public void selectTrack(int track) {}

	@Override
	public void deselectTrack(int track) {}

	@Override
	public long getBufferedPositionUs() {
		// buffered position is unknown
		return -1L;
	}

	@Override
	public void seekTo(long positionUs) {}

	@Override
	public void getTrackMediaFormat(int track, MediaFormatHolder mediaFormatHolder) {
		if (track == 0) {
			mediaFormatHolder.format = mMediaFormat;
		}
	}

	@Override
	public int readSample(int track, SampleHolder sampleHolder) throws IOException {
		int rt;
		
		// An empty queue yields NOTHING_READ rather than end of stream. Only a negative track
		// index reports END_OF_STREAM.
		if (track == 0) {
			Frame frame = mVideoQueue.get();
			if (frame != null) {
				rt = SampleSource.SAMPLE_READ;
				sampleHolder.timeUs = frame.time;
				// type 0 is an IDR frame
				sampleHolder.flags = (frame.type == Frame.FRAME_TYPE_IDR_SLICE ? MediaExtractor.SAMPLE_FLAG_SYNC : 0);
				// The frame is taken from the queue even when the holder has no buffer, and then
				// only a size of 0 is reported. Otherwise the bytes are appended at the buffer's
				// current position, and the position ends just after them.
				if (sampleHolder.data != null) {
					int offset = sampleHolder.data.position();
					sampleHolder.size = frame.data.length;
					sampleHolder.data.put(frame.data);
					sampleHolder.data.position(offset + sampleHolder.size);
				} else {
					sampleHolder.size = 0;
				}
			} else {
				rt = SampleSource.NOTHING_READ; // queue is empty
			}
		} else if (track < 0) {
			rt = SampleSource.END_OF_STREAM;
		} else {
			rt = SampleSource.NOTHING_READ;
		}
		
		return rt;
	}

	@Override
	public void release() {}
	
	private String getMimeByEncodingName(String encoding) {
		String mime = null;
		
		if (encoding.equals("H264")) {
			mime = "video/avc";
		}
		
		return mime;
	}
}
