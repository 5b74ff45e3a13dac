/*
 * Decodes AAC frames to 16-bit samples through the ffmpeg binding. init creates the codec and
 * re-arms the first-data flag, and it must run before decode. On the first decode only, a
 * seven-byte ADTS header built from the descriptor and that frame's length is fed to the codec
 * first. Each frame is then decoded into a shared byte buffer, and the little-endian bytes are
 * turned into shorts. The returned short array is reused while its length stays the same, so
 * callers must consume it before the next call.
 */
package com.elvefen.gmplayer;

import com.FFmpeg.ffmpeg;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class AudioDecoder_MPEG4_GENERIC extends AudioDecoder {

	private ffmpeg mCodec;
	/**
	 * Shared output buffer for every AudioDecode call; only its first len bytes are read back.
	 */
	private byte[] mLPCMBuffer = new byte[44100 * 2];
	private short[] mLPCMAudio;
	
	private final byte[] DEFAULT_ADTS_HEADER = new byte[] {
		(byte)0xFF, // 8 bits, syncword
		(byte)0xF1, // 4 bits, Syncword, 4 bits: id(1), layer(2), protection_absent(1)
		(byte)0x00, // profile, sampling_frequency_index, channel_configuration (filled in later)
		(byte)0x00, // channel_configuration, aac_frame_length (filled in later)
		(byte)0x00, // aac_frame_length (filled in later)
		(byte)0x1F, // 3 bits: aac_frame_length, 5 bits: adts_buffer_fullness
		(byte)0xFC  //6 bits: adts_buffer_fullness, 2 bits: number_of_raw_data_blocks_in_frame		
	};
	
	private MediaDescriptor.AudioDescriptor mDescriptor;
	private boolean mIsFirstData = true;
	
	public AudioDecoder_MPEG4_GENERIC(MediaDescriptor.AudioDescriptor descriptor) {
		mDescriptor = descriptor;
	}
	
	@Override
	public void init() {		
		mCodec = new ffmpeg();
		// ffmpeg codec id of AAC
		mCodec.AudioInit(86018);
		
		mIsFirstData = true;
	}

	@Override
	public short[] decode(byte[] audio) {
		if (mIsFirstData) {
			mIsFirstData = false;
			
			byte[] conf = getADTSHeader(audio);
			mCodec.AudioDecode(conf, conf.length, mLPCMBuffer);
		}
		
		int len = mCodec.AudioDecode(audio, audio.length, mLPCMBuffer);
		
		if (len < 0) {
			// A negative length from the codec is passed on as null.
			return null;
			
		} else {
			// Two bytes form one sample, so 4096 bytes become 2048 shorts, and an odd trailing
			// byte is dropped.
			int lenShort = len / 2;
			if (mLPCMAudio == null || mLPCMAudio.length != lenShort) {
				mLPCMAudio = new short[lenShort];
			}
			ByteBuffer.wrap(mLPCMBuffer, 0, len).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(mLPCMAudio);
			
			return mLPCMAudio;
		}
	}

	@Override
	public void stop() {
		mCodec.AudioDestroy();
	}
	
	private byte[] getADTSHeader(byte[] audio) {
		// Cloned so that the template keeps its zeroed fields for later calls.
		byte[] ADTSHeader = DEFAULT_ADTS_HEADER.clone();
		int profile = mDescriptor.objectType;
		int samplingFreqIndex = AudioFormat_MPEG4_GENERIC.getSampleRateValue(mDescriptor.sampleRate);
		int channelConfig = AudioFormat_MPEG4_GENERIC.getChannelValue(mDescriptor.audioChannel);
		
		// objectType minus one goes in the top two bits, so objectType 2 sets 0x40.
		ADTSHeader[2] |= (((profile-1)  << 6) & 0xC0);
		ADTSHeader[2] |= ((samplingFreqIndex  << 2) & 0x3C);
		// The three-bit channel configuration is split: its high bit goes into bit 0 here and its
		// low two bits go into the top of the next byte.
		ADTSHeader[2] |= ((channelConfig >>> 2) & 0x1);
		
		ADTSHeader[3] |= ((channelConfig << 6) & 0xC0);
		// The 13-bit frame length is spread over three bytes: 2 bits here, 8 in byte 4 and 3 at
		// the top of byte 5, so a length of 300 gives 0x00, 0x25 and 0x80.
		ADTSHeader[3] |= ((audio.length >>> 11) & 0x3);
		
		ADTSHeader[4] = (byte) (audio.length >>> 3);
		ADTSHeader[5] |= ((audio.length << 5) & 0xE0);
		
		return ADTSHeader;
		
	}
}
