/*
 * An AsyncTask base that shows a LoadingDialog while it runs and dismisses it on completion or
 * cancellation. init must be called before execute, because onPreExecute uses the context and
 * message that init sets. With no network, no dialog is created, onNetError runs and the task is
 * cancelled, so onCancelled replaces onPostExecute.
 */
package com.belretro.androidcore.thread;

import android.content.Context;
import android.os.AsyncTask;

import com.belretro.androidcore.utils.ActivityUtils;
import com.belretro.androidcore.view.LoadingDialog;

/**
 * 执行期间显示 LoadingDialog 的网络任务：用 init(...) 设置后 execute；无网络时调用 onNetError() 并取消
 */
public abstract class SimpleNetAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	protected Context context;
	private String message;
	private boolean cancelable;
	private LoadingDialog loadingDialog;

	public SimpleNetAsyncTask<Params, Progress, Result> init(Context context, String message, boolean cancelable) {
		this.context = context;
		this.message = message;
		this.cancelable = cancelable;
		return this;
	}

	public SimpleNetAsyncTask<Params, Progress, Result> init(Context context, int messageResId, boolean cancelable) {
		// The string resource is resolved right away, so context must be non-null here.
		return init(context, context.getString(messageResId), cancelable);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (!ActivityUtils.isNetworkConnected(context)) {
			onNetError();
			cancel(true);
			return;
		}
		loadingDialog = new LoadingDialog(context, message);
		loadingDialog.setCancelable(cancelable);
		loadingDialog.show();
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		dismissDialog();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		dismissDialog();
	}

	private void dismissDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	protected abstract void onError();

	protected abstract void onNetError();
}
