/*
 * Update response holder with an error code, error text, an action and a list of Data entries.
 * Each Data entry gives an APK path, a force-install int, a float version and a message. Data is
 * an inner, non-static class.
 */
package com.lorririx.entity;

import java.util.List;

public class UpdateApk {
	public int errCode;
	public String errInfo;
	public String action;
	public List<Data> data;

	@Override
	public String toString() {
		return "UpdateApk [errCode=" + errCode + ", errInfo=" + errInfo
				+ ", action=" + action + ", data=" + data + "]";
	}

	public class Data {
		public String apkPath;
		public int forceInstall;
		public float version;
		public String versionMessage;

		@Override
		public String toString() {
			return "data [apkPath=" + apkPath + ", forceInstall="
					+ forceInstall + ", version=" + version
					+ ", versionMessage=" + versionMessage + "]";
		}

	}
}
