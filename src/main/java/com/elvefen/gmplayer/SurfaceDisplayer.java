/*
 * Draws raw RGB_565 pixel buffers onto a Surface from a dedicated HandlerThread. Callers post
 * frames with display and size changes with updateResolution, and both become messages handled in
 * order on that thread, so the bitmap is only replaced or drawn there. A frame is dropped rather
 * than queued when an earlier one is still waiting. stop ends the thread.
 */
package com.elvefen.gmplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Maintains bitmap and renders the decoded image pixels onto the surface.
 */
class SurfaceDisplayer {
	private static final String LOG_TAG = "SurfaceDisplayer";

	private static final int MESSAGE_DISPLAY = 0;
	private static final int MESSAGE_UPDATE_RESOLUTION = 1;

	private HandlerThread mThread;
	private Handler mHandler;

	private Surface mSurface;
	private Bitmap mBitmap;

	/**
	 * The bitmap starts at width by height in RGB_565, which uses two bytes per pixel, so a
	 * 640x480 frame buffer must hold 614400 bytes.
	 */
	public SurfaceDisplayer(int width, int height, Surface surface) {
		mSurface = surface;
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		mThread = new HandlerThread("SurfaceDisplayer");
		mThread.start();
		
		mHandler = new Handler(mThread.getLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_DISPLAY:
					ByteBuffer pixel = (ByteBuffer) msg.obj;
					_display(pixel);
					break;

				case MESSAGE_UPDATE_RESOLUTION:
					_updateResolution(msg.arg1, msg.arg2);
					break;
				}
			}
		};
	}

	public boolean display(ByteBuffer imagePixel) {
		boolean displayed = false;
		
		// Only one display message may be pending at a time; if the drawing thread is behind, this
		// frame is skipped and false is returned.
		if (!mHandler.hasMessages(MESSAGE_DISPLAY)) {
			Message msg = Message.obtain();
			msg.what = MESSAGE_DISPLAY;
			msg.obj = imagePixel;
			mHandler.sendMessage(msg);
			displayed = true;
		}
		
		return displayed;
	}

	public void updateResolution(int width, int height) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_UPDATE_RESOLUTION;
		msg.arg1 = width;
		msg.arg2 = height;
		mHandler.sendMessage(msg);
	}

	public void stop() {
		mThread.quit();
	}

	private void _display(ByteBuffer imagePixel) {
		Canvas canvas = null;
		try {
			mBitmap.copyPixelsFromBuffer(imagePixel);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Incorrect bitmap size!");
			return;
		}

		try {
			canvas = mSurface.lockCanvas(null);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Surface.OutOfResourcesException e) {
			e.printStackTrace();
		}

		if (canvas != null) { // canvas == null : surface has destroyed.
			// The bitmap is stretched over the whole canvas, so a frame whose aspect ratio differs
			// from the surface is distorted rather than letterboxed.
			RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			canvas.drawBitmap(mBitmap, null, rect, null);

			try {
				mSurface.unlockCanvasAndPost(canvas);
			}
			catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		// collect trash
		System.gc();
	}

	private void _updateResolution(int width, int height) {
		mBitmap.recycle();
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	}

}
