package com.elvefen.gmplayer;

/**
 * H.264 RTP payload types of RFC 6184 (the NAL unit type field of the first payload byte): 1-23
 * are single NAL unit packets, 24 the first aggregation type and 28 a fragmentation unit.
 */
class PacketizationMode {
	static final int STAP_A = 24;
	static final int FU_A = 28;
}
