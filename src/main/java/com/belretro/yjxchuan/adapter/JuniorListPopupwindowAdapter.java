/*
 * Reuses the text-row popup adapter unchanged, swapping in the member-list row layout and its
 * TextView id.
 */
package com.belretro.yjxchuan.adapter;

import android.content.Context;

import com.belretro.yjxchuan.R;

/**
 * 成员列表“更多”弹出框的列表，每行一个文字项
 */
public class JuniorListPopupwindowAdapter extends ChatPagePopupwindowAdapter {

	public JuniorListPopupwindowAdapter(Context context, String[] items) {
		super(context, items, R.layout.junior_list_popupwindow_item, R.id.junior_list_popupwindow_item_textview);
	}
}
