/*
 * Serializable record of one junior linked to an elder: id, the term they use for the elder, admin
 * flag, avatar path with its version, and the two flags isShowSelf and isShowRemoveBtn.
 */
package com.belretro.yjxchuan.bean;

import java.io.Serializable;

public class Junior implements Serializable {

	private static final long serialVersionUID = 4748078517568586093L;
	private String id;
	private String juniorCall;
	private boolean isAdmin;
	private String facePictruePath;// 头像
	private int faceVersion;
	/**
	 * The defaults differ: a new Junior starts with isShowSelf true and isShowRemoveBtn false
	 * until a setter changes them.
	 */
	private boolean isShowSelf = true;
	private boolean isShowRemoveBtn = false;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getJuniorCall() {
		return juniorCall;
	}

	public void setJuniorCall(String juniorCall) {
		this.juniorCall = juniorCall;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public void setAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	public String getFacePictruePath() {
		return facePictruePath;
	}

	public void setFacePictruePath(String facePictruePath) {
		this.facePictruePath = facePictruePath;
	}

	public int getFaceVersion() {
		return faceVersion;
	}

	public void setFaceVersion(int faceVersion) {
		this.faceVersion = faceVersion;
	}

	public boolean isShowSelf() {
		return isShowSelf;
	}

	public void setShowSelf(boolean isShowSelf) {
		this.isShowSelf = isShowSelf;
	}

	public boolean isShowRemoveBtn() {
		return isShowRemoveBtn;
	}

	public void setShowRemoveBtn(boolean isShowRemoveBtn) {
		this.isShowRemoveBtn = isShowRemoveBtn;
	}

	@Override
	public String toString() {
		// Prints only id, juniorCall, isAdmin and facePictruePath; faceVersion and both flags are
		// left out.
		return "Junior [id=" + id + ", juniorCall=" + juniorCall + ", isAdmin=" + isAdmin + ", facePictruePath="
				+ facePictruePath + "]";
	}

}
