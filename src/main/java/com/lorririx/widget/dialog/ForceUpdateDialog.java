/*
 * Non-dismissible dialog shown during a mandatory app update. The caller reports download progress
 * through setDownloadPsd, then calls setFinishDownload with the APK path. That call fills the bar,
 * sets the finished title, colors the install button and enables installing. Clicking install
 * before then does nothing. dismiss is empty and key events are consumed, so the dialog stays on
 * screen.
 */
package com.lorririx.widget.dialog;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorririx.magiceye.CommonActivity;
import com.lorririx.magiceye.R;
import com.lorririx.updateapk.utils.ApkPackageInstaller;

public class ForceUpdateDialog extends Dialog {

	private TextView titleInfo;
	private ProgressBar psd;
	private Button forceInstall;
	private View view;
	private CommonActivity ctx;
	private String apkPathFile;
	private int clickCounts = 0;
	private boolean isDownloadFinished;

	private ForceUploadDialogListener listener;
	private String apkUrl;
	private LinearLayout rl;

	public ForceUpdateDialog(CommonActivity context, int theme,
			ForceUploadDialogListener listener) {
		super(context, R.style.DialogTheme);
		view = LayoutInflater.from(context).inflate(
				R.layout.dialog_uploadapk_force, null);
		ctx = context;
		titleInfo = (TextView) view.findViewById(R.id.tv_force_title);//标题
		psd = (ProgressBar) view.findViewById(R.id.force_upload_psd);//进度条
		forceInstall = (Button) view.findViewById(R.id.force_install_apk);//立即安装按钮

		setContentView(view);
		this.listener = listener;
		// The install button stays unfocusable until setFinishDownload makes it focusable.
		forceInstall.setFocusable(false);
		forceInstall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// apkPathFile is set only together with isDownloadFinished, so the installer never
				// receives a path before the download finishes.
				if (isDownloadFinished) {
					installAPk();
				}
			}
		});
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The key event is forwarded to the activity and then consumed by returning true, so the
		// dialog's own back-key handling does not run.
		ctx.onKeyDown(keyCode, event);
		
		return true;
	}
	


	
	private void installAPk () {
		
		ApkPackageInstaller.installApk(apkPathFile, ctx);

	}
	
	/**
	 * Left empty, so calls to dismiss, from this class or from outside, keep the dialog visible.
	 */
	@Override
	public void dismiss() {
	}

	public void setTitleInfo(String content) {
		titleInfo.setText(ctx.getResources().getString(
				R.string.force_upload_finish));
	}

	public void setDownloadPsd(int num) {
		if (psd != null) {
			psd.setProgress(num);
		}
	}

	/**
	 * info is the downloaded APK's file path, which the install button later passes to
	 * ApkPackageInstaller.
	 */
	public void setFinishDownload(String info) {
		if (psd != null && forceInstall != null) {
			psd.setProgress(100);
			titleInfo.setText(ctx.getResources().getString(
					R.string.force_upload_finish));
			forceInstall.setFocusable(true);
			forceInstall.setBackgroundColor(ctx.getResources().getColor(
					R.color.force_upload_btn));

			isDownloadFinished = true;
			apkPathFile = info;
		}
	}

	public interface ForceUploadDialogListener {
		public void continueUpload();

		public void finishUpload();
	}
}
