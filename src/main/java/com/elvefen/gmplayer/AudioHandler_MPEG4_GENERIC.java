/*
 * Splits RTP MPEG4-GENERIC payloads into AAC frames. A payload starts with a 16-bit count of
 * AU-header bits, then packed headers of sizeLength size bits followed by index or index-delta
 * bits, then the frames back to back. extract checks every size against the payload before copying
 * any frame, and all frames from one packet share a single presentation time. That time comes from
 * the RTP timestamp relative to the first packet, so the base and previous time persist across
 * calls and one instance serves one stream.
 */
package com.elvefen.gmplayer;

import java.util.ArrayList;

class AudioHandler_MPEG4_GENERIC extends AudioHandler {

	private static final String LOG_TAG = "AudioHandler-MPEG4-GENERIC";
	
	private static final int HEADERS_SIZE = 2;
	
	private final int SIZE_LENGTH_IN_BITS;
	private final int INDEX_LENGTH_IN_BITS;
	private final int INDEX_DELTA_LENGTH_IN_BITS;
	
	private long mBaseTimestamp;
	private long mPreviousPresentationTimeUs;
	
	private long mExtendedBufferedTimeUs;
	private int mTimeSacle;
	
	public AudioHandler_MPEG4_GENERIC(MediaDescriptor.AudioDescriptor audioDescriptor, int time) {
		SIZE_LENGTH_IN_BITS = audioDescriptor.sizeLength;
		INDEX_LENGTH_IN_BITS = audioDescriptor.indexLength;
		INDEX_DELTA_LENGTH_IN_BITS = audioDescriptor.indexDeltaLength;
		mTimeSacle = audioDescriptor.sampleRate;
		// The delay argument is in milliseconds and is kept in microseconds.
		mExtendedBufferedTimeUs = time * 1000;
		mBaseTimestamp = -1;
		mPreviousPresentationTimeUs = 0;
		
	}
	
	@Override
	public AudioUnit[] extract(RtpPacket packet, boolean isDataLost) {
		byte[] payload = packet.getPayload();
		
		if (payload.length <= HEADERS_SIZE) {
			Log.w(LOG_TAG, "invalid payload length: " + payload.length);
			return null;
		}
		
		//AU header section
		//  16 bits AU-headers-length field, contains the size in bits of the AU-headers
		int headersSizeInBit = getInt(payload, 0, HEADERS_SIZE);
		// Rounds bits up to whole bytes, so 13 bits need 2 bytes.
		int headersSizeInByte = headersSizeInBit / 8 + (headersSizeInBit%8==0 ? 0 : 1);
		// Requires at least one header byte and at least one byte of frame data after the headers.
		if (headersSizeInByte <= 0 || headersSizeInByte >= payload.length-HEADERS_SIZE) {
			Log.w(LOG_TAG, "invalid headers size: " + headersSizeInByte);
			return null;
		}

        int indexLength;
		
		int dataSize = 0;
		int dataOffset = 0;
		ArrayList<AU> list = new ArrayList<AU>();
		
		int positionFromHeadersInBit = 0;
		while (positionFromHeadersInBit < headersSizeInBit) {
			// Only the first header carries an index field; later ones carry index-delta fields.
			indexLength = (list.size() == 0 ? INDEX_LENGTH_IN_BITS : INDEX_DELTA_LENGTH_IN_BITS);

            // AU size (AU-size):
            //  ----- size of the AU, in octets (bytes)
			if ((positionFromHeadersInBit + SIZE_LENGTH_IN_BITS + indexLength) > headersSizeInBit) {
				break;
			}
			dataSize = 0;
			for (int i = 0; i < SIZE_LENGTH_IN_BITS; i++) {
				// Reads the size field most significant bit first, starting after the 16-bit
				// length field; the index bits are skipped and never read.
				dataSize += getBit(payload, positionFromHeadersInBit + HEADERS_SIZE*8 + i) << (SIZE_LENGTH_IN_BITS - i - 1);
			}

			if (dataSize <= 0) { 
				Log.w(LOG_TAG, "invalid data size: " + dataSize);
				return null;
			}

            AU audioUnit = new AU();
			audioUnit.dataSize = dataSize;
			// The offset is 2 plus the header bytes plus the sizes of earlier frames, so with a
			// 13-bit size and a 3-bit index the first frame starts at 4.
			audioUnit.dataOffset = HEADERS_SIZE + headersSizeInByte + dataOffset;
			list.add(audioUnit);
			
			dataOffset += dataSize;
			positionFromHeadersInBit += SIZE_LENGTH_IN_BITS + indexLength;
		}

		// The frames must fit inside the payload, but trailing extra bytes are accepted.
		if (payload.length < HEADERS_SIZE + headersSizeInByte + dataOffset) {
			Log.w(LOG_TAG, "invalid data size: " + dataOffset);
			return null;
		}
		
		long time = getPresentationTime(packet);
		
		AudioUnit[] audios = new AudioUnit[list.size()];
		for (int i = 0; i < list.size(); i++) {
			AU audioUnit = list.get(i);
			byte[] data = new byte[audioUnit.dataSize];
			System.arraycopy(payload, audioUnit.dataOffset, data, 0, audioUnit.dataSize);
			// The first unit gets the inverse of the loss flag, and every later unit from the same
			// packet gets true.
			audios[i] = new AudioUnit(
					data,
					AudioUnit.TYPE_AAC_FRAME,
					time,
					(i == 0 ? (!isDataLost) : true));
		}
		
		return audios;
	}

	/**
	 * The first packet fixes the base timestamp and maps to 0. Later packets scale the timestamp
	 * delta by the sample rate, so a delta of 1024 at 44100 Hz gives 23219 us.
	 */
	private long getPresentationTime(RtpPacket packet) {
		long presentaionTimeUs = 0;
		if (mBaseTimestamp == -1) {
			mBaseTimestamp = packet.getTimestamp();
			
		} else {
			presentaionTimeUs = (packet.getTimestamp() - mBaseTimestamp) * 1000000 / mTimeSacle;
		}
		
		long diffUs = presentaionTimeUs - mPreviousPresentationTimeUs;
		// On a forward jump of more than 30 s, the previous time is returned, but the tracked time
		// still moves by the jump so that the next packet is measured from there.
		if (diffUs > 30000000) {
			Log.w(LOG_TAG, "diff is too large : " + diffUs);
			
			presentaionTimeUs = mPreviousPresentationTimeUs;
			mPreviousPresentationTimeUs += diffUs;			
		} else {
			mPreviousPresentationTimeUs = presentaionTimeUs;
		}

		// The configured delay shifts every returned time forward by the same amount.
		if (mExtendedBufferedTimeUs > 0) {
			presentaionTimeUs += mExtendedBufferedTimeUs;
		}
		return presentaionTimeUs;
	}
	
	private int getInt(byte[] data, final int begin, final int end) {
		return (int) getLong(data, begin, end);
	}
	
	/**
	 * Big-endian value of the bytes from begin up to, but not including, end.
	 */
	private long getLong(byte[] data, int begin, final int end) {
		long value = 0;
		while (begin < end) {
			value <<= 8;
			value += data[begin] & 0xff;
			begin++;
		}
		return value;
	}
	
	private int getBit(byte[] data, int pos) {
		int posByte = pos / 8;
		int posBit = pos % 8;
		byte valByte = data[posByte];
		// Bits are counted most significant first within each byte, so position 10 reads bit 5 of
		// byte 1 counted from the right.
		int valInt = valByte >> (8 - (posBit + 1)) & 0x0001;
		return valInt;
	}
	
	/**
	 * One frame's byte size and its absolute offset in the payload.
	 */
	private class AU {
        private int dataSize;
        private int dataOffset;
    }
}
