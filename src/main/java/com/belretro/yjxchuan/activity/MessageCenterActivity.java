/*
 * Lists the current user's stored messages from YJXMessageDao and shows a no-data view instead
 * when there are none. A receiver registered in initData reloads the whole list each time the
 * receive-message broadcast arrives, so the screen follows new messages while it is open.
 * onDestroy releases the DAO and unregisters the receiver.
 */
package com.belretro.yjxchuan.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.adapter.YJXMessageListAdapter;
import com.belretro.yjxchuan.bean.YJXMessage;
import com.belretro.yjxchuan.dao.YJXMessageDao;

import java.util.List;

public class MessageCenterActivity extends BaseActivity {

	protected static final String TAG = MessageCenterActivity.class.getName();

	private ListView lv_message;
	private YJXMessageListAdapter adapter;
	private YJXMessageDao dao;
	private List<YJXMessage> yjxMessages;
	private TextView tv_no_data;
	private ReceiveMessageReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message_center);

		initView();
		initData();
	}

	private void initView() {

		lv_message = (ListView) findViewById(R.id.lv_message);
		tv_no_data = (TextView) findViewById(R.id.tv_no_data);

		adapter = new YJXMessageListAdapter(this);

	}

	private void initData() {

		// Registered here and unregistered in onDestroy; it runs on the main thread, so it can
		// update views directly.
		receiver = new ReceiveMessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belretro.yjxchuan.ACTION_RECEIVE_MESSAGE");
		registerReceiver(receiver, filter);

		dao = new YJXMessageDao(this);
		yjxMessages = dao.getList(AppContext.getId());

		updateListView();
	}

	/**
	 * A null or empty list hides the ListView and shows tv_no_data; otherwise the adapter is given
	 * the new list and attached to the view again.
	 */
	private void updateListView() {
		//判断是否有数据
		if (null != yjxMessages && yjxMessages.size() != 0) {
			tv_no_data.setVisibility(View.GONE);
			lv_message.setVisibility(View.VISIBLE);
			adapter.updateData(yjxMessages);
			lv_message.setAdapter(adapter);
		} else {
			//对没有数据的布局进行隐藏与明朗的处理
			tv_no_data.setVisibility(View.VISIBLE);
			lv_message.setVisibility(View.GONE);
		}
	}

	public void onClickBack(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != dao) {
			dao.release();
			dao = null;
		}
		if (null != receiver) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * 接收消息广播接收器
	 */
	private class ReceiveMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Reloads from the DAO rather than appending the incoming message, so the list matches
			// what is stored at that moment.
			if (intent.getAction().equals("com.belretro.yjxchuan.ACTION_RECEIVE_MESSAGE")) {

				yjxMessages = dao.getList(AppContext.getId());
				updateListView();
			}
		}

	}

}
