/*
 * Response holder with an int error code, error text, an action and a list of strings, all printed
 * by toString.
 */
package com.lorririx.entity;

import java.util.List;

public class SplashEntity {

	public int errCode;
	public String errInfo;
	public String action;
	public List<String> data;

	@Override
	public String toString() {
		return "SplashEntity [errCode=" + errCode + ", errInfo=" + errInfo
				+ ", action=" + action + ", data=" + data + "]";
	}

}
