/*
 * Holds shared binding state for the device (IP, password, SystemInfo, Wi-Fi flag, state, mode and
 * bind step) in one instance built from the first context passed to getInstance. getMoyanSys and
 * stationSayHello run HTTP GETs on the commnity_pool executor and report through ICustomCallBack:
 * 1 means success, -1 means failure. After exceptions they retry up to TRY_MAX_TIMES extra times.
 * getMoyanSys also stores the parsed SystemInfo in mMagicEyeInfo. getmethod sends the same kind of
 * request on the calling thread and returns the body.
 */
package com.lorririx.magiceye.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorririx.entity.HttpResponse;
import com.lorririx.entity.MagicEyeMode;
import com.lorririx.entity.MagicEyeState;
import com.lorririx.entity.SystemInfo;
import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.https.HttpUtils;
import com.lorririx.log.Log;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.ThreadPoolManager;

import java.lang.reflect.Type;

public class MagicEyeBindManager {

	private static MagicEyeBindManager mInstance;
	private boolean isConnectMagicEyeWifi = false;
	private String mMagicEyeIp = null;
	private SystemInfo mMagicEyeInfo = null;
	private String mMagicEyePwd = null;
	private SharedPreferencesUtil spUtils;
	private Context mContext;
	/**
	 * With a counter starting at 0, a request makes at most 4 attempts (1 plus 3 retries) before
	 * reporting -1.
	 */
	private static final int TRY_MAX_TIMES = 3;
	/**
	 * The retry counters are instance fields, reset only when the limit is reached, so retries
	 * used by one request count against later requests.
	 */
	private int sysInfoTryTimes;
	private int sayHelloTryTimes;
	private MagicEyeState mMagicEyeState = MagicEyeState.NONE;
	private MagicEyeMode mMagicEyeMode = MagicEyeMode.NONE;
	private MagicEyeState mMagicEyeBindStep;
	private static final String TAG = MagicEyeBindManager.class.getSimpleName();

	private MagicEyeBindManager(Context context) {
		mContext = context;
		spUtils = new SharedPreferencesUtil(context);
		sysInfoTryTimes = 0;
		sayHelloTryTimes = 0;
	}

	public String getmMagicEyeIp() {
		return mMagicEyeIp;
	}

	public void setmMagicEyeIp(String mMagicEyeIp) {
		this.mMagicEyeIp = mMagicEyeIp;
	}

	public SystemInfo getmMagicEyeInfo() {
		return mMagicEyeInfo;
	}

	public void setmMagicEyeInfo(SystemInfo mMagicEyeInfo) {
		this.mMagicEyeInfo = mMagicEyeInfo;
	}

	public String getmMagicEyePwd() {
		return mMagicEyePwd;
	}

	public void setmMagicEyePwd(String mMagicEyePwd) {
		this.mMagicEyePwd = mMagicEyePwd;
	}

	public boolean isConnectMagicEyeWifi() {
		return isConnectMagicEyeWifi;
	}

	public void setConnectMagicEyeWifi(boolean isConnectMagicEyeWifi) {
		this.isConnectMagicEyeWifi = isConnectMagicEyeWifi;
	}

	public MagicEyeState getmMagicEyeState() {
		return mMagicEyeState;
	}

	public void setmMagicEyeState(MagicEyeState mMagicEyeState) {
		this.mMagicEyeState = mMagicEyeState;
	}

	public MagicEyeMode getmMagicEyeMode() {
		return mMagicEyeMode;
	}

	public void setmMagicEyeMode(MagicEyeMode mMagicEyeMode) {
		this.mMagicEyeMode = mMagicEyeMode;
	}

	public MagicEyeState getMagicEyeBindStep() {
		return mMagicEyeBindStep;
	}

	public void setMagicEyeBindStep(MagicEyeState mMagicEyeBindStep) {
		Log.i(TAG, "setMagicEyeBindStep:" + mMagicEyeBindStep);
		this.mMagicEyeBindStep = mMagicEyeBindStep;
	}

	/**
	 * Locks AccountManager.class; the context from the first call is kept and later contexts are
	 * ignored.
	 */
	public synchronized static MagicEyeBindManager getInstance(Context context) {
		synchronized (AccountManager.class) {
			if (mInstance == null) {
				mInstance = new MagicEyeBindManager(context);
			}
		}
		return mInstance;
	}

	public void getMoyanSys(final ICustomCallBack callback, final String url, final String pwd) {
		Log.i(TAG, "getMoyanSys url= " + url);
		ThreadPoolManager.getExecutor("commnity_pool").execute(new Runnable() {
			@Override
			public void run() {
				try {
					// An invalid URL reports -1 without retrying.
					if (StringUtils.isURL(url)) {
						HttpResponse response = HttpUtils.httpGet(url, pwd, 3000);
						if (response != null) {
							String json = response.getResponseBody();
							// A body of exactly "<html>" is treated as a non-JSON reply and
							// retried. An empty body or a null response falls through to -1
							// without a retry.
							if (json != null && json.equals("<html>")) {
								// 拿到的不是json，重試
								retry(callback, url, pwd);
								return;
							} else if (!StringUtils.isEmpty(json)) {
								Gson gson = new Gson();
								Type type = new TypeToken<SystemInfo>() {
								}.getType();
								Log.i(TAG, "getMoyanSys json = " + json);
								// A malformed body makes fromJson throw, and the catch below turns
								// that into a retry.
								mMagicEyeInfo = gson.fromJson(json, type);
								callback.onResult(1, mMagicEyeInfo);
								return;
							}

						}
						callback.onResult(-1, null);
					} else {
						callback.onResult(-1, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, e.toString(), e);
					// 發生異常時重試
					retry(callback, url, pwd);
				}
			}
		});
	}

	private void retry(final ICustomCallBack callback, final String url, final String pwd) {
		// Trace with the counter at 0: the first three failures raise it to 1, 2 and 3 and
		// resubmit. The fourth sees 3, resets to 0 and reports -1. Each retry is a new task on the
		// pool, not a loop on this thread.
		if (sysInfoTryTimes < TRY_MAX_TIMES) {
			sysInfoTryTimes++;
			getMoyanSys(callback, url, pwd);
		} else {
			sysInfoTryTimes = 0;
			callback.onResult(-1, null);
		}
	}

	/**
	 * 向星站发送问候请求
	 */
	public void stationSayHello(final ICustomCallBack callback, final String url, final String pwd) {
		Log.i(TAG, "stationHello");
		ThreadPoolManager.getExecutor("commnity_pool").execute(new Runnable() {
			@Override
			public void run() {
				try {
					// An invalid URL reports failure through the callback.
					if (StringUtils.isURL(url)) {
						// Uses a shorter 2000 ms timeout argument. Success means only that a
						// response object came back; its status and body are not checked.
						HttpResponse response = HttpUtils.httpGet(url, pwd, 2000);
						if (response != null) {
							callback.onResult(1, null);
						} else {
							callback.onResult(-1, null);
						}
					} else {
						callback.onResult(-1, null);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, e.toString(), e);
					// Counts attempts the same way as retry, but with its own sayHelloTryTimes
					// counter; a null response is not retried.
					if (sayHelloTryTimes < TRY_MAX_TIMES) {
						sayHelloTryTimes++;
						stationSayHello(callback, url, pwd);
					} else {
						sayHelloTryTimes = 0;
						callback.onResult(-1, null);
					}

				}
			}
		});
	}

	/**
	 * Runs on the calling thread with a 3000 ms timeout argument and no retry. It returns an empty
	 * string for an invalid URL, a null response or any exception.
	 */
	public String getmethod(String url, String pwd) {
		Log.i(TAG, "getmethod");
		String json = "";
		try {
			if (StringUtils.isURL(url)) {
				HttpResponse response = HttpUtils.httpGet(url, pwd, 3000);
				if (response != null) {
					json = response.getResponseBody();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, e.toString(), e);
		}
		return json;
	}
}
