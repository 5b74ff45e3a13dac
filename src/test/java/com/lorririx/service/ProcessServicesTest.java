/*
 * Runs the download and upload services in-process under Robolectric and checks them only from
 * outside: through the callbacks they invoke, the files they write, their static bookkeeping and
 * the shared preferences they set. Each service is created with setupService and reached through
 * its binder. The download test puts a video on StandIns.camera, downloads it into a fresh
 * temporary RESOURCE_PATH, and waits with until() for the last expected callback. The upload test
 * first lets one service instance fail against a closed local port. It then uploads with a second
 * instance to UrlConst.UPLOAD_URL and checks the file and the single post that StandIns.web
 * received.
 */
package com.lorririx.service;

import static com.lorririx.StandIns.until;
import static org.junit.Assert.*;

import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.constants.CommConst;
import com.lorririx.constants.UrlConst;
import com.lorririx.resdownload.entity.FileStatus;
import com.lorririx.resdownload.service.ProcessDownloadService;
import com.lorririx.utils.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.camera.Camera;
import standin.web.WebService;

/** The community's download and upload services, as CommunityFragment uses them. */
@RunWith(RobolectricTestRunner.class)
public class ProcessServicesTest extends OnStandIns {
	/**
	 * Both tests use this array. The download test expects its 50000 in the finish callback, and
	 * the upload test expects it as both final progress numbers.
	 */
	private final byte[] data = new byte[50000];

	@Before
	public void setUp() throws Exception {
		// The fixed seed makes the bytes the same on every run, so a byte comparison that fails
		// points at the services rather than at the data.
		new Random(3).nextBytes(data);
	}

	@Test
	public void downloadReportsProgressFinishesOnceAndThenForgetsTheFile() throws Exception {
		// A new temporary folder for each run, so the file read back at the end can only be the
		// one this download wrote.
		CommConst.RESOURCE_PATH = Files.createTempDirectory("resource").toFile().getPath() + "/";
		final String url = "http://" + StandIns.CAMERA_IP + "/dav/video/VID_0001.mp4";
		// StandIns.camera gets the bytes that the download of url is expected to deliver; the
		// saved file is compared with them byte for byte at the end.
		StandIns.camera.addMedia(Camera.VIDEO, data, 5);
		// setupService creates the service and runs onCreate. The binder accepts a null Intent
		// here.
		ProcessDownloadService service = ((ProcessDownloadService.MyBinder) Robolectric
				.setupService(ProcessDownloadService.class).onBind(null)).getService();
		// Callbacks are recorded in arrival order. The list is only read after until() has seen
		// the last entry.
		final List<String> calls = new ArrayList<String>();
		service.setLoadCallback(new ProcessDownloadService.DownLoadCallback() {
			public void refreshProgress(FileStatus fi) {
				calls.add("progress");
			}

			public void finishProgress(FileStatus fi) {
				calls.add("finish " + fi.getName() + " " + fi.getCompleteSize());
			}

			// refreshUI is not recorded, so the checks do not depend on how often a UI refresh is
			// requested.
			public void refreshUI(FileStatus fi) {
			}

			public void deleteFile(String u) {
				calls.add("forget " + u);
			}
		});
		// The checks do not assume the transfer is over when download returns. They wait for the
		// forget entry, the last callback expected.
		service.download(url, "VID_0001");
		until(() -> calls.contains("forget " + url));
		// The number of progress reports is not fixed, so only the first entry and the last two
		// are checked.
		assertEquals("progress", calls.get(0));
		// The finish must name the file with its extension and the full size, and be followed
		// directly by the forget for the same URL. For example, [progress, progress, finish
		// VID_0001.mp4 50000, forget url] passes.
		assertEquals("[finish VID_0001.mp4 50000, forget " + url + "]", calls.subList(calls.size() - 2, calls.size()).toString());
		assertArrayEquals(data, Files.readAllBytes(new File(CommConst.RESOURCE_PATH, "VID_0001.mp4").toPath()));
		// Both are static and checked on the class: a finished download must be gone from both the
		// list and the map.
		assertTrue(ProcessDownloadService.list.isEmpty());
		assertFalse(ProcessDownloadService.downloaders.containsKey(url));
	}

	@Test
	public void uploadSendsTheFileThenPublishesItWithTheWords() throws Exception {
		// The post checked at the end must carry this user id, u1.
		StandIns.keepLogin("u1", null);
		SharedPreferencesUtil sp = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
		// The words and the localupload flag set here are what the service publishes once the file
		// is sent. localupload starts at 1, so reading 0 at the end shows it was reset.
		sp.setString("words", "at the lake");
		sp.setInt("localupload", 1);
		File file = File.createTempFile("lake", ".mp4");
		Files.write(file.toPath(), data);
		ProcessUploadFileService service = ((ProcessUploadFileService.UploadBinder) Robolectric
				.setupService(ProcessUploadFileService.class).onBind(null)).getService();
		// Holds only the last reported uploaded and total counts; intermediate reports are
		// overwritten.
		final long[] progress = new long[2];
		final String[] finished = new String[1];
		service.setUploadFileListener(new ProcessUploadFileService.ProcessUploadFileListener() {
			public void updateUploadFileProgress(long uploaded, long total) {
				progress[0] = uploaded;
				progress[1] = total;
			}

			public void finishUploadFile(String url) {
				finished[0] = url;
			}
		});
		// A second instance with no listener set. It only drives the failure path, so its attempts
		// never reach the listener that the success checks read.
		ProcessUploadFileService unreachable = ((ProcessUploadFileService.UploadBinder) Robolectric
				.setupService(ProcessUploadFileService.class).onBind(null)).getService();
		ServerSocket gone = new ServerSocket(0); // a port that nobody listens on once it is closed
		// Once the socket is closed nothing listens on its port, so connecting there is refused
		// rather than answered.
		gone.close();
		unreachable.MulTUploadService(file.getPath(), InetAddress.getLoopbackAddress().getHostAddress(), gone.getLocalPort());
		until(() -> sp.getInt("uploadfailed", 0) == 1); // each chunk tried three times, then the failure kept
		// The real upload starts only after the failure has been recorded in uploadfailed, so the
		// two runs never overlap.
		service.MulTUploadService(file.getPath(), UrlConst.UPLOAD_URL, 9999);
		until(() -> sp.getBoolean("isUploadFinish", false));
		// Both counts must end at the file size, for example 50000/50000.
		assertEquals(data.length + "/" + data.length, progress[0] + "/" + progress[1]);
		// finished[0] is a full URL that starts with StandIns.web.base(). Cutting off that prefix
		// gives the key under which StandIns.web.files holds the uploaded bytes.
		assertArrayEquals(data, StandIns.web.files.get(finished[0].substring(StandIns.web.base().length())));
		// Exactly one post despite the failed attempt before it.
		assertEquals(1, StandIns.web.posts.size());
		WebService.Post post = StandIns.web.posts.values().iterator().next();
		// The post carries the logged-in user, the words from the preferences and the URL reported
		// to finishUploadFile.
		assertEquals("u1 at the lake " + finished[0], post.userId + " " + post.description + " " + post.url);
		assertEquals(0, sp.getInt("localupload", 1)); // the post's data cleared
	}
}
