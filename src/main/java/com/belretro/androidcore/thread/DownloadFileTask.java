/*
 * A thread that reads "url" and "localPath" from its Bundle and downloads with overwrite through
 * HttpFileDownload. It then calls exactly one listener method on this background thread.
 */
package com.belretro.androidcore.thread;

import android.os.Bundle;

import com.belretro.androidcore.net.HttpFileDownload;

/**
 * 在后台线程中下载一个文件，参数 "url" 与 "localPath"
 */
public class DownloadFileTask extends Thread {
	private final Bundle params;
	private final Listener listener;

	public DownloadFileTask(Bundle params, Listener listener) {
		this.params = params;
		this.listener = listener;
	}

	@Override
	public void run() {
		String url = params == null ? null : params.getString("url");
		String localPath = params == null ? null : params.getString("localPath");
		// Missing parameters or any nonzero download result go to onfail. listener must be
		// non-null.
		if (url != null && localPath != null
				&& HttpFileDownload.getInstance().downFileHttp(url, localPath, true) == 0) {
			listener.onCompleted();
		} else {
			listener.onfail();
		}
	}

	public interface Listener {
		void onfail();

		void onCompleted();
	}
}
