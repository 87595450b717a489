/*
 * A Serializable holder for one join request: the server id, the notification id, and the
 * applicant's account, nickname and reason. It has plain getters and setters with no checks.
 * Because it is Serializable, an instance can be put into Intent extras or bundles.
 */
package com.belretro.yjxchuan.bean;

import java.io.Serializable;

/**
 * 加入家信圈的申请信息
 */
public class ApplyInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;				//服务器的cordId
	private int notificationId;		//通知栏的id
	private String account;
	private String applicantNickname;
	private String reason;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getApplicantNickname() {
		return applicantNickname;
	}

	public void setApplicantNickname(String applicantNickname) {
		this.applicantNickname = applicantNickname;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
