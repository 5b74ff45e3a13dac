package com.elvefen.p2p;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Stands in for the cloud side of libp2p (see ShadowHuzza): the engine's calls to the SM service of the
 * camera cloud, at the engine's SM server URL + "/sm/v1/…" (answered by standin.cloud.CloudServer): login,
 * logout, connect to a peer, data and pushes to a peer, and the long poll that brings SM notifications,
 * pushes and P2P data back.
 */
class SmClient {
	/** An answer: its HTTP status, JSON body (null if none), and for a poll the message's kind, peer and bytes. */
	static class Answer {
		int http;
		Map<?, ?> json;
		String kind, peer;
		byte[] data;

		boolean ok() {
			return http == 200;
		}
	}

	/**
	 * Calls base + "/sm/v1/" + what with the form fields (name, value, …) in the query and body as the
	 * request's bytes (POST) or none (GET). Null if the server can't be reached.
	 */
	static Answer call(String base, String what, byte[] body, String... form) {
		try {
			StringBuilder q = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				q.append(i == 0 ? "?" : "&").append(form[i]).append('=').append(URLEncoder.encode(String.valueOf(form[i + 1]), "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(base + "/sm/v1/" + what + q).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(10000);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			Answer a = new Answer();
			a.http = c.getResponseCode();
			a.kind = c.getHeaderField("X-Kind");
			a.peer = c.getHeaderField("X-Peer");
			InputStream in = a.http < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; in != null && (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			a.data = bytes.toByteArray();
			if (a.kind == null && a.data.length > 0) {
				a.json = new Gson().fromJson(new String(a.data, "UTF-8"), Map.class);
			}
			return a;
		} catch (IOException e) {
			return null;
		}
	}
}
