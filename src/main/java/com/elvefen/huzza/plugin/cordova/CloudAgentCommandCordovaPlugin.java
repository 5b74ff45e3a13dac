/*
 * Exposes CloudAgentCommand to JavaScript through Cordova. execute matches the action name
 * case-insensitively against build and parse, runs the work on the Cordova thread pool and reports
 * back through the CallbackContext. build reads ten positional arguments, encodes them with
 * CloudAgentCommand.builder and returns the bytes as a JSON array of signed numbers. parse takes
 * such an array, decodes it with CloudAgentCommand.parser and returns a JSON array of command
 * objects. Errors raised inside the background tasks are logged and passed to
 * callbackContext.error.
 */
package com.elvefen.huzza.plugin.cordova;

import android.util.Log;

import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.elvefen.huzza.utility.TLV;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an Cordova plugin for the building and parsing of cloudAgent command
 */
public class CloudAgentCommandCordovaPlugin extends CordovaPlugin {

	private static final String TAG = "CloudAgentCommandPlugin";

	private static final String BUILD = "build";
	private static final String PARSE = "parse";

	/**
	 * Template for one parsed command. The %s slots receive text already quoted by toJsonString,
	 * or the bare word null, and the single-quoted keys rely on org.json accepting single-quoted
	 * strings when the JSONArray is parsed.
	 */
	private static final String COMMAND_JSON_FORMAT = "{'cmdType':%d,'classes':%d,'cmd':%s,'val':%s,'pid':%s,'time':%s,'user':%s,'nonce':%s,'serial':%s,'code':%d}";
	// Debug flag for this class
	private static final boolean DEBUG = true;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		Log.d(TAG, "execute: " + action);
		if (action.equalsIgnoreCase(BUILD)) {
			// Arguments are read in the same order as builder's parameters; a JSON null for a
			// string argument is passed to builder as null.
			final int cmdType = args.getInt(0);
			final int clss = args.getInt(1);
			final String cmd = args.isNull(2) ? null : args.getString(2);
			final String val = args.isNull(3) ? null : args.getString(3);
			final String pid = args.isNull(4) ? null : args.getString(4);
			final String time = args.isNull(5) ? null : args.getString(5);
			final String user = args.isNull(6) ? null : args.getString(6);
			final String nonce = args.isNull(7) ? null : args.getString(7);
			final String serial = args.isNull(8) ? null : args.getString(8);
			// getInt at indexes 0, 1 and 9 throws JSONException for a missing or non-numeric
			// entry, which leaves execute before anything is queued. Passing -1 makes builder omit
			// that field.
			final int code = args.getInt(9);

			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					byte[] returnValueByteArray = CloudAgentCommand.builder(
							cmdType, clss, cmd, val, pid, time, user, nonce,
							serial, code);
					// Java bytes are signed, so each byte is written as a number from -128 to 127;
					// for example, 0xFF appears as -1. An empty result gives "[]".
					StringBuffer valueByteStringBuffer = new StringBuffer("[");
					for (int i = 0; i < returnValueByteArray.length; i++) {
						valueByteStringBuffer
								.append(returnValueByteArray[i]);
						if (i != (returnValueByteArray.length - 1)) {
							valueByteStringBuffer.append(",");
						}
					}
					valueByteStringBuffer.append("]");
					try {
						callbackContext.success(new JSONArray(
								valueByteStringBuffer.toString()));
					} catch (JSONException e) {
						Log.e(TAG, "CloudAgent Command " + BUILD
								+ " Failure, " + e.getMessage());
						callbackContext.error(e.getMessage());
					}
				}
			});

			// Returning true only says the action was accepted. The result arrives later through
			// callbackContext from the pool thread.
			return true;

		} else if (action.equalsIgnoreCase(PARSE)) {
			cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {

					try {
						byte[] inputDataArray = new byte[args.length()];
						for (int i = 0; i < inputDataArray.length; i++) {
							// The cast keeps only the low 8 bits of each number, so 255 and -1
							// both become 0xFF, matching the signed form that build returns.
							inputDataArray[i] = (byte) args.getInt(i);
						}
						StringBuffer returnValueBufer = new StringBuffer("[");
						List<CloudAgentCommand> cloudAgentCommandList = CloudAgentCommand.parser(inputDataArray);
						CloudAgentCommand cloudAgentCommand;
						// Commands are joined with commas, giving for example [{...},{...}], or []
						// when parser finds no PREFIX entry.
						for (int i = 0; i < cloudAgentCommandList.size(); i++) {
							cloudAgentCommand = cloudAgentCommandList.get(i);
							returnValueBufer
									.append(String.format(COMMAND_JSON_FORMAT,
											cloudAgentCommand.cmdType,
											cloudAgentCommand.classes,
											toJsonString(cloudAgentCommand.cmd),
											toJsonString(cloudAgentCommand.val),
											toJsonString(cloudAgentCommand.pid),
											toJsonString(cloudAgentCommand.time),
											toJsonString(cloudAgentCommand.user),
											toJsonString(cloudAgentCommand.nonce),
											toJsonString(cloudAgentCommand.serial),
											cloudAgentCommand.code));
							if (i != cloudAgentCommandList.size() - 1) {
								returnValueBufer.append(",");
							}
						}
						returnValueBufer.append("]");

						callbackContext.success(new JSONArray(returnValueBufer
								.toString()));
					} catch (TLV.TlvException e) {
						Log.e(TAG, "CloudAgent Command " + PARSE
								+ " Failure, " + e.getMessage());
						callbackContext.error(e.getMessage());
					} catch (JSONException e) {
						Log.e(TAG, "CloudAgent Command " + PARSE
								+ " Failure, " + e.getMessage());
						callbackContext.error(e.getMessage());
					}
				}
			});
			return true;
		}
		// Unrecognised actions return false without touching callbackContext.
		return false;
	}

	/**
	 * Helper method to place strings correctly in the json string. It also
	 * handle null content for value.
	 * 
	 * @param str
	 *            the content to be placed.
	 * 
	 */
	private final String toJsonString(String str) {
		// Quote and escape so quotes or backslashes in the content keep the JSON valid
		return str == null ? "null" : JSONObject.quote(str);
	}
}
