/*
 * Static, process-wide priority queue of Message tasks keyed by the weight in arg1. add files a
 * message under its weight, get returns the oldest message of the highest weight that still has
 * one, size counts every queued message, and makeTask builds messages from the shared pool.
 */
package com.belretro.yjxchuan.bean;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class TaskManager {

	/** 存储所有的任务 **/
	private static Map<Integer, ArrayList<Message>> tasks = new HashMap<Integer, ArrayList<Message>>();
	/** 存放所有的任务的权重,数值越大越先执行,从大到小排列 **/
	private static ArrayList<Integer> weightList = new ArrayList<Integer>();

	/** 向任务列表中添加任务 **/
	public static void add(Message msg) {
		ArrayList<Message> list = tasks.get(msg.arg1);
		if (list == null) {
			list = new ArrayList<Message>();
		}
		list.add(msg);
		tasks.put(msg.arg1, list);
		// index counts the weights greater than the new one, which gives its slot in the
		// descending list. With [5, 3], weight 4 counts one and is inserted to give [5, 4, 3]; a
		// weight already present returns early because its list is already stored.
		int index = 0;
		for (Integer w : weightList) {
			if (w > msg.arg1) {
				index++;
			} else {
				if (w == msg.arg1) {
					return;
				}
			}
		}
		weightList.add(index, msg.arg1);
	}

	/** 得到一个任务 **/
	public static Message get() {
		Message task = null;
		// Walks the weights from highest down and removes the first message of the first non-empty
		// list, so equal weights run first in, first out; a null result means nothing is queued.
		for (Integer w : weightList) {
			ArrayList<Message> list = tasks.get(w);
			if (list != null && list.size() > 0) {
				task = list.get(0);
				if (task != null) {
					list.remove(0);
					break;
				}
			}
		}
		return task;
	}

	/** 任务总数 **/
	public static int size() {
		int size = 0;
		for (Integer w : tasks.keySet()) {
			ArrayList<Message> list = tasks.get(w);
			if (list != null && list.size() > 0) {
				size += list.size();
			}
		}
		return size;
	}

	/**
	 * 构造一个任务
	 * 
	 * @param taskKey
	 * @param obj
	 * @param weight
	 * @return
	 */
	public static Message makeTask(int taskKey, Object obj, int weight) {
		Message msg = Message.obtain();
		msg.what = taskKey;
		msg.obj = obj;
		msg.arg1 = weight;
		return msg;
	}

	/**
	 * 构造一个任务
	 * 
	 * @param taskKey
	 * @param bundle
	 * @param weight
	 * @return
	 */
	public static Message makeTask(int taskKey, Bundle bundle, int weight) {
		Message msg = Message.obtain();
		msg.what = taskKey;
		msg.obj = bundle;
		msg.arg1 = weight;
		return msg;
	}
}
