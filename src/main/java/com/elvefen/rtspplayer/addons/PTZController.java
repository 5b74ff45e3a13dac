/*
 * Sends camera pan, tilt and zoom requests to a peer as TLV commands and allows only one request
 * in flight. Each send stores the JSON string it built, sends it and starts a 2000 ms timer. The
 * request is finished when response() receives an equal string or the timer fires. Until then,
 * further sends are logged and dropped.
 */
package com.elvefen.rtspplayer.addons;

import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.elvefen.rtspplayer.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PTZController {
	public static final int ACTION_TYPE_HOME_PTZ = 0;
	public static final int ACTION_TYPE_HOME_PT = 1;
	public static final int ACTION_TYPE_HOME_Z = 2;
	public static final int ACTION_TYPE_PAN = 3;
	public static final int ACTION_TYPE_TILT = 4;
	public static final int ACTION_TYPE_ZOOM = 5;

	private static String LOG_TAG = "RtspPlayer-PTZController";

	/**
	 * Null means no request is waiting; response() matches echoed values against this exact
	 * string.
	 */
	private String mOutgoingCommandVal;
	private Timer mResponseTimer;
	private String mGid;

	public PTZController(String gid) {
		mGid = gid;
	}

	public void send(int action_type) {
		if (mOutgoingCommandVal == null) {
			String val;
			if (action_type == ACTION_TYPE_HOME_PTZ) {
				val = "{\"pan\":\"0\", \"tilt\":\"0\", \"zoom\":\"1\"}";
			} else if (action_type == ACTION_TYPE_HOME_PT) {
				val = "{\"pan\":\"0\", \"tilt\":\"0\"}";
			} else if (action_type == ACTION_TYPE_HOME_Z) {
				val = "{\"zoom\":\"1\"}";
			} else {
				// Action types other than the three home presets are ignored without logging.
				return;
			}

			sendPTZcommand(val);
		} else {
			Log.w(LOG_TAG,
					"previous response is not received yet");
		}
	}

	public void send(int action_type, int value) {
		if (mOutgoingCommandVal == null) {
			String val;
			if (action_type == ACTION_TYPE_PAN) {
				// For example, send(ACTION_TYPE_PAN, 10) sends {"rpan":"10"}.
				val = "{\"rpan\":\"" + value + "\"}";
			} else if (action_type == ACTION_TYPE_TILT) {
				val = "{\"rtilt\":\"" + value + "\"}";
			} else if (action_type == ACTION_TYPE_ZOOM) {
				val = "{\"zoom\":\"" + value + "\"}";
			} else {
				return;
			}

			sendPTZcommand(val);
		} else {
			Log.w(LOG_TAG,
					"previous response is not received yet");
		}
	}

	public void send(int action_type_pan, int value_pan, int action_type_tilt, int value_tilt) {
		if (mOutgoingCommandVal == null) {
			// The arguments must be given in pan-then-tilt order; anything else is ignored.
			if (action_type_pan != ACTION_TYPE_PAN || action_type_tilt != ACTION_TYPE_TILT) {
				return;
			}

			String val = "{\"rpan\":\"" + value_pan + "\", \"rtilt\":\"" + value_tilt + "\"}";
			
			sendPTZcommand(val);
		} else {
			Log.w(LOG_TAG,
					"previous response is not received yet");
		}
	}

	public synchronized void response(String val) {
		Log.d(LOG_TAG, "response val = " + val);
		// Responses that differ from the pending string, or that arrive with none pending, are
		// ignored, so a late reply after a timeout changes nothing.
		if (val == null || mOutgoingCommandVal == null
				|| !val.equals(mOutgoingCommandVal)) {
			return;
		}

		// success, cancel response-timeout timer
		if (mResponseTimer != null) {
			// Cancelling keeps this timer from later clearing a newer request sent after this one.
			mResponseTimer.cancel();
			mResponseTimer.purge();
			mResponseTimer = null;
		}

		// clear stored command
		mOutgoingCommandVal = null;
	}

	private synchronized void responseTimeout() {
		// clear stored command
		mOutgoingCommandVal = null;
	}

	private void sendPTZcommand(String val) {
		// store command
		mOutgoingCommandVal = val;

		// send PTZ command
		byte[] TLVcommand = CloudAgentCommand.builder(TLV_CMD_TYPE_APP,
				TLV_CLASSES_PTZ, TLV_CMD_SET, val, null, null, null, null,
				null, 0);
		EasyHuzzaManager.sendData(mGid, TLVcommand);
		Log.d(LOG_TAG, "send val = " + val);

		// start response-timeout timer
		mResponseTimer = new Timer("ResponseTimer");
		mResponseTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				responseTimeout();
			}
		}, RESPONSE_TIMEOUT);
	}

	private static final int TLV_CMD_TYPE_APP = 0x33;
	private static final int TLV_CLASSES_PTZ = 1;
	private static final String TLV_CMD_SET = "set";
	private static final int RESPONSE_TIMEOUT = 2000;
}
