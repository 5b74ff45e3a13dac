package com.elvefen.huzza;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.data.HuzzaDevice;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.elvefen.huzza.manager.HuzzaMessage;
import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.lorririx.magiceye.huzza.CameraShareCancel;
import com.lorririx.StandIns;
import com.lorririx.magiceye.huzza.CameraSubscribe;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.cloud.CloudServer;

/** EasyHuzzaManager as the README's library example uses it, against the camera-cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EasyHuzzaManagerTest {
	private final BlockingQueue<Object[]> heard = new LinkedBlockingQueue<Object[]>();
	private final EasyHuzzaManager.Listener listener = new EasyHuzzaManager.Listener() {
		@Override
		public void onLogin(String id, boolean ok, String message) {
			heard.add(new Object[] { "login", id, ok, message });
		}

		@Override
		public void onConnectivityChanged(String peerId, Connectivity.Type type, Connectivity.Status status) {
			heard.add(new Object[] { "connectivity", peerId, type, status });
		}

		@Override
		public void onMessageReceived(String peerId, int type, Object message) {
			heard.add(new Object[] { "message", peerId, type, message });
		}
	};
	private CloudServer.Account me;
	private CloudServer.Device cam;

	@Before
	public void setUp() throws Exception {
		Cloud.start();
		// the devices and listeners that an earlier test left, whose events would come first
		EasyHuzzaManager.removeAllDevices();
		EasyHuzzaManager.removeCallbacks();
		me = Cloud.server.addAccount("me", "me@example.com", "secret1");
		cam = Cloud.server.addDevice("gid1", "00:11:22:33:44:55", "Cam", me.uid);
		EasyHuzzaManager.start(RuntimeEnvironment.getApplication());
		EasyHuzzaManager.addCallback(listener);
	}

	@After
	public void tearDown() throws Exception {
		EasyHuzzaManager.removeCallback(listener);
		EasyHuzzaManager.removeAllDevices();
		Cloud.logout();
	}

	@Test
	public void logsInListsConnectsAndExchangesCommandsWithADevice() throws Exception {
		cam.ssid = "moyan-cam";
		// Logging in as "Me" is reported with the id "me"; the message is null on success.
		EasyHuzzaManager.login("Me", "secret1");
		assertArrayEquals(new Object[] { "login", "me", true, null }, next("login"));

		String time = Cloud.today();
		// The API token is the SHA-1 of the secret and today's yyyyMMdd date, the same value
		// Cloud.apiToken computes.
		GetDeviceList list = new GetDeviceList(Cloud.listener(GetDeviceList.GetDeviceListListener.class),
				EasyHuzzaManager.getToken(), HuzzaDefine.API_KEY, HuzzaDefine.sha1(HuzzaDefine.API_SECRET + time), time, true);
		list.startGetDeviceListTask();
		assertTrue(Cloud.finished());
		assertEquals("1232", list.getStatusCode());
		// Only one device belongs to the account, so the first entry is gid1, and its profile
		// carries the ssid set before login.
		DeviceList d = list.getDeviceList()[0];
		assertEquals("moyan-cam", d.profile.ssid);
		EasyHuzzaManager.addDevice(new HuzzaDevice(d.gid, d.mac, d.level, d.status, d.time, d.type, d.name,
				d.owner_id, d.owner_email, d.isOwner));
		EasyHuzzaManager.connectToDevice(d.gid);
		// Skips earlier connectivity states until CONNECTED. next() fails after 10 s of silence,
		// so the loop cannot wait forever.
		while (next("connectivity")[3] != Connectivity.Status.CONNECTED) {
		}
		assertEquals("P2P", EasyHuzzaManager.getDevice("gid1").p2pConnectionType);

		// sendData and pushMessage are both answered with the command echoed back. The value
		// returned by get shows that the set took effect.
		EasyHuzzaManager.sendData("gid1", CloudAgentCommand.builder(51, 25, "set",
				"{\"remote_switch\":\"1\",\"mode\":\"1\"}", null, null, null, null, null, 0));
		assertEquals("{\"result\":\"Setting Success\"}", reply("set").val);
		EasyHuzzaManager.pushMessage("gid1", CloudAgentCommand.builder(51, 25, "get", null, null, null, null, null, null, 0));
		assertEquals("{\"remote_switch\":\"1\",\"mode\":\"1\"}", reply("get").val);

		// A cloud event and a firmware push both reach the listener as messages, typed EVENT and
		// FW_UPGRADE_DOWNLOADING.
		Cloud.server.addEvent("gid1", 1700000000, "motion", "Motion detected");
		Object[] event = next("message");
		assertEquals(HuzzaMessage.Type.EVENT, event[2]);
		assertTrue(((HuzzaMessage.Value.Event) event[3]).message.contains("Motion detected"));
		Cloud.server.push("gid1", 1, 15, "upgrade_firmware", "downloading");
		assertEquals(HuzzaMessage.Type.FW_UPGRADE_DOWNLOADING, next("message")[2]);

		EasyHuzzaManager.logout();
		assertEquals(Connectivity.Status.DISCONNECTED, next("connectivity")[3]);
	}

	@Test
	public void deviceAndShareNotificationsNameTheDevice() throws Exception {
		CloudServer.Account friend = Cloud.server.addAccount("friend", "friend@example.com", "secret2");
		cam.shareCode = "123456";
		Cloud.login("friend", "secret2");
		// Subscribing with the share code gives the friend the device, reported as SHARE_ON with
		// no value. The listener is null, so no finished() result is awaited.
		new CameraSubscribe(null, HuzzaDefine.API_KEY, Cloud.apiToken(), Cloud.today(), friend.uid, "123456")
				.startCameraSubscribeTask();
		assertArrayEquals(new Object[] { "message", "gid1", HuzzaMessage.Type.SHARE_ON, null }, next("message"));
		Cloud.server.setOnline("gid1", false);
		assertArrayEquals(new Object[] { "message", "gid1", HuzzaMessage.Type.DEVICE_OFFLINE, null }, next("message"));

		// the owner, on an engine of its own, cancels the share
		final Huzza owner = new Huzza();
		owner.setSMServerURL(Cloud.server.base());
		owner.login("me", "secret1");
		StandIns.await(() -> owner.getToken() != null);
		new CameraShareCancel(Cloud.listener(CameraShareCancel.CameraShareCancelListener.class), owner.getToken(),
				friend.uid, "gid1", HuzzaDefine.API_KEY).startCameraShareCancelTask();
		assertArrayEquals(new Object[] { "message", "gid1", HuzzaMessage.Type.SHARE_OFF, null }, next("message"));
		owner.logout();
	}

	@Test
	public void wrongPasswordAndUnknownDeviceAreRefused() throws Exception {
		EasyHuzzaManager.login("me", "wrong");
		// A wrong password gives a false result carrying the server's message text.
		assertArrayEquals(new Object[] { "login", "me", false, "Authenticaion Failure" }, next("login"));
		Cloud.login("me", "secret1");
		EasyHuzzaManager.addDevice(new HuzzaDevice("nobody", null, 0, null, null, null, null, null, null, false));
		EasyHuzzaManager.connectToDevice("nobody");
		// The unknown id ends in DISCONNECTED, with the reason kept on the device entry.
		while (next("connectivity")[3] != Connectivity.Status.DISCONNECTED) {
		}
		assertEquals("P2P Connection Failure", EasyHuzzaManager.getDevice("nobody").p2pErrorMessage);
	}

	@Test
	public void aLogoutEndsTheRetriesOfAFailedRelogin() throws Exception {
		EasyHuzzaManager.login("me", "secret1");
		next("login");
		me.password = "changed"; // elsewhere: the login that the manager renews after five hours fails
		// Idling the main looper five hours ahead runs the delayed renewal without waiting in real
		// time.
		ShadowLooper.idleMainLooper(5, TimeUnit.HOURS);
		assertEquals(false, next("login")[2]);
		EasyHuzzaManager.logout();
		me.password = "secret1";
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// No login may follow this broadcast: the password is valid again, so only the logout
		// keeps the failed renewal's retry from logging in.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		ShadowLooper.idleMainLooper();
		// Drains events until 2 s pass with none, failing on any login callback.
		for (Object[] h; (h = heard.poll(2, TimeUnit.SECONDS)) != null;) {
			assertNotEquals("login", h[0]);
		}
	}

	/** The device's answer to a command: a remote-live status (type 0x92) with the command. */
	private CloudAgentCommand reply(String cmd) throws Exception {
		Object[] m = next("message");
		assertEquals("gid1", m[1]);
		assertEquals(HuzzaMessage.Type.UNKNOWN_TLV, m[2]);
		assertEquals(cmd, ((CloudAgentCommand) m[3]).cmd);
		return (CloudAgentCommand) m[3];
	}

	/** The next callback of that kind (login, connectivity, message), others skipped. */
	private Object[] next(String kind) throws Exception {
		// Entries of other kinds are discarded, so a later next() for that kind cannot see them.
		for (Object[] h; (h = heard.poll(10, TimeUnit.SECONDS)) != null;) {
			if (h[0].equals(kind)) {
				return h;
			}
		}
		throw new AssertionError("no " + kind);
	}
}
