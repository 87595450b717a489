/*
 * A singleton whose two public methods both call one routine. It returns 0 on success or when an
 * existing file is kept, the HTTP code for any status other than 200, and -1 on errors. The body
 * is streamed into localPath plus ".tmp", and the target is replaced only after the copy
 * completes.
 */
package com.belretro.androidcore.net;

import com.belretro.androidcore.utils.FileUtils;
import com.belretro.androidcore.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载：先写入临时文件，成功后再替换目标文件，失败时不留下残缺文件
 */
public class HttpFileDownload {
	private static HttpFileDownload instance;

	public static synchronized HttpFileDownload getInstance() {
		if (instance == null) {
			instance = new HttpFileDownload();
		}
		return instance;
	}

	/** https 下载，成功返回 0 */
	public int downFileHTTPs(String url, String localPath, boolean overwrite) {
		return download(url, localPath, overwrite);
	}

	/** http 下载，成功返回 0 */
	public int downFileHttp(String url, String localPath, boolean overwrite) {
		return download(url, localPath, overwrite);
	}

	/** 返回 0 成功，-1 出错，其他为 http 返回码 */
	private int download(String url, String localPath, boolean overwrite) {
		File file = new File(localPath);
		// Without overwrite, an existing file counts as success and nothing is fetched.
		if (!overwrite && file.exists()) {
			return 0;
		}
		File tmp = new File(localPath + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(BaseHttpClient.TIMEOUT);
			conn.setReadTimeout(BaseHttpClient.TIMEOUT);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Other 2xx codes, such as 206, are also returned as failures.
				return code;
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(tmp);
			FileUtils.copy(is, os);
			os.close();
			is.close();
			// The target is deleted first because renameTo may fail when the target already
			// exists.
			file.delete();
			return tmp.renameTo(file) ? 0 : -1;
		} catch (Exception e) {
			LogUtil.e("HttpFileDownload", "download", url, e);
			tmp.delete();
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
