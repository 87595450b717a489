/*
 * Converts dp to pixels rounded to the nearest whole number, e.g. 10 dp at density 1.5 gives 15.
 */
package com.belretro.androidcore.utils;

import android.content.Context;

/**
 * 界面尺寸工具
 */
public class UiUtils {

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
