/*
 * Hex-encodes an MD5 digest two digits per byte, with masking so that a byte of -1 prints as "ff".
 */
package com.belretro.androidcore.security;

import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class MD5Coder {

	/** 32 位小写十六进制的 MD5 */
	public static String getMD5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
