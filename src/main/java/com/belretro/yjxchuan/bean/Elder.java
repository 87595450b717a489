/*
 * Serializable record of one watched elder as seen by the current user. It holds the elder's id
 * and access token, display names, whether this user administers the elder, login account and
 * password, avatar path, the linked Junior entries, and a few sync values (cursor, platform,
 * pcsName, picVersion). Each accessor reads or writes one field with no checks, and toString
 * prints every field, including the nested juniors through Junior.toString.
 */
package com.belretro.yjxchuan.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 代表一个被监护的父母信息
 */
public class Elder implements Serializable {

	/**
	 * Kept fixed so that instances serialized earlier still deserialize; changing it makes Java
	 * reject those streams with InvalidClassException.
	 */
	private static final long serialVersionUID = -6059835131761781285L;
	private String id;
	private String accessToken;
	private String enickname;
	private String juniorCall;
	private boolean isAdmin;// 表示自己是否是这个老人的管理员
	private String accountNumber;
	private String password;
	private String facePath;// 头像
	/**
	 * getJuniors returns this same list and setJuniors stores the caller's list, so edits on
	 * either side are shared with this object; the field is null until set.
	 */
	private ArrayList<Junior> juniors;
	private String cursor;
	private int platform;
	private String pcsName;
	private int picVersion;

	public String getCursor() {
		return cursor;
	}

	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEnickname() {
		return enickname;
	}

	public void setEnickname(String enickname) {
		this.enickname = enickname;
	}

	public String getJuniorCall() {
		return juniorCall;
	}

	public void setJuniorCall(String juniorCall) {
		this.juniorCall = juniorCall;
	}

	/**
	 * The boolean field is named isAdmin, so the bean-style accessors are isAdmin() and
	 * setAdmin().
	 */
	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public void setAccountNumber(String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFacePath() {
		return facePath;
	}

	public void setFacePath(String facePath) {
		this.facePath = facePath;
	}

	public ArrayList<Junior> getJuniors() {
		return juniors;
	}

	public void setJuniors(ArrayList<Junior> juniors) {
		this.juniors = juniors;
	}

	public int getPlatform() {
		return platform;
	}

	public void setPlatform(int platform) {
		this.platform = platform;
	}

	public String getPcsName() {
		return pcsName;
	}

	public void setPcsName(String pcsName) {
		this.pcsName = pcsName;
	}

	public int getPicVersion() {
		return picVersion;
	}

	public void setPicVersion(int picVersion) {
		this.picVersion = picVersion;
	}

	@Override
	public String toString() {
		return "Elder [id=" + id + ", accessToken=" + accessToken + ", enickname=" + enickname + ", juniorCall="
				+ juniorCall + ", isAdmin=" + isAdmin + ", accountNumber=" + accountNumber + ", password=" + password
				+ ", facePath=" + facePath + ", juniors=" + juniors + ", cursor=" + cursor + ", platform=" + platform
				+ ", pcsName=" + pcsName + ", picVersion=" + picVersion + "]";
	}

}
