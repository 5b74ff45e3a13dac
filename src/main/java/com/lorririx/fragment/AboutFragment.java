/*
 * Shows the settings screen of AboutActivity. The layout and its listeners are set up once, and
 * each onCreateView then refreshes the update row from cached version data, draws a QR code for
 * the download page and shows the saved transfer mode. loadApkInfo fetches the current APK record
 * in the background and caches its page address in SharedPreferences, which later runs fall back
 * on when the request returns no JSON. Clicks go through onClick, which opens UpdateDialog from
 * the cached title and content, or opens TransferModeDialog, whose row clicks come back to this
 * same listener and are saved through changeUI.
 */
package com.lorririx.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.APKDownloadEntity;
import com.lorririx.log.Log;
import com.lorririx.magiceye.AboutActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.service.ApkDownloadService;
import com.lorririx.utils.DensityUtil;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.zxing.CreateQRImage;
import com.lorririx.widget.CommonTitleBar;
import com.lorririx.widget.dialog.TransferModeDialog;
import com.lorririx.widget.dialog.UpdateDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 关于我们
 */
public class AboutFragment extends AbsBaseFragment implements View.OnClickListener,UpdateDialog.UploadDialogListener {
	private static final String TAG = AboutFragment.class.getSimpleName();

	private AboutActivity mAboutActivity;
	private ListView mListView;
	private Context mSubContext;
	private CommonTitleBar mTitleBar;
	private RelativeLayout updateRL;
	private Button btnLogout;
	private ImageView zcodeImg;
	private RelativeLayout versnInfo;
	private RelativeLayout buyMoyan;
	/**
	 * Recreated on every onCreateView; holds the cached update status, server version, APK address
	 * and transfer-mode choice used throughout.
	 */
	private SharedPreferencesUtil sp;
	/**
	 * Loaded by checkVersionInfo from update_status, which defaults to -1 when never stored.
	 */
	private int updateStat;
	private RelativeLayout select_transfer_mode_layout;
	/**
	 * Server version read from update_vername, defaulting to 1.0 when never stored.
	 */
	private float verName;
	private TextView updateTip;
	private TextView transferInfo;
	/**
	 * Set each time showTransferDialog runs; the always-ask, copy and cut click cases dismiss it,
	 * so they depend on that dialog having been shown first.
	 */
	private TransferModeDialog dialog;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated begin");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate begin");
		super.onCreate(savedInstanceState);
	}
	

	@Override
	public void onResume() {
		Log.i(TAG, "onResume begin");
		super.onResume();
		// Paired with onPageEnd in onPause under the same TAG, so the analytics library can time
		// how long this page was shown.
		MobclickAgent.onPageStart(TAG); // 统计页面
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause begin");
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy begin");
		super.onDestroy();
		clear();
	}

	@Override
	public void handleMessage(Message msg) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view is returned.
		if (container == null) {
			return null;
		}

		// The view tree and its listeners are built only on the first call; later calls reuse
		// mContainer and only refresh the dynamic parts below.
		if (mContainer == null) {
			Log.i(TAG, "onCreateView mContainer is null");
			mAboutActivity = (AboutActivity) getActivity();
			mSubContext = mAboutActivity.getBaseContext();
			mContainer = (ViewGroup) getActivity().getLayoutInflater()
					.inflate(R.layout.about_frame, null);
			mTitleBar = (CommonTitleBar) mContainer
					.findViewById(R.id.common_titlebar);
			String title = getResources().getString(R.string.setting);
			select_transfer_mode_layout = (RelativeLayout)mContainer.findViewById(R.id.select_transfer_mode_layout);
			updateRL = (RelativeLayout)mContainer.findViewById(R.id.new_version_layout);
			versnInfo = (RelativeLayout)mContainer.findViewById(R.id.version_info_layout);
			buyMoyan = (RelativeLayout)mContainer.findViewById(R.id.buy_magic_eye_layout);
			updateTip = (TextView)mContainer.findViewById(R.id.new_version_tv);
			btnLogout = (Button) mContainer.findViewById(R.id.logout);
			zcodeImg = (ImageView)mContainer.findViewById(R.id.qrcode_img);
			select_transfer_mode_layout.setOnClickListener(this);
			mTitleBar.setTitle(title);
			mTitleBar.setOnclickListener(this);
			// Logout is disabled for a user who is not logged in, although its click listener is
			// still attached.
			if(!AccountManager.getInstance().getMagicEyeUser().isLogin()){
				btnLogout.setEnabled(false);
			}
			btnLogout.setOnClickListener(this);
			updateRL.setOnClickListener(this);
			mContainer.setFocusableInTouchMode(true);
			mContainer.requestFocus();
			transferInfo = (TextView)mContainer.findViewById(R.id.buy_magic_eye_arrow);
			buyMoyan.setOnClickListener(this);
			versnInfo.setOnClickListener(this);
		}

		// Everything from here runs on every call, so the update row, QR code and transfer label
		// show the current stored values each time the view is created.
		sp = new SharedPreferencesUtil(mSubContext);
		checkVersionInfo();
		// A QR code for a fixed address is drawn first. loadApkInfo then replaces it with the
		// version-specific address.
		new CreateQRImage(zcodeImg).createQRImage("http://dl.downloads.example/download/download.html");
		loadApkInfo();
		// Uses the same mapping as changeUI: no remembered choice shows transfer_mode1, a
		// remembered cutorcopy of 1 shows transfer_mode3, and any other value shows
		// transfer_mode2.
		if(sp.getBoolean("remember", false)){
			if(sp.getInt("cutorcopy", 1) == 1){
				transferInfo.setText(getResources().getString(R.string.transfer_mode3));
			}else{
				transferInfo.setText(getResources().getString(R.string.transfer_mode2));
			}
		}else{
			transferInfo.setText(getResources().getString(R.string.transfer_mode1));
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * Requests UrlConst.CURRENT_APK_URL and, when JSON comes back, builds the address from the
	 * first data entry as downloadPage plus a version query. For example, page P and version 2.1
	 * give P?version=2.1. That address is cached under update_apk_url and drawn as a QR code.
	 */
	private void loadApkInfo(){
		
		AQuery aqAnnounce = new AQuery(mBaseFragmentActivity);
		Map<String, String> params = new HashMap<String, String>();
		aqAnnounce.ajax(UrlConst.CURRENT_APK_URL,JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						
						if(json != null){
							Gson gson = new Gson();
							Type type = new TypeToken<APKDownloadEntity>() {
			                }.getType();
			                final APKDownloadEntity infos = gson.fromJson(json.toString(), type);
			                if(infos != null){
			                	final String apkurl = infos.data.get(0).downloadPage+"?version="+infos.data.get(0).version;
			                	sp.setString("update_apk_url", apkurl);
			                	// Drawing the QR code updates zcodeImg, so it is posted to the UI
			                	// thread.
			                	mBaseFragmentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new CreateQRImage(zcodeImg).createQRImage(apkurl);
									}
								});
			                }
						}else{
							// When there is no JSON, the last cached address is redrawn; an empty
							// cache leaves the fixed-address QR code in place.
							final String apkURL = sp.getString("update_apk_url", "");
							if(!apkURL.equals("")){
								mBaseFragmentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new CreateQRImage(zcodeImg).createQRImage(apkURL);
									}
								});
							}
						}
						
						
					}
				});

	
	}
	
	private void checkVersionInfo(){
		// Only a stored update_status of 0 leads to a version comparison; the default -1 and any
		// other value leave the update row as laid out.
		updateStat = sp.getInt("update_status", -1);
		verName = sp.getFloat("update_vername", 1.0f);
		if(updateStat == 0){
	        PackageManager manager;  
	        PackageInfo info = null;  

	        try {
	            manager = mBaseFragmentActivity.getPackageManager();  
	            info = manager.getPackageInfo(mSubContext.getPackageName(), 0);  
	            String versionName = info.versionName;  
	            int versionCode = info.versionCode;  
	            // Versions are compared as floats, as the server gives its version, so "1.10" parses
	            // to 1.1 and ranks below "1.9". A versionName that is not one number leaves the row as
	            // it is.
	            if(Float.parseFloat(versionName) < verName){
	            	// A newer server version makes the row focusable and shows the new-version
	            	// text in red; otherwise the row is not focusable and shows the tip in
	            	// black_25.
	            	updateRL.setFocusable(true);
	            	updateTip.setText(mSubContext.getResources().getString(R.string.exist_new_version));
	            	updateTip.setTextColor(mSubContext.getResources().getColor(R.color.red_version));
	            }else{
	            	updateRL.setFocusable(false);
	            	updateTip.setText(mSubContext.getResources().getString(R.string.update_tips));
	            	updateTip.setTextColor(mSubContext.getResources().getColor(R.color.black_25));
	            }
	        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {  
	        	  e.printStackTrace();  
	        }  
			
				
		}
	}
	
	/**
	 * Builds a centred UpdateDialog with one padded TextView per line of info, placed with 30 dp
	 * left and 10 dp top padding converted to pixels by DensityUtil. forceUpd selects the forced
	 * or the normal layout.
	 */
	private void showUpdateDialog(String title,String info,boolean forceUpd){
		UpdateDialog dialog = new UpdateDialog(mAboutActivity, R.style.DialogTheme, this);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		window.setGravity(Gravity.CENTER);
		// The regex \+++ matches one or more plus signs in a row, so "a+++b" splits into "a" and
		// "b".
		String[] strs = info.split("\\+++");
		if(strs != null && strs.length > 0){
			for(int i = 0 ;i < strs.length ;i++){
				String str = strs[i];
				TextView child = new TextView(mSubContext);
				child.setText(str);
				child.setPadding(DensityUtil.dip2px(mSubContext, 30), DensityUtil.dip2px(mSubContext, 10), 0, 0);
				dialog.addView(child,0);
			}
		}
		if(forceUpd){ //强制升级
			dialog.setForceUI();
		}else{//普通升级
			dialog.setUnForceUI();
		}
		dialog.setTitleInfo(title);
		dialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_back_layout:
			mAboutActivity.onBackPressed();
			break;
		case R.id.buy_magic_eye_layout:
			MobclickAgent.onEvent(mAboutActivity, "side_setting_buyeye_item_times");
			break;
		case R.id.version_info_layout:
			MobclickAgent.onEvent(mAboutActivity, "side_setting_copyright_itme_times");

			break;
		case R.id.new_version_layout:
			// Opens the dialog only when both title and content were cached, and always uses the
			// non-forced layout here.
			String title = sp.getString("update_title_info", "");
			String infos = sp.getString("update_content_info", "");
			if(!title.equals("") && !infos.equals("")){
				showUpdateDialog(title,infos,false);
			}
			MobclickAgent.onEvent(mAboutActivity, "side_setting_update_times");
			break;
		case R.id.logout:
			// Clears the login and then finishes the activity; the analytics event is still sent
			// against the finishing activity.
			AccountManager.getInstance().exitLogin();
			mAboutActivity.finish();
			MobclickAgent.onEvent(mAboutActivity, "side_setting_logout_times");
			break;
		// These three ids belong to rows inside TransferModeDialog, which was given this fragment
		// as its click listener.
		case R.id.always_ask_layout:
			changeUI(3);
		    dialog.dismiss();
			break;
		case R.id.copy_layout:
			changeUI(1);
			dialog.dismiss();
			break;
		case R.id.cut_layout:
			changeUI(2);
			dialog.dismiss();
			break;
		case R.id.select_transfer_mode_layout:
			showTransferDialog();
			
			break;

		default:
			break;
		}
	}
    /**
     * 设置用户的传送模式
     */
	private void changeUI(int i) {
		// 1 saves copy and 2 saves cut, and both mark the choice as remembered. 3 only clears
		// remembered, so the user is asked each time while cutorcopy keeps its old value. Any
		// other value changes nothing.
		if(i == 1){
			sp.setInt("cutorcopy", 1);  //设置为复制
			transferInfo.setText(getResources().getString(R.string.transfer_mode3));
			sp.setBoolean("remember", true);
		}else if(i == 2){
			sp.setInt("cutorcopy", 2);   //设置为剪切
			transferInfo.setText(getResources().getString(R.string.transfer_mode2));
			sp.setBoolean("remember", true);
		}else if(i == 3){   
			sp.setBoolean("remember", false);  //设置每次都询问
			transferInfo.setText(getResources().getString(R.string.transfer_mode1));
		}
		
	}
    /**
     * 显示传送模式的dialog 
     */
	private void showTransferDialog() {
		dialog = new TransferModeDialog(mAboutActivity,this);
		WindowManager wm = mAboutActivity.getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		// The dialog spans the full screen width and is 0.461 of that width tall, truncated: a
		// width of 1080 pixels gives 497. It is anchored to the bottom.
		params.height = (int) (width*0.461);
		window.setAttributes(params);
		window.setGravity(Gravity.BOTTOM);
		dialog.show();
	}

	@Override
	public void continueUpload() {
		// Runs when the user accepts in UpdateDialog. It starts ApkDownloadService with a bundle,
		// stored under "bundle", that holds the title and the stored upate_apkpath value as
		// apddownload_url; the value is empty when nothing was stored.
		Intent msgIntent = new Intent();
		msgIntent.setClass(mSubContext, ApkDownloadService.class);
		Bundle bd = new Bundle();
		bd.putString("title", "暴风魔眼");
	    String apkPath = sp.getString("upate_apkpath", "");
	  	bd.putString("apddownload_url",apkPath);
	  	msgIntent.putExtra("bundle", bd);
	  	mSubContext.startService(msgIntent);
	}

	/**
	 * Declining the update needs no action here.
	 */
	@Override
	public void cancelUpload() {
		
	}

}
