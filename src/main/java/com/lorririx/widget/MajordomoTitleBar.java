/*
 * Inflates a title bar holding a navigation area, an arrow image, an add image and a refresh image
 * into itself. Clicks on all four go to a single listener from the caller; the bar has no title or
 * visibility setters.
 */
package com.lorririx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorririx.magiceye.R;

public class MajordomoTitleBar extends LinearLayout {
	private ImageView titleArrow;
	private ImageView add;
	private ImageView refresh;
	private LinearLayout navigation;
	
	public MajordomoTitleBar(Context context) {
		super(context);
		findViewByIds();
	}

	public MajordomoTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		findViewByIds();
	}

	@SuppressWarnings("static-access")
	private void findViewByIds() {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// Because attachToRoot is true, the returned group is this bar, so the lookups search its
		// own newly added children.
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.majordomo_titlebar,this,true);
		navigation = (LinearLayout) viewGroup.findViewById(R.id.titlebar_navigation);
		titleArrow = (ImageView) viewGroup.findViewById(R.id.titlebar_title_arrow);
		add = (ImageView) viewGroup.findViewById(R.id.titlebar_add);
		refresh= (ImageView) viewGroup.findViewById(R.id.titlebar_refresh);
	}

	/**
	 * All four views share the listener, which must switch on view id.
	 */
	public void setOnclickListener(OnClickListener lis) {
		navigation.setOnClickListener(lis);
		titleArrow.setOnClickListener(lis);
		refresh.setOnClickListener(lis);
		add.setOnClickListener(lis);
	}
}
