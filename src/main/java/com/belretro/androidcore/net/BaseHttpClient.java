/*
 * request opens an HttpURLConnection, can attach the User-Agent and session cookie, posts a form
 * body if one is given, and returns the UTF-8 body. When a context is passed, Set-Cookie headers
 * from every response are merged into appCookie and saved to preferences, so all callers share one
 * session. The Commons HttpClient builders apply the same timeouts.
 */
package com.belretro.androidcore.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.belretro.androidcore.BaseAppConfig;
import com.belretro.androidcore.utils.FileUtils;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络请求的基础类。所有带会话的请求共用一个 cookie：内存中的 appCookie，
 * 并保存在 BaseAppConfig 的 "cookie" 中，格式为 "name=value;name2=value2;"
 */
public class BaseHttpClient {
	private static final String TAG = "BaseHttpClient";
	/**
	 * 20 seconds, used for the connect and read timeouts here and in HttpFileDownload.
	 */
	static final int TIMEOUT = 20 * 1000;
	/**
	 * A blank value means the cookie is not loaded yet, and getCookie then reads the saved copy.
	 */
	private static String appCookie = "";
	private static String userAgent;

	public static synchronized String getCookie(Context appContext) {
		// Reloads only while the in-memory value is blank. With a null context, the blank value is
		// returned unchanged.
		if (StringUtils.isTrimedEmpty(appCookie) && appContext != null) {
			appCookie = BaseAppConfig.getPreferences(appContext).getString("cookie", "");
		}
		return appCookie;
	}

	public static synchronized void setAppCookie(String cookie) {
		// Only memory is changed and the saved copy stays, so a blank value makes the next
		// getCookie reload the saved cookie.
		appCookie = cookie == null ? "" : cookie;
	}

	public static String getUserAgent(Context appContext) {
		// Built once and cached, and the first context given decides the version. This is not
		// synchronized, so concurrent first calls just build the same string twice.
		if (userAgent == null) {
			String version = "1.0";
			try {
				version = appContext.getPackageManager()
						.getPackageInfo(appContext.getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			userAgent = "yjxchuan/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
		}
		return userAgent;
	}

	public static HttpClient getHttpClient() {
		HttpClient client = new HttpClient();
		client.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT);
		client.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT);
		client.getParams().setContentCharset("UTF-8");
		client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		return client;
	}

	public static GetMethod getHttpGet(String url, String cookie, String userAgent) {
		GetMethod get = new GetMethod(url);
		get.getParams().setSoTimeout(TIMEOUT);
		// A blank cookie sends no Cookie header at all.
		if (!StringUtils.isTrimedEmpty(cookie)) {
			get.setRequestHeader("Cookie", cookie);
		}
		get.setRequestHeader("User-Agent", userAgent);
		return get;
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both count as disconnected.
		NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/** 带会话 cookie 的 GET，失败时返回 null */
	public static String get(Context appContext, String url) {
		return request(appContext, url, null, false);
	}

	/** 不带 cookie 的 GET（如网盘接口），出错时返回错误响应的内容，无法连接时返回 null */
	public static String httpsGet(String url) {
		// No context means no cookie and no User-Agent, and the error body is kept.
		return request(null, url, null, true);
	}

	/**
	 * 发送请求并返回 UTF-8 响应内容。appContext 不为 null 时发送并保存会话 cookie；
	 * form 不为 null 时以表单 POST 发送。失败（或 keepErrorBody 为 false 时非 2xx）返回 null
	 */
	public static String request(Context appContext, String url, String form, boolean keepErrorBody) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (appContext != null) {
				conn.setRequestProperty("User-Agent", getUserAgent(appContext));
				String cookie = getCookie(appContext);
				if (!StringUtils.isTrimedEmpty(cookie)) {
					conn.setRequestProperty("Cookie", cookie);
				}
			}
			if (form != null) {
				byte[] body = form.getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				// The length comes from the encoded bytes, not the character count: "a=é" is 4
				// bytes.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			// getResponseCode sends the request and reads the status, so the response headers can
			// be read from here on.
			int code = conn.getResponseCode();
			if (appContext != null) {
				// Cookies are saved before the status check, so error responses update the session
				// too.
				saveCookies(appContext, conn.getHeaderFields());
			}
			boolean ok = code >= 200 && code < 300;
			LogUtil.i(TAG, "request", url + " -> " + code);
			// For a non-2xx code such as 404, null is returned unless keepErrorBody is set, in
			// which case the error stream is read.
			if (!ok && !keepErrorBody) {
				return null;
			}
			InputStream is = ok ? conn.getInputStream() : conn.getErrorStream();
			// getErrorStream can be null when the server sent no body.
			if (is == null) {
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			FileUtils.copy(is, bos);
			is.close();
			return bos.toString("UTF-8");
		} catch (Exception e) {
			LogUtil.e(TAG, "request", url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 把响应的 Set-Cookie 合并进会话 cookie 并保存 */
	private static synchronized void saveCookies(Context appContext, Map<String, List<String>> headers) {
		// LinkedHashMap keeps the existing order and replaces a value with the same name in place.
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		boolean changed = false;
		// Starts from the current cookie, e.g. "a=1;b=2;" gives a=1 and b=2. putCookie skips the
		// empty piece after the last ';'.
		for (String pair : getCookie(appContext).split(";")) {
			putCookie(cookies, pair);
		}
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			// Names are compared ignoring case. The null status-line key also fails this test.
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
				continue;
			}
			for (String value : header.getValue()) {
				// Only the text before the first ';' is kept, so "b=3; Path=/" sets b to 3 and
				// drops the attributes.
				changed |= putCookie(cookies, value.split(";", 2)[0]);
			}
		}
		// changed is true whenever any Set-Cookie has a name=value pair, even when the value is
		// the same as before.
		if (changed) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> c : cookies.entrySet()) {
				sb.append(c.getKey()).append('=').append(c.getValue()).append(';');
			}
			appCookie = sb.toString();
			BaseAppConfig.getPreferences(appContext).edit().putString("cookie", appCookie).commit();
		}
	}

	/** "name=value" 放入 cookies，不是这种形式时返回 false */
	private static boolean putCookie(Map<String, String> cookies, String pair) {
		int i = pair.indexOf('=');
		// Rejects pieces that have no '=' or start with '=', e.g. "" or "=x".
		if (i <= 0) {
			return false;
		}
		cookies.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
		return true;
	}
}
