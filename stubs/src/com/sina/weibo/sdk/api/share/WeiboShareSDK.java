// Stand-in for the Weibo SDK share factory: the Weibo app counts as installed only while a test has queued an account.
package com.sina.weibo.sdk.api.share;

import android.content.Context;

import com.sina.weibo.sdk.auth.sso.SsoHandler;

public class WeiboShareSDK {
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean isWeiboAppInstalled() {
				return !SsoHandler.ACCOUNTS.isEmpty();
			}
		};
	}
}
