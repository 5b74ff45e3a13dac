/*
 * Builds and posts this app's status-bar notifications through the system NotificationManager, and
 * cancels them again. The device-status and shoot notifications use custom RemoteViews layouts,
 * are ongoing, and are posted under an id the caller passes in. The two download notifications use
 * the standard layout and fixed ids 4 and 5. The class keeps no state of its own, so callers must
 * reuse the same id to update or cancel an entry.
 */
package com.lorririx.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;

import com.lorririx.constants.CommConst;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.UseMagicEyeActivity;

import java.io.File;

/**
 * 
 * 
 * notification工具类
 *
 */
public class NotificationUtils {

	private static final int NOTIFICATION_ID = 100;
	private static final int NOTIFICATION_EMERG_ID = 101;
	private static final String TITLE = "暴风魔镜";
	private static final String EXTRA = "点击查看";

	public void showNotification(String txt) {

	}

	public static void showNotification(Context context, String titile,
			String moyanInfo, String batteryInfo, String sdStorage,
			PendingIntent contentIntent, int NOTIFY_ID) {
		// The explicit component sends a tap to the splash activity even if no other activity
		// declares this action.
		Intent intent = new Intent();
		intent.setAction("com.lorririx.magiceye.SplashActivity");
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName("com.lorririx.magiceye", "com.lorririx.magiceye.SplashActivity"));
		// Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse and refresh one
		// PendingIntent rather than create new ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.moyan_notify_ui);
		rv.setTextViewText(R.id.tv_title, titile);
		rv.setTextViewText(R.id.tv_titleinfo, moyanInfo);
		// batteryInfo must be a bare number; the "%" sign is added only for display.
		rv.setTextViewText(R.id.tv_battery_level, batteryInfo + "%");
		rv.setTextViewText(R.id.tv_sdcard, sdStorage);

		// parseInt throws NumberFormatException on text such as "85%" or an empty string, so the
		// caller must pass digits only.
		int i_battery = Integer.parseInt(batteryInfo);

		// The buckets are ≤10 → bg1, 11–30 → bg2, 31–50 → bg3, 51–70 → bg4, 71–90 → bg5 and 91–100
		// → bg6, so 45 picks bg3. Negative values take the first branch, and above 100 nothing
		// matches, so the layout's own image stays.
		if (i_battery <= 10) {
			rv.setImageViewResource(R.id.iv_battery, R.drawable.bty_bg1);
		} else if (i_battery <= 30) {
			rv.setImageViewResource(R.id.iv_battery, R.drawable.bty_bg2);
		} else if (i_battery > 30 && i_battery <= 50) {
			rv.setImageViewResource(R.id.iv_battery, R.drawable.bty_bg3);
		} else if (i_battery <= 70 && i_battery > 50) {
			rv.setImageViewResource(R.id.iv_battery, R.drawable.bty_bg4);
		} else if (i_battery <= 90 && i_battery > 70) {
			rv.setImageViewResource(R.id.iv_battery, R.drawable.bty_bg5);
		} else if (i_battery <= 100 && i_battery > 90) {
			rv.setImageViewResource(R.id.iv_battery, R.drawable.bty_bg6);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		// Because it is ongoing and not auto-cancelled, the user cannot swipe it away; it stays
		// until clearNotificatioin or clearAll cancels it.
		mBuilder.setAutoCancel(false).setContent(rv).setWhen(System.currentTimeMillis())
				.setOngoing(true).setTicker(titile).setSmallIcon(R.drawable.notification_icon);
		Notification notify = mBuilder.build();
		// The tap action is set on the built Notification here, not through the builder.
		notify.contentView = rv;
		notify.contentIntent = pendingIntent;
		// Posting again under the same NOTIFY_ID replaces the shown entry, which is how the status
		// gets refreshed.
		notificationManager.notify(NOTIFY_ID, notify);


	}

	public static void showShootNotification(Context context, String titile, String content,
			String imgurl, int NOTIFY_ID) {
		Intent intent = new Intent(context, UseMagicEyeActivity.class);
		// The address is read from preferences when the notification is posted.
		// CommConst.MAGIC_EYE_LOCAL_IP is used when nothing is stored.
		intent.putExtra("ipaddress", new SharedPreferencesUtil(context).getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP));
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews rv = new RemoteViews(context.getPackageName(),
				R.layout.moyan_notify_shoot);
		rv.setTextViewText(R.id.tv_shoot_title, titile);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setAutoCancel(false).setContent(rv)
				.setWhen(System.currentTimeMillis()).setOngoing(true)
				.setTicker("bbbbbbbbbbbbb").setSmallIcon(R.drawable.notification_icon);
		Notification notify = mBuilder.build();
		notify.contentView = rv;
		notify.contentIntent = pendingIntent;
		// DEFAULT_ALL adds the default sound, vibration and lights to this notification only.
		notify.defaults = Notification.DEFAULT_ALL;

		notificationManager.notify(NOTIFY_ID, notify);
	}

	/*
	 * 清除所有notification
	 */
	public static void clearAll(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, including both download
		// entries.
		notificationManager.cancelAll();
	}

	public static void showApkDownloadNotification(String title,
			final String percent) {
		// The application singleton supplies the Context, so callers need not pass one.
		NotificationManager nm = (NotificationManager) StormApplication
				.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				StormApplication.getInstance());
		// percent must parse as an integer for a bar out of 100; "37" draws 37/100 and shows
		// "37%".
		mBuilder.setAutoCancel(true).setContentTitle("暴风魔眼")
				.setWhen(System.currentTimeMillis()).setOngoing(false)
				.setProgress(100, Integer.parseInt(percent), false)
				.setSmallIcon(R.drawable.notification_icon).setContentInfo(percent + "%");

		Notification notify = mBuilder.build();
		// The fixed id 4 makes each progress update replace the previous one.
		nm.notify(4, notify);
	}

	public static void showApkDownloadFinish(String title, Context context,
			String apkPathFile) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// getUriForFile throws IllegalArgumentException if the file lies outside the paths
		// configured for the CommConst.FILE_PROVIDER authority. The read grant lets the installer
		// open the content URI.
		intent.setDataAndType(FileProvider.getUriForFile(context, CommConst.FILE_PROVIDER, new File(apkPathFile)),
				"application/vnd.android.package-archive");
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_IMMUTABLE);
		NotificationManager nm = (NotificationManager) StormApplication
				.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				StormApplication.getInstance());
		mBuilder.setAutoCancel(true).setContentTitle("暴风魔眼")
				.setWhen(System.currentTimeMillis()).setOngoing(false)
				.setProgress(100, 100, false)
				.setSmallIcon(R.drawable.notification_icon).setContentInfo("")
				.setSubText("下载完成");

		Notification notify = mBuilder.build();
		notify.contentIntent = contentIntent;
		// Id 5 differs from the progress id 4, so the progress entry remains until it is dismissed
		// or cancelled.
		nm.notify(5, notify);
	}

	/*
	 * 清除指定id的notification
	 */
	public static void clearNotificatioin(Context context, int notifyId) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling an id that is not showing has no effect.
		notificationManager.cancel(notifyId);

	}
}
