/*
 * Turns cloud-agent commands and raw server-message bytes into typed results whose type field
 * holds a HuzzaMessage.Type code. parseMessage looks only at the command's numeric class, its cmd
 * text and its val text. parseSMMessage decodes the bytes as UTF-8 JSON, picks a type from cmd
 * and, for six of its eight commands, parses val a second time to get a uid. Both methods return
 * null when nothing matches and keep no state between calls, so one instance can serve any number
 * of messages.
 */
package com.elvefen.huzza.manager;

import android.util.Log;

import com.elvefen.huzza.manager.HuzzaMessage.Command;
import com.elvefen.huzza.manager.HuzzaMessage.Type;
import com.elvefen.huzza.manager.HuzzaMessage.Value;
import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

public class HuzzaDefaultParser implements HuzzaMessageParser {
	private static final String TAG = "HuzzaMessageParser";
	
	/**
	 * Gson fills these fields by name from the JSON keys, so renaming a field changes which key is
	 * read.
	 */
	private class SeverInfo {
		String cmd_type;
		String cmd;
		String val;
	}
	
	private class Val{
		String uid;
	}
	
	@Override
	public MessageResult parseMessage(CloudAgentCommand command) {
		MessageResult result = null;
		
		// The class number and a substring match on cmd must both hold, so any cmd containing the
		// text counts, not only an exact one.
		if (command.classes == 10 && command.cmd.contains(Command.Event)) {
			result = new MessageResult(Type.EVENT, 
					new Value.Event(command.val));
		} else if (command.classes == 15 && command.cmd.contains(Command.FW_mismatch_cmd)) {
			result = new MessageResult(Type.FW_MISMATCH, null);
		} else if (command.classes == 15 && command.cmd.contains(Command.FW_upgrade_cmd)) {
            // Status words are tried in this order and the first one found inside val wins, so a
            // val of "downloading failure" gives FW_UPGRADE_DOWNLOADING; if none is found, result
            // stays null.
            if (command.val.contains(Command.FW_upgrade_success)) {
            	result = new MessageResult(Type.FW_UPGRADE_SUCCESS, null);
            } else if (command.val.contains(Command.FW_upgrade_downloading)) {
            	result = new MessageResult(Type.FW_UPGRADE_DOWNLOADING, null);
            } else if (command.val.contains(Command.FW_upgrade_upgrading)) {
            	result = new MessageResult(Type.FW_UPGRADE_UPGRADING, null);
            } else if (command.val.contains(Command.FW_upgrade_rebooting)) {
            	result = new MessageResult(Type.FW_UPGRADE_REBOOTING, null);
            } else if (command.val.contains(Command.FW_upgrade_failure)) {
            	result = new MessageResult(Type.FW_UPGRADE_FAILURE, null);
            }
		} else {
			result = null;
		}
		
		return result;
	}

	@Override
	public SMMessageResult parseSMMessage(byte[] data) {
		String s = null;
		try {
			s = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		
		Log.e(TAG ,"SM message = "+s);
		
		try {
			Gson gson = new Gson();
			SeverInfo server_info = gson.fromJson(s, SeverInfo.class);
			
			// Malformed JSON or a missing cmd or val throws here, lands in the catch blocks below
			// and falls through to the raw-JSON check.
			if (server_info.cmd.equals("online")) {
				// val holds JSON inside a string, so it is parsed again to reach the uid, which
				// becomes the peer id.
				Val val = gson.fromJson(server_info.val, Val.class);
				return new SMMessageResult(Type.DEVICE_ONLINE, val.uid, null);
			}
			else if(server_info.cmd.equals("offline")) {
				Val val = gson.fromJson(server_info.val, Val.class);
				return new SMMessageResult(HuzzaMessage.Type.DEVICE_OFFLINE, val.uid, null);
			}
			else if(server_info.cmd.equals("add")) {
				// For add, the whole val string becomes the peer id with no second parse.
				return new SMMessageResult(Type.DEVICE_ADD, server_info.val, null);
			}
			else if(server_info.cmd.equals("logout")) {
				// logout carries no uid, so the fixed peer id "system" is used.
				return new SMMessageResult(Type.FORCE_LOGOUT, "system", null);
			}
			else if(server_info.cmd.equals(Command.CMD_SHARE_DISABLE)) {
				Val val = gson.fromJson(server_info.val, Val.class);
				return new SMMessageResult(Type.SHARE_DISABLE, val.uid, null);
			}
			else if(server_info.cmd.equals(Command.CMD_SHARE_ENABLE)) {
				Val val = gson.fromJson(server_info.val, Val.class);
				return new SMMessageResult(Type.SHARE_ENABLE, val.uid, null);
			}
			else if(server_info.cmd.equals(Command.CMD_SHARE_ON)) {
				Val val = gson.fromJson(server_info.val, Val.class);
				return new SMMessageResult(Type.SHARE_ON, val.uid, null);
			}
			else if(server_info.cmd.equals(Command.CMD_SHARE_OFF)) {
				Val val = gson.fromJson(server_info.val, Val.class);
				return new SMMessageResult(Type.SHARE_OFF, val.uid, null);
			}
		} catch (JsonSyntaxException e) {
			Log.e(TAG,"JsonSyntaxException: SM message is not server nofitication");
			e.printStackTrace();
		} catch ( Exception e) {
			Log.e(TAG, "Exception: SM message is not server nofitication");
			e.printStackTrace();
		}
		
		// Reached when no command matched or parsing failed; the whole text is returned in object,
		// so {"k":"v"} gives UNKNOWN_JSON while {"k":1} ends in 1} and gives null.
		if (s.startsWith("{\"") && s.endsWith("\"}")) {
			return new SMMessageResult(Type.UNKNOWN_JSON, null, s);
		}
		
		return null;
	}
	
}
