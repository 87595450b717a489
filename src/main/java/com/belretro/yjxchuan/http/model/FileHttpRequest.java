/*
 * A parameter object for a file request carrying a method, an access token and a path. method can
 * be set but not read back through this class.
 */
package com.belretro.yjxchuan.http.model;

/**
 * 网盘文件操作的请求参数
 */
public class FileHttpRequest {

	private String method;
	private String access_token;
	private String path;

	public void setMethod(String method) {
		this.method = method;
	}

	public String getAccess_token() {
		return access_token;
	}

	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
