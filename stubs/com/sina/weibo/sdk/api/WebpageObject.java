// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api.WebpageObject).
package com.sina.weibo.sdk.api;

public class WebpageObject {
	public String identify;
	public String actionUrl;
}
