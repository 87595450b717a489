/*
 * Hooks that AsyncTaskHandler calls on the UI thread for start, result, failure and cancel.
 */
package com.belretro.yjxchuan.http;

public interface AsyncTaskCallback {
	
	void OnTaskBegin();
	
	void OnTaskComplete(Object Obj);

	void OnTaskFailed();
	
	void OnTaskCancle();
}
