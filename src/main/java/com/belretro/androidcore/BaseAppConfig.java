/*
 * Gives access to the private "appConfig" preferences file, where BaseHttpClient stores the
 * session cookie under "cookie".
 */
package com.belretro.androidcore;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 库的配置参数（如会话 cookie），与应用的 AppConfig 共用 "appConfig" 文件
 */
public class BaseAppConfig {

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
	}
}
