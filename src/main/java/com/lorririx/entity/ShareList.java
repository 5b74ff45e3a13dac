/*
 * Read-only holder of one share entry's gid, uid and status strings.
 */
package com.lorririx.entity;

/**
 * 分享信息中的一项（share_list）
 */
public class ShareList {

	private String gid;
	private String uid;
	private String status;

	public String getGid() {
		return gid;
	}

	public String getUid() {
		return uid;
	}

	public String getStatus() {
		return status;
	}
}
