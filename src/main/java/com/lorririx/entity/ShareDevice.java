/*
 * Extends HuzzaDevice with sharing details: a public gid and public_name, plus a publish time, PIN
 * and expiry kept as strings behind getters and setters. The constructor passes every argument
 * straight to the HuzzaDevice constructor and leaves the five added fields null until they are
 * set.
 */
package com.lorririx.entity;

import com.elvefen.huzza.data.HuzzaDevice;

public class ShareDevice extends HuzzaDevice {
	public String gid;// sharelist请忽略
	public String public_name;
	private String public_time;
	private String pin;
	private String expiry;

	public String getPublic_time() {
		return public_time;
	}

	public void setPublic_time(String public_time) {
		this.public_time = public_time;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public ShareDevice(String peerId, String mac, int level, String status,
			String time, String type, String name, String owner_id,
			String owner_email, boolean isOwner) {
		super(peerId, mac, level, status, time, type, name, owner_id,
				owner_email, isOwner);
	}
}
