/*
 * Stands in for the native FFmpeg decoder (com.FFmpeg.ffmpeg over JNI; not served by any
 * registry): no decoding. An IDR frame gives a plain grey RGB565 picture, AAC gives silence.
 */
package com.FFmpeg;

import java.util.Arrays;

public class ffmpeg {
	private static final int AAC_FRAME_SAMPLES = 1024;

	private int width;
	private int height;
	private int channels = 1;

	/** Returns -1 for no picture size. */
	public int Init(int width, int height) {
		this.width = width;
		this.height = height;
		return (width > 0 && height > 0) ? 0 : -1;
	}

	/** Writes width*height*2 bytes of RGB565 and returns that count when in holds an IDR slice (NAL type 5), else 0. */
	public int DecoderNal(byte[] in, int len, byte[] out) {
		int size = width * height * 2;
		for (int i = 0; i + 3 < len; i++) {
			if (in[i] == 0 && in[i + 1] == 0 && in[i + 2] == 1 && (in[i + 3] & 0x1F) == 5 && out.length >= size) {
				Arrays.fill(out, 0, size, (byte) 0x84); // 0x8484: mid grey
				return size;
			}
		}
		return 0;
	}

	public void Destroy() {
	}

	public int AudioInit(int codecId) {
		return 0;
	}

	/** Returns the bytes of 16-bit PCM written to out: one AAC frame of silence. An ADTS header sets the channel count. */
	public int AudioDecode(byte[] in, int len, byte[] out) {
		if (len >= 7 && (in[0] & 0xFF) == 0xFF && (in[1] & 0xF0) == 0xF0) {
			channels = Math.max(1, ((in[2] & 0x01) << 2) | ((in[3] & 0xC0) >> 6));
		}
		int size = Math.min(out.length, AAC_FRAME_SAMPLES * 2 * channels);
		Arrays.fill(out, 0, size, (byte) 0);
		return size;
	}

	public void AudioDestroy() {
	}
}
