/*
 * A share that reports TYPE_TEXT; all of its data lives in BaseShare.
 */
package com.belretro.yjxchuan.bean;

/**
 * 文字分享
 */
public class TextShare extends BaseShare {

	public int getType() {
		return TYPE_TEXT;
	}
}
