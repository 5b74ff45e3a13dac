/*
 * Dialog for renaming a device. A text watcher shows an inline error for names longer than 50
 * characters or for empty text. OK hides the keyboard, dismisses the dialog and passes the text to
 * the listener, and the close icon only dismisses. The error is display only: confirm passes the
 * text without checking it. The listener must be set before OK is clicked.
 */
package com.lorririx.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorririx.magiceye.R;

public class EditDeviceNameDialog extends Dialog implements
		View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = EditDeviceNameDialog.class
			.getSimpleName();
	private ImageView delete;
	private Button confirm;
	private EditDialogClickListener click;
	private Context mContext;
	private EditText mInputName;
	private InputMethodManager mInputMethodManager;

	public EditDeviceNameDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		mInputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_edit_device_name, null);
		delete = (ImageView) view.findViewById(R.id.btn_cancel);
		confirm = (Button) view.findViewById(R.id.btn_ok);
		mInputName = (EditText) view
				.findViewById(R.id.camera_setting_edittext_cameraname);

		mInputName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Clears any error before each change, so afterTextChanged decides afresh and
				// valid text ends up with no error.
				mInputName.setError(null);
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Example: 51 characters shows "> 50", deleting everything shows "blank", and any
				// length from 1 to 50 leaves no error.
				if (mInputName.getText().length() > 50) {
					mInputName.setError("> 50");
				} else if (mInputName.getText().length() == 0) {
					mInputName.setError("blank");
				}
			}
		});

		setContentView(view);
		delete.setOnClickListener(this);
		confirm.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.dialog_album_delete:

			dismiss();

			break;
		case R.id.btn_ok:
			// Hides the keyboard through the input field's window token before the dialog goes
			// away.
			mInputMethodManager.hideSoftInputFromWindow(
					mInputName.getWindowToken(), 0);
			dismiss();
			// Read after dismiss; the EditText still holds the typed name.
			String deviceSetName = mInputName.getText().toString();
			click.confirm(deviceSetName);

			dismiss();

			break;

		// The close icon was bound under the id btn_cancel, so its clicks land here.
		case R.id.btn_cancel:
			dismiss();

			break;
		default:
			break;
		}
	}

	public void setClickConfirmListener(EditDialogClickListener listener) {
		this.click = listener;
	}
	
	/**
	 * Pre-fills the field. The text watcher also runs on this setText, so an empty or overlong
	 * default shows its error immediately.
	 */
	public void setDefaulInputName (String name) {
		if(mInputName != null) {
			mInputName.setText(name);
		}
	}

	public interface EditDialogClickListener {
		public void confirm(String name);

	}
}
