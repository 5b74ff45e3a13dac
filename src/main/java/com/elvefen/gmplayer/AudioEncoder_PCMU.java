/*
 * Encodes each 16-bit linear sample into one G.711 mu-law byte. The output buffer is reused while
 * the input length stays the same, so the array from get changes on the next put.
 */
package com.elvefen.gmplayer;

class AudioEncoder_PCMU extends AudioEncoder {

	byte[] mPcmuBuffer;
	
	@Override
	public void put(short[] lpcmBuffer) {
        int sign; //符号位  
        int position; //8 - bits位 (实际为15 - bits位)
        int lSample;

        if (mPcmuBuffer == null || mPcmuBuffer.length != lpcmBuffer.length) {
			mPcmuBuffer = new byte[lpcmBuffer.length];
		}

        for (int i = 0; i < lpcmBuffer.length; i++) {
        	lSample = lpcmBuffer[i];
            sign = (lSample & 0x8000) >> 8; // sign 0x80
            if (sign != 0)
                lSample = (short) -lSample;         // lSample 0-32635
            if (lSample > 32635)
                lSample = 32635; //32635 + 0x84  = 0x7fff
            lSample = lSample + 0x84;       // lSample 0-32767  
            position = 7;
            // Finds the segment from the highest set bit between bit 14 and bit 7; adding 0x84
            // keeps bit 7 set. For example, 1000 becomes 1132, which gives position 3 and mantissa
            // 1, so the byte is 0x31 before the inversion below turns it into 0xCE.
            for (int mask = 0x4000; (lSample & mask) == 0; position--, mask >>= 1);  //根据8 - bits位确定段号(实际为15 - bits位)  
            mPcmuBuffer[i] = (byte) ((sign | position << 4) | (lSample >> (position + 15 - 8 - 4)) & 0x0f);
            mPcmuBuffer[i] ^= 0xffffffff;
        }
	}

	@Override
	public byte[] get() {
		return mPcmuBuffer;
	}

	@Override
	public void stop() {
	}
}
