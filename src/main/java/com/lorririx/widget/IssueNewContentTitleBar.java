/*
 * Inflates a title bar with a back area, a title and a send text into itself. Back and send clicks
 * go to one listener from the caller, and the caller can set the title.
 */
package com.lorririx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorririx.magiceye.R;

public class IssueNewContentTitleBar extends LinearLayout {
	private LinearLayout back ;
	/**
	 * send is a TextView that serves as a clickable action.
	 */
	private TextView title,send;
	

	public IssueNewContentTitleBar(Context context) {
		super(context);
		findViewByIds();
	}

	public IssueNewContentTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		findViewByIds();
	}

	@SuppressWarnings("static-access")
	private void findViewByIds() {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.issue_new_content_titlebar,this,true);
		back = (LinearLayout) viewGroup.findViewById(R.id.titlebar_back_layout);
		title = (TextView) viewGroup.findViewById(R.id.titlebar_title);
		send = (TextView) viewGroup.findViewById(R.id.titlebar_send);
	}

	/**
	 * One listener serves both views, so it must tell back from send by view id.
	 */
	public void setOnclickListener(OnClickListener lis) {
		back.setOnClickListener(lis);
		send.setOnClickListener(lis);
	}
	
	public void setTitle(String text) {
		// A missing title view means the text is ignored rather than failing.
		if (title!=null) {
			title.setText(text);
		}
	}
}
