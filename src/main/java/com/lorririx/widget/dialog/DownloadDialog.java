/*
 * Progress dialog for a queue of resource downloads. The caller pushes the queue-length text, the
 * current resource name and the progress. dismiss is overridden to do nothing until isClickCancel
 * is set, so ordinary dismiss calls leave the dialog showing. It closes only through the close
 * icon, which also notifies the listener, or through dismissDialog. isClickCancel is never reset,
 * so after either of these any later dismiss goes through.
 */
package com.lorririx.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorririx.magiceye.R;

public class DownloadDialog extends Dialog implements View.OnClickListener {

	/**
	 * 点击dialog的关闭按钮
	 */
	private ImageView ivDelete;
	
	/**
	 *小原件下载队列的长度 
	 */
	private TextView downloadNums;
	
	/**
	 * 正在下载原件的名字 
	 */
	private TextView curResName;
	
	private ProgressBar downloadProgress;
	
	private DownloadDialogInterface click;
	
	/**
	 * Gate checked by dismiss; it stays false until the close icon or dismissDialog sets it.
	 */
	private boolean isClickCancel ;
	
	public DownloadDialog(Context context, int theme) {
		
		super(context, theme);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.download_res_dialog, null);
		ivDelete = (ImageView) view.findViewById(R.id.iv_download_cancel);
		downloadNums = (TextView) view.findViewById(R.id.tv_download_nums);
		curResName = (TextView) view.findViewById(R.id.tv_current_res);
		downloadProgress = (ProgressBar) view.findViewById(R.id.psd_download_progress);
		setContentView(view);
		setClickListener();
	}

	private void setClickListener () {
		
		ivDelete.setOnClickListener(this);
		// These views get the listener too, but their ids fall to the default case, so clicking
		// them does nothing.
		downloadNums.setOnClickListener(this);
		curResName.setOnClickListener(this);
		downloadProgress.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.iv_download_cancel :
			
			// Set before calling dismiss below; without it the overridden dismiss would ignore the
			// call.
			isClickCancel = true;
			
			// The listener must be set with setDownloadDialogClick before the close icon can be
			// clicked.
			click.cancelResDownload();
			
			dismiss();
			
			break;
		default:
			break;
		}
	}
	
	@Override
	public void dismiss() {
		if(isClickCancel) {
			super.dismiss();
		}
	}
	
	/**
	 * Closes the dialog from code by opening the gate first, whatever argument is passed.
	 */
	public void dismissDialog(boolean isCancel) {
		isClickCancel = true;
		dismiss();
	}
	
	public void setDownloadDialogClick (DownloadDialogInterface click) {
		
		this.click = click;
	}
	public void setDownloadNums (String nums) {
		
		downloadNums.setText(nums);
	}
	
	public void setCurResName (String name) {
		
		curResName.setText(name);
	}
	
	/**
	 * The value is interpreted against the ProgressBar's max, which is 100 unless the layout sets
	 * another.
	 */
	public void setDownProgress (int i) {
		
		downloadProgress.setProgress(i);
		
	}
	
	public interface DownloadDialogInterface {
		public void cancelResDownload ();
	}
}
