/*
 * Constant encoding-name strings, plus a lookup that turns a numeric media format into one of them
 * and falls back to "undefined" for any number not listed.
 */
package com.elvefen.gmplayer;

/**
 * Encoding names of RTP payload formats.
 *
 */
public class MediaEncodingNames {
	
	/**
	 * Returned for format 96, the same number as MediaDescriptor.MEDIA_FORMAT_DYNAMIC.
	 */
	public final static String ENCODING_NAME_DYNAMIC = "dynamic";
	
	/**
	 * For unknown format 
	 */
	public final static String ENCODING_NAME_NOT_SET = "none";
	/**
	 * Returned by the switch default and by the MIME mapping for unrecognised input; it compares
	 * unequal to "none".
	 */
	public final static String ENCODING_NAME_UNDEFINED = "undefined";
	
	public final static String ENCODING_NAME_PCMU = "PCMU";
	public final static String ENCODING_NAME_1016 = "1016";
	public final static String ENCODING_NAME_G721 = "G721";
	public final static String ENCODING_NAME_GSM = "GSM";
	public final static String ENCODING_NAME_DVI4 = "DVI4";
	public final static String ENCODING_NAME_LPC = "LPC";
	public final static String ENCODING_NAME_PCMA = "PCMA";
	public final static String ENCODING_NAME_G722 = "G722";
	public final static String ENCODING_NAME_L16 = "L16";
	public final static String ENCODING_NAME_MPA = "MPA";
	public final static String ENCODING_NAME_G728 = "G728";
	public final static String ENCODING_NAME_CELB = "CelB";
	public final static String ENCODING_NAME_JPEG = "JPEG";
	public final static String ENCODING_NAME_NV = "nv";
	public final static String ENCODING_NAME_H261 = "H261";
	public final static String ENCODING_NAME_MPV = "MPV";
	public final static String ENCODING_NAME_MP2T = "MP2T";
	
	public final static String ENCODING_NAME_H264 = "H264";
	
	public final static String ENCODING_NAME_MPEG4_GENERIC = "MPEG4-GENERIC";
	
	
	/**
	 * Never returns null, since each case and the default assign a name. Numbers absent from the
	 * switch, such as 4, 12, 13 or the not-set marker -1, all reach the default and give
	 * "undefined".
	 */
	public static String getEncondingNameByMediaFormat(int format) {
		String encoding;
		
		switch(format) {
		case 0:
			encoding = ENCODING_NAME_PCMU;
			break;
		case 1:
			encoding = ENCODING_NAME_1016;
			break;
		case 2:
			encoding = ENCODING_NAME_G721;
			break;
		case 3:
			encoding = ENCODING_NAME_GSM;
			break;
		// 5 and 6 both map to DVI4, and 10 and 11 both map to L16, so a name cannot be turned back
		// into one format number.
		case 5:
			encoding = ENCODING_NAME_DVI4;
			break;
		case 6:
			encoding = ENCODING_NAME_DVI4;
			break;
		case 7:
			encoding = ENCODING_NAME_LPC;
			break;
		case 8:
			encoding = ENCODING_NAME_PCMA;
			break;
		case 9:
			encoding = ENCODING_NAME_G722;
			break;
		case 10:
			encoding = ENCODING_NAME_L16;
			break;
		case 11:
			encoding = ENCODING_NAME_L16;
			break;
		case 14:
			encoding = ENCODING_NAME_MPA;
			break;
		case 15:
			encoding = ENCODING_NAME_G728;
			break;
		case 25:
			encoding = ENCODING_NAME_CELB;
			break;
		case 26:
			encoding = ENCODING_NAME_JPEG;
			break;
		case 28:
			encoding = ENCODING_NAME_NV;
			break;
		case 31:
			encoding = ENCODING_NAME_H261;
			break;
		case 32:
			encoding = ENCODING_NAME_MPV;
			break;
		case 33:
			encoding = ENCODING_NAME_MP2T;
			break;
		case 96:
			encoding = ENCODING_NAME_DYNAMIC;
			break;
		default:
			encoding = ENCODING_NAME_UNDEFINED;
			break;
		}
		
		return encoding;
	}
}
