package com.lorririx.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorririx.StandIns;
import com.lorririx.magiceye.R;
import com.lorririx.utils.NotificationUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.camera.Camera;

/** The ongoing camera status notification, from the camera's sys.cgi. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	@BeforeClass
	public static void servers() throws Exception {
		StandIns.start();
	}

	private static String text(Notification n, int id) {
		Context app = RuntimeEnvironment.getApplication();
		// RemoteViews.apply inflates the layout in the application's context, so its TextViews
		// read as they would on screen.
		View v = n.contentView.apply(app, null);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheCameraStatusAndIsClearedWhenTheCameraIsGone() throws Exception {
		StandIns.reset();
		Camera camera = StandIns.camera;
		camera.battery = 55;
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent start = new Intent(app, NotificationService.class).putExtra("ipAddress", StandIns.CAMERA_IP).putExtra("psd", "00000000");
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
		StandIns.await(() -> shadowOf(nm).getNotification(1) != null);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals(camera.deviceId, text(n, R.id.tv_titleinfo));
		assertEquals("55%", text(n, R.id.tv_battery_level));
		// Marked as an ongoing event, so it stays until the service cancels it.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// With the camera stopped, the check on the next start fails and notification 1 is
		// cancelled.
		camera.stop();
		try {
			// started again (each detection of the camera starts it): it asks the camera at once
			service.startCommand(0, 2);
			StandIns.await(() -> shadowOf(nm).getNotification(1) == null);
		} finally {
			camera.start();
		}
	}

	@Test
	public void shootNotificationOpensTheShootingScreenOnTheStoredCamera() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// No address is passed to the notification call, so the one stored here under ipaddress is
		// what the open intent must carry.
		new com.lorririx.utils.SharedPreferencesUtil(app).setString("ipaddress", StandIns.CAMERA_IP);
		NotificationUtils.showShootNotification(app, "shot", "", null, 2);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
		assertEquals(StandIns.CAMERA_IP, open.getStringExtra("ipaddress"));
	}
}
