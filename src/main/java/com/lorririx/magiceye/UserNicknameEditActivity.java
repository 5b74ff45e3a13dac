/*
 * Lets the user set a nickname. The field starts with the local user's nickname. Save writes the
 * trimmed text into the "hasLogin" preferences first, then asks updateUserInfo to send it. On
 * success, the registration info is updated without waiting for its reply and the screen leaves.
 * On failure, the old value is written back and a toast is shown. Every exit goes through back(),
 * which finishes or calls gotoCommonActivity() depending on the "from" extra.
 */
package com.lorririx.magiceye;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.log.Log;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.magiceye.manager.AccountManager;

/**
 * 设置昵称：保存到魔眼服务器（updateMJUserInfo）和账户登录服务的注册信息。登录后来的进入主页，
 * 从我的资料来的（from为"userinfo_edit"）返回
 */
public class UserNicknameEditActivity extends BaseFragmentActivity implements View.OnClickListener {

	private static final String TAG = UserNicknameEditActivity.class.getSimpleName();

	private EditText mNickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nickname_edit);
		mNickname = (EditText) findViewById(R.id.et_nickname);
		mNickname.setText(AccountManager.getInstance().setLocalUser().getNikename());
		findViewById(R.id.ib_back).setOnClickListener(this);
		findViewById(R.id.bt_save).setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		back();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ib_back) {
			back();
			return;
		}
		// Input that is only whitespace trims to empty and is rejected with a toast before
		// anything is stored.
		String nickname = mNickname.getText().toString().trim();
		if (TextUtils.isEmpty(nickname)) {
			Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
			return;
		}
		// updateUserInfo发送本地用户的昵称，失败时恢复原来的
		final SharedPreferences prefs = StormApplication.getInstance().getSharedPreferences("hasLogin",
				Context.MODE_PRIVATE);
		// The previous value is kept so a failed update can restore it; a missing key restores as
		// an empty string.
		final String old = prefs.getString("nickname", "");
		prefs.edit().putString("nickname", nickname).commit();
		AccountHttpManager.getInstance().updateUserInfo(new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				if (code == 1) {
					// The registration update's reply is only logged, and back() runs right after
					// the call is made, not after its reply arrives.
					AccountHttpManager.getInstance().updateRegisterInfo(AccountManager.getInstance().getMagicEyeUser(),
							new AccountHttpManager.IcallBack() {
								@Override
								public void resultCallBack(Object obj) {
									Log.i(TAG, "updateRegisterInfo " + obj);
								}
							});
					back();
				} else {
					prefs.edit().putString("nickname", old).commit();
					AccountManager.getInstance().setLocalUser();
					Toast.makeText(UserNicknameEditActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void back() {
		// Only an exact "userinfo_edit" extra finishes; a missing extra (null) also leads to
		// gotoCommonActivity().
		if ("userinfo_edit".equals(getIntent().getStringExtra("from"))) {
			finish();
		} else {
			gotoCommonActivity();
		}
	}
}
