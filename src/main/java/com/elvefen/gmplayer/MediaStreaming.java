/*
 * Playback control contract covering start/stop, screenshots, recording, muting and recent-video
 * info, with a Listener for start, finish and forced stop.
 */
package com.elvefen.gmplayer;

interface MediaStreaming {
	
	public interface Listener {
		void onStartPlaying(int width, int height);
		void onFinishPlaying();
		void onForceStop(int error);
	}
	
	void start();
	void stop();
	
	void screenshot(final boolean writeToSdcard);
	
	void startRecording();
	void stopRecording();
	
	void mute(final boolean isMuting);
	
	public GMPlayer.RecentVideoInfo getRecentVideoInfo();

}
