/*
 * Holds one device's identity, ownership and the state of its P2P and CVR links. The manager
 * changes this state in place as connections change. The constructor sets only the identity
 * fields, and every other field starts at its declared default.
 */
package com.elvefen.huzza.data;

import java.util.ArrayList;

public class HuzzaDevice {

	/**
	 * Key by which the manager finds, adds and removes the device; two devices with equal peerId
	 * count as duplicates.
	 */
	public String peerId;
	
	public String mac;
	public int level;
	public String status;
	public String time;

	public String type;
	public String name;
	public String owner_id;
	public String owner_email;
	public boolean isOwner;
	
	public HuzzaDevice(String peerId, String mac, int level, String status, String time, String type, String name, String owner_id, String owner_email, boolean isOwner) {
		this.peerId = peerId;
		this.mac = mac;
		this.level = level;
		this.status = status;
		this.time = time;
		this.type = type;
		this.name = name;
		this.owner_id = owner_id;
		this.owner_email = owner_email;
		this.isOwner = isOwner;
	}
	
	public int FW_upgrade_ST;
	
	public Connectivity.Status p2pStatus = Connectivity.Status.DISCONNECTED;
	public Connectivity.Status cvrStatus = Connectivity.Status.DISCONNECTED;
	
	/**
	 * The manager resets this to -1 on every connect attempt and disconnect, and fills it in from
	 * HuzzaManager once P2P becomes CONNECTED.
	 */
	public int p2pConnectedCount = -1;
	public String p2pConnectionType = "";	// connection type when p2p is connected
	public String p2pErrorMessage = "";		// error message when connect to device fails, or disconnected from device
	
	public boolean CVR = false;
	
	public long cvr_start_time = -1;
	public long cvr_end_time = -1;
	
	public String cvr_contract;
	public ArrayList<String> share_products = new ArrayList<String>();
	public ArrayList<String> cvr_products = new ArrayList<String>();
	public boolean enable_share;
	public int share_quota;
	public int share_used;

	public String activity;
	public long activity_start_time = -1;
	public long activity_end_time = -1;
	
}
