/*
 * Wraps the native "p2p" library in a Java object. Request methods such as login, connect, the
 * send methods and logout pack their arguments into Messages and post them to one HandlerThread,
 * whose handler calls the matching native method, so native requests run one at a time in the
 * order they were posted. Native code reports back through the private native...Callback methods,
 * which turn status codes and payloads into calls on the registered Callback. Shared state is
 * mCallback, which is not null once the three-argument constructor has called setCallback, and the
 * static mqttConnected flag, which status callbacks and logout write and pushMessage reads to
 * choose between push messaging and plain sendData. Getters such as getToken, getCVRInfo and
 * getPeerList call native code directly on the caller's thread instead of going through the queue.
 */
package com.elvefen.huzza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Huzza {
	// Debug
	private static final boolean DEBUG = true;
	private static final String TAG = "Huzza";
	private static final String THREAD_NAME = "HuzzaThread";

	/*
	 * Connection type
	 */
	private static final int HUZZA_CON_TYPE_NONE = 0;
	/**
	 * Together with NONE (0) above, these are the values nativeGetConnectionType may return;
	 * getConnectionType turns them into strings and treats any other value as "NONE".
	 */
	private static final int HUZZA_CON_TYPE_LOCAL = 1;
	private static final int HUZZA_CON_TYPE_P2P = 2;
	private static final int HUZZA_CON_TYPE_RELAY = 3;

	/*
	 * Native connection status
	 */
	private static final int HUZZA_LOCAL_CON_SUCCESS = 3;
	/**
	 * Values of the status argument of nativeStatusCallback; codes with no case there, such as 14
	 * to 18, are only logged.
	 */
	private static final int HUZZA_LOCAL_CON_FAILURE = 4;
	private static final int HUZZA_LOCAL_CON_DISCONNECT = 5;
	private static final int HUZZA_P2P_CON_SUCCESS = 6;
	private static final int HUZZA_P2P_CON_FAILURE = 7;
	private static final int HUZZA_P2P_CON_DISCONNECT = 8;
	private static final int HUZZA_SM_LOGIN_SUCCESS = 9;
	private static final int HUZZA_SM_LOGIN_FAILURE = 10;
	private static final int HUZZA_SM_ID_PW_FAILURE = 11;
	private static final int HUZZA_SM_DB_FAILURE = 12;
	private static final int HUZZA_SM_INTERNAL_FAILURE = 13;
	private static final int HUZZA_SM_SESSION_TIMEOUT = 14;
	private static final int HUZZA_SM_SEND_FAILURE = 15;
	private static final int HUZZA_SM_GET_FAILURE = 16;
	private static final int HUZZA_SYS_THREAD_EXITS = 17;
	private static final int HUZZA_ICE_THREAD_EXITS = 18;
	private static final int HUZZA_MQTT_CONNECT = 19;
	private static final int HUZZA_MQTT_DISCONNECT = 20;
	private static final int HUZZA_P2P_CALLEE_VERSION_MISMATCH = 21;
	private static final int HUZZA_CVR_READY = 22;
	private static final int HUZZA_CVR_CLOSE = 23;
	private static final int HUZZA_P2P_CALLER_VERSION_MISMATCH = 24;


	/*
	 * Method return value of native Huzza
	 */
	private static final int HUZZA_API_SUCCESS = 0;
	/**
	 * Only HUZZA_API_SUCCESS is compared against a native result here, in the MSG_DISCONNECT case,
	 * where any other value counts as failure.
	 */
	private static final int HUZZA_API_FAILURE = 1;
	private static final int HUZZA_API_PARAMETER = 2;

	/*
	 * Constant value for connect
	 */
	private static final int DEFAULT_COMPONENT_COUNT = 1;
	/**
	 * connect(id) uses a component count of 1 and connection type 0, and the send overloads
	 * without a component id use component 1.
	 */
	private static final int DEFAULT_COMPONENT_ID = 1;
	private static final int DEFAULT_CONNECTION_TYPE = 0;

	/*
	 * Error message
	 */
	private static final String ERR_MSG_HUZZA_LOCAL_CON_FAILURE = "Local Connection Failure";
	private static final String ERR_MSG_HUZZA_P2P_CON_FAILURE = "P2P Connection Failure";
	private static final String ERR_MSG_HUZZA_DISCONNECT_FAILURE = "Disconnection Failure";
	private static final String ERR_MSG_HUZZA_SM_INPUT_ERROR = "ID or Password should not be null";
	private static final String ERR_MSG_HUZZA_SM_LOGIN_FAILURE = "Login Failure";
	private static final String ERR_MSG_HUZZA_SM_ID_PW_FAILURE = "Authenticaion Failure";
	private static final String ERR_MSG_HUZZA_SM_DB_FAILURE = "DB Error";
	private static final String ERR_MSG_HUZZA_SM_INTERNAL_FAILURE = "Internal Error";
	private static final String ERR_MSG_HUZZA_SM_LOGIN2_FAILURE = "Get service info error";
	private static final String ERR_MSG_HUZZA_P2P_CALLEE_VERSION_MISMATCH = "P2P Callee Version Mismatch";
	private static final String ERR_MSG_HUZZA_P2P_CALLER_VERSION_MISMATCH = "P2P Caller Version Mismatch";
	
	/*
	 * Bundle message key
	 */
	private static final String BUNDLE_KEY_PEER_ID = "bundle_key_peer_id";
	/**
	 * pushMessage and SendMessageToP2P carry the peer id and payload in the Message's Bundle under
	 * these keys, and the handler reads them back with the same keys.
	 */
	private static final String BUNDLE_KEY_DATA = "bundle_key_data";

	/*
	 * Message type definition
	 */
	private static final int MSG_LOGIN = 0;
	/**
	 * Each msg.what value below has exactly one case in handleMessage; a value with no case would
	 * be dropped without any call or callback.
	 */
	private static final int MSG_CONNECT = 1;
	private static final int MSG_CONNECT_IPCAM = 2;
	private static final int MSG_DISCONNECT = 3;
	private static final int MSG_SEND_DATA = 4;
	private static final int MSG_PUSH_MESSAGE = 5;
	private static final int MSG_LOGOUT = 6;
	private static final int MSG_DESTROY = 7;
	private static final int MSG_SEND_R_DATA = 8;
	private static final int MSG_DEVICE_LOGIN = 9;
	private static final int MSG_LOGIN2 = 10;
	private static final int MSG_SEND_TO_P2P = 11;
	private static final int MSG_LITE_LOGIN = 12;
	private static final int MSG_SEND_BEE_DATA = 13;

	// Huzza init type
	public static final int HUZZA_INIT_TYPE_USER = 0;
	/**
	 * Passed unchanged to nativeInit as initType; the no-argument constructor passes 0, the user
	 * type.
	 */
	public static final int HUZZA_INIT_TYPE_DEVICE = 1;

	// Huzza function
	public static final int HUZZA_FUNC_FULL = 0;
	/**
	 * Passed unchanged to nativeInit as func; the constructors without this argument pass 0, the
	 * full mode.
	 */
	public static final int HUZZA_FUNC_ONLY_P2P = 1;
	
	/*
	 * Log level
	 */
	public enum LogLevel {
		/**
		 * Each constant carries the integer sent to nativeSetLogLevel, from 0 for DEBUG up to 4
		 * for FATAL.
		 */
		DEBUG(0),
		INFO(1),
		WARN(2),
		ERROR(3),
		FATAL(4);

		private int mValue = 0;

		private LogLevel(int value) {
			mValue = value;
		}

		public int getValue() {
			return mValue;
		}
	};

	/*
	 * Native method result
	 */
	private static final int nativeSuccess = 0;
	/**
	 * getPeerList compares its native result with nativeFail, and handleMessage uses it as the
	 * starting result before any native call.
	 */
	private static final int nativeFail = 1;

	// Member
	private HandlerThread mThread;
	/**
	 * Bound to mThread's looper, so every message posted here runs on that one worker thread in
	 * posting order.
	 */
	private Handler mHandler;
	/**
	 * Replaced with DEFAULT_CALLBACK when null is passed to setCallback, so handler and native
	 * callbacks can call it without a null check.
	 */
	private Callback mCallback;
	
	/**
	 * Static, so its value is shared by every Huzza instance; set by the MQTT status codes and
	 * cleared by logout().
	 */
	private static boolean mqttConnected = false;

	/*
	 * Huzza event listener
	 */
	public interface Callback {
		/**
		 * onLoginFailure can come from two places: the worker thread, when a login native returns
		 * -1, or nativeStatusCallback for failures reported later.
		 */
		void onLoginSuccess(String id, String token);
		void onLoginFailure(String id, String message);
		void onConnectSuccess(String id); 
		void onConnectFailure(String id, String message);
		void onDisconnectSuccess(String id);
		void onDisconnectFailure(String id, String message);
		void onDisconnected(String id);
		void onRemoteDisconnected(String id);
		void onDataReceived(String id, int componentId, byte[] data, int size);
		void onMessageReceived(String id, byte[] data, int size);
		void onMQTTConnected(boolean connected);
		void onSendMessageOut(String id, byte[] data, int size);
		void onSMMessageReceived(String id, byte[] data, int size);
		void onCVRReady(String id);
		void onCVRClose(String id);
	}

	/**
	 * Filled by getCVRInfo; both ports are held as decimal strings. Being a non-static inner
	 * class, it needs a Huzza instance to construct.
	 */
	public class CVR_INFO {
		public String media_server_loc;
		public String cid;

		public String playback_port;
		public String password;

		public String live_port;

	}

	/*
	 * Peer info data
	 */
	public class Peer {
		/**
		 * Read-only holder of four strings; nativeInit is handed one whose fields are all null,
		 * and getPeerList passes a List of this type to native code.
		 */
		private String mId = null;
		private String mIp = null;
		private String mName = null;
		private String mType = null;

		public Peer(String id, String ip, String name, String type) {
			mId = id;
			mIp = ip;
			mName = name;
			mType = type;
		}

		public String getId() {
			return mId;
		}

		public String getIp() {
			return mIp;
		}

		public String getName() {
			return mName;
		}

		public String getType() {
			return mType;
		}
	}

	/**
	 * Bundles the three send arguments into one object, because a Message has only one object slot
	 * besides its two int fields.
	 */
	private class SendDataTask {
		private String mPeerId = null;
		private int mComponentId = DEFAULT_COMPONENT_ID;
		private byte[] mData = null;

		public SendDataTask(String peerId, int componentId, byte[] data) {
			mPeerId = peerId;
			mComponentId = componentId;
			mData = data;
		}

		public String getPeerId() {
			return mPeerId;
		}

		public int getComponentId() {
			return mComponentId;
		}

		public byte[] getData() {
			return mData;
		}
	}

	// Default callback implementation
	private static Callback DEFAULT_CALLBACK = new Callback() {
		// Every method of this shared instance does nothing, so events are dropped when no
		// listener was supplied.
		@Override
		public void onLoginSuccess(String id, String token) {
		}

		@Override
		public void onLoginFailure(String id, String message) {
		}

		@Override
		public void onConnectSuccess(String id) {
		}

		@Override
		public void onConnectFailure(String id, String message) {
		}

		@Override
		public void onDisconnectSuccess(String id) {
		}

		@Override
		public void onDisconnectFailure(String id, String message) {
		}

		@Override
		public void onDisconnected(String id) {
		}

		@Override
		public void onRemoteDisconnected(String id) {
		}

		@Override
		public void onDataReceived(String id, int componentId, byte[] data, int size) {
		}

		@Override
		public void onMessageReceived(String id, byte[] data, int size) {

		}

		@Override
		public void onMQTTConnected(boolean connected) {

		}

		@Override
		public void onSendMessageOut(String id, byte[] data, int size) {

		}

		@Override
		public void onSMMessageReceived(String id, byte[] data, int size) {

		}
		
		@Override
		public void onCVRReady(String id) {

		}

		@Override
		public void onCVRClose(String id) {

		}
	};

	//
	// JNI and native code
	//
	static {
		// Runs once when the class is first initialised, before any native method can be called;
		// if the library cannot be loaded, class initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("p2p");
	}

	/*
	 * Native code methods.
	 */
	private native int nativeInit(Peer peer, int initType, int func);
	private native void nativeDestroy();
	/**
	 * handleMessage treats a return of -1 from these login natives as rejected input; later
	 * outcomes reach the Callback through nativeStatusCallback.
	 */
	private native int nativeLoginIdPw(String id, String password);
	private final native String nativeGetToken();
	private final native String nativeGetUid();
	private native int nativeDeviceLoginIdPw(String id, String password);
	private native int nativeLogin2(String name, String token, String cid);
	private native int nativeLiteLogin(String id, String password);
	private native int nativeConnect(String id, int componentCount, int connectionType);
	private native int nativeConnectIPCam(String id);
	private native int nativeDisconnect(String id);
	private native int nativeSendData(String id, int componentId, byte[] data);
	private native int nativeSendRData(String id, int componentId, byte[] data);
	private native int nativeSendBeeData(String id, byte[] data);
	
	private native void nativePushMessage(String id, byte[] data, int size);
	private native void nativeLogout();
	private native void nativeSendMessageToP2P(String id, byte[] data, int size); 
	/**
	 * Adds peers to the list it is given; getPeerList reads a return of nativeFail (1) as failure.
	 */
	private native int nativeGetPeerList(List<Peer> peerList);
	private native void nativeSetForwardLayerPara(String id, int enable);
	private native void nativeSetSMServerURL(String id);
	private native int nativeGetFakeRTSPServerPort();
	private native int nativeGetConnectedCount(String id);
	private native int nativeGetConnectionType(String id);
	private final native String nativeGetVersion();
	private final native String nativeGetP2PVersion();	
	private final native String nativeGetCVRServer();
	private final native int nativeGetCVRPlaybackPort();
	private final native String nativeGetCVRPassword();
	private final native int nativeGetCVRLivePort();
	private final native String nativeGetCVRID();

	private final native int nativeSetLogLevel(int level);
	private final native int nativeSetMobileInfo(String deviceId, String appId);
	private final native int nativeSetApiKeySecret(String apiKey, String apiSecret);


	/**
	 * Same as passing a null callback, init type 0 and function mode 0.
	 */
	public Huzza() {
		this(null, 0, 0);
	}

	public Huzza(int init_type, int func) {
		this(null, init_type, func);
	}

	/**
	 * Order matters: log level first, then nativeInit, then the API credentials, then the callback
	 * and finally the worker thread, so no request can be posted until native code has been
	 * initialised.
	 */
	@SuppressLint("HandlerLeak")
	public Huzza(Callback callback, int init_type, int func) {
		// Set log level
		setLogLevel(LogLevel.INFO);

		// Init Huzza
		nativeInit(new Peer(null, null, null, null), init_type, func);
		// Sent to native code right after nativeInit; callers may replace these values later
		// through setApiKeySecret.
		setApiKeySecret("YOUR_API_KEY", "YOUR_API_SECRET");
		
		// Set callback on init
		setCallback(callback);		
		
		// Init thread and handler
		mThread = new HandlerThread(THREAD_NAME);
		// The thread must be started before getLooper, which waits for the looper to be prepared
		// and returns null for a thread that is not alive.
		mThread.start();
		
		// All native requests are serialized on the Huzza worker thread
		mHandler = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// These locals start as null for every message, so no value carries over from an
				// earlier request.
				String id = null;
				String password = null;
				String name = null;
				String token = null;
				String cid = null;
				byte[] mesg = null;
				// Starts at nativeFail, so a case that does not set it keeps a failure value, even
				// though no case reads it afterwards.
				int result = nativeFail;
				
				switch (msg.what) {
				// msg.obj is the String[] {id, password} built by login(); only a -1 result is
				// reported here, and other outcomes arrive through status callbacks.
				case MSG_LOGIN: {
					id = ((String[]) msg.obj)[0];
					password = ((String[]) msg.obj)[1];
					result = nativeLoginIdPw(id, password);
					if (result == -1) {
						mCallback.onLoginFailure(id, ERR_MSG_HUZZA_SM_INPUT_ERROR);
					}
					break;
				}
				case MSG_LITE_LOGIN: {
					id = ((String[]) msg.obj)[0];
					password = ((String[]) msg.obj)[1];
					result = nativeLiteLogin(id, password);
					if (result == -1) {
						mCallback.onLoginFailure(id, ERR_MSG_HUZZA_SM_INPUT_ERROR);
					}
					break;
				}
				case MSG_DEVICE_LOGIN: {
					id = ((String[]) msg.obj)[0];
					password = ((String[]) msg.obj)[1];
					result = nativeDeviceLoginIdPw(id, password);
					if (result == -1) {
						mCallback.onLoginFailure(id, ERR_MSG_HUZZA_SM_INPUT_ERROR);
					}
					break;
				}
				// The array order is name, token, cid, as built by login2(); a failure is reported
				// under cid, not under name.
				case MSG_LOGIN2: {
					name = ((String[]) msg.obj)[0];
					token = ((String[]) msg.obj)[1];
					cid = ((String[]) msg.obj)[2];
					result = nativeLogin2(name, token, cid);
					if (result == -1) {
						mCallback.onLoginFailure(cid, ERR_MSG_HUZZA_SM_LOGIN2_FAILURE);
					}
					break;
				}
				// The native result is not checked here; success and failure reach the Callback
				// only through nativeStatusCallback codes such as 3, 4, 6 and 7.
				case MSG_CONNECT:
					nativeConnect((String) msg.obj, msg.arg1, msg.arg2);
					break;
				case MSG_CONNECT_IPCAM:
					nativeConnectIPCam((String) msg.obj);
					break;
				// Unlike the other requests, disconnect maps its return value to a callback at
				// once: 0 gives onDisconnectSuccess, any other value onDisconnectFailure.
				case MSG_DISCONNECT:
					id = (String) msg.obj;
					result = nativeDisconnect(id);
					if (result == HUZZA_API_SUCCESS) {
						mCallback.onDisconnectSuccess(id);
					} else {
						mCallback.onDisconnectFailure(id, ERR_MSG_HUZZA_DISCONNECT_FAILURE);
					}
					break;
				case MSG_SEND_DATA:
					nativeSendData(((SendDataTask) msg.obj).getPeerId(),
					               ((SendDataTask) msg.obj).getComponentId(),
					               ((SendDataTask) msg.obj).getData());
					break;
				case MSG_SEND_R_DATA:
					nativeSendRData(((SendDataTask) msg.obj).getPeerId(),
							((SendDataTask) msg.obj).getComponentId(),
							((SendDataTask) msg.obj).getData()); 
					break;
				// The componentId stored in the task is not passed on, so bee data does not depend
				// on a component id.
				case MSG_SEND_BEE_DATA:
					nativeSendBeeData(((SendDataTask) msg.obj).getPeerId(),
							((SendDataTask) msg.obj).getData()); 
					break;					 
				// The payload must not be null, because its length is read here on the worker
				// thread.
				case MSG_PUSH_MESSAGE:
					Bundle bundle = msg.getData();
					id = bundle.getString(BUNDLE_KEY_PEER_ID);
					byte[] data = bundle.getByteArray(BUNDLE_KEY_DATA);
					nativePushMessage(id, data, data.length);
					break;					
				// Same Bundle layout as MSG_PUSH_MESSAGE; the payload length passed to native code
				// is always the whole array.
				case MSG_SEND_TO_P2P:
					Bundle bundle2 = msg.getData();
					id = bundle2.getString(BUNDLE_KEY_PEER_ID);
					mesg = bundle2.getByteArray(BUNDLE_KEY_DATA);
					nativeSendMessageToP2P(id, mesg, mesg.length);
					break;
				// mqttConnected has already been cleared on the caller's thread by logout() before
				// this runs.
				case MSG_LOGOUT:
					nativeLogout();
					break;
				// Because the queue runs in order, this runs only after every request posted
				// before destroy().
				case MSG_DESTROY:
					nativeDestroy();
					break;
				}
			}
		};
	}

	/**
	 * A null callback is replaced by DEFAULT_CALLBACK and logged, so later callback calls have a
	 * target.
	 */
	public void setCallback(Callback callback) {
		if (callback != null) {
			mCallback = callback;
		} else {
			Log.w(TAG, "Huzza have not set with customize callback yet.");
			mCallback = DEFAULT_CALLBACK;
		}
	}

	public String getVersion() {
		return nativeGetVersion();
	}

	public String getHuzzaVersion() {
	    return nativeGetP2PVersion();
	}

	/**
	 * The empty string from native code is turned into null, so a caller checks for null only;
	 * onLoginSuccess gets its token through this method.
	 */
	public String getToken() {
		String token = nativeGetToken();
		if(token.equals(""))
		  token=null;
		return token;
    }
    
    public String getUid() {
    	String uid = nativeGetUid();
    	if(uid.equals(""))
    	  uid=null;
    	return uid;
    }
    
	/**
	 * Same empty-to-null rule as getToken; getCVRInfo does not apply this rule to its server
	 * field.
	 */
	public String getCVRServer() {
		String cvrip = nativeGetCVRServer();
    	if(cvrip.equals(""))
    	  cvrip=null;
    	return cvrip;
	}
	
	/**
	 * Calls the five CVR natives in turn and replaces a port of 0 with a default; for example, a
	 * playback port of 0 becomes "554" and a live port of 0 becomes "80", while 8554 stays "8554".
	 */
	public CVR_INFO getCVRInfo() {
		CVR_INFO cvr_info = new CVR_INFO();
		cvr_info.media_server_loc = nativeGetCVRServer();
	    cvr_info.password = nativeGetCVRPassword();
	    cvr_info.cid = nativeGetCVRID();
	    cvr_info.playback_port = Integer.toString(nativeGetCVRPlaybackPort());
	    if (cvr_info.playback_port.equals("0"))
	      cvr_info.playback_port = "554";
	    cvr_info.live_port = Integer.toString(nativeGetCVRLivePort());
	    if (cvr_info.live_port.equals("0"))
	      cvr_info.live_port = "80";

		return cvr_info;
	}

    /**
     * For example, a native value of 2 gives "P2P", and an unknown value such as 7 is logged as an
     * error and gives "NONE".
     */
    public String getConnectionType(String id) {		    
    	int con_type = nativeGetConnectionType(id);
		String sCon_type = null;
		switch(con_type) {
		case HUZZA_CON_TYPE_NONE:
			sCon_type = "NONE";
			break;
		case HUZZA_CON_TYPE_LOCAL:
			sCon_type = "LOCAL";
			break;
		case HUZZA_CON_TYPE_P2P:
			sCon_type = "P2P";
			break;
		case HUZZA_CON_TYPE_RELAY:
			sCon_type = "RELAY";
			break;
		default:
			Log.e(TAG, "undefined connection type " + con_type + ", this should not be happened");
			sCon_type = "NONE";
			break;
		}
    	return sCon_type;    
    }
 
	public int getConnectedCount(String id) {
		return nativeGetConnectedCount(id);
	}

	/**
	 * Returns whatever nativeSetLogLevel returns for the level's integer value.
	 */
	public int setLogLevel(LogLevel logLevel) {
		return nativeSetLogLevel(logLevel.getValue());
	}

	/**
	 * Uses the telephony device id or, if that is null, the Wi-Fi MAC address with its colons
	 * removed; for example, "00:11:22:33:44:55" becomes "001122334455". The package name is the
	 * app id, and the string overload checks both values.
	 */
	public void setMobileInfo(Context context) {
		if (context == null) {
			Log.e(TAG, "setMobileInfo: context should not be null");
			return;
		}
		try {
			// Try to get device id and application package name
			final TelephonyManager tm = (TelephonyManager)context.getSystemService(
					Context.TELEPHONY_SERVICE);
			// Needs the READ_PHONE_STATE permission; without it this throws SecurityException,
			// which the catch below logs. Other exceptions are not caught.
			String deviceId = tm.getDeviceId();
			// If telephony device id is not available, use MAC address as device id
			if (deviceId == null) {					
				WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInf = wifiMan.getConnectionInfo();
				deviceId = wifiInf.getMacAddress().replaceAll(":", "");
			}					

			final String appId = context.getPackageName();

			// Result message
			Log.i(TAG, "DEVICE ID: " + deviceId + " (IMEI)");
			Log.i(TAG, "APP ID: " + appId + " (App Package Name)");

			// Set mobile info
			setMobileInfo(deviceId, appId);
		} catch (SecurityException e) {
			Log.e(TAG, "setMobileInfo throw Security Exception:");
			Log.e(TAG, "-------------------------------------------------------------------");
			Log.e(TAG, "Please ensure to add Permission 'READ_PHONE_STATE' to AndroidManifest.xml");
			Log.w(TAG, e.getMessage());
			Log.e(TAG, "-------------------------------------------------------------------");
		}
	}

	/**
	 * A null or empty value for either argument is logged and the method returns without calling
	 * native code.
	 */
	public void setMobileInfo(String deviceId, String appId) {
		// Validate deviceId and appId
		if ((deviceId == null) || (deviceId.length() == 0)) {
			Log.e(TAG, "setMobileInfo: deviceId should not be null or empty");
			return;
		}		
		if ((appId == null) || (appId.length() == 0)) {
			Log.e(TAG, "setMobileInfo: appId should not be null or empty");
			return;
		}

		nativeSetMobileInfo(deviceId, appId);
	}
	
	/**
	 * Stores both values in HuzzaDefine's fields before handing them to native code.
	 */
	public void setApiKeySecret(String apiKey, String apiSecret) {
		HuzzaDefine.API_KEY = apiKey;
		HuzzaDefine.API_SECRET = apiSecret;
		
		nativeSetApiKeySecret(apiKey, apiSecret);
	}
	
	public void setForwardLayerParas(String pid, int enable) {
        Log.i(TAG, "setForwardLayerParas pid = " + pid +", jitter = " + enable);
		nativeSetForwardLayerPara(pid, enable);
	}

	/**
	 * Stores the URL in HuzzaDefine.DATABASE_SERVER_IP as well as passing it to native code.
	 */
	public void setSMServerURL(String url) {
	    Log.i(TAG, "setSMServerURL url = " + url);
		HuzzaDefine.DATABASE_SERVER_IP = url;
		nativeSetSMServerURL(url);
	}

	public int getFakeRTSPServerPort() {
	    Log.i(TAG, "getFakeRTSPServerPort");
		return nativeGetFakeRTSPServerPort();
	}

	/**
	 * Returns null only when the native result is nativeFail (1); any other result gives the list,
	 * which may be empty.
	 */
	public List<Peer> getPeerList() {
		List<Peer> peerList = new ArrayList<Peer>();
		int result = nativeGetPeerList(peerList);
		if (result == nativeFail) {
			peerList = null;
		}

		return peerList;
	}

	/**
	 * Returns at once; the native login runs later on the worker thread, and its result reaches
	 * the Callback.
	 */
	public void login(String id, String password) {
		Message msg = Message.obtain();
		msg.what = MSG_LOGIN;
		msg.obj = new String[] {id, password};
		mHandler.sendMessage(msg);
	}
	/**
	 * The three strings are packed in the order that the MSG_LOGIN2 case unpacks them.
	 */
	public void login2(String name, String token, String cid) {
		Message msg = Message.obtain();
		msg.what = MSG_LOGIN2;
		msg.obj = new String[] {name, token, cid};
		mHandler.sendMessage(msg);
	}

	public void LiteLogin(String id, String password) {
		Message msg = Message.obtain();
		msg.what = MSG_LITE_LOGIN;
		msg.obj = new String[] {id, password};
		mHandler.sendMessage(msg);
	}	
	public void DeviceLogin(String id, String password) {
		Message msg = Message.obtain();
		msg.what = MSG_DEVICE_LOGIN;
		msg.obj = new String[] {id, password};
		mHandler.sendMessage(msg);
	}

	/**
	 * Uses a component count of 1 and connection type 0.
	 */
	public void connect(String id) {
		connect(id, DEFAULT_COMPONENT_COUNT, DEFAULT_CONNECTION_TYPE);
	}

	/**
	 * componentCount and connectionType travel in arg1 and arg2, so no wrapper object is needed.
	 */
	public void connect(String id, int componentCount, int connectionType) {
		Message msg = Message.obtain();
		msg.what = MSG_CONNECT;
		msg.obj = id;
		msg.arg1 = componentCount;
		msg.arg2 = connectionType;
		mHandler.sendMessage(msg);
	}

	public void connectIPCam(String id) {
		Message msg = Message.obtain();
		msg.what = MSG_CONNECT_IPCAM;
		msg.obj = id;
		mHandler.sendMessage(msg);
	}	
	/**
	 * The result arrives asynchronously as onDisconnectSuccess or onDisconnectFailure from the
	 * worker thread.
	 */
	public void disconnect(String id) {
		Message msg = Message.obtain();
		msg.what = MSG_DISCONNECT;
		msg.obj = id;
		mHandler.sendMessage(msg);
	}

	 /**
	  * These two-argument forms use component id 1.
	  */
	 public void sendData(String id, byte[] data) {
	 sendData(id, DEFAULT_COMPONENT_ID, data); 
	 }
	 public void sendRData(String id, byte[] data) {
		 sendRData(id, DEFAULT_COMPONENT_ID, data); 
		 }
	 /**
	  * The component id is passed on only to be stored; the MSG_SEND_BEE_DATA case never reads it.
	  */
	 public void sendBeeData(String id, byte[] data) {
		 sendBeeData(id, DEFAULT_COMPONENT_ID, data); 
		 }
     /**
      * The array is stored by reference, so changes the caller makes before the worker thread
      * sends it are seen by native code.
      */
     public void sendData(String id, int componentId, byte[] data) {
	 Message msg = Message.obtain();
	 msg.what = MSG_SEND_DATA;
	 msg.obj = new SendDataTask(id, componentId, data);
	 mHandler.sendMessage(msg);
	 }

		/**
		 * Only this send method rejects a null or empty peer id before posting; the check runs on
		 * the caller's thread.
		 */
		public void sendRData(String id, int componentId, byte[] data) {

			if (id == null || id.equals("")) {
				Log.e(TAG, "peerId should not be null or empty");
				return;
			}
			Message msg = Message.obtain();
			msg.what = MSG_SEND_R_DATA;
			msg.obj = new SendDataTask(id, componentId, data);
			mHandler.sendMessage(msg);
		}
	    public void sendBeeData(String id, int componentId, byte[] data) {
		 Message msg = Message.obtain();
		 msg.what = MSG_SEND_BEE_DATA;
		 msg.obj = new SendDataTask(id, componentId, data);
		 mHandler.sendMessage(msg);
		}	
		
	/**
	 * While mqttConnected is false, the payload goes through sendData on component 1 instead of
	 * the push path.
	 */
	public void pushMessage(String id, byte[] data) {
		//If mqtt not connected, use SendData Instead.
		if(mqttConnected != true) {
			sendData(id, data);
			return;
		}
		
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_KEY_PEER_ID, id);
		bundle.putByteArray(BUNDLE_KEY_DATA, data);

		Message msg = Message.obtain();
		msg.what = MSG_PUSH_MESSAGE;		
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}	
	public void SendMessageToP2P(String id, byte[] data) {
		Bundle bundle = new Bundle();
		bundle.putString(BUNDLE_KEY_PEER_ID, id);
		bundle.putByteArray(BUNDLE_KEY_DATA, data);

		Message msg = Message.obtain();
		msg.what = MSG_SEND_TO_P2P;		
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * The flag is cleared here on the caller's thread, so pushMessage calls made after logout()
	 * use sendData even before the native logout has run.
	 */
	public void logout() {
		mqttConnected = false;
		
		Message msg = Message.obtain();
		msg.what = MSG_LOGOUT;
		mHandler.sendMessage(msg);
	}

	public void destroy() {
		Message msg = Message.obtain();
		msg.what = MSG_DESTROY;
		mHandler.sendMessage(msg);
	}
	
	//Native data call back
	private int nativeDataCallback(String id, int componentId, byte[] data, int size){
		mCallback.onDataReceived(id, componentId, data, size);
		return 0;
	}

	    //Native message call back
	    private int nativeMessageCallback(String id, byte[] data, int size){
	    mCallback.onMessageReceived(id, data, size);
	    
	        return 0;
	    }
	    
	    /**
	     * Called from native code and forwarded to onSendMessageOut unchanged; it always returns
	     * 0.
	     */
	    private int nativeSendMesgOutCallback(String id, byte[] data, int size){
	    	mCallback.onSendMessageOut(id, data, size);
	    	
	        return 0;
	    }
	    
	// Native status call back
	private int nativeStatusCallback(String id, int componentId, int status){
		Log.i(TAG, "Status from: " + id +", status:" + status+ ", cid:" + componentId);

		switch(status) {
		// Local and P2P success both become onConnectSuccess; getConnectionType tells the two
		// apart afterwards.
		case HUZZA_LOCAL_CON_SUCCESS:
			mCallback.onConnectSuccess(id);
			break;
		case HUZZA_LOCAL_CON_FAILURE:
			mCallback.onConnectFailure(id, ERR_MSG_HUZZA_LOCAL_CON_FAILURE);
			break;
		case HUZZA_LOCAL_CON_DISCONNECT:
			mCallback.onDisconnected(id);
			break;
		case HUZZA_P2P_CON_SUCCESS:
			mCallback.onConnectSuccess(id);
			break;				
		case HUZZA_P2P_CON_FAILURE:
			mCallback.onConnectFailure(id, ERR_MSG_HUZZA_P2P_CON_FAILURE);
			break;
		// A version mismatch on either side of the connection counts as a connect failure, each
		// with its own message.
		case HUZZA_P2P_CALLER_VERSION_MISMATCH:
			mCallback.onConnectFailure(id, ERR_MSG_HUZZA_P2P_CALLER_VERSION_MISMATCH);
			break;
		case HUZZA_P2P_CALLEE_VERSION_MISMATCH:
			mCallback.onConnectFailure(id, ERR_MSG_HUZZA_P2P_CALLEE_VERSION_MISMATCH);
			break;	
		case HUZZA_P2P_CON_DISCONNECT:
			mCallback.onDisconnected(id);
			break;			
		case HUZZA_SM_LOGIN_SUCCESS:
			// The token is fetched from native code at the moment of the event and may be null if
			// native code returns an empty string.
			mCallback.onLoginSuccess(id, getToken());
			break;
		case HUZZA_SM_LOGIN_FAILURE:
			mCallback.onLoginFailure(id, ERR_MSG_HUZZA_SM_LOGIN_FAILURE);
			break;
		case HUZZA_SM_ID_PW_FAILURE:
			mCallback.onLoginFailure(id, ERR_MSG_HUZZA_SM_ID_PW_FAILURE);
			break;
		case HUZZA_SM_DB_FAILURE:
			mCallback.onLoginFailure(id, ERR_MSG_HUZZA_SM_DB_FAILURE);
			break;
		case HUZZA_SM_INTERNAL_FAILURE:
			mCallback.onLoginFailure(id, ERR_MSG_HUZZA_SM_INTERNAL_FAILURE);
			break;									
		case HUZZA_CVR_READY:
			mCallback.onCVRReady(id);
			break;			
		case HUZZA_CVR_CLOSE:
			mCallback.onCVRClose(id);
			break;
		case HUZZA_MQTT_CONNECT:
			// The flag is set only after the callback returns, so a pushMessage made inside
			// onMQTTConnected(true) still takes the sendData path.
			mCallback.onMQTTConnected(true);
			mqttConnected = true;
			break;	
		// This case reports the drop and clears mqttConnected, so pushMessage falls back to
		// sendData.
		case HUZZA_MQTT_DISCONNECT:
			mCallback.onMQTTConnected(false);
			// Cleared after the callback returns, so a pushMessage made inside
			// onMQTTConnected(false) still takes the push path.
			mqttConnected = false;
			break;	
							
		}
		return 0;
	}
	
	/**
	 * Called from native code and forwarded to onSMMessageReceived unchanged; it always returns 0.
	 */
	private int nativeSMCallback(String id, byte[] data, int size){
		mCallback.onSMMessageReceived(id, data, size);
    	return 0;
	}
}
