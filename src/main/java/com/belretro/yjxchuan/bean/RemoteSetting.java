/*
 * Per-elder settings: font size, maximum sound level, calendar, background image and an on/off
 * flag. The font and calendar getters replace a null field with NORMAL or GREGORIAN and store it,
 * so those reads never return null. Two change checks compare this instance against another, and
 * equals compares all five settings.
 */
package com.belretro.yjxchuan.bean;

import com.belretro.yjxchuan.activity.RemoteSettingActivity.Calendar;
import com.belretro.yjxchuan.activity.RemoteSettingActivity.FontSize;

public class RemoteSetting {

	private String id;
	private String elderId;
	private FontSize fontSize;
	private int maxSoundSize;
	private Calendar calendar;
	private String bgImageName;
	private boolean isOpen;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getElderId() {
		return elderId;
	}

	public void setElderId(String elderId) {
		this.elderId = elderId;
	}

	public FontSize getFontSize() {
		// The default is written back into the field, so after the first read toString also shows
		// NORMAL instead of null.
		if (fontSize == null) {
			fontSize = FontSize.NORMAL;
		}
		return fontSize;
	}

	public void setFontSize(FontSize fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * No default is filled in here, so an unset value reads as 0.
	 */
	public int getMaxSoundSize() {
		return maxSoundSize;
	}

	public void setMaxSoundSize(int maxSoundSize) {
		this.maxSoundSize = maxSoundSize;
	}

	public Calendar getCalendar() {
		if (calendar == null) {
			calendar = Calendar.GREGORIAN;
		}
		return calendar;
	}

	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
	}

	public String getBgImageName() {
		return bgImageName;
	}

	public void setBgImageName(String bgImageName) {
		this.bgImageName = bgImageName;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	/**
	 * 字体和日历是否改变,不需要重启,直接调用
	 * 
	 * @param setting
	 * @return
	 */
	public boolean isFontOrTimeChange(RemoteSetting setting) {
		boolean changed = false;
		// Compares enums by identity. Both sides are read through their getters, so a null counts
		// as NORMAL or GREGORIAN.
		if (this.getFontSize() != setting.getFontSize() || this.getCalendar() != setting.getCalendar()) {
			changed = true;
		}
		return changed;
	}

	/**
	 * 判断背景图片是否改变,如果改变,要重启
	 * 
	 * @param setting
	 * @return
	 */
	public boolean isBgImageChange(RemoteSetting setting) {
		return !this.bgImageName.equals(setting.getBgImageName());
	}

	@Override
	public boolean equals(Object o) {
		// id and elderId are ignored. Any exception gives false instead of propagating.
		boolean equal = false;
		try {
			if (o instanceof RemoteSetting) {
				RemoteSetting setting = (RemoteSetting) o;
				// fontSize and calendar go through the getters so that a null matches the default,
				// while bgImageName is compared null-safely by hand.
				if (this.getFontSize() == setting.getFontSize() && this.maxSoundSize == setting.getMaxSoundSize()
						&& this.getCalendar() == setting.getCalendar() && (this.bgImageName == null ? setting.getBgImageName() == null : this.bgImageName.equals(setting.getBgImageName()))
						&& this.isOpen == setting.isOpen()) {
					equal = true;
				}
			}
		} catch (Exception e) {

		}
		return equal;
	};

	@Override
	public String toString() {
		// Reads the fields directly, so fontSize or calendar print null if no getter has run yet;
		// id and elderId are left out.
		return "RemoteSetting [fontSize=" + fontSize + ", maxSoundSize=" + maxSoundSize + ", calendar=" + calendar
				+ ", bgImageName=" + bgImageName + ", isOpen=" + isOpen + "]";
	}

}
