/*
 * Covers ResourcePlayer's share flow: a photo or video is downloaded if it is on the camera,
 * uploaded to StandIns.web with progress shown in psd_upload, and then posted through the Weibo
 * share API. WBShareActivity's own text is tested as well. setUp clears the recorded requests in
 * WeiboShareAPIImpl.SENT, points CommConst.RESOURCE_PATH at a new temporary directory, and
 * registers the two services the player binds. One test starts a slow local HTTP server so it can
 * delete a download halfway, and tearDown stops that server.
 */
package com.lorririx.player;

import static com.lorririx.StandIns.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.constants.CommConst;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.WBShareActivity;
import com.lorririx.resdownload.service.DownloadService;
import com.lorririx.service.UploadFileService;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareAPIImpl;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import standin.camera.Camera;

/** Sharing a camera's photo (ResourcePlayer: download, upload, Weibo) and the Weibo share screen. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest extends OnStandIns {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by the delete test, which is why tearDown checks for null.
	 */
	private HttpServer slow;

	@Before
	public void setUp() throws Exception {
		WeiboShareAPIImpl.SENT.clear();
		// A directory of its own for each test, so no file from an earlier test can satisfy the
		// byte checks.
		CommConst.RESOURCE_PATH = Files.createTempDirectory("resource").toFile().getPath() + "/";
		// the services the player binds
		StandIns.serve(DownloadService.class);
		StandIns.serve(UploadFileService.class);
	}

	@After
	public void tearDown() {
		if (slow != null) {
			slow.stop(0);
		}
	}

	@Test
	public void cameraPhotoIsDownloadedUploadedAndSharedWithItsAddress() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 64x32 JPEG whose bytes are followed through the whole path: camera, local file,
		// uploaded file.
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		StandIns.camera.addMedia(Camera.PHOTO, jpeg.toByteArray(), 0);
		ActivityController<ResourcePlayer> controller = Robolectric.buildActivity(ResourcePlayer.class, new Intent()
				.putExtra("sharepath", "http://" + StandIns.CAMERA_IP + "/dav/photo/IMG_0001.jpg").putExtra("sharestatus", 0))
				.setup();
		ResourcePlayer player = controller.get();
		// Sharing is the last step, so once a request is recorded, both download and upload are
		// done.
		until(() -> !WeiboShareAPIImpl.SENT.isEmpty());
		assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(CommConst.RESOURCE_PATH, "IMG_0001.jpg").toPath()));
		// web.files maps uploaded paths to their bytes, and with one upload its single key gives
		// the shared address.
		String url = StandIns.web.base() + StandIns.web.files.keySet().iterator().next();
		assertTrue(url, url.endsWith("/IMG_0001.jpg"));
		assertArrayEquals(jpeg.toByteArray(), StandIns.web.files.values().iterator().next());
		// The upload reached 100 and the progress panel is hidden again.
		assertEquals(100, ((ProgressBar) player.findViewById(R.id.psd_upload)).getProgress());
		assertEquals(View.GONE, player.findViewById(R.id.rl_upload_psd).getVisibility());
		assertTrue(shared(0).contains(url));
		until(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast())); // the Weibo client's answer

		player.findViewById(R.id.share_right).performClick(); // once more
		// The second share is recorded at once, with nothing to wait for.
		assertEquals(2, WeiboShareAPIImpl.SENT.size());

		controller.destroy(); // leaves the services
		// Destroying the player unbinds both services and also stops DownloadService.
		assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void phoneVideoIsUploadedAndSharedWithItsThumbnailOnAFirstShare() throws Exception {
		File video = new File(CommConst.RESOURCE_PATH, "VID_0001.mp4");
		// Four bytes are enough, because the width, height, duration and frame come from the
		// shadow's registry.
		Files.write(video.toPath(), new byte[] { 0, 0, 0, 1 });
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "32");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		// A frame registered at 500000 µs, half of the 1000 ms duration.
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500000, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		File thumbnails = new File(CommConst.THUMBNAIL_DIR); // no thumbnails yet on this phone
		// The file goes first, since File.delete only removes an empty directory.
		new File(thumbnails, "shareimg.jpg").delete();
		thumbnails.delete();
		// The player's view follows the gyroscope, which tracksHead checks below.
		PlayersTest.gyroscope();
		ActivityController<ResourcePlayer> c = Robolectric.buildActivity(ResourcePlayer.class, new Intent()
				.putExtra("sharepath", video.getPath()).putExtra("sharestatus", 1)).setup();
		until(() -> !WeiboShareAPIImpl.SENT.isEmpty());
		assertTrue(shared(0).contains(StandIns.web.base() + StandIns.web.files.keySet().iterator().next()));
		assertTrue(new File(thumbnails, "shareimg.jpg").length() > 0);
		c.pause().resume(); // back after the share, the view follows the phone again
		assertTrue(PlayersTest.tracksHead(c.get()));
	}

	@Test
	public void deleteStopsTheDownloadAndNothingIsUploaded() throws Exception {
		final CountDownLatch go = new CountDownLatch(1);
		slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.setExecutor(Executors.newCachedThreadPool());
		slow.createContext("/dav/", x -> { // half of each range, the rest when let go
			// With no Range header the whole file is served as 0–29999. Splitting "bytes=0-29999"
			// on = and - gives [bytes, 0, 29999], so n = 30000.
			String[] r = x.getRequestHeaders().getFirst("Range") == null ? new String[] { "", "0", "29999" }
					: x.getRequestHeaders().getFirst("Range").split("[=-]");
			int n = Integer.parseInt(r[2]) - Integer.parseInt(r[1]) + 1;
			// The full length n is declared though only half is sent before go opens.
			x.sendResponseHeaders(200, n);
			OutputStream out = x.getResponseBody();
			out.write(new byte[n / 2]);
			out.flush();
			try {
				// Blocks this request's thread, and the cached pool lets other requests be served
				// meanwhile.
				go.await();
				out.write(new byte[n - n / 2]);
			} catch (Exception e) {
				// the player went away
			}
			x.close();
		});
		slow.start();
		final ResourcePlayer player = Robolectric.buildActivity(ResourcePlayer.class, new Intent().putExtra("sharepath",
				"http://127.0.0.1:" + slow.getAddress().getPort() + "/dav/photo/big.jpg")).setup().get();
		final ProgressBar bar = player.findViewById(R.id.psd_upload);
		until(() -> bar.getProgress() > 0); // of 0-10 for the download
		player.findViewById(R.id.iv_delete_upload).performClick();
		// Released only after delete, so the remaining bytes arrive after the cancel and must lead
		// to nothing.
		go.countDown();
		for (int i = 0; i < 30; i++) { // 3 s
			// Main-looper time advances in 100 ms steps, and the sleep gives background threads
			// real time to post.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertEquals(View.GONE, player.findViewById(R.id.rl_upload_psd).getVisibility());
		// Progress under 10 means the work stopped inside the download stage.
		assertTrue(bar.getProgress() < 10);
		assertTrue(StandIns.web.files.isEmpty());
		assertTrue(WeiboShareAPIImpl.SENT.isEmpty());
	}

	@Test
	public void weiboShareScreenSendsItsTextAndShowsTheAnswer() throws Exception {
		WBShareActivity share = Robolectric.buildActivity(WBShareActivity.class, new Intent().putExtra("status", 1)).setup().get();
		// The share screen sends the text for status 1 as soon as it is set up.
		assertEquals("我用暴风魔眼拍摄的720度全景视频，很棒！一起体验吧！", shared(0));
		until(share::isFinishing);
		assertEquals("分享成功!", ShadowToast.getTextOfLatestToast());
	}

	private static String shared(int i) {
		// The text of the i-th recorded request, which this cast expects to be a multi-message
		// request.
		return ((SendMultiMessageToWeiboRequest) WeiboShareAPIImpl.SENT.get(i)).multiMessage.textObject.text;
	}
}
