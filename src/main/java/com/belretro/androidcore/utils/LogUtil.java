/*
 * Wrappers over android.util.Log that turn a null tag or message into "null". The three-argument
 * forms join method and message, e.g. i("T", "load", "ok") logs "load: ok" under tag T.
 */
package com.belretro.androidcore.utils;

import android.util.Log;

/**
 * 日志输出，tag 与 msg 可以为 null；三参数形式在消息前加上方法名
 */
public class LogUtil {
	private static String s(String str) {
		return str == null ? "null" : str;
	}

	public static void d(String tag, String msg) {
		Log.d(s(tag), s(msg));
	}

	public static void d(String tag, String method, String msg) {
		// A null method or msg is joined in as the text "null".
		d(tag, method + ": " + msg);
	}

	public static void i(String tag, String msg) {
		Log.i(s(tag), s(msg));
	}

	public static void i(String tag, String method, String msg) {
		i(tag, method + ": " + msg);
	}

	public static void e(String tag, String msg) {
		Log.e(s(tag), s(msg));
	}

	public static void e(String tag, String method, String msg) {
		e(tag, method + ": " + msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(s(tag), s(msg), t);
	}

	public static void e(String tag, String method, String msg, Throwable t) {
		e(tag, method + ": " + msg, t);
	}
}
