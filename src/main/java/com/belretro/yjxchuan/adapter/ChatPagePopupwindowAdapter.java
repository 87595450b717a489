/*
 * List adapter for a popup menu that shows each item string in a TextView inside a row layout. A
 * row is inflated only when no recycled row is offered. The public constructor uses the chat popup
 * row, while subclasses pass their own layout and TextView id.
 */
package com.belretro.yjxchuan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belretro.yjxchuan.R;

/**
 * 聊天界面“更多”弹出框的列表，每行一个文字项
 */
public class ChatPagePopupwindowAdapter extends BaseAdapter {

	private Context context;
	private String[] items;
	private int layout;
	private int textViewId;

	public ChatPagePopupwindowAdapter(Context context, String[] items) {
		this(context, items, R.layout.chat_page_popupwindow_item, R.id.chat_page_popupwindow_item_textview);
	}

	protected ChatPagePopupwindowAdapter(Context context, String[] items, int layout, int textViewId) {
		this.context = context;
		this.items = items;
		this.layout = layout;
		this.textViewId = textViewId;
	}

	@Override
	public int getCount() {
		// A null array gives an empty list. getItem and getView assume the position lies within
		// the array.
		return items == null ? 0 : items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, so the root layout parameters from the row XML are not
			// applied. Recycled rows only have their text replaced.
			convertView = LayoutInflater.from(context).inflate(layout, null);
		}
		((TextView) convertView.findViewById(textViewId)).setText(items[position]);
		return convertView;
	}
}
