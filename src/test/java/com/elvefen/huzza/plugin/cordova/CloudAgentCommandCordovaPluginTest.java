/*
 * Runs CloudAgentCommandCordovaPlugin through a real Cordova PluginManager, which creates the
 * plugin from its entry and passes it each action. The CordovaWebView is a dynamic proxy that
 * queues every PluginResult the plugin sends. Host supplies only a thread pool. Each test calls
 * exec with an action, a callback id and a JSON argument string. It then waits up to five seconds
 * for the next queued result; if none arrives, poll returns null and the test fails. "build" is
 * checked byte for byte against CloudAgentCommand.builder. "parse" is checked on a stream of two
 * commands and on input it can't parse, and an unknown action is checked for its refusal.
 */
package com.elvefen.huzza.plugin.cordova;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.elvefen.huzza.plugin.CloudAgentCommand;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin registered with Cordova's PluginManager, called as a page's cordova.exec() reaches it. */
@RunWith(RobolectricTestRunner.class)
public class CloudAgentCommandCordovaPluginTest {
	/**
	 * Blocking, so a test can wait for a result instead of reading it at once.
	 */
	private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();
	private PluginManager plugins;

	@Before
	public void setUp() {
		// the web view's part here: Cordova's preferences, and the results its bridge sends back to the page
		CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
					// Results the plugin sends back are only queued, in order, for the tests to
					// poll.
					if (method.getName().equals("sendPluginResult")) {
						results.add((PluginResult) args[0]);
					}
					// getPreferences gets an empty CordovaPreferences; every other web view method
					// returns null.
					return method.getName().equals("getPreferences") ? new CordovaPreferences() : null;
				});
		// The false onload flag means the plugin is created when its first action arrives, not
		// with the manager.
		plugins = new PluginManager(webView, new Host(), Arrays.asList(
				new PluginEntry("CloudAgentCommand", CloudAgentCommandCordovaPlugin.class.getName(), false)));
	}

	@Test
	public void buildsAndParsesCommands() throws Exception {
		// Ten arguments mirroring CloudAgentCommand.builder's, so both outputs can be compared
		// directly.
		plugins.exec("CloudAgentCommand", "build", "cb1",
				new JSONArray(Arrays.asList(51, 25, "get", "{\"mode\":\"1\"}", "p1", "20240105", "u", "n", "s", 3)).toString());
		PluginResult built = results.poll(5, TimeUnit.SECONDS);
		assertEquals(PluginResult.Status.OK.ordinal(), built.getStatus());
		// The built command comes back as a JSON array of numbers; casting each to byte restores
		// the raw data.
		JSONArray bytes = new JSONArray(built.getMessage());
		byte[] data = new byte[bytes.length()];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) bytes.getInt(i);
		}
		assertArrayEquals(CloudAgentCommand.builder(51, 25, "get", "{\"mode\":\"1\"}", "p1", "20240105", "u", "n", "s", 3), data);

		// Two copies of the same command back to back: parse must split the stream into both; the
		// second is the one checked.
		plugins.exec("CloudAgentCommand", "parse", "cb2", "[" + bytes.join(",") + "," + bytes.join(",") + "]");
		PluginResult parsed = results.poll(5, TimeUnit.SECONDS);
		JSONArray commands = new JSONArray(parsed.getMessage());
		assertEquals(2, commands.length());
		JSONObject command = commands.getJSONObject(1);
		assertEquals(51, command.getInt("cmdType"));
		assertEquals("get", command.getString("cmd"));
		assertEquals("{\"mode\":\"1\"}", command.getString("val"));
		assertEquals("s", command.getString("serial"));
		assertEquals(3, command.getInt("code"));

		// Four bytes that don't make a command parse accepts: the answer is ERROR, not an empty
		// list.
		plugins.exec("CloudAgentCommand", "parse", "cb3", "[0,1,0,0]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), results.poll(5, TimeUnit.SECONDS).getStatus());
	}

	@Test
	public void unknownActionIsRefused() throws Exception {
		// Cordova answers INVALID_ACTION when a plugin's execute returns false for an action.
		plugins.exec("CloudAgentCommand", "encrypt", "cb4", "[]");
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), results.poll(5, TimeUnit.SECONDS).getStatus());
	}

	/** The app's side that Cordova hands its plugins: a thread pool; no activity, permissions or results. */
	private static class Host implements CordovaInterface {
		/**
		 * Grows as needed, so actions run on the pool need not wait for one another.
		 */
		private final ExecutorService pool = Executors.newCachedThreadPool();

		@Override
		public ExecutorService getThreadPool() {
			return pool;
		}

		@Override
		public AppCompatActivity getActivity() {
			return null;
		}

		@Override
		public Context getContext() {
			return null;
		}

		@Override
		public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		}

		@Override
		public void setActivityResultCallback(CordovaPlugin plugin) {
		}

		@Override
		public Object onMessage(String id, Object data) {
			return null;
		}

		@Override
		public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
		}

		@Override
		public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
		}

		@Override
		public boolean hasPermission(String permission) {
			// Every permission check says no; nothing here grants any.
			return false;
		}
	}
}
