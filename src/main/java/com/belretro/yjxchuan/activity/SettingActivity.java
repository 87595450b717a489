/*
 * Hosts the settings screen, whose view and behaviour come from AssistLocalSettingLayout. The
 * activity builds the layout, uses its view as content, and forwards service results, a returned
 * NormalSetting and pause events to it. The message-center row is the only click handled here.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.activity.assist.AssistLocalSettingLayout;
import com.belretro.yjxchuan.bean.NormalSetting;

import org.json.JSONObject;

/**
 * 设置界面，其功能由 AssistLocalSettingLayout 完成
 */
public class SettingActivity extends BaseActivity {

	private static final int REQUEST_CODE_NORMAL_SETTING = 1;
	private AssistLocalSettingLayout assistLocalSettingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		assistLocalSettingLayout = new AssistLocalSettingLayout(this);
		// getLayout(null) must run before findViewById, because the message-center row is looked
		// up inside the content it returns.
		setContentView(assistLocalSettingLayout.getLayout(null));
		findViewById(R.id.activity_setting_message_center).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this, MessageCenterActivity.class));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 常规设置修改后，由 AssistLocalSettingLayout 在更新成功时保存到本地
		if (requestCode == REQUEST_CODE_NORMAL_SETTING && resultCode == RESULT_OK && data != null) {
			// Replaces the layout's setting object with the one passed back under the "setting"
			// extra. Cancelled results and results without data leave it unchanged.
			assistLocalSettingLayout.mSetting = (NormalSetting) data.getSerializableExtra("setting");
		}
	}

	/**
	 * 服务返回的结果（8 更新常规设置、29 退出登录）交给 AssistLocalSettingLayout 处理
	 */
	@Override
	public void refresh(int type, JSONObject jsonObject) {
		assistLocalSettingLayout.refresh(type, jsonObject);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Forwarded after the superclass call, so the layout can react whenever this screen leaves
		// the foreground.
		assistLocalSettingLayout.onPause();
	}
}
