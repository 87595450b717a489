/*
 * A share that reports TYPE_VIDEO; all of its data lives in BaseShare.
 */
package com.belretro.yjxchuan.bean;

/**
 * 视频分享
 */
public class VideoShare extends BaseShare {

	public int getType() {
		return TYPE_VIDEO;
	}
}
