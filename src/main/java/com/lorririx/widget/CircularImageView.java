/*
 * Clips an ImageView's drawing to a centred circle. The scale type is forced so the picture covers
 * the whole view before the clip cuts it.
 */
package com.lorririx.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像: an ImageView whose picture is cropped to the largest circle that fits the view.
 */
public class CircularImageView extends ImageView {
	private final Path mClip = new Path();

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// CENTER_CROP fills the view on both axes, so the circle is always covered by the picture.
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is reused but rebuilt on every draw, so it follows any change in the view's
		// size.
		mClip.reset();
		// The radius is half the smaller side: a 200×120 view gets a circle of radius 60 centred
		// at (100, 60).
		mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
				Path.Direction.CW);
		// save and restore limit the clip to this view's own drawing.
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
	}
}
