package com.elvefen.huzza;

import static com.lorririx.StandIns.await;

import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.lorririx.utils.ThreadPoolManager;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.shadows.ShadowLooper;

import standin.cloud.CloudServer;

/**
 * The camera-cloud stand-in for the cloud library's tests, started once per JVM, and the waits for the
 * library's answers.
 */
public final class Cloud {
	public static final CloudServer server = new CloudServer();
	/**
	 * Kept in a system property, which every Robolectric sandbox shares, so a class loaded in
	 * another sandbox can stop this sandbox's server.
	 */
	private static final Runnable STOP = new Runnable() {
		@Override
		public void run() {
			server.stop();
		}
	};
	private static final String RUNNING = "standin.cloud.running";
	private static final BlockingQueue<Boolean> results = new LinkedBlockingQueue<Boolean>();

	/**
	 * Starts the server once per JVM (a test class in another Robolectric sandbox takes the port over),
	 * empties it and points the cloud library at it.
	 */
	public static synchronized void start() throws Exception {
		// the earlier test's pooled work ends and its replies reach that test's handlers, not this test's state
		for (long end = System.currentTimeMillis() + 5000; busy() && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		Object running = System.getProperties().get(RUNNING);
		// The comparison is by identity: only this sandbox's STOP matches. A server started by
		// another sandbox is found as a different Runnable and is stopped first to free the port.
		if (running != STOP) {
			if (running != null) {
				((Runnable) running).run();
			}
			server.start();
			System.getProperties().put(RUNNING, STOP);
		}
		server.reset();
		results.clear();
		EasyHuzzaManager.setAPIKeySecret(server.apiKey, server.apiSecret);
		EasyHuzzaManager.setSMServerURL(server.base());
	}

	/**
	 * Reads ThreadPoolManager's private executor map by reflection, holding the class lock while
	 * iterating. Returns true as soon as any pool has an active task.
	 */
	private static boolean busy() throws Exception {
		Field pools = ThreadPoolManager.class.getDeclaredField("sExecutors");
		pools.setAccessible(true);
		synchronized (ThreadPoolManager.class) {
			for (Object pool : ((Map<?, ?>) pools.get(null)).values()) {
				if (((ThreadPoolExecutor) pool).getActiveCount() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/** Today as the REST wrappers' time field, yyyyMMdd. */
	public static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	public static String apiToken() throws Exception {
		return HuzzaDefine.sha1(HuzzaDefine.API_SECRET + today());
	}

	/** A listener of a REST wrapper, its on…Finish(boolean) result kept for finished(). */
	public static <T> T listener(Class<T> type) {
		// Every proxy method returns null. A method whose name ends in Finish queues its first
		// argument as the result.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().endsWith("Finish")) {
				results.add((Boolean) args[0]);
			}
			return null;
		}));
	}

	/** The result of the next REST call to finish, running the main looper where it is told. */
	public static boolean finished() throws Exception {
		// Uses a one-element array because the lambda cannot assign a local variable.
		Boolean[] result = new Boolean[1];
		await(() -> (result[0] = results.poll()) != null);
		return result[0];
	}

	/** Logs in through EasyHuzzaManager and returns the session token. */
	public static String login(String id, String password) throws Exception {
		// Logs out first, so the wait below cannot pass on a token left from an earlier login.
		logout();
		EasyHuzzaManager.login(id, password);
		await(() -> EasyHuzzaManager.getToken() != null);
		return EasyHuzzaManager.getToken();
	}

	public static void logout() throws Exception {
		EasyHuzzaManager.logout();
		await(() -> EasyHuzzaManager.getToken() == null);
	}
}
