// Stand-in for the Weibo sign-in SDK (com.sina.weibo.sdk.auth.sso.SsoHandler): the sign-in always succeeds,
// answering the listener on the main thread with a token for the app's key.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
	private final AuthInfo authInfo;

	public SsoHandler(Activity activity, AuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	/**
	 * Ignores the activity, whereas the SDK opens the Weibo client and needs authorizeCallBack
	 * from onActivityResult.
	 */
	public void authorize(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("uid", "1000001");
		values.putString("access_token", "token-" + authInfo.getAppKey());
		values.putString("expires_in", "86400");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
