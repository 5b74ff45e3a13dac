/*
 * Tests the 360° players (GL2JNIActivity, VideoPlayerActivity, ImagePlayerActivity).
 * ShadowMediaPlayer reports one minute at 1920x960, and setUp adds a gyroscope before each test.
 * The tests move the activities through their lifecycle controllers, click their views, and read
 * private fields (mediaController, mView, mRenderer, mBitmap) by reflection. ShareTest also uses
 * gyroscope and tracksHead.
 */
package com.lorririx.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.MediaController;
import android.widget.SeekBar;

import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.magiceye.R;
import com.lorririx.player.imageplayer.ImagePlayerActivity;
import com.lorririx.player.videoplayer.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import standin.camera.Camera;

/** The 360° video players, on a one-minute 1920x960 video. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest extends OnStandIns {
	/**
	 * The media info provider answers for any source, so this network path plays without a server.
	 */
	private final Intent play = new Intent().putExtra("playpath", "http://127.0.0.2/dav/video/VID_0001.mp4");

	@Before
	public void setUp() throws Exception {
		gyroscope();
		// A duration of 60000 ms maps the seek bar onto time: position 500 of 1000 gives 30000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The shadow's private size fields are set by reflection, so the player sees a 2:1 frame.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> { // what the decoder reads
			ReflectionHelpers.setField(shadow, "videoWidth", 1920);
			ReflectionHelpers.setField(shadow, "videoHeight", 960);
		});
	}

	@Test
	public void gl2jniPlaysAfterTheFirstRunTipsAndHandlesPauseSeekViewsAndKeys() {
		ActivityController<GL2JNIActivity> c = Robolectric.buildActivity(GL2JNIActivity.class, play).setup();
		GL2JNIActivity a = c.get();
		// Runs what the player posted to the main looper before the first check.
		idle();
		assertFalse(a.isPlaying()); // the tips come first
		a.findViewById(R.id.iknow_btn).performClick();
		assertTrue(a.isPlaying());
		// The flag is cleared, so later starts skip the tips.
		assertFalse(a.getSharedPreferences("setting", 0).getBoolean("isfirstshowtips", true));
		a.pause();
		assertFalse(a.isPlaying());
		seek(a, 500);
		// 500/1000 × 60000 ms = 30000.
		assertEquals(30000, a.getCurrentPosition());
		c.pause().resume(); // paused, the phone's turns still turn the view
		assertTrue(tracksHead(a));

		// m_Distances is a static array shared by the activity. Index 2 reads 2 in double view and
		// 1 in single view, index 9 reads 1 in flat mode, and index 7 reads 1 after the edge key.
		float[] d = GL2JNIActivity.m_Distances;
		a.findViewById(R.id.iv_double_player).performClick();
		assertEquals(2f, d[2], 0);
		a.findViewById(R.id.button_double_or_single).performClick();
		assertEquals(1f, d[2], 0);
		// 85 is Android's media play/pause keycode, which this player maps to flat mode.
		a.onKeyDown(85, null); // flat: no double view
		assertEquals(1f, d[9], 0);
		a.findViewById(R.id.iv_double_player).performClick();
		assertEquals(1f, d[2], 0);
		assertEquals("平面模式无法切换", ShadowToast.getTextOfLatestToast());
		// A second 85 leaves flat mode, so d[9] is back at 0 below.
		a.onKeyDown(85, null);
		a.onKeyDown(89, null); // edge
		a.onKeyDown(111, null); // double view
		// Compared as one string, so a failure shows all three values together.
		assertEquals("[2.0, 1.0, 0.0]", "[" + d[2] + ", " + d[7] + ", " + d[9] + "]");
		// 4 is Android's back keycode.
		a.onKeyDown(4, null); // asks first
		assertFalse(a.isFinishing());
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void videoPlayerPlaysSeeksSwitchesViewsAndGoesOnWhereItWas() {
		ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
		idle();
		VideoPlayerActivity a = c.get();
		assertTrue(a.isPlaying());
		seek(a, 250);
		// 250/1000 × 60000 ms = 15000.
		assertEquals(15000, a.getCurrentPosition());
		a.findViewById(R.id.iv_double_player).performClick();
		// Double view asks for landscape, and single view goes back to portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
		a.findViewById(R.id.button_double_or_single).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		c.pause();
		assertFalse(a.isPlaying());
		c.resume();
		idle();
		assertTrue(a.isPlaying());
		// Playback resumes at the position it had before the lifecycle pause.
		assertEquals(15000, a.getCurrentPosition());
		a.pause(); // paused by the user, it stays paused when the user comes back
		c.pause().resume();
		idle();
		assertFalse(a.isPlaying());
		assertTrue(tracksHead(a));
		a.findViewById(R.id.button_double_or_single).performClick();
		// In single view the same button leaves the player.
		assertTrue(a.isFinishing());
	}

	@Test
	public void videoPlayerTellsOfAFileThatItCannotOpen() {
		// Opening this path throws an IOException, as a missing file would.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.mp4"), new IOException("gone"));
		// a player without a source refuses to prepare, as Android's does
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		VideoPlayerActivity a = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("playpath", "/sdcard/gone.mp4"))
				.setup().get();
		idle();
		// The buffering dialog is closed and an alert with the expected message shows in its
		// place.
		assertFalse(a.buffDialog.isShowing());
		assertEquals("文件格式有误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** The picture the image player shows, loaded as the GL thread does once the surface is there. */
	private static Bitmap shown(String imagepath) {
		ImagePlayerActivity a = Robolectric.buildActivity(ImagePlayerActivity.class, new Intent().putExtra("imagepath", imagepath))
				.setup().get();
		// Calling onSurfaceCreated by hand with nulls is enough to load the picture, which is then
		// read back from mBitmap.
		GLSurfaceView.Renderer render = ReflectionHelpers.getField(a.findViewById(R.id.img_player), "mRenderer");
		render.onSurfaceCreated(null, null);
		return ReflectionHelpers.getField(render, "mBitmap");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the host's own decoding, as the start runs it
	public void imagePlayerShowsThePictureAtImagepath() throws Exception {
		// Registers IMG_0001 on the camera, so its thumbnail address resolves.
		StandIns.camera.addMedia(Camera.PHOTO, new byte[0], 0);
		assertEquals(64, shown("http://" + StandIns.CAMERA_IP + "/dav/thumb/IMG_0001.jpg").getWidth()); // the camera's 64x32 JPEG
		File photo = File.createTempFile("photo", ".jpg"); // one on the phone
		// A 48-wide JPEG, so its width tells it apart from the camera's 64.
		ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		assertEquals(48, shown(photo.getPath()).getWidth());
	}

	/** Gives the phone a gyroscope, which the players' views follow. */
	static void gyroscope() {
		// Called for every test, since each test gets a new application and sensor manager.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
	}

	/** Whether the player's view (made on the application) hears the gyroscope. */
	static boolean tracksHead(Activity player) {
		// True when the view in the player's mView field is registered as a listener on the
		// application's sensor manager.
		return shadowOf(sensors()).hasListener(ReflectionHelpers.getField(player, "mView"));
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	static void idle() {
		// Runs everything queued on the main looper, so callbacks the players post take effect
		// before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The controller's seek bar let go at that position of its 1000. */
	private static void seek(Activity player, int at) {
		MediaController controller = ReflectionHelpers.getField(player, "mediaController");
		// The bar belongs to the framework's MediaController layout, so its id is looked up in the
		// android package at run time.
		SeekBar bar = controller.findViewById(player.getResources().getIdentifier("mediacontroller_progress", "id", "android"));
		bar.setProgress(at);
		// setProgress from code is not a user change, so the stop-tracking callback is called to
		// act like the user letting go.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
	}
}
