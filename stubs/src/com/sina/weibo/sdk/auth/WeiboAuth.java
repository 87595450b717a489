// Stand-in for the Weibo SDK app registration (key, redirect URL, scope).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {
	/**
	 * The arguments are ignored in this stub; the Weibo SDK keeps them for sign-in.
	 */
	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
