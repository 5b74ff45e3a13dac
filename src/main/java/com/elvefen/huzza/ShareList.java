/*
 * Serializable holder of one shared entry's gid, uid and status, all strings.
 */
package com.elvefen.huzza;

import java.io.Serializable;

/**
 * One entry of share_info.share_list in the get_share_info reply (see GetShareInfo).
 */
public class ShareList implements Serializable {
	public String gid;
	public String uid;
	public String status;
}
