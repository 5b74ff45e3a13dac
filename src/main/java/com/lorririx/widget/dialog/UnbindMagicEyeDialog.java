/*
 * Builds a centered confirmation dialog whose close icon and OK button both send clicks to the
 * caller's listener. The dialog never dismisses itself, so that listener decides what each click
 * does. The context must be an Activity, because the constructor casts it to read the display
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

import com.lorririx.fragment.controller.UserDetailController;
import com.lorririx.magiceye.R;

public class UnbindMagicEyeDialog extends Dialog {

	private static final String TAG = UnbindMagicEyeDialog.class.getSimpleName();
	private UserDetailController mUserDetailController;
	private Context mContext;
	private Button confirm;
	private ImageView delete;
	private android.view.View.OnClickListener mOnclickLister;
	
	public UnbindMagicEyeDialog(Context context, android.view.View.OnClickListener onclickLisener) {
		super(context, R.style.DialogTheme);
		mContext = context;
		mOnclickLister = onclickLisener;
		View currentView = LayoutInflater.from(context).inflate(R.layout.dialog_unbind_magic_eye, null);
		delete = (ImageView) currentView.findViewById(R.id.dialog_delete);
		confirm = (Button) currentView.findViewById(R.id.btn_ok);
		
		setContentView(currentView);
		delete.setOnClickListener(mOnclickLister);
		confirm.setOnClickListener(mOnclickLister);
		// dialog width is 6/7 of the shorter screen side
		Display display =((Activity)context).getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Using the shorter side gives the same width in portrait and landscape; a 720 × 1280
		// display gives 720 * 6 / 7.0 = 617.1, so 617 pixels.
		int width = display.getWidth()>display.getHeight()?display.getHeight():display.getWidth();
		lp.width = (int)(width*6/7.0);
		// Setting the attributes back is what applies the computed width to the window.
		getWindow().setAttributes(lp);
		getWindow().setGravity(Gravity.CENTER);
	}

}
