/*
 * Stands in for ExoPlayer r1 (com.google.android.exoplayer, a modified build; not served by any
 * registry): no decoding; the renderers pull samples from their sources on the playback thread.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Prepares the renderers, then, while playWhenReady, gives them the playback position every
 * 10 ms on its own thread; the position runs with the wall clock from 0. States: PREPARING,
 * READY, ENDED once every renderer has ended, IDLE after stop. Listener calls come on the thread
 * that made the player.
 */
public final class ExoPlayer {
	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_BUFFERING = 3;
	/**
	 * This state is never entered in this stub, while ExoPlayer enters it whenever its renderers
	 * are waiting for data.
	 */
	public static final int STATE_READY = 4;
	public static final int STATE_ENDED = 5;

	public interface Listener {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);
		void onPlayWhenReadyCommitted();
		void onPlayerError(ExoPlaybackException error);
	}

	public static final class Factory {
		/**
		 * rendererCount is ignored here, whereas ExoPlayer's factory builds the player for that
		 * many renderers.
		 */
		public static ExoPlayer newInstance(int rendererCount) {
			return new ExoPlayer();
		}
	}

	private static final int MSG_PREPARE = 0, MSG_SET_PLAY_WHEN_READY = 1, MSG_WORK = 2, MSG_CUSTOM = 3, MSG_STOP = 4;
	private static final int WORK_INTERVAL_MS = 10;

	private final Handler eventHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
	private final HandlerThread thread = new HandlerThread("ExoPlayer:Playback");
	private final Handler handler;
	private TrackRenderer[] renderers = new TrackRenderer[0];
	private volatile int state = STATE_IDLE;
	private volatile boolean playWhenReady = false;
	private long startTimeMs = -1;

	private ExoPlayer() {
		thread.start();
		handler = new Handler(thread.getLooper(), this::handleMessage);
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void prepare(TrackRenderer... renderers) {
		handler.obtainMessage(MSG_PREPARE, renderers).sendToTarget();
	}

	public void sendMessage(TrackRenderer target, int messageType, Object message) {
		handler.obtainMessage(MSG_CUSTOM, messageType, 0, new Object[] {target, message}).sendToTarget();
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		handler.obtainMessage(MSG_SET_PLAY_WHEN_READY, playWhenReady ? 1 : 0, 0).sendToTarget();
	}

	public void stop() {
		handler.sendEmptyMessage(MSG_STOP);
	}

	public void release() {
		stop();
		// Returns at once here, while ExoPlayer's release blocks until the playback thread has
		// released the renderers.
		thread.quitSafely();
	}

	public Looper getPlaybackLooper() {
		return thread.getLooper();
	}

	private boolean handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case MSG_PREPARE:
				renderers = (TrackRenderer[]) msg.obj;
				setState(STATE_PREPARING);
				for (TrackRenderer renderer : renderers) {
					renderer.prepare();
				}
				setState(STATE_READY);
				handler.sendEmptyMessage(MSG_WORK);
				break;
			case MSG_SET_PLAY_WHEN_READY:
				playWhenReady = msg.arg1 == 1;
				final int current = state;
				eventHandler.post(() -> {
					for (Listener listener : listeners) {
						listener.onPlayerStateChanged(playWhenReady, current);
						listener.onPlayWhenReadyCommitted();
					}
				});
				break;
			case MSG_CUSTOM:
				Object[] target = (Object[]) msg.obj;
				((TrackRenderer) target[0]).handleMessage(msg.arg1, target[1]);
				break;
			case MSG_WORK:
				if (state != STATE_READY) {
					break;
				}
				if (playWhenReady) {
					// startTimeMs is set once and never reset, so a pause does not hold the
					// position: after a 2 s pause, playback resumes 2 s further on, whereas
					// ExoPlayer's clock stops while paused.
					if (startTimeMs < 0) {
						startTimeMs = SystemClock.elapsedRealtime();
					}
					long positionUs = (SystemClock.elapsedRealtime() - startTimeMs) * 1000;
					boolean ended = true;
					for (TrackRenderer renderer : renderers) {
						ended &= renderer.doSomeWork(positionUs);
					}
					if (ended) {
						setState(STATE_ENDED);
						break;
					}
				}
				handler.sendEmptyMessageDelayed(MSG_WORK, WORK_INTERVAL_MS);
				break;
			case MSG_STOP:
				handler.removeMessages(MSG_WORK);
				for (TrackRenderer renderer : renderers) {
					renderer.release();
				}
				renderers = new TrackRenderer[0];
				setState(STATE_IDLE);
				break;
			}
		} catch (Exception e) {
			handler.removeMessages(MSG_WORK);
			state = STATE_IDLE;
			final ExoPlaybackException error = new ExoPlaybackException(e);
			eventHandler.post(() -> {
				for (Listener listener : listeners) {
					listener.onPlayerError(error);
				}
			});
		}
		return true;
	}

	private void setState(final int newState) {
		if (state == newState) {
			return;
		}
		state = newState;
		final boolean play = playWhenReady;
		eventHandler.post(() -> {
			for (Listener listener : listeners) {
				listener.onPlayerStateChanged(play, newState);
			}
		});
	}
}
