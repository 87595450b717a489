/*
 * Gives private access to the userLoginInfo shared preferences file, from which
 * AppContext.loadFromLocal reads the stored profile.
 */
package com.belretro.yjxchuan;

import android.content.Context;
import android.content.SharedPreferences;

public class LoginUserInfo {

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("userLoginInfo",
				Context.MODE_PRIVATE);
	}

}
