package com.lorririx.utils;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.utils.Utility;

/**
 * 通过微博分享资源：文字和资源链接，本地缩略图作为图片
 */
public class ShareSDKUtils {

	/**
	 * @param resPath 资源地址
	 * @param thumb 缩略图，网络地址或本地路径
	 * @param type 1 视频，2 图片
	 * @param isNetThumb 缩略图是否为网络地址（网络缩略图不附带图片）
	 */
	public static void showShare(Activity activity, IWeiboShareAPI weiboShareAPI, String resPath, String thumb,
			int type, boolean isNetThumb) {
		WeiboMultiMessage message = new WeiboMultiMessage();
		TextObject text = new TextObject();
		text.text = (type == 1 ? "我拍摄的720度全景视频，一起体验吧！" : "我拍摄的720度全景图片，一起体验吧！") + " " + resPath;
		message.textObject = text;
		WebpageObject page = new WebpageObject();
		page.identify = Utility.generateGUID();
		page.actionUrl = resPath;
		message.mediaObject = page;
		if (!isNetThumb && thumb != null) {
			ImageObject image = new ImageObject();
			image.setImageObject(BitmapFactory.decodeFile(thumb));
			message.imageObject = image;
		}
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = message;
		weiboShareAPI.sendRequest(activity, request);
	}
}
