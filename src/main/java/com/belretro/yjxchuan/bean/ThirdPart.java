/*
 * Serializable holder of a nickname and an integer oauthType, with one getter and setter per field
 * and a toString that prints both.
 */
package com.belretro.yjxchuan.bean;

import java.io.Serializable;

public class ThirdPart implements Serializable {

	private static final long serialVersionUID = -729495449099937473L;
	private String nickname;
	private int oauthType;

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getOauthType() {
		return oauthType;
	}

	public void setOauthType(int oauthType) {
		this.oauthType = oauthType;
	}

	@Override
	public String toString() {
		return "ThirdPart [nickname=" + nickname + ", oauthType=" + oauthType + "]";
	}

}
