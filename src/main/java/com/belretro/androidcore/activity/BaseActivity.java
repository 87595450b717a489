/*
 * A base activity that is registered with BaseAppManager from onCreate to onDestroy. It exposes a
 * main-thread Handler and gives subclasses a logging refresh hook and a toast fallback for errors.
 */
package com.belretro.androidcore.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belretro.androidcore.BaseAppManager;
import com.belretro.androidcore.utils.LogUtil;

import org.json.JSONObject;

/**
 * 所有界面的基类：在 BaseAppManager 的栈中登记，接收服务返回的 refresh 回调
 */
public class BaseActivity extends Activity {
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseAppManager.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, so currentActivity stops returning this screen once
		// destruction starts.
		BaseAppManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/** 主线程的 Handler */
	public Handler getHandler() {
		return handler;
	}

	/** 服务返回的结果，子类按 what（任务类型）处理 */
	public void refresh(int what, JSONObject jsonObject) {
		LogUtil.i(getClass().getSimpleName(), "refresh", "what = " + what + ", json = " + jsonObject);
	}

	/** 默认的错误处理：提示服务器的 errorMsg，没有则提示错误码 */
	public void defaultRefresh(int errorCode, JSONObject jsonObject) {
		// jsonObject must be non-null. Without an "errorMsg" key, errorCode 500 shows the fallback
		// text with 500 filled in.
		String errorMsg = jsonObject.optString("errorMsg", String.format("错误码：%d", errorCode));
		Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
	}
}
