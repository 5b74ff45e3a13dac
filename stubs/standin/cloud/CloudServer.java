// Stand-in for the camera cloud (HuzzaDefine.DATABASE_SERVER_IP, set from the setting magiceye.cloud_server
// through StormHuzzaManager and Huzza.setSMServerURL): a small working replacement on loopback, in memory. It
// answers the REST API that com.elvefen.huzza and com.lorririx.magiceye.huzza call (accounts, devices, shares and
// share codes, public devices, events and event images, recordings, vice accounts, feedback, purchases), the SM
// service that the P2P engine stand-in (com.elvefen.p2p.ShadowHuzza, through SmClient) logs in to and polls for its
// notifications (paths /sm/v1/*), and a device side that answers the commands sent to a device it knows.
// http on 127.0.0.1:18082; https on 127.0.0.1:18444 with a client certificate required (startHttps), for the
// device registration. The setting standin.host (another loopback address) lets two checkouts' test runs overlap. Bodies are UTF-8 JSON sent with no Content-Type: the client then decodes ISO-8859-1, as
// Android's HTTP client does for any type without a charset, and StormHuzzaManager re-decodes device names.
// Success codes the code reads: 1232 device list, 1213 edit, 1234 remove, 1211 share info, 1467/1458 subscribe (v2).
// Other successes answer "200"; a refusal answers HTTP 400 with "401" (token, key or password), "402" (unpaid),
// "403" (not the owner), "404" (unknown) or "409" (exists).
package standin.cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import standin.web.WebService;

/**
 * handle() merges query and form parameters and serves /sm/v1/poll and event images outside the
 * lock. Every other path goes through route() while the instance lock is held, so route(), sm()
 * and the synchronized public add and set methods never run at once. route() first resolves the
 * token's session and account and the device named by device_id, mac or dev. Paths after the me ==
 * null branch need a live token, and those after the visibility or owner checks need that device.
 * Messages reach an engine only through its session's queue, filled by deliver() and sm() and
 * drained by poll(), which waits up to a second outside the lock. reset() leaves nextId as it is,
 * so ids keep rising across tests.
 */
public class CloudServer implements HttpHandler {
	public static final int PORT = 18082, HTTPS_PORT = 18444;

	public static class Account {
		public String uid, username, email, password, regService;
		/** set by request_pwd_reset */
		public boolean resetRequested;
	}

	public static class Device {
		public String gid, mac, name, type = "ipcam", owner, time, pin, pwd, shareCode, service;
		public String ssid, localIp, location, publicName, publicTime, expiry;
		public boolean online = true, enableShare = true;
		/** uid → share status ("shared-on", "shared-off") */
		public final Map<String, String> shares = new LinkedHashMap<String, String>();
		/** uid → the name a user it is shared with gave it (edit_share_device) */
		public final Map<String, String> aliases = new LinkedHashMap<String, String>();
		/** command class → the value last set on the device ("set"), answered to "get" */
		public final Map<Integer, String> settings = new LinkedHashMap<Integer, String>();
		/** what reached the device through the engine (send, push), in order */
		public final List<byte[]> received = new ArrayList<byte[]>();
	}

	public static class Event {
		public String id, gid, type, description, snapshot, clip;
		public long time;
	}

	/** a message waiting for an engine's poll: kind "sm", "message" (push) or "data" (P2P data) */
	static class Msg {
		final String kind, peer;
		final byte[] data;

		Msg(String kind, String peer, byte[] data) {
			this.kind = kind;
			this.peer = peer;
			this.data = data;
		}
	}

	static class Session {
		String uid;
		final BlockingQueue<Msg> queue = new LinkedBlockingQueue<Msg>();
	}

	public String host = System.getProperty("standin.host", "127.0.0.1");
	public String apiKey = "YOUR_API_KEY", apiSecret = "YOUR_API_SECRET";
	/** uid → account */
	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** gid → device */
	public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	public final List<Event> events = new ArrayList<Event>();
	/** recordings as {gid, start, end} (seconds) */
	public final List<String[]> recordings = new ArrayList<String[]>();
	/** "gid/file" → event image */
	public final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
	/** feedback as {uid, content} */
	public final List<String[]> feedback = new ArrayList<String[]>();
	/** share_id → pending invitation {gid, email, name} (cam_share_setting v1) */
	public final Map<String, String[]> invitations = new LinkedHashMap<String, String[]>();
	/** email → {main uid, mac, code} of a vice account offered by share_vice_account */
	public final Map<String, String[]> viceCodes = new LinkedHashMap<String, String[]>();
	/** employee ids employee_verification knows */
	public final Set<String> employees = new HashSet<String>();
	/** billing: device ids a test set paid; every other purchase is answered unpaid */
	public final Set<String> paid = new HashSet<String>();
	/** purchases uploaded, as their JSON bodies */
	public final List<String> purchases = new ArrayList<String>();
	/** device registrations (register_service) as their forms */
	public final List<Map<String, String>> registrations = new ArrayList<Map<String, String>>();

	private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	private final Gson gson = new Gson();
	private final Random random = new Random();
	private HttpServer server;
	private HttpsServer https;
	private int nextId = 100;

	public String base() {
		return "http://" + host + ":" + PORT;
	}

	public String httpsBase() {
		return "https://" + host + ":" + HTTPS_PORT;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, PORT), 50);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The https port: the server's key and certificate from keys, client certificates checked against trust. */
	public void startHttps(KeyStore keys, char[] password, KeyStore trust) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		if (https != null) {
			https.stop(0);
		}
		https = HttpsServer.create(new InetSocketAddress(host, HTTPS_PORT), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = ssl.getDefaultSSLParameters();
				p.setNeedClientAuth(true);
				params.setSSLParameters(p);
			}
		});
		https.createContext("/", this);
		https.start();
	}

	public void stop() {
		server.stop(0);
		if (https != null) {
			https.stop(0);
			https = null;
		}
	}

	public synchronized void reset() {
		for (Map<?, ?> m : Arrays.<Map<?, ?>>asList(accounts, devices, images, invitations, viceCodes, sessions)) {
			m.clear();
		}
		for (java.util.Collection<?> c : Arrays.<java.util.Collection<?>>asList(events, recordings, feedback,
				employees, paid, purchases, registrations)) {
			c.clear();
		}
		apiKey = "YOUR_API_KEY";
		apiSecret = "YOUR_API_SECRET";
	}

	public synchronized Account addAccount(String username, String email, String password) {
		Account a = new Account();
		a.uid = String.valueOf(++nextId);
		a.username = username;
		a.email = email;
		a.password = password;
		accounts.put(a.uid, a);
		return a;
	}

	/** A device the cloud knows, owned by ownerUid (null: nobody's yet). */
	public synchronized Device addDevice(String gid, String mac, String name, String ownerUid) {
		Device d = new Device();
		d.gid = gid;
		d.mac = mac;
		d.name = name;
		d.owner = ownerUid;
		d.time = String.valueOf(System.currentTimeMillis() / 1000);
		devices.put(gid, d);
		return d;
	}

	public synchronized Event addEvent(String gid, long time, String type, String description) {
		Event e = new Event();
		e.id = String.valueOf(++nextId);
		e.gid = gid;
		e.time = time;
		e.type = type;
		e.description = description;
		e.snapshot = e.id + ".jpg";
		e.clip = e.id + ".mp4";
		events.add(e);
		Map<String, Object> val = new LinkedHashMap<String, Object>();
		val.put("id", e.id);
		val.put("type", type);
		val.put("description", description);
		push(gid, 1, 10, "event", gson.toJson(val));
		return e;
	}

	/** The device sends a command (a push message) to the users it belongs to or is shared on with. */
	public synchronized void push(String gid, int cmdType, int cls, String cmd, String val) {
		deliver(watchers(devices.get(gid)), "message", gid, command(cmdType, cls, cmd, val));
	}

	/** The device goes online or offline: an SM notification to its users. */
	public synchronized void setOnline(String gid, boolean online) {
		Device d = devices.get(gid);
		d.online = online;
		notify(watchers(d), online ? "online" : "offline", gid);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.putAll(WebService.form(ex.getRequestURI().getRawQuery()));
		byte[] body = WebService.read(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			p.putAll(WebService.form(new String(body, "UTF-8")));
		}
		String path = ex.getRequestURI().getPath();
		try {
			if (path.equals("/sm/v1/poll")) {
				poll(ex, p.get("token"));
				return;
			}
			if (path.startsWith("/cam/v1/image/")) {
				byte[] image;
				synchronized (this) {
					image = images.get(path.substring(14));
				}
				ex.sendResponseHeaders(image == null ? 404 : 200, image == null ? -1 : image.length);
				if (image != null) {
					ex.getResponseBody().write(image);
				}
				ex.close();
				return;
			}
			Reply r;
			synchronized (this) {
				r = route(path, p, body, ex);
			}
			send(ex, r.http, gson.toJson(r).getBytes("UTF-8"), null);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, gson.toJson(new Reply(500, "500", String.valueOf(e))).getBytes("UTF-8"), null);
		}
	}

	private Reply route(String path, Map<String, String> p, byte[] body, HttpExchange ex) throws Exception {
		Session session = sessions.get(p.get("token"));
		Account me = session == null ? null : accounts.get(session.uid);
		Device d = device(p.containsKey("device_id") ? p.get("device_id") : p.containsKey("mac") ? p.get("mac") : p.get("dev"));
		boolean key = apiKey.equals(p.get("api_key"));
		boolean signed = key && sha1(apiSecret + p.get("time")).equals(p.get("api_token"));
		if (path.startsWith("/sm/v1/")) {
			return sm(path.substring(7), p, body, session);
		} else if (path.equals("/billing/v1/android/upload_purchase_info")) {
			String json = new String(body, "ISO-8859-1");
			@SuppressWarnings("unchecked")
			Map<String, Object> m = gson.fromJson(json, Map.class);
			if (!apiKey.equals(m.get("api_key")) || !sha1(apiSecret + m.get("time")).equals(m.get("api_token"))) {
				return refused("401", "Invalid api key");
			}
			purchases.add(json);
			return paid.contains(m.get("device_id")) ? ok("200", "Purchase verified") : refused("402", "Not paid");
		} else if (path.equals("/v1/device/register_service")) {
			if (!(ex instanceof HttpsExchange) || ((HttpsExchange) ex).getSSLSession().getPeerCertificates().length == 0) {
				return refused("401", "Client certificate required");
			}
			registrations.add(p);
			Device r = device(p.get("mac"));
			if (r == null) {
				r = addDevice("gid" + (++nextId), p.get("mac"), p.get("mac"), null);
			}
			r.pwd = p.get("pwd");
			r.pin = p.get("pin");
			return ok("200", "Device registered").with("gid", r.gid);
		} else if (path.equals("/v1/user/registration")) {
			for (Account a : accounts.values()) {
				if (a.email.equalsIgnoreCase(p.get("email")) || a.username.equalsIgnoreCase(p.get("username"))) {
					return refused("409", "Account exists");
				}
			}
			Account a = addAccount(p.get("username"), p.get("email"), p.get("pw"));
			a.regService = p.get("reg_service");
			return ok("200", "Registration successful").with("uid", a.uid);
		} else if (path.equals("/v1/user/request_pwd_reset")) {
			Account a = account(p.get("email"));
			if (a == null || p.containsKey("username") && !a.username.equalsIgnoreCase(p.get("username"))) {
				return refused("404", "Unknown account");
			}
			a.resetRequested = true;
			return ok("200", "Reset mail sent");
		} else if (path.equals("/v1/user/pwd_change")) {
			return passwordChange(p, ex);
		} else if (path.equals("/v1/user/check_identifier")) {
			if (!signed) {
				return refused("401", "Invalid api token");
			}
			return account(p.get("identifier")) == null ? ok("200", "Identifier available") : refused("409", "Identifier exists");
		} else if (path.equals("/sigmu/v1/employee_verification")) {
			return signed && employees.contains(p.get("employee_id")) ? ok("200", "Employee verified")
					: refused("404", "Unknown employee");
		} else if (path.equals("/sigmu/v1/create_vice_account")) {
			String[] offer = viceCodes.get(p.get("email"));
			Account main = account(p.get("main_email"));
			if (!signed || offer == null || main == null || !main.uid.equals(offer[0]) || !offer[2].equals(p.get("code"))) {
				return refused("401", "Code validation fail");
			}
			viceCodes.remove(p.get("email"));
			Account vice = addAccount(p.get("email"), p.get("email"), p.get("password"));
			device(offer[1]).shares.put(vice.uid, "shared-on");
			return ok("200", "Vice account created").with("uid", vice.uid);
		} else if (path.equals("/cvr/v2/cam_subscribe")) {
			Account a = accounts.get(p.get("email"));
			if (!signed || a == null) {
				return refused("401", "Invalid user");
			}
			for (Device c : devices.values()) {
				if (c.shareCode != null && c.shareCode.equals(p.get("share_id"))) {
					if (a.uid.equals(c.owner) || "shared-on".equals(c.shares.get(a.uid))) {
						return ok("1458", "User and device already bound");
					}
					c.shares.put(a.uid, "shared-on");
					notify(Arrays.asList(a.uid), "shared-on", c.gid);
					return ok("1467", "User and device binding successful");
				}
			}
			return refused("1467", "Code validation fail");
		} else if (path.equals("/cvr/v1/cam_subscribe")) {
			String[] inv = invitations.get(p.get("share_id"));
			Account a = account(p.get("email"));
			if (!key || inv == null || a == null || !inv[1].equalsIgnoreCase(a.email)) {
				return refused("404", "Unknown invitation");
			}
			invitations.remove(p.get("share_id"));
			devices.get(inv[0]).shares.put(a.uid, "shared-on");
			notify(Arrays.asList(a.uid), "shared-on", inv[0]);
			return ok("200", "Subscribed");
		} else if (path.equals("/v1/user/public_device") && ex.getRequestMethod().equals("GET")) {
			return publicDevices(p, signed);
		} else if (me == null) {
			return refused("401", "Invalid token");
		} else if (path.equals("/v1/user/feedback")) {
			if (!key) {
				return refused("401", "Invalid api key");
			}
			feedback.add(new String[] { me.uid, p.get("content") });
			return ok("200", "Feedback received");
		} else if (path.equals("/cvr/v1/get_share_info")) {
			List<Object> list = new ArrayList<Object>();
			for (Device c : devices.values()) {
				for (Map.Entry<String, String> s : c.shares.entrySet()) {
					if (me.uid.equals(c.owner)) {
						list.add(map("gid", c.gid, "uid", s.getKey(), "status", s.getValue()));
					}
				}
			}
			String now = String.valueOf(System.currentTimeMillis() / 1000);
			return ok("1211", "Get share info successful").with("share_info",
					map("doc_type", "share_info", "update_time", now, "share_list", list));
		} else if (path.equals("/v1/user/get_device_list")) {
			if (!signed) {
				return refused("401", "Invalid api token");
			}
			List<Object> list = new ArrayList<Object>();
			for (Device c : devices.values()) {
				if (me.uid.equals(c.owner) || c.shares.containsKey(me.uid)) {
					list.add(entry(c, me, "true".equals(p.get("profile"))));
				}
			}
			return ok("1232", "Get device list successful").with("device_list", list);
		} else if (path.equals("/cam/v1/event_download")) {
			if (!visible(d, me) || !images.containsKey(d.gid + "/" + p.get("file"))) {
				return refused("404", "No such image");
			}
			return ok("200", "OK").with("temperial_url", base() + "/cam/v1/image/" + d.gid + "/" + p.get("file"));
		} else if (path.equals("/cvr/v1/user/get_event_detail")) {
			for (Event e : events) {
				if (e.id.equals(p.get("id")) && visible(devices.get(e.gid), me)) {
					return ok("200", "OK").with("event", event(e));
				}
			}
			return refused("404", "No such event");
		} else if (path.equals("/v1/user/add_device") || path.equals("/sigmu/v1/binding")) {
			if (!signed || d == null) {
				return refused(d == null ? "404" : "401", "Unknown device or invalid api token");
			}
			if (d.owner != null && !d.owner.equals(me.uid) || path.startsWith("/v1") && !String.valueOf(d.pin).equals(p.get("pin"))) {
				return refused("403", "Device bound to another user or wrong pin");
			}
			d.owner = me.uid;
			d.service = p.get("service_id");
			Object name = p.get("device_info") == null ? null : gson.fromJson(p.get("device_info"), Map.class).get("name");
			d.name = name == null ? d.name : (String) name;
			return ok("200", "Device added").with("key", UUID.randomUUID().toString());
		} else if (!visible(d, me)) {
			return refused("404", "Unknown device");
		} else if (path.equals("/cvr/v1/user/get_event_list")) {
			List<Object> list = new ArrayList<Object>();
			for (Event e : events) {
				if (e.gid.equals(d.gid) && e.time >= num(p.get("start_time"), 0) && e.time <= num(p.get("end_time"), Long.MAX_VALUE)
						&& list.size() < num(p.get("range"), Long.MAX_VALUE)) {
					list.add(event(e));
				}
			}
			return ok("200", "OK").with("event_list", list);
		} else if (path.equals("/cvr/v1/user/get_video_list")) {
			long end = num(p.get("end_time"), 0), start = end - num(p.get("range"), 0);
			List<Object> list = new ArrayList<Object>();
			for (String[] r : recordings) {
				if (r[0].equals(d.gid) && num(r[2], 0) > start && num(r[1], 0) < end) {
					list.add(map("start_time", r[1], "end_time", r[2], "length", String.valueOf(num(r[2], 0) - num(r[1], 0))));
				}
			}
			return ok("200", "OK").with("start_time", String.valueOf(start)).with("end_time", String.valueOf(end)).with("device_list", list);
		} else if (path.equals("/v1/user/edit_share_device")) {
			if (!signed) {
				return refused("401", "Invalid api token");
			}
			d.aliases.put(me.uid, (String) gson.fromJson(p.get("device_info"), Map.class).get("name"));
			return ok("200", "Share device edited");
		} else if (path.equals("/v1/user/rm_device")) {
			if (!signed) {
				return refused("401", "Invalid api token");
			}
			if (me.uid.equals(d.owner)) {
				notify(d.shares.keySet(), "shared-off", d.gid);
				d.owner = null;
				d.shares.clear();
				d.shareCode = null;
			} else {
				d.shares.remove(me.uid);
			}
			return ok("1234", "Remove device successful");
		} else if (!me.uid.equals(d.owner)) {
			return refused("403", "Not the owner");
		} else if (path.equals("/v1/user/edit_device")) {
			if (!signed) {
				return refused("401", "Invalid api token");
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> info = gson.fromJson(p.get("device_info"), Map.class);
			d.name = (String) info.get("name");
			return ok("1213", "Edit device successful");
		} else if (path.equals("/v1/user/public_device")) {
			if (!signed) {
				return refused("401", "Invalid api token");
			}
			boolean off = "0".equals(p.get("expiration"));
			d.publicName = off ? null : p.get("public_name");
			d.publicTime = off ? null : String.valueOf(System.currentTimeMillis() / 1000);
			d.expiry = off ? null : p.get("expiration");
			return ok("200", off ? "Device unpublished" : "Device published").with("value", shareDevice(d));
		} else if (path.equals("/sigmu/v1/share_vice_account")) {
			if (!signed) {
				return refused("401", "Invalid api token");
			}
			viceCodes.put(p.get("email"), new String[] { me.uid, d.gid, code() });
			return ok("200", "Vice account code sent");
		} else if (path.equals("/cvr/v2/cam_share_setting")) {
			if (!key) {
				return refused("401", "Invalid api key");
			}
			d.shareCode = code();
			return ok("200", "Share code created").with("code", d.shareCode);
		} else if (path.equals("/cvr/v1/cam_share_setting")) {
			if (!key) {
				return refused("401", "Invalid api key");
			}
			String id = "share" + (++nextId);
			invitations.put(id, new String[] { d.gid, p.get("email"), p.get("name") });
			return ok("200", "Invitation sent").with("desc", id);
		} else if (path.matches("/cvr/v[12]/cam_share_cancel")) {
			if (!key) {
				return refused("401", "Invalid api key");
			}
			if (p.containsKey("share_id")) {
				invitations.remove(p.get("share_id"));
			}
			List<String> users = p.containsKey("user_id") ? Arrays.asList(p.get("user_id").split(",")) : new ArrayList<String>();
			d.shares.keySet().removeAll(users);
			notify(users, "shared-off", d.gid);
			return ok("200", "Share cancelled");
		} else if (path.matches("/cvr/v1/cam_share_(en|dis)able")) {
			if (!key) {
				return refused("401", "Invalid api key");
			}
			boolean on = path.endsWith("enable");
			List<String> users = p.containsKey("user_id") ? Arrays.asList(p.get("user_id").split(",")) : new ArrayList<String>(d.shares.keySet());
			if (!p.containsKey("user_id")) {
				d.enableShare = on;
			}
			for (String u : users) {
				d.shares.put(u, on ? "shared-on" : "shared-off");
			}
			notify(users, on ? "enable" : "disable", d.gid);
			return ok("200", "OK").with(on ? "enable_list" : "disable_list", users);
		}
		return refused("404", "Unknown path " + path);
	}

	/** The SM service of the P2P engine: login, logout, connect, and data or pushes sent to a device. */
	private Reply sm(String what, Map<String, String> p, byte[] body, Session session) throws Exception {
		if (what.equals("login")) {
			String uid = null;
			Account a = account(p.get("id"));
			Device dev = device(p.get("id"));
			if ("device".equals(p.get("as")) && dev != null && dev.pwd != null && dev.pwd.equals(p.get("pw"))) {
				uid = dev.gid;
			} else if (!"device".equals(p.get("as")) && a != null && a.password.equals(p.get("pw"))) {
				uid = a.uid;
			}
			return uid == null ? new Reply(401, "401", "Authentication failure") : login(uid);
		} else if (what.equals("login2")) {
			Account a = account(p.get("name"));
			return session == null || a == null || !a.uid.equals(session.uid) ? new Reply(401, "401", "Invalid token")
					: ok("200", "OK").with("token", p.get("token")).with("uid", a.uid);
		} else if (session == null) {
			return new Reply(401, "401", "Invalid token");
		} else if (what.equals("logout")) {
			sessions.remove(p.get("token"));
			return ok("200", "Logged out");
		}
		Device d = device(p.get("peer"));
		if (d == null || !d.online) {
			return new Reply(404, "404", "Unknown peer");
		}
		if (what.equals("send")) {
			d.received.add(body);
			for (Object[] c : commands(body)) {
				String val = (String) c[3];
				if ("set".equals(c[2])) {
					d.settings.put((Integer) c[1], val);
					val = "{\"result\":\"Setting Success\"}";
				} else if ("get".equals(c[2])) {
					val = d.settings.containsKey(c[1]) ? d.settings.get(c[1]) : "{}";
				} else {
					continue;
				}
				session.queue.add(new Msg(p.get("via"), d.gid, command((Integer) c[0], (Integer) c[1], (String) c[2], val)));
			}
		}
		return ok("200", "OK");
	}

	private Reply login(String uid) {
		Session s = new Session();
		s.uid = uid;
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, s);
		return ok("200", "Login successful").with("token", token).with("uid", uid);
	}

	/** An engine's long poll: the next message for its session (kind, peer in headers), or 204 after a second. */
	private void poll(HttpExchange ex, String token) throws Exception {
		Session s;
		synchronized (this) {
			s = sessions.get(token);
		}
		Msg m = s == null ? null : s.queue.poll(1, TimeUnit.SECONDS);
		if (m == null) {
			ex.sendResponseHeaders(s == null ? 410 : 204, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("X-Kind", m.kind);
		ex.getResponseHeaders().set("X-Peer", m.peer);
		send(ex, 200, m.data, "application/octet-stream");
	}

	/** pwd_change: the old password only as HTTP Basic credentials, asked for with a 401 challenge. */
	private Reply passwordChange(Map<String, String> p, HttpExchange ex) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		Account a = null;
		if (auth != null && auth.startsWith("Basic ")) {
			String[] up = new String(java.util.Base64.getDecoder().decode(auth.substring(6)), "UTF-8").split(":", 2);
			a = account(up[0]);
			a = a != null && up.length == 2 && a.password.equals(up[1]) ? a : null;
		}
		if (a == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cloud\"");
			return new Reply(401, "401", "Authentication required");
		}
		a.password = p.get("new_pwd");
		return ok("200", "Password changed").with("docId", a.uid);
	}

	private Reply publicDevices(Map<String, String> p, boolean signed) {
		if (!signed) {
			return refused("401", "Invalid api token");
		}
		Map<String, Object> value = new LinkedHashMap<String, Object>();
		long index = num(p.get("index"), 0), limit = num(p.get("limit"), Long.MAX_VALUE);
		for (Device d : devices.values()) {
			if (d.publicName != null && index-- <= 0 && value.size() < limit) {
				value.put(d.gid, shareDevice(d));
			}
		}
		return ok("200", "OK").with("value", value);
	}

	private Map<String, Object> entry(Device d, Account me, boolean profile) {
		Account owner = accounts.get(d.owner);
		boolean mine = me.uid.equals(d.owner);
		Map<String, Object> m = map("gid", d.gid, "mac", d.mac, "type", d.type, "time", d.time,
				"name", mine || !d.aliases.containsKey(me.uid) ? d.name : d.aliases.get(me.uid),
				"status", mine ? (d.online ? "online" : "offline") : d.shares.get(me.uid), "isOwner", mine,
				"owner_id", d.owner, "owner_email", owner == null ? null : owner.email, "level", mine ? 1 : 2,
				"enable_share", d.enableShare, "share_used", d.shares.size(), "P2P_ST", d.online ? 1 : 0);
		if (profile) {
			m.put("profile", map("ssid", d.ssid, "local_ip", d.localIp, "location", d.location));
		}
		return m;
	}

	private Map<String, Object> shareDevice(Device d) {
		Account owner = accounts.get(d.owner);
		return map("peerId", d.gid, "gid", d.gid, "mac", d.mac, "name", d.name, "type", d.type, "time", d.time,
				"status", d.online ? "online" : "offline", "owner_id", d.owner, "owner_email", owner == null ? null : owner.email,
				"public_name", d.publicName, "public_time", d.publicTime, "pin", d.shareCode, "expiry", d.expiry);
	}

	private Map<String, Object> event(Event e) {
		return map("id", e.id, "time", String.valueOf(e.time), "type", e.type, "description", e.description,
				"snapshot", e.snapshot, "clip", e.clip);
	}

	/** The users of a device: its owner and those it is shared on with. */
	private List<String> watchers(Device d) {
		List<String> users = new ArrayList<String>();
		users.add(d.owner);
		for (Map.Entry<String, String> s : d.shares.entrySet()) {
			if (s.getValue().equals("shared-on")) {
				users.add(s.getKey());
			}
		}
		return users;
	}

	/** An SM notification {"cmd_type","cmd","val":"{\"uid\":gid}"} to each session of those users. */
	private void notify(java.util.Collection<String> uids, String cmd, String gid) {
		String json = gson.toJson(map("cmd_type", "notify", "cmd", cmd, "val", gson.toJson(map("uid", gid))));
		deliver(uids, "sm", gid, json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	private void deliver(java.util.Collection<String> uids, String kind, String peer, byte[] data) {
		for (Session s : sessions.values()) {
			if (uids.contains(s.uid)) {
				s.queue.add(new Msg(kind, peer, data));
			}
		}
	}

	private boolean visible(Device d, Account me) {
		return d != null && (me.uid.equals(d.owner) || "shared-on".equals(d.shares.get(me.uid)));
	}

	/** A device by gid or MAC. */
	public synchronized Device device(String id) {
		for (Device d : devices.values()) {
			if (d.gid.equals(id) || d.mac != null && d.mac.equalsIgnoreCase(id)) {
				return d;
			}
		}
		return null;
	}

	/** An account by username or email, either case. */
	public synchronized Account account(String id) {
		for (Account a : accounts.values()) {
			if (a.username.equalsIgnoreCase(id) || a.email.equalsIgnoreCase(id)) {
				return a;
			}
		}
		return null;
	}

	private String code() {
		return String.format("%06d", random.nextInt(1000000));
	}

	/** A command (TLV tag FFFF holding CMD_TYPE, CLASS, CMD, VAL) as a device sends it. */
	static byte[] command(int cmdType, int cls, String cmd, String val) {
		try {
			ByteArrayOutputStream inner = new ByteArrayOutputStream();
			tlv(inner, 0, new byte[] { (byte) (cmdType >> 8), (byte) cmdType });
			tlv(inner, 1, new byte[] { (byte) (cls >> 8), (byte) cls });
			tlv(inner, 2, cmd.getBytes("UTF-8"));
			if (val != null && !val.isEmpty()) {
				tlv(inner, 3, val.getBytes("UTF-8"));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			tlv(out, 0xFFFF, inner.toByteArray());
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(tag);
		d.writeInt(value.length);
		d.write(value);
	}

	/** The commands in data as {cmdType, class, cmd, val}; what is not a whole command is left out. */
	static List<Object[]> commands(byte[] data) throws IOException {
		List<Object[]> list = new ArrayList<Object[]>();
		ByteBuffer b = ByteBuffer.wrap(data);
		while (b.remaining() >= 6) {
			int tag = b.getShort() & 0xFFFF, len = b.getInt();
			if (len < 0 || len > b.remaining()) {
				break;
			}
			ByteBuffer c = ByteBuffer.wrap(data, b.position(), len);
			b.position(b.position() + len);
			Object[] cmd = new Object[4];
			while (tag == 0xFFFF && c.remaining() >= 6) {
				int t = c.getShort(), l = c.getInt();
				byte[] v = new byte[Math.max(0, Math.min(l, c.remaining()))];
				c.get(v);
				if (t >= 0 && t < 4) {
					cmd[t] = t < 2 ? (Object) new BigInteger(1, v).intValue() : new String(v, "UTF-8");
				}
			}
			if (cmd[0] != null && cmd[1] != null && cmd[2] != null) {
				list.add(cmd);
			}
		}
		return list;
	}

	static String sha1(String text) throws Exception {
		return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))));
	}

	private static long num(String s, long otherwise) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return otherwise;
		}
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Reply ok(String code, String message) {
		return new Reply(200, code, message);
	}

	private static Reply refused(String code, String message) {
		return new Reply(400, code, message);
	}

	private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A JSON answer {"status":{"code","message"}, …} with its HTTP status. */
	static class Reply extends LinkedHashMap<String, Object> {
		final transient int http;

		Reply(int http, String code, String message) {
			this.http = http;
			Map<String, String> status = new LinkedHashMap<String, String>();
			status.put("code", code);
			status.put("message", message);
			put("status", status);
		}

		Reply with(String k, Object v) {
			put(k, v);
			return this;
		}
	}
}
