package com.elvefen.p2p;

import com.elvefen.huzza.Huzza;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for libp2p, the native P2P engine behind com.elvefen.huzza.Huzza, which is not served:
 * a Robolectric shadow of Huzza's native methods (registered in robolectric.properties). Each
 * Huzza has its own shadow, which keeps that engine's state; the engine answers through Huzza's
 * Java callbacks (nativeStatusCallback, nativeDataCallback, nativeMessageCallback,
 * nativeSMCallback), called by upcall() from the engine's own thread. Its cloud part (SmClient) logs in to
 * the SM service at smServerUrl, connects to the devices the cloud knows, carries data and pushes to them and
 * brings back what the cloud sends (SM notifications, pushes, P2P data) from a long poll. Its LAN part
 * (CameraLan) finds the camera stand-in as an "ipcam" peer, relays the fake RTSP port to the camera's RTSP
 * and carries data and pushes for that peer to the camera, bringing its replies back.
 */
@Implements(Huzza.class)
public class ShadowHuzza {
	public static final String VERSION = "1.0-standin";

	@RealObject
	protected Huzza huzza;
	protected ExecutorService engine;

	protected int initType, func, logLevel;
	protected String smServerUrl, apiKey, apiSecret, deviceId, appId;
	protected String forwardLayerId;
	protected int forwardLayerEnable;
	// "" while logged out, as the engine reports them
	protected volatile String token = "", uid = "";
	/** the peers connected through the cloud (P2P) */
	protected final Set<String> connected = Collections.synchronizedSet(new HashSet<String>());

	@Implementation
	protected int nativeInit(Huzza.Peer peer, int initType, int func) {
		this.initType = initType;
		this.func = func;
		engine = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "p2p");
				t.setDaemon(true);
				return t;
			}
		});
		return 0;
	}

	@Implementation
	protected void nativeDestroy() {
		nativeLogout();
		engine.shutdown();
	}

	@Implementation
	protected void nativeLogout() {
		if (!token.isEmpty()) {
			SmClient.call(smServerUrl, "logout", null, "token", token);
		}
		token = "";
		uid = "";
		connected.clear();
	}

	@Implementation
	protected int nativeLoginIdPw(String id, String password) {
		return login(id, password, "user");
	}

	@Implementation
	protected int nativeLiteLogin(String id, String password) {
		return login(id, password, "user");
	}

	@Implementation
	protected int nativeDeviceLoginIdPw(String id, String password) {
		return login(id, password, "device");
	}

	/** Logs in again with the token of an earlier login of that name; the status goes to cid. */
	@Implementation
	protected int nativeLogin2(String name, String token, String cid) {
		if (name == null || token == null || cid == null) {
			return -1;
		}
		return loggedIn(cid, SmClient.call(smServerUrl, "login2", null, "name", name, "token", token));
	}

	/** -1 for a missing id or password; else the SM status comes later: 9, 11 (id/pw) or 10. */
	private int login(String id, String password, String as) {
		if (id == null || password == null || id.isEmpty() || password.isEmpty()) {
			return -1;
		}
		return loggedIn(id, SmClient.call(smServerUrl, "login", null, "id", id, "pw", password, "as", as));
	}

	private int loggedIn(String id, SmClient.Answer a) {
		if (a != null && a.ok()) {
			token = (String) a.json.get("token");
			uid = (String) a.json.get("uid");
			upcall("nativeStatusCallback", id, 1, 9);
			// the engine's MQTT channel to the cloud is up once it has logged in
			upcall("nativeStatusCallback", id, 1, 19);
			listen(token);
		} else {
			upcall("nativeStatusCallback", id, 1, a == null ? 10 : a.http == 401 ? 11 : 13);
		}
		return 0;
	}

	/** Brings what the cloud sends to this session to Huzza's callbacks while the session lasts. */
	private void listen(final String session) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (session.equals(token)) {
					SmClient.Answer m = SmClient.call(smServerUrl, "poll", null, "token", session);
					if (m == null || m.http != 200) {
						sleep(m == null || m.http != 204 ? 200 : 0);
					} else if (m.kind.equals("sm")) {
						upcall("nativeSMCallback", uid, m.data, m.data.length);
					} else if (m.kind.equals("message")) {
						upcall("nativeMessageCallback", m.peer, m.data, m.data.length);
					} else {
						upcall("nativeDataCallback", m.peer, 1, m.data, m.data.length);
					}
				}
			}
		}, "p2p-sm");
		t.setDaemon(true);
		t.start();
	}

	@Implementation
	protected int nativeConnect(String id, int componentCount, int connectionType) {
		return nativeConnectIPCam(id);
	}

	/** P2P connect ok (6) to a device the cloud knows and has online, else P2P connect failure (7). */
	@Implementation
	protected int nativeConnectIPCam(String id) {
		SmClient.Answer a = SmClient.call(smServerUrl, "connect", null, "token", token, "peer", id);
		if (a != null && a.ok()) {
			connected.add(id);
		}
		upcall("nativeStatusCallback", id, 1, a != null && a.ok() ? 6 : 7);
		return 0;
	}

	@Implementation
	protected int nativeDisconnect(String id) {
		if (connected.remove(id)) {
			upcall("nativeStatusCallback", id, 1, 8);
		}
		return 0;
	}

	@Implementation
	protected int nativeGetConnectionType(String id) {
		return connected.contains(id) ? 2 : 0;
	}

	@Implementation
	protected int nativeGetConnectedCount(String id) {
		return connected.contains(id) ? 1 : 0;
	}

	/** To the camera when it is that LAN peer (its replies come back as data), else through the cloud. */
	@Implementation
	protected int nativeSendData(String id, int componentId, byte[] data) {
		List<byte[]> replies = lan.send(id, data);
		if (replies == null) {
			return send(id, data, "data");
		}
		for (byte[] reply : replies) {
			upcall("nativeDataCallback", id, componentId, reply, reply.length);
		}
		return 0;
	}

	@Implementation
	protected int nativeSendRData(String id, int componentId, byte[] data) {
		return send(id, data, "data");
	}

	@Implementation
	protected int nativeSendBeeData(String id, byte[] data) {
		return send(id, data, "data");
	}

	@Implementation
	protected void nativeSendMessageToP2P(String id, byte[] data, int size) {
		send(id, data, "data");
	}

	/**
	 * A push goes to the camera when it is that LAN peer, else through the cloud (MQTT), connected or
	 * not; the device's answer comes back as a push.
	 */
	@Implementation
	protected void nativePushMessage(String id, byte[] data, int size) {
		List<byte[]> replies = lan.send(id, Arrays.copyOf(data, size));
		if (replies == null) {
			SmClient.call(smServerUrl, "send", data, "token", token, "peer", id, "via", "message");
			return;
		}
		for (byte[] reply : replies) {
			upcall("nativeMessageCallback", id, reply, reply.length);
		}
	}

	/** Data reaches a connected peer; its answer comes back as data. 1 (failure) when not connected. */
	private int send(String id, byte[] data, String via) {
		if (!connected.contains(id)) {
			return 1;
		}
		SmClient.Answer a = SmClient.call(smServerUrl, "send", data, "token", token, "peer", id, "via", via);
		return a != null && a.ok() ? 0 : 1;
	}

	@Implementation
	protected String nativeGetCVRServer() {
		return "";
	}

	@Implementation
	protected int nativeGetCVRPlaybackPort() {
		return 0;
	}

	@Implementation
	protected String nativeGetCVRPassword() {
		return "";
	}

	@Implementation
	protected int nativeGetCVRLivePort() {
		return 0;
	}

	@Implementation
	protected String nativeGetCVRID() {
		return "";
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Implementation
	protected String nativeGetToken() {
		return token;
	}

	@Implementation
	protected String nativeGetUid() {
		return uid;
	}

	@Implementation
	protected String nativeGetVersion() {
		return VERSION;
	}

	@Implementation
	protected String nativeGetP2PVersion() {
		return VERSION;
	}

	@Implementation
	protected int nativeSetLogLevel(int level) {
		logLevel = level;
		return 0;
	}

	@Implementation
	protected int nativeSetMobileInfo(String deviceId, String appId) {
		this.deviceId = deviceId;
		this.appId = appId;
		return 0;
	}

	@Implementation
	protected int nativeSetApiKeySecret(String apiKey, String apiSecret) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		return 0;
	}

	@Implementation
	protected void nativeSetSMServerURL(String url) {
		smServerUrl = url;
	}

	@Implementation
	protected void nativeSetForwardLayerPara(String id, int enable) {
		forwardLayerId = id;
		forwardLayerEnable = enable;
	}

	// LAN part (CameraLan): the camera stand-in as a peer, its RTSP behind the fake RTSP port, data to it
	protected final CameraLan lan = new CameraLan();

	@Implementation
	protected int nativeGetPeerList(List<Huzza.Peer> peerList) {
		String[] camera = lan.peer();
		if (camera != null) {
			peerList.add(huzza.new Peer(camera[0], camera[1], camera[2], "ipcam"));
		}
		return 0;
	}

	@Implementation
	protected int nativeGetFakeRTSPServerPort() throws IOException {
		return lan.fakeRtspPort();
	}

	/**
	 * Calls Huzza's Java callback of that name on the engine thread, as the engine does, e.g.
	 * upcall("nativeStatusCallback", id, 1, 9) for a login success.
	 */
	protected void upcall(final String name, final Object... args) {
		engine.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (Method m : Huzza.class.getDeclaredMethods()) {
						if (m.getName().equals(name)) {
							m.setAccessible(true);
							m.invoke(huzza, args);
							return;
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
}
