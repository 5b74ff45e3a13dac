/*
 * Validates a registration form's phone and password fields and asks a server whether the phone
 * number is already registered. Text watchers and focus-loss handling update the public flags
 * ismobile, ispsw and isRegisted, which callers read to decide whether to continue. checkReg
 * starts an AQuery request, and the reply arrives in jsonCallbackReg, which sets either ismobile
 * or isRegisted. Both flags are cleared before each check, so they read false until the reply
 * comes back. Warnings go to the shared loginTip view.
 */
package com.lorririx.widget;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.UserRegActivity;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.secure.Common;

import org.json.JSONObject;

public class UserRegView implements View.OnFocusChangeListener {
	private EditText phone = null;
	private EditText pwd = null;
	private EditText captcha = null;
	private TipTextView loginTip = null;
	/**
	 * Becomes true only when the server reply for the latest checked number did not report it as
	 * existing. Every new check resets it.
	 */
	public boolean ismobile = false;
	public boolean ispsw = false;
	/**
	 * Set to true when the server reply reports the number as already registered.
	 */
	public boolean isRegisted = false;
	private ViewGroup viewGroup = null;
	public UserRegActivity activity = null;
	private AQuery aq = null;

	/**
	 * The view group must already contain the phone, password, captcha and tip views, because they
	 * are looked up here and listeners are attached straight away.
	 */
	public UserRegView(UserRegActivity act, ViewGroup vg) {
		activity = act;
		viewGroup = vg;
		aq = new AQuery(activity);
		intView();
		addListener();
	}

	private void intView() {
		phone = (EditText) viewGroup.findViewById(R.id.user_login_phone_input);
		pwd = (EditText) viewGroup.findViewById(R.id.user_login_pwd_input);
		captcha = (EditText) viewGroup
				.findViewById(R.id.user_reg_captcha_input);
		loginTip = (TipTextView) viewGroup.findViewById(R.id.user_login_tip);
	}

	private void addListener() {
		phone.setFocusable(true);
		phone.setFocusableInTouchMode(true);

		pwd.setFocusable(true);
		pwd.setFocusableInTouchMode(true);
		// Each edit re-runs the registration check, but only once the whole text passes
		// Common.isMobile. Partial or invalid input only clears the flags, so typing digits one at
		// a time sends a request only when the number becomes valid.
		phone.addTextChangedListener(new TextWatcher() {
			private CharSequence mPhoneNumber;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mPhoneNumber = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the field leaves mPhoneNumber empty, so the flags keep their previous
				// values.
				if (!StringUtils.isEmpty(mPhoneNumber)) {
					ismobile = false;
					isRegisted = false;
					if (Common.isMobile(mPhoneNumber.toString())) {
						checkReg(mPhoneNumber.toString());
					}
				}
			}
		});
		pwd.addTextChangedListener(new TextWatcher() {
			private CharSequence mPwd;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mPwd = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// mPwd holds the text captured in onTextChanged, which runs before
				// afterTextChanged for the same edit.
				ispsw = Common.isPassWd(mPwd.toString());
			}
		});
	}

	@Override
	public void onFocusChange(View view, boolean isForcus) {
		// Blank EditTexts return early, so leaving an empty field shows no tip and leaves the
		// flags unchanged.
		if (view instanceof EditText) {
			String text = ((EditText) view).getText().toString();
			if (TextUtils.isEmpty(text)) {
				return;
			}

		}
		if (R.id.user_login_phone_input == view.getId()) {
			if (!isForcus) {
				String phoneNum = phone.getText().toString();
				ismobile = false;
				isRegisted = false;
				if (!Common.isMobile(phoneNum)) {
					loginTip.setText(R.string.user_mobile_input_tip);
					loginTip.show();
				} else {
					checkReg(phoneNum);
				}
			}
		} else if (R.id.user_login_pwd_input == view.getId()) {
			if (!isForcus) {
				String password = pwd.getText().toString();
				ispsw = false;
				if (!Common.isPassWd(password)) {
					loginTip.setText(R.string.user_pwd_input_tip);
					loginTip.show();
				} else {
					ispsw = true;
				}
			}
		}
	}

	public void checkReg(String phone) {
		// The host comes from the magiceye.sso_host system property, with a default if it is
		// unset. The number is appended to the query string exactly as given.
		StringBuffer ajaxUrl = new StringBuffer(
				"http://" + System.getProperty("magiceye.sso_host", "sso.account.example") + "/api/check/mobile?mobile=");
		ajaxUrl.append(phone);
		String url = ajaxUrl.toString();
		// AQuery calls the method named jsonCallbackReg on this object with the parsed JSON reply.
		aq.ajax(url, JSONObject.class, this, "jsonCallbackReg");
	}

	// Invoked by AQuery by name, see checkReg
	public void jsonCallbackReg(String url, JSONObject json, AjaxStatus status) {
		// The whole serialized reply is compared with one exact literal. Any other non-null reply
		// marks the number as usable by setting ismobile.
		if (json != null) {
			if (json.toString().equals(
					"{\"status\":1,\"info\":{\"exist\":true}}")) {
				loginTip.setText(R.string.user_reg_phone_exist_tip);
				loginTip.show();
				isRegisted = true;
			} else
				ismobile = true;
		} else {
			// A null json means no JSON object was obtained, so the user gets a connection-failure
			// toast and both flags stay false.
			Toast.makeText(activity, "服务器连接失败，请检查网络", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Sends the local user from AccountManager to updateRegisterInfo; the empty callback ignores
	 * the result.
	 */
	public void addUser() {
		MagicEyeUser account = AccountManager.getInstance().setLocalUser();
		AccountHttpManager.getInstance().updateRegisterInfo(account,
				new AccountHttpManager.IcallBack() {
					@Override
					public void resultCallBack(Object obj) {
					}
				});
	}
	
	/**
	 * Re-reads the password field, refreshes ispsw from Common.isPassWd, and returns the new
	 * value.
	 */
	public boolean isPwdValid (){
		String password = pwd.getText().toString();
		 ispsw = false;
		if (Common.isPassWd(password)) {
			ispsw = true;
		}
		return ispsw;
	}
	
	
	/**
	 * Returns nothing. Invalid text shows the tip at once. Valid text starts checkReg, and the
	 * outcome appears later in ismobile or isRegisted.
	 */
	public void isPhoneNumberValid () {
	     String phoneNum = phone.getText().toString();
         ismobile = false;
         isRegisted = false;
         if (!StringUtils.isPhoneNumber(phoneNum)) {
              loginTip.setText(R.string.user_mobile_input_tip);
              loginTip.show();
          } else {
            checkReg(phoneNum);
          }
	}

}
