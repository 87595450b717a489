/*
 * Forwards the connectivity check to BaseHttpClient and injects a key press into the top activity
 * that BaseAppManager tracks.
 */
package com.belretro.androidcore.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.belretro.androidcore.BaseAppManager;
import com.belretro.androidcore.net.BaseHttpClient;

/**
 * Activity 相关工具
 */
public class ActivityUtils {

	public static boolean isNetworkConnected(Context context) {
		return BaseHttpClient.isNetworkConnected(context);
	}

	/** 向当前界面发送一次按键（按下和抬起），与实体按键效果相同 */
	public static void sendKeyDownUpSync(final int keyCode) {
		final Activity activity = BaseAppManager.getInstance().currentActivity();
		if (activity == null) {
			return;
		}
		// The dispatch is posted to the main thread, so this can be called from any thread. The
		// activity is chosen now, not when the post runs.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
				activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			}
		});
	}
}
