/*
 * Holds the description of one video track and one audio track as two mutable inner objects. The
 * constructor creates both once, and the getters hand them out, so callers fill their public
 * fields in place. Every field starts at a not-set marker: -1, "" or "none". Encoding names are
 * either derived from a numeric format through MediaEncodingNames or assigned directly.
 * matchSupportedMediaFormat then checks the filled values and logs the reason for each rejection.
 */
package com.elvefen.gmplayer;

public class MediaDescriptor {
	
	/**
	 * Shared sentinel for unset integers; every int *_NOT_SET alias below equals -1, so a test
	 * against any of them is the same test.
	 */
	public final static int INT_VALUE_NOT_SET = -1;
	public final static String STR_VALUE_NOT_SET = "";
	public final static String TRACK_NAME_NOT_SET = "";
	/**
	 * Same text as MediaEncodingNames.ENCODING_NAME_NOT_SET, so equals() treats the two constants
	 * as one value.
	 */
	public final static String ENCODING_NAME_NOT_SET = "none";
	
	public final static int INTERLEAVED_CHANNEL_NOT_SET = INT_VALUE_NOT_SET;
	public final static int MEDIA_FORMAT_NOT_SET = INT_VALUE_NOT_SET;
	public final static int FRAME_RATE_NOT_SET = INT_VALUE_NOT_SET;
	public final static int SAMPLE_RATE_NOT_SET = INT_VALUE_NOT_SET;
	public final static int AUDIO_CHANNEL_NOT_SET = INT_VALUE_NOT_SET;
	/**
	 * Matches case 96 in MediaEncodingNames.getEncondingNameByMediaFormat, which yields "dynamic".
	 */
	public final static int MEDIA_FORMAT_DYNAMIC = 96;
	
	// general media types
	public final static int MEDIA_TYPE_VIDEO = 0;
	public final static int MEDIA_TYPE_AUDIO = 1;
	
	// audio channels
	public final static int AUDIO_CHANNEL_MONO = 1;
	public final static int AUDIO_CHANNEL_STEREO = 2; 
	
	private static final int SAMPLE_RATE_VIDEO_DEAFAULT = 90000;
	private static final int SAMPLE_RATE_AUDIO_PCMU_DEAFAULT = 8000;
	
	private static final String LOG_TAG = "MediaDescriptor";
	
	private VideoDescriptor mVideoDescriptor;
	private AudioDescriptor mAudioDescriptor;
	
	/**
	 * Inner (non-static) class, so an instance can only exist alongside a MediaDescriptor; the
	 * outer constructor builds exactly one.
	 */
	public class VideoDescriptor {
		public int mediaFormat;
		public String trackName;
		public String encodingName;
		public int sampleRate;
		public int frameRate;
		public int interleavedChannel1;
		public int interleavedChannel2;
		/**
		 * sps and pps get no default in the constructor, so they stay null until assigned.
		 */
		public String sps;
		public String pps;
		
		public VideoDescriptor() {
			mediaFormat = MEDIA_FORMAT_NOT_SET;
			trackName = TRACK_NAME_NOT_SET;
			encodingName = ENCODING_NAME_NOT_SET;
			sampleRate = SAMPLE_RATE_NOT_SET;
			frameRate = FRAME_RATE_NOT_SET;
			interleavedChannel1 = INTERLEAVED_CHANNEL_NOT_SET;
			interleavedChannel2 = INTERLEAVED_CHANNEL_NOT_SET;
		}
		
		/**
		 * Maps the format number to a name and always pairs it with the 90000 video default rate,
		 * whatever the format; e.g. format 96 gives "dynamic" at 90000.
		 */
		public void setEncodingParamsByFormat(int format) {
			String encodingName = MediaEncodingNames.getEncondingNameByMediaFormat(format);
			setEncodingParams(encodingName, SAMPLE_RATE_VIDEO_DEAFAULT);
		}
		
		public void setEncodingParams(String encodingName, int sampleRate) {
			this.encodingName = encodingName;
			this.sampleRate = sampleRate;
		}
		
		public boolean matchSupportedMediaFormat() {
			Log.d(LOG_TAG, "check video format");
			
			// unsupported encodings are only reported, never rejected
			boolean isMatched = true;
			
			if (encodingName.equals(MediaEncodingNames.ENCODING_NAME_H264) == true) {
				isMatched = true;
				Log.d(LOG_TAG, "check video format successfully");
			} else {
				Log.w(LOG_TAG, "unsupported encoding name " + encodingName);
			}
			
			return isMatched;
		}
	}
	
	public class AudioDescriptor {
		public int mediaFormat;
		public String trackName;
		public String encodingName;
		public int sampleRate;
		public int audioChannel;
		public int interleavedChannel1;
		public int interleavedChannel2;
		
		// AAC (MPEG4-GENERIC) parameters, as given in the a=fmtp line of the SDP
		public String mode;
		/**
		 * Packed AAC configuration bits; they are decoded into channel, sample rate and object
		 * type only when matchSupportedMediaFormat sees MPEG4-GENERIC.
		 */
		public int config;
		public int objectType;
		public int sizeLength;
		public int indexLength;
		public int indexDeltaLength;
		
		
		public AudioDescriptor() {
			mediaFormat = MEDIA_FORMAT_NOT_SET;
			trackName = TRACK_NAME_NOT_SET;
			encodingName = ENCODING_NAME_NOT_SET;
			sampleRate = SAMPLE_RATE_NOT_SET;
			audioChannel = AUDIO_CHANNEL_NOT_SET;
			interleavedChannel1 = INTERLEAVED_CHANNEL_NOT_SET;
			interleavedChannel2 = INTERLEAVED_CHANNEL_NOT_SET;
			//AAC
			mode = STR_VALUE_NOT_SET;
			config = INT_VALUE_NOT_SET;
			objectType = INT_VALUE_NOT_SET;
			sizeLength = INT_VALUE_NOT_SET;
			indexLength = INT_VALUE_NOT_SET;
			indexDeltaLength = INT_VALUE_NOT_SET;
		}
		
		/**
		 * Only PCMU (format 0) gets the 8000 default; any other format, e.g. 8 giving "PCMA",
		 * stores -1 as the rate, and both paths set the channel to mono through the two-argument
		 * overload.
		 */
		public void setEncodingParamsByFormat(int format) {
			String encodingName = MediaEncodingNames.getEncondingNameByMediaFormat(format);
			int sampleRate; 
			
			if(encodingName.equals(MediaEncodingNames.ENCODING_NAME_PCMU)) {
				sampleRate = SAMPLE_RATE_AUDIO_PCMU_DEAFAULT;
			} else {
				sampleRate = SAMPLE_RATE_NOT_SET;
			}
			
			setEncodingParams(encodingName, sampleRate);
		}
		
		/**
		 * Set encoding parameters for audio.
		 * It also assumes that audio channel is mono (1 channel)
		 * @param encodingName
		 * @param sampleRate
		 */
		public void setEncodingParams(String encodingName, int sampleRate) {			
			setEncodingParams(encodingName, sampleRate, AUDIO_CHANNEL_MONO);
		}
		
		/**
		 * Overwrites all three fields together with no range checks; validation happens only in
		 * matchSupportedMediaFormat.
		 */
		public void setEncodingParams(String encondingName, int sampleRate, int audioChannel) {
			this.encodingName = encondingName;
			this.sampleRate = sampleRate;
			this.audioChannel = audioChannel;
		}
		
		/**
		 * Accepts only PCMU and MPEG4-GENERIC; the checks run in a fixed order, and the first
		 * failure is logged and leaves the result false.
		 */
		public boolean matchSupportedMediaFormat() {
			Log.d(LOG_TAG, "check audio format");
			
			boolean isMatched = false;
			
			if(encodingName.equals(MediaEncodingNames.ENCODING_NAME_PCMU) || encodingName.equals(MediaEncodingNames.ENCODING_NAME_MPEG4_GENERIC)) {
				if(encodingName.equals(MediaEncodingNames.ENCODING_NAME_PCMU)) {
					if(AudioFormat_PCMU.checkSampleRate(sampleRate) == false) {
						Log.w(LOG_TAG, "invalid sample rate " + sampleRate);
					} else if(AudioFormat_PCMU.checkChannel(audioChannel) == false) {
						Log.w(LOG_TAG, "invalid audio channel " + audioChannel);
					} else {
						isMatched = true;
					}
				} else if(encodingName.equals(MediaEncodingNames.ENCODING_NAME_MPEG4_GENERIC)) {
					// Must run before the checks: it replaces audioChannel, sampleRate and
					// objectType with values decoded from config, so anything set earlier for
					// those fields is discarded for AAC.
					parseMPEGConfigAndSetValues();
					if(AudioFormat_MPEG4_GENERIC.checkObjectType(objectType) == false) {
						Log.w(LOG_TAG, "invalid object type " + objectType);
					} else if(AudioFormat_MPEG4_GENERIC.checkSampleRate(sampleRate) == false) {
						Log.w(LOG_TAG, "invalid sample rate " + sampleRate);
					} else if(AudioFormat_MPEG4_GENERIC.checkChannel(audioChannel) == false) {
						Log.w(LOG_TAG, "invalid audio channel " + audioChannel);
					} else if(AudioFormat_MPEG4_GENERIC.checkMode(mode) == false) {
						Log.w(LOG_TAG, "invalid mode " + mode);
					} else if(	sizeLength < 0 || 
								indexLength < 0 || 
								indexDeltaLength < 0) {
						Log.w(LOG_TAG, "invalid size length " + sizeLength);
					} else {
						isMatched = true;
					}
				}
				
				if(isMatched == true) {
					Log.d(LOG_TAG, "check audio format successfully");
				}
			} else {
				Log.w(LOG_TAG, "unsupported encoding name " + encodingName);
			}
			
			return isMatched;
		}
		
		// derives channel count, sample rate and object type from the AAC config bits
		private void parseMPEGConfigAndSetValues() {
			// Reads the channel index from bits 3–6, the sample-rate index from bits 7–10 and the
			// object type from bits 11–15. For example, config 0x1210 gives channel index 2, rate
			// index 4 and object type 2. An unset config of -1 gives 15, 15 and 31, because the
			// masks keep only the low bits after the shift.
			audioChannel = AudioFormat_MPEG4_GENERIC.getChannelByConfig((config >>> 3) & 0x000F);
			sampleRate = AudioFormat_MPEG4_GENERIC.getSampleRateByConfig((config >>> 7) & 0x000F);
			objectType = (config >>> 11) & 0x001F;
		}
	}
	
	/**
	 * Builds both parts eagerly, so getVideo and getAudio never return null.
	 */
	public MediaDescriptor() {
		mVideoDescriptor = new VideoDescriptor();
		mAudioDescriptor = new AudioDescriptor();
	}
	
	/**
	 * Returns the live object, not a copy; edits through it change this descriptor.
	 */
	public VideoDescriptor getVideo() {
		return mVideoDescriptor;
	}
	
	public AudioDescriptor getAudio() {
		return mAudioDescriptor;
	}
}
