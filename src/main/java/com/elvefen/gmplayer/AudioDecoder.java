/*
 * Factory that picks a decoder by the descriptor's exact encoding name, PCMU or MPEG4-GENERIC, and
 * returns null for any other name.
 */
package com.elvefen.gmplayer;

public abstract class AudioDecoder {
	public static AudioDecoder getInstance(MediaDescriptor.AudioDescriptor audio) {
		AudioDecoder decoder = null;
		if (audio.encodingName.equals("PCMU")) {
			decoder = new AudioDecoder_PCMU();
		} else if (audio.encodingName.equals("MPEG4-GENERIC")) {
			decoder = new AudioDecoder_MPEG4_GENERIC(audio);
		}
		return decoder;
	}
	
	public abstract void init();
	public abstract short[] decode(byte[] PCMUAudio);
	public abstract void stop();
}
