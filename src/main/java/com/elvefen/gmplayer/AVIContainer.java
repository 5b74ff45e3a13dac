/*
 * Writes an AVI recording in three phases. writeFileHeader puts down a header with zero counts.
 * Each writeSample appends a padded chunk to movi and a 16-byte entry to an in-memory idx1.
 * writeFileTrailer overwrites the header through the RandomAccessFile with the final counts and
 * sizes, then appends idx1. The header's length depends only on whether there is audio and which
 * codec it uses, never on the counts, so the rewrite covers exactly the bytes written first.
 */
package com.elvefen.gmplayer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * AVI (RIFF) recording: hdrl with one H264 stream (00dc, Annex B as received) and an optional
 * PCMU or AAC stream (01wb), then movi and idx1. The header is written again by the trailer with
 * the final counts; the frame rate is measured over the wall-clock time from the first sample.
 */
class AVIContainer extends VideoContainer {
	private static final String LOG_TAG = "AVIContainer";
	private static final int AVIF_HASINDEX = 0x10;
	private static final int AVIIF_KEYFRAME = 0x10;

	private int mWidth;
	private int mHeight;
	private MediaDescriptor.AudioDescriptor mAudio;
	private boolean mPCMU;

	/**
	 * Holds the idx1 entries until the trailer; its size also feeds the RIFF size in header().
	 */
	private ByteArrayOutputStream mIndex = new ByteArrayOutputStream();
	/**
	 * Payload size of the movi list, starting with its 4-byte tag; it doubles as the idx1 offset
	 * of the next chunk, so the first chunk is recorded at offset 4.
	 */
	private int mMoviSize = 4; // "movi"
	private int mVideoFrames = 0;
	private int mAudioChunks = 0;
	private int mAudioBytes = 0;
	private int mMaxChunkSize = 0;
	private long mStartTimeMs = -1; // at the first sample
	private long mDurationMs = 1;

	AVIContainer(int widthPixel, int heightPixel, byte[] SPS, byte[] PPS, MediaDescriptor.AudioDescriptor audioDescriptor) {
		mWidth = widthPixel;
		mHeight = heightPixel;
		mAudio = audioDescriptor;
		mPCMU = mAudio != null && mAudio.encodingName.endsWith("PCMU");
	}

	@Override
	public void writeFileHeader(FileOutputStream fos) throws IOException {
		fos.write(header());
	}

	@Override
	public void writeSample(FileOutputStream fos, byte[] sample, boolean isVideo, boolean isIDR) throws IOException {
		if (mStartTimeMs < 0) {
			mStartTimeMs = System.currentTimeMillis();
		}
		String id = isVideo ? "00dc" : "01wb";
		// Example: a 5-byte sample gets an 8-byte chunk header plus one pad byte, 14 bytes in all.
		ByteBuffer chunk = buffer(8 + sample.length + (sample.length & 1)); // chunks are padded to even size
		chunk.put(id.getBytes()).putInt(sample.length).put(sample);
		fos.write(chunk.array());

		ByteBuffer entry = buffer(16);
		// The entry takes the offset before this chunk is added to mMoviSize and the unpadded
		// length; the key-frame flag follows isIDR alone.
		entry.put(id.getBytes()).putInt(isIDR ? AVIIF_KEYFRAME : 0).putInt(mMoviSize).putInt(sample.length);
		mIndex.write(entry.array());

		mMoviSize += chunk.capacity();
		mMaxChunkSize = Math.max(mMaxChunkSize, sample.length);
		if (isVideo) {
			mVideoFrames++;
		} else {
			mAudioChunks++;
			mAudioBytes += sample.length;
		}
	}

	@Override
	public void writeFileTrailer(FileOutputStream fos, RandomAccessFile raf) throws IOException {
		// Clamped to at least 1 ms so the frame-rate division in header() cannot divide by zero.
		mDurationMs = Math.max(1, System.currentTimeMillis() - mStartTimeMs);
		// the header first: once idx1 ends the file, the file is whole
		raf.seek(0);
		raf.write(header());
		// fos must sit after the last chunk; idx1's size is the byte count of its entries, 16 per
		// sample.
		fos.write(buffer(8).put("idx1".getBytes()).putInt(mIndex.size()).array());
		mIndex.writeTo(fos);
	}

	@Override
	public void showLog() {
		Log.d(LOG_TAG, "video frames = " + mVideoFrames + ", audio chunks = " + mAudioChunks + ", duration = " + mDurationMs + " ms");
	}

	private byte[] header() {
		int channels = mAudio != null ? Math.max(1, mAudio.audioChannel) : 1;
		int strlSize = 4 + 64 + 48;
		int strfSize = mPCMU ? 18 : 20; // AAC: the AudioSpecificConfig follows
		// hdrl payload: 4 for its tag, 64 for avih (8 + 56), 8 for the video strl header and
		// strlSize for its body (tag 4, strh 64, strf 48); audio adds another strl of 8 + 4 + 64 +
		// 8 + strfSize.
		int hdrlSize = 4 + 64 + 8 + strlSize + (mAudio != null ? 8 + 4 + 64 + 8 + strfSize : 0);
		// frame rate as dwRate / dwScale, with dwScale 1000
		int rate = (int) Math.max(1, mVideoFrames * 1000000L / mDurationMs);
		ByteBuffer b = buffer(12 + 8 + hdrlSize + 12);

		// The RIFF size counts everything after its own 8 bytes: the AVI tag, the hdrl list, the
		// movi list and idx1 with its 8-byte header.
		b.put("RIFF".getBytes()).putInt(4 + 8 + hdrlSize + 8 + mMoviSize + 8 + mIndex.size()).put("AVI ".getBytes());
		b.put("LIST".getBytes()).putInt(hdrlSize).put("hdrl".getBytes());
		// Example: 300 frames over 10000 ms give rate = 300 * 1000000 / 10000 = 30000, i.e. 30 fps
		// at dwScale 1000, and avih stores 1000000000 / 30000 = 33333 microseconds per frame; the
		// floor of 1 covers a header written before any frame.
		b.put("avih".getBytes()).putInt(56).putInt(1000000000 / rate).putInt(0).putInt(0).putInt(AVIF_HASINDEX)
				.putInt(mVideoFrames).putInt(0).putInt(mAudio != null ? 2 : 1).putInt(mMaxChunkSize)
				.putInt(mWidth).putInt(mHeight).put(new byte[16]);

		b.put("LIST".getBytes()).putInt(strlSize).put("strl".getBytes());
		// dwScale 1000 with dwRate rate gives the measured frame rate; dwLength is the frame
		// count.
		b.put("strh".getBytes()).putInt(56).put("vids".getBytes()).put("H264".getBytes()).putInt(0).putInt(0).putInt(0)
				.putInt(1000).putInt(rate).putInt(0).putInt(mVideoFrames).putInt(mMaxChunkSize).putInt(-1).putInt(0)
				.putShort((short) 0).putShort((short) 0).putShort((short) mWidth).putShort((short) mHeight);
		b.put("strf".getBytes()).putInt(40).putInt(40).putInt(mWidth).putInt(mHeight).putShort((short) 1).putShort((short) 24)
				.put("H264".getBytes()).putInt(mWidth * mHeight * 3).put(new byte[16]);

		if (mAudio != null) {
			// PCMU: one byte per sample and channel; AAC: one frame of 1024 samples per chunk
			int scale = mPCMU ? 1 : 1024;
			// Example: PCMU at 8000 Hz mono with 16000 bytes written gives dwLength 16000 at rate
			// 8000, i.e. 2 s; AAC at 8000 Hz with 10 chunks gives dwLength 10, at 8000 / 1024
			// chunks per second.
			int length = mPCMU ? mAudioBytes / channels : mAudioChunks;
			b.put("LIST".getBytes()).putInt(4 + 64 + 8 + strfSize).put("strl".getBytes());
			b.put("strh".getBytes()).putInt(56).put("auds".getBytes()).putInt(1).putInt(0).putInt(0).putInt(0)
					.putInt(scale).putInt(mAudio.sampleRate).putInt(0).putInt(length).putInt(mMaxChunkSize).putInt(-1)
					.putInt(mPCMU ? channels : 0).put(new byte[8]);
			// PCMU uses format tag 7 with 8-bit samples and sampleRate * channels bytes per
			// second; AAC uses 0xFF, and cbSize (strfSize - 18) is 2 to cover the two config bytes
			// written below.
			b.put("strf".getBytes()).putInt(strfSize).putShort((short) (mPCMU ? 7 : 0xFF)).putShort((short) channels)
					.putInt(mAudio.sampleRate).putInt(mPCMU ? mAudio.sampleRate * channels : 0)
					.putShort((short) (mPCMU ? channels : 1)).putShort((short) (mPCMU ? 8 : 16)).putShort((short) (strfSize - 18));
			if (!mPCMU) {
				b.put((byte) (mAudio.config >> 8)).put((byte) mAudio.config); // the SDP's AudioSpecificConfig
			}
		}

		// Ends with the movi list header, so the chunks that writeSample appends right after it
		// fall inside that list.
		b.put("LIST".getBytes()).putInt(mMoviSize).put("movi".getBytes());
		return b.array();
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}
}
