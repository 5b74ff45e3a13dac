/*
 * Stands in for ExoPlayer r1 (com.google.android.exoplayer, a modified build; not served by any
 * registry): no decoding; the renderers pull samples from their sources on the playback thread.
 */
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * What the player drives, on its playback thread.
 */
public abstract class TrackRenderer {
	abstract void prepare() throws IOException;

	/** Handles the samples due by positionUs; true once the renderer has ended. */
	abstract boolean doSomeWork(long positionUs) throws IOException;

	void handleMessage(int messageType, Object message) {
	}

	abstract void release();
}
