/*
 * A share that reports TYPE_LEAVEWORDS; all of its data lives in BaseShare.
 */
package com.belretro.yjxchuan.bean;

/**
 * 老人端的语音留言
 */
public class LeaveWordsShare extends BaseShare {

	public int getType() {
		return TYPE_LEAVEWORDS;
	}
}
