/*
 * Title bar with a back area and a title: it inflates its layout into itself and keeps the two
 * views. It sends back-area clicks to the caller's listener and lets the caller set the title
 * text.
 */
package com.lorririx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorririx.magiceye.R;

public class CommonTitleBar extends LinearLayout {
	private LinearLayout back ;
	private TextView title;

	public CommonTitleBar(Context context) {
		super(context);
		findViewByIds();
	}

	public CommonTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		findViewByIds();
	}

	@SuppressWarnings("static-access")
	private void findViewByIds() {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.common_titlebar,this,true);
		back = (LinearLayout) viewGroup.findViewById(R.id.titlebar_back_layout);
		title = (TextView) viewGroup.findViewById(R.id.titlebar_title);
	}

	/**
	 * Only the back area gets the listener; the title gets none here.
	 */
	public void setOnclickListener(OnClickListener lis) {
		back.setOnClickListener(lis);
	}
	
	public void setTitle(String text) {
		// If the layout has no title view, the text is dropped instead of failing.
		if (title!=null) {
			title.setText(text);
		}
	}
}
