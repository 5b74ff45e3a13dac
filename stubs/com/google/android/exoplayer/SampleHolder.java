/*
 * Stands in for ExoPlayer r1 (com.google.android.exoplayer, a modified build; not served by any
 * registry): no decoding; the renderers pull samples from their sources on the playback thread.
 */
package com.google.android.exoplayer;

import java.nio.ByteBuffer;

public final class SampleHolder {
	public ByteBuffer data;
	public int size;
	public long timeUs;
	public int flags;
}
