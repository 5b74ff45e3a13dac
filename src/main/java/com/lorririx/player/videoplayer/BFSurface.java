package com.lorririx.player.videoplayer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The GL view of the still players, inflated from their layouts: it shows a picture through the
 * SquareRender its screen sets on it.
 */
public class BFSurface extends GLSurfaceView {

	public BFSurface(Context context) {
		super(context);
	}

	public BFSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
