/*
 * Parses a query string into a Bundle of decoded strings. Pieces without '=' or with an empty name
 * are skipped, and a repeated name keeps its last value.
 */
package com.belretro.androidcore.utils;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * url 工具
 */
public class UrlUtils {

	/** 把 "a=1&b=2" 形式的查询串解析为 Bundle */
	public static Bundle decodeUrl(String query) throws UnsupportedEncodingException {
		Bundle params = new Bundle();
		if (query != null) {
			for (String pair : query.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					params.putString(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
							URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return params;
	}
}
