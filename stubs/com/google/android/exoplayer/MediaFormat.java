/*
 * Stands in for ExoPlayer r1 (com.google.android.exoplayer, a modified build; not served by any
 * registry): no decoding; the renderers pull samples from their sources on the playback thread.
 */
package com.google.android.exoplayer;

import java.util.List;

public final class MediaFormat {
	public static final int NO_VALUE = -1;

	public final String mimeType;
	public final int maxInputSize;
	public final int width;
	public final int height;
	public final float pixelWidthHeightRatio;
	public final List<byte[]> initializationData;

	private MediaFormat(String mimeType, int maxInputSize, int width, int height, float pixelWidthHeightRatio,
			List<byte[]> initializationData) {
		this.mimeType = mimeType;
		this.maxInputSize = maxInputSize;
		this.width = width;
		this.height = height;
		this.pixelWidthHeightRatio = pixelWidthHeightRatio;
		this.initializationData = initializationData;
	}

	public static MediaFormat createVideoFormat(String mimeType, int maxInputSize, int width, int height,
			float pixelWidthHeightRatio, List<byte[]> initializationData) {
		return new MediaFormat(mimeType, maxInputSize, width, height, pixelWidthHeightRatio, initializationData);
	}
}
