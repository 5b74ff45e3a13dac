/*
 * Wraps one shared Huzza instance behind static methods and fans each callback it raises out to a
 * list of registered listeners. The static initializer installs the private Callback on first use
 * of the class, so the hook is in place before any login, connect or send call goes out through
 * here. Request methods only log and delegate; their outcomes come back later through the Listener
 * methods. The listener list is static, so every caller shares one registration set.
 */
package com.elvefen.huzza.manager;

import android.content.Context;
import android.util.Log;

import com.elvefen.huzza.Huzza;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class HuzzaManager {
	private static final String TAG = "HuzzaManager";

	/**
	 * Mirrors the Huzza callback set one for one; each method gets exactly what the library
	 * passed, except onMessageReceived, which is filtered before dispatch.
	 */
	public interface Listener {
		public void onLoginSuccess(String pid, String token);

		public void onLoginFailure(String pid, String error_message);

		public void onConnectSuccess(String pid);

		public void onConnectFailure(String pid, String error_message);

		public void onDisconnected(String pid);
		
		public void onRemoteDisconnected(String pid);

		public void onDisconnectFailure(String pid, String error_message);

		public void onDisconnectSuccess(String pid);

		public void onDataReceived(String pid, int componentId,
				byte[] dataBuff, int len);

		public void onMessageReceived(String pid, byte[] dataBuff,
				int len);
		
		public void onSMMessageReceived(String pid, byte[] dataBuff,
				int len);
		
		public void onMQTTConnected(boolean connect);
		
		public void onSendMessageOut(String pid, byte[] dataBuff,
				int len);
		
		public void onCVRReady(String pid);
		public void onCVRClose(String pid);
	}

	/**
	 * Created once when the class loads and never replaced, so every static method talks to the
	 * same instance.
	 */
	private static Huzza mHuzza = new Huzza();
	/**
	 * Synchronized so listeners can be added or removed from any thread. Dispatch loops go over a
	 * copy, so a listener added or removed during dispatch counts from the next event on.
	 */
	private static List<Listener> mListeners = Collections
			.synchronizedList(new ArrayList<Listener>());

	/**
	 * Walking a fresh copy lets a handler add or remove listeners, itself included, without a
	 * ConcurrentModificationException, and the handlers run without holding the list's lock.
	 */
	private static class Callback implements Huzza.Callback {

		@Override
		public void onLoginSuccess(String pid, String token) {
			// Listeners are called in registration order on the thread the library calls back on;
			// one that throws stops the rest from hearing this event.
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onLoginSuccess(pid, token);
			}
		}

		@Override
		public void onLoginFailure(String pid, String error_message) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onLoginFailure(pid, error_message);
			}
		}

		@Override
		public void onConnectSuccess(String pid) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onConnectSuccess(pid);
			}
		}

		@Override
		public void onConnectFailure(String pid, String error_message) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onConnectFailure(pid, error_message);
			}
		}

		@Override
		public void onDisconnected(String pid) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onDisconnected(pid);
			}
		}
		
		@Override
		public void onRemoteDisconnected(String pid) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onRemoteDisconnected(pid);
			}
		}

		@Override
		public void onDisconnectFailure(String pid, String error_message) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onDisconnectFailure(pid, error_message);
			}
		}

		@Override
		public void onDisconnectSuccess(String pid) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onDisconnectSuccess(pid);
			}
		}

		@Override
		public void onDataReceived(String pid, int componentId,
				byte[] dataBuff, int len) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onDataReceived(pid, componentId, dataBuff,
						len);
			}
		}

		/**
		 * Messages shorter than two bytes or not led by the marker never reach listeners. The
		 * (byte) casts matter because Java bytes are signed: 0xff as an int is 255 while the
		 * stored byte reads as -1, so an uncast comparison would never match.
		 */
		@Override
		public void onMessageReceived(String pid, byte[] dataBuff,
				int len) {
			// Only messages starting with the 0xFF 0xFF marker are forwarded
			if (dataBuff.length >= 2 && dataBuff[0] == (byte) 0xff && dataBuff[1] == (byte) 0xff) {
				for (Listener listener : new ArrayList<Listener>(mListeners)) {
					listener.onMessageReceived(pid, dataBuff, len);
				}
			}
		}

		@Override
		public void onSendMessageOut(String pid, byte[] dataBuff, int len) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onSendMessageOut(pid, dataBuff, len);
			}		
		}

		@Override
		public void onSMMessageReceived(String pid, byte[] dataBuff,
				int len) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onSMMessageReceived(pid, dataBuff, len);
			}						
		}

		@Override
		public void onMQTTConnected(boolean connect) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onMQTTConnected(connect);
			}								
		}

		@Override
		public void onCVRReady(String pid) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onCVRReady(pid);
			}				
		}

		@Override
		public void onCVRClose(String pid) {
			for (Listener listener : new ArrayList<Listener>(mListeners)) {
				listener.onCVRClose(pid);
			}			
		}

	}
	
	static {
		// Runs once on first use of the class, before any static method body, so the dispatcher is
		// registered before any request is sent through here.
		mHuzza.setCallback(new Callback());
		Log.d(TAG, "P2P library version = " + mHuzza.getVersion());
	}
	
	/**
	 * The list accepts duplicates: a listener added twice is called twice per event, and one
	 * removeCallback removes only one of those entries.
	 */
	public static void addCallback(Listener listener) {
		mListeners.add(listener);
		Log.d(TAG, "add callback, number of listener = " + mListeners.size());
	}
	
	public static void removeCallback(Listener listener) {
		mListeners.remove(listener);
		Log.d(TAG, "remove callback, number of listener = " + mListeners.size());		
	}
	
	/**
	 * Drops every listener, including ones added by other callers, since the list is shared.
	 */
	public static void removeCallbacks() {
		mListeners.clear();
		Log.d(TAG, "remove callbacks, number of listener = " + mListeners.size());		
	}
	
	public static void login(String uid, String password) {
		Log.d(TAG, "login");
		mHuzza.login(uid, password);
	}
	
	public static void logout() {
		Log.d(TAG, "logout");
		mHuzza.logout();
	}
	
	public static void connectIPCam(String pid) {
		Log.d(TAG, "connect to " + pid);
		mHuzza.connectIPCam(pid);
	}
	
	public static void disconnectIPCam(String pid) {
		Log.d(TAG, "disconnect to " + pid);
		mHuzza.disconnect(pid);
	}
	
	public static void sendData(String pid, byte[] data) {
		Log.d(TAG, "send data to " + pid);
		mHuzza.sendData(pid, data);
	}
	
	public static void sendRData(String pid, byte[] data) {
		Log.d(TAG, "send data(reliable) to " + pid);
		mHuzza.sendRData(pid, data);
	}
	
	public static void sendBeeData(String pid, byte[] data) {
		Log.d(TAG, "send data to " + pid);
		mHuzza.sendBeeData(pid, data);
	}
	
	public static void pushMessage(String pid, byte[] data) {
		Log.d(TAG, "push message to " + pid);
		mHuzza.pushMessage(pid, data);
	}
	
	public static void setMobileInfo(Context context) {
		mHuzza.setMobileInfo(context);
	}
	
	public static void setForwardLayerParas(String pid, int layer_ID) {
		mHuzza.setForwardLayerParas(pid, layer_ID);
	}
	
	/**
	 * Configuration is passed straight to the library; nothing here checks the values or their
	 * order against login.
	 */
	public static void setApiKeySecret(String key, String secret) {
		mHuzza.setApiKeySecret(key, secret);
	}
	
	public static void setSMServerURL(String url) {
		mHuzza.setSMServerURL(url);
	}
	
	public static int getFakeRTSPServerPort() {
		return mHuzza.getFakeRTSPServerPort();
	}
	
	/**
	 * Query methods return the library's answers as they come; nothing is cached here.
	 */
	public static List<Huzza.Peer> getPeerList() {
		return mHuzza.getPeerList();
	}
	
	public static String getUid() {
		return mHuzza.getUid();
	}
	
	public static String getToken() {
		return mHuzza.getToken();
	}
	
	public static String getConnectionType(String pid) {
		return mHuzza.getConnectionType(pid);
	}
	
	public static int getConnectedCount(String pid) {
		return mHuzza.getConnectedCount(pid);
	}
	
	public static Huzza.CVR_INFO getCVRInfo() {
		return mHuzza.getCVRInfo();
	}
	
	public static int setLogLevel(Huzza.LogLevel level) {
		return mHuzza.setLogLevel(level);
	}
}
