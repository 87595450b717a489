/*
 * Gives private access to the app's shared preferences file named appConfig.
 */
package com.belretro.yjxchuan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用来存储程序配置参数的信息
 */
public class AppConfig {

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("appConfig",
				Context.MODE_PRIVATE);
	}

}
