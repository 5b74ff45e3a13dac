/*
 * Launches a Weibo share as soon as the activity first resumes, using share parameters read from
 * its launching intent. The request carries one text object, whose wording is picked by the
 * integer "status" extra. The Weibo client reports the result back through onNewIntent, which
 * hands the intent to the SDK; the SDK then calls onResponse. For success, cancel and failure,
 * onResponse shows a toast and finishes the activity. The send is kept to the first onResume so
 * that coming back from the Weibo client does not post a second request.
 */
package com.lorririx.magiceye;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.lorririx.utils.AccessTokenKeeper;

public class WBShareActivity extends Activity implements View.OnClickListener, IWeiboHandler.Response{
	private final static String TAG = "WBShareActivity";
	private CheckBox mTextCheckbox;
	// 图片分享勾选框
	private CheckBox mImageCheckbox;
	// 图片
	private ImageView mImageView;
	// 分享按钮
	private Button mSharedBtn;
	private TextView mTitleView;
	private String url;
	private String imgURL;
	/**
	 * Selects the share text in getTextObj: 1 gives the video wording and every other value gives
	 * the picture wording.
	 */
	private int status;
	private boolean hasAPP;
	// 微博API接口对象
	private IWeiboShareAPI mWeiboShareAPI = null;
	// 分享类型标识
	public static final String KEY_SHARE_TYPE = "key_share_type";
	// 微客户端分享
	public static final int SHARE_CLIENT = 1;
	// 一站式分享
	public static final int SHARE_ALL_IN_ONE = 2;
	// 分享类型
	private int mShareType = SHARE_CLIENT;
	/**
	 * Set before the first send and never reset, so each instance of this activity sends at most
	 * one request.
	 */
	private boolean hasSend = false;
	// 微博授权接口实例
	private AuthInfo mAuthInfo;
	private AccessTokenKeeper mAccessToken;
	// Oauth2.0 认证
	private Oauth2AccessToken readAccessToken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing "imgurl" or "url" extra leaves the field null, and a missing "status" defaults
		// to 0, which picks the picture text.
		imgURL = getIntent().getStringExtra("imgurl");
		url = getIntent().getStringExtra("url");
		status = getIntent().getIntExtra("status",0);
		hasAPP = getIntent().getBooleanExtra("hasAPP",false);
		// Created and registered here because onResume, which always runs after onCreate, sends
		// through this instance, and onNewIntent later uses it to decode the reply.
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp();
		
	}
	

	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// 把微博返回的分享结果交给 onResponse 处理
		 mWeiboShareAPI.handleWeiboResponse(intent, this);
	}
	
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Other error codes match no case, so nothing is shown and the activity stays open.
		switch (baseResp.errCode) {
		case WBConstants.ErrorCode.ERR_OK:
			Toast.makeText(WBShareActivity.this, "分享成功!", Toast.LENGTH_LONG).show();
			this.finish();
			break;
		case WBConstants.ErrorCode.ERR_CANCEL:
			Toast.makeText(WBShareActivity.this, "取消分享!", Toast.LENGTH_LONG).show();
			this.finish();
			break;
		case WBConstants.ErrorCode.ERR_FAIL:
			Toast.makeText(WBShareActivity.this, "分享错误!", Toast.LENGTH_LONG).show();
			this.finish();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A send happens only on the first resume, so returning from the Weibo client does not
		// send the request again.
		if (!hasSend) {
			hasSend = true;
			sendMessage();
		}
	}

	void sendMessage(){
		// Passes the fields read from the intent in onCreate; of these, the overload only uses the
		// API instance and status.
		sendMessage(mWeiboShareAPI,this, url, imgURL, status, hasAPP);
	}

	@Override
	public void onClick(View v) {
		
	}
	
	/** 
	 * 第三方应用发送请求消息到微博，唤起微博分享界面
	 */
	public void sendMessage(IWeiboShareAPI mWeiboShareAPI,Activity context,String url,String imgURL, int status,boolean hasAPP) {
		// 1. 初始化微博的分享消息（文本）
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		
		// With status 1 the text is the video sentence; with status 0 (the default) or any other
		// value it is the picture sentence.
		weiboMessage.textObject = getTextObj(status);

		// 2. 初始化数据请求消息
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		
		// Uses the current time in milliseconds as a string, so each request gets a time-based
		// transaction id.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		// 3. 注册第三方应用到微博客户端中
		IWeiboShareAPI shareApi = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
		// This second instance is only registered; the request below goes through the
		// mWeiboShareAPI parameter.
		shareApi.registerApp();
		
		// 4. 发送请求消息到微博，唤起微博分享界面
			mWeiboShareAPI.sendRequest(context,request);
		
	}
	
	/**
	 * @return 分享的文本模板
	 * 
	 */
	private TextObject getTextObj(int status) {
		TextObject textObject = new TextObject();
		if(status == 1){
		textObject.text = "我用暴风魔眼拍摄的720度全景视频，很棒！一起体验吧！";
		}
		else{
			textObject.text = "我用暴风魔眼拍摄的720度全景图片，很棒！一起体验吧！";
		}
		return textObject;
	}

	/**
	 * 创建图片消息对象。
	 * 
	 * @return 图片消息对象。
	 */
	private ImageObject getImageObj(String imgURL) {
		// 创建媒体消息
		ImageObject imageObject = new ImageObject();
		// BitmapFactory.decodeFile returns null when the path cannot be decoded, and that null is
		// passed straight to setImageObject.
		Bitmap bitmapDrawable = BitmapFactory.decodeFile(imgURL);
		imageObject.setImageObject(bitmapDrawable);
		return imageObject;
	}
	
	/**
	 * 创建多媒体（网页）消息对象。
	 * 
	 * @return 多媒体（网页）消息对象。
	 */
	private WebpageObject getWebpageObj(String url) {
		WebpageObject mediaObject = new WebpageObject();
		// A new GUID is generated on every call, so two web page objects built from the same url
		// still get different identifiers.
		mediaObject.identify = Utility.generateGUID();
	    mediaObject.actionUrl = url;
		return mediaObject;
	}
	
	/**
	 * All three callbacks have empty bodies, so any authorization result passed to this listener
	 * is dropped.
	 */
	class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {

        }

        @Override
        public void onCancel() {
            
        }

        @Override
        public void onWeiboException(WeiboException e) {

        }
}
	
	
	

}
