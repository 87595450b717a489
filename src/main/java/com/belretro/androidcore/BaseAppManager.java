/*
 * Keeps one process-wide list of live activities in the order they were added. BaseActivity adds
 * and removes entries, so the last entry is the current screen. Finishing works on entries taken
 * out under the lock, and finish() is called after the lock is released.
 */
package com.belretro.androidcore;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity 栈管理与退出应用
 */
public class BaseAppManager {
	private static BaseAppManager instance;
	private final List<Activity> activities = new ArrayList<Activity>();

	protected BaseAppManager() {
	}

	public static synchronized BaseAppManager getInstance() {
		if (instance == null) {
			instance = new BaseAppManager();
		}
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/** 栈顶的 Activity，栈为空时返回 null */
	public synchronized Activity currentActivity() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	/** 结束所有该类的 Activity */
	public void finishActivity(Class<?> cls) {
		List<Activity> found = new ArrayList<Activity>();
		synchronized (this) {
			for (Activity a : activities) {
				if (a.getClass().equals(cls)) {
					found.add(a);
				}
			}
			// The entries are removed before finishing, so the later removeActivity calls from
			// BaseActivity.onDestroy find nothing left to remove.
			activities.removeAll(found);
		}
		for (Activity a : found) {
			a.finish();
		}
	}

	/** 退出应用 */
	public void AppExit(Context context) {
		List<Activity> all;
		synchronized (this) {
			all = new ArrayList<Activity>(activities);
			activities.clear();
		}
		for (Activity a : all) {
			a.finish();
		}
		// The process is killed right after the finish requests, so the activities may never reach
		// onDestroy.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
