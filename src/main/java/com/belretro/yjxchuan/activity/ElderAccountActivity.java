/*
 * Shows an Elder's account number and editable nickname, and links to TdcOfLoginActivity and
 * ChangePswActivity with the same Elder. A changed nickname is saved by queuing a
 * TASK_TYPE_UPDATE_ELDER_MSG message on MainService while a loading dialog is shown. The reply
 * arrives through refresh, which on success updates the local Elder and returns it to the caller
 * with RESULT_OK.
 */
package com.belretro.yjxchuan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.view.LoadingDialog;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.service.MainService;

import org.json.JSONObject;

/**
 * 老人的帐号信息界面
 * 
 *
 */
public class ElderAccountActivity extends BaseActivity {

	private LinearLayout layout_admin;
	private TextView tv_account;
	private EditText et_enickname;
	
	//数据
	private Elder elder;
	
	/**
	 * Not cancelable, so the user cannot dismiss it while an update is pending; refresh cancels it
	 * when the reply arrives.
	 */
	private LoadingDialog loadingDialog;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_elder_account);
		loadingDialog = new LoadingDialog(ElderAccountActivity.this, R.string.pd_upload_person_info);
        loadingDialog.setCancelable(false);
		// The "elder" extra is required: the lines below call its getters without a null check.
		elder = (Elder) getIntent().getSerializableExtra("elder");
		layout_admin = (LinearLayout) findViewById(R.id.layout_admin);
		tv_account = (TextView) findViewById(R.id.tv_account);
		et_enickname = (EditText) findViewById(R.id.et_enickname);

		tv_account.setText(getString(R.string.elder_account_account) + elder.getAccountNumber());
		et_enickname.setText(elder.getEnickname());
		// The admin section is shown only when the Elder is an admin, and is removed from the
		// layout otherwise.
		layout_admin.setVisibility(elder.isAdmin() ? View.VISIBLE : View.GONE);
	}
	
	public void onClickLoginTdc(View view) {
		Intent intent = new Intent(this, TdcOfLoginActivity.class);
		intent.putExtra("elder", elder);
		startActivity(intent);
	}
	
	public void onClickChangePwd(View view) {
		Intent intent = new Intent(this, ChangePswActivity.class);
		intent.putExtra("elder", elder);
		startActivity(intent);
	}
	
	public void onClickSave(View view) {
		// Both sides are trimmed before comparing, so no request is sent when the nickname is
		// unchanged. For example, a stored " Tom" and an input of "Tom " are equal and just close
		// the screen, as does a null stored nickname with blank input.
		if( (elder.getEnickname() == null && et_enickname.getText().toString().trim().equals(""))  
			|| (elder.getEnickname() != null && et_enickname.getText().toString().trim().equals(elder.getEnickname().trim()))){
			
			finish();
		} else if(et_enickname.getText().toString().trim().equals("")) {
			Toast.makeText(this, R.string.toast_input_enickname, Toast.LENGTH_SHORT).show();
		} else {
			updateElderMsg();
		}
	}
	
	/**
	 * 点击TitleBar的后退按钮
	 * @param view
	 */
	public void onClickBack(View view) {
		finish();
	}
	
	private void updateElderMsg() {
		if(!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		Bundle bundle = new Bundle();
		bundle.putShort("isPicChange", (short)0);
		bundle.putString("elderId", elder.getId());
		// The nickname is sent trimmed, the same form that onClickSave compares and that refresh
		// stores on success.
		bundle.putString("nickname", et_enickname.getText().toString().trim());
		
		Message task = Message.obtain();
		task.what = MainService.TASK_TYPE_UPDATE_ELDER_MSG;
		task.obj = bundle;
		task.arg1 = 5;
		
		MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, task);
	}
	
	/**
	 * Handles only the reply to the update task; replies of any other type are ignored here.
	 */
	@Override
	public void refresh(int type, JSONObject resultOfJson) {
		switch (type) {
		case MainService.TASK_TYPE_UPDATE_ELDER_MSG:
			if(loadingDialog.isShowing()) {
				loadingDialog.cancel();
			}
			// A reply without "errorCode" counts as success, because the default is 0.
			int errorCode = resultOfJson.optInt("errorCode", 0);
			switch(errorCode) {
			case 0:
				// The local Elder is changed only after the server confirms the update. It is then
				// put in the result so the caller can replace its own copy.
				elder.setEnickname(et_enickname.getText().toString().trim());
				Toast.makeText(ElderAccountActivity.this, R.string.toast_modify_success, Toast.LENGTH_SHORT).show();
				Intent data = new Intent();
				data.putExtra("elder", elder);
				setResult(Activity.RESULT_OK, data);
				finish();
				break;
			default:
				// On failure the server's message is shown (empty if absent) and the screen stays
				// open, so the user can edit and save again.
				String errorMsg = resultOfJson.optString("errorMsg", "");
				Toast.makeText(ElderAccountActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				break;
			}
			break;
		}
	}
}
