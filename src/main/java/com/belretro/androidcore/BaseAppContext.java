/*
 * An Application base that sends GET and form POST requests through BaseHttpClient.request,
 * passing itself as the context so the saved session cookie and the User-Agent go with every call.
 * Bundle parameters are URL-encoded as key=value pairs joined by '&'.
 */
package com.belretro.androidcore;

import android.app.Application;
import android.os.Bundle;

import com.belretro.androidcore.net.BaseHttpClient;

import java.net.URLEncoder;

/**
 * 应用的 Application 基类，提供与 BaseHttpClient 共用同一 cookie 会话的网络请求
 */
public class BaseAppContext extends Application {

	/** GET 请求，params 作为查询参数；失败时返回 null */
	public String getDataFromUrl(String url, Bundle params) {
		String query = encodeParams(params);
		if (query.length() > 0) {
			// Uses '&' when the URL already has a query, e.g. "a?x=1" plus "y=2" gives
			// "a?x=1&y=2".
			url += (url.contains("?") ? "&" : "?") + query;
		}
		return BaseHttpClient.request(this, url, null, false);
	}

	/** POST 表单请求；失败时返回 null */
	public String postDataToUrl(String url, Bundle params) {
		return BaseHttpClient.request(this, url, encodeParams(params), false);
	}

	private static String encodeParams(Bundle params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				// A null value drops the whole pair, key included.
				if (value == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
