/*
 * Mutable holder of the logged-in account: identity and contact fields, the modou balances,
 * session values and a login flag. Several fields (username, email, recharge_modou, gift_modou,
 * bfcsid, st, ssottl, ssostatus) have setters but no getter in this class.
 */
package com.lorririx.entity;

/**
 * 登录用户的账户信息
 */
public class MagicEyeUser {

	private String uid;
	private String username;
	private String mobile;
	private String email;
	private String nikename;
	private String recharge_modou;
	private String gift_modou;
	private String bfcsid;
	private String st;
	/**
	 * ssottl is the only numeric session field; it is stored as given, with no unit applied here.
	 */
	private int ssottl;
	private String ssostatus;
	private String logourl;
	/**
	 * Defaults to false until setLogin is called.
	 */
	private boolean login;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNikename() {
		return nikename;
	}

	public void setNikename(String nikename) {
		this.nikename = nikename;
	}

	public void setRecharge_modou(String recharge_modou) {
		this.recharge_modou = recharge_modou;
	}

	public void setGift_modou(String gift_modou) {
		this.gift_modou = gift_modou;
	}

	public void setBfcsid(String bfcsid) {
		this.bfcsid = bfcsid;
	}

	public void setSt(String st) {
		this.st = st;
	}

	public void setSsottl(int ssottl) {
		this.ssottl = ssottl;
	}

	public void setSsostatus(String ssostatus) {
		this.ssostatus = ssostatus;
	}

	public String getLogourl() {
		return logourl;
	}

	public void setLogourl(String logourl) {
		this.logourl = logourl;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}
}
