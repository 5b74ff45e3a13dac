/*
 * Holds a device status snapshot: Wi-Fi MAC, an app id, SD card space figures, battery levels,
 * Wi-Fi mode, IP settings and firmware version, as private fields with getters, setters and a
 * toString. It extends Time, so it also carries whatever Time holds, though toString prints only
 * the fields declared here. Setters store values without checks.
 */
package com.lorririx.entity;

public class SystemInfo extends Time {
	/* wifi本机MAC */
	private String wifi_mac;
	/* 手机APP的唯一id */
	private String device_id;
	/* SD卡视频存储空间，单位为M */
	private int sd_storage_video;
	/* SD卡快照存储空间，单位为M */
	private int sd_storage_snapshot;
	/* SD卡总空间，单位为M */
	private int sd_storage_total;
	/* SD卡空闲空间，单位为M */
	private int sd_storage_free;
	/* 当前电池电量,单位 % */
	private int battery_usage;
	/* 电池电量阈值，低于这个数值会自动关机，单位 % */
	private int battery_threshold;
	/* WiFi模式 */
	private int wifi_mode;
	/* IP地址 */
	private String ip;
	/* 子网掩码 */
	private String netmask;
	/* 网关地址 */
	private String gateway;
	/* 固件版本 */
	private String firmware_ver;

	public String getWifi_mac() {
		return wifi_mac;
	}

	public void setWifi_mac(String wifi_mac) {
		this.wifi_mac = wifi_mac;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	public int getSd_storage_video() {
		return sd_storage_video;
	}

	/**
	 * Video and snapshot space are separate megabyte counts, and nothing ties their sum to
	 * sd_storage_total.
	 */
	public void setSd_storage_video(int sd_storage_video) {
		this.sd_storage_video = sd_storage_video;
	}

	public int getSd_storage_snapshot() {
		return sd_storage_snapshot;
	}

	public void setSd_storage_snapshot(int sd_storage_snapshot) {
		this.sd_storage_snapshot = sd_storage_snapshot;
	}

	public int getSd_storage_total() {
		return sd_storage_total;
	}

	/**
	 * Values are in megabytes; free space is not checked against total, so a free value above the
	 * total is kept.
	 */
	public void setSd_storage_total(int sd_storage_total) {
		this.sd_storage_total = sd_storage_total;
	}

	public int getSd_storage_free() {
		return sd_storage_free;
	}

	public void setSd_storage_free(int sd_storage_free) {
		this.sd_storage_free = sd_storage_free;
	}

	public int getBattery_usage() {
		return battery_usage;
	}

	/**
	 * The percentage is stored as given, and values outside 0 to 100 are not rejected.
	 */
	public void setBattery_usage(int battery_usage) {
		this.battery_usage = battery_usage;
	}

	public int getBattery_threshold() {
		return battery_threshold;
	}

	/**
	 * The threshold is a percentage like battery_usage; no comparison between the two, such as
	 * usage 8 below threshold 10, happens here.
	 */
	public void setBattery_threshold(int battery_threshold) {
		this.battery_threshold = battery_threshold;
	}

	public int getWifi_mode() {
		return wifi_mode;
	}

	/**
	 * The mode is a bare int, and no constants here name its values.
	 */
	public void setWifi_mode(int wifi_mode) {
		this.wifi_mode = wifi_mode;
	}

	public String getIp() {
		return ip;
	}

	/**
	 * IP, netmask and gateway are kept as strings with no format check.
	 */
	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getNetmask() {
		return netmask;
	}

	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getFirmware_ver() {
		return firmware_ver;
	}

	public void setFirmware_ver(String firmware_ver) {
		this.firmware_ver = firmware_ver;
	}

	@Override
	public String toString() {
		return "SystemInfo [wifi_mac=" + wifi_mac + ", device_id=" + device_id
				+ ", sd_storage_video=" + sd_storage_video
				+ ", sd_storage_snapshot=" + sd_storage_snapshot
				+ ", sd_storage_total=" + sd_storage_total
				+ ", sd_storage_free=" + sd_storage_free + ", battery_usage="
				+ battery_usage + ", battery_threshold=" + battery_threshold
				+ ", wifi_mode=" + wifi_mode + ", ip=" + ip + ", netmask="
				+ netmask + ", gateway=" + gateway + ", firmware_ver="
				+ firmware_ver + "]";
	}

}
