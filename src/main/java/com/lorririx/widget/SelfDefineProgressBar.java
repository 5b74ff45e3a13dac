/*
 * Draws a countdown dial: a translucent dark disc, a white arc that grows clockwise from twelve
 * o'clock with progress, and the whole seconds still left in the centre. A worker thread feeds
 * progress and delay through setProgress. setProgress stores both in volatile fields and asks for
 * a redraw on the UI thread, and onDraw derives everything else from them.
 */
package com.lorririx.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 延时拍照倒计时: a ring that fills as the delay runs, with the seconds left in its middle.
 */
public class SelfDefineProgressBar extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	/**
	 * volatile because setProgress writes from the countdown thread while onDraw reads on the UI
	 * thread.
	 */
	private volatile int mProgress;
	private volatile int mDelaySec;

	public SelfDefineProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Centre alignment makes the x passed to drawText the middle of the label.
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Called from the countdown thread: progress runs 1..100 over delaySec seconds; the redraw is
	 * posted to the UI thread.
	 */
	public void setProgress(int progress, int delaySec) {
		mProgress = progress;
		mDelaySec = delaySec;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		// The stroke is a twelfth of the side, and the oval is inset by half a stroke so the
		// ring's outer edge touches the view. A 120-pixel view gets a stroke of 10 and an oval
		// from 5 to 115.
		float stroke = size / 12;
		mOval.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
		mPaint.setStyle(Paint.Style.FILL);
		// Half-transparent black behind the ring and text.
		mPaint.setColor(0x80000000);
		canvas.drawOval(mOval, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.WHITE);
		// Starting at -90 degrees puts the arc's start at the top; progress 25 sweeps 90 degrees.
		canvas.drawArc(mOval, -90, mProgress * 360 / 100f, false, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setTextSize(size / 3);
		// The count is rounded up, so it shows the full delay just after the start and reaches 0
		// only at progress 100. With 5 seconds and progress 30, 3.5 becomes 4.
		int left = (int) Math.ceil(mDelaySec * (100 - mProgress) / 100.0);
		// ascent is negative and descent positive, so subtracting their mean centres the digits
		// vertically on size / 2.
		canvas.drawText(String.valueOf(left), size / 2, size / 2 - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
	}
}
