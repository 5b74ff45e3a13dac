/*
 * Stands in for the 360° camera (a device; nothing of it is served by any registry): a plain
 * stand-in that keeps what it is told, on its own loopback address (the setting magiceye.local_ip)
 * at the ports the app names:
 * - HTTP 80: cgi-bin/*.cgi (and cgi_main.cgi?cgiName=…) with Basic auth admin:<password>, a wrong
 *   password getting an HTML error page; /dav/<path> media and thumbnails (Range gives 206);
 *   /description.xml, the UPnP device description (its Wi-Fi name as serialNumber, as the app reads
 *   it; its id in the UDN); POST /p2p, the command channel the P2P engine
 *   stand-in (com.elvefen.p2p) forwards sent and pushed bytes to: the body is what the app sent, the
 *   answer is the camera's replies, each as a 4-byte length and its bytes.
 * - RTSP 554 (RtspServer), /CH1 and /channel1.
 * - SSDP: answers an M-SEARCH sent to <ip>:1900 with the description's LOCATION.
 * Photos are small JPEGs; a video file holds one GOP of the stream as an H.264 elementary stream.
 */
package standin.camera;

import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import standin.web.WebService;

public class Camera {
	public static final int PHOTO = 0, VIDEO = 1;
	static final String REALM = "camera";
	private static final String OK = "{\"result\":\"success\",\"msg\":\"OK\"}";
	private static final String UNAUTHORIZED = "<html><head><title>401 Unauthorized</title></head><body><h1>401 Unauthorized</h1></body></html>";
	private static final long TOTAL_KB = 30L << 20;

	public final String ip;
	/** The device as the tests set it. */
	public volatile String deviceId, mac, ssid;
	public volatile int battery, width, height;
	/** Where a remote capture (P2P class 32) is uploaded before its notify: the camera cloud's images, by file name. */
	public volatile java.util.function.BiConsumer<String, byte[]> upload;
	/** Where a binding is made known, as the camera tells the camera cloud: its device id and the user bound. */
	public volatile java.util.function.BiConsumer<String, String> bound;
	/** audio: the RTSP stream has a PCMU track; digest: RTSP OPTIONS and DESCRIBE need Digest. */
	public volatile boolean audio, digest;

	final List<String> rtspRequests = new CopyOnWriteArrayList<String>();
	final AtomicInteger streams = new AtomicInteger(), skipVideo = new AtomicInteger();
	private volatile String password;
	private final Map<String, JsonObject> told = new ConcurrentHashMap<String, JsonObject>();
	private final List<Media> media = new CopyOnWriteArrayList<Media>();
	private final List<Integer> deleted = new CopyOnWriteArrayList<Integer>();
	private final ByteArrayOutputStream talk = new ByteArrayOutputStream();
	private volatile boolean talkEnded;
	private volatile String boundUser;
	private volatile long recordingSince;
	private int nextRid;
	private HttpServer http;
	private RtspServer rtsp;
	private DatagramSocket ssdp;
	private Thread ssdpThread;

	private static final class Media {
		final int rid, type, duration;
		final String name;
		final byte[] data;

		Media(int rid, int type, byte[] data, int duration) {
			this.rid = rid;
			this.type = type;
			this.data = data;
			this.duration = duration;
			name = String.format(type == PHOTO ? "IMG_%04d.jpg" : "VID_%04d.mp4", rid);
		}

		String path() {
			return (type == PHOTO ? "photo/" : "video/") + name;
		}

		String thumbnail() {
			return "thumb/" + name.replace(".mp4", ".jpg");
		}
	}

	public Camera(String ip) {
		this.ip = ip;
		reset();
	}

	public synchronized void start() throws IOException {
		InetAddress address = InetAddress.getByName(ip);
		http = HttpServer.create(new InetSocketAddress(address, 80), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "camera-http");
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/cgi-bin/", x -> respond(x, cgi(x)));
		http.createContext("/dav/", this::dav);
		http.createContext("/description.xml", x -> respond(x, new Reply(200, "text/xml", description())));
		http.createContext("/p2p", x -> respond(x, new Reply(200, "application/octet-stream", p2p(WebService.read(x.getRequestBody())))));
		http.start();
		rtsp = new RtspServer(this, address, 554);
		ssdp = new DatagramSocket(new InetSocketAddress(address, 1900));
		ssdpThread = daemon("ssdp", this::ssdp);
	}

	public synchronized void stop() throws IOException {
		if (http != null) {
			http.stop(0);
			rtsp.close();
			ssdp.close();
			// the socket is free once its thread is out of receive()
			try {
				ssdpThread.join();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			http = null;
		}
	}

	/** Back to a new camera: default device, no media, nothing told. */
	public synchronized void reset() {
		deviceId = "MOYAN0001";
		mac = "00:11:22:33:44:55";
		ssid = "moyan_0001";
		battery = 80;
		width = 1280;
		height = 720;
		audio = false;
		digest = false;
		password = "00000000";
		told.clear();
		media.clear();
		deleted.clear();
		rtspRequests.clear();
		skipVideo.set(0);
		synchronized (talk) {
			talk.reset();
		}
		talkEnded = false;
		boundUser = null;
		recordingSince = -1;
		nextRid = 1;
		if (rtsp != null) {
			try {
				rtsp.closeSessions();
				// their streams end at their next packet
				for (int i = 0; i < 100 && streams.get() > 0; i++) {
					Thread.sleep(10);
				}
			} catch (IOException | InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void setPassword(String password) {
		this.password = password;
	}

	String password() {
		return password;
	}

	/** Adds a file to the camera's media list, as a photo or a video of duration seconds; returns its rid. */
	public synchronized int addMedia(int type, byte[] data, int duration) {
		Media m = new Media(nextRid++, type, data, duration);
		media.add(m);
		return m.rid;
	}

	/** The JSON last told to a CGI (by name, e.g. "record_setting", "wifi_setting") or over P2P ("ptz", "remote_live_setting"), or null. */
	public JsonObject told(String name) {
		return told.get(name);
	}

	public String boundUser() {
		return boundUser;
	}

	public List<Integer> deleted() {
		return deleted;
	}

	/** The rids of the media list, oldest first. */
	public List<Integer> media() {
		List<Integer> rids = new ArrayList<Integer>();
		for (Media m : media) {
			rids.add(m.rid);
		}
		return rids;
	}

	/** The talk-back audio received over P2P (PCMU) and whether its "EOF" came. */
	public byte[] talk() {
		synchronized (talk) {
			return talk.toByteArray();
		}
	}

	public boolean talkEnded() {
		return talkEnded;
	}

	/** The RTSP methods received, in order, and the count of RTP streams being sent. */
	public List<String> rtspRequests() {
		return rtspRequests;
	}

	public int streams() {
		return streams.get();
	}

	/** The next n video RTP packets are lost on the way (their sequence numbers are skipped). */
	public void loseVideoPackets(int n) {
		skipVideo.set(n);
	}

	H264 h264() {
		return new H264(width, height);
	}

	// ---------------------------------------------------------------- HTTP

	private static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, Object body) {
			this.status = status;
			this.type = type;
			this.body = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	private Reply cgi(HttpExchange x) throws IOException {
		String name = x.getRequestURI().getPath().substring("/cgi-bin/".length());
		String query = x.getRequestURI().getQuery();
		if (query != null && query.startsWith("cgiName=")) {
			name = query.substring("cgiName=".length());
		}
		name = name.replace(".cgi", "");
		String auth = x.getRequestHeaders().getFirst("Authorization");
		String expected = "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes("UTF-8"));
		if (auth == null || !auth.trim().equals(expected)) {
			return new Reply(401, "text/html", UNAUTHORIZED);
		}
		String body = new String(WebService.read(x.getRequestBody()), "UTF-8").trim();
		JsonObject in = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
		return new Reply(200, "application/json", answer(name, in));
	}

	private String answer(String name, JsonObject in) {
		String action = in.has("action") ? in.get("action").getAsString() : "";
		switch (name) {
		case "sys":
			return sys();
		case "thumbnail_list":
			return list(in);
		case "file_get":
			return files(in);
		case "file_delete":
			return delete(in);
		case "ipcam_binding":
			return bind(in.get("user_id").getAsString());
		case "snapshot":
			JsonObject setting = told("record_setting");
			int shots = setting != null && setting.has("continue_shot_times") ? setting.get("continue_shot_times").getAsInt() : 1;
			for (int i = 0; action.equals("start") && i < shots; i++) {
				// Each shot is the same blank 64×32 JPEG, not an image from a lens;
				// continue_shot_times, as last told in record_setting, only sets how many are
				// added for one start (3 gives three new rids).
				addMedia(PHOTO, jpeg(), 0);
			}
			return OK;
		case "video_record":
			if (action.equals("start")) {
				recordingSince = System.currentTimeMillis();
			} else if (action.equals("stop") && recordingSince >= 0) {
				// Only the listed duration follows the clock, in whole seconds and at least 1 (2.7
				// s gives 2, 0.4 s gives 1); the file does not grow with the time recorded, as a
				// real recording would.
				addMedia(VIDEO, h264().annexB(), (int) Math.max(1, (System.currentTimeMillis() - recordingSince) / 1000));
				recordingSince = -1;
			}
			return OK;
		case "recording_status":
			return "{\"status\":\"" + (recordingSince >= 0 ? "recording" : "stop") + "\",\"elapsed_time\":"
					+ (recordingSince >= 0 ? (System.currentTimeMillis() - recordingSince) / 1000 : 0) + "}";
		// These settings are only kept and echoed back with success, unlike on a device, which
		// applies them; the only ones read back are wifi_setting (for wifi_mode in sys) and
		// record_setting (for the shot count).
		default: // time, volume, record_setting, wifi_setting, remote_live_setting, wifi_sta_hello…: kept, merged
			JsonObject kept = keep(name, in).deepCopy();
			kept.addProperty("result", "success");
			kept.addProperty("msg", "OK");
			return kept.toString();
		}
	}

	private synchronized JsonObject keep(String name, JsonObject in) {
		JsonObject kept = told.containsKey(name) ? told.get(name) : new JsonObject();
		for (Map.Entry<String, JsonElement> e : in.entrySet()) {
			kept.add(e.getKey(), e.getValue());
		}
		told.put(name, kept);
		return kept;
	}

	private String sys() {
		long video = 0, photo = 0;
		for (Media m : media) {
			if (m.type == VIDEO) {
				// Storage counts only the media added here, each file as its size in KB plus one
				// (a 1500-byte JPEG counts 2), against a fixed total of 30L<<20 KB, not figures
				// read from a card.
				video += m.data.length / 1024 + 1;
			} else {
				photo += m.data.length / 1024 + 1;
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("wifi_mac", mac);
		o.addProperty("device_id", deviceId);
		o.addProperty("sd_storage_video", video);
		o.addProperty("sd_storage_snapshot", photo);
		o.addProperty("sd_storage_total", TOTAL_KB);
		o.addProperty("sd_storage_free", TOTAL_KB - video - photo);
		o.addProperty("battery_usage", battery);
		o.addProperty("battery_threshold", 5);
		o.addProperty("wifi_mode", told.containsKey("wifi_setting") ? 1 : 0);
		o.addProperty("ip", ip);
		// The netmask, the gateway (the camera's own ip) and the firmware version are fixed values
		// here, not read from any network or device.
		o.addProperty("netmask", "255.0.0.0");
		o.addProperty("gateway", ip);
		o.addProperty("firmware_ver", "1.0.0");
		return o.toString();
	}

	/** Newest first, quantity at a time; start -1 begins at the newest, else after the record (start, type). */
	private String list(JsonObject in) {
		List<Media> newest = new ArrayList<Media>(media);
		java.util.Collections.reverse(newest);
		int from = 0, start = in.get("start").getAsInt(), type = in.get("type").getAsInt();
		for (int i = 0; start != -1 && i < newest.size(); i++) {
			if (newest.get(i).rid == start && newest.get(i).type == type) {
				from = i + 1;
			}
		}
		JsonArray records = new JsonArray();
		for (int i = from; i < newest.size() && records.size() < in.get("quantity").getAsInt(); i++) {
			Media m = newest.get(i);
			JsonObject r = record(m, "dav/" + m.thumbnail());
			if (m.type == VIDEO) {
				r.addProperty("duration", String.valueOf(m.duration));
			}
			records.add(r);
		}
		return records(records);
	}

	private String files(JsonObject in) {
		JsonArray records = new JsonArray();
		for (JsonElement e : in.getAsJsonArray("list")) {
			Media m = find(e.getAsJsonObject());
			if (m != null) {
				records.add(record(m, m.path()));
			}
		}
		return records(records);
	}

	private String delete(JsonObject in) {
		// number counts the list's entries: another count is refused
		boolean all = in.get("number").getAsInt() == in.getAsJsonArray("list").size();
		for (JsonElement e : all ? in.getAsJsonArray("list") : new JsonArray()) {
			Media m = find(e.getAsJsonObject());
			all &= m != null && media.remove(m) && deleted.add(m.rid);
		}
		return all ? OK : "{\"result\":\"fail\",\"msg\":\"no such file\"}";
	}

	public synchronized String bind(String user) {
		if (boundUser != null && !boundUser.equals(user)) {
			return "{\"result\":\"fail\",\"msg\":\"It has bound already\"}";
		}
		boundUser = user;
		if (bound != null) {
			bound.accept(deviceId, user);
		}
		return OK;
	}

	private Media find(JsonObject o) {
		for (Media m : media) {
			if (m.rid == o.get("rid").getAsInt() && m.type == o.get("type").getAsInt()) {
				return m;
			}
		}
		return null;
	}

	private static JsonObject record(Media m, String path) {
		JsonObject r = new JsonObject();
		r.addProperty("rid", m.rid);
		r.addProperty("type", m.type);
		r.addProperty("path", path);
		return r;
	}

	private String records(JsonArray records) {
		JsonObject o = new JsonObject();
		o.addProperty("number", records.size());
		o.addProperty("url_base", "http://" + ip + "/");
		o.add("records", records);
		return o.toString();
	}

	private void dav(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath().substring("/dav/".length());
		byte[] data = null;
		for (Media m : media) {
			// A thumbnail is always a fresh blank 64×32 JPEG, not a picture of its photo or video
			// as a real camera's would be; when several media match the path, the last one in the
			// list wins.
			data = path.equals(m.path()) ? m.data : path.equals(m.thumbnail()) ? jpeg() : data;
		}
		if (data == null) {
			respond(x, new Reply(404, "text/html", "<html>404 Not Found</html>"));
			return;
		}
		String range = x.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			respond(x, new Reply(200, "application/octet-stream", data));
			return;
		}
		String[] r = range.substring("bytes=".length()).split("-", -1);
		int from = Integer.parseInt(r[0].trim());
		int to = r[1].trim().isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(r[1].trim()), data.length - 1);
		x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		respond(x, new Reply(206, "application/octet-stream", Arrays.copyOfRange(data, from, to + 1)));
	}

	private String description() {
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<device><deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>" + ssid + "</friendlyName>"
				+ "<manufacturer>moyan</manufacturer><modelName>moyan 360</modelName><serialNumber>" + ssid + "</serialNumber>"
				+ "<UDN>uuid:" + deviceId + "</UDN><presentationURL>http://" + ip + "/</presentationURL></device></root>";
	}

	private static void respond(HttpExchange x, Reply reply) throws IOException {
		x.getResponseHeaders().set("Content-Type", reply.type);
		x.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		x.getResponseBody().write(reply.body);
		x.close();
	}

	private byte[] jpeg() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- P2P commands

	/** Commands are CloudAgentCommand TLVs (type 51); other bytes are talk-back PCMU, ended by "EOF\0". */
	private byte[] p2p(byte[] data) throws IOException {
		ByteArrayOutputStream replies = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(replies);
		if (data.length >= 6 && (data[0] & data[1] & 0xFF) == 0xFF && ByteBuffer.wrap(data, 2, 4).getInt() + 6 == data.length) {
			try {
				for (CloudAgentCommand c : CloudAgentCommand.parser(data)) {
					byte[] reply = command(c);
					if (reply != null) {
						out.writeInt(reply.length);
						out.write(reply);
					}
				}
			} catch (Exception e) {
				throw new IOException(e);
			}
		} else if (Arrays.equals(data, new byte[] {'E', 'O', 'F', 0})) {
			talkEnded = true;
		} else {
			synchronized (talk) {
				talk.write(data);
			}
		}
		return replies.toByteArray();
	}

	/** PTZ (class 1) set, remote switch (class 25) get/set, capture (class 32) set → notify. */
	private byte[] command(CloudAgentCommand c) {
		String cmd = String.valueOf(c.cmd);
		if (c.cmdType != 51) {
			return null;
		} else if (c.classes == 1 && cmd.equals("set")) {
			// The PTZ position is plain numbers kept in told("ptz"), and nothing moves: pan, tilt
			// or zoom replace the value, while rpan, rtilt or rzoom add to it, starting from 0, or
			// 1 for zoom (pan 0 with rpan 5 gives 5); nothing clamps the result.
			JsonObject ptz = keep("ptz", new JsonObject());
			JsonObject move = JsonParser.parseString(c.val).getAsJsonObject();
			for (String axis : new String[] {"pan", "tilt", "zoom"}) {
				int now = ptz.has(axis) ? ptz.get(axis).getAsInt() : axis.equals("zoom") ? 1 : 0;
				now = move.has(axis) ? move.get(axis).getAsInt() : now + (move.has("r" + axis) ? move.get("r" + axis).getAsInt() : 0);
				ptz.addProperty(axis, now);
			}
			return reply(1, "set", c.val);
		} else if (c.classes == 25 && cmd.equals("set")) {
			keep("remote_live_setting", JsonParser.parseString(c.val).getAsJsonObject());
			return reply(25, "set", "{\"result\":\"Setting Success\"}");
		} else if (c.classes == 25 && cmd.equals("get")) {
			JsonObject live = told("remote_live_setting");
			return reply(25, "get", live != null ? live.toString() : "{\"remote_switch\":\"0\",\"mode\":\"0\"}");
		} else if (c.classes == 32 && cmd.equals("set")) {
			byte[] photo = jpeg();
			String fileName = new Media(addMedia(PHOTO, photo, 0), PHOTO, null, 0).name;
			if (upload != null) {
				upload.accept(fileName, photo);
			}
			return reply(32, "notify", "{\"data\":{\"fileName\":\"" + fileName + "\",\"dev_id\":\"" + deviceId + "\"}}");
		}
		return null;
	}

	private static byte[] reply(int classes, String cmd, String val) {
		return CloudAgentCommand.builder(51, classes, cmd, val, null, null, null, null, null, 0);
	}

	// ---------------------------------------------------------------- SSDP

	private void ssdp() {
		byte[] buffer = new byte[2048];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket in = new DatagramPacket(buffer, buffer.length);
				ssdp.receive(in);
				if (new String(in.getData(), 0, in.getLength(), "UTF-8").startsWith("M-SEARCH")) {
					// Every M-SEARCH is answered at once with ST upnp:rootdevice, whatever ST or
					// MX it asked for, whereas UPnP devices answer only a matching ST, after a
					// random delay of up to MX seconds.
					byte[] out = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nST: upnp:rootdevice\r\nUSN: uuid:" + deviceId
							+ "::upnp:rootdevice\r\nLOCATION: http://" + ip + "/description.xml\r\n\r\n").getBytes("UTF-8");
					ssdp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	static Thread daemon(String name, Runnable run) {
		Thread t = new Thread(run, name);
		t.setDaemon(true);
		t.start();
		return t;
	}
}
