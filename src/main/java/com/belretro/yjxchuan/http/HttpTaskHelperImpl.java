/*
 * Picks one HttpDefaultImpl call by taskType and keeps its returned string for getResult. Set the
 * type before AsyncTaskHandler runs doTask, and put the matching request object in params[0].
 */
package com.belretro.yjxchuan.http;

import android.content.Context;

import com.belretro.yjxchuan.http.model.FileHttpRequest;
import com.belretro.yjxchuan.http.model.LoginOnTVHttpRequest;

public class HttpTaskHelperImpl extends BasicTaskHelper {

	public HttpTaskHelperImpl(Context context) {
		super(context);
	}

	private int taskType = -1;// 任务类型
	private String result2 = "";// 结果集
	private String result;
	private HttpDefaultImpl instance = HttpDefaultImpl.getInstance();

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public int getTaskType() {
		return this.taskType;
	}

	public Object getResult() {
		// With result2 empty only result is returned; otherwise a two-element array of result and
		// result2.
		if (result2.equals("")) {
			return result;
		} else {
			String[] res = { result, result2 };
			return res;
		}
	}

	public Boolean doTask(Object... params) {
		instance.setHttpContext(context);
		boolean success = false;
		try {
			switch (getTaskType()) {
			case 1:// 删除文件
				// A params[0] of the wrong type throws ClassCastException, which is caught below
				// as a failure. A type other than 1 or 2 leaves result unchanged and still returns
				// true.
				result = instance.deleteFile((FileHttpRequest) params[0]);
				break;
			case 2:// 电视端登录
				result = instance.LoginOnTV((LoginOnTVHttpRequest) params[0]);
				break;
			}
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	public void cancel() {
	}
}
