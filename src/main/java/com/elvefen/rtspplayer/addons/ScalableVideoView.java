/*
 * Lets the user zoom and pan a TextureView by touch. A tap with little movement calls the
 * single-click listener, a one-finger drag pans, and a two-finger pinch zooms between 1x and 8x.
 * onTouch switches a mode field between these gestures and records start values when a gesture
 * begins. doPan or doZoom computes the new scale and offsets from those start values, and
 * transform() applies them as one matrix.
 */
package com.elvefen.rtspplayer.addons;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

public class ScalableVideoView extends TextureView  implements View.OnTouchListener {
	private static final int CLICK = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int NONE = 3;

	/**
	 * Pixel distances: a finger must move at least DIST_PAN before a tap becomes a drag, and two
	 * fingers closer than DIST_ZOOM never zoom.
	 */
	private static final int DIST_PAN = 5;
	private static final int DIST_ZOOM = 10;

	// use linear system for parameter transform

	// store start values when pan/zoom action start, for calculate next values
	private Point mPanStartPoint = new Point();
	private Point mZoomMidPoint = new Point();
	private PointF mZoomMidPointRate = new PointF();
	/**
	 * Only the zoom division reads this, and that runs only after a pointer-down has set it to at
	 * least DIST_ZOOM, so it is never zero there.
	 */
	private int mZoomStartDist = 1;
	private float mZoomStartScale = 1;

	// store current values, the offset is based on the scaled image
	private float mScale = 1;
	/**
	 * Offsets are in pixels of the scaled content and stay between 0 and (scale - 1) times the
	 * view size; with width 1000 and scale 2, mXOffset lies between 0 and 1000.
	 */
	private int mPanStartXOffset = 0, mPanStartYOffset = 0;
	private int mXOffset = 0, mYOffset = 0;

	private int mode = NONE;

	private OnSingleClickListener mListner;

	public interface OnSingleClickListener {
		public void onSingleClick();
	}

	public ScalableVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOnTouchListener(this);
	}

	public void setOnSingleClickListener(OnSingleClickListener listner) {
		this.mListner = listner;
	}

	public void resetScale() {
		mZoomStartScale = 1;
		mScale = 1;

		mPanStartXOffset = mPanStartYOffset = 0;
		mXOffset = mYOffset = 0;

		transform();
	}

	private void transform() {
		// perform transform
		Matrix tmp = new Matrix();
		// Maps each point p to scale * p - offset, so offset (0, 0) shows the top-left corner of
		// the content.
		tmp.setValues(new float[] { mScale, 0, -mXOffset, 0, mScale, -mYOffset, 0, 0, 1 });
		setTransform(tmp);

		invalidate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initPanInfo(v, event);
			mode = CLICK;
			break;

		case MotionEvent.ACTION_UP:
			if (mode == CLICK) {
				Log.i("ScalableVideoView", "mode = onTouchDetect");
				if(mListner != null) { 
					mListner.onSingleClick();
				}
			}
			mode = NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == CLICK) {
				int dist = distance(mPanStartPoint.x, mPanStartPoint.y, event.getRawX(), event.getRawY());
				if (dist < DIST_PAN) {
					break;
				}

				mode = DRAG;
			}

			if (mode == DRAG) {
				// Raw screen coordinates measure the move from the touch-down point; the offset is
				// the start offset minus this delta, so the content follows the finger.
				int x = (int) event.getRawX() - mPanStartPoint.x;
				int y = (int) event.getRawY() - mPanStartPoint.y;
				doPan(x, y);
			}
			else if (mode == ZOOM) {
				int dist = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
				if (dist >= DIST_ZOOM) {
					float scale = (float) dist / mZoomStartDist;
					doZoom(scale);
				}
			}

			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			mZoomStartDist = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
			if (mZoomStartDist < DIST_ZOOM) {
				mode = NONE;
				break;
			}
			else {
				mode = ZOOM;

				initZoomInfo(v, event);
			}

			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Lifting either finger ends the gesture, and the remaining finger does not pan until
			// a new touch-down.
			mode = NONE;

			break;

		default:
			break;
		}
		return true;
	}

	private int distance(float x1, float y1, float x2, float y2) {
		float x = x1 - x2;
		float y = y1 - y2;
		return (int) Math.sqrt(x * x + y * y);
	}

	private void initZoomInfo(View v, MotionEvent event) {
		mZoomMidPoint.set((int) ((event.getX(0) + event.getX(1)) / 2), (int) ((event.getY(0) + event.getY(1)) / 2));
		// The midpoint is stored as a fraction of the scaled content. With width 1000, scale 1,
		// offset 0 and midpoint x 500 the rate is 0.5; doZoom at scale 2 then sets the offset to
		// 0.5 * 2 * 1000 - 500 = 500, so that point stays under the fingers.
		mZoomMidPointRate.set((mZoomMidPoint.x + mXOffset) / (getWidth() * mScale), (mZoomMidPoint.y + mYOffset) / (getHeight() * mScale));

		mZoomStartScale = mScale;
	}

	private void initPanInfo(View v, MotionEvent event) {
		mPanStartPoint.set((int) event.getRawX(), (int) event.getRawY());

		mPanStartXOffset = mXOffset;
		mPanStartYOffset = mYOffset;
	}

	private void doZoom(float scale) {
		float SCALE_MAX = 8;

		// update scale
		mScale = mZoomStartScale * scale;
		// Clamping scale to 1 through 8 means zooming out never shows less than the full view.
		if (mScale < 1) {
			mScale = 1;
		}
		else if (mScale > SCALE_MAX) {
			mScale = SCALE_MAX;
		}

		// update offset
		mXOffset = (int)(mZoomMidPointRate.x * mScale *getWidth() - mZoomMidPoint.x);
		mYOffset = (int) (mZoomMidPointRate.y * mScale * getHeight() - mZoomMidPoint.y);
		// protect
		if (mXOffset < 0) {
			mXOffset = 0;
		}
		else if (mXOffset > (mScale - 1) * getWidth()) {
			mXOffset = (int)((mScale - 1) * getWidth());
		}
		if (mYOffset < 0) {
			mYOffset = 0;
		}
		else if (mYOffset > (mScale - 1) * getHeight()) {
			mYOffset = (int)((mScale - 1) * getHeight());
		}

		transform();
	}

	private void doPan(int x, int y) {
		mXOffset = mPanStartXOffset - x;
		mYOffset = mPanStartYOffset - y;
		// protect
		if (mXOffset < 0) {
			mXOffset = 0;
		}
		else if (mXOffset > (mScale - 1) * getWidth()) {
			mXOffset = (int)((mScale - 1) * getWidth());
		}
		if (mYOffset < 0) {
			mYOffset = 0;
		}
		else if (mYOffset > (mScale - 1) * getHeight()) {
			mYOffset = (int)((mScale - 1) * getHeight());
		}

		transform();
	}


	private static final String TAG = "ScalableVideoView";
}
