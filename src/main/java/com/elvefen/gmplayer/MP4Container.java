/*
 * Writes an MP4 recording in a single forward pass plus one patch. writeFileHeader emits ftyp and
 * an mdat header with a placeholder size. writeSample appends each sample and records its size,
 * file offset and sync status in in-memory tables. writeFileTrailer fixes the mdat size through
 * the RandomAccessFile, then builds moov from those tables and appends it. Every track stores one
 * sample per chunk, so each table holds one entry per sample.
 */
package com.elvefen.gmplayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * MP4 recording (ISO/IEC 14496-12/15): ftyp and mdat first, samples appended to mdat as they
 * come, moov (an avc1 track and, when given, an AAC mp4a track) appended by the trailer, which
 * also patches the mdat size. Video arrives as Annex B and is stored with 4-byte NAL lengths,
 * without the SPS and PPS, which go to avcC. The frame rate is measured over the recording's
 * wall-clock time from the first sample.
 */
class MP4Container extends VideoContainer {
	private static final String LOG_TAG = "MP4Container";
	private static final int VIDEO_TIME_SCALE = 90000;
	private static final int AAC_FRAME_SAMPLES = 1024;
	private static final int[] MATRIX = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};

	private int mWidth;
	private int mHeight;
	private byte[] mSPS;
	private byte[] mPPS;
	private MediaDescriptor.AudioDescriptor mAudio;

	private long mMdatOffset;
	/**
	 * An absolute file offset, as stco needs, starting right after the 8-byte mdat header.
	 */
	private long mOffset; // file offset of the next sample
	private int mVideoFrames = 0;
	private int mAudioFrames = 0;
	private int mSyncFrames = 0;
	/**
	 * These fill as samples arrive; stss takes 1-based sample numbers.
	 */
	private Table mVideoSizes = new Table(), mVideoOffsets = new Table(), mSyncSamples = new Table();
	private Table mAudioSizes = new Table(), mAudioOffsets = new Table();
	private long mStartTimeMs = -1; // at the first sample
	private long mDurationMs = 1;

	/**
	 * A DataOutputStream over a memory buffer: writes are big-endian, as MP4 boxes need, and
	 * bytes() returns everything written so far.
	 */
	private static class Table extends DataOutputStream {
		Table() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	MP4Container(int widthPixel, int heightPixel, byte[] SPS, byte[] PPS, MediaDescriptor.AudioDescriptor audioDescriptor) {
		mWidth = widthPixel;
		mHeight = heightPixel;
		mSPS = SPS;
		mPPS = PPS;
		mAudio = audioDescriptor;
	}

	@Override
	public void writeFileHeader(FileOutputStream fos) throws IOException {
		byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0x200), "isomiso2avc1mp41".getBytes());
		fos.write(ftyp);
		fos.write(ints(8, 0x6D646174)); // mdat, its size patched by the trailer
		// ftyp is 32 bytes (8-byte header, brand, version and 16 bytes of compatible brands), so
		// mdat starts at 32 and the first sample at 40.
		mMdatOffset = ftyp.length;
		mOffset = mMdatOffset + 8;
	}

	@Override
	public void writeSample(FileOutputStream fos, byte[] sample, boolean isVideo, boolean isIDR) throws IOException {
		if (mStartTimeMs < 0) {
			mStartTimeMs = System.currentTimeMillis();
		}
		// Video is rewritten without start codes, SPS and PPS, so its stored size can differ from
		// the sample's; audio is stored as given.
		byte[] data = isVideo ? toLengthPrefixed(sample) : sample;
		fos.write(data);
		if (isVideo) {
			mVideoFrames++;
			mVideoSizes.writeInt(data.length);
			mVideoOffsets.writeInt((int) mOffset);
			if (isIDR) {
				mSyncFrames++;
				// mVideoFrames has just been incremented, so this is the sample's 1-based number.
				mSyncSamples.writeInt(mVideoFrames);
			}
		} else {
			mAudioFrames++;
			mAudioSizes.writeInt(data.length);
			mAudioOffsets.writeInt((int) mOffset);
		}
		mOffset += data.length;
	}

	@Override
	public void writeFileTrailer(FileOutputStream fos, RandomAccessFile raf) throws IOException {
		mDurationMs = Math.max(1, System.currentTimeMillis() - mStartTimeMs);
		// Video uses a 90 kHz media clock: with 10000 ms and 300 frames the media duration is
		// 900000, and every frame gets the same stts delta of 900000 / 300 = 3000 ticks, i.e. 1/30
		// s.
		byte[] video = track(1, mDurationMs, 0, VIDEO_TIME_SCALE, mDurationMs * VIDEO_TIME_SCALE / 1000, "vide",
				box("vmhd", ints(1, 0, 0)),
				videoEntry(),
				box("stts", ints(0, 1, mVideoFrames, (int) (mDurationMs * VIDEO_TIME_SCALE / 1000 / Math.max(1, mVideoFrames)))),
				box("stss", ints(0, mSyncFrames), mSyncSamples.bytes()),
				box("stsc", ints(0, 1, 1, 1, 1)),
				box("stsz", ints(0, 0, mVideoFrames), mVideoSizes.bytes()),
				box("stco", ints(0, mVideoFrames), mVideoOffsets.bytes()));
		byte[] audio = new byte[0];
		if (mAudio != null) {
			// Each AAC frame counts as 1024 samples, e.g. 100 frames at 44100 Hz are 102400
			// samples, a track of 102400 * 1000 / 44100 = 2321 ms; the empty array in the stss
			// place leaves audio without stss, which makes every audio sample a sync sample.
			long samples = (long) mAudioFrames * AAC_FRAME_SAMPLES;
			audio = track(2, samples * 1000 / mAudio.sampleRate, 0x01000000, mAudio.sampleRate, samples, "soun",
					box("smhd", ints(0, 0)),
					audioEntry(),
					box("stts", ints(0, 1, mAudioFrames, AAC_FRAME_SAMPLES)),
					new byte[0],
					box("stsc", ints(0, 1, 1, 1, 1)),
					box("stsz", ints(0, 0, mAudioFrames), mAudioSizes.bytes()),
					box("stco", ints(0, mAudioFrames), mAudioOffsets.bytes()));
		}
		// mvhd uses a 1000 Hz timescale so millisecond durations go in directly; its last value is
		// the next free track id, one past the last track.
		byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, (int) mDurationMs, 0x10000, 0x01000000, 0, 0), ints(MATRIX),
				ints(0, 0, 0, 0, 0, 0, mAudio != null ? 3 : 2));
		// mdat's size first: once moov ends the file, the file is whole
		raf.seek(mMdatOffset);
		// The size counts the 8-byte header plus every sample written, from mMdatOffset to the end
		// of the last sample.
		raf.writeInt((int) (mOffset - mMdatOffset));
		fos.write(box("moov", mvhd, video, audio));
	}

	@Override
	public void showLog() {
		Log.d(LOG_TAG, "video frames = " + mVideoFrames + ", audio frames = " + mAudioFrames + ", duration = " + mDurationMs + " ms");
	}

	private byte[] track(int id, long durationMs, int volume, int timeScale, long duration, String handler,
			byte[] mediaHeader, byte[] sampleEntry, byte[]... tables) throws IOException {
		boolean video = handler.equals("vide");
		// Flags 3 mark the track enabled and in the movie; width and height are 16.16 fixed point
		// (zero for sound), and the volume argument lands in the top half of its field, 0x0100
		// meaning full volume.
		byte[] tkhd = box("tkhd", ints(3, 0, 0, id, 0, (int) durationMs, 0, 0, 0, volume), ints(MATRIX),
				ints(video ? mWidth << 16 : 0, video ? mHeight << 16 : 0));
		byte[] mdhd = box("mdhd", ints(0, 0, 0, timeScale, (int) duration, 0x55C40000)); // language "und"
		byte[] hdlr = box("hdlr", ints(0, 0), handler.getBytes(), ints(0, 0, 0), (handler + "Handler\0").getBytes());
		// One self-contained data reference (flag 1): the samples live in this same file.
		byte[] dinf = box("dinf", box("dref", ints(0, 1), box("url ", ints(1))));
		// stsd carries one sample entry; the tables follow in the order given.
		byte[] stbl = box("stbl", box("stsd", ints(0, 1), sampleEntry), concat(tables));
		return box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", mediaHeader, dinf, stbl)));
	}

	private byte[] videoEntry() throws IOException {
		Table t = new Table();
		// Reserved bytes, data reference 1, pre-defined zeros, then width and height as two 16-bit
		// halves and 72 dpi in 16.16.
		t.write(ints(0, 1, 0, 0, 0, 0, (mWidth << 16) | mHeight, 0x480000, 0x480000, 0));
		t.writeShort(1); // frame count
		t.write(new byte[32]); // compressor name
		t.writeShort(0x18);
		t.writeShort(-1);
		// avcC size: its 8-byte header, 11 fixed bytes (6 config bytes, SPS length, PPS count, PPS
		// length) and the two parameter sets.
		t.writeInt(8 + 11 + mSPS.length + mPPS.length);
		t.writeBytes("avcC");
		// Profile, compatibility and level are copied from SPS bytes 1 to 3, so mSPS starts with
		// its NAL header, not a start code; 0xFF sets 4-byte NAL lengths, matching
		// toLengthPrefixed, and 0xE1 declares one SPS.
		t.write(new byte[] {1, mSPS[1], mSPS[2], mSPS[3], (byte) 0xFF, (byte) 0xE1});
		t.writeShort(mSPS.length);
		t.write(mSPS);
		t.writeByte(1);
		t.writeShort(mPPS.length);
		t.write(mPPS);
		return box("avc1", t.bytes());
	}

	private byte[] audioEntry() throws IOException {
		int channels = mAudio.audioChannel;
		// The descriptor lengths nest: ES_Descriptor's 25 is 3 bytes of its own,
		// DecoderConfigDescriptor 2 + 17 (13 fixed bytes plus DecoderSpecificInfo 2 + 2) and
		// SLConfigDescriptor 2 + 1; only the low 16 bits of config are written.
		byte[] esds = box("esds", ints(0), new byte[] {
				3, 25, 0, 0, 0, // ES_Descriptor, ES_ID 0
				4, 17, 0x40, 0x15, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // DecoderConfigDescriptor: AAC, audio stream
				5, 2, (byte) (mAudio.config >> 8), (byte) mAudio.config, // DecoderSpecificInfo: the SDP's AudioSpecificConfig
				6, 1, 2}); // SLConfigDescriptor
		// Channel count and 16-bit sample size share one int; the sample rate is 16.16 fixed
		// point.
		return box("mp4a", ints(0, 1, 0, 0, (channels << 16) | 16, 0, mAudio.sampleRate << 16), esds);
	}

	/**
	 * Splits Annex B at its start codes and writes each NAL unit with a 4-byte length; SPS (7)
	 * and PPS (8) are left out.
	 */
	private static byte[] toLengthPrefixed(byte[] s) throws IOException {
		Table out = new Table();
		int begin = -1;
		// The loop runs to i == s.length so the last unit is flushed. Example: for 00 00 00 01 67
		// .. 00 00 01 65 .., a start code is found at i = 1 with nothing before it, so begin
		// becomes 4; at the next start code the unit from 4 has type 7 and is dropped; at the end
		// the type-5 unit is written with its length. Input with no start code gives an empty
		// array.
		for (int i = 0; i <= s.length; i++) {
			boolean startCode = i + 2 < s.length && s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 1;
			if (startCode || i == s.length) {
				// A zero just before 00 00 01 belongs to a 4-byte start code and is cut from the
				// previous unit.
				int end = (startCode && i > 0 && s[i - 1] == 0) ? i - 1 : i;
				int type = begin >= 0 && begin < end ? s[begin] & 0x1F : 0;
				if (type != 0 && type != 7 && type != 8) {
					out.writeInt(end - begin);
					out.write(s, begin, end - begin);
				}
				begin = i + 3;
				// Skips the rest of the start code; with the loop's own increment, scanning
				// resumes at the unit's first byte.
				i += 2;
			}
		}
		return out.bytes();
	}

	private static byte[] box(String type, byte[]... parts) throws IOException {
		byte[] content = concat(parts);
		Table t = new Table();
		// A box's size includes its own 8-byte header.
		t.writeInt(8 + content.length);
		t.writeBytes(type);
		t.write(content);
		return t.bytes();
	}

	private static byte[] concat(byte[]... parts) throws IOException {
		Table t = new Table();
		for (byte[] part : parts) {
			t.write(part);
		}
		return t.bytes();
	}

	private static byte[] ints(int... values) throws IOException {
		Table t = new Table();
		for (int v : values) {
			t.writeInt(v);
		}
		return t.bytes();
	}
}
