// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api.share.BaseRequest).
package com.sina.weibo.sdk.api.share;

public class BaseRequest {
	public String transaction;
}
