/*
 * Resets a forgotten password in two steps on one screen. The captcha button sends a code to the
 * entered phone number. Save sends the number, the code and the new password to
 * AccountHttpManager.resetPwd. Every button except back first requires a valid mobile number, and
 * the error messages go to mTip. On success it opens the login screen with the number filled in.
 */
package com.lorririx.magiceye;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.utils.secure.Common;
import com.lorririx.widget.TipTextView;

/**
 * 找回密码：账户登录服务把验证码发到手机，凭验证码设新密码，成功后到登录页，号码已填好
 */
public class UserFindPwdActivity extends BaseFragmentActivity implements View.OnClickListener {

	private EditText mPhone;
	private EditText mCaptcha;
	private EditText mPwd;
	private TipTextView mTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_find_pwd);
		mPhone = (EditText) findViewById(R.id.user_login_phone_input);
		mCaptcha = (EditText) findViewById(R.id.user_reg_captcha_input);
		mPwd = (EditText) findViewById(R.id.user_login_pwd_input);
		mTip = (TipTextView) findViewById(R.id.user_login_tip);
		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.user_reg_captcha).setOnClickListener(this);
		findViewById(R.id.bt_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read on every click and kept final so the reset callback can pass it to the login
		// screen.
		final String phone = mPhone.getText().toString();
		if (v.getId() == R.id.ib_back) {
			finish();
		} else if (!Common.isMobile(phone)) {
			mTip.show(getString(R.string.user_mobile_input_tip));
		} else if (v.getId() == R.id.user_reg_captcha) {
			// Sending shares UserRegActivity's helper, which reports into this screen's tip view.
			UserRegActivity.sendCaptcha(this, phone, mTip);
		} else if (TextUtils.isEmpty(mCaptcha.getText())) {
			mTip.show("请输入验证码");
		} else if (!Common.isPassWd(mPwd.getText().toString())) {
			mTip.show(getString(R.string.user_pwd_input_tip));
		} else {
			AccountHttpManager.getInstance().resetPwd(phone, mCaptcha.getText().toString(),
					mPwd.getText().toString(), new ICustomCallBack() {
						@Override
						public void onResult(int code, Object result) {
							// 1 is the success code; any other code is turned into a message by
							// UserRegActivity.tip.
							if (code == 1) {
								Toast.makeText(UserFindPwdActivity.this, "密码已重设，请登录", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(UserFindPwdActivity.this, UserLoginActivity.class);
								intent.putExtra("phone", phone);
								// 从登录页来时替换那个登录页，让它带上号码重新打开
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
							} else {
								mTip.show(UserRegActivity.tip(UserFindPwdActivity.this, code, result));
							}
						}
					});
		}
	}
}
