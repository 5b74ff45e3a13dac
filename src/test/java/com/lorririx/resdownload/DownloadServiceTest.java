/*
 * Checks DownloadService end to end against a local HTTP server: the service fetches a 100000-byte
 * file in Range requests, writes it under CommConst.RESOURCE_PATH and reports through its
 * callback. The handler serves any asked range with 206 and a Content-Range, or the whole file
 * with 200, and records each Range header. The test binds the service, starts one download, then
 * alternates sleeping with running the main looper until finishProgress fires or 200 rounds pass.
 */
package com.lorririx.resdownload;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lorririx.constants.CommConst;
import com.lorririx.resdownload.entity.FileStatus;
import com.lorririx.resdownload.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	private HttpServer http;

	@After
	public void tearDown() {
		http.stop(0);
	}

	@Test
	public void downloadsFileInRangesWithProgressAndFinish() throws Exception {
		final byte[] data = new byte[100000];
		// A fixed seed makes the content repeatable yet varied, so a misplaced range shows in the
		// final byte compare.
		new Random(1).nextBytes(data);
		// Synchronized because server threads add to it while the test thread reads it.
		final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/dav/clip.mp4", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// Without a Range header the whole file is sent, bytes 0 to 99999.
			int from = 0, to = data.length - 1;
			if (range != null) {
				ranges.add(range);
				Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(range);
				// This assertion runs on a server thread, so a malformed header breaks only that
				// request rather than failing the test directly.
				assertTrue(m.matches());
				from = Integer.parseInt(m.group(1));
				to = Integer.parseInt(m.group(2));
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			}
			exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
			OutputStream out = exchange.getResponseBody();
			out.write(data, from, to - from + 1);
			out.close();
		});
		http.start();
		File dir = Files.createTempDirectory("res").toFile();
		// Static path set before the service starts, so the file lands in the temp folder.
		CommConst.RESOURCE_PATH = dir.getPath() + "/";
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/dav/clip.mp4";

		DownloadService service = ((DownloadService.MyBinder) Robolectric.setupService(DownloadService.class)
				.onBind(new Intent())).getService();
		final List<Integer> progress = new ArrayList<Integer>();
		final List<FileStatus> finished = new ArrayList<FileStatus>();
		service.setLoadCallback(new DownloadService.DownLoadCallback() {
			public void refreshProgress(FileStatus fi) {
				progress.add(fi.getCompleteSize());
			}

			public void finishProgress(FileStatus fi) {
				finished.add(fi);
			}

			public void refreshUI(FileStatus fi) {
			}

			public void deleteFile(String url) {
			}
		});
		service.download(url, "clip");
		// Up to 200 rounds of 20 ms sleep plus 100 ms of looper time; the looper is run so that
		// anything the service posts there is delivered.
		for (int i = 0; i < 200 && finished.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		assertEquals(1, finished.size());
		assertEquals("clip.mp4", finished.get(0).getName());
		assertEquals(data.length, finished.get(0).getCompleteSize());
		assertFalse(progress.isEmpty());
		// The last progress report comes before the final bytes; completion is reported only
		// through finishProgress.
		assertTrue(progress.get(progress.size() - 1) < data.length);
		// 100000 bytes in three ranges: 100000 / 3 gives 33333 bytes, so the first range is
		// 0-33332.
		assertEquals(3, ranges.size());
		assertTrue(ranges.contains("bytes=0-33332"));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "clip.mp4").toPath()));
	}
}
