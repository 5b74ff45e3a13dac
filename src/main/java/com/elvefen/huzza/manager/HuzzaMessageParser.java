/*
 * Declares the two parse entry points and the result holders they return; a null return means the
 * input was not recognised.
 */
package com.elvefen.huzza.manager;

import com.elvefen.huzza.plugin.CloudAgentCommand;

public interface HuzzaMessageParser {
	static class MessageResult {
		public int type;
		public Object object;
		public MessageResult(int type, Object object) {
			this.type = type;
			this.object = object;
		}
	}
	
	/**
	 * Adds peerId, taken from the message's uid or val, "system" for logout, or null for raw JSON
	 * results.
	 */
	static class SMMessageResult {
		public int type;
		public Object object;
		public String peerId;
		public SMMessageResult(int type, String peerId, Object object) {
			this.type = type;
			this.peerId = peerId;
			this.object = object;
		}
	}
	
	MessageResult parseMessage(CloudAgentCommand message);
	SMMessageResult parseSMMessage(byte[] dataBuff);
}
