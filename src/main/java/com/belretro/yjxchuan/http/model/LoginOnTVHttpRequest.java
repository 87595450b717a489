/*
 * A plain parameter object for TV login carrying a URL, a code and jxqName. Nothing here enforces
 * that only one of url and code is set.
 */
package com.belretro.yjxchuan.http.model;

/**
 * 电视端登录的请求参数：扫描得到的url或者输入的验证码，二者取其一
 */
public class LoginOnTVHttpRequest {

	private String url;
	private String code;
	private String jxqName;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getJxqName() {
		return jxqName;
	}

	public void setJxqName(String jxqName) {
		this.jxqName = jxqName;
	}
}
