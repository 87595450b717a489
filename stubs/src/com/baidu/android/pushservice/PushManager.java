// Stand-in for the Baidu push service, a server that commands devices and can't be had here: it binds the app of
// this process as a device and delivers in-process, as the broadcast the app's PushMessageReceiver gets, what the
// replacement server pushes to that device's channel id.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushManager {
	static final String ACTION = "com.baidu.android.pushservice.action.RECEIVE";
	/** channel id (the device token) -> the app bound under it */
	private static final Map<String, Context> devices = new ConcurrentHashMap<>();

	/** Binds the app: a new channel id and push user id, reported to its receiver. */
	public static void startWork(Context context) {
		String channelId = UUID.randomUUID().toString();
		devices.put(channelId, context.getApplicationContext());
		deliver(context, new Intent(ACTION).putExtra("channel_id", channelId).putExtra("user_id", UUID.randomUUID().toString()));
	}

	/** Unbinds the app: pushes to its channel ids no longer arrive. */
	public static void stopWork(Context context) {
		devices.values().remove(context.getApplicationContext());
	}

	/** The server's push to one device; nothing when no app is bound under the channel id. */
	public static void push(String channelId, String message) {
		Context context = channelId == null ? null : devices.get(channelId);
		if (context != null) deliver(context, new Intent(ACTION).putExtra("message", message));
	}

	private static void deliver(Context context, Intent intent) {
		new Handler(context.getMainLooper()).post(() -> context.sendBroadcast(intent.setPackage(context.getPackageName())));
	}
}
