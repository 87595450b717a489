/*
 * A share that reports TYPE_IMAGE; all of its data lives in BaseShare.
 */
package com.belretro.yjxchuan.bean;

/**
 * 照片分享
 */
public class ImageShare extends BaseShare {

	public int getType() {
		return TYPE_IMAGE;
	}
}
