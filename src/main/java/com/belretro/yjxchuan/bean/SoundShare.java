/*
 * A share that reports TYPE_AUDIO; all of its data lives in BaseShare.
 */
package com.belretro.yjxchuan.bean;

/**
 * 语音分享
 */
public class SoundShare extends BaseShare {

	public int getType() {
		return TYPE_AUDIO;
	}
}
