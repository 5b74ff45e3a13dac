// Stand-in for the Weibo share SDK (com.sina.weibo.sdk.api.TextObject).
package com.sina.weibo.sdk.api;

public class TextObject {
	public String text;
}
