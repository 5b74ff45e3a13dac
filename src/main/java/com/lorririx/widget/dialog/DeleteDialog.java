/*
 * Three-control delete confirmation. The caller's listener receives clicks from the close icon,
 * the OK button and the cancel button, and must tell them apart by view id (dialog_delete,
 * btn_dialog_ok, btn_dialog_cancel). No code here dismisses the dialog on these clicks, so the
 * listener must do so.
 */
package com.lorririx.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lorririx.magiceye.R;

public class DeleteDialog extends Dialog{
	@SuppressWarnings("unused")
	private static final String TAG = DeleteDialog.class.getSimpleName();
	private ImageView delete;
	private Button confirm;
	private Button cancel;
	private View.OnClickListener mOnClickListener;
	private Context mContext;

	/**
	 * Always uses the DialogTheme style; only the listener is configurable.
	 */
	public DeleteDialog (Context context, View.OnClickListener onClickListener) {
		super(context,R.style.DialogTheme);
		mOnClickListener = onClickListener;
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_delete, null);
		delete = (ImageView) view.findViewById(R.id.dialog_delete);
		confirm = (Button) view.findViewById(R.id.btn_dialog_ok);
		cancel = (Button) view.findViewById(R.id.btn_dialog_cancel);
		setContentView(view);
		delete.setOnClickListener(mOnClickListener);
		confirm.setOnClickListener(mOnClickListener);
		cancel.setOnClickListener(mOnClickListener);
	}
}
