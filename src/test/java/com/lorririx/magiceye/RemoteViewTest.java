/*
 * Tests the remote live view and the remote still against the cloud server and camera. setUp
 * creates an account and binds the camera's device to it. It then logs in through
 * StormHuzzaManager, waits until device 0 is P2P-connected, and records the cmd of every
 * unknown-TLV message into replies. Each test opens a screen for device index 0 and checks what
 * the camera was told for "remote_live_setting", and the order of the replies. Live.setUp and
 * Live.tearDown bracket every test.
 */
package com.lorririx.magiceye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.view.View;

import com.elvefen.huzza.Cloud;
import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.elvefen.huzza.manager.HuzzaMessage;
import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.magiceye.manager.StormHuzzaManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.camera.Camera;
import standin.cloud.CloudServer;

/** The camera seen through the cloud: remote live view over P2P, and a remote still. */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewTest extends OnStandIns {
	/**
	 * Records the size the player reports at start, so a test can wait for playback. started is
	 * volatile so the value the callback writes is seen by the polling test thread.
	 */
	public static class Play extends MagicEyePlayActivity {
		volatile String started;

		@Override
		public void onStartPlaying(int width, int height) {
			started = width + "x" + height;
		}
	}

	private Camera camera;
	/** the remote-live replies (cmd) the camera sent back, in order */
	private final List<String> replies = new CopyOnWriteArrayList<String>();

	/** The owner of the camera, logged in to the cloud: the app connects to its devices. */
	@Before
	public void setUp() throws Exception {
		camera = StandIns.camera;
		Live.setUp();
		CloudServer.Account me = Cloud.server.addAccount("ann", "ann@example.com", "pw");
		Cloud.server.addDevice(camera.deviceId, camera.mac, "Hall", me.uid);
		StormHuzzaManager.getInstance().login("ann", "pw");
		// The callback is added only after this wait, so replies holds only what the tests'
		// screens trigger.
		StandIns.await(() -> EasyHuzzaManager.getDevice(0) != null
				&& EasyHuzzaManager.getDevice(0).p2pStatus == Connectivity.Status.CONNECTED);
		EasyHuzzaManager.addCallback(new EasyHuzzaManager.Listener() {
			@Override
			public void onMessageReceived(String peerId, int type, Object value) {
				// Only unknown-TLV messages are cast to CloudAgentCommand; other message types are
				// ignored.
				if (type == HuzzaMessage.Type.UNKNOWN_TLV) {
					replies.add(((CloudAgentCommand) value).cmd);
				}
			}

			@Override
			public void onConnectivityChanged(String peerId, Connectivity.Type type, Connectivity.Status status) {
			}

			@Override
			public void onLogin(String peerId, boolean success, String reason) {
			}
		});
	}

	@After
	public void tearDown() {
		Live.tearDown();
	}

	@Test
	public void liveViewPlaysThroughTheFakeRtspPortAfterTheRemoteSwitch() throws Exception {
		Play play = Robolectric.buildActivity(Play.class, new Intent().putExtra("index_magic_eye", 0)).setup().get();
		StandIns.await(() -> play.started != null);
		// Width then height, as onStartPlaying joins them.
		assertEquals("1280x720", play.started);
		// mode "0" is what the live view sends; the still screen below sends mode "1".
		assertEquals("{\"remote_switch\":\"1\",\"mode\":\"0\"}", camera.told("remote_live_setting").toString());
		// the set's "Setting Success" makes the screen read the setting back
		StandIns.await(() -> replies.size() == 2);
		// The set comes first and its reply triggers the get, so the order is fixed.
		assertEquals("[set, get]", replies.toString());
		play.finish();
	}

	@Test
	public void stillIsCapturedAndItsCloudImageHandedToTheRenderer() throws Exception {
		ConfigurationInfo gles2 = new ConfigurationInfo();
		// reqGlEsVersion keeps the major version in the high 16 bits, so 0x20000 makes the
		// activity manager report OpenGL ES 2.0 before the still screen is built.
		gles2.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setDeviceConfigurationInfo(gles2);
		RemoteImagePlayerActivity still = Robolectric.buildActivity(RemoteImagePlayerActivity.class,
				new Intent().putExtra("index_magic_eye", 0)).setup().get();
		// The renderer is read by reflection from the private "mRender" field. Its "mPath" is
		// polled until it holds the cloud image URL.
		Object render = ReflectionHelpers.getField(still, "mRender");
		String url = Cloud.server.base() + "/cam/v1/image/" + camera.deviceId + "/IMG_0001.jpg";
		StandIns.await(() -> url.equals(ReflectionHelpers.getField(render, "mPath")));
		// A notify follows the set and the get once the still is ready.
		assertEquals("[set, get, notify]", replies.toString());
		assertEquals("{\"remote_switch\":\"1\",\"mode\":\"1\"}", camera.told("remote_live_setting").toString());
		// The loading indicator is hidden once the image has been handed over.
		assertEquals(View.GONE, still.findViewById(R.id.progress_loading).getVisibility());
		still.finish();
	}
}
