/*
 * Shows a confirmation dialog and routes clicks on its close icon and OK button to a single
 * caller-supplied listener. That listener must tell the two apart by view id (dialog_delete or
 * btn_ok) and handle dismissal itself. The window is sized to six-sevenths of the display's
 * shorter side and centered. The context must be an Activity because of the cast used for the
 * display.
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

public class DeleteConcernDialog extends Dialog{
	@SuppressWarnings("unused")
	private static final String TAG = DeleteConcernDialog.class.getSimpleName();
	private ImageView delete;
	private Button confirm;
	private View.OnClickListener mOnclickLister;
	private UserDetailController mUserDetailController;
	private Context mContext;

	public DeleteConcernDialog(Context context, UserDetailController controller, View.OnClickListener onclickLisener) {
		super(context,R.style.DialogTheme);
		mContext = context;
		mOnclickLister = onclickLisener;
		mUserDetailController = controller;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_concern_delete, null);
		delete = (ImageView) view.findViewById(R.id.dialog_delete);
		confirm = (Button) view.findViewById(R.id.btn_ok);
		setContentView(view);
		delete.setOnClickListener(mOnclickLister);
		confirm.setOnClickListener(mOnclickLister);
		// Display width and height follow the current orientation, so picking the smaller one
		// gives the same dialog width either way.
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Example: 1920x1080 in landscape takes this branch, giving 1080*6/7.0 = 925.7, which is
		// cast to 925. A 1080x1920 portrait screen takes the else branch and also gets 925.
		if (display.getWidth() > display.getHeight()) {
			lp.width = (int) (display.getHeight() * 6 / 7.0);
		} else {
			lp.width = (int) (display.getWidth() * 6 / 7.0);
		}
		// The changed parameters take effect only once written back to the window.
		this.getWindow().setAttributes(lp);
		this.getWindow().setGravity(Gravity.CENTER);
	}
}
