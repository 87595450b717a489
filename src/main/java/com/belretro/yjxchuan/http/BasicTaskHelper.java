/*
 * Unit of work for AsyncTaskHandler: doTask runs off the UI thread, getResult is read after it,
 * and cancel runs on cancellation.
 */
package com.belretro.yjxchuan.http;

import android.content.Context;

public abstract class BasicTaskHelper {

	protected Context context = null;
	
	public BasicTaskHelper(Context context){
		this.context = context;
	}
	
	public abstract Boolean doTask(Object... params);

	public abstract Object getResult();
	
	public abstract void cancel();
}
