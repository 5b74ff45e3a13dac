/*
 * Builds a MediaDescriptor from extractor track info by translating MIME types into encoding
 * names; either track may be null and then keeps its not-set defaults.
 */
package com.elvefen.gmplayer;

class MediaDescriptorUtil {
	
	static MediaDescriptor createFromTrackInfo(AVIExtractor.TrackInfo videoTrackInfo, AVIExtractor.TrackInfo audioTrackInfo) {
		MediaDescriptor descriptor = new MediaDescriptor();
		MediaDescriptor.VideoDescriptor video = descriptor.getVideo();
		MediaDescriptor.AudioDescriptor audio = descriptor.getAudio();
		
		if(videoTrackInfo != null) {
			// Video takes only the encoding name; its sample rate and other fields stay at -1.
			video.encodingName = getEncodingNameByMime(videoTrackInfo.mime);
		}
		
		if(audioTrackInfo != null) {
			audio.encodingName = getEncodingNameByMime(audioTrackInfo.mime);
			audio.sampleRate = audioTrackInfo.sampleRate;
			audio.audioChannel = audioTrackInfo.channelCount;
		}
		
		return descriptor;
	}
	
	private static String getEncodingNameByMime(String mime) {
		String encodingName;
		
		// "video/avc" gives "H264", "audio/g711-mlaw" gives "PCMU", any other string "undefined"
		// and null "none".
		if (mime == null) {
			//mime is null in some cases
			encodingName = MediaDescriptor.ENCODING_NAME_NOT_SET;
		} else if (mime.equals(MimeType.VIDEO_H264)) {
			encodingName = MediaEncodingNames.ENCODING_NAME_H264;
		} else if (mime.equals(MimeType.AUDIO_PCMU)) {
			encodingName = MediaEncodingNames.ENCODING_NAME_PCMU;
		} else {
			encodingName = MediaEncodingNames.ENCODING_NAME_UNDEFINED;
		}
		
		return encodingName;
	}
}
