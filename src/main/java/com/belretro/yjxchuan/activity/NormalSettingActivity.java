/*
 * Loads the user's music-notification setting through MainService's task queue and shows it in a
 * checkbox. When the user leaves, it pushes any change back and returns the edited setting to the
 * caller. initData queues a get task, and MainService later calls refresh with the task type,
 * which routes the reply to showNormalSetting or updateNormalSetting. netSetting holds the copy
 * loaded from the server and mSetting the copy the user edits. goBack compares the two with equals
 * to decide whether an update task is needed.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.yjxchuan.LoginUserInfo;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.NormalSetting;
import com.belretro.yjxchuan.service.MainService;

import org.json.JSONObject;

/**
 * 应用的基本设置界面
 */
public class NormalSettingActivity extends BaseActivity {

	private ImageButton				gobackBtn;
	private ProgressBar				progressBar;

	private CheckBox 				cb_open_music;
	/**
	 * Server copy of the setting; it keeps the NormalSetting default until a get reply with
	 * errorCode 0 arrives.
	 */
	private NormalSetting			netSetting = new NormalSetting();
	/**
	 * Edited copy that the checkbox listener keeps in step; it is also what goBack returns to the
	 * caller.
	 */
	private NormalSetting			mSetting = new NormalSetting();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_normal_setting);
		
		initView();
		initData();
	}

	private void initView() {
		gobackBtn = (ImageButton) findViewById(R.id.activity_normal_setting_goback);
		gobackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		progressBar = (ProgressBar) findViewById(R.id.activity_normal_setting_progressBar);
		
		cb_open_music = (CheckBox) findViewById(R.id.cb_open_music);
		cb_open_music.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// showNormalSetting's setChecked calls also reach this listener whenever they
				// change the box state.
				if (isChecked) {
					mSetting.setOpenMusicNotifi(true);
				}
				else {
					mSetting.setOpenMusicNotifi(false);
				}
			}
		});
	}

	private void initData() {
		//获取网络上保存的用户参数信息
		Message task = Message.obtain();
		task.what = MainService.TASK_TYPE_GET_NORMAL_SETTING;
		task.arg1 = 5;
		MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
		
		// Stays visible until the get reply reaches showNormalSetting, which hides it.
		progressBar.setVisibility(View.VISIBLE);
	}
	
	private void goBack() {
		if (netSetting != null && mSetting != null) {
			// If no successful get arrived, netSetting is still the default, so the edited value
			// is compared against that default.
			if (!mSetting.equals(netSetting)) {
				//更新到网站
				Bundle bundle = new Bundle();
				// The flag goes to the server as the string "1" or "0".
				bundle.putString("isOpenMusicNotifi", (mSetting.isOpenMusicNotifi() ? "1" : "0"));
				
				Message task = Message.obtain();
				task.what = MainService.TASK_TYPE_UPDATE_NORMAL_SETTING;
				task.obj = bundle;
				task.arg1 = 5;
				MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
			}
		}
		Intent data = new Intent();
		// The edited setting is returned with RESULT_OK even when nothing changed.
		data.putExtra("setting", mSetting);
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	public void refresh(int type, JSONObject jsonObject) {
		switch (type) {
		case MainService.TASK_TYPE_GET_NORMAL_SETTING:
			showNormalSetting(jsonObject);
			break;
		case MainService.TASK_TYPE_UPDATE_NORMAL_SETTING:
			updateNormalSetting(jsonObject);
			break;
		}
	}

	private void updateNormalSetting(JSONObject jsonObject) {
		progressBar.setVisibility(View.INVISIBLE);
		// A reply without errorCode counts as 0, so the new value is cached locally as 1 or 0.
		int errorCode = jsonObject.optInt("errorCode", 0);
		switch (errorCode) {
		case 0:
			//更新本地会话参数
			LoginUserInfo.getPreferences(getApplicationContext()).edit().putInt("isOpenMusicNotifi", (mSetting.isOpenMusicNotifi() ? 1 : 0)).commit();
			break;
		default:
			defaultRefresh(errorCode, jsonObject);
			break;
		}
	}
	
	private void showNormalSetting(JSONObject jsonObject) {
		progressBar.setVisibility(View.INVISIBLE);
		
		int errorCode = jsonObject.optInt("errorCode", 0);
		switch (errorCode) {
		case 0:
			// A missing field defaults to 1, meaning on; any value of 0 or below means off, for
			// example 0 gives false and 2 gives true.
			netSetting.setOpenMusicNotifi(jsonObject.optInt("isOpenMusicNotifi", 1) <= 0 ? false : true);
			
			cb_open_music.setChecked(netSetting.isOpenMusicNotifi());
			
			mSetting.setOpenMusicNotifi(netSetting.isOpenMusicNotifi());
			
			break;
		default:{
			// On an error reply, the box and mSetting fall back to the value cached by
			// updateNormalSetting, which defaults to 1 (on); netSetting is left unchanged.
			boolean isOpenMusicNotifi = (LoginUserInfo.getPreferences(getApplicationContext()).getInt("isOpenMusicNotifi", 1) >0 ? true : false);
			
			cb_open_music.setChecked(isOpenMusicNotifi);
			
			mSetting.setOpenMusicNotifi(isOpenMusicNotifi);
			
			defaultRefresh(errorCode, jsonObject);
			break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			goBack();
			break;
		}
		default:
			break;
		}
		// The back key runs goBack and is still passed on to super.
		return super.onKeyDown(keyCode, event);
	}

}
