// Stand-in for the Weibo SDK single sign-on through the Weibo app: only a test's queued account signs in.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SsoHandler {
	/** Accounts the Weibo app would sign in with; while one is queued the Weibo app counts as installed. */
	public static final ConcurrentLinkedQueue<Bundle> ACCOUNTS = new ConcurrentLinkedQueue<Bundle>();

	/** Test hook: the next Weibo sign-in completes with this account. */
	public static void queueAccount(String uid, String accessToken, long expiresInSeconds) {
		Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(expiresInSeconds));
		ACCOUNTS.add(values);
	}

	/** Test hook: the user cancels the next Weibo sign-in in the Weibo app. */
	public static void queueCancel() {
		ACCOUNTS.add(new Bundle());
	}

	public SsoHandler(Activity activity, WeiboAuth auth) {
	}

	public void authorize(int requestCode, WeiboAuthListener listener, String packageName) {
		Bundle values = ACCOUNTS.poll();
		if (values == null || values.isEmpty()) {
			listener.onCancel();
		} else {
			listener.onComplete(values);
		}
	}

	/**
	 * Empty here because authorize answers at once; in the Weibo SDK this passes the Weibo app's
	 * result to the listener.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
