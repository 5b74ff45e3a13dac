/*
 * Confirmation dialog for an album deletion. The close icon and the cancel button both call the
 * listener's cancel, the OK button calls confirm, and each then dismisses the dialog.
 * setClickConfirmListener must be called before any of these clicks, because onClick calls the
 * listener directly.
 */
package com.lorririx.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lorririx.magiceye.R;

public class AlbumDeleteDialog extends Dialog implements
		View.OnClickListener{
	@SuppressWarnings("unused")
	private static final String TAG = AlbumDeleteDialog.class.getSimpleName();
	private ImageView delete;
	private Button confirm;
	private Button cancel;
	private DeleteDialogClickListener click;
	private Context mContext;

	/**
	 * Views are bound from the inflated layout, then it is set as content, and only then are the
	 * click handlers attached.
	 */
	public AlbumDeleteDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_album_delete, null);
		delete = (ImageView) view.findViewById(R.id.dialog_album_delete);
		confirm = (Button) view.findViewById(R.id.btn_ok);
		cancel = (Button) view.findViewById(R.id.btn_cancel);
		setContentView(view);
		delete.setOnClickListener(this);
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.dialog_album_delete:
			click.cancel();
			dismiss();
			break;
		case R.id.btn_ok:
			click.confirm();
			dismiss();
			break;

		case R.id.btn_cancel:
			click.cancel();
			dismiss();
			break;
		default:
			break;
		}	
	}

	public void setClickConfirmListener(DeleteDialogClickListener listener) {
		this.click = listener;
	}

	/**
	 * Caller-supplied actions. cancel covers both the close icon and the cancel button.
	 */
	public interface DeleteDialogClickListener {
		public void confirm();

		public void cancel();
	}
}
