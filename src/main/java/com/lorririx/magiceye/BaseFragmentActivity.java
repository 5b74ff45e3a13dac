/*
 * Sets up a Weibo share API in onCreate(). Share results arriving through onNewIntent() go to
 * onResponse(), which shows a short toast for each known result code. The navigation helpers start
 * another screen, pass extras where needed, and apply the same slide-from-right transition.
 * Subclasses use these helpers and getWeiboShareAPI(). showNotification() starts
 * NotificationService with connection extras.
 */
package com.lorririx.magiceye;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.lorririx.entity.UserGeneratedContent;
import com.lorririx.service.NotificationService;

public class BaseFragmentActivity extends FragmentActivity implements IWeiboHandler.Response{

	private IWeiboShareAPI mWeiboShareAPI = null;
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	    // Depends on onCreate() having created the API. Passing this activity as the handler
	    // routes the share result to onResponse().
	    mWeiboShareAPI.handleWeiboResponse(intent, this);
	}
	
	/**
	 * 只设置页面切换动画
	 */
	public void gotoConnectMagicEyeActivity() {
		// overridePendingTransition() applies to the transition just started or finished, so this
		// only animates whatever the caller triggered right before.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creating and registering the API here lets every subclass share without its own setup.
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp();
	}
	
	/**
	 * 跳转到AboutActivity
	 */
	public void gotoAboutActivity() {
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
		// The animation call must follow startActivity() to apply to that transition. Every goto
		// helper uses the same in_from_right/out_to_left pair.
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 跳转到CollectTopicActivity
	 */
	public void gotoCollectTopicActivity() {
		Intent intent = new Intent(this, CollectTopicActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 跳转到UserInfoEditActivity
	 */
	public void gotoMyInfoActivity() {
		Intent intent = new Intent(this, UserInfoEditActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * 跳转到ConcernActivity
	 */
	public void gotoConcernActivity() {
		Intent intent = new Intent(this, ConcernActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 跳转到MagicEyeManagerListActivity
	 */
	public void gotoMagicManagerListActivity() {
		Intent intent = new Intent(this, MagicEyeManagerListActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 只设置页面切换动画
	 */
	public void gotoGuideActivity() {
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 跳转到用户详情页
	 */
	public void gotoUserDetailActivity(String userId) {
		Intent intent = new Intent(this, UserDetailActivity.class);
		// The target screen reads the id under the key "userId".
		intent.putExtra("userId", userId);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 跳转到AddMajordomoActivity
	 */
	public void gotoAddMajordomoActivity() {
		Intent intent = new Intent(this, AddMajordomoActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * 跳转MagicEyeSettingActivity
	 */
	public void gotoMagicEyeSettingActivity(int index) {
		Intent intent = new Intent(this, MagicEyeSettingActivity.class);
		// The "index_magic_eye" key is shared with the share and play helpers below.
		intent.putExtra("index_magic_eye", index);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	public void gotoCommentActivity(UserGeneratedContent ugc) {
		Intent intent = new Intent(this, CommentActivity.class);
		Bundle bundle = new Bundle();
		// The content goes into a Bundle under "ugc", so the target reads it with
		// getSerializable("ugc").
		bundle.putSerializable("ugc", ugc);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	public void gotoAddConcernActivity() {
		Intent intent = new Intent(this, AddConcernActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	public void gotoUserLoginActivity() {
        Intent intent = new Intent(this, UserLoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	public void gotoUserRegActivity() {
        Intent intent = new Intent(this, UserRegActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	public void gotoUserFindPwdActivity() {
        Intent intent = new Intent(this, UserFindPwdActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	public void gotoAddOtherMagicEyeActivity() {
        Intent intent = new Intent(this, AddOtherMagicEyeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	public void gotoIssueNewContentActivity() {
        Intent intent = new Intent(this, IssueNewContentActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 跳转台选择视频分享的界面
	 */
	public void gotoSelectContentActivity() {
		Intent intent = new Intent(this, SelectContentActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 跳转到授权界面
	 */
	public void gotoWBAuthActivity() {
        Intent intent = new Intent(this, WBAuthActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * 跳转到ShareMagicEyeToPublicActivity
	 */
	public void gotoShareMagicEyeToPublicActivity(int index) {
		Intent intent = new Intent(this, ShareMagicEyeToPublicActivity.class);
		intent.putExtra("index_magic_eye", index);
		startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	
	/**
	 * 二维码扫描界面
	 */
	public void gotoCodeScanActivity(int requestCode) {
		Intent intent = new Intent(this, CodeScanActivity.class);
		// The scan result comes back to this activity's onActivityResult() with the same
		// requestCode.
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * 跳转到MagicEyePlayActivity
	 */
	public void gotoMagicEyePlayActivity(int index) {
		Intent intent = new Intent(this, MagicEyePlayActivity.class);
		intent.putExtra("index_magic_eye", index);
		startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	
	/**
	 * 跳转到CommonActivity
	 */
	public void gotoCommonActivity() {
		Intent intent = new Intent();
		intent.setClass(this, CommonActivity.class);
		startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        // Finishing after the start removes this screen, so Back from CommonActivity does not
        // return here.
        finish();
	}
	/**
	 * 跳转到MagicEyeActivity
	 */
	public void gotoMagicEyeActivity(int status) {
		Intent intent = new Intent(this, MagicEyeActivity.class);
		intent.putExtra("status", status);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Codes 0, 1 and 2 each show a short toast. Any other code gives no feedback.
		switch (baseResp.errCode) {
		case 0: // 成功
			Toast.makeText(getBaseContext(), "\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT).show();
			break;
		case 1: // 取消
			Toast.makeText(getBaseContext(), "\u53d6\u6d88\u5206\u4eab", Toast.LENGTH_SHORT).show();
			break;
		case 2: // 失败
			Toast.makeText(getBaseContext(), "\u5206\u4eab\u5931\u8d25", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns null until onCreate() has run.
	 */
	public IWeiboShareAPI getWeiboShareAPI() {
		return mWeiboShareAPI;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void showNotification(String ip, String psd) {
		Intent intent = new Intent(this, NotificationService.class);		
		intent.putExtra("ipAddress", ip);
		intent.putExtra("psd", psd);
		// Each call delivers a new intent carrying the "ipAddress" and "psd" extras to
		// NotificationService, whether or not it is already running.
		startService(intent);
	}
}
