/*
 * Every request goes through post(). It submits a form on the "account" executor and hands the
 * reply's status and JSON back on the main looper, or -1 and null when there is no usable reply.
 * Thin wrappers reshape that into each caller's own code scheme, so callers must follow the scheme
 * on each method: sign-in calls report 0 for success, most others 1. Sign-in replies are saved
 * into the "hasLogin" preferences, which userParams reads back as the current user. The cloud
 * login stores credentials through SharedPreferencesUtil and moves StormHuzzaManager's one-shot
 * callback onto the main thread.
 */
package com.lorririx.magiceye.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.https.HttpUtils;
import com.lorririx.log.Log;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.ThreadPoolManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 账户的网络请求：账户登录服务（sso）的登录、注册信息、绑定手机、云端账户，以及魔眼服务器的用户信息。
 * sso的应答为 {"status":1,"info":{…}}，失败时 {"status":0,"msg":"…"}。请求在后台线程进行，结果在主线程回调
 */
public class AccountHttpManager {

	private static final String TAG = AccountHttpManager.class.getSimpleName();

	/** 账户登录服务上path的地址 */
	private static String sso(String path) {
		// path is appended as is, so it must start with "/". The base can be replaced through the
		// magiceye.sso_https system property.
		return System.getProperty("magiceye.sso_https", "https://sso.account.example") + path;
	}

	/**
	 * The text the IcallBack helpers report for network failures.
	 */
	private static final String NETWORK_BAD = "网络不佳请稍后再试";

	/**
	 * Created lazily by the synchronized getInstance(), so one instance serves the whole process.
	 */
	private static AccountHttpManager mInstance;

	/**
	 * Bound to the main looper, so callbacks reach UI code whichever thread ran the request.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * For methods that report one value: a String from the register and bind calls, an Integer
	 * from CheckLogin.
	 */
	public interface IcallBack {
		void resultCallBack(Object obj);
	}

	public synchronized static AccountHttpManager getInstance() {
		if (mInstance == null) {
			mInstance = new AccountHttpManager();
		}
		return mInstance;
	}

	/**
	 * 手机号登录，成功时保存用户信息。回调：0成功，1失败（附服务器的提示），-1网络异常
	 */
	public void userLogin(String phone, String pwd, ICustomCallBack callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", phone);
		params.put("password", pwd);
		signIn(sso("/api/login"), params, callBack);
	}

	/**
	 * 用微博授权登录，回调同userLogin
	 */
	public void weiboLogin(String weiboUid, String accessToken, ICustomCallBack callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("weibo_uid", weiboUid);
		params.put("access_token", accessToken);
		signIn(sso("/api/login/weibo"), params, callBack);
	}

	/**
	 * 手机号注册，成功时保存新用户的信息，回调同userLogin
	 */
	public void userReg(String phone, String pwd, String captcha, ICustomCallBack callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", phone);
		params.put("password", pwd);
		params.put("captcha", captcha);
		signIn(sso("/api/register"), params, callBack);
	}

	/**
	 * Maps post()'s codes: status 1 becomes 0 after saving the user, -1 stays -1, and any other
	 * status (for example 0) becomes 1 with the reply's msg, empty if absent.
	 */
	private void signIn(String url, Map<String, String> params, final ICustomCallBack callBack) {
		post(url, params, new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				JSONObject json = (JSONObject) result;
				if (code == 1) {
					// The user is saved before the caller hears of it, so when code 0 arrives the
					// preferences already hold the new user.
					saveUser(json.optJSONObject("info"));
					callBack.onResult(0, null);
				} else if (code == -1) {
					callBack.onResult(-1, null);
				} else {
					callBack.onResult(1, json.optString("msg"));
				}
			}
		});
	}

	/**
	 * 向手机发送验证码（注册、找回密码）。回调：1已发送，0失败（附服务器的提示），-1网络异常
	 */
	public void sendCaptcha(String phone, ICustomCallBack callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", phone);
		post(sso("/api/captcha"), params, message(callBack));
	}

	/**
	 * 用验证码重设密码，回调同sendCaptcha
	 */
	public void resetPwd(String phone, String captcha, String pwd, ICustomCallBack callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("mobile", phone);
		params.put("captcha", captcha);
		params.put("password", pwd);
		post(sso("/api/password/reset"), params, message(callBack));
	}

	private ICustomCallBack message(final ICustomCallBack callBack) {
		return new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				// Passes the status on unchanged with the reply's msg; msg is skipped only on -1,
				// because then there is no JSON.
				callBack.onResult(code, code == -1 ? null : ((JSONObject) result).optString("msg"));
			}
		};
	}

	/**
	 * 用户信息存入"hasLogin"，AccountManager从这里读取
	 */
	private void saveUser(JSONObject info) {
		SharedPreferences.Editor editor = StormApplication.getInstance()
				.getSharedPreferences("hasLogin", Context.MODE_PRIVATE).edit();
		// A missing field is stored as optString's empty string, so an earlier user's value under
		// that key is overwritten too.
		String[] keys = { "uid", "nickname", "mobile", "email", "logourl", "st", "ssostatus", "bfcsid",
				"recharge_modou", "gift_modou" };
		for (String key : keys) {
			editor.putString(key, info.optString(key));
		}
		// The reply's username is stored under the key "usrname", which readers must use.
		editor.putString("usrname", info.optString("username"));
		// Stored as an int; a missing ssottl gives 0.
		editor.putInt("ssottl", info.optInt("ssottl"));
		editor.commit();
	}

	/**
	 * 当前用户是否已有魔眼的注册信息。回调：0已有，1没有，2服务器拒绝，-1网络异常
	 */
	public void checkUserExist(final ICustomCallBack callBack) {
		post(sso("/api/user/exist"), userParams(), new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				if (code == 1) {
					JSONObject info = ((JSONObject) result).optJSONObject("info");
					// A missing info object counts as "not there", so the caller will write
					// registration info.
					callBack.onResult(info != null && info.optBoolean("exist") ? 0 : 1, null);
				} else {
					// Every other status becomes 2, which keeps -1 apart as the network case.
					callBack.onResult(code == -1 ? -1 : 2, null);
				}
			}
		});
	}

	/**
	 * 写入用户的注册信息（uid、手机号、昵称）。回调："1"成功，网络异常时NETWORK_BAD，否则服务器的提示
	 */
	public void updateRegisterInfo(MagicEyeUser user, IcallBack callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", user.getUid());
		params.put("mobile", user.getMobile());
		params.put("nickname", user.getNikename());
		post(sso("/api/user/register"), params, result(callBack));
	}

	/**
	 * 为用户绑定手机号，回调同updateRegisterInfo
	 */
	public void updateBindMobileInfo(MagicEyeUser user, IcallBack callBack) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", user.getUid());
		params.put("mobile", user.getMobile());
		post(sso("/api/user/bind_mobile"), params, result(callBack));
	}

	private ICustomCallBack result(final IcallBack callBack) {
		return new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				// Success is the string "1", not a number, so callers compare against that text.
				callBack.resultCallBack(code == 1 ? "1" : code == -1 ? NETWORK_BAD
						: ((JSONObject) result).optString("msg"));
			}
		};
	}

	/**
	 * 取用户的云端账户。回调：1和账户的JSON文本（cloud_id、cloud_pwd），0失败，-1网络异常
	 */
	public void getCloudUserInfo(String uid, final ICustomCallBack callBack) {
		// The local user's uid and st are sent, with uid then replaced by the requested one.
		Map<String, String> params = userParams();
		params.put("uid", uid);
		post(sso("/api/user/cloud"), params, new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				// The info object travels as text. If it is absent, String.valueOf gives "null",
				// which checkCloudUser fails to parse and reports as 0.
				callBack.onResult(code, code == 1 ? String.valueOf(((JSONObject) result).optJSONObject("info")) : null);
			}
		});
	}

	/**
	 * 保存getCloudUserInfo得到的云端账户并登录云端。回调：1成功，0失败
	 */
	public void checkCloudUser(String joData, ICustomCallBack callBack) {
		try {
			JSONObject jo = new JSONObject(joData);
			SharedPreferencesUtil prefs = new SharedPreferencesUtil(StormApplication.getInstance());
			// getString throws JSONException for a missing key, which leads to code 0 below.
			prefs.setString("cloudUserId", jo.getString("cloud_id"));
			prefs.setString("cloudUserPwd", jo.getString("cloud_pwd"));
		} catch (JSONException e) {
			Log.i(TAG, "checkCloudUser " + joData, e);
			// This failure is reported directly on the calling thread, not posted like the other
			// results.
			callBack.onResult(0, null);
			return;
		}
		cloudUserLogin(callBack);
	}

	/**
	 * 用保存的云端账户登录云端（StormHuzzaManager）。回调：1成功，0失败或没有账户
	 */
	public void cloudUserLogin(final ICustomCallBack callBack) {
		SharedPreferencesUtil prefs = new SharedPreferencesUtil(StormApplication.getInstance());
		String id = prefs.getString("cloudUserId", "");
		String pwd = prefs.getString("cloudUserPwd", "");
		// Without a stored id, nothing is attempted and 0 is posted.
		if (StringUtils.isEmpty(id)) {
			callBack(callBack, 0, null);
			return;
		}
		final StormHuzzaManager manager = StormHuzzaManager.getInstance();
		// 云端在自己的线程上回调，转到主线程；只回调这次登录，之后云端自动重新登录时不再回调
		manager.setmICustomCallBack(new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				manager.setmICustomCallBack(null);
				callBack(callBack, code, result);
			}
		});
		manager.login(id, pwd);
	}

	/**
	 * 启动时恢复本地用户，已登录则登录云端
	 */
	public void checkUserLogin() {
		// The stored user is restored before isLogin() is asked.
		AccountManager.getInstance().initUsrInfo();
		if (AccountManager.getInstance().isLogin()) {
			cloudUserLogin(new ICustomCallBack() {
				@Override
				public void onResult(int code, Object result) {
					Log.i(TAG, "checkUserLogin cloud login " + code);
				}
			});
		}
	}

	/**
	 * 向sso验证登录是否有效。回调Integer：1已登录，0未登录；网络异常时按本地的登录状态
	 */
	public void CheckLogin(final IcallBack callBack) {
		// Not logged in locally means no request at all; 0 is still posted, so the answer always
		// arrives asynchronously.
		if (!AccountManager.getInstance().isLogin()) {
			callBack(callBack, 0);
			return;
		}
		post(sso("/api/check/login"), userParams(), new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				// A network error keeps the user logged in (1); only a reply with another status,
				// such as 0, reports 0.
				callBack.resultCallBack(code == 1 || code == -1 ? 1 : 0);
			}
		});
	}

	/**
	 * Overload for IcallBack; the int is boxed into an Integer for resultCallBack.
	 */
	private void callBack(final IcallBack callBack, final int code) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.resultCallBack(code);
			}
		});
	}

	/**
	 * 把本地用户的昵称和头像更新到魔眼服务器。回调：1成功，0失败
	 */
	public void updateUserInfo(final ICustomCallBack callBack) {
		MagicEyeUser user = AccountManager.getInstance().setLocalUser();
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", user.getUid());
		params.put("nickName", user.getNikename());
		params.put("portraitImage", user.getLogourl());
		post(UrlConst.UPDATE_MJ_USER_INFO, params, new ICustomCallBack() {
			@Override
			public void onResult(int code, Object result) {
				// Success needs a reply carrying errCode "1000"; the reply's status field is not
				// checked here.
				callBack.onResult(code != -1 && "1000".equals(((JSONObject) result).optString("errCode")) ? 1 : 0, null);
			}
		});
	}

	/**
	 * 本地用户的uid和登录凭证st
	 */
	private Map<String, String> userParams() {
		SharedPreferences prefs = StormApplication.getInstance().getSharedPreferences("hasLogin",
				Context.MODE_PRIVATE);
		Map<String, String> params = new HashMap<String, String>();
		// Missing values are sent as empty strings, not left out.
		params.put("uid", prefs.getString("uid", ""));
		params.put("st", prefs.getString("st", ""));
		return params;
	}

	/**
	 * 在后台以表单提交，主线程回调：应答的status（1成功）和应答的JSON；没有应答或不是JSON时为-1和null
	 */
	private void post(final String url, final Map<String, String> params, final ICustomCallBack callBack) {
		// The network call and the JSON parsing run on the "account" executor, off the calling
		// thread.
		ThreadPoolManager.getExecutor("account").execute(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				try {
					String body = HttpUtils.httpPostString(url, params);
					// A null body (no reply) and a body that is not JSON both leave json null and
					// report -1.
					json = body == null ? null : new JSONObject(body);
				} catch (JSONException e) {
					Log.i(TAG, "post " + url, e);
				}
				// A reply with no status field gives optInt's 0, which counts as an ordinary
				// failure, not -1.
				callBack(callBack, json == null ? -1 : json.optInt("status"), json);
			}
		});
	}

	private void callBack(final ICustomCallBack callBack, final int code, final Object result) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onResult(code, result);
			}
		});
	}
}
