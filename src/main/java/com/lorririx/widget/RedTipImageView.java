/*
 * Draws an ImageView and, when the layout attribute asks for it, a red dot over its top-right
 * corner. The attribute is read once at inflation and the field is final, so the dot cannot be
 * switched later from code.
 */
package com.lorririx.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorririx.magiceye.R;

/**
 * An ImageView with a red tip dot at its top right corner; the layout attribute
 * redTipsVisibility (visible / invisible / gone, default gone) shows or hides the dot.
 */
public class RedTipImageView extends ImageView {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mTipsVisibility;

	public RedTipImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RedTipImageView);
		// The value is compared with View.VISIBLE in onDraw, so only that value draws. Invisible
		// and gone both draw nothing, and GONE is used when the attribute is absent.
		mTipsVisibility = a.getInt(R.styleable.RedTipImageView_redTipsVisibility, GONE);
		// recycle hands the TypedArray back to the framework, so it must not be read after this
		// line.
		a.recycle();
		mPaint.setColor(Color.RED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The picture is drawn first so the dot paints over it.
		super.onDraw(canvas);
		if (mTipsVisibility == VISIBLE) {
			// The radius is an eighth of the smaller side, and the dot touches the top and right
			// edges: a 96-pixel square gets r = 12 centred at (84, 12).
			float r = Math.min(getWidth(), getHeight()) / 8f;
			canvas.drawCircle(getWidth() - r, r, r, mPaint);
		}
	}
}
