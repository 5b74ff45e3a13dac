/*
 * Prompt asking the user to connect to Wi-Fi. The connect button dismisses the dialog and then
 * calls clickConfirmBtn, and the close icon only dismisses. The listener must be set before the
 * connect button is clicked.
 */
package com.lorririx.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.lorririx.magiceye.R;

public class MobileConnectWifiDialog extends Dialog implements View.OnClickListener {

	private DialogBtnClickListener click;

	private Button confirm;
	private View inflate;
	private ImageView deleteDialog;
	private Context mContext;

	private InputMethodManager imm;

	public MobileConnectWifiDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflate = inflater.inflate(R.layout.mobile_connect_wifi_dialog, null);
		this.imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(inflate);
		// initView has to assign the button and icon before setClickListener attaches handlers to
		// them.
		initView();
		setClickListener();
	}

	private void setClickListener() {
		confirm.setOnClickListener(this);
		deleteDialog.setOnClickListener(this);
	}

	private void initView() {
		confirm = (Button) inflate.findViewById(R.id.btn_connect_to_wifi);
		deleteDialog = (ImageView) inflate.findViewById(R.id.dialog_delete);
	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dialog_delete:
			this.dismiss();
			break;
		case R.id.btn_connect_to_wifi:
			this.dismiss();

			click.clickConfirmBtn();

			break;
		default:
			break;
		}
	}

	public void setClickConfirmListener(DialogBtnClickListener listener) {
		this.click = listener;
	}

	/**
	 * Carries no data; the dialog only reports that the user chose to connect.
	 */
	public interface DialogBtnClickListener {
		public void clickConfirmBtn();
	}
}
