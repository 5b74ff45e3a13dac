/*
 * Shows an app update prompt with a version title and a content view supplied by the caller, and
 * reports cancel or continue to the UploadDialogListener. setForceUI hides the close and cancel
 * controls and makes dismiss stop closing the dialog. After that, only continue, which clears the
 * flag first, can close it. Key presses go to the owning activity and are consumed.
 */
package com.lorririx.widget.dialog;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorririx.magiceye.BaseFragmentActivity;
import com.lorririx.magiceye.R;

public class UpdateDialog extends Dialog implements android.view.View.OnClickListener {

	private BaseFragmentActivity ctx;
	private ImageView deleteBtn;
	private Button cancelUpload;
	private boolean isForceInstall;
	private TextView titleInfo;
	private Button continueUpload;
	private int clickCounts;
	private LinearLayout rl;
	private UploadDialogListener listener;

	public UpdateDialog(BaseFragmentActivity context,  int theme, UploadDialogListener listener) {
		super(context, R.style.DialogTheme);
		View currentView = LayoutInflater.from(context).inflate(R.layout.update_layout, null);
		this.ctx = context;
		deleteBtn = (ImageView) currentView.findViewById(R.id.dialog_delete_upload);
		cancelUpload = (Button) currentView.findViewById(R.id.cancel_upload);
		continueUpload = (Button) currentView.findViewById(R.id.continue_upload);
		rl = (LinearLayout) currentView.findViewById(R.id.rl_update_info);
		titleInfo = (TextView) currentView.findViewById(R.id.tv_upload_info);
		deleteBtn.setOnClickListener(this);
		cancelUpload.setOnClickListener(this);
		continueUpload.setOnClickListener(this);
		setContentView(currentView);
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_delete_upload:
				listener.cancelUpload();
				dismiss();
				break;
			case R.id.cancel_upload:
				listener.cancelUpload();
				dismiss();
				break;
			case R.id.continue_upload:
				// The flag is cleared before dismiss so that a forced update can still close once
				// the user continues.
				isForceInstall = false;
				listener.continueUpload();
				dismiss();
				break;
			default:
				break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ctx.onKeyDown(keyCode, event);
		return true;
	}
	@Override
	public void dismiss() {
		// In forced mode this does nothing, which blocks every path that closes the dialog through
		// dismiss.
		if(!isForceInstall){
			super.dismiss();
		}
	}
	public void addView(View view, int indexView) {
		// The view is always appended at the end of the info layout.
		rl.addView(view);
	}

	public void setTitleInfo(String appVerName) {
		titleInfo.setText(ctx.getResources().getString(R.string.update_title)+appVerName);
	}
	
	public void setForceUI(){
		isForceInstall = true;
		deleteBtn.setVisibility(View.GONE);
		cancelUpload.setVisibility(View.GONE);
	}
	public void setUnForceUI(){
		isForceInstall = false;
		deleteBtn.setVisibility(View.VISIBLE);
		cancelUpload.setVisibility(View.VISIBLE);
	}
	public interface UploadDialogListener{
		void cancelUpload();
		void continueUpload();
	}
}
