/*
 * Shows a status notification for a device reached at an address passed in the start intent. A
 * background thread calls getMoyanSys about once a minute. That method fetches sys.cgi with the
 * stored password, parses the JSON into SystemInfo and shows device id, battery and SD free/total
 * space as notification 1. It clears that notification when no reply comes, when the reply is
 * HTML, or when no address is known. Each start replaces the previous polling thread, and
 * destroying the service interrupts it.
 */
package com.lorririx.service;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lorririx.constants.CommConst;
import com.lorririx.entity.HttpResponse;
import com.lorririx.entity.SystemInfo;
import com.lorririx.https.HttpUtils;
import com.lorririx.utils.CommonUtils;
import com.lorririx.utils.GetAndSetMoyanUtils;
import com.lorririx.utils.NotificationUtils;
import com.lorririx.utils.WifiUtils;

import java.lang.reflect.Type;

import org.teleal.cling.android.AndroidUpnpService;

public class NotificationService extends Service {
	AndroidUpnpService upnpService;
	private String ipAddress = null;
	private GetAndSetMoyanUtils util;

	private String psd;

	private Thread pollThread;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		util = GetAndSetMoyanUtils.getInstance();
		// Without an intent the address and password from the previous start are kept.
		if (intent != null) {
			ipAddress = intent.getStringExtra("ipAddress");
			psd = intent.getStringExtra("psd");
		}
		// Interrupting the old thread leaves one poller running, so restarts do not add extra
		// request loops.
		if (pollThread != null) {
			pollThread.interrupt();
		}
		pollThread = new Thread(new Runnable() {

			@Override
			public void run() {
				while (!Thread.currentThread().isInterrupted()) {
					try {
						// The loop reads the field on every pass, so an address set by a later
						// start takes effect at once.
						if (ipAddress != null) {
							getMoyanSys();
							Thread.sleep(60 * 1000);
						} else {

							NotificationUtils.clearNotificatioin(
									getApplicationContext(), 1);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Thread.sleep clears the interrupt flag when it throws, so the loop test
						// would stay true; returning here is what ends the thread.
						return;
					}

				}
			}
		});
		pollThread.start();

		return super.onStartCommand(intent, flags, startId);
	}

	private void useLocalIpOnMoyanWifi() {
		WifiUtils instance = WifiUtils.getInstance(getApplicationContext());
		WifiInfo info = instance.getWifiConnectionInfo();
		String ssid = info.getSSID();
		if (ssid.contains("MoYan")) {
			ipAddress = CommConst.MAGIC_EYE_LOCAL_IP;
		}
	}

	protected void getMoyanSys() {
		String url = "http://" + ipAddress + "/cgi-bin/sys.cgi";
		HttpResponse response = HttpUtils.httpGet(url, psd);
		if (response != null) {
			String jsonStr = response.getResponseBody();
			// A body containing "<html>" is treated as no usable status, so the notification is
			// cleared, not shown.
			if (jsonStr.contains("<html>")) {
				NotificationUtils.clearNotificatioin(getApplicationContext(), 1);
			} else {
				Gson gson = new Gson();
				Type type = new TypeToken<SystemInfo>() {
				}.getType();
				SystemInfo infos;
				try {
					infos = gson.fromJson(jsonStr, type);
				} catch (JsonParseException e) {
					// Unparseable JSON leaves the current notification as it is.
					return;
				}

				String sdstorage = CommonUtils.convertKB2G(infos
						.getSd_storage_free());
				String sdtotal = CommonUtils.convertKB2G(infos
						.getSd_storage_total());
				// Builds "free/total", each part converted from KB by CommonUtils.convertKB2G.
				String sd = sdstorage + "/" + sdtotal;

				String deviceID = infos.getDevice_id();
				NotificationUtils.showNotification(this, "暴风魔眼", deviceID, infos
						.getBattery_usage() + "", sd, null, 1);
			}
		} else {
			NotificationUtils.clearNotificatioin(getApplicationContext(), 1);
		}
	}

	@Override
	public void onDestroy() {
		if (pollThread != null) {
			// Clearing the field after the interrupt lets a later start create a new thread
			// without touching this one.
			pollThread.interrupt();
			pollThread = null;
		}
		super.onDestroy();
	}
}
