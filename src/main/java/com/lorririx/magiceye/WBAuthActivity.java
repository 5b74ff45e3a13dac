/*
 * Runs a Weibo login with no layout of its own. onCreate starts SSO authorization at once, and
 * every outcome either continues the chain or ends in fail(), which shows a toast and finishes. A
 * valid token is stored and exchanged at the account service through weiboLogin. LoginController
 * then logs in to the app server with the local uid, and its reply arrives as a message to
 * mHandler. From there, checkUserExist writes registration info when none exists, and handleResult
 * routes to phone binding or straight to loginCloud.
 */
package com.lorririx.magiceye;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.fragment.controller.LoginController;
import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.utils.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.HashMap;
import java.util.Map;

/**
 * 微博登录：微博授权后用授权登录账户登录服务，然后同UserLoginFragment：魔眼服务器登录、注册信息、
 * 没有手机号时去绑定，否则登录云端
 */
public class WBAuthActivity extends BaseFragmentActivity {

	private static final String REDIRECT_URL = "YOUR_WEIBO_REDIRECT_URL";
	private static final String SCOPE = "all";

	private SsoHandler mSsoHandler;
	private LoginController mLoginController;

	// LoginController的结果：22魔眼服务器登录成功，21失败
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes other than 22 and 21 are ignored.
			if (msg.what == 22) {
				checkUserExist();
			} else if (msg.what == 21) {
				AccountManager.getInstance().exitLogin();
				fail(null);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoginController = new LoginController(this, mHandler);
		mSsoHandler = new SsoHandler(this, new AuthInfo(this, "YOUR_WEIBO_APP_KEY", REDIRECT_URL, SCOPE));
		mSsoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
				// A token the SDK reports as invalid fails with its own message.
				if (!token.isSessionValid()) {
					fail("微博授权失败");
					return;
				}
				AccessTokenKeeper.writeAccessToken(WBAuthActivity.this, token);
				AccountHttpManager.getInstance().weiboLogin(token.getUid(), token.getToken(), new ICustomCallBack() {
					@Override
					public void onResult(int code, Object result) {
						// weiboLogin uses userLogin's codes: 0 is success, 1 comes with the
						// server's message, and anything else is a network error.
						if (code == 0) {
							Map<String, String> params = new HashMap<String, String>();
							// The uid is read from the local user that signIn has just saved from
							// the account service's reply.
							params.put("userId", AccountManager.getInstance().setLocalUser().getUid());
							mLoginController.getUserLogin(UrlConst.POST_USER_LOGIN, params);
						} else {
							fail(code == 1 ? (String) result : getString(R.string.network_exception));
						}
					}
				});
			}

			@Override
			public void onCancel() {
				// A cancelled authorization closes without the failure toast.
				finish();
			}

			@Override
			public void onWeiboException(WeiboException e) {
				fail(e.getMessage());
			}
		});
	}

	private void checkUserExist() {
		AccountHttpManager.getInstance().checkUserExist(new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				// Only code 1 (no registration info yet) writes the info; 0 (already there), 2 and
				// -1 all go straight to handleResult.
				if (code != 1) {
					handleResult();
					return;
				}
				AccountHttpManager.getInstance().updateRegisterInfo(AccountManager.getInstance().setLocalUser(),
						new AccountHttpManager.IcallBack() {
							@Override
							public void resultCallBack(Object obj) {
								// handleResult runs whatever the update returned, so a failed
								// update does not stop the login.
								handleResult();
							}
						});
			}
		});
	}

	private void handleResult() {
		MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
		// A missing mobile opens the binding screen with "from" set to "user_login", so its skip
		// link can still complete the login.
		if (TextUtils.isEmpty(user.getMobile())) {
			Intent intent = new Intent(this, UserPhoneBindingActivity.class);
			intent.putExtra("userid", user.getUid());
			intent.putExtra("from", "user_login");
			startActivity(intent);
			finish();
		} else {
			UserPhoneBindingActivity.loginCloud(this, user.getUid());
		}
	}

	private void fail(String msg) {
		// A null or empty message, for example from the 21 path or an exception without a message,
		// shows the generic text.
		Toast.makeText(this, TextUtils.isEmpty(msg) ? "登录失败" : msg, Toast.LENGTH_SHORT).show();
		finish();
	}
}
