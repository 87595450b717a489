/*
 * Encrypts bytes with an RSA public key decoded from Base64 X.509 text. doFinal handles a single
 * block, so PKCS#1 padding limits data to the key size minus 11 bytes, e.g. 117 bytes for a
 * 1024-bit key.
 */
package com.belretro.androidcore.security;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 加密
 */
public class RSACoder {

	/**
	 * 用公钥加密（RSA/ECB/PKCS1Padding）
	 *
	 * @param key Base64 编码的 X.509 公钥
	 */
	public static byte[] encryptByPublicKey(byte[] data, String key) throws Exception {
		PublicKey publicKey = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(data);
	}
}
