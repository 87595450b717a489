/*
 * Blank checks that treat whitespace-only text as empty, an int test, relative time text, and a
 * random id of 32 hex digits.
 */
package com.belretro.androidcore.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * 字符串工具
 */
public class StringUtils {

	public static boolean isTrimedEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isEmpty(String s) {
		return isTrimedEmpty(s);
	}

	/** 是否为 Integer.valueOf 可以解析的十进制整数 */
	public static boolean isNumber(String s) {
		if (isTrimedEmpty(s)) {
			return false;
		}
		try {
			// Accepts a leading sign. Spaces and values beyond int range fail, e.g. " 5" and
			// "3000000000".
			Integer.valueOf(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 友好的时间显示：刚刚、N分钟前、N小时前、昨天、前天、N天前，更早的显示日期；
	 * withTime 为 true 时昨天/前天及日期后面带上时分
	 */
	public static String friendlyTimeMilli(boolean withTime, long timeMillis) {
		long diff = System.currentTimeMillis() - timeMillis;
		// Future timestamps give a negative diff and also land here.
		if (diff < 60 * 1000L) {
			return "刚刚";
		}
		if (diff < 3600 * 1000L) {
			return diff / 60000 + "分钟前";
		}
		Calendar today = Calendar.getInstance();
		// Midnight today in the default time zone.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		if (timeMillis >= today.getTimeInMillis()) {
			return diff / 3600000 + "小时前";
		}
		Date date = new Date(timeMillis);
		String time = withTime ? new SimpleDateFormat(" HH:mm", Locale.CHINA).format(date) : "";
		// Whole days before midnight plus one, e.g. 23:00 yesterday gives 1 and 30 hours before
		// midnight gives 2.
		long days = (today.getTimeInMillis() - timeMillis) / (24 * 3600 * 1000L) + 1;
		if (days == 1) {
			return "昨天" + time;
		}
		if (days == 2) {
			return "前天" + time;
		}
		if (days <= 10) {
			return days + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date) + time;
	}

	/** 新的唯一命令 id */
	public static String getCommondId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
