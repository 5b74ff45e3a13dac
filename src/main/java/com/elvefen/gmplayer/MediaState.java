package com.elvefen.gmplayer;

/**
 * Single flag read and written without locking.
 */
class MediaState {
	//not thread safe
	boolean endOfMedia;
	
	public MediaState() {
		endOfMedia = false;
	}
}
