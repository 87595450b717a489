/*
 * Common fields of parsed replies. Each getter returns 0 or null when that field was absent from
 * the reply.
 */
package com.belretro.yjxchuan.http.model;

/**
 * 服务器（errorCode、errorMsg）及网盘（err_code）返回结果的公共部分，由Gson解析
 */
public class BaseHttpResponse {

	private int errorCode;
	private String errorMsg;
	private int err_code;

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public int getErr_code() {
		return err_code;
	}
}
