/*
 * Holds an AP count, kept as a String, and a list of WtableInfo entries, with getters, setters and
 * a toString. apCount is not checked against the list's size.
 */
package com.lorririx.entity;

import java.util.List;

public class WifiStiteSurvey {
	private String apCount;
	private List<WtableInfo> wtable;

	public String getApCount() {
		return apCount;
	}

	public void setApCount(String apCount) {
		this.apCount = apCount;
	}

	public List<WtableInfo> getWtable() {
		return wtable;
	}

	public void setWtable(List<WtableInfo> wtable) {
		this.wtable = wtable;
	}

	@Override
	public String toString() {
		return "WifiStiteSurvey [apCount=" + apCount + ", wtable=" + wtable
				+ "]";
	}

}
