/*
 * Factory that chooses an RTP payload parser by exact encoding name, PCMU or MPEG4-GENERIC, and
 * returns null otherwise. Each parser turns one packet into audio units, using a loss flag and an
 * extra delay in milliseconds.
 */
package com.elvefen.gmplayer;

abstract class AudioHandler {
	public static AudioHandler getInstance(MediaDescriptor.AudioDescriptor descriptor, int time) {
		AudioHandler handler = null;
		
		if (descriptor.encodingName.equals("PCMU")) {
			handler = new AudioHandler_PCMU(descriptor, time);
			
		} else if (descriptor.encodingName.equals("MPEG4-GENERIC")) {
			handler = new AudioHandler_MPEG4_GENERIC(descriptor, time);
		}
		
		return handler;
	}
	
	public abstract AudioUnit[] extract(RtpPacket packet, boolean isDataLost);
}
