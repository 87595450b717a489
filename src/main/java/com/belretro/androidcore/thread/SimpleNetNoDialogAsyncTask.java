/*
 * An AsyncTask base with no UI. The constructor takes the context, and onPreExecute calls
 * onNetError and cancels the task when offline. Subclasses store the raw response in json and call
 * hasWishData to parse it into jsonObject.
 */
package com.belretro.androidcore.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.belretro.androidcore.utils.ActivityUtils;
import com.belretro.androidcore.utils.StringUtils;

import org.json.JSONObject;

/**
 * 不显示对话框的网络任务：无网络时调用 onNetError() 并取消
 */
public abstract class SimpleNetNoDialogAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	protected Context context;
	/** 服务器返回的原始数据 */
	protected String json;
	protected JSONObject jsonObject;

	public SimpleNetNoDialogAsyncTask(Context context) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!ActivityUtils.isNetworkConnected(context)) {
			onNetError();
			cancel(true);
		}
	}

	/** json 能解析且 errorCode 为 0 时返回 true，否则调用 onError() */
	protected boolean hasWishData() {
		try {
			if (!StringUtils.isTrimedEmpty(json)) {
				jsonObject = new JSONObject(json);
				// A missing errorCode counts as 0, so an object without one is treated as success.
				if (jsonObject.optInt("errorCode", 0) == 0) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached for blank text, unparsable JSON or a nonzero errorCode. In the last case
		// jsonObject already holds the parsed error.
		onError();
		return false;
	}

	protected abstract void onError();

	protected abstract void onNetError();
}
