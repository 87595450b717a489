/*
 * Displays the account number of the Elder passed in the "elder" extra and offers two ways on. One
 * button forwards that Elder to JXQLoginOnTVActivity, and the other closes this screen with
 * RESULT_OK so the caller can continue.
 */
package com.belretro.yjxchuan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;

/**
 * 创建家信圈成功Activity
 * 
 *
 */
public class CreateJxqSuccessActivity extends BaseActivity {

	//家信圈信息布局
	private LinearLayout jxqNameLayout;
	//家信圈名字TextView
	private TextView jxqNameTextView;
	//协助登陆按钮
	private Button assistLoginBtn;
	//进入家信圈按钮
	private Button enterJxqBtn;
	
	/**
	 * Read from the intent in initData; the assist-login listener reads it at click time, so the
	 * value sent is whatever initData stored.
	 */
	private Elder elder;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_jxq_success);
		// initView must run first, because initData changes the visibility and text of views that
		// initView looks up.
		initView();
		initData();
	}

	private void initView() {
		jxqNameLayout = (LinearLayout)findViewById(R.id.jxq_name_layout);
		jxqNameTextView = (TextView)findViewById(R.id.jxq_name);
		
		assistLoginBtn = (Button)findViewById(R.id.assist_login);
		assistLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CreateJxqSuccessActivity.this, JXQLoginOnTVActivity.class);
				intent.putExtra("elder", elder);
				startActivity(intent);
			}
		});
		
		enterJxqBtn = (Button)findViewById(R.id.enter_jxq);
		enterJxqBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishes with RESULT_OK and no data, whereas onClickBack finishes without a
				// result, so the caller sees RESULT_CANCELED in that case.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		Intent intent = getIntent();
		if(intent != null) {
			elder = (Elder)intent.getSerializableExtra("elder");
			if(elder == null) {
				assistLoginBtn.setVisibility(View.GONE);
			} else {
				// The name row is made visible only for a non-blank account number; otherwise it
				// keeps the visibility set in the layout.
				if(!StringUtils.isTrimedEmpty(elder.getAccountNumber())) {
					jxqNameLayout.setVisibility(View.VISIBLE);
					jxqNameTextView.setText(elder.getAccountNumber());
				}
			}
		}
	}
	
	/**
	 * 点击TitleBar的后退按钮
	 * @param view
	 */
	public void onClickBack(View view) {
		finish();
	}
}
