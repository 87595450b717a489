/*
 * Last guide page with two buttons, one to create and one to join. Each button records the guide
 * as done by writing guideTime 1 to preferences. It then opens MainActivity with a "requestCode"
 * extra choosing create or search, and finishes so this page is not left on the back stack.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;

public class Guide3Activity extends BaseActivity {

	
	private Button createJxqBtn;
	private Button joinJxqBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_join_elder_layout);
		initView();
		initData();
	}

	private void initView() {
		createJxqBtn = (Button)findViewById(R.id.create_join_elder_layout_create_btn);
		createJxqBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the create path sets this flag; the join path leaves it unchanged.
				AppContext.isFirstTimeUsed = true;
				AppConfig.getPreferences(Guide3Activity.this).edit().putInt("guideTime", 1).commit();
				Intent intent = new Intent(Guide3Activity.this, MainActivity.class);
				// Passed as an ordinary extra with startActivity, not as a request code for a
				// result.
				intent.putExtra("requestCode", MainActivity.REQUEST_CODE_CREATE_JXQ);
				startActivity(intent);
				finish();
			}
		});
		
		joinJxqBtn = (Button)findViewById(R.id.create_join_elder_layout_join_btn);
		joinJxqBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same preference write as the create button, so either choice ends the guide.
				AppConfig.getPreferences(Guide3Activity.this).edit().putInt("guideTime", 1).commit();
				Intent intent = new Intent(Guide3Activity.this, MainActivity.class);
				intent.putExtra("requestCode", MainActivity.REQUEST_CODE_SEARCH_JXQ);
				startActivity(intent);
				finish();
			}
		});
	}

	private void initData() {
		
	}
}
