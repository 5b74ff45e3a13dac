/*
 * Inflates a layout with a back area, a title and an add image into this bar. Clicks on back and
 * add go to one caller-supplied listener, and the caller can change the title text.
 */
package com.lorririx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorririx.magiceye.R;

public class ConcernTitleBar extends LinearLayout {
	private LinearLayout back ;
	private TextView title;
	private ImageView add;
	
	public ConcernTitleBar(Context context) {
		super(context);
		findViewByIds();
	}

	public ConcernTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		findViewByIds();
	}

	@SuppressWarnings("static-access")
	private void findViewByIds() {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.concern_titlebar,this,true);
		back = (LinearLayout) viewGroup.findViewById(R.id.titlebar_back_layout);
		title = (TextView) viewGroup.findViewById(R.id.titlebar_title);
		add = (ImageView) viewGroup.findViewById(R.id.titlebar_add);
	}

	/**
	 * Both views share the listener, so it must switch on view id; the title gets no listener.
	 */
	public void setOnclickListener(OnClickListener lis) {
		back.setOnClickListener(lis);
		add.setOnClickListener(lis);
	}
	
	public void setTitle(String text) {
		// Guards against a layout without a title view, in which case the text is silently
		// dropped.
		if (title!=null) {
			title.setText(text);
		}
	}
}
