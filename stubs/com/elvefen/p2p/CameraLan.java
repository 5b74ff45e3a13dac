/*
 * Stands in for libp2p's LAN part (the native P2P engine behind com.elvefen.huzza.Huzza; see
 * ShadowHuzza): the camera on the local network, at the address of the setting magiceye.local_ip,
 * is found through its device description (its id in the UDN); the fake RTSP port relays each connection to the
 * camera's RTSP port 554; data sent or pushed to the camera's peer id goes to its command channel
 * (POST /p2p), whose answer holds the camera's replies, each as a 4-byte length and its bytes.
 */
package com.elvefen.p2p;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

class CameraLan {
	private static final int TIMEOUT_MS = 2000;

	/** Read at each use, so a run that sets it later is heard; its default is the camera stand-in's loopback address, never the app's. */
	private static String ip() {
		return System.getProperty("magiceye.local_ip", "127.0.0.2");
	}
	private ServerSocket fakeRtsp;

	/** The camera as a LAN peer: {id, ip, name}, or null when no camera answers. */
	String[] peer() {
		try {
			HttpURLConnection c = open("/description.xml");
			InputStream in = c.getInputStream();
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			in.close();
			return new String[] {text(d, "UDN").replace("uuid:", ""), ip(), text(d, "friendlyName")};
		} catch (Exception e) {
			return null;
		}
	}

	synchronized int fakeRtspPort() throws IOException {
		if (fakeRtsp == null) {
			fakeRtsp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			daemon(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							Socket app = fakeRtsp.accept();
							Socket camera = new Socket(ip(), 554);
							pump(app, camera);
							pump(camera, app);
						} catch (IOException e) {
							// the camera is not there: the app's connection closes
						}
					}
				}
			});
		}
		return fakeRtsp.getLocalPort();
	}

	/** The camera's replies to data sent to peer id; null when id is not the camera on the LAN. */
	List<byte[]> send(String id, byte[] data) {
		String[] camera = peer();
		if (camera == null || !camera[0].equals(id)) {
			return null;
		}
		List<byte[]> replies = new ArrayList<byte[]>();
		try {
			HttpURLConnection c = open("/p2p");
			c.setDoOutput(true);
			c.getOutputStream().write(data);
			DataInputStream in = new DataInputStream(c.getInputStream());
			try {
				while (true) {
					byte[] reply = new byte[in.readInt()];
					in.readFully(reply);
					replies.add(reply);
				}
			} catch (EOFException e) {
				in.close();
			}
		} catch (IOException e) {
			// lost, as on a network: no reply
		}
		return replies;
	}

	private HttpURLConnection open(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip() + path).openConnection();
		c.setConnectTimeout(TIMEOUT_MS);
		c.setReadTimeout(TIMEOUT_MS);
		return c;
	}

	private static String text(Document d, String tag) {
		return d.getElementsByTagName(tag).item(0).getTextContent().trim();
	}

	private static void pump(final Socket from, final Socket to) {
		daemon(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[8192];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				} catch (IOException e) {
					// one side closed
				}
				try {
					from.close();
					to.close();
				} catch (IOException e) {
					// closed already
				}
			}
		});
	}

	private static void daemon(Runnable run) {
		Thread t = new Thread(run, "p2p-lan");
		t.setDaemon(true);
		t.start();
	}
}
