/*
 * Wraps HuzzaManager in a static facade that keeps a shared list of HuzzaDevice objects and tracks
 * each device's P2P and CVR link state. It reports every event to one main listener and then to
 * any number of added listeners. Callers start connects and disconnects by peerId, and
 * HuzzaManager's callbacks then update the matching device through setDeviceP2PConnectivity or
 * setDeviceCVRConnectivity, each of which reports the new state. Incoming data passes through
 * CloudAgent and the message parser before it reaches listeners as typed messages. start must be
 * called with a Context before login, so that credentials can be stored and reused by the timed
 * relogin and the network-triggered relogin.
 */
package com.elvefen.huzza.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.elvefen.huzza.Huzza;
import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.data.HuzzaDevice;
import com.elvefen.huzza.plugin.CloudAgent;
import com.elvefen.huzza.plugin.CloudAgentCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EasyHuzzaManager {

	private static final String TAG = "EasyHuzzaManager";

	/**
	 * Set as p2pErrorMessage whenever a P2P link is ended, whether by a local disconnect or by a
	 * drop that HuzzaManager reports.
	 */
	public static final String P2P_ERROR_MESSAGE_DISCONNECTED = "Disconnected";

	public static final String PEER_ID_SYSTEM = "system";

	/**
	 * Set by start; saveLoginId, saveLoginPW and relogin do nothing while it is null.
	 */
	private static Context sContext;
	/**
	 * Called before every listener in sListenerList for each event; only one can be set, and a
	 * later setMainCallback replaces it.
	 */
	private static Listener sMainListner;

	public interface Listener {
		public void onLogin(String token, boolean result, String message);
		public void onConnectivityChanged(String peerId, Connectivity.Type connectType, Connectivity.Status status);
		public void onMessageReceived(String peerId, int messageType, Object message);
	}

	/**
	 * Synchronized, so that add, remove and the copy each callback method takes are each made
	 * under the list's own lock.
	 */
	private static List<Listener> sListenerList = Collections.synchronizedList(new ArrayList<Listener>());
	
	/**
	 * Shared device registry; the synchronized wrapper locks only single calls, so every loop over
	 * it here is wrapped in synchronized(sDeviceList).
	 */
	private static List<HuzzaDevice> sDeviceList = Collections.synchronizedList(new ArrayList<HuzzaDevice>());
	
	/**
	 * Last state reported by the connectivity broadcast; it starts true so that a relogin can run
	 * before any broadcast arrives.
	 */
	private static boolean sNetworkIsAlive = true;
	/**
	 * Set by the relogin task and cleared by login, logout and a successful login; while set, a
	 * failed login schedules a retry and a returning network triggers another attempt.
	 */
	private static boolean sIsRelogin = false;
	/**
	 * Mirrors onMQTTConnected; decides whether a new connect starts in CONNECTING or in WAIT_MQTT.
	 */
	private static boolean sMQTTConnected = false;
	private static HuzzaMessageParser sMessageParse;
	private static CloudAgent mCloudAgent;
	private static Handler sReloginHandler;
	private static Runnable sReloginTask;

	/**
	 * 60,000 ms: the delay before retrying a failed relogin.
	 */
	private static final long RELOGIN_RETRY_TIMER = 1000 * 60;
	/**
	 * 18,000,000 ms, or five hours: after each successful login, the relogin task is rescheduled
	 * this far ahead.
	 */
	private static final long RELOGIN_TIMER = 1000 * 60 * 60 * 5;

	static {
		// Runs when the class is first used; from then on, HuzzaManager's callbacks reach this
		// class through HuzzaManagerListener.
		HuzzaManager.addCallback(new HuzzaManagerListener());
		setFormatParser(new HuzzaDefaultParser());
		mCloudAgent = new CloudAgent(new HuzzaCouldCMDListener());
		// A Handler made with no arguments binds to the Looper of the thread that first loads this
		// class, so that thread must have a Looper, and the relogin task runs on it.
		sReloginHandler = new Handler();
		sReloginTask = new Runnable() {
			@Override
			public void run() {
				// Marks the attempt as a relogin before making it, so that a failure schedules a
				// retry.
				sIsRelogin = true;
				relogin();
			}
		};
	}

	/**
	 * Stores the context and registers a receiver for connectivity changes; each call registers
	 * another receiver.
	 */
	public static void start(Context context) {
		sContext = context;

		IntentFilter connectIFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		ConnectivityChangeReceiver connectCReceiver = new ConnectivityChangeReceiver();
		sContext.registerReceiver(connectCReceiver, connectIFilter);
	}

	private static void setFormatParser(HuzzaMessageParser messageFormat) {
		sMessageParse = messageFormat;
	}

	public static void setMainCallback(Listener callback) {
		sMainListner = callback;
		Log.i(TAG, "set main listener");
	}

	public static void addCallback(Listener callback) {
		sListenerList.add(callback);
		Log.i(TAG, "add callback, number of listener = " + sListenerList.size());
	}

	public static void removeCallback(Listener callback) {
		sListenerList.remove(callback);
		Log.i(TAG, "remove callback, number of listener = " + sListenerList.size());
	}

	public static void removeCallbacks() {
		sListenerList.clear();
		Log.i(TAG, "remove callbacks, number of listener = " + sListenerList.size());
	}

	/**
	 * Returns false, and changes nothing, if a device with the same peerId is already listed;
	 * otherwise appends the device and returns true. Adding a device never connects it.
	 */
	public static boolean addDevice(HuzzaDevice device) {
		synchronized(sDeviceList){
			for (int i=0; i<sDeviceList.size(); i++) {
				if (sDeviceList.get(i).peerId.equals(device.peerId)) {
					Log.w(TAG, "add device, but device already eixsts: " + device.peerId);
					return false;
				}
			}
		}
		
		sDeviceList.add(device);
		Log.i(TAG, "add device: " + device.peerId);
		return true;
	}

	/**
	 * Ends the device's CVR and P2P state, with callbacks, before removing it, so listeners see
	 * DISCONNECTED for it; returns false when no device has that peerId.
	 */
	public static boolean removeDevice(String peerId) {
		synchronized(sDeviceList){ 
			for (int i=0; i<sDeviceList.size(); i++) {
				if (sDeviceList.get(i).peerId.equals(peerId)) {
					// Runs while the device list lock is held, so the listener callbacks fired
					// from here execute inside that lock.
					checkAndDisconnectToDevice(sDeviceList.get(i));
					sDeviceList.remove(i);
				
					Log.i(TAG, "remove device: " + peerId);
					return true;
				}
			}
		}
		
		Log.w(TAG, "remove device, but device doesn't eixsts:" + peerId);
		
		return false;
	}

	/**
	 * Disconnects every device first, so each one sends its state callbacks, and only then empties
	 * the list.
	 */
	public static void removeAllDevices() {
		disconnectToAllDevices();
		sDeviceList.clear();
		Log.i(TAG, "remove all devices");
	}

	/**
	 * Returns the live synchronized list itself, so a caller that iterates it should hold its
	 * lock, as this class does.
	 */
	public static List<HuzzaDevice> getDeviceList() {
		return sDeviceList;
	}

	public static int getDeviceSize() {
		return sDeviceList.size();
	}

	public static HuzzaDevice getDevice(String peerId) {
		return findDevice(peerId);
	}

	/**
	 * Returns null for an index at or past the end of the list.
	 */
	public static HuzzaDevice getDevice(int index) {
		return findDevice(index);
	}

	/**
	 * Does nothing if no listed device has this peerId.
	 */
	public static void connectToDevice(String peerId) {
		HuzzaDevice device = findDevice(peerId);
		if (device != null) {
			checkAndConnectToDevice(device);
		}
	}

	/**
	 * Only devices in DISCONNECTED or WAIT_MQTT start a connection; all others are skipped.
	 */
	public static void connectToAllDevices() {
		synchronized(sDeviceList){ 
			for (int i=0; i<sDeviceList.size(); i++) {
				checkAndConnectToDevice(sDeviceList.get(i));
			}
		}
	}

	public static void disconnectToDevice(String peerId) {
		HuzzaDevice device = findDevice(peerId);
		if (device != null) {
			checkAndDisconnectToDevice(device);
		}
	}

	public static void disconnectToAllDevices() {
		synchronized(sDeviceList){ 
			for (int i=0; i<sDeviceList.size(); i++) {
				checkAndDisconnectToDevice(sDeviceList.get(i));
			}			
		}
	}

	/**
	 * Lower-cases the id before both the login call and storage, so "User" and "user" log in as
	 * the same account. The result arrives later through onLoginSuccess or onLoginFailure.
	 * Credentials are saved before that result is known, and clearing sIsRelogin means a failure
	 * here is only reported and not retried.
	 */
	public static void login(String loginId, String password) {
		sIsRelogin = false;
		
		String uId = loginId.toLowerCase();
		HuzzaManager.login(uId, password);

		saveLoginId(uId);
		saveLoginPW(password);
	}

	/**
	 * Clears the MQTT flag so that later connects wait for MQTT again, disconnects all devices
	 * with callbacks, and cancels any pending relogin before calling HuzzaManager.logout.
	 */
	public static void logout() {
		sIsRelogin = false;
		sMQTTConnected = false;
		disconnectToAllDevices();
		sReloginHandler.removeCallbacks(sReloginTask);
		HuzzaManager.logout();
	}

    /**
     * Stored in the "login" preferences with mode 0 (private) under the keys that relogin reads
     * back; commit writes synchronously on the calling thread.
     */
    private static void saveLoginId(String loginId) {
    	if(sContext != null) {
    		SharedPreferences settings = sContext.getSharedPreferences("login", 0);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString("id", loginId);
    		editor.commit();
    	}
    }
    
    private static void saveLoginPW(String loginPW) {
    	if(sContext != null) {
    		SharedPreferences settings = sContext.getSharedPreferences("login", 0);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString("pw", loginPW);
    		editor.commit();
    	}
    }

	private static void connectIPCam(String peerId) {
		HuzzaManager.connectIPCam(peerId);
	}
	
	private static void disconnectIPCam(String peerId) {
		HuzzaManager.disconnectIPCam(peerId);
	}

	public static void sendData(String peerId, byte[] data) {
		HuzzaManager.sendData(peerId, data);
	}
	
	public static void sendRData(String peerId, byte[] data) {
		HuzzaManager.sendRData(peerId, data);
	}

	public static void sendBeeData(String peerId, byte[] data) {
		HuzzaManager.sendBeeData(peerId, data);
	}

	public static void pushMessage(String peerId, byte[] message) {
		HuzzaManager.pushMessage(peerId, message);
	}
	
	public static void setMobileInfo(Context context) {
		HuzzaManager.setMobileInfo(context);
	}

	public static void setForwardLayerParas(String forwardServerURL, int appID) {
		HuzzaManager.setForwardLayerParas(forwardServerURL, appID);
	}

	public static void setAPIKeySecret(String apiKey, String apiSecret) {
		HuzzaManager.setApiKeySecret(apiKey, apiSecret);
	}

	public static void setSMServerURL(String url) {
		HuzzaManager.setSMServerURL(url);
	}
	

	public static int getFakeRTSPServerPort() {
		return HuzzaManager.getFakeRTSPServerPort();
	}	
	
	public static List<Huzza.Peer> getPeerList() {
		return HuzzaManager.getPeerList();
	}

	public static String getUid() {
		return HuzzaManager.getUid();
	}

	public static String getToken() {
		return HuzzaManager.getToken();
	}

	public static String getConnectionType(String pid) {
		return HuzzaManager.getConnectionType(pid);
	}
	
	public static int getConnectedCount(String pid) {
		return HuzzaManager.getConnectedCount(pid);
	}
	
	public static Huzza.CVR_INFO getCVRInfo() {
		return HuzzaManager.getCVRInfo();
	}
	
	public static int setLogLevel(Huzza.LogLevel logLevel) {
		return HuzzaManager.setLogLevel(logLevel);
	}

	/**
	 * Linear search by peerId under the list lock; returns the first match, or null.
	 */
	private static HuzzaDevice findDevice(String peerId) {
		synchronized(sDeviceList){ 
			for (int i=0; i<sDeviceList.size(); i++) {
				if (sDeviceList.get(i).peerId.equals(peerId)) {
					return sDeviceList.get(i);
				}
			}
			return null;
		}
	}

	private static HuzzaDevice findDevice(int index) {
		if (index < sDeviceList.size()) {
			return sDeviceList.get(index);
		}
		
		return null;
	}

	/**
	 * Starts a connect only from DISCONNECTED or WAIT_MQTT; CONNECTING and CONNECTED are left
	 * alone, so repeated calls do not start a second connect.
	 */
	private static void checkAndConnectToDevice(HuzzaDevice device) {
		switch (device.p2pStatus) {
		case WAIT_MQTT:
		case DISCONNECTED:
			// With MQTT down, the device is marked WAIT_MQTT but connectIPCam is still called. For
			// example, a device in DISCONNECTED with MQTT down becomes WAIT_MQTT; if
			// onConnectFailure follows, setDeviceP2PConnectivity calls connectIPCam again and
			// moves it to CONNECTING.
			if (sMQTTConnected) {
				device.p2pStatus = Connectivity.Status.CONNECTING;
			}
			else {
				device.p2pStatus = Connectivity.Status.WAIT_MQTT;
			}
			
			// Clears results left from the previous session, so a listener that reads the device
			// during the callback sees no old count, type or error.
			device.p2pConnectedCount = -1;
			device.p2pConnectionType = "";
			device.p2pErrorMessage = "";
				
			Log.d(TAG, "connect to " + device.peerId + ", P2P status = " + device.p2pStatus);
			connectIPCam(device.peerId);
			callbackConnectivityChanged(device.peerId, Connectivity.Type.P2P, device.p2pStatus);
			break;
		case CONNECTED:
			// already connected
			break;
		case CONNECTING:
			// connecting now
			break;
		}
	}

	/**
	 * Handles CVR first: only CONNECTED moves to DISCONNECTED and is reported, and other CVR
	 * states are left as they are. Then any P2P state other than DISCONNECTED is ended, its error
	 * set to "Disconnected", and HuzzaManager is asked to disconnect.
	 */
	private static void checkAndDisconnectToDevice(HuzzaDevice device) {
		switch (device.cvrStatus) {
		case DISCONNECTED:
			// already disconnected
			break;
		case CONNECTED:
			device.cvrStatus = Connectivity.Status.DISCONNECTED;
			Log.d(TAG, "disconnect to " + device.peerId + ", CVR status = " + device.cvrStatus);
			callbackConnectivityChanged(device.peerId, Connectivity.Type.CVR, device.cvrStatus);
			break;
		}
		switch (device.p2pStatus) {
		case DISCONNECTED:
			// already disconnected
			break;
		case CONNECTED:
		case WAIT_MQTT:
		case CONNECTING:
			device.p2pStatus = Connectivity.Status.DISCONNECTED;
			device.p2pConnectedCount = -1;
			device.p2pConnectionType = "";
			device.p2pErrorMessage = P2P_ERROR_MESSAGE_DISCONNECTED;
			Log.d(TAG, "disconnect to " + device.peerId + ", P2P status = " + device.p2pStatus);
			disconnectIPCam(device.peerId);
			callbackConnectivityChanged(device.peerId, Connectivity.Type.P2P, device.p2pStatus);
			break;
		}
	}

	/**
	 * Applies a HuzzaManager result to the listed device and ignores unknown peerIds. A connect
	 * result always sets CONNECTED. Otherwise, a failure while in WAIT_MQTT with isDisconnect
	 * false retries the connect and moves to CONNECTING, and any other failure or reported drop
	 * sets DISCONNECTED with the given message.
	 */
	private static void setDeviceP2PConnectivity(String peerId, boolean isConnected, boolean isDisconnect, String errorMessage) {
		HuzzaDevice device = findDevice(peerId);
		if (device != null) {
			if (isConnected) {
				device.p2pStatus = Connectivity.Status.CONNECTED;
				// Count and type are read from HuzzaManager only here, at the moment of
				// connecting.
				device.p2pConnectedCount = getConnectedCount(peerId);
				device.p2pConnectionType = getConnectionType(peerId);
				device.p2pErrorMessage = errorMessage;
			}
			else {
				// Only a device that was waiting for MQTT gets this retry. onDisconnected passes
				// isDisconnect true, so it always takes the else branch.
				if (device.p2pStatus.equals(Connectivity.Status.WAIT_MQTT) && !isDisconnect) {
					connectIPCam(peerId);
					device.p2pStatus = Connectivity.Status.CONNECTING;

					device.p2pConnectedCount = -1;
					device.p2pConnectionType = "";
					device.p2pErrorMessage = "";
				}
				else {
					device.p2pStatus = Connectivity.Status.DISCONNECTED;
					device.p2pConnectedCount = -1;
					device.p2pConnectionType = "";
					device.p2pErrorMessage = errorMessage;
				}
			}
			Log.d(TAG, "set " + peerId + " P2P " + device.p2pStatus + ", P2P connected count = " + device.p2pConnectedCount + ", P2P connection type = " + device.p2pConnectionType + ", P2P error message = " + device.p2pErrorMessage);
			// Reported on every call, even when the status did not change, for example from
			// CONNECTED to CONNECTED.
			callbackConnectivityChanged(peerId, Connectivity.Type.P2P, device.p2pStatus);
		}
	}

	/**
	 * Unlike the P2P path, there is no retry here: any not-ready report sets DISCONNECTED, and
	 * unknown peerIds are ignored.
	 */
	private static void setDeviceCVRConnectivity(String peerId, boolean isConnected) {
		HuzzaDevice device = findDevice(peerId);
		if (device != null) {
			if (isConnected) {
				device.cvrStatus = Connectivity.Status.CONNECTED;
			}
			else {
				device.cvrStatus = Connectivity.Status.DISCONNECTED;
			}
			Log.d(TAG, "set " + peerId + " CVR " + device.cvrStatus);
			callbackConnectivityChanged(peerId, Connectivity.Type.CVR, device.cvrStatus);
		}
	}
	
	/**
	 * The first argument is the uId from HuzzaManager, delivered in the listener parameter named
	 * token; the main listener is called first, then each added listener in the order it was
	 * added.
	 */
	private static void callbackLogin(String peerId, boolean isSuccess, String message) {
		if (sMainListner != null) {
			sMainListner.onLogin(peerId, isSuccess, message);
		}
		for (Listener listener : new ArrayList<Listener>(sListenerList)) {
			listener.onLogin(peerId, isSuccess, message);
		}
	}

	private static void callbackConnectivityChanged(String peerId, Connectivity.Type connectType, Connectivity.Status status) {
		if (sMainListner != null) {
			sMainListner.onConnectivityChanged(peerId, connectType, status);
		}
		// on a copy: a listener may ask for a device while a holder of the device list waits for this list
		for (Listener listener : new ArrayList<Listener>(sListenerList)) {
			listener.onConnectivityChanged(peerId, connectType, status);
		}
	}

	/**
	 * Same order as callbackLogin; message is the parser's object, or the raw bytes or command
	 * when parsing failed.
	 */
	private static void callbackMessageReceived(String peerId, int messageType, Object message) {
		if(sMainListner != null){ 
			sMainListner.onMessageReceived(peerId, messageType, message);
		}
		for (Listener listener : new ArrayList<Listener>(sListenerList)) {
			listener.onMessageReceived(peerId, messageType, message);
		}
	}

	/**
	 * Skipped while offline or before start; if sIsRelogin is still set, the network receiver
	 * calls it again when connectivity returns. The stored id and password are read back as they
	 * are, and they are null if login was never called.
	 */
	private static void relogin() {
		if(sNetworkIsAlive && sContext != null) {
			Log.i(TAG, "relogin");
			SharedPreferences settings = sContext.getSharedPreferences("login", 0);
			String loginId = settings.getString("id", null);
			String loginPW = settings.getString("pw", null);
			
			HuzzaManager.login(loginId, loginPW);
		}
	}

	/**
	 * Tracks only whether a network is up; on reconnect it retries a pending relogin, and going
	 * offline only clears the flag and leaves devices unchanged.
	 */
	private static class ConnectivityChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// A missing network-info extra counts as offline.
				NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (networkInfo != null && networkInfo.isConnected()) {
					sNetworkIsAlive = true;
					
					if (sIsRelogin) {
						relogin();
					}
				} 
				else {
					sNetworkIsAlive = false;
				}
			}
		}
	}

	private static class HuzzaManagerListener implements HuzzaManager.Listener {
		@Override
		public void onLoginSuccess(String uId, String token) {
			// A successful login ends any relogin. Removing callbacks first keeps at most one
			// relogin task queued, and the next relogin is scheduled five hours ahead.
			callbackLogin(uId, true, null);
			sIsRelogin = false;
			sReloginHandler.removeCallbacks(sReloginTask);
			sReloginHandler.postDelayed(sReloginTask, RELOGIN_TIMER);
		}

		@Override
		public void onLoginFailure(String uId, String message) {
			// Retries after one minute only for a relogin attempt while online, and a failed
			// manual login is only reported. Each failed retry schedules the next one, so retries
			// continue every minute until one succeeds, the network drops, or logout cancels them.
			if (sIsRelogin && sNetworkIsAlive) {
				sReloginHandler.postDelayed(sReloginTask, RELOGIN_RETRY_TIMER);
			}
			callbackLogin(uId, false, message);
		}

		@Override
		public void onConnectSuccess(String uId) {
			// uId here is the device's peer id; a success clears the error message.
			setDeviceP2PConnectivity(uId, true, false, "");
		}

		@Override
		public void onConnectFailure(String uId, String message) {
			// Passing isDisconnect as false lets a device that is waiting for MQTT retry once
			// instead of going straight to DISCONNECTED.
			setDeviceP2PConnectivity(uId, false, false, message);
		}

		@Override
		public void onDisconnectSuccess(String uId) {
			
		}

		@Override
		public void onDisconnectFailure(String uId, String message) {
			
		}

		@Override
		public void onDisconnected(String uId) {
			// Passing isDisconnect as true means a drop never triggers a reconnect, even from
			// WAIT_MQTT.
			setDeviceP2PConnectivity(uId, false, true, P2P_ERROR_MESSAGE_DISCONNECTED);
		}

		@Override
		public void onRemoteDisconnected(String uId) {
			setDeviceP2PConnectivity(uId, false, true, P2P_ERROR_MESSAGE_DISCONNECTED);
		}

		@Override  
		public void onDataReceived(String peerId, int componentID, byte[] data, int size) {
			// All device data goes to CloudAgent with component id 1, whatever componentID
			// arrived; parsed commands come back through HuzzaCouldCMDListener.
			mCloudAgent.huzzaDataHandler(peerId, 1, data);
		}

		@Override	
		public void onMessageReceived(String uId, byte[] pData, int size) {
			// Push messages take the same CloudAgent route as device data.
			HuzzaManagerListener.this.onDataReceived(uId, 1, pData, size);
		}

		@Override
		public void onSendMessageOut(String uId, byte[] message, int length) {
			
		}

		@Override
		public void onSMMessageReceived(String uId, byte[] messageData, int length) {
			// A parsed SM message is reported under the peerId from the parse result, which can
			// differ from uId; an unparsed one goes out under uId as UNKNOWN_STRING with the raw
			// bytes.
			HuzzaMessageParser.SMMessageResult result = sMessageParse.parseSMMessage(messageData);
			if(result != null){
				Log.d(TAG, "receive SM message, type = " + result.type);
				callbackMessageReceived(result.peerId, result.type, result.object);
			}
			else {
				Log.w(TAG, "receive unknown SM message");
				callbackMessageReceived(uId, HuzzaMessage.Type.UNKNOWN_STRING, messageData);
			}
		}
		
		@Override
		public void onMQTTConnected(boolean isConnect) {
			// Only updates the flag; devices already in WAIT_MQTT are not reconnected from here.
			sMQTTConnected = isConnect;
			Log.i(TAG, "MQTT connect: " + isConnect);
		}

		@Override
		public void onCVRReady(String peerId) {
			setDeviceCVRConnectivity(peerId, true);
		}

		@Override
		public void onCVRClose(String peerId) {
			setDeviceCVRConnectivity(peerId, false);
		}
	}

	/**
	 * Turns CloudAgent's parse results into typed listener messages; the componentID argument is
	 * not used.
	 */
	private static class HuzzaCouldCMDListener implements CloudAgent.Callback {

		@Override
		public void onParseCloudAgentCommandSuccess(String huzza_peer_id, int componentID, CloudAgentCommand cloudAgentCommand) {
			Log.i(TAG, "CloudAgentCommandSuccess");
			// A command the parser does not recognize still reaches listeners as UNKNOWN_TLV
			// together with the command object, and bytes that CloudAgent could not parse arrive
			// as PARSE_ERROR. So each payload that arrives here produces one onMessageReceived per
			// listener.
			HuzzaMessageParser.MessageResult result = sMessageParse.parseMessage(cloudAgentCommand);
			if(result != null) {
				Log.d(TAG, "receive message: " + result.type);
				callbackMessageReceived(huzza_peer_id, result.type, result.object);
			}
			else {
				Log.w(TAG, "receive unknown message");
				callbackMessageReceived(huzza_peer_id, HuzzaMessage.Type.UNKNOWN_TLV, cloudAgentCommand);
			}

		}

		@Override
		public void onParseCloudAgentCommandFailure(String huzza_peer_id, int componentID, byte[] data) {
			Log.i(TAG, "CloudAgentCommandFailure");
			callbackMessageReceived(huzza_peer_id, HuzzaMessage.Type.PARSE_ERROR, data);
		}
	}
}
