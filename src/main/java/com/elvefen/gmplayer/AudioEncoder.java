/*
 * Factory that returns a PCMU encoder for "PCMU" and null otherwise; callers put samples, get the
 * bytes, then stop.
 */
package com.elvefen.gmplayer;

public abstract class AudioEncoder {
	public static AudioEncoder getInstance(String codec) {
		AudioEncoder encoder = null;
		if (codec.equals("PCMU")) {
			encoder = new AudioEncoder_PCMU();
		}
		return encoder;
	}
	
	public abstract void put(short[] lpcmBuffer);
	public abstract byte[] get();
	public abstract void stop();
}
