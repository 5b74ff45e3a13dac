/*
 * Shows the dialog_enable_share layout. Clicks on its close icon and OK button go to one
 * caller-supplied listener, which must distinguish them by id (dialog_delete, btn_ok) and dismiss
 * the dialog itself. The window width is six-sevenths of the display's shorter side, and the
 * window is centered. The context must be an Activity.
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

public class DisableShareDialog extends Dialog {
	@SuppressWarnings("unused")
	private static final String TAG = DisableShareDialog.class.getSimpleName();
	private ImageView delete;
	private Button confirm;
	private View.OnClickListener mOnclickLister;
	private UserDetailController mUserDetailController;
	private Context mContext;

	public DisableShareDialog(Context context, View.OnClickListener onclickLisener) {
		super(context,R.style.DialogTheme);
		mContext = context;
		mOnclickLister = onclickLisener;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_enable_share, null);
		delete = (ImageView) view.findViewById(R.id.dialog_delete);
		confirm = (Button) view.findViewById(R.id.btn_ok);
		setContentView(view);
		delete.setOnClickListener(mOnclickLister);
		confirm.setOnClickListener(mOnclickLister);
		// Example: a 720x1280 portrait display takes the else branch, giving 720*6/7.0 = 617.1,
		// which is cast to 617.
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		if (display.getWidth() > display.getHeight()) {
			lp.width = (int) (display.getHeight() * 6 / 7.0);
		} else {
			lp.width = (int) (display.getWidth() * 6 / 7.0);
		}
		this.getWindow().setAttributes(lp);
		this.getWindow().setGravity(Gravity.CENTER);
	}
}
