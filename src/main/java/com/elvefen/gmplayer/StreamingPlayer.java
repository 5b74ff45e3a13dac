/*
 * Wraps a VideoPlayer and an optional AudioPlayer and runs every call on them on one dedicated
 * HandlerThread, so the public methods only post messages and return. Messages run in posting
 * order, and creation is posted from the constructor, so later start, stop and data messages find
 * the players built. Start is posted after the buffering delay, so frames put meanwhile reach the
 * video player first. Audio starts only once VideoPlayer reports its first drawn frame, at that
 * frame's position. On stop, error or finish, audio is stopped and the thread quit before the
 * listener hears of it.
 */
package com.elvefen.gmplayer;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

class StreamingPlayer implements VideoPlayer.Listener {
	
	private static final String LOG_TAG = "StreamingPlayer";
	
	/**
	 * 	Callback 
	 *
	 */
	interface Listener {
		void onStartPlaying(int width, int height);
		void onFinishPlaying();
		/**
		 * reason is an error code from GMPlayer, such as ERROR_PLAY_VIDEO_FAILED on a player
		 * error.
		 */
		void onForceStop(int reason);
	}
	
	// Launch thread
	private HandlerThread mThread;
	private Handler mHandler;

	// Message code
	private static final int MSG_CREATE = 0;
	private static final int MSG_START = 1;
	private static final int MSG_STOP = 2;
	private static final int MSG_PUT_VIDEO = 3;
	private static final int MSG_PUT_AUDIO = 4;

	private Listener mListener;

	private Surface mSurface;
	
	private MediaDescriptor.VideoDescriptor mVideoDescriptor;
	private MediaDescriptor.AudioDescriptor mAudioDescriptor;
	
	private int mWidth;
	private int mHeight;

	private String mFileUri;
	private Context mContext; 
	
	private AVIExtractor mAVIExtractor;

	private int mBufferedTime;
	private int mExtendedBufferedTime;
	private int mMaxDelayTime;
	
	/// main streaming player
	private VideoPlayer mVideoPlayer;
	/// subsidiary audio player
	private AudioPlayer mAudioPlayer;

	/// For streams with known video size and buffering times
	StreamingPlayer(Listener listener, Surface surface, MediaDescriptor.VideoDescriptor vDescriptor, MediaDescriptor.AudioDescriptor aDescriptor, int width, int height, int bufferedTime, int extendedBufferedTime, int maxDelayTime) {
		// For live streams: no file, context or extractor, with size and buffering times given by
		// the caller.
		this(listener, surface, vDescriptor, aDescriptor, width, height, null, null, null, bufferedTime, extendedBufferedTime, maxDelayTime);
	}

	/// For File playback mode
	StreamingPlayer(Listener listener, Surface surface, String fileUri, Context context) {
		// File playback: size is unknown (-1), there is no buffering delay, and the maximum delay
		// is 250.
		this(listener, surface, null, null, -1, -1, fileUri, context, null, 0, 0, 250);
	}

	/// For AVI extractor input
	StreamingPlayer(Listener listener, Surface surface, MediaDescriptor.VideoDescriptor vDescriptor, MediaDescriptor.AudioDescriptor aDescriptor, AVIExtractor aviExtractor) {
		this(listener, surface, vDescriptor, aDescriptor, -1, -1, null, null, aviExtractor, 0, 0, 250);
	}
	
	StreamingPlayer(Listener listener, Surface surface, MediaDescriptor.VideoDescriptor vDescriptor, MediaDescriptor.AudioDescriptor aDescriptor, int width, int height, String fileUri, Context context, AVIExtractor aviExtractor, int bufferedTime, int extendedBufferedTime, int maxDelayTime) {
		
		mListener = listener;
		mSurface = surface;
		mVideoDescriptor = vDescriptor;
		mAudioDescriptor = aDescriptor;
		mWidth = width;
		mHeight = height;
		mFileUri = fileUri;
		mContext = context;
		mAVIExtractor = aviExtractor;
		mBufferedTime = bufferedTime;
		mExtendedBufferedTime = extendedBufferedTime;
		mMaxDelayTime = maxDelayTime;

		// The thread is started first because getLooper waits for a running looper, and the
		// handler needs one.
		mThread = new HandlerThread(LOG_TAG);
		mThread.start();

		mHandler = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_CREATE: 
					_create();
					break;
				case MSG_START: 
					_start(); 
					break;
				case MSG_STOP: 
					_stop();
					break;
				case MSG_PUT_VIDEO:
					// Each message code fixes the type of msg.obj, so the casts hold as long as
					// only putVideo and putAudio post these codes.
					_putVideo((Frame)msg.obj);
					break;
				case MSG_PUT_AUDIO:
					_putAudio((AudioUnit)msg.obj);
					break;
				}
			}
		};

		// players are created on the handler thread
		mHandler.sendEmptyMessage(MSG_CREATE);
	}

	void start() {		
		// The delay is in milliseconds; a stop posted before it elapses quits the looper, and the
		// pending start is then discarded.
		mHandler.sendEmptyMessageDelayed(MSG_START, mBufferedTime);
	}

	void stop() { 
		mHandler.sendEmptyMessage(MSG_STOP);
	}

	void putVideo(Frame frame) {
		Message msg = Message.obtain();
		msg.obj = frame;
		msg.what = MSG_PUT_VIDEO;
		mHandler.sendMessage(msg);
	}

	void putAudio(AudioUnit audio) {
		Message msg = Message.obtain();
		msg.obj = audio;
		msg.what = MSG_PUT_AUDIO;
		mHandler.sendMessage(msg);
	}

	private void _create() {
		mVideoPlayer = new VideoPlayer(this, mSurface, mVideoDescriptor, mWidth, mHeight, mFileUri, mContext, mAVIExtractor, mBufferedTime, mExtendedBufferedTime, mMaxDelayTime);

		// Without an audio descriptor no audio player exists, and audio units are then dropped in
		// _putAudio.
		if (mAudioDescriptor != null) {
			mAudioPlayer = new AudioPlayer(mAudioDescriptor, mAVIExtractor, mBufferedTime, mExtendedBufferedTime);
		}
	}

	private void _start() {
		mVideoPlayer.start();
	}

	private void _stop() {
		stopVideoPlayer();
		stopAudioPlayer();
		// Quitting the looper discards any messages still queued, and later posts are not
		// delivered.
		release();
	}

	private void _putVideo(Frame frame) {
		mVideoPlayer.putData(frame);
	}

	private void _putAudio(AudioUnit audio) {
		if (mAudioPlayer != null) {
			mAudioPlayer.putData(audio);
		}
	}

	private void stopVideoPlayer() {
		mVideoPlayer.stop();
	}

	private void stopAudioPlayer() {
		if (mAudioPlayer != null) {
			mAudioPlayer.stop();
		}
	}

	private void release() {
		mThread.quit();
	}

	@Override
	public void onFirstFrameDrawn(long preciseVideoPositionUs, int width, int height) {

		if (mAudioPlayer != null) {
			// Audio is started at the video position of the first drawn frame so the two stay
			// aligned; audio put before this is only queued.
			mAudioPlayer.start(preciseVideoPositionUs);
		}

		mListener.onStartPlaying(width, height);
	}

	@Override
	public void onPlayerError() {
		// Only audio is stopped here; the thread is then quit so no further queued messages reach
		// the video player.
		stopAudioPlayer();
		release();
		mListener.onForceStop(GMPlayer.ERROR_PLAY_VIDEO_FAILED);
	}

	@Override
	public void onPlayFinished() {
		stopAudioPlayer();
		release();
		mListener.onFinishPlaying();
	}
}
