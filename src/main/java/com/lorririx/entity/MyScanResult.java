/*
 * Mutable public fields for one scan entry: SSID, capabilities, IP address and level.
 */
package com.lorririx.entity;

public class MyScanResult {

	public String SSID;

	public String capabilities;

	public String ipAddress;

	public int level;

}
