/*
 * Wraps the phone's WifiManager as one process-wide instance that reads the current connection,
 * scans for hotspots and joins one by SSID and password. addNetworkAndConnect records the target
 * SSID and clears the failure flag. A supplicant-state receiver, registered once in the
 * constructor, sets that flag on an authentication error. getWifiConnectStatus combines the
 * target, the flag and the live connection to report success, wrong password or still waiting.
 */
package com.lorririx.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机的WiFi：当前连接、扫描、连接到指定热点
 */
public class WifiUtils {

	/**
	 * Created lazily, under the class lock, by getInstance.
	 */
	private static WifiUtils sInstance;

	private Context mContext;
	private WifiManager mWifiManager;
	/** addNetworkAndConnect最近一次要连接的SSID */
	private String mConnectingSsid;
	/** 连接mConnectingSsid时认证失败（密码错误） */
	private boolean mAuthFailed;

	public static synchronized WifiUtils getInstance(Context context) {
		if (sInstance == null) {
			// The application context is stored rather than the caller's, so the instance does not
			// keep an Activity alive.
			sInstance = new WifiUtils(context.getApplicationContext());
		}
		return sInstance;
	}

	private WifiUtils(Context context) {
		mContext = context;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// With -1 as the default, broadcasts carrying no error extra leave the flag alone.
				// The flag is cleared again only by addNetworkAndConnect.
				if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
					mAuthFailed = true;
				}
			}
		}, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
	}

	public WifiInfo getWifiConnectionInfo() {
		return mWifiManager.getConnectionInfo();
	}

	/** 当前WiFi的SSID，不带引号 */
	public String getWifiName() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		// Android reports the SSID wrapped in double quotes; stripping them lets it be compared
		// with the bare SSID passed to addNetworkAndConnect. With no connection info, the result
		// is an empty string.
		return info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
	}

	public boolean isWifiConnected() {
		NetworkInfo info = ((ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * 1：已连上要连接的热点；0：密码错误；-1：尚未连上
	 */
	public int getWifiConnectStatus() {
		// Before any connection attempt, any WiFi connection counts as success. After one, the
		// connected SSID must equal the one asked for, so staying on the previous network reads as
		// not yet connected.
		if (isWifiConnected() && (mConnectingSsid == null || mConnectingSsid.equals(getWifiName()))) {
			return 1;
		}
		// A wrong password is reported only while the target is not connected.
		return mAuthFailed ? 0 : -1;
	}

	public int getWifiState() {
		return mWifiManager.getWifiState();
	}

	public void openWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	public List<ScanResult> getWifi() {
		return mWifiManager.getScanResults();
	}

	/** 扫描结果中SSID含有moyan的热点（魔眼） */
	public List<ScanResult> getMoyanWifis() {
		List<ScanResult> moyanWifis = new ArrayList<ScanResult>();
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results != null) {
			for (ScanResult result : results) {
				// The match ignores case, so MOYAN_01 and moyan-cam both qualify. A null scan
				// result list gives an empty list.
				if (result.SSID != null && result.SSID.toLowerCase().contains("moyan")) {
					moyanWifis.add(result);
				}
			}
		}
		return moyanWifis;
	}

	/**
	 * type：0无密码，1 WEP，2 WPA/WPA2
	 */
	public void addNetworkAndConnect(String ssid, String pwd, int type) {
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration takes ASCII SSIDs and keys inside double quotes.
		config.SSID = "\"" + ssid + "\"";
		if (type == 0) {
			// An open network uses no key management.
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 1) {
			// For WEP the password goes in key slot 0, which is also the transmit key, with
			// shared-key authentication.
			config.wepKeys[0] = "\"" + pwd + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			// Any type other than 0 or 1 is treated as WPA/WPA2 with a pre-shared key.
			config.preSharedKey = "\"" + pwd + "\"";
		}
		// Recorded before the connect call, so any status poll or failure broadcast that follows
		// is judged against this SSID.
		mConnectingSsid = ssid;
		mAuthFailed = false;
		// addNetwork returns the new network id, and enableNetwork with true connects to it while
		// disabling the other saved networks.
		mWifiManager.enableNetwork(mWifiManager.addNetwork(config), true);
	}
}
