package com.elvefen.p2p;

import com.elvefen.huzza.Huzza;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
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
 * nativeSMCallback), called by upcall() from the engine's own thread.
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
	protected String token = "", uid = "";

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
		token = "";
		uid = "";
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

	// LAN part: the camera stand-in as a peer, its RTSP behind the fake RTSP port, data to it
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

	@Implementation
	protected int nativeSendData(String id, int componentId, byte[] data) {
		for (byte[] reply : lan.send(data)) {
			upcall("nativeDataCallback", id, componentId, reply, reply.length);
		}
		return 0;
	}

	@Implementation
	protected void nativePushMessage(String id, byte[] data, int size) {
		for (byte[] reply : lan.send(Arrays.copyOf(data, size))) {
			upcall("nativeMessageCallback", id, reply, reply.length);
		}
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
