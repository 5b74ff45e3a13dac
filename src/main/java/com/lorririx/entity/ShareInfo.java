/*
 * Holds a list of ShareList entries with a document type and an update time, both strings. The
 * setter stores the caller's list itself, so later changes to that list show through
 * getShare_list.
 */
package com.lorririx.entity;

import java.util.ArrayList;

public class ShareInfo {
	private ArrayList<ShareList> share_list;
	private String doc_type;
	private String update_time;

	public ArrayList<ShareList> getShare_list() {
		return share_list;
	}

	public void setShare_list(ArrayList<ShareList> share_list) {
		this.share_list = share_list;
	}

	public String getDoc_type() {
		return doc_type;
	}

	public void setDoc_type(String doc_type) {
		this.doc_type = doc_type;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

}
