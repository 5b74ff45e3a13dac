/*
 * Tests UploadFileService sending one file in three chunks over plain sockets to a server run on
 * loopback here. Each chunk's connection carries a writeUTF header, the file size and chunk length
 * as longs, and then the chunk bytes. The service gets back an int and the file's URL. serve
 * answers as that server and keys each chunk by the chunk number in the header's fourth field. The
 * second test calls stop() while chunks are in flight and checks that start() then finishes a
 * byte-exact upload.
 */
package com.lorririx.service;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UploadFileServiceTest {
	/**
	 * Created by each test and closed in tearDown, which also ends serve's accept loop.
	 */
	private ServerSocket server;

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	@Test
	public void uploadsFileInThreeChunksAndReportsServerUrl() throws Exception {
		final byte[] data = new byte[20000];
		// A fixed seed gives the same data on every run.
		new Random(2).nextBytes(data);
		File file = File.createTempFile("pano", ".jpg");
		Files.write(file.toPath(), data);
		// A backlog of 10 lets all three chunk connections queue.
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		final Map<Integer, byte[]> chunks = new TreeMap<Integer, byte[]>();
		// Capacity 3, one header per chunk.
		final BlockingQueue<String> headers = new ArrayBlockingQueue<String>(3);
		serve(data.length, chunks, headers, "http://127.0.0.1/res/" + file.getName());

		UploadFileService service = ((UploadFileService.MyBinder) Robolectric.setupService(UploadFileService.class)
				.onBind(new Intent())).getService();
		final BlockingQueue<String> finished = new ArrayBlockingQueue<String>(1);
		// The last progress call's current and total, read once finished has answered.
		final long[] last = new long[2];
		service.setUploadFileListener(new UploadFileService.UploadFileListener() {
			public void updateUploadFileProgress(long current, long total) {
				last[0] = current;
				last[1] = total;
			}

			public void finishUploadFile(String url) {
				finished.add(url);
			}
		});
		service.MulTUploadService(file.getPath(), "127.0.0.1", server.getLocalPort());

		assertEquals("http://127.0.0.1/res/" + file.getName(), finished.poll(10, TimeUnit.SECONDS));
		// The final report covers the whole file: 20000 of 20000.
		assertEquals(data.length, last[0]);
		assertEquals(data.length, last[1]);
		String header = headers.poll();
		// Colon-separated fields: 2, the file name, one field without colons, the chunk number
		// 1–3, the count 3, then digits.
		assertTrue(header, header.matches("2:" + file.getName() + ":[^:]*:[123]:3:\\d+"));
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		// The TreeMap returns the chunks in order 1, 2, 3, so joining them rebuilds the file.
		for (byte[] chunk : chunks.values()) {
			joined.write(chunk);
		}
		assertArrayEquals(data, joined.toByteArray());
	}

	@Test
	public void aPausedUploadStartsAgainAndEnds() throws Exception {
		// 60 << 20 = 62914560 bytes, about 20 MiB per chunk.
		final byte[] data = new byte[60 << 20]; // chunks far over what the sockets' buffers hold
		for (int i = 0; i < data.length; i++) {
			// Bytes follow i mod 256, so a chunk placed at a wrong offset breaks the comparison.
			data[i] = (byte) i;
		}
		File file = File.createTempFile("pano", ".mp4");
		Files.write(file.toPath(), data);
		server = new ServerSocket();
		// Set before bind so accepted sockets get the small buffer, which stalls each sender
		// partway through its chunk.
		server.setReceiveBufferSize(8192);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
		UploadFileService service = ((UploadFileService.MyBinder) Robolectric.setupService(UploadFileService.class)
				.onBind(new Intent())).getService();
		final BlockingQueue<String> finished = new ArrayBlockingQueue<String>(1);
		service.setUploadFileListener(new UploadFileService.UploadFileListener() {
			public void updateUploadFileProgress(long current, long total) {
			}

			public void finishUploadFile(String url) {
				finished.add(String.valueOf(url));
			}
		});
		service.MulTUploadService(file.getPath(), "127.0.0.1", server.getLocalPort());
		List<Socket> paused = new ArrayList<Socket>();
		for (int i = 0; i < 3; i++) {
			Socket s = server.accept();
			DataInputStream in = new DataInputStream(s.getInputStream());
			// Reads the header, size, length and only the first byte, so each sender stays blocked
			// with most of its chunk unsent.
			in.readUTF();
			in.readLong();
			in.readLong();
			in.readByte(); // the chunk is on its way
			paused.add(s);
		}
		service.stop();
		for (Socket s : paused) { // each thread, let go on, sees the pause and hangs up before its chunk's end
			s.setSoTimeout(10000);
			// Drains until the service closes its end, and the 10 s timeout bounds each wait.
			while (s.getInputStream().read(new byte[8192]) != -1) {
			}
			s.close();
		}

		final Map<Integer, byte[]> chunks = new TreeMap<Integer, byte[]>();
		// A second server for the restarted upload, whose headers are not checked.
		serve(data.length, chunks, new ArrayBlockingQueue<String>(3), "http://127.0.0.1/res/" + file.getName());
		service.start();
		// joined must equal data, so each chunk arrives whole after start().
		assertEquals("http://127.0.0.1/res/" + file.getName(), finished.poll(20, TimeUnit.SECONDS));
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (byte[] chunk : chunks.values()) {
			joined.write(chunk);
		}
		assertArrayEquals(data, joined.toByteArray());
	}

	/** The upload server: takes the three chunks of a file of that size, answering each with the url. */
	private void serve(final long size, final Map<Integer, byte[]> chunks, final BlockingQueue<String> headers, final String url) {
		new Thread(() -> {
			try {
				for (int i = 0; i < 3; i++) {
					Socket s = server.accept();
					DataInputStream in = new DataInputStream(s.getInputStream());
					String header = in.readUTF();
					headers.add(header);
					// The size sent must be the file's size.
					assertEquals(size, in.readLong());
					byte[] chunk = new byte[(int) in.readLong()];
					in.readFully(chunk);
					synchronized (chunks) {
						// Splitting "2:name:x:2:3:…" on ':' puts the chunk number at index 3.
						chunks.put(Integer.parseInt(header.split(":")[3]), chunk);
					}
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					// The reply is int 1 followed by the url, which the service passes to
					// finishUploadFile.
					out.writeInt(1);
					out.writeUTF(url);
					out.flush();
					s.close();
				}
			} catch (Exception e) {
				// closed by tearDown
			}
		}).start();
	}
}
