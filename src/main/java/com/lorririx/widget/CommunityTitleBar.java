/*
 * Title bar that inflates its layout into itself and keeps the navigation area, the arrow image
 * and the add image. All three are routed to one click listener supplied by the caller.
 */
package com.lorririx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorririx.magiceye.R;

public class CommunityTitleBar extends LinearLayout {
	private ImageView titleArrow;
	private ImageView add;
	private LinearLayout navigation;
	
	public CommunityTitleBar(Context context) {
		super(context);
		findViewByIds();
	}

	public CommunityTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		findViewByIds();
	}

	@SuppressWarnings("static-access")
	private void findViewByIds() {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// With attachToRoot true, the layout's children join this bar and the returned group is
		// the bar, so the lookups below search its own children.
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.community_titlebar,this,true);
		navigation = (LinearLayout) viewGroup.findViewById(R.id.titlebar_navigation);
		titleArrow = (ImageView) viewGroup.findViewById(R.id.titlebar_title_arrow);
		add = (ImageView) viewGroup.findViewById(R.id.titlebar_add);
	}

	/**
	 * The three views share one listener, which has to tell them apart by view id.
	 */
	public void setOnclickListener(OnClickListener lis) {
		navigation.setOnClickListener(lis);
		titleArrow.setOnClickListener(lis);
		add.setOnClickListener(lis);
	}
}
