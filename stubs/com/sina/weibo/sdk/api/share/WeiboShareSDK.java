// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api.share.WeiboShareSDK): gives the stand-in share API.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

public class WeiboShareSDK {
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new WeiboShareAPIImpl(context, appKey);
	}
}
