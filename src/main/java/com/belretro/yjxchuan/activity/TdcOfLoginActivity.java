/*
 * Shows a QR code that lets an elder's account log in, and lets the user share that code as an
 * image. initData checks the network, reads the Elder from the intent and queues a MainService
 * token task. When the task finishes, MainService calls refresh, which hands the result to
 * showTdc. showTdc turns the account and token into the QR bitmap and shows how long the code
 * stays valid. sendBtnOnClick saves that bitmap as a PNG and opens a share chooser, so it has
 * nothing to do until showTdc has run.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.google.zxing.client.android.TwoDCodeUtils;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.ActivityUtils;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.FilePathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码登陆
 * */
public class TdcOfLoginActivity extends BaseActivity {
	private ProgressBar progressBar;
	private ImageView imageView;
	/**
	 * Null until showTdc builds a code. sendBtnOnClick does nothing while it is null, and
	 * onDestroy recycles it.
	 */
	private Bitmap bitmap = null;
	private ImageButton sendBtn;
	private TextView expiresInTimeTextView;
	
	/**
	 * Set once in initData from the "elder" extra. showTdc reads its account number and
	 * sendBtnOnClick reads its id.
	 */
	private Elder elder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tdc_login);
		initView();
		initData();
	}
	
	/**
	 * Must run before initData, which uses progressBar and imageView.
	 */
	private void initView() {
		progressBar = (ProgressBar) findViewById(R.id.activity_tdc_login_progressBar);
		imageView = (ImageView) findViewById(R.id.activity_tdc_login_imageview);
		sendBtn = (ImageButton) findViewById(R.id.activity_tdc_login_send);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendBtnOnClick();
			}
		});
		expiresInTimeTextView = (TextView) findViewById(R.id.activity_tdc_login_expiresin_text);
	}
	
	public void onClickBack(View view) {
		finish();
	}
	
	protected void sendBtnOnClick() {
		if(bitmap == null) {
			return;
		}
		
		String dirPath = FilePathUtils.getElderLoginTdcImagePath(AppContext.getId(), elder.getId());
		// A null, empty or whitespace-only path is taken to mean that storage is unavailable.
		if(StringUtils.isTrimedEmpty(dirPath)) {
			Toast.makeText(TdcOfLoginActivity.this, "储存卡已拔出，该功能暂不可用", Toast.LENGTH_LONG).show();
			return;
		}
		
		
		File file = new File(dirPath);
		FileOutputStream out = null;
		try {
			file.createNewFile();
			// FileOutputStream truncates the file if createNewFile found it already there, so an
			// earlier image is overwritten.
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			sendIntent.setType("image/png");
			startActivity(Intent.createChooser(sendIntent, "发送给亲友"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void initData() {
		if(!ActivityUtils.isNetworkConnected(this)) {
			Toast.makeText(this, "请连接网络后再查看登录二维码", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		
		
		Intent intent = getIntent();
		if(intent == null) {
			Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		elder = (Elder) intent.getSerializableExtra("elder");
		if(elder == null) {
			Toast.makeText(this, R.string.init_data_wrong, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// MainService reads the account and elder id from these two keys to request the token.
		Bundle bundle = new Bundle();
		bundle.putString("account", elder.getAccountNumber());
		bundle.putString("elderId", elder.getId());
		
		Message msg = Message.obtain();
		msg.what = MainService.TASK_TYPE_GET_TOKEN_OF_TDC;
		msg.obj = bundle;
		msg.arg1 = 5;
		// The task runs in MainService, which later passes its result to refresh with the same
		// task type.
		MainService.handleTask(MainService.HANDLE_TASK_TYPE_ADD, msg);
		progressBar.setVisibility(View.VISIBLE);
		
		//设置图片高度
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// Only the height is changed, so the image area becomes as tall as the screen is wide.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		params.height = width;
		imageView.setLayoutParams(params);
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	
	@Override
	public void refresh(int taskId, JSONObject resultObj) {
		// Results from any other task are ignored.
		switch (taskId) {
		case MainService.TASK_TYPE_GET_TOKEN_OF_TDC:
			showTdc(resultObj);
			break;

		default:
			break;
		}
	}
	
	private void showTdc(JSONObject resultObj) {
		progressBar.setVisibility(View.INVISIBLE);
		
		// A result with no errorCode is treated as success.
		int errorCode = resultObj.optInt("errorCode", 0);
		switch (errorCode) {
		case 0://成功
			try {
				String token = resultObj.optString("token", null);

				JSONObject tokenObj = new JSONObject();
				tokenObj.put("account", elder.getAccountNumber());
				tokenObj.put("token", token);

				String jsonStr = tokenObj.toString();
				// ISO-8859-1 turns each byte into one char from 0 to 255, so the string carries
				// the UTF-8 bytes unchanged. For example, one three-byte character becomes three
				// chars.
				String str = new String(jsonStr.getBytes("UTF-8"),
						"ISO-8859-1");
				// If this throws, bitmap keeps its old value, which is null on the first result.
				bitmap = TwoDCodeUtils.CreateTwoDCode(str);
			} catch (WriterException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// When the code could not be built, the image stays empty but the expiry text is still
			// set.
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} 
			
			// The value is in seconds. For example, 90061 gives 1天1小时1分.
			// A missing value shows 0天0小时0分.
			long expiresInSeconds = resultObj.optLong("expiresIn", 0);
			int day = (int) (expiresInSeconds / 3600 / 24);
			int hour = (int) ((expiresInSeconds - 3600*24*day) / 3600);
			// Leftover seconds are dropped: 119 seconds gives 0天0小时1分.
			int minute = (int) ((expiresInSeconds - 3600*24*day - 3600*hour) / 60);
			expiresInTimeTextView.setText(new StringBuilder().append(day).append("天")
					.append(hour).append("小时").append(minute).append("分").toString());
			
			break;

		default:
			// Any non-zero error code is handled by BaseActivity.defaultRefresh.
			defaultRefresh(errorCode, resultObj);
			break;
		}
	}
}
