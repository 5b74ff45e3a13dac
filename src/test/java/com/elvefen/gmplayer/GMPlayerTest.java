/*
 * Drives GMPlayer end to end under Robolectric against the camera from StandIns. The test class is
 * the player's Listener and pushes each callback into a blocking queue as a string, so each step
 * starts an action and then waits for the expected event. setUp points the player at a folder on
 * mounted external storage, with fixed user and device names that later show up in the screenshot
 * and recording paths. The tests cover digest authentication and teardown, connection and password
 * failures, screenshots, MP4 and AVI recording with playback of the file, Android's own extractor,
 * muting and packet statistics.
 */
package com.elvefen.gmplayer;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.view.Surface;

import com.lorririx.OnStandIns;
import com.lorririx.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.camera.Camera;

/** GMPlayer as a caller uses it (README, "Library example"), against the camera stand-in's RTSP. */
@RunWith(RobolectricTestRunner.class)
public class GMPlayerTest extends OnStandIns implements GMPlayer.Listener {
	/**
	 * Port 554 of the camera; the failure test uses 5554 to get a refused connection.
	 */
	static final String CH1 = "rtsp://" + StandIns.CAMERA_IP + ":554/CH1";

	/**
	 * Unbounded queue, filled by the listener callbacks and drained by next() on the test thread.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private Camera camera;
	private GMPlayer player;

	@Override
	public void onForceStop(int reason) {
		events.add("stop " + reason);
	}

	@Override
	public void onStartPlaying(int width, int height) {
		events.add("start " + width + "x" + height);
	}

	@Override
	public void onFinishPlaying() {
		events.add("finish");
	}

	@Before
	public void setUp() throws Exception {
		camera = StandIns.camera;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the player's threads wait on the fake clock: let it run with real time
		StandIns.runClock();
		player = new GMPlayer(this);
		// All output lands under gmtest on external storage, the same root that folder() builds
		// paths from.
		player.setFolderName("gmtest");
		player.getConfigure().user_name = "me";
		player.getConfigure().device_name = "cam";
	}

	@After
	public void tearDown() {
		StandIns.stopClock();
		if (player != null) {
			// Runs even when a test has already destroyed the player, so a second destroy is
			// expected to do nothing harmful.
			player.destroy();
		}
	}

	private String next() throws InterruptedException {
		// Returns null after 20 seconds, which fails the following assertEquals instead of hanging
		// the test.
		return events.poll(20, TimeUnit.SECONDS);
	}

	private static Surface surface() {
		// A fresh Surface for every play call.
		return new Surface(new SurfaceTexture(0));
	}

	/** The file named ...suffix in folder once it holds marker. */
	private static File await(File folder, String suffix, String marker) throws Exception {
		// Polls every 50 ms for up to 10 seconds, because the files are written in the background.
		// Waiting for the marker, not just the name, waits until those bytes are present, and only
		// the first match is checked.
		for (int i = 0; i < 200; i++) {
			File[] files = folder.listFiles((d, name) -> name.endsWith(suffix));
			// ISO-8859-1 maps each byte to one char, so binary content can be searched for an
			// ASCII marker.
			if (files != null && files.length > 0 && new String(Files.readAllBytes(files[0].toPath()), "ISO-8859-1").contains(marker)) {
				return files[0];
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + suffix + " in " + folder);
	}

	private static int jpegWidth(File file) throws Exception {
		byte[] jpeg = Files.readAllBytes(file.toPath());
		// Decodes the whole JPEG and returns its pixel width.
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
	}

	private static File folder(String... path) {
		return new File(Environment.getExternalStorageDirectory(), "gmtest/" + String.join("/", path));
	}

	@Test
	public void playsWithDigestAndStops() throws Exception {
		// Digest authentication is switched on at the camera before the player is given
		// credentials.
		camera.digest = true;
		player.getConfigure().setAuthentication("admin", "00000000");

		assertTrue(player.play(CH1, surface()));
		assertEquals("start 1280x720", next());
		assertEquals(GMPlayer.STATE_PLAYING, player.getState());
		assertTrue(player.stop());
		// Waits up to 5 seconds for the camera to drop the stream, since stop can return before
		// the connection is closed.
		for (int i = 0; i < 100 && camera.streams() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, camera.streams());
		// The last RTSP request the camera saw must be TEARDOWN.
		assertEquals("TEARDOWN", camera.rtspRequests().get(camera.rtspRequests().size() - 1));
		player.destroy();
		// After destroy, the player refuses any new play.
		assertFalse(player.play(CH1, surface()));
	}

	@Test
	public void forceStopsOnARefusedConnectionAndAWrongPassword() throws Exception {
		// play returns true even for a port where nothing listens; the failure arrives later
		// through onForceStop.
		assertTrue(player.play("rtsp://" + StandIns.CAMERA_IP + ":5554/CH1", surface()));
		assertEquals("stop " + GMPlayer.ERROR_CONNECTION_FAILED, next());

		camera.digest = true;
		player.getConfigure().setAuthentication("admin", "wrong");
		assertTrue(player.play(CH1, surface()));
		// Wrong credentials must end in the authentication error and leave no stream open at the
		// camera.
		assertEquals("stop " + GMPlayer.ERROR_AUTHENTICATION_FAILED, next());
		assertEquals(0, camera.streams());
	}

	/**
	 * Native graphics mode makes Bitmap and JPEG encoding produce real pixels, so BitmapFactory
	 * can decode them back.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenshotsAreJpegsInTheFolder() throws Exception {
		assertTrue(player.play(CH1, surface(), false));
		assertEquals("start 1280x720", next());

		assertTrue(player.screenshot());
		assertTrue(player.screenshotAsThumbnail());
		// The full screenshot keeps the 1280-pixel stream width under images/me, with a name
		// ending _cam.jpg. The thumbnail under thumbnails is 320 wide. Each file is awaited until
		// it contains JFIF.
		assertEquals(1280, jpegWidth(await(folder("images", "me"), "_cam.jpg", "JFIF")));
		assertEquals(320, jpegWidth(await(folder("thumbnails"), "cam.jpg", "JFIF")));
	}

	@Test
	public void recordsMp4AndPcmuAviThatPlaysBackAsAFile() throws Exception {
		assertTrue(player.play(CH1, surface()));
		assertEquals("start 1280x720", next());
		assertTrue(player.startRecording());
		// One second of recording before stopping.
		Thread.sleep(1000);
		assertTrue(player.stopRecording());
		// Waits for the moov box, which MP4 players need. Bytes 4 to 8 hold the first box type,
		// which must be ftyp, and avc1 marks H.264 video.
		String mp4 = new String(Files.readAllBytes(await(folder("videos", "me"), ".mp4", "moov").toPath()), "ISO-8859-1");
		assertEquals("ftyp", mp4.substring(4, 8));
		assertTrue(mp4.contains("avc1"));
		player.stop();

		// With audio on, the recording becomes an AVI, as the PCMU case in the container test
		// expects.
		camera.audio = true;
		assertTrue(player.play(CH1, surface()));
		assertEquals("start 1280x720", next());
		assertTrue(player.startRecording());
		Thread.sleep(1000);
		assertTrue(player.stopRecording());
		// idx1 is the AVI index chunk, so its presence means the trailer has been written.
		File avi = await(folder("videos", "me"), ".avi", "idx1");
		AVIExtractor extractor = new AVIExtractor(avi.getPath());
		extractor.init();
		assertEquals(1280, extractor.getVideoTrackInfo().width);
		assertEquals(MimeType.AUDIO_PCMU, extractor.getAudioTrackInfo().mime);
		assertNotNull(extractor.readSampleData(extractor.getAudioTrack()));
		extractor.release();

		// A second player, given a context, plays the recorded file. The shared queue receives its
		// start and then finish at the end of the file.
		GMPlayer file = new GMPlayer(this);
		file.setContext(RuntimeEnvironment.getApplication());
		assertTrue(file.play(avi.getPath(), surface()));
		assertEquals("start 1280x720", next());
		assertEquals("finish", next());
		file.destroy();
	}

	@Test
	public void playsOtherFilesThroughAndroidsExtractor() throws Exception {
		String path = "/sdcard/clip.mp4";
		// Registers a 640×480 AVC track of 4000 bytes with Robolectric's MediaExtractor shadow for
		// this path, so a file that is not AVI plays through Android's extractor.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path), null),
				MediaFormat.createVideoFormat("video/avc", 640, 480), new byte[4000]);
		player.setContext(RuntimeEnvironment.getApplication());
		assertTrue(player.play(path, surface()));
		assertEquals("start 640x480", next());
		assertEquals("finish", next());
	}

	/** Counts the samples the player writes to its AudioTrack. */
	@Implements(AudioTrack.class)
	public static class CountingAudioTrack extends ShadowAudioTrack {
		/**
		 * Static so the test can read the count across shadow instances, and atomic because it is
		 * written from whatever thread the player writes audio on.
		 */
		static final AtomicInteger samples = new AtomicInteger();

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			// Counts the shorts passed in and reports all of them as written.
			samples.addAndGet(size);
			return size;
		}
	}

	/** The count once it has not changed for 500 ms. */
	private static int settled(AtomicInteger count) throws InterruptedException {
		// Reads the count every 500 ms until two readings match. Starting from -1 always forces at
		// least one round.
		for (int last = -1; last != count.get(); Thread.sleep(500)) {
			last = count.get();
		}
		return count.get();
	}

	@Test
	@Config(shadows = CountingAudioTrack.class)
	public void mutesAndCountsTheStream() throws Exception {
		camera.audio = true;
		assertTrue(player.play(CH1, surface()));
		assertEquals("start 1280x720", next());
		// Waits up to 5 seconds for the first audio samples to reach the AudioTrack.
		for (int i = 0; i < 100 && CountingAudioTrack.samples.get() == 0; i++) {
			Thread.sleep(50);
		}
		assertTrue(player.mute(true));
		// Samples already in flight may still arrive after muting, so the count is taken once it
		// stops moving. It must then stay still for another 500 ms.
		int muted = settled(CountingAudioTrack.samples);
		assertTrue(muted > 0);
		Thread.sleep(500);
		assertEquals(muted, CountingAudioTrack.samples.get());
		assertTrue(player.mute(false));
		// After unmuting, the count must start growing again within 5 seconds.
		for (int i = 0; i < 100 && CountingAudioTrack.samples.get() == muted; i++) {
			Thread.sleep(50);
		}
		assertTrue(CountingAudioTrack.samples.get() > muted);

		// Called once to clear the figures: each call covers the time since the previous one, so
		// the call right after the check below reads zero lost packets.
		player.getRecentVideoInfo();
		camera.loseVideoPackets(3);
		Thread.sleep(1000);
		GMPlayer.RecentVideoInfo info = player.getRecentVideoInfo();
		assertEquals(3, info.lostPacketCount);
		// At least one frame, averaging more than 500 bytes of data per frame.
		assertTrue(info.frameCount > 0 && info.dataCount > info.frameCount * 500L);
		assertEquals(0, player.getRecentVideoInfo().lostPacketCount);
	}
}
