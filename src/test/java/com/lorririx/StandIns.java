/*
 * Holds the servers the app is run against and the helpers the tests use to drive the app on them.
 * start() writes the system properties the app builds its URLs from and links the servers through
 * callbacks: sign-in, camera upload and camera binding all feed Cloud.server. It starts the
 * servers once per JVM, using a Runnable kept in the system properties to find servers left by
 * another sandbox's copy of this class. reset() clears all per-test state. The await and until
 * helpers poll a condition while running the main looper, and runClock moves Robolectric's clock
 * on a background thread.
 */
package com.lorririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.elvefen.huzza.Cloud;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.magiceye.manager.MagicEyeBindManager;
import com.lorririx.magiceye.manager.StormHuzzaManager;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.WifiUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.camera.Camera;
import standin.cloud.CloudServer;
import standin.sso.SsoService;
import standin.web.UploadServer;
import standin.web.WebService;

/**
 * The stand-in servers on loopback, shared by the tests and the start, and what the tests do with the app on
 * them. Call start() in @BeforeClass, before the app's classes load (UrlConst builds its URLs at class load,
 * and Robolectric keeps loaded classes from one test class to the next), and reset() in @Before: a test class
 * extending OnStandIns does both.
 */
public final class StandIns {
	public static final WebService web = new WebService();
	/**
	 * The upload server is built on the web service and is reset and stopped separately from it.
	 */
	public static final UploadServer upload = new UploadServer(web);
	public static final SsoService sso = new SsoService();
	/** the camera's own loopback address (another, e.g. -Dstandin.camera=127.0.3.2, for overlapping runs) */
	public static final String CAMERA_IP = System.getProperty("standin.camera", "127.0.0.2");
	public static final Camera camera = new Camera(CAMERA_IP);

	/** Stops this copy's servers; kept in the JVM's properties, which every Robolectric sandbox shares. */
	private static final Runnable STOP = new Runnable() {
		@Override
		public void run() {
			// upload and camera stop with checked exceptions, wrapped because Runnable.run can't
			// throw them.
			web.stop();
			sso.stop();
			try {
				upload.stop();
				camera.stop();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	};
	/**
	 * Key in the JVM-wide system properties under which the running copy's STOP is kept.
	 */
	private static final String RUNNING = "standin.running";

	/**
	 * Points the settings at the servers and starts them once per JVM; a test class in another
	 * Robolectric sandbox (its own copy of these classes) takes the ports over.
	 */
	public static synchronized void start() throws Exception {
		// another loopback address (e.g. -Dstandin.host=127.0.3.1) lets test runs of two checkouts overlap
		web.host = sso.host = System.getProperty("standin.host", "127.0.0.1");
		System.setProperty("magiceye.web_service", web.base());
		// Only the bare host here, unlike the web service's full base.
		System.setProperty("magiceye.upload_url", web.host);
		System.setProperty("magiceye.sso_host", sso.host());
		// The "https" setting is given a plain http address.
		System.setProperty("magiceye.sso_https", "http://" + sso.host());
		System.setProperty("magiceye.cloud_server", Cloud.server.base());
		System.setProperty("magiceye.local_ip", CAMERA_IP);
		System.setProperty("upnp.search.address", CAMERA_IP + ":1900");
		// each sign-in account has its camera-cloud account
		sso.cloud = (id, pwd) -> Cloud.server.addAccount(id, id + "@sso.example", pwd);
		// a remote capture goes to the camera cloud, which GetRemoteImage asks for it
		camera.upload = (name, jpeg) -> Cloud.server.images.put(camera.deviceId + "/" + name, jpeg);
		// a binding makes its user the device's owner in the camera cloud, which learns the device then if new to it
		camera.bound = (gid, uid) -> {
			// If the cloud doesn't know the gid, it is added with the camera's MAC and SSID and no
			// owner, then given the binding user.
			CloudServer.Device d = Cloud.server.device(gid);
			(d != null ? d : Cloud.server.addDevice(gid, camera.mac, camera.ssid, null)).owner = uid;
		};
		// Compared by identity: in the same sandbox it is this class's STOP, so nothing restarts.
		// A test class in another sandbox loads its own copy of StandIns, so it finds a different
		// STOP; running that stops the old servers and frees their ports before these start.
		Object running = System.getProperties().get(RUNNING);
		if (running != STOP) {
			if (running != null) {
				((Runnable) running).run();
			}
			web.start();
			sso.start();
			upload.start();
			camera.start();
			// Recorded only after all four servers have started.
			System.getProperties().put(RUNNING, STOP);
		}
	}

	/**
	 * Empties the servers, starts or empties the camera cloud (Cloud.start, which needs the main looper:
	 * not in @BeforeClass), logs the engine out, and drops the app's singletons that hold an earlier
	 * test's application.
	 */
	public static void reset() throws Exception {
		// First, as the camera cloud must be running or empty before the app's state is dropped.
		Cloud.start();
		web.reset();
		upload.reset();
		sso.reset();
		camera.reset();
		// Clears the engine's session, devices and callbacks so no earlier test's login or
		// listener survives.
		EasyHuzzaManager.logout();
		EasyHuzzaManager.removeAllDevices();
		EasyHuzzaManager.removeCallbacks();
		forget(AccountManager.class, AccountHttpManager.class, MagicEyeBindManager.class, StormHuzzaManager.class,
				WifiUtils.class);
	}

	/** Drops the app's singletons that hold an earlier test's application. */
	public static void forget(Class<?>... classes) throws Exception {
		// Only static fields whose type is exactly the class itself are nulled; a field typed as a
		// supertype or interface is left alone.
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/**
	 * A user logged in as the app keeps one (prefs "hasLogin"; nick null for none), read into AccountManager,
	 * with the token that the sign-in stand-in gave it.
	 */
	public static void keepLogin(String uid, String nick) {
		SsoService.Account a = new SsoService.Account();
		a.uid = uid;
		// For uid "u1" the token is "stu1", written both to the sign-in server and to the prefs so
		// the two agree.
		a.st = "st" + uid;
		synchronized (sso) {
			sso.accounts.put(uid, a);
		}
		// commit() writes at once, before initUsrInfo reads these prefs back.
		RuntimeEnvironment.getApplication().getSharedPreferences("hasLogin", 0).edit().putBoolean("hasLogin", true)
				.putString("uid", uid).putString("nickname", nick).putString("st", a.st).commit();
		AccountManager.getInstance().initUsrInfo();
	}

	/**
	 * A user logged in as the app keeps one (keepLogin, the cloud account in "setting") and the cloud
	 * login started as the splash starts it (AccountHttpManager.checkUserLogin → StormHuzzaManager.login through
	 * the engine stand-in); it does not wait for the cloud's answer.
	 */
	public static void login(String uid, String cloudId, String cloudPwd) {
		keepLogin(uid, null);
		// The cloud credentials are read from the "setting" prefs by the login that checkUserLogin
		// starts.
		SharedPreferencesUtil setting = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
		setting.setString("cloudUserId", cloudId);
		setting.setString("cloudUserPwd", cloudPwd);
		AccountHttpManager.getInstance().checkUserLogin();
	}

	/** Runs the main looper, where the app's replies arrive, until done holds (at most 10 s). */
	public static void await(Callable<Boolean> done) throws Exception {
		// 10,000 ms, idling the main looper every 10 ms.
		await(10000, done);
	}

	/** As await(done), at most ms milliseconds (for the app's own real-time timers). */
	public static void await(long ms, Callable<Boolean> done) throws Exception {
		await(ms, 10, ShadowLooper::idleMainLooper, done);
	}

	/** As await(done), the main looper's clock moving 100 ms a round of 20 ms (its delayed messages run). */
	public static void until(Callable<Boolean> done) throws Exception {
		// Each round moves the looper's clock 100 ms while 20 ms of real time pass. Over the 10 s
		// limit that is up to about 500 rounds, or 50 s on the looper's clock.
		await(10000, 20, () -> ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS), done);
	}

	private static void await(long ms, long pause, Runnable round, Callable<Boolean> done) throws Exception {
		// done is checked first, so a condition already true runs no round. The time check comes
		// before each round and fails with "timed out" once the limit passes.
		for (long end = System.currentTimeMillis() + ms; !done.call(); Thread.sleep(pause)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			round.run();
		}
	}

	/** The activity the app started next, of that class. */
	public static Intent started(Class<?> activity) {
		// getNextStartedActivity consumes the intent, so each call checks the next start. If none
		// was started, null is compared with the expected name and the assertion fails.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(activity.getName(), i == null ? null : i.getComponent().getClassName());
		return i;
	}

	/** Creates the service and gives its binder to those who bind it, as Android does (Robolectric gives none). */
	public static <S extends Service> S serve(Class<S> type) {
		// Created but not started.
		S service = Robolectric.buildService(type).create().get();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		// The binder from onBind is what a later bindService for this intent receives.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				intent.getComponent(), service.onBind(intent));
		return service;
	}

	/**
	 * Volatile, so the running thread sees stopClock's null or a newer thread and ends.
	 */
	private static volatile Thread clock;

	/** Lets the fake clock run with real time (threads and delayed messages wait on it) until stopClock(). */
	public static void runClock() {
		final Thread t = new Thread(() -> {
			// Runs only while it is the current clock thread. stopClock, or a second runClock
			// replacing it, ends the loop at its next check.
			while (clock == Thread.currentThread()) {
				// 10 ms of clock time per 10 ms real sleep, keeping the clock close to real time.
				ShadowSystemClock.advanceBy(Duration.ofMillis(10));
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// A daemon, so a clock never stopped doesn't keep the JVM alive.
		t.setDaemon(true);
		clock = t;
		t.start();
	}

	public static void stopClock() {
		clock = null;
	}
}
