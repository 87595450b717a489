// Stand-in for the Baidu push SDK's receiver base class: hands what PushManager delivers to onBind or onMessage.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		if (message == null) {
			onBind(context, intent.getStringExtra("user_id"), intent.getStringExtra("channel_id"));
		} else {
			onMessage(context, message);
		}
	}

	public abstract void onBind(Context context, String userId, String channelId);

	public abstract void onMessage(Context context, String message);
}
