/*
 * A full-screen activity that draws the picture through SquareRender on a GL ES 2.0 BFSurface and
 * turns the view on one-finger moves.
 */
package com.lorririx.player.imageplayer;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.lorririx.magiceye.R;
import com.lorririx.player.videoplayer.BFSurface;

/**
 * Shows the 360° picture of the "imagepath" extra (a file path or an http URL) on a sphere; a
 * drag turns it.
 */
public class ImagePlayerActivity extends Activity {
	private SquareRender mRender;
	private float mPrevX, mPrevY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_img_player);
		BFSurface view = (BFSurface) findViewById(R.id.img_player);
		// Must come before setRenderer, because GLSurfaceView fixes the context version once the
		// renderer is set.
		view.setEGLContextClientVersion(2);
		mRender = new SquareRender(true, getApplicationContext(), getIntent().getStringExtra("imagepath"));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Seeds the size from the display; onSurfaceChanged later replaces it with the view's real
		// size.
		mRender.setScreen(dm.widthPixels, dm.heightPixels);
		view.setRenderer(mRender);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Vertical moves change pitch and horizontal moves change yaw, at -0.1° per pixel;
		// dragging 50 px right turns yaw by -5°. Moves with more than one finger are ignored.
		if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1)
			mRender.setDelta(-0.1f * (event.getY() - mPrevY), -0.1f * (event.getX() - mPrevX));
		// Updated on every event, including DOWN, so the first MOVE is measured from where the
		// finger landed.
		mPrevX = event.getX();
		mPrevY = event.getY();
		return true;
	}
}
