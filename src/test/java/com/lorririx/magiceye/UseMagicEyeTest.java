package com.lorririx.magiceye;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.player.rtsp.MediaPlayerView;
import com.lorririx.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import standin.camera.Camera;

/** The shooting screen on the camera's Wi-Fi: preview, photo, burst and video, settings, status bars. */
@RunWith(RobolectricTestRunner.class)
public class UseMagicEyeTest extends OnStandIns {
	public static class Screen extends UseMagicEyeActivity {
		/**
		 * Set when onStartPlaying runs, as width x height, for example 1280x720; volatile so the
		 * polling condition sees a write made on another thread.
		 */
		volatile String started;

		@Override
		public void onStartPlaying(int width, int height) {
			started = width + "x" + height;
		}
	}

	private Camera camera;
	private ActivityController<Screen> controller;
	private Screen screen;

	@Before
	public void setUp() throws Exception {
		camera = StandIns.camera;
		Live.setUp();
		controller = Robolectric.buildActivity(Screen.class, new Intent().putExtra("ipaddress", StandIns.CAMERA_IP));
		screen = controller.setup().get();
	}

	@After
	public void tearDown() {
		controller.destroy();
		Live.tearDown();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void previewPlaysTheCameraStreamAndTheBarsShowTheCameraStatus() throws Exception {
		// The stream's size is only known once playback has started, so it is awaited instead of
		// read at once.
		StandIns.await(() -> screen.started != null);
		assertEquals("1280x720", screen.started);
		assertTrue(camera.rtspRequests().contains("PLAY"));
		// The test fires the first decoded frame on the activity's own view; that frame is what
		// takes the loading indicator away.
		MediaPlayerView view = ReflectionHelpers.getField(screen, "mView");
		view.onFrameAvailable(null);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, screen.findViewById(R.id.progress_loading).getVisibility());

		// The status bars fill from the camera's status, which arrives later, so the text is
		// awaited; the battery bar then matches the 80 and the space bar reads 100.
		StandIns.await(() -> "80%".equals(AccountScreensTest.text(screen, R.id.tv_battery_level)));
		assertEquals(80, ((ProgressBar) screen.findViewById(R.id.psd_battery_info)).getProgress());
		assertEquals(100, ((ProgressBar) screen.findViewById(R.id.psd_available_space)).getProgress());
		assertNotNull(camera.told("time"));
	}

	@Test
	public void photoThenBurstAfterTheDelaySetInTheDialogThenVideo() throws Exception {
		click(R.id.iv_begin_shooting);
		// A single photo adds one file on the camera.
		StandIns.await(() -> camera.media().size() == 1);

		click(R.id.imv_moyan_setting);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Each row click in the settings dialog stores its choice at once, as the preferences
		// show: 5 for the burst and 3 for the delay.
		dialog.findViewById(R.id.rl_continue_shoot).performClick();
		dialog.findViewById(R.id.rl_delay_shoot).performClick();
		SharedPreferencesUtil sp = new SharedPreferencesUtil(screen);
		assertEquals("5", sp.getString("continuesetting", ""));
		assertEquals("3", sp.getString("pdelaytime", ""));
		ShadowDialog.getLatestDialog().dismiss();

		click(R.id.iv_begin_shooting);
		// With a delay set, the shoot button is swapped for the countdown image until the shots
		// are taken.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_delay_takepic).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.iv_begin_shooting).getVisibility());
		// One earlier photo plus a burst of 5 gives 6 files, and the shoot button returns when the
		// burst ends.
		StandIns.await(() -> camera.media().size() == 6 && screen.findViewById(R.id.iv_begin_shooting).getVisibility() == View.VISIBLE);

		click(R.id.iv_moyan_vedio);
		// The extra second of looper time lets the switch to video finish before isTakePic is
		// read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse((Boolean) ReflectionHelpers.getField(screen, "isTakePic"));
		click(R.id.iv_begin_shooting);
		StandIns.await(() -> screen.findViewById(R.id.rl_video_record).getVisibility() == View.VISIBLE);
		click(R.id.iv_begin_shooting);
		// Stopping the recording saves one video, taking the count from 6 to 7, and the recording
		// bar hides.
		StandIns.await(() -> camera.media().size() == 7 && screen.findViewById(R.id.rl_video_record).getVisibility() == View.GONE);
	}
}
