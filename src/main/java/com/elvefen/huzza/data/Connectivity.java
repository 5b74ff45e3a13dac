/*
 * Link kinds a device can have, and the states each link passes through.
 */
package com.elvefen.huzza.data;

public class Connectivity {
	public enum Type {
		P2P, CVR
	}
	public enum Status {
		DISCONNECTED, WAIT_MQTT, CONNECTING, CONNECTED
	}
}
