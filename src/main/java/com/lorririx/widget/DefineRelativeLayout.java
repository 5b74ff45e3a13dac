/*
 * Adds nothing to RelativeLayout beyond the constructor needed to inflate it from XML.
 */
package com.lorririx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The live screen's surface holder: a RelativeLayout that the player view is added to at run time
 * with addView(View, width, height).
 */
public class DefineRelativeLayout extends RelativeLayout {

	/**
	 * This two-argument form is the one the layout inflater calls.
	 */
	public DefineRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
