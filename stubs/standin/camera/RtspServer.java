/*
 * Part of the camera stand-in (standin.camera.Camera, standing in for the 360° camera): its RTSP
 * server at port 554, paths /CH1 and /channel1. OPTIONS, DESCRIBE (H.264 with sprop-parameter-sets,
 * a PCMU track when the camera has audio), SETUP (interleaved channels as asked), PLAY, TEARDOWN.
 * After PLAY it sends its H.264 stream (25 frames/s, single NAL units and FU-A for large ones) and
 * PCMU (20 ms packets) as interleaved RTP on the channels set up, until TEARDOWN or the connection
 * closes. With Camera.digest set, OPTIONS and DESCRIBE need Digest admin:<password>.
 */
package standin.camera;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One thread accepts connections, and each connection gets a Session thread that reads the request
 * line and headers and answers requests in order. PLAY starts a third thread, stream(), which
 * sends until playing turns false. Both threads write through rtp() and reply() while holding the
 * socket's output stream, so an interleaved packet and a reply never mix. closeSessions() closes
 * the sockets, and the read loop then ends with an exception.
 */
final class RtspServer {
	private static final int MTU = 1400, VIDEO_PT = 96, PCMU_PT = 0;
	private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final Camera camera;
	private final ServerSocket server;
	private final Thread accept;
	private final java.util.Set<Socket> sockets = java.util.concurrent.ConcurrentHashMap.newKeySet();

	RtspServer(Camera camera, InetAddress address, int port) throws IOException {
		this.camera = camera;
		server = new ServerSocket(port, 50, address);
		accept = Camera.daemon("rtsp", () -> {
			while (!server.isClosed()) {
				try {
					final Socket socket = server.accept();
					sockets.add(socket);
					Camera.daemon("rtsp-session", () -> new Session(socket).run());
				} catch (IOException e) {
					// closed by close()
				}
			}
		});
	}

	/** Ends the sessions open now, as a camera does when it restarts. */
	void closeSessions() throws IOException {
		for (Socket socket : sockets) {
			socket.close();
		}
	}

	void close() throws IOException {
		server.close();
		// the port is free once the accepting thread is out of accept()
		try {
			accept.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private final class Session {
		private final Socket socket;
		private final OutputStream out;
		private final String id = Integer.toHexString(new Random().nextInt() & 0x7FFFFFFF);
		private final String nonce = Integer.toHexString(new Random().nextInt());
		private int videoChannel = -1, audioChannel = -1;
		private volatile boolean playing;
		private int videoSeq = 1000, audioSeq = 5000;

		Session(Socket socket) {
			this.socket = socket;
			OutputStream o = null;
			try {
				o = socket.getOutputStream();
			} catch (IOException e) {
				// answered by the first write
			}
			out = o;
		}

		void run() {
			try {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				for (String line = line(in); line != null; line = line(in)) {
					if (line.isEmpty()) {
						continue;
					}
					Map<String, String> headers = new HashMap<String, String>();
					for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
						int colon = h.indexOf(':');
						headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
					}
					String[] request = line.split(" ");
					camera.rtspRequests.add(request[0]);
					if (!answer(request[0], request[1], headers)) {
						break;
					}
				}
			} catch (Exception e) {
				// the client went away
			}
			playing = false;
			sockets.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}

		/** Returns false once the session is over. */
		private boolean answer(String method, String uri, Map<String, String> headers) throws Exception {
			String cseq = "CSeq: " + headers.get("cseq") + "\r\n";
			String path = URI.create(uri).getPath();
			if (!path.startsWith("/CH1") && !path.startsWith("/channel1")) {
				reply("404 Not Found", cseq, null);
			} else if (camera.digest && (method.equals("OPTIONS") || method.equals("DESCRIBE")) && !authorized(method, headers.get("authorization"))) {
				reply("401 Unauthorized", cseq + "WWW-Authenticate: Digest realm=\"" + Camera.REALM + "\", nonce=\"" + nonce + "\"\r\n", null);
			} else if (method.equals("OPTIONS")) {
				reply("200 OK", cseq + "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n", null);
			} else if (method.equals("DESCRIBE")) {
				reply("200 OK", cseq + "Content-Type: application/sdp\r\n", sdp());
			} else if (method.equals("SETUP")) {
				String transport = headers.get("transport");
				Matcher m = Pattern.compile("interleaved=(\\d+)-(\\d+)").matcher(transport);
				if (!m.find()) {
					reply("461 Unsupported Transport", cseq, null);
					return true;
				}
				if (uri.contains("trackID=2")) {
					audioChannel = Integer.parseInt(m.group(1));
				} else {
					videoChannel = Integer.parseInt(m.group(1));
				}
				reply("200 OK", cseq + "Session: " + id + ";timeout=60\r\nTransport: RTP/AVP/TCP;unicast;interleaved="
						+ m.group(1) + "-" + m.group(2) + "\r\n", null);
			} else if (method.equals("PLAY")) {
				// No Session header is checked on PLAY or TEARDOWN, unlike an RTSP server, which
				// answers an unknown session with 454 Session Not Found.
				reply("200 OK", cseq + "Session: " + id + "\r\nRange: npt=0.000-\r\n", null);
				if (!playing) {
					playing = true;
					Camera.daemon("rtp", this::stream);
				}
			} else if (method.equals("TEARDOWN")) {
				playing = false;
				reply("200 OK", cseq + "Session: " + id + "\r\n", null);
				return false;
			} else {
				reply("405 Method Not Allowed", cseq, null);
			}
			return true;
		}

		private boolean authorized(String method, String authorization) throws Exception {
			if (authorization == null || !authorization.startsWith("Digest ")) {
				return false;
			}
			Map<String, String> p = new HashMap<String, String>();
			for (Matcher m = PARAM.matcher(authorization); m.find(); ) {
				p.put(m.group(1), m.group(2));
			}
			String ha1 = md5("admin:" + Camera.REALM + ":" + camera.password());
			String expected = md5(ha1 + ":" + nonce + ":" + md5(method + ":" + p.get("uri")));
			return "admin".equals(p.get("username")) && nonce.equals(p.get("nonce")) && expected.equals(p.get("response"));
		}

		private String sdp() {
			H264 h264 = camera.h264();
			Base64.Encoder b64 = Base64.getEncoder();
			String sdp = "v=0\r\no=- " + id + " 1 IN IP4 " + camera.ip + "\r\ns=Camera\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
					+ "m=video 0 RTP/AVP " + VIDEO_PT + "\r\na=rtpmap:" + VIDEO_PT + " H264/90000\r\na=framerate:25\r\n"
					+ "a=fmtp:" + VIDEO_PT + " packetization-mode=1;sprop-parameter-sets="
					+ b64.encodeToString(h264.sps) + "," + b64.encodeToString(h264.pps) + "\r\na=control:trackID=1\r\n";
			if (camera.audio) {
				sdp += "m=audio 0 RTP/AVP " + PCMU_PT + "\r\na=rtpmap:" + PCMU_PT + " PCMU/8000\r\na=control:trackID=2\r\n";
			}
			return sdp;
		}

		/** Every 20 ms a PCMU packet, every other tick a video frame, timestamps from 0. */
		private void stream() {
			camera.streams.incrementAndGet();
			try {
				H264 h264 = camera.h264();
				byte[] silence = new byte[160];
				java.util.Arrays.fill(silence, (byte) 0xFF);
				for (int tick = 0; playing; tick++) {
					if (tick % 2 == 0) {
						java.util.List<byte[]> nals = h264.frame(tick / 2);
						for (int i = 0; i < nals.size(); i++) {
							video(nals.get(i), i == nals.size() - 1, tick / 2 * 3600L);
						}
					}
					if (audioChannel >= 0) {
						rtp(audioChannel, PCMU_PT, true, audioSeq++, tick * 160L, silence);
					}
					Thread.sleep(20);
				}
			} catch (Exception e) {
				playing = false;
			}
			camera.streams.decrementAndGet();
		}

		private void video(byte[] nal, boolean last, long timestamp) throws IOException {
			if (nal.length <= MTU) {
				rtp(videoChannel, VIDEO_PT, last, videoSeq++, timestamp, nal);
				return;
			}
			for (int offset = 1; offset < nal.length; offset += MTU - 2) {
				int n = Math.min(MTU - 2, nal.length - offset);
				boolean end = offset + n == nal.length;
				byte[] fu = new byte[n + 2];
				fu[0] = (byte) ((nal[0] & 0xE0) | 28);
				fu[1] = (byte) ((offset == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1F));
				System.arraycopy(nal, offset, fu, 2, n);
				rtp(videoChannel, VIDEO_PT, last && end, videoSeq++, timestamp, fu);
			}
		}

		private void rtp(int channel, int type, boolean marker, int seq, long timestamp, byte[] payload) throws IOException {
			if (channel == videoChannel && camera.skipVideo.get() > 0) {
				camera.skipVideo.decrementAndGet(); // lost on the way: the sequence number goes on
				return;
			}
			int length = 12 + payload.length;
			byte[] p = new byte[4 + length];
			p[0] = '$';
			p[1] = (byte) channel;
			p[2] = (byte) (length >> 8);
			p[3] = (byte) length;
			p[4] = (byte) 0x80;
			p[5] = (byte) ((marker ? 0x80 : 0) | type);
			p[6] = (byte) (seq >> 8);
			p[7] = (byte) seq;
			for (int i = 0; i < 4; i++) {
				p[8 + i] = (byte) (timestamp >> (24 - 8 * i));
				// The SSRC here is channel + 0x11 in all four bytes, fixed for each channel,
				// whereas under RTP a sender picks its SSRC at random.
				p[12 + i] = (byte) (channel + 0x11);
			}
			System.arraycopy(payload, 0, p, 16, payload.length);
			synchronized (out) {
				out.write(p);
			}
		}

		private void reply(String status, String headers, String body) throws IOException {
			byte[] content = body == null ? new byte[0] : body.getBytes("UTF-8");
			String head = "RTSP/1.0 " + status + "\r\n" + headers + (body == null ? "" : "Content-Length: " + content.length + "\r\n") + "\r\n";
			synchronized (out) {
				out.write(head.getBytes("UTF-8"));
				out.write(content);
			}
		}
	}

	private static String line(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				return null;
			}
			b.append((char) c);
		}
		return b.toString().trim();
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, d));
	}
}
