/*
 * Contract for the two request operations, each returning its response as a string.
 */
package com.belretro.yjxchuan.http;

import com.belretro.yjxchuan.http.model.FileHttpRequest;
import com.belretro.yjxchuan.http.model.LoginOnTVHttpRequest;

public interface IHttpDefault {

	String deleteFile(FileHttpRequest request);

	String LoginOnTV(LoginOnTVHttpRequest request);
}
