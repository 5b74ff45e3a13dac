/*
 * Stands in for ExoPlayer r1 (com.google.android.exoplayer, a modified build; not served by any
 * registry): no decoding; the renderers pull samples from their sources on the playback thread.
 */
package com.google.android.exoplayer;

public final class TrackInfo {
	public final String mimeType;
	public final long durationUs;

	public TrackInfo(String mimeType, long durationUs) {
		this.mimeType = mimeType;
		this.durationUs = durationUs;
	}
}
