/*
 * Prompts for a Wi-Fi password. The caller sets the title, the hint visibility and the SSID. On
 * confirm the keyboard is hidden, the dialog is dismissed, and the typed password and stored SSID
 * go to the listener. The close icon only dismisses. The listener must be set before confirm is
 * clicked, and the SSID passed on is null if setSSID was never called.
 */
package com.lorririx.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorririx.magiceye.R;

public class ConnectWifiDialog extends Dialog implements View.OnClickListener {

	private DialogBtnClickListener click;

	private TextView title, inputWifiPswHint;
	private EditText inputPsd;
	private Button confirm;
	private View inflate;
	private ImageView deleteDialog;
	private Context mContext;
	private String ssid;

	private InputMethodManager imm;

	public ConnectWifiDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflate = inflater.inflate(R.layout.connect_wifi_dialog, null);
		// Kept so the soft keyboard can be hidden when the user confirms.
		this.imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(inflate);
		// initView must run before setClickListener, because setClickListener uses the fields that
		// initView assigns.
		initView();
		setClickListener();
	}

	private void setClickListener() {
		confirm.setOnClickListener(this);

		// Clicks on the password field reach onClick but fall to the default case, so they do
		// nothing.
		inputPsd.setOnClickListener(this);
		deleteDialog.setOnClickListener(this);
	}

	private void initView() {
		confirm = (Button) inflate.findViewById(R.id.btn_confirm_connect);
		inputPsd = (EditText) inflate.findViewById(R.id.et_input_password);
		deleteDialog = (ImageView) inflate.findViewById(R.id.iv_delete_dialog);
		title = (TextView) inflate.findViewById(R.id.tv_dialog_info);
		inputWifiPswHint = (TextView) inflate.findViewById(R.id.input_wifi_psw_hint);
	}


	public void setTitle(String info) {
		title.setText(info);
	}

	/**
	 * Takes a View visibility constant such as View.VISIBLE or View.GONE.
	 */
	public void setHintVisibility(int visible) {
		inputWifiPswHint.setVisibility(visible);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_delete_dialog:
			this.dismiss();
			break;
		case R.id.btn_confirm_connect:

			// Uses the password field's window token, taken before dismiss runs.
			imm.hideSoftInputFromWindow(inputPsd.getWindowToken(), 0);

			this.dismiss();
			// The text is read after dismiss; the EditText still holds its content.
			String password = inputPsd.getText().toString();

			click.clickConfirmBtn(password, ssid);

			break;
		default:
			break;
		}
	}

	public void setClickConfirmListener(DialogBtnClickListener listener) {
		this.click = listener;
	}

	public interface DialogBtnClickListener {
		public void clickConfirmBtn(String password, String ssid);
	}

	/**
	 * Stored only so it can be handed back in clickConfirmBtn.
	 */
	public void setSSID(String ssid) {
		this.ssid = ssid;
	}

}
