package com.lorririx.player.rtsp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;

import com.lorririx.player.imageplayer.SquareRender;

import javax.microedition.khronos.opengles.GL10;

/**
 * The 360° view of a live stream: a decoder (GMPlayer) draws into {@link #mDecoderSurface}, a
 * Surface over a SurfaceTexture that the GL renderer shows as a sphere or flat.
 * <p>
 * Once the view is on screen it tells its host that the surface exists: by calling the host's
 * {@link OnStartRTSPListener#startRTSP()}, or else by sending the host's Handler
 * {@link #WAIT_SURFACE_VIEW}. On the first frame it sends the Handler {@link #PLAY_SUCCESS}.
 */
public class MediaPlayerView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener {

	/** The host that starts the stream once the decoder surface exists. */
	public interface OnStartRTSPListener {
		void startRTSP();
	}

	/** Handler message: the decoder surface exists (MagicEyePlayActivity plays on it). */
	public static final int WAIT_SURFACE_VIEW = 0x3EA;
	/** Handler message: the first frame has come. */
	public static final int PLAY_SUCCESS = 5;

	public Surface mDecoderSurface;
	protected final SquareRender mRender;
	private Handler mHandler;
	private OnStartRTSPListener mListener;
	private boolean mPlaying;

	/** The host's Handler hears when the surface exists and when the first frame comes. */
	public MediaPlayerView(Activity activity, Application application, AttributeSet attrs, MediaPlayer player,
			boolean sphere, Handler handler) {
		this(activity, application, attrs, player, sphere, handler, false);
	}

	/** With startListener, the activity (an OnStartRTSPListener) is called when the surface exists. */
	public MediaPlayerView(Activity activity, Application application, AttributeSet attrs, MediaPlayer player,
			boolean sphere, Handler handler, boolean startListener) {
		this(activity, attrs, sphere);
		mHandler = handler;
		if (startListener)
			mListener = (OnStartRTSPListener) activity;
	}

	protected MediaPlayerView(Context context, AttributeSet attrs, boolean sphere) {
		super(context, attrs);
		SurfaceTexture texture = new SurfaceTexture(SquareRender.TEXTURE_VIDEO);
		texture.setOnFrameAvailableListener(this);
		mDecoderSurface = new Surface(texture);
		mRender = new SquareRender(sphere, texture) {
			@Override
			public void onDrawFrame(GL10 gl) {
				onFrame();
				super.onDrawFrame(gl);
			}
		};
		setEGLContextClientVersion(2);
		setRenderer(mRender);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mListener != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.startRTSP();
				}
			});
		} else if (mHandler != null) {
			mHandler.sendEmptyMessage(WAIT_SURFACE_VIEW);
		}
	}

	/** A frame has come into the decoder surface. */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		if (!mPlaying) {
			mPlaying = true;
			onFirstFrame();
		}
	}

	protected void onFirstFrame() {
		if (mHandler != null)
			mHandler.sendEmptyMessage(PLAY_SUCCESS);
	}

	/** Called on the GL thread before each frame is drawn. */
	protected void onFrame() {
	}

	public void setScreen(int width, int height) {
		mRender.setScreen(width, height);
	}

	public void setDelta(float pitch, float yaw) {
		mRender.setDelta(pitch, yaw);
	}

	public void scale(float factor) {
		mRender.scale(factor);
	}

	public void dispRect() {
		mRender.displayRect();
	}

	public void dispSphere() {
		mRender.displayShpere();
	}

	public void setDoubleScreen(boolean isDouble) {
		mRender.setDoubleScreen(isDouble);
	}
}
