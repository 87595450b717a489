/*
 * Reads and writes push state in the private "pushInfo" preferences file: the channel and user
 * ids, the test message, and its status. Values never written read back as null, or 0 for the
 * status.
 */
package com.belretro.yjxchuan.receiver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 推送的状态：通道id、用户id、推送测试的消息及其状态（2 表示推送测试已收到回传）。
 * 通道id和用户id由推送的接收者（PushReceiver）在绑定后写入，状态 2 由它在收到推送测试的消息时写入。
 */
public class Utils {

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("pushInfo", Context.MODE_PRIVATE);
	}

	public static String getChannelId(Context context) {
		return getPreferences(context).getString("channelId", null);
	}

	public static String getUserId(Context context) {
		return getPreferences(context).getString("userId", null);
	}

	public static String getPushMsg(Context context) {
		return getPreferences(context).getString("pushMsg", null);
	}

	public static int getStatus(Context context) {
		return getPreferences(context).getInt("status", 0);
	}

	public static void setChannel(Context context, String channelId, String userId) {
		// Both ids change together in one synchronous commit.
		getPreferences(context).edit().putString("channelId", channelId).putString("userId", userId).commit();
	}

	/**
	 * 每次服务启动时重置推送测试的状态及消息
	 */
	public static void setStatusInit(Context context, int status, String pushMsg) {
		// Status and message are written in one edit, so they are committed together.
		getPreferences(context).edit().putInt("status", status).putString("pushMsg", pushMsg).commit();
	}
}
