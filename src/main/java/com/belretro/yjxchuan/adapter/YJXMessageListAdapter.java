/*
 * Shows message-center entries: updateData keeps the list and caches its size as the row count,
 * and getView reuses rows through a holder before calling bindDataToHolder. Binding formats the
 * message date as month-day hour:minute and picks the title, icon and body from the message type.
 * For types 3 and 4 it shows apply info, either with nickname, account and optional reason or as a
 * shorter text. For types 5 and 6 it also looks at the result, where 1 and 2 each select their own
 * title, icon and body.
 */
package com.belretro.yjxchuan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.YJXMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class YJXMessageListAdapter extends BaseAdapter {

	private List<YJXMessage> messages = null;

	/**
	 * Taken when updateData runs, or 0 for a null list, so getCount does not follow later changes
	 * to the list.
	 */
	private int showCount;

	private Context context;
	
	public YJXMessageListAdapter(Context context) {
		this.context = context;
	}

	public YJXMessageListAdapter(Context context, int type) {
		this.context = context;
	}

	public void updateData(List<YJXMessage> messages) {
		this.messages = messages;
		if (null != messages) {
			showCount = messages.size();
		} else {
			showCount = 0;
		}
	}

	@Override
	public int getCount() {
		return showCount;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions or a null list give null rather than an exception.
		if (null != messages && position >= 0 && position < messages.size()) {
			return messages.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListHolder listHolder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_yjx_message, null);

			listHolder = new ListHolder();
			listHolder.tv_date = (TextView) convertView
					.findViewById(R.id.tv_date);
			listHolder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			listHolder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			convertView.setTag(listHolder);
		} else {
			listHolder = (ListHolder) convertView.getTag();
		}
		bindDataToHolder(position, listHolder);

		return convertView;
	}

	@SuppressLint("SimpleDateFormat")
	private void bindDataToHolder(int position, ListHolder listHolder) {
		YJXMessage message = null;
		// The position must be within the list: otherwise message stays null and the lines below
		// dereference it.
		if (null != messages && position >= 0 && position < messages.size()) {
			message = messages.get(position);
		}
		SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm");
		// getDate is read as epoch milliseconds and formatted in the device's default time zone.
		listHolder.tv_date.setText(f.format(new Date(message.getDate())));
		if (message.getType() == 3 || message.getType() == 4) {
			// The detailed text needs both nickname and account, which fill the format's
			// placeholders in that order.
			if (message.getNickname() != null
					&& message.getJxqAccount() != null) {
				listHolder.tv_title
						.setText(context
								.getString(R.string.message_center_apply_info));
				// Clears the left icon, because a recycled row may still carry the agree or refuse
				// icon set by the type 5 or 6 branch.
				listHolder.tv_title.setCompoundDrawablesWithIntrinsicBounds(0,
						0, 0, 0);
				StringBuffer sb = new StringBuffer();
				sb.append(String.format(context
						.getString(R.string.message_center_content_apply_info),
						message.getNickname(), message.getJxqAccount()));
				// The reason and its label are appended only when a reason is present.
				if(message.getReason() != null){
					sb.append(context.getString(R.string.message_center_content_apply_reason) + message.getReason());
				}
				listHolder.tv_content.setText(sb.toString());
			} else {
				listHolder.tv_title
						.setText(context
								.getString(R.string.message_center_apply_info));
				listHolder.tv_title.setCompoundDrawablesWithIntrinsicBounds(0,
						0, 0, 0);
				listHolder
						.tv_content
						.setText(context
								.getString(R.string.message_center_content_apply_info_simple));
			}
		} else if (message.getType() == 5 || message.getType() == 6) {
			// In both result branches, the account is inserted into the matching agree or refuse
			// content string.
			if (message.getResult() == 1) {
				listHolder
						.tv_title
						.setText(context
								.getString(R.string.message_center_apply_result_agree));
				listHolder
						.tv_title
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_message_center_agree, 0, 0, 0);
				listHolder
						.tv_content
						.setText(String
								.format(context
										.getString(R.string.message_center_content_apply_result_agree),
										message.getJxqAccount()));
			} else if (message.getResult() == 2) {
				listHolder
						.tv_title
						.setText(context
								.getString(R.string.message_center_apply_result_refuse));
				listHolder
						.tv_title
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_message_center_refuse, 0, 0, 0);
				listHolder
						.tv_content
						.setText(String
								.format(context
										.getString(R.string.message_center_content_apply_result_refuse),
										message.getJxqAccount()));
			}
		}
	}
	
	static class ListHolder {
		public TextView tv_date;
		public TextView tv_title;
		public TextView tv_content;
	}
}
