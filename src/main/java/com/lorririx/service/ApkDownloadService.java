/*
 * Downloads an APK when started with an intent whose "bundle" extra carries a title and a URL. The
 * service queues that URL with the APKDownloadUtils singleton, starts the work and registers
 * itself as the listener. Progress callbacks refresh a download notification carrying the title.
 * On success the notification is swapped for a finish notification pointing at the saved file.
 */
package com.lorririx.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lorririx.updateapk.utils.APKDownloadUtils;
import com.lorririx.utils.NotificationUtils;

import java.io.File;

public class ApkDownloadService extends Service implements APKDownloadUtils.DownloadListener {

	private String apkUrl;
	private String title;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent starts no download and leaves the stored title and URL unchanged.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		Bundle bundle = intent.getBundleExtra("bundle");
		title = bundle.getString("title");
		apkUrl = bundle.getString("apddownload_url");

		String fileName = apkUrl.substring(apkUrl.lastIndexOf("/") + 1);
		// The service passes itself as the listener, so the callbacks below all refer to this one
		// task's title and URL.
		APKDownloadUtils.getInstance().addTask(apkUrl, this);
		APKDownloadUtils.getInstance().execute();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onPause(long current) {
	}

	@Override
	public void onDownloadStart() {
	}

	@Override
	public void onLoading(long total, long current) {
     
		// Multiplying before dividing keeps integer precision: current 512 of total 2048 gives
		// 51200 / 2048 = 25.
		int progress = (int)((100 * current) / total);
		NotificationUtils.showApkDownloadNotification(title, progress + "");
	}

	@Override
	public void onRestart(long position) {
	}

	@Override
	public void onSuccess(File file) {
		NotificationUtils.clearNotificatioin(getApplicationContext(),4);
		String lastAPKDownloadPath = APKDownloadUtils.getInstance().getAPKDownloadPath(apkUrl);
		// Keeps only the text after the last slash, so a path ending in "/apk/app.apk" yields
		// "app.apk".
		String fileName = lastAPKDownloadPath.substring(lastAPKDownloadPath.lastIndexOf("/") +1);
		NotificationUtils.showApkDownloadFinish(fileName,getApplicationContext(), lastAPKDownloadPath);
		
		ActivityManager activityManager = (ActivityManager) getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// Only background processes of the named package are ended; this call needs the
		// KILL_BACKGROUND_PROCESSES permission.
		activityManager.killBackgroundProcesses("com.lorririx.apkdownload");
	}

	@Override
	public void onFailure(Throwable error, int errorNo, String strMsg) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
