/*
 * Stands in for ExoPlayer r1 (com.google.android.exoplayer, a modified build; not served by any
 * registry): no decoding; the renderers pull samples from their sources on the playback thread.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer.source.DefaultSampleSource;

/**
 * Counts each due frame as drawn once a surface is set, telling onDrawnToSurface for the first
 * one on that surface. Message 2 sets the max delay (ms): a frame later than that is dropped.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

	public interface EventListener extends MediaCodecTrackRenderer.EventListener {
		void onDroppedFrames(int count, long elapsed);
		void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
		void onDrawnToSurface(Surface surface, long timeUs);
	}

	public static final int MSG_SET_SURFACE = 1;
	private static final int MSG_SET_MAX_DELAY = 2;

	private final Handler eventHandler;
	private final EventListener eventListener;
	private Surface surface;
	private boolean drawnToSurface = false;
	private long maxDelayUs = -1;
	private long droppedSinceMs = SystemClock.elapsedRealtime();

	/** drmSessionManager and frameReleaseTimeHelper: not served, pass null. */
	public MediaCodecVideoTrackRenderer(DefaultSampleSource source, Object drmSessionManager,
			boolean playClearSamplesWithoutKeys, int videoScalingMode, long allowedJoiningTimeMs,
			Object frameReleaseTimeHelper, Handler eventHandler, EventListener eventListener,
			int maxDroppedFrameCountToNotify) {
		// Only source, eventHandler and eventListener are used here, and onVideoSizeChanged is
		// never called, whereas ExoPlayer uses the other arguments for DRM, scaling, joining and
		// frame timing.
		super(source, "video/");
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
	}

	@Override
	void handleMessage(int messageType, Object message) {
		if (messageType == MSG_SET_SURFACE) {
			surface = (Surface) message;
			drawnToSurface = false;
		} else if (messageType == MSG_SET_MAX_DELAY) {
			maxDelayUs = ((Integer) message) * 1000L;
		}
	}

	@Override
	void processSample(final SampleHolder sample, long positionUs) {
		if (surface == null) {
			return;
		}
		if (maxDelayUs >= 0 && positionUs - sample.timeUs > maxDelayUs) {
			final long elapsedMs = SystemClock.elapsedRealtime() - droppedSinceMs;
			droppedSinceMs = SystemClock.elapsedRealtime();
			// Each drop is reported on its own with count 1, and posted even if eventHandler or
			// eventListener is null, whereas ExoPlayer gathers drops until
			// maxDroppedFrameCountToNotify and skips events when either of them is null.
			eventHandler.post(() -> eventListener.onDroppedFrames(1, elapsedMs));
		} else if (!drawnToSurface) {
			drawnToSurface = true;
			final Surface drawnSurface = surface;
			final long timeUs = sample.timeUs;
			eventHandler.post(() -> eventListener.onDrawnToSurface(drawnSurface, timeUs));
		}
	}
}
