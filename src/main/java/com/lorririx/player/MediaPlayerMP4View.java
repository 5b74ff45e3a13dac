/*
 * A MediaPlayerView that takes its display mode from GL2JNIActivity's shared array on every frame.
 * drag() only adds to diffx and diffy; onFrame hands the base view the part of those offsets it
 * has not yet applied.
 */
package com.lorririx.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;

import com.lorririx.player.videoplayer.MediaPlayerView;

/**
 * GL2JNIActivity's 360° view of a MediaPlayer's video. It draws with the parameters the activity
 * keeps in {@link GL2JNIActivity#m_Distances} (index 2: 2 for double screen; index 9: 1 for flat),
 * turned by the drag offsets {@link #diffx}/{@link #diffy} in pixels (0, 0 is the start view).
 * Messages go to this view's own {@link #m_handleui}.
 */
public class MediaPlayerMP4View extends MediaPlayerView {
	public Handler m_handleui;
	public float diffx, diffy;
	/**
	 * The offsets already passed to the base drag(); their difference from diffx/diffy is what is
	 * still to apply.
	 */
	private float mShownX, mShownY;

	public MediaPlayerMP4View(Context context, AttributeSet attrs, MediaPlayer player) {
		super(context, attrs, player);
	}

	@Override
	protected Handler uiHandler() {
		return m_handleui;
	}

	@Override
	protected void drag(float dx, float dy) {
		diffx += dx;
		diffy += dy;
	}

	@Override
	protected void onFrame() {
		float[] d = GL2JNIActivity.m_Distances;
		if (d[9] == 1f)
			dispRect();
		else
			dispSphere();
		setDoubleScreen(d[2] == 2f);
		// Read once, so the delta sent and the value recorded match. For example, diffx 30 with 10
		// already shown passes 20 and records 30.
		float x = diffx, y = diffy;
		super.drag(x - mShownX, y - mShownY);
		mShownX = x;
		mShownY = y;
	}
}
