/*
 * Plays video onto a Surface through ExoPlayer, adding audio for files, and feeds the video
 * renderer from one of three sources chosen in setExoPlayer. With no descriptor the source is a
 * file URI read by the framework extractor. With a descriptor but no AVIExtractor it is frames
 * pushed by putData into a VideoQueue; otherwise it is the supplied AVIExtractor. start builds and
 * starts the player, and ExoPlayer then calls back into this object, which passes first-frame,
 * error and end-of-play events to the Listener. Queued and dropped frames are counted so the stop
 * and error paths can log a drop rate.
 */
package com.elvefen.gmplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.source.DefaultSampleSource;
import com.google.android.exoplayer.source.FrameworkSampleExtractor;

import java.io.IOException;

/**
 * Builds up video player by ExoPlayer.
 */
class VideoPlayer implements
	MediaCodecVideoTrackRenderer.EventListener,
	ExoPlayer.Listener {

    interface Listener {
    	public void onFirstFrameDrawn(long timeUs, int sizeX, int sizeY);
    	public void onPlayerError();
    	public void onPlayFinished();
    }
	
	private static final String LOG_TAG = "VideoPlayer";
	
	private Listener mListener;
	
	private Surface mSurface;
	
	private MediaDescriptor.VideoDescriptor mDescriptor;
	private VideoQueue mVideoQueue;

	private int mWidth;
	private int mHeight;
	
	private String mFileUri;
	private Context mContext;
	
	private AVIExtractor mAVIExtractor;
	
	private int mMaxDelayTime;
	
	private ExoPlayer mExoPlayer;
	
	/**
	 * properties for figuring out frame drop rate
	 */
	private int mTotalFrame = 0;
	private int mDropedFrame = 0;
	
	private boolean mStopedByDecoderError = false;
	
	VideoPlayer(Listener listener, Surface surface, MediaDescriptor.VideoDescriptor descriptor, int widthPixel,
			int heightPixel, String fileUri, Context context, AVIExtractor aviExtractor, 
			int maxBufferTime, int bufferExtensionTime, int maxDelayTime) {
		mListener = listener;
		mSurface = surface;
		mDescriptor = descriptor;
		mWidth = widthPixel;
		mHeight = heightPixel;
		mFileUri = fileUri;
		mContext = context;
		mAVIExtractor = aviExtractor;
		mMaxDelayTime = maxDelayTime;
		
		// The queue exists only for the live-frame source. Its length in seconds is the two buffer
		// times divided by 1000, plus 3, so 2000 and 1000 give 6. VideoQueue then allows frame
		// rate times seconds, which is 150 frames at 25 fps.
		if (mDescriptor != null && mAVIExtractor == null) {
			mVideoQueue = new VideoQueue(
					mDescriptor.frameRate, (maxBufferTime + bufferExtensionTime) / 1000 + 3);
		}
	}
	
	void start() {
		setExoPlayer();
	}
	
	void stop() {
		if (mExoPlayer != null) {
			mExoPlayer.stop();
			mExoPlayer.release();
		}
		showLog();
	}
	
	/**
	 * Frames are ignored when no queue exists, so only live frames count toward the drop-rate
	 * total.
	 */
	void putData(Frame frame) {
		if (mVideoQueue != null) {
			++mTotalFrame;
			mVideoQueue.put(frame);
		}
	}
	
	private void setExoPlayer() {
		int rendererCount;
		DefaultSampleSource sampleSource;
		
		// A file source needs both a URI and a Context. Any failure here reports onPlayerError and
		// leaves mExoPlayer null, so a later stop only logs.
		if (mDescriptor == null) {
			if (mFileUri == null || mContext == null) {
				// error
				mListener.onPlayerError();
				return;
			}
			
			boolean foundVideoTrack = false;
			boolean foundAudioTrack = false;
			
			// find out video track and audio track for selecting render count
			MediaExtractor me = new MediaExtractor();
			try {
				me.setDataSource(mContext, Uri.parse(mFileUri), null);
			} catch (IOException e) {
				Log.e(LOG_TAG, "MediaExtractor extracts file failed!");
				e.printStackTrace();
				mListener.onPlayerError();
				return;
			}
			// track info
			int trackCount = me.getTrackCount();
			for (int i = 0; i < trackCount; ++i) {
				MediaFormat mf = me.getTrackFormat(i);
				Log.i(LOG_TAG, "track " + i + " mime = " + mf.getString(MediaFormat.KEY_MIME));
				// Width and height come from the video track; if there are several video tracks,
				// the last one wins.
				if (mf.getString(MediaFormat.KEY_MIME).startsWith("video")) {
					foundVideoTrack = true;
					mWidth = mf.getInteger(MediaFormat.KEY_WIDTH);
					mHeight = mf.getInteger(MediaFormat.KEY_HEIGHT);
				} else if (mf.getString(MediaFormat.KEY_MIME).startsWith("audio")) {
					foundAudioTrack = true;
				}
			}
			if (!foundVideoTrack) {
				Log.e(LOG_TAG, "MediaExtractor can not found video track!");
				mListener.onPlayerError();
				return;
			}
			
			// Two renderers are used only when the file also has an audio track, and this count
			// must match the renderers passed to prepare below.
			if (foundAudioTrack) {
				rendererCount = 2;
			} else {
				rendererCount = 1;
			}

			sampleSource = new DefaultSampleSource(new FrameworkSampleExtractor(mContext,
					Uri.parse(mFileUri), null), rendererCount);
		} else {
			if (mAVIExtractor == null) {
				rendererCount = 1;
				sampleSource = new DefaultSampleSource(
						new VideoQueueExtractor(mVideoQueue, mDescriptor, mWidth, mHeight), rendererCount);
			} else {
				rendererCount = 1;
				sampleSource = new DefaultSampleSource(new AVIVideoSampleExtractor(mAVIExtractor), rendererCount);
				// For AVI input the reported size comes from the extractor's video track, not from
				// the constructor arguments.
				mWidth = mAVIExtractor.getVideoTrackInfo().width;
				mHeight = mAVIExtractor.getVideoTrackInfo().height;
			}
		}

		TrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
				sampleSource, null, true, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
				0, null, new Handler(), VideoPlayer.this, 1);
		
		// build up mExoPlayer and start playing
		mExoPlayer = ExoPlayer.Factory.newInstance(rendererCount);
		mExoPlayer.addListener(VideoPlayer.this);
		if (rendererCount == 1) {
			mExoPlayer.prepare(videoRenderer);
		} else {
			TrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);
			mExoPlayer.prepare(videoRenderer, audioRenderer);
		}
		
		// set VideoSurface
		mExoPlayer.sendMessage(
				videoRenderer,
				MediaCodecVideoTrackRenderer.MSG_SET_SURFACE,
				mSurface);
		// set the maximum delay time
		mExoPlayer.sendMessage(
				videoRenderer,
				2,
				mMaxDelayTime);
		// let it play!
		mExoPlayer.setPlayWhenReady(true);
	}
	
	/**
	 * The drop rate is dropped frames over total frames, so 3 of 150 gives 0.02. Nothing is logged
	 * before any frame has been queued.
	 */
	private void showLog() {
		if (mTotalFrame > 0) {
			Log.d(LOG_TAG, "frame drop/total : " + mDropedFrame + "/" + mTotalFrame 
					+ ", drop rate : " + ((float) mDropedFrame / mTotalFrame));
		}
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int state) {
		switch (state) {
		case ExoPlayer.STATE_IDLE:
			Log.d(LOG_TAG, "video player state : idle");
			break;
		case ExoPlayer.STATE_PREPARING:
			Log.d(LOG_TAG, "video player state : preparing");
			break;
		case ExoPlayer.STATE_BUFFERING:
			Log.d(LOG_TAG, "video player state : buffering");
			break;
		case ExoPlayer.STATE_READY:
			Log.d(LOG_TAG, "video player state : ready");
			break;
		// At the end of the stream the player is stopped and released before the listener receives
		// onPlayFinished.
		case ExoPlayer.STATE_ENDED:
			Log.d(LOG_TAG, "video player state : ended");
			stop();
			mListener.onPlayFinished();
			break;
		default:
			Log.d(LOG_TAG, "video player state : unknown");
			break;
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		Log.e(LOG_TAG, "video player error : " + error.getMessage());
		// After a decoder initialization error the playback looper has already been quit, so
		// release is skipped in that case.
		if (mExoPlayer != null && !mStopedByDecoderError) {
			mExoPlayer.release();
		}
		showLog();
		
		mListener.onPlayerError();
	}

	@Override
	public void onPlayWhenReadyCommitted() {
	}

	@Override
	public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
		Log.e(LOG_TAG, "video player decoder error");
		// This flag tells onPlayerError not to release the player once its playback looper has
		// been quit here.
		mStopedByDecoderError = true;
		
		if (mExoPlayer != null) {
			mExoPlayer.getPlaybackLooper().quit();
		}
	}

	@Override
	public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
	}

	@Override
	public void onCryptoError(MediaCodec.CryptoException e) {
	}

	@Override
	public void onDrawnToSurface(Surface surface, long timeUs) {
		// Reports the width and height settled in setExoPlayer, not the values passed to
		// onVideoSizeChanged, which are ignored.
		mListener.onFirstFrameDrawn(timeUs, mWidth, mHeight);
	}

	@Override
	public void onDroppedFrames(int count, long elapsedMs) {
		Log.v(LOG_TAG, "drop late frame");
		// Each callback adds one to the dropped total that showLog reports.
		++mDropedFrame;
	}

}
