/*
 * A login screen with account and password fields: the back button closes the activity, and the
 * login button runs loginBtnOnClick, which checks the account first and then the password,
 * clearing whichever field is blank and stopping there.
 */
package com.belretro.yjxchuan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.R;

public class YJXLoginActivity extends BaseActivity {
	private Button loginBtn;
	private EditText accountEditText;
	private EditText passwordEditText;
	private ImageButton goBackBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView runs, because the findViewById lookups there
		// would otherwise find no views.
		setContentView(R.layout.activity_yjx_login);
		initView();
		initData();
	}
	private void initView(){
		accountEditText = (EditText) findViewById(R.id.activity_yjx_login_account);
		passwordEditText = (EditText) findViewById(R.id.activity_yjx_login_psw);
		goBackBtn = (ImageButton) findViewById(R.id.activity_yjx_login_goback);
		goBackBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				YJXLoginActivity.this.finish();
			};
		});
		loginBtn = (Button) findViewById(R.id.activity_yjx_login_btn);
		loginBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				YJXLoginActivity.this.loginBtnOnClick();
			};
		});
	}
	private void initData(){
		
	}
	protected void loginBtnOnClick() {
		String account = accountEditText.getText().toString();
		// Input that StringUtils.isTrimedEmpty treats as blank, such as a few spaces, is wiped
		// from the field, and the password is then not read at all.
		if(StringUtils.isTrimedEmpty(account)){
			accountEditText.setText("");
			return;
		}
		String password = passwordEditText.getText().toString();
		if(StringUtils.isTrimedEmpty(password)){
			passwordEditText.setText("");
			return;
		}
	}
}
