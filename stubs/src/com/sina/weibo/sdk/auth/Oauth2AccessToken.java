// Stand-in for the Weibo SDK access token read from the sign-in bundle (access_token, uid, expires_in seconds).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/**
 * Reads token and uid; expiry is now plus expires_in seconds, or 0 when unparsable.
 */
public class Oauth2AccessToken {
	private String token;
	private String uid;
	private long expiresTime;

	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		Oauth2AccessToken t = new Oauth2AccessToken();
		t.token = values.getString("access_token");
		t.uid = values.getString("uid");
		try {
			t.expiresTime = System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000;
		} catch (NumberFormatException e) {
			t.expiresTime = 0;
		}
		return t;
	}

	public boolean isSessionValid() {
		return token != null && !token.isEmpty() && System.currentTimeMillis() < expiresTime;
	}

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}
