/*
 * Holds a cloud login's uid, pid and token, set one at a time; the class declares no getters.
 */
package com.lorririx.entity;

/**
 * 云端登录用户
 */
public class CloudUser {

	private String uid;
	private String pid;
	private String token;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
