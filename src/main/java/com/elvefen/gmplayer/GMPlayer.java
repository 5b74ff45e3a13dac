package com.elvefen.gmplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;

public class GMPlayer implements MediaStreaming.Listener
{
	private static final String LOG_TAG = "GMPlayer";
	/**********************************************************
	 * Player state.
	 **********************************************************/
	public static final int STATE_STOP = 0;
	public static final int STATE_PLAYING = 1;
	/**
	 * Preparing covers the gap between posting MSG_PLAY and the backend calling onStartPlaying;
	 * play refuses to start in this state as well as in playing.
	 */
	public static final int STATE_PREPARING = 2;

	/**********************************************************
	 * Play mode
	 **********************************************************/
	private static final int MODE_NONE  = -1;
	/**
	 * Chosen by getModeByUri and also sent to the handler thread in msg.arg1, so _play builds the
	 * matching backend.
	 */
	private static final int MODE_RTSP  = 0;
	private static final int MODE_FILE  = 1;

	/**********************************************************
	 * Message
	 **********************************************************/
	private static final int MSG_PLAY             = 0;
	/**
	 * Codes handled by the Handler built in startThread; each one maps to a single underscore
	 * method that runs on that thread.
	 */
	private static final int MSG_STOP             = 1;
	private static final int MSG_SCREENSHOT       = 2;
	private static final int MSG_START_RECORDING  = 3;
	private static final int MSG_STOP_RECORDING   = 4;
	private static final int MSG_MUTE             = 5;
	private static final int MSG_DESTROY          = 6;

	/**********************************************************
	 * Disconnect reason
	 **********************************************************/
	public static final int ERROR_CONNECTION_FAILED        = 0;
	/**
	 * Reason values seen in onForceStop; this class passes the reason on to the caller's listener
	 * unchanged.
	 */
	public static final int ERROR_AUTHENTICATION_FAILED    = 1;
	public static final int ERROR_VIDEO_CODEC_NOT_SUPPORT  = 2;
	public static final int ERROR_DISCONNECTED             = 16;
	public static final int ERROR_TIMEOUT                  = 17;
	public static final int ERROR_PLAY_VIDEO_FAILED        = 32;

	/**********************************************************
	 * Class member
	 **********************************************************/
	//package
	static String FOLDER_NAME = "GMPlayer";

	//private
	private int               mState;
	/**
	 * Written at the start of play, before any check runs.
	 */
	private int               mMode;

	private boolean           mSDKSupported;
	/**
	 * Tracks recording as the caller requested it; setState clears it whenever the state becomes
	 * stop, so each new session starts without recording.
	 */
	private boolean           mIsRecording;
	/**
	 * Set once by destroy and never cleared; after that every guarded public call returns early.
	 */
	private boolean           mDestroyed;

	private HandlerThread     mThread;
	/**
	 * Bound to mThread's looper and null when the SDK check fails, which is why each public call
	 * tests mSDKSupported before posting.
	 */
	private Handler           mHandler;

	/**
	 * Created and cleared only on the handler thread by _play and _stop, and read from the
	 * caller's thread by getRecentVideoInfo.
	 */
	private MediaStreaming    mMediaStreaming;
	private Context           mContext;
	private Surface           mSurface;
	/**
	 * When set, screenshots are taken from its bitmap on the caller's thread; when null, they are
	 * requested from the backend through a message.
	 */
	private TextureView       mTextureView;


	private Listener          mListener;
	/**
	 * Replaced as a whole by configure; the RTSP backend receives whichever object is current when
	 * MSG_PLAY is handled.
	 */
	private Config            mConfig;

	public GMPlayer(Listener listener)
	{
		mState = STATE_STOP;
		mMode = MODE_NONE;
		mIsRecording = false;
		mDestroyed = false;
		mSDKSupported = false;

		mListener=listener;
		// The handler thread is started only on a supported SDK, so on older versions mHandler
		// stays null and every public call that would post is refused first.
		mSDKSupported = checkSDKSupported();
		mConfig = new Config();

		if(mSDKSupported)
		{
			Log.i(LOG_TAG, "[Create]");
			startThread();
		}
		else
		{
			Log.e(LOG_TAG, "[Create] Unsupported SDK version!");
		}
	}

	/**********************************************************
	 * Public method
	 **********************************************************/
	public boolean play(String uri, Surface surface)
	{
		// The surface validity check stays on; the three-argument form lets the caller skip the
		// Surface.isValid test.
		return play(uri, surface, true);
	}

	public boolean play(String uri, Surface surface, boolean doSurfaceChecking)
	{
		/***** Check *****/
		mSurface = surface;
		// This line and the one above run before any check, so even a rejected call replaces the
		// stored surface and mode.
		mMode = getModeByUri(uri);

		if(!mSDKSupported)
		{
			Log.e(LOG_TAG, "[Play] Unsupported SDK version!");
			return false;
		}

		if(mDestroyed)
		{
			Log.w(LOG_TAG, "[Play] GMPlayer is destroyed.");
			return false;
		}

		if(mMode == MODE_NONE)
		{
			Log.e(LOG_TAG, "[Play] Invalid uri!");
			return false;
		}
		else if(mMode == MODE_FILE && mContext == null)
		{
			// File playback needs setContext first, because FileStreaming is built with mContext.
			Log.e(LOG_TAG, "[Play] Context is not set!");
			return false;
		}

		if(surface == null)
		{
			Log.e(LOG_TAG, "[Play] Surface is not set!");
			return false;
		}
		else if(doSurfaceChecking && !surface.isValid())
		{
			Log.e(LOG_TAG, "[Play] Surface is not available!");
			return false;
		}

		// Only a stopped player may start; a second play while preparing or playing is refused and
		// does not restart the stream.
		if(mState == STATE_PREPARING || mState == STATE_PLAYING)
		{
			Log.w(LOG_TAG, "[Play] GMPlayer is already playing.");
			return false;
		}

		Log.i(LOG_TAG, "[Play]" + (mConfig.ssl?" [SSL] ":"") + uri);

		/***** Play *****/
		setState(STATE_PREPARING);

		// The state is set to preparing before posting, so a stop that arrives before the handler
		// runs still sees preparing and posts MSG_STOP, which then runs after MSG_PLAY on the same
		// queue.
		Message msg = Message.obtain();
		msg.what = MSG_PLAY;
		msg.arg1 = mMode;
		msg.obj = uri;
		mHandler.sendMessage(msg);

		return true;
	}

	/**
	 * Sets the stop state at once on the caller's thread and leaves the backend teardown to
	 * MSG_STOP. From preparing it skips the thumbnail, and from stop it returns false.
	 */
	public boolean stop()
	{
		/***** Check *****/
		if(!mSDKSupported)
		{
			Log.e(LOG_TAG, "[Stop] Unsupported SDK version!");
			return false;
		}

		if(mDestroyed)
		{
			Log.w(LOG_TAG, "[Stop] GMPlayer is destroyed.");
			return false;
		}

		if(mState == STATE_PREPARING)
		{
			Log.i(LOG_TAG, "[Stop]");

			setState(STATE_STOP);
			mHandler.sendEmptyMessage(MSG_STOP);
			return true;
		}

		if(mState != STATE_PLAYING)
		{
			Log.w(LOG_TAG, "[Stop] GMPlayer is already stopped.");
			return false;
		}

		Bitmap bitmap = null;

		Log.i(LOG_TAG, "[Stop]");

		// Through setState this also clears mIsRecording before the thumbnail and MSG_STOP are
		// handled.
		setState(STATE_STOP);

		/***** Auto thumbnail *****/
		if(mConfig.auto_thumbnail && mMode == MODE_RTSP)
		{
			// With a TextureView the frame is grabbed here, synchronously. Otherwise
			// MSG_SCREENSHOT with arg1 set to 1 is posted ahead of MSG_STOP, so the backend still
			// exists when the thumbnail message runs.
			if(mTextureView != null)
			{
				Log.i(LOG_TAG, "[Screenshot-T] [Thumbnail]");

				bitmap = mTextureView.getBitmap();
				// A null bitmap, or one with zero width or height, is not saved.
				if(bitmap != null && (bitmap.getWidth() > 0 && bitmap.getHeight() > 0))
				{
					ScreenshotHandler.screenshot(bitmap, true, mConfig.device_name, mConfig.user_name);
				}
			}
			else
			{
				Log.i(LOG_TAG, "[Screenshot-F] [Thumbnail]");

				Message msg = Message.obtain();
				msg.what = MSG_SCREENSHOT;
				msg.arg1 = 1;
				mHandler.sendMessage(msg);
			}
		}

		mHandler.sendEmptyMessage(MSG_STOP);

		return true;
	}

	public boolean screenshot()
	{
		return screenshot(false);
	}

	public boolean screenshotAsThumbnail()
	{
		return screenshot(true);
	}

	/**
	 * Allowed only while an RTSP stream is playing. The flag is set here before the message is
	 * posted, so a second call made right away is refused even though the backend may not have
	 * started recording yet.
	 */
	public boolean startRecording()
	{
		if(!mSDKSupported)
		{
			Log.e(LOG_TAG, "[Start Recording] Unsupported SDK version!");
			return false;
		}

		if(mDestroyed)
		{
			Log.w(LOG_TAG, "[Start Recording] GMPlayer is destroyed.");
			return false;
		}

		if(mState != STATE_PLAYING)
		{
			Log.w(LOG_TAG, "[Start Recording] GMPlayer is not playing.");
			return false;
		}

		if(mMode != MODE_RTSP)
		{
			Log.w(LOG_TAG, "[Start Recording] Unsupported API in this mode.");
			return false;
		}

		if(mIsRecording)
		{
			Log.w(LOG_TAG, "[Start Recording] GMPlayer is already recording.");
			return false;
		}
		mIsRecording = true;

		Log.i(LOG_TAG, "[Start Recording]");
		mHandler.sendEmptyMessage(MSG_START_RECORDING);
		return true;
	}

	/**
	 * Uses the same checks as startRecording, clears the flag first and then posts
	 * MSG_STOP_RECORDING.
	 */
	public boolean stopRecording()
	{
		if(!mSDKSupported)
		{
			Log.e(LOG_TAG, "[Stop Recording] Unsupported SDK version!");
			return false;
		}

		if(mDestroyed)
		{
			Log.w(LOG_TAG, "[Stop Recording] GMPlayer is destroyed.");
			return false;
		}

		if(mState != STATE_PLAYING)
		{
			Log.w(LOG_TAG, "[Stop Recording] GMPlayer is not playing.");
			return false;
		}

		if(mMode != MODE_RTSP)
		{
			Log.w(LOG_TAG, "[Stop Recording] Unsupported API in this mode.");
			return false;
		}

		if(!mIsRecording)
		{
			Log.w(LOG_TAG, "[Stop Recording] GMPlayer is already not recording.");
			return false;
		}
		mIsRecording = false;

		Log.i(LOG_TAG, "[Stop Recording]");
		mHandler.sendEmptyMessage(MSG_STOP_RECORDING);
		return true;
	}

	/**
	 * Only the stop state is rejected, so mute is accepted while preparing as well as while
	 * playing; the flag travels as arg1 with the value 1 or 0.
	 */
	public boolean mute(boolean mute)
	{
		boolean result = false;

		if(!mSDKSupported)
		{
			Log.e(LOG_TAG, "[Mute] Unsupported SDK version!");
		}
		else if(mDestroyed)
		{
			Log.w(LOG_TAG, "[Mute] GMPlayer is destroyed.");
		}
		else if(mState == STATE_STOP)
		{
			Log.w(LOG_TAG, "[Mute] GMPlayer is stopped.");
		}
		else if(mMode != MODE_RTSP)
		{
			Log.w(LOG_TAG, "[Mute] Unsupported API in this mode.");
		}
		else
		{
			result = true;

			Log.i(LOG_TAG, "[Mute] " + mute);
			Message msg = Message.obtain();
			msg.what = MSG_MUTE;
			msg.arg1 = (mute ? 1 : 0);
			mHandler.sendMessage(msg);
		}
		return result;
	}

	/**
	 * An active session is stopped first, so MSG_STOP and any thumbnail message are queued ahead
	 * of MSG_DESTROY and run before the thread quits.
	 */
	public void destroy()
	{
		if(!mSDKSupported)
		{
			Log.e(LOG_TAG, "[Destroy] Unsupported SDK version!");
			return;
		}

		if(mDestroyed)
		{
			Log.w(LOG_TAG, "[Destroy] GMPlayer is destroyed.");
			return;
		}

		if(mState != STATE_STOP)
		{
			stop();
		}

		Log.i(LOG_TAG, "[Destroy]");
		mDestroyed = true;
		mHandler.sendEmptyMessage(MSG_DESTROY);
	}

	public int getState()
	{
		return mState;
	}

	public void setFolderName(String folderName)
	{
		// Written to a static field, so the name applies to every instance in the process.
		FOLDER_NAME = new String(folderName);
	}

	public void setLogLevel(Log.LogLevel logLevel)
	{
		Log.setLogLevel(logLevel);
	}

	public void setTextureView(TextureView textureView)
	{
		mTextureView = textureView;
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	/**
	 * Stores the given object itself, so later edits to it are seen by play and by the next RTSP
	 * backend; play reads mConfig.ssl, so the config must not be null by then.
	 */
	public void configure(Config config)
	{
		mConfig = config;
	}
	
	public Config getConfigure()
	{
		return mConfig;
	}

	/**
	 * Returns null when no backend exists, that is before the first MSG_PLAY is handled or after
	 * MSG_STOP has run.
	 */
	public RecentVideoInfo getRecentVideoInfo()
	{
		return mMediaStreaming != null ? mMediaStreaming.getRecentVideoInfo() : null;
	}
	public String getVersion() {
		return "3.0.9";
	}
	
	/**********************************************************
	 * Private method
	 **********************************************************/
	private boolean checkSDKSupported()
	{
		// Matches the TargetApi 16 level of H264HardwareDecoder; below it the player never starts
		// its thread.
		if(Build.VERSION.SDK_INT < 16)
		{
			return false;
		}
		return true;
	}

	private int getModeByUri(String uri)
	{
		if(uri != null)
		{
			if(uri.startsWith("rtsp://"))
			{
				return MODE_RTSP;
			}
			else if(uri.startsWith("/") && uri.contains("."))
			{
				return MODE_FILE;
			}
		}
		return MODE_NONE;
	}

	/**
	 * Only the stop state has a side effect, which is clearing mIsRecording; an unknown value is
	 * stored without a log line.
	 */
	private void setState(int state)
	{
		switch(state)
		{
			case STATE_PREPARING:
				Log.i(LOG_TAG, "GMPlayer state : preparing");
				break;

			case STATE_PLAYING:
				Log.i(LOG_TAG, "GMPlayer state : playing");
				break;

			case STATE_STOP:
				Log.i(LOG_TAG, "GMPlayer state : stop");
				mIsRecording = false;
				break;
		}
		mState = state;
	}

	/**
	 * Returns true either when a TextureView bitmap was handed to ScreenshotHandler or when the
	 * request was posted to the backend; in the posted case the outcome is not yet known when true
	 * is returned.
	 */
	private boolean screenshot(boolean isThumbnail)
	{
		boolean result = false;

		if(!mSDKSupported)
		{
			Log.e(LOG_TAG, "[Screenshot] Unsupported SDK version!");
		}
		else if(mDestroyed)
		{
			Log.w(LOG_TAG, "[Screenshot] GMPlayer is destroyed.");
		}
		else if(mState != STATE_PLAYING)
		{
			Log.w(LOG_TAG, "[Screenshot] GMPlayer is not playing.");
		}
		else if(mMode != MODE_RTSP)
		{
			Log.w(LOG_TAG, "[Screenshot] Unsupported API in this mode.");
		}
		else
		{
			Bitmap bitmap = null;

			if(mTextureView != null)
			{
				bitmap = mTextureView.getBitmap();
				if(bitmap != null && (bitmap.getWidth() > 0 && bitmap.getHeight() > 0))
				{
					result = true;

					Log.i(LOG_TAG, "[Screenshot-T]" + (isThumbnail ? " [Thumbnail]" : ""));
					ScreenshotHandler.screenshot(bitmap, isThumbnail, mConfig.device_name, mConfig.user_name);
				}
				else
				{
					Log.w(LOG_TAG, "[Screenshot-T] GMPlayer screenshot failed.");
				}
			}
			else
			{
				result = true;

				Log.i(LOG_TAG, "[Screenshot-F]" + (isThumbnail ? " [Thumbnail]" : ""));
				Message msg = Message.obtain();
				msg.what = MSG_SCREENSHOT;
				msg.arg1 = (isThumbnail ? 1 : 0);
				mHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * Runs on the handler thread and builds a FileStreaming for any mode other than RTSP, which
	 * relies on play having rejected MODE_NONE; it reads mSurface and mConfig at the time the
	 * message is handled.
	 */
	private void _play(String uri, int mode)
	{
		if(mode == MODE_RTSP)
		{
			mMediaStreaming = new RtspStreaming(this, uri, mSurface, mConfig);
		}
		else
		{
			mMediaStreaming = new FileStreaming(this, uri, mSurface, mContext);
		}
		mMediaStreaming.start();
	}

	/**
	 * Clearing the reference turns later screenshot, recording and mute messages into no-ops and
	 * makes getRecentVideoInfo return null.
	 */
	private void _stop()
	{
		if(mMediaStreaming != null)
		{
			mMediaStreaming.stop();
			mMediaStreaming = null;
		}
	}

	private void _screenshot(boolean isThumbnail)
	{
		if(mMediaStreaming != null)
		{
			mMediaStreaming.screenshot(isThumbnail);
		}
	}

	private void _start_recording()
	{
		if(mMediaStreaming != null)
		{
			mMediaStreaming.startRecording();
		}
	}

	private void _stop_recording()
	{
		if(mMediaStreaming != null)
		{
			mMediaStreaming.stopRecording();
		}
	}

	private void _mute(boolean onoff)
	{
		if(mMediaStreaming != null)
		{
			mMediaStreaming.mute(onoff);
		}
	}

	private void _destroy()
	{
		// Quitting the looper drops any messages still queued behind MSG_DESTROY; since destroy
		// sets mDestroyed first, the guarded calls post no new ones.
		mThread.quit();
	}

	private void startThread()
	{
		mThread = new HandlerThread("GMPlayer");
		mThread.start();
		// Each case unpacks the fields filled in by the public method that posted it: arg1 carries
		// the mode, thumbnail flag or mute flag, and obj carries the URI.
		mHandler = new Handler(mThread.getLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case MSG_PLAY:
						_play((String)msg.obj, msg.arg1);
						break;

					case MSG_STOP:
						_stop();
						break;

					case MSG_SCREENSHOT:
						_screenshot(msg.arg1 == 1 ? true : false);
						break;

					case MSG_START_RECORDING:
						_start_recording();
						break;

					case MSG_STOP_RECORDING:
						_stop_recording();
						break;

					case MSG_MUTE:
						_mute(msg.arg1 == 1 ? true : false);
						break;

					case MSG_DESTROY:
						_destroy();
						break;
				}
			}
		};
	}
	

	/**********************************************************
	 * MediaStreaming.Listener
	 **********************************************************/
	@Override
	public void onForceStop(int reason)
	{
		// Ignored when the player is already stopped or a caller stop is still queued, so the
		// listener is not told of a forced stop for a session the caller is already ending.
		if(mState == GMPlayer.STATE_STOP || mHandler.hasMessages(MSG_STOP)) return;

		setState(GMPlayer.STATE_STOP);
		mListener.onForceStop(reason);
	}

	@Override
	public void onStartPlaying(int width, int height)
	{
		// The only place that sets the playing state, so recording, screenshots and the thumbnail
		// on stop all wait for this callback.
		setState(GMPlayer.STATE_PLAYING);
		mListener.onStartPlaying(width, height);
	}

	@Override
	public void onFinishPlaying()
	{
		setState(GMPlayer.STATE_STOP);
		mListener.onFinishPlaying();
	}
	
	/**********************************************************
	 * Nested types
	 **********************************************************/
	public static class Config
	{
		/**
		 * Values for recording_preference; the default constructor picks MP4.
		 */
		public static final int RECORDING_PREFER_AVI = 0;
		public static final int RECORDING_PREFER_MP4 = 1;

		public String   user_name;
		public String   device_name;
		public boolean  audio;
		public boolean  auto_thumbnail;
		public boolean  force_software_decode;
		public boolean  ssl;
		public int      recording_preference;
		public int      jitter;
		public int      buffered_time;
		public int      extended_buffered_time;
		public int      max_delay_time;
		public int      timeout;
		public String   authentication_username;
		public String   authentication_password;

		public Config()
		{
			// Defaults are audio on, no auto thumbnail, software decoding not forced, jitter 0,
			// buffered time 2000, extended buffered time 0, max delay 500, timeout 0 and no SSL;
			// the authentication fields start as null.
			this("user", "camera", true, false, false, RECORDING_PREFER_MP4, 0, 2000, 0, 500, 0, false);
		}

		public Config(String user_name,
					  String device_name,
					  boolean audio,
					  boolean auto_thumbnail,
					  boolean force_software_decode,
					  int recording_preference,
					  int jitter,
					  int buffered_time,
					  int extended_buffered_time,
					  int max_delay_time,
					  int timeout,
					  boolean ssl
					  )
		{
			this.user_name = user_name;
			this.device_name = device_name;
			this.audio = audio;
			this.auto_thumbnail = auto_thumbnail;
			this.force_software_decode = force_software_decode;
			this.recording_preference = recording_preference;
			this.jitter = jitter;
			this.buffered_time = buffered_time;
			this.extended_buffered_time = extended_buffered_time;
			this.max_delay_time = max_delay_time;
			this.timeout = timeout;
			this.ssl = ssl;
		}

		public void setAuthentication(String username, String password)
		{
			this.authentication_username = username;
			this.authentication_password = password;
		}

	}
	
	/**
	 * A plain snapshot of counters; its package-private constructor means only code in this
	 * package creates one.
	 */
	public static class RecentVideoInfo
	{
		public int frameCount = 0;
		public long dataCount = 0;
		public int lostPacketCount = 0;
		
		RecentVideoInfo(int frameCount, long dataCount, int lostPacketCount)
		{
			this.frameCount = frameCount;
			this.dataCount = dataCount;
			this.lostPacketCount = lostPacketCount;
		}
	}

	/**
	 * Each callback fires after GMPlayer has updated its state, so getState called inside it
	 * already reflects the event.
	 */
	public static interface Listener
	{
		public void onForceStop(int reason);
		public void onStartPlaying(int width, int height);
		public void onFinishPlaying();
	}
}
