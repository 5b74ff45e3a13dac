/*
 * Splits SDP text into non-empty lines and feeds each to parseLine in order, filling one
 * MediaDescriptor held by the instance. An "m=" line picks the section (video, audio or neither)
 * that later attribute lines apply to and records its first payload type. Static types set
 * encoding parameters at once; dynamic ones are remembered so that a=rtpmap and a=fmtp lines with
 * the same type in the same section can fill them in. Attribute lines before any m= line are
 * ignored, and malformed lines are logged and skipped rather than ending the parse.
 */
package com.elvefen.gmplayer;

import java.util.ArrayList;

class SDPparser {

	private static final String LOG_TAG = "SDPparser";

	private static final int DESCRIPTOR_VIDEO = 0;
	private static final int DESCRIPTOR_AUDIO = 1;
	private static final int DESCRIPTOR_NONE = -1;
	
	/**
	 * Section that attribute lines currently apply to; it stays DESCRIPTOR_NONE until the first m=
	 * line, so a= lines above it change nothing.
	 */
	int mCurrentDescriptor = DESCRIPTOR_NONE;
	
	MediaDescriptor mMediaDescriptor = new MediaDescriptor();
	
	// payload types >= 96 are dynamic and described by a=rtpmap / a=fmtp
	int mDynamicVideoFormat = -1;
	int mDynamicAudioFormat = -1;
	
	/**
	 * Returns the same mMediaDescriptor object on each call, and the section and dynamic-format
	 * fields are not reset, so a second call on one instance adds to the earlier result.
	 */
	public MediaDescriptor parse(String descriptor) {
		
		ArrayList<String> lineOfDescriptor = new ArrayList<String>();
		
		// lines may be separated by \r, \n or both
		String[] subDescriptor = descriptor.split("\r");
		for (int i=0; i<subDescriptor.length; i++) {
			// Splitting "a\r\nb" on \r gives "a" and "\nb"; the second piece splits on \n into ""
			// and "b", and the empty strings are dropped here and below.
			if (subDescriptor[i].length() > 0) {
				String[] subSubDescriptor = subDescriptor[i].split("\n");
				for (int j=0; j<subSubDescriptor.length; j++) {
					if (subSubDescriptor[j].length() > 0) {
						lineOfDescriptor.add(subSubDescriptor[j]);
					}
				}
			}
		}

		for (int i=0; i<lineOfDescriptor.size(); i++) {
			parseLine(lineOfDescriptor.get(i));
		}

		return mMediaDescriptor;
	}
	
	private void parseLine(String line) {
		
		if (line.startsWith("m=")) {

			// "m=video 0 RTP/AVP 96" gives four tokens, and media[3] is the first listed payload
			// type; any further types on the line are ignored.
			String[] media = line.split(" ");

			if (media.length >= 4) {
				if (media[0].equals("m=video")) {
					mCurrentDescriptor = DESCRIPTOR_VIDEO;
				} else if (media[0].equals("m=audio")) {
					mCurrentDescriptor = DESCRIPTOR_AUDIO;
				} else {
					// Other media kinds switch to NONE so that their attribute lines cannot
					// overwrite the video or audio entries.
					mCurrentDescriptor = DESCRIPTOR_NONE;
				}
				
				try {
					// The section has already been switched above, so if this parse fails the
					// following attributes still go to this section, with no payload type recorded
					// for it.
					int mediaFormat = Integer.parseInt(media[3]);

					if (mCurrentDescriptor == DESCRIPTOR_VIDEO) {
						mMediaDescriptor.getVideo().mediaFormat = mediaFormat;
						
						if (mediaFormat < MediaDescriptor.MEDIA_FORMAT_DYNAMIC) {
							mMediaDescriptor.getVideo().setEncodingParamsByFormat(mediaFormat);
						} else {
							mDynamicVideoFormat = mediaFormat;
						}
					} else if (mCurrentDescriptor == DESCRIPTOR_AUDIO) {
						mMediaDescriptor.getAudio().mediaFormat = mediaFormat;

						if (mediaFormat < MediaDescriptor.MEDIA_FORMAT_DYNAMIC) {
							mMediaDescriptor.getAudio().setEncodingParamsByFormat(mediaFormat);
						} else {
							mDynamicAudioFormat = mediaFormat;
						}
					}
				} catch (NumberFormatException e) {
					Log.e(LOG_TAG, "parse SDP failed : \"m=\"");
				}
			} else {
				Log.e(LOG_TAG, "parse SDP failed : \"m=\"");
			}
		} else if (line.startsWith("a=control:")) {
			// The whole remainder is kept as it stands, so "a=control:trackID=1" stores
			// "trackID=1"; a bare "a=control:" is logged as a failure.
			if (line.length() > "a=control:".length()) {
				String trackName = line.substring("a=control:".length());
	
				if (mCurrentDescriptor == DESCRIPTOR_VIDEO) {
					mMediaDescriptor.getVideo().trackName = trackName;
				} else if (mCurrentDescriptor == DESCRIPTOR_AUDIO) {
					mMediaDescriptor.getAudio().trackName = trackName;
				}
			} else {
				Log.e(LOG_TAG, "parse SDP failed : \"a=control:\"");
			}
		} else if (line.startsWith("a=rtpmap:")) {

			try {
				// "a=rtpmap:96 H264/90000" gives type 96 and fields ["H264", "90000"]; a line with
				// no space makes indexOf return -1, so substring throws and the catch logs it.
				int rtpPayloadType = Integer.parseInt(line.substring("a=rtpmap:".length(), line.indexOf(" ")));
				String[] mediaParameters = line.substring(line.indexOf(" ") + 1).split("/");
				
				// Applied only when the line sits in the matching section and names the payload
				// type recorded from its m= line; rtpmap lines for other types are ignored.
				if (mCurrentDescriptor == DESCRIPTOR_VIDEO && rtpPayloadType == mDynamicVideoFormat) {
					if (mediaParameters.length >= 2) {
						mMediaDescriptor.getVideo().setEncodingParams(mediaParameters[0], Integer.parseInt(mediaParameters[1]));
					}
				} else if (mCurrentDescriptor == DESCRIPTOR_AUDIO && rtpPayloadType == mDynamicAudioFormat) {				
					// Audio may carry a third slash-separated field, and all three are passed in
					// order; with fewer than two fields nothing is set.
					if (mediaParameters.length >= 3) {
						mMediaDescriptor.getAudio().setEncodingParams(mediaParameters[0], Integer.parseInt(mediaParameters[1]), Integer.parseInt(mediaParameters[2]));
					} else if (mediaParameters.length == 2) {
						mMediaDescriptor.getAudio().setEncodingParams(mediaParameters[0], Integer.parseInt(mediaParameters[1]));
					}
				}
			} catch (IndexOutOfBoundsException | NumberFormatException e) {
				Log.e(LOG_TAG, "parse SDP failed : \"a=rtpmap:\"");
			}
		} else if (line.startsWith("a=fmtp:")) {
			
			try {
				int rtpPayloadType = Integer.parseInt(line.substring("a=fmtp:".length(), line.indexOf(" ")));
				// Parameters are split on ";" with surrounding spaces dropped, so "; mode=..."
				// still matches; names are compared without regard to case.
				String[] parameters = line.substring(line.indexOf(" ") + 1).split("\\s*;\\s*");
				
				if (mCurrentDescriptor == DESCRIPTOR_VIDEO && rtpPayloadType == mDynamicVideoFormat) {
					; // video parameters are not used
				} else if (mCurrentDescriptor == DESCRIPTOR_AUDIO && rtpPayloadType == mDynamicAudioFormat) {
					if (parameters != null) {
						for (int i=0; i<parameters.length; i++) {
							if (startsWithIgnoreCase(parameters[i], "mode=")) {
								mMediaDescriptor.getAudio().mode = parameters[i].substring("mode=".length());
							} else if (startsWithIgnoreCase(parameters[i], "config=")) {
								// config is read as hexadecimal, so "config=1210" stores 4624; a
								// parse failure here abandons the rest of the line, while values
								// set earlier on it stay.
								mMediaDescriptor.getAudio().config = Integer.parseInt(parameters[i].substring("config=".length()), 16);
							} else if (startsWithIgnoreCase(parameters[i], "sizelength=")) {
								mMediaDescriptor.getAudio().sizeLength = Integer.parseInt(parameters[i].substring("sizelength=".length()));
							} else if (startsWithIgnoreCase(parameters[i], "indexlength=")) {
								mMediaDescriptor.getAudio().indexLength = Integer.parseInt(parameters[i].substring("indexlength=".length()));
							} else if (startsWithIgnoreCase(parameters[i], "indexdeltalength=")) {
								mMediaDescriptor.getAudio().indexDeltaLength = Integer.parseInt(parameters[i].substring("indexdeltalength=".length()));
							}
						}
					}
				}
			} catch (IndexOutOfBoundsException | NumberFormatException e) {
				Log.e(LOG_TAG, "parse SDP failed : \"a=fmtp:\"");
			}
		} else if (line.startsWith("a=framerate:")) {
			// A bare "a=framerate:" is skipped without logging.
			if (line.length() > "a=framerate:".length()) {
				try {
					// Fractional rates are truncated, so "29.97" becomes 29; a non-numeric value
					// throws NumberFormatException, which is caught and logged.
					int frameRate = (int) Float.parseFloat(line.substring("a=framerate:".length()));
	
					// Frame rates outside the video section are parsed but discarded.
					if (mCurrentDescriptor == DESCRIPTOR_VIDEO) {
						mMediaDescriptor.getVideo().frameRate = frameRate;
					}
				} catch (IndexOutOfBoundsException | NumberFormatException e) {
					Log.e(LOG_TAG, "parse SDP failed : \"a=framerate:\"");
				}
			}
		}
	}

	/**
	 * regionMatches returns false when s is shorter than prefix, so short parameters fail the test
	 * instead of throwing.
	 */
	private static boolean startsWithIgnoreCase(String s, String prefix) {
		return s.regionMatches(true, 0, prefix, 0, prefix.length());
	}
	
}
