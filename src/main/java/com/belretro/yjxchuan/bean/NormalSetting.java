/*
 * A Serializable settings holder with a single flag that defaults to true. equals and hashCode
 * look only at that flag, so two instances holding the same value are equal.
 */
package com.belretro.yjxchuan.bean;

import java.io.Serializable;

/**
 * 用户的常规设置
 */
public class NormalSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean openMusicNotifi = true;	//新消息的提示音

	public boolean isOpenMusicNotifi() {
		return openMusicNotifi;
	}

	public void setOpenMusicNotifi(boolean openMusicNotifi) {
		this.openMusicNotifi = openMusicNotifi;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NormalSetting && ((NormalSetting) o).isOpenMusicNotifi() == openMusicNotifi;
	}

	@Override
	public int hashCode() {
		// Matches equals: equal settings always hash to the same value, 1 or 0.
		return openMusicNotifi ? 1 : 0;
	}
}
