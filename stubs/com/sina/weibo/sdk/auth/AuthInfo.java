// Stand-in for the Weibo sign-in SDK (com.sina.weibo.sdk.auth.AuthInfo): the app's key, redirect URL and scope.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	private final String appKey;

	/**
	 * Keeps only appKey, and the redirect URL and scope are dropped, unlike the SDK's AuthInfo,
	 * which keeps them.
	 */
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
	}

	public String getAppKey() {
		return appKey;
	}
}
