/*
 * Runs a BasicTaskHelper's doTask on AsyncTask's background thread and reports the outcome to an
 * AsyncTaskCallback on the UI thread. onPreExecute fires OnTaskBegin. doInBackground reduces the
 * helper's Boolean to one of two marker strings, and onPostExecute turns that marker into
 * OnTaskFailed or into OnTaskComplete with the helper's getResult. Cancellation calls OnTaskCancle
 * and then the helper's cancel. Context, callback and helper must be set before execute; if the
 * callback or helper is null, the calls that need it are skipped.
 */
package com.belretro.yjxchuan.http;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.belretro.androidcore.utils.LogUtil;
import com.belretro.yjxchuan.R;

public class AsyncTaskHandler extends AsyncTask<Object, Integer, String> {
	private final String Tag = AsyncTaskHandler.class.getName();
	private final String Task_Done = "Task_Done";
	private final String Task_Failed = "Task_Failed";
	private AsyncTaskCallback _taskCallBack = null;
	private BasicTaskHelper _taskHelper = null;
	private Context _taskContext = null;

	public AsyncTaskHandler(Context ctx, AsyncTaskCallback callBack) {
		setContext(ctx);
		setCallBack(callBack);
	}

	public AsyncTaskHandler(Context ctx, AsyncTaskCallback callBack,
			BasicTaskHelper taskHelper) {
		setContext(ctx);
		setCallBack(callBack);
		setTaskHelper(taskHelper);
	}

	public void setContext(Context context) {
		_taskContext = context;
	}

	public Context getContext() {
		return _taskContext;
	}

	public void setCallBack(AsyncTaskCallback callBack) {
		_taskCallBack = callBack;
	}

	public void setTaskHelper(BasicTaskHelper taskHelper) {
		_taskHelper = taskHelper;
	}

	public BasicTaskHelper getTaskHelper() {
		return _taskHelper;
	}

	protected void onPreExecute() {
		try {
			if (_taskCallBack != null) {
				_taskCallBack.OnTaskBegin();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPreExecute();
	}

	protected String doInBackground(Object... params) {
		LogUtil.d(Tag, "doInBackground");
		boolean done = false;
		try {
			if (_taskHelper != null) {
				// doTask receives the same params array that was passed to execute.
				done = _taskHelper.doTask(params);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no helper, or if doTask throws, done stays false and the task reports Task_Failed.
		return done ? Task_Done : Task_Failed;
	}

	protected void onCancelled() {
		try {
			if (_taskCallBack != null) {
				_taskCallBack.OnTaskCancle();
			}
			if (_taskHelper != null) {
				_taskHelper.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCancelled();
	}

	protected void onPostExecute(String result) {
		LogUtil.d(Tag, "onPostExecute result->:" + result);
		try {
			if (result.equals(Task_Failed)) {
				if (_taskCallBack != null) {
					_taskCallBack.OnTaskFailed();
				}
			} else {
				if (_taskCallBack != null) {
					if (_taskHelper != null) {
						// These strings match the markers HttpUtil.httpPost returns for no network
						// and for an I/O failure. A toast is shown, but OnTaskComplete still
						// receives the same result.
						if (_taskHelper.getResult() == null
								|| _taskHelper.getResult().equals(
										"NetWork error!")
								|| _taskHelper.getResult().equals(
										"IOException")) {
							Toast.makeText(_taskContext,
									R.string.toast_network_problem,
									Toast.LENGTH_SHORT).show();
						}
						_taskCallBack.OnTaskComplete(_taskHelper.getResult());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPostExecute(result);
	}

	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
