/*
 * Builds a dialog anchored at the bottom of the screen with three tappable rows: always ask, cut
 * and copy. All three use the one click listener passed in, which handles the choice and any
 * dismissal. The context must be an Activity, because the constructor casts it to read the display
 * size.
 */
package com.lorririx.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorririx.magiceye.R;

public class TransferModeDialog extends Dialog{

	private static final String TAG = TransferModeDialog.class.getSimpleName();
	private Context mContext;
	private Button confirm;
	private ImageView delete;
	private android.view.View.OnClickListener mOnclickLister;

	public TransferModeDialog(Context context, android.view.View.OnClickListener onclickLisener) {
		super(context, R.style.DialogTheme);
		mContext = context;
		mOnclickLister = onclickLisener;
		View currentView = LayoutInflater.from(context).inflate(R.layout.dialog_transfer_mode, null);
		
		setContentView(currentView);
		// dialog width is 6/7 of the shorter screen side
		Display display =((Activity)context).getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Example: a 1080 × 1920 display gives 1080, and 1080 * 6 / 7.0 = 925.7, which the cast
		// cuts to 925 pixels.
		int width = display.getWidth()>display.getHeight()?display.getHeight():display.getWidth();
		lp.width = (int)(width*6/7.0);
		// The new width only takes effect once the changed attributes are written back here.
		getWindow().setAttributes(lp);
		getWindow().setGravity(Gravity.BOTTOM);
		
		// These lookups search the dialog's content, so they need setContentView to have run
		// first.
		RelativeLayout rlAll = (RelativeLayout) findViewById(R.id.always_ask_layout);
		RelativeLayout rlCut = (RelativeLayout) findViewById(R.id.cut_layout);
		RelativeLayout rlCopy = (RelativeLayout) findViewById(R.id.copy_layout);
		rlAll.setOnClickListener(onclickLisener);
		rlCut.setOnClickListener(onclickLisener);
		rlCopy.setOnClickListener(onclickLisener);
	}

}
