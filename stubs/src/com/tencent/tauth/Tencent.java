// Stand-in for the QQ connect SDK: no QQ app here, so login answers "cancelled" unless a test queued an account.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.concurrent.ConcurrentLinkedQueue;

public class Tencent {
	private static final ConcurrentLinkedQueue<JSONObject> ACCOUNTS = new ConcurrentLinkedQueue<JSONObject>();
	private boolean sessionValid;

	/** Test hook: the next login signs in with this QQ account, as the user would in the QQ app. */
	public static void queueAccount(String openId, String accessToken, long expiresInSeconds) {
		try {
			ACCOUNTS.add(new JSONObject().put("openid", openId).put("access_token", accessToken)
					.put("expires_in", String.valueOf(expiresInSeconds)));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static boolean keptSession;

	/** Test hook: the next instance still holds a valid session, as after an earlier QQ login. */
	public static void keepSession() {
		keptSession = true;
	}

	public static Tencent createInstance(String appId, Context context) {
		Tencent t = new Tencent();
		t.sessionValid = keptSession;
		keptSession = false;
		return t;
	}

	public boolean isSessionValid() {
		return sessionValid;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		JSONObject account = ACCOUNTS.poll();
		if (account == null) {
			listener.onCancel();
		} else {
			sessionValid = true;
			listener.onComplete(account);
		}
		return 0;
	}

	public void logout(Context context) {
		sessionValid = false;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
