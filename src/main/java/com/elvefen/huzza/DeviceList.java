/*
 * Serializable holder for one device's fields, including sharing, CVR and activity data, with no
 * logic of its own.
 */
package com.elvefen.huzza;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceList implements Serializable
{
	public int FW_upgrade_ST;
	public String gid, name, mac, type, status, time, activity;
	public boolean isOwner, enable_share, PTZ;
	public int share_quota, share_used, level, P2P_ST;
	public String owner_id, owner_email, rtsp_uri;	
	public boolean CVR, CVRReady, P2PReady; 
	/**
	 * Start at -1 rather than Java's default 0 when nothing assigns them.
	 */
	public long cvr_start_time=-1, cvr_end_time=-1;
	public String cvr_contract, error_msg;
	public profile_value profile;
	/**
	 * Created empty, so these lists are not null unless a caller reassigns them.
	 */
	public ArrayList<String> share_products = new ArrayList<String>();
	public ArrayList<String> cvr_products = new ArrayList<String>();
	public ArrayList<String> cvr_products_type = new ArrayList<String>();
	public long activity_start_time=-1, activity_end_time=-1;
	
	/**
	 * A non-static inner class, so serializing it also serializes the enclosing DeviceList.
	 */
	public class profile_value implements Serializable
	{
		public String ssid;
		public String local_ip;
		public String location;
	}
}
