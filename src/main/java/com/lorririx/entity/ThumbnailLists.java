/*
 * Same shape as GetFile: a count, a base URL string and a list of Records, with getters, setters
 * and a toString. The count is held apart from the list and is not checked against its size.
 */
package com.lorririx.entity;

import java.util.List;

public class ThumbnailLists {
	private int number;
	private String url_base;
	private List<Records> records;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getUrl_base() {
		return url_base;
	}

	public void setUrl_base(String url_base) {
		this.url_base = url_base;
	}

	public List<Records> getRecords() {
		return records;
	}

	public void setRecords(List<Records> records) {
		this.records = records;
	}

	@Override
	public String toString() {
		return "ThumbnailLists [number=" + number + ", url_base=" + url_base
				+ ", records=" + records + "]";
	}

}
