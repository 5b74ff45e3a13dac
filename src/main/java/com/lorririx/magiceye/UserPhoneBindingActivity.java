/*
 * Binds a phone number to the account and holds the last login step that the other login screens
 * share. BindMobileView keeps the check state (ismobile, isRegisted) that the bind button reads. A
 * number that passed the check is stored in the "hasLogin" preferences before addUser() runs. The
 * skip link finishes the login through loginCloud() when the screen came from login, and otherwise
 * just closes. loginCloud() chains getCloudUserInfo, checkCloudUser and a final updateUserInfo,
 * all answered on the main thread.
 */
package com.lorririx.magiceye;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.log.Log;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.widget.BindMobileView;

/**
 * 绑定手机（extras "userid"、"from"）：BindMobileView检查号码并绑定；从登录来时（from为"user_login"）
 * 可以"以后再绑定"，直接完成登录
 */
public class UserPhoneBindingActivity extends BaseFragmentActivity implements View.OnClickListener {

	private static final String TAG = UserPhoneBindingActivity.class.getSimpleName();

	private BindMobileView mBindMobileView;
	private EditText mPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_phone_binding);
		// Built over the activity's content root; its ismobile and isRegisted flags decide what
		// the bind button does.
		mBindMobileView = new BindMobileView(this, (ViewGroup) findViewById(android.R.id.content));
		mPhone = (EditText) findViewById(R.id.user_login_phone_input);
		findViewById(R.id.bind_phone_back).setOnClickListener(this);
		findViewById(R.id.user_bind_btn).setOnClickListener(this);
		findViewById(R.id.bind_tip).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bind_phone_back:
			finish();
			break;
		case R.id.bind_tip:
			// 以后再绑定
			if ("user_login".equals(getIntent().getStringExtra("from"))) {
				// A user without a phone is still logged in: the "userid" extra goes straight to
				// the cloud login.
				loginCloud(this, getIntent().getStringExtra("userid"));
			} else {
				finish();
			}
			break;
		case R.id.user_bind_btn:
			// Binding needs both flags: the number passed the format check and is not yet
			// registered. For example, a valid but registered number takes the recheck branch.
			if (mBindMobileView.ismobile && !mBindMobileView.isRegisted) {
				// addUser绑定本地用户的手机号
				StormApplication.getInstance().getSharedPreferences("hasLogin", Context.MODE_PRIVATE).edit()
						.putString("mobile", mPhone.getText().toString()).commit();
				mBindMobileView.addUser();
			} else {
				// 号码还没通过检查：重新检查，提示由BindMobileView给出
				mBindMobileView.onFocusChange(mPhone, false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 登录的最后一步（同UserLoginFragment）：取用户的云端账户并登录云端，成功后记下已登录，
	 * 没有昵称时去设置昵称，否则进入主页；失败时提示并关闭activity
	 */
	public static void loginCloud(final BaseFragmentActivity activity, String uid) {
		// AccountHttpManager posts every result to the main looper, so these callbacks may show
		// toasts and start activities directly.
		final AccountHttpManager manager = AccountHttpManager.getInstance();
		final ICustomCallBack cloudLogin = new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				// Any code other than 1 ends here with a toast and finish(), including the 0
				// passed in below when the cloud account can't be fetched.
				if (code != 1) {
					Toast.makeText(activity, "登录失败", Toast.LENGTH_SHORT).show();
					activity.finish();
					return;
				}
				AccountManager.getInstance().setHasLogin(true);
				// An empty nickname opens UserNicknameEditActivity with no "from" extra, so its
				// back() later calls gotoCommonActivity().
				if (TextUtils.isEmpty(AccountManager.getInstance().setLocalUser().getNikename())) {
					activity.startActivity(new Intent(activity, UserNicknameEditActivity.class));
					activity.finish();
				} else {
					activity.gotoCommonActivity();
				}
				// Sent after navigating has started; its result is only logged.
				manager.updateUserInfo(new ICustomCallBack() {
					@Override
					public void onResult(int code, Object result) {
						Log.i(TAG, "updateUserInfo " + code);
					}
				});
			}
		};
		manager.getCloudUserInfo(uid, new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				if (code == 1) {
					// On success, result is the account's JSON text, which checkCloudUser parses
					// and stores before logging in.
					manager.checkCloudUser((String) result, cloudLogin);
				} else {
					// Reuses the login callback's failure path, so a failed fetch and a failed
					// login look the same to the user.
					cloudLogin.onResult(0, null);
				}
			}
		});
	}
}
