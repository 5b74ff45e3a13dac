/*
 * Extends the library's HuzzaDevice with a public profile value, passing the other ten constructor
 * arguments unchanged to the parent constructor.
 */
package com.lorririx.magiceye.huzza.entity;

import com.elvefen.huzza.DeviceList;
import com.elvefen.huzza.data.HuzzaDevice;

public class StormHuzzaDevice extends HuzzaDevice {

	public DeviceList.profile_value profile;

	public StormHuzzaDevice(String gid, String mac, int level, String status, String time, String type, String name, String owner_id, String owner_email, boolean isOwner, DeviceList.profile_value profile) {
		super(gid, mac, level, status, time, type, name, owner_id, owner_email, isOwner);
		this.profile = profile;
	}

}
