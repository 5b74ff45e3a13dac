/*
 * Keeps the signed-in user's account data and login flags in a SharedPreferences file named
 * hasLogin, behind one lazily created instance. Flags are read with false, 0 or empty-string
 * defaults and written with synchronous commits. setLocalUser copies the stored profile into one
 * shared MagicEyeUser, which getMagicEyeUser returns. exitLogin wipes that object, the stored
 * profile and related values in another preference store, and signs out of EasyHuzzaManager. Call
 * setLocalUser or initUsrInfo after login data is saved so the in-memory user matches storage.
 */
package com.lorririx.magiceye.manager;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.utils.SharedPreferencesUtil;

/**
 * 账户数据管理器
 */
public class AccountManager {

	private static AccountManager mInstance;

	/**
	 * Field initializers run when getInstance first builds the object, so
	 * StormApplication.getInstance() must already be available at that point.
	 */
	private SharedPreferences mySharedPreferences = StormApplication.getInstance().getSharedPreferences("hasLogin", Activity.MODE_PRIVATE);
	/**
	 * One editor is shared by most setters, and each commit writes every change staged on it so
	 * far.
	 */
	private SharedPreferences.Editor editor = mySharedPreferences.edit();
	/**
	 * The same object is refilled by setLocalUser and cleared by exitLogin, so every caller
	 * holding it sees those changes.
	 */
	private MagicEyeUser mMagicEyeUser = new MagicEyeUser();
	private SharedPreferencesUtil mSharedPreferencesUtil;

	private AccountManager() {
		mSharedPreferencesUtil = new SharedPreferencesUtil(StormApplication.getInstance());
	}

	/**
	 * Creates the instance on the first call; both the method and the inner block lock
	 * AccountManager.class.
	 */
	public synchronized static AccountManager getInstance() {
		synchronized (AccountManager.class) {
			if (mInstance == null) {
				mInstance = new AccountManager();
			}
		}
		return mInstance;
	}

	/**
	 * 获取當前用戶是否已经登陆过
	 * @return hasLogin
	 */
	public boolean isLogin() {
		boolean hasLogin = mySharedPreferences.getBoolean("hasLogin", false);
		return hasLogin;
	}

	/**
	 * 获取當前用戶是否是第一次登录
	 * @return isFirstLogin
	 */
	public boolean isFirstLogin() {
		// Returns false when setIsFirstLogin has never run.
		boolean firstLogin = mySharedPreferences.getBoolean("firstLogin", false);
		return firstLogin;
	}
	
	public boolean getHasNewGiftTask(){
		boolean hasNew = mySharedPreferences.getBoolean("hasNewGiftTask", false);
		return hasNew;
	}
	
	public void setHasNewGiftTask(boolean ishave){
		editor.putBoolean("hasNewGiftTask",ishave);
		editor.commit();
	}

	public void setHasLogin(boolean haslogin) {
		editor.putBoolean("hasLogin",haslogin);
		editor.commit();
	}

	public void setIsFirstLogin(boolean firstLogin) {
		editor.putBoolean("firstLogin",firstLogin);
		editor.commit();
	}
	
	public void setIsNicktip(boolean firstNicktip) {
		editor.putBoolean("firstnicktip",firstNicktip);
		editor.commit();
	}
	
	
	public void setShareCodeValid(boolean isvalid){
		editor.putBoolean("shareCodeValid", isvalid);
		editor.commit();
	}
	
	public boolean getShareCodeValid(){
		boolean isvalid = mySharedPreferences.getBoolean("shareCodeValid", false);
		return isvalid;
	}
	
	
	public String getDefaultUserID(){
		String uid = mySharedPreferences.getString("uid", "");
		return uid;
	}
	
	public int getLightModel(){
		return mySharedPreferences.getInt("lightmodel", 0);
	}
	
	public void setLightModel(int lightmodel){
		// Uses a fresh editor rather than the shared one, so only this key is committed here.
		mySharedPreferences.edit().putInt("lightmodel", lightmodel).commit();
	}
	
	public void setPlayPageLightValue(int lightValue){
		mySharedPreferences.edit().putInt("playpagelightvalue", lightValue).commit();
	}
	
	public void setScencePageLightValue(int lightValue){
		mySharedPreferences.edit().putInt("scencepagelightvalue", lightValue).commit();
	}

	/**
	 * 获取用户信息，
	 * 
	 * @return
	 */
	public MagicEyeUser setLocalUser() {
		// Reads each stored field, using empty strings or 0 for absent keys, then writes them all
		// into the shared user object.
		String uid = mySharedPreferences.getString("uid", "");
		String username = mySharedPreferences.getString("usrname", "");
		String nikename = mySharedPreferences.getString("nickname", "");
		String mobile = mySharedPreferences.getString("mobile", "");
		String recharge_modou = mySharedPreferences.getString("recharge_modou", "");
		String gift_modou = mySharedPreferences.getString("gift_modou", "");
		String bfcsid = mySharedPreferences.getString("bfcsid", "");
		String st = mySharedPreferences.getString("st", "");
		int ssottl = mySharedPreferences.getInt("ssottl", 0);
		String ssostatus = mySharedPreferences.getString("ssostatus", "");
		String logoUrl = mySharedPreferences.getString("logourl", "");
		// When mobile is empty, for example because it was never saved, the value stored under
		// phoneNum is used instead; exitLogin clears both keys.
		if (TextUtils.isEmpty(mobile)) {
			mobile = mySharedPreferences.getString("phoneNum", "");
		}
		String email = mySharedPreferences.getString("email", "");
		mMagicEyeUser.setUid(uid);
		mMagicEyeUser.setMobile(mobile);
		mMagicEyeUser.setNikename(nikename);
		mMagicEyeUser.setUsername(username);
		mMagicEyeUser.setEmail(email);
		mMagicEyeUser.setRecharge_modou(recharge_modou);
		mMagicEyeUser.setGift_modou(gift_modou);
		mMagicEyeUser.setBfcsid(bfcsid);
		mMagicEyeUser.setSt(st);
		mMagicEyeUser.setSsottl(ssottl);
		mMagicEyeUser.setSsostatus(ssostatus);
		mMagicEyeUser.setLogourl(logoUrl);

		// The object's login state follows the hasLogin flag, not whether a uid was found.
		if (isLogin()) {
			mMagicEyeUser.setLogin(true);
		} else {
			mMagicEyeUser.setLogin(false);
		}
		return mMagicEyeUser;
	}

	public void initUsrInfo() {
		setLocalUser();
	}

	/**
	 * 退出登陆
	 */
	public void exitLogin() {

		mMagicEyeUser.setUid("");
		mMagicEyeUser.setUsername("");
		mMagicEyeUser.setMobile("");
		mMagicEyeUser.setEmail("");
		mMagicEyeUser.setNikename("");
		mMagicEyeUser.setRecharge_modou("");
		mMagicEyeUser.setGift_modou("");
		mMagicEyeUser.setBfcsid("");
		mMagicEyeUser.setSt("");
		mMagicEyeUser.setLogin(false);
		
		// These values live in the store handled by SharedPreferencesUtil, not in the hasLogin
		// file; select_status resets to -1 rather than 0.
		mSharedPreferencesUtil.setString("cloudUserId","");
		mSharedPreferencesUtil.setString("cloudUserPwd","");
		mSharedPreferencesUtil.setString("thumbnailpath", "");
		mSharedPreferencesUtil.setString("resourcepath", "");
		mSharedPreferencesUtil.setString("duration", "");
		mSharedPreferencesUtil.setInt("select_status", -1);
		
		// Signs out of the device service and drops its device list before the local profile is
		// erased.
		EasyHuzzaManager.logout();
		EasyHuzzaManager.removeAllDevices();

		// 清空数据
		editor.putBoolean("hasLogin", false);
		editor.putString("uid", "");
		editor.putString("usrname", "");
		editor.putString("nickname", "");
		editor.putString("mobile", "");
		editor.putString("phoneNum", "");
		editor.putString("email", "");
		editor.putString("recharge_modou", "");
		editor.putString("gift_modou", "");
		editor.putString("bfcsid", "");
		editor.putString("st", "");
		editor.putInt("ssottl", 0);
		editor.putString("ssostatus", "");
		editor.putString("logourl", "");
		editor.putInt("gifttask_lastAid", 0);
		// Keys such as firstLogin, hasNewGiftTask, shareCodeValid and the light settings are not
		// touched here, so they survive a logout.
		editor.commit();
	}

	public MagicEyeUser getMagicEyeUser() {
		return mMagicEyeUser;
	}
}
