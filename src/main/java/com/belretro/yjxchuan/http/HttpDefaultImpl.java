/*
 * Singleton that performs the two requests HttpTaskHelperImpl dispatches. deleteFile sends a path
 * delete through BaiduPcsApi and returns the response map serialized to JSON. LoginOnTV builds a
 * GET URL from the request and returns the response text. The one instance shares a single
 * Context, set through setHttpContext by each caller before use; it feeds the URL lookup and the
 * HTTP client.
 */
package com.belretro.yjxchuan.http;

import android.content.Context;

import com.google.gson.Gson;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.open.pcs.baidu.BaiduPcsApi;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.http.model.FileHttpRequest;
import com.belretro.yjxchuan.http.model.LoginOnTVHttpRequest;
import com.belretro.yjxchuan.net.HttpClient;
import com.belretro.yjxchuan.net.URLs;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpDefaultImpl implements IHttpDefault {

	private static HttpDefaultImpl instance;
	private String TAG = HttpDefaultImpl.class.getName();
	Context httpContext;

	private HttpDefaultImpl() {
	}

	public static HttpDefaultImpl getInstance() {
		if (instance == null) {
			instance = new HttpDefaultImpl();
		}
		return instance;
	}

	public Context getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(Context httpContext) {
		this.httpContext = httpContext;
	}

	@Override
	public String deleteFile(FileHttpRequest request) {
		String json = null;
		Map<String, Object> res = null;
		final Map<String, Object> map = new HashMap<String, Object>();
		try {
			map.put("file_delete", request.getPath());
			BaiduPcsApi pcs = BaiduPcsApi.getInstance(request.getAccess_token());
			res = pcs.delete(map);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtil.d(TAG, "deleteFile res:" + res);
		// Any exception while building or running the delete leaves res null, so the caller gets
		// null instead of JSON.
		if (res == null) {
			json = null;
		} else {
			Gson gson = new Gson();
			json = gson.toJson(res);
		}
		return json;
	}

	public String LoginOnTV(LoginOnTVHttpRequest request) {
		String res = "";
		try {
			StringBuilder urlBuilder;
			// Without a preset URL, the base comes from URLs and the code is added as tmpId. In
			// both cases jxqName is appended, URL-encoded as UTF-8; for example, code 42 gives
			// base?tmpId=42&jxqName=....
			if (request.getUrl() == null) {
				urlBuilder = new StringBuilder(URLs.getTdcLoginTVUrl(this.httpContext));
				urlBuilder.append("?tmpId=");
				urlBuilder.append(request.getCode());
			} else {
				urlBuilder = new StringBuilder(request.getUrl());
			}
			urlBuilder.append("&jxqName=");
			urlBuilder.append(URLEncoder.encode(request.getJxqName(), "utf-8"));
			LogUtil.i(TAG, "电视端登录请求地址：" + urlBuilder.toString());
			res = HttpClient.get(AppContext.getInstance(httpContext), urlBuilder.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On any exception, including a null jxqName rejected by URLEncoder, the empty string set
		// above is returned.
		return res;
	}

}
