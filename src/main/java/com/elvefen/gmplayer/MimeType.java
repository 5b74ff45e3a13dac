/*
 * MIME strings joined from type and subtype with a slash, e.g. "video/avc".
 */
package com.elvefen.gmplayer;

public class MimeType {
	public final static String VIDEO = "video";
	public final static String AUDIO = "audio";
	
	public final static String VIDEO_H264 = VIDEO + '/' + "avc";
	public final static String AUDIO_PCMU = AUDIO + '/' + "g711-mlaw";
}
