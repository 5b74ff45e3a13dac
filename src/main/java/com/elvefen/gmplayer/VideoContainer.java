/*
 * Chooses the container format for a recording and declares the header, sample and trailer writes
 * that each format implements.
 */
package com.elvefen.gmplayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

abstract class VideoContainer {
	abstract public void writeFileHeader(FileOutputStream fos)
			throws IOException;

	abstract public void writeSample(FileOutputStream fos, byte[] sample,
			boolean isVideo, boolean isIDR) throws IOException;

	abstract public void writeFileTrailer(FileOutputStream fos,
			RandomAccessFile raf) throws IOException;

	abstract public void showLog();

	static public VideoContainer getInstance(int widthPixel, int heightPixel,
			byte[] SPS, byte[] PPS, MediaDescriptor.AudioDescriptor AudioDescriptor,
			int preference) {
		VideoContainer container = null;

		// PCMU audio always gets AVI, whatever the preference. With no audio or with other audio,
		// RECORDING_PREFER_AVI gives AVI and any other preference value gives MP4.
		if (AudioDescriptor != null
				&& AudioDescriptor.encodingName.endsWith("PCMU")) {
			container = new AVIContainer(widthPixel, heightPixel, SPS, PPS,
					AudioDescriptor);
		} else {
			if (preference == GMPlayer.Config.RECORDING_PREFER_AVI) {
				container = new AVIContainer(widthPixel, heightPixel, SPS, PPS,
						AudioDescriptor);
			} else {
				container = new MP4Container(widthPixel, heightPixel, SPS, PPS,
						AudioDescriptor);
			}
		}

		return container;
	}
}
