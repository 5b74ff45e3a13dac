/*
 * Registers a user by phone, password and captcha. UserRegView checks the fields when focus leaves
 * them and holds the ismobile/isRegisted flags that gate every button: until the number passes,
 * any click only rechecks it. After that, the captcha button requests a code. The register button
 * checks the password and captcha before calling userReg. On code 0, the user is added locally and
 * UserLoginActivity opens with the phone filled in. The static sendCaptcha and tip are shared
 * helpers that turn server replies into tip text.
 */
package com.lorririx.magiceye;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.widget.TipTextView;
import com.lorririx.widget.UserRegView;

/**
 * 手机号注册：UserRegView检查号码和密码，验证码由账户登录服务发到手机；注册成功后到登录页，号码已填好
 */
public class UserRegActivity extends BaseFragmentActivity implements View.OnClickListener {

	private UserRegView mUserRegView;
	private EditText mPhone;
	private EditText mPwd;
	private EditText mCaptcha;
	private TipTextView mTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_reg);
		mUserRegView = new UserRegView(this, (ViewGroup) findViewById(android.R.id.content));
		mPhone = (EditText) findViewById(R.id.user_login_phone_input);
		mPwd = (EditText) findViewById(R.id.user_login_pwd_input);
		mCaptcha = (EditText) findViewById(R.id.user_reg_captcha_input);
		mTip = (TipTextView) findViewById(R.id.user_login_tip);
		// 离开输入框时由UserRegView检查并提示
		mPhone.setOnFocusChangeListener(mUserRegView);
		mPwd.setOnFocusChangeListener(mUserRegView);
		findViewById(R.id.user_reg_captcha).setOnClickListener(this);
		findViewById(R.id.user_reg_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read at click time, so the success callback passes on the number that was actually
		// submitted.
		final String phone = mPhone.getText().toString();
		// This gate comes first, so even the captcha button only rechecks until the number is
		// valid and not registered.
		if (!mUserRegView.ismobile || mUserRegView.isRegisted) {
			// 号码还没通过检查：重新检查，提示由UserRegView给出
			mUserRegView.isPhoneNumberValid();
		} else if (v.getId() == R.id.user_reg_captcha) {
			sendCaptcha(this, phone, mTip);
		} else if (!mUserRegView.isPwdValid()) {
			mTip.show(getString(R.string.user_pwd_input_tip));
		} else if (TextUtils.isEmpty(mCaptcha.getText())) {
			mTip.show("请输入验证码");
		} else {
			AccountHttpManager.getInstance().userReg(phone, mPwd.getText().toString(),
					mCaptcha.getText().toString(), new ICustomCallBack() {
						@Override
						public void onResult(int code, Object result) {
							// userReg reports 0 for success, unlike sendCaptcha's 1. Otherwise it
							// reports 1 with the server message, or -1 for a network error.
							if (code == 0) {
								mUserRegView.addUser();
								Intent intent = new Intent(UserRegActivity.this, UserLoginActivity.class);
								intent.putExtra("phone", phone);
								startActivity(intent);
								finish();
							} else {
								mTip.show(tip(UserRegActivity.this, code, result));
							}
						}
					});
		}
	}

	/**
	 * 账户登录服务把验证码发到phone，tipView提示结果（同找回密码）
	 */
	static void sendCaptcha(final Context context, String phone, final TipTextView tipView) {
		AccountHttpManager.getInstance().sendCaptcha(phone, new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				// sendCaptcha reports 1 when the code was sent; any other code is turned into text
				// by tip().
				tipView.show(code == 1 ? "验证码已发送" : tip(context, code, result));
			}
		});
	}

	/**
	 * 服务给的消息，没有或网络出错时是网络异常
	 */
	static String tip(Context context, int code, Object msg) {
		// Code -1, or a null or empty message, gives the network_exception string; code 1 with a
		// server message returns that message. msg must be a String or null for the cast.
		return code == -1 || TextUtils.isEmpty((String) msg) ? context.getString(R.string.network_exception) : (String) msg;
	}
}
