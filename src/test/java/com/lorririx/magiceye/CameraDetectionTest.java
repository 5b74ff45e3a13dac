/*
 * Runs CommonActivity with Live and StandIns.camera and checks three ways the camera is found: on
 * its own Wi-Fi, as the engine's LAN peer, and through UPnP. wifi sets the connection info that
 * Robolectric's WifiManager reports. Each test stores the password under "moyanpsd" plus the
 * camera's SSID before detect runs. detect waits for the ConnectMoyanWifi preference, then looks
 * for the NotificationService start carrying the camera's IP and that password.
 * opensTheShootingScreen clicks a view and checks that UseMagicEyeActivity receives the IP.
 */
package com.lorririx.magiceye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.service.MagicEyeUpnpService;
import com.lorririx.service.NotificationService;
import com.lorririx.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.camera.Camera;

/**
 * The main screen finds the camera (its Wi-Fi, the engine's LAN peers, or UPnP), checks the stored password on
 * sys.cgi, and its floating button and the menu then lead to the shooting screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraDetectionTest extends OnStandIns {
	private Camera camera;
	private Application app;
	private SharedPreferencesUtil sp;

	@Before
	public void setUp() throws Exception {
		camera = StandIns.camera;
		// Paired with Live.tearDown after each test.
		Live.setUp();
		app = RuntimeEnvironment.getApplication();
		sp = new SharedPreferencesUtil(app);
	}

	@After
	public void tearDown() {
		Live.tearDown();
	}

	private void wifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		// Only the SSID is set, and the rest of the WifiInfo keeps Robolectric's defaults.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Runs the main screen until it shows the camera found, its delayed retries running on a faster clock. */
	private ActivityController<CommonActivity> detect() throws Exception {
		ActivityController<CommonActivity> main = Robolectric.buildActivity(CommonActivity.class).setup();
		StandIns.until(() -> sp.getBoolean("ConnectMoyanWifi", false));
		Intent notification;
		do { // UPnP's binding starts its service too
			// getNextStartedService removes started services in order, so the others are skipped.
			// If NotificationService never started, the loop reaches a null intent and fails with
			// a NullPointerException.
			notification = shadowOf(app).getNextStartedService();
		} while (!notification.getComponent().getClassName().equals(NotificationService.class.getName()));
		assertEquals(StandIns.CAMERA_IP, notification.getStringExtra("ipAddress"));
		// This equals the value stored in sp before detect, which shows the stored password was
		// the one used.
		assertEquals("00000000", notification.getStringExtra("psd"));
		return main;
	}

	private void opensTheShootingScreen(CommonActivity main, int id) {
		main.findViewById(id).performClick();
		Intent shoot = StandIns.started(UseMagicEyeActivity.class);
		assertEquals(StandIns.CAMERA_IP, shoot.getStringExtra("ipaddress"));
	}

	@Test
	public void onTheCamerasWifiTheFloatingButtonAndTheMenuLeadToIt() throws Exception {
		wifi(camera.ssid);
		sp.setString("moyanpsd" + camera.ssid, "00000000");
		ActivityController<CommonActivity> main = detect();
		opensTheShootingScreen(main.get(), R.id.float_magic_eye_entrance);

		// Pausing and resuming refreshes the camera panel, which must then show the battery level
		// and SSID before its entry is clicked.
		main.pause().resume();
		StandIns.await(() -> "80%".equals(AccountScreensTest.text(main.get(), R.id.electric_quantity_txt)));
		assertEquals(camera.ssid, AccountScreensTest.text(main.get(), R.id.magic_eye_name));
		opensTheShootingScreen(main.get(), R.id.magic_eye_layout);
	}

	@Test
	public void onAnotherWifiTheEnginesLanPeerIsTheCamera() throws Exception {
		wifi("home");
		sp.setString("moyanpsd" + camera.ssid, "00000000");
		// Away from the camera's network, the camera is reached through the engine's LAN peer
		// search.
		opensTheShootingScreen(detect().get(), R.id.float_magic_eye_entrance);
	}

	@Test
	public void withNoLanPeerUpnpFindsTheCamera() throws Exception {
		wifi("home");
		sp.setString("moyanpsd" + camera.ssid, "00000000");
		MagicEyeUpnpService upnp = Robolectric.setupService(MagicEyeUpnpService.class);
		// Binding to MagicEyeUpnpService yields the set-up service's binder, so the UPnP search
		// runs inside this test.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MagicEyeUpnpService.class), upnp.onBind(null));
		// the engine's LAN search finds no camera
		System.setProperty("magiceye.local_ip", "127.0.0.255");
		try {
			opensTheShootingScreen(detect().get(), R.id.float_magic_eye_entrance);
		} finally {
			// Restored even when the test fails, because the system property is JVM-wide.
			System.setProperty("magiceye.local_ip", StandIns.CAMERA_IP);
		}
	}
}
