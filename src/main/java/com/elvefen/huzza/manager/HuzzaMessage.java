/*
 * Holds the constants shared by the parser and its callers: integer result codes in Type, matched
 * text in Command and payload holders in Value.
 */
package com.elvefen.huzza.manager;

public class HuzzaMessage {
	/**
	 * Codes are grouped by range: 0x00 events, 0x1x device presence, 0x2x firmware, 0x3x sharing,
	 * 0x40 forced logout, 0x90 to 0x93 and 0x100 for unknown and error kinds; callers compare
	 * against these, so each value must stay distinct.
	 */
	public static class Type {
		public static final int UNKNOWN = 0x90;
		public static final int UNKNOWN_JSON = 0x91;
		public static final int UNKNOWN_TLV = 0x92;
		public static final int UNKNOWN_STRING = 0x93;
		public static final int PARSE_ERROR = 0x100;
		
		public static final int EVENT = 0x00;
		public static final int FW_MISMATCH = 0x20;
		public static final int FW_UPGRADE_SUCCESS = 0x21;
		public static final int FW_UPGRADE_DOWNLOADING = 0x22;
		public static final int FW_UPGRADE_UPGRADING = 0x23;
		public static final int FW_UPGRADE_REBOOTING = 0x24;
		public static final int FW_UPGRADE_FAILURE = 0x25;
		
		public static final int SHARE_DISABLE = 0x31;
		public static final int SHARE_ENABLE = 0x30;
		public static final int SHARE_ON = 0x32;
		public static final int SHARE_OFF = 0x33;
		
		public static final int DEVICE_ONLINE = 0x10;
		public static final int DEVICE_OFFLINE = 0x11;
		public static final int DEVICE_ADD = 0x12;
		public static final int FORCE_LOGOUT = 0x40;
	}
	
	/**
	 * The share strings are compared whole against a server message's cmd, while Event and the two
	 * firmware command strings are searched for inside a command's cmd, and the five status
	 * strings inside its val.
	 */
	public static class Command {
		public static final String CMD_SHARE_DISABLE = "disable";
		public static final String CMD_SHARE_ENABLE = "enable";
		public static final String CMD_SHARE_ON = "shared-on";
		public static final String CMD_SHARE_OFF = "shared-off";
		
		public static final String Event = "event";
		public static final String FW_mismatch_cmd = "firmware_mismatch";
		public static final String FW_upgrade_cmd = "upgrade_firmware";
		public static final String FW_upgrade_success = "success";
		public static final String FW_upgrade_downloading = "downloading";
		public static final String FW_upgrade_upgrading = "upgrading";
		public static final String FW_upgrade_rebooting = "rebooting";
		public static final String FW_upgrade_failure = "failure";
		
	}
	
	public static class Value {
		/**
		 * Payload of an EVENT result, carrying the command's val text unchanged.
		 */
		public static class Event {
			public String message;
			public Event(String message) {
				this.message = message;
			}
		}
	}
}
