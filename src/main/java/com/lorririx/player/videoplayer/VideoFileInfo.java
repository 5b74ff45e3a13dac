package com.lorririx.player.videoplayer;

/**
 * VideoPlayerActivity's name for {@link com.lorririx.player.VideoFileInfo}.
 */
public class VideoFileInfo extends com.lorririx.player.VideoFileInfo {
	private static final long serialVersionUID = 1L;
}
