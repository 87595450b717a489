/*
 * Logs the elder's account onto a TV with either a typed code or a scanned QR code from
 * CaptureActivity. Both paths end in loginOnTV. It builds a LoginOnTVHttpRequest and runs it
 * through AsyncTaskHandler, with a progress dialog shown from begin to end. An errorCode of 0
 * closes the screen with a success toast. CODE_NOT_LOGIN runs AutoLoginTask and retries with the
 * same code and url. Any other code clears the input and shows the server's message. The elder is
 * read from the intent in onCreate, and its account number goes into every request.
 */
package com.belretro.yjxchuan.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.client.android.CaptureActivity;
import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.bean.Elder;
import com.belretro.yjxchuan.http.AsyncTaskCallback;
import com.belretro.yjxchuan.http.AsyncTaskHandler;
import com.belretro.yjxchuan.http.HttpTaskHelperImpl;
import com.belretro.yjxchuan.http.model.BaseHttpResponse;
import com.belretro.yjxchuan.http.model.LoginOnTVHttpRequest;
import com.belretro.yjxchuan.net.URLs;
import com.belretro.yjxchuan.thread.AutoLoginTask;
import com.belretro.yjxchuan.utils.BelreTroError;

/**
 * 登录电视
 */
public class JXQLoginOnTVActivity extends BaseActivity {
	protected static final String TAG = "JXQLoginOnTVActivity";
	/**
	 * Request code for the scan, matched again in onActivityResult.
	 */
	private static final int RC_SCAN_TDC = 0;
	private EditText et_code;
	private ProgressDialog progressDialog;
	/**
	 * Parses each response body into BaseHttpResponse.
	 */
	private Gson gson = new Gson();
	private Elder elder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jxq_login_on_tv);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.pd_logining_on_tv));
		et_code = (EditText) findViewById(R.id.et_code);
		// Read once here. loginOnTV reads its account number for each request.
		elder = (Elder) getIntent().getSerializableExtra("elder");
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data can be null when cancelled, so it returns before reading the scan extras.
		if(resultCode==RESULT_CANCELED)
			return;
		switch (requestCode) {
		case RC_SCAN_TDC:
			//处理扫描结果
			String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
			String result = data.getStringExtra("SCAN_RESULT");
			LogUtil.i(TAG, "二维码扫描返回结果："+result);
			LogUtil.i(TAG, "二维码扫描返回类型："+formatName);
			// The scanned text is passed as the url with a null code.
			loginOnTV(null, result);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 返回
	 * @param view
	 */
	public void onClickBack(View view){
		finish();
	}

	/**
	 * 通过登录码登录
	 * @param view
	 */
	public void onClickLoginByCode(View view){
		String code = et_code.getText().toString().trim();
		// Input is trimmed, so spaces alone also get the prompt.
		if(code.equals("")){
			Toast.makeText(this, R.string.toast_input_code_please, Toast.LENGTH_SHORT).show();
			return;
		}
		loginOnTV(code, null);
	}
	
	public void onClickLoginByTdc(View view){
		Intent intent = new Intent(this, CaptureActivity.class);
		// The scan action that CaptureActivity answers with SCAN_RESULT extras.
		intent.setAction("com.google.zxing.client.android.SCAN");
		startActivityForResult(intent, RC_SCAN_TDC);
	}
	
	/**
	 * Callers pass either a code with a null url or a null code with the scanned text. The request
	 * carries whichever was given.
	 */
	private void loginOnTV(String code, String url) {
		HttpTaskHelperImpl helperImpl = new HttpTaskHelperImpl(this);
		helperImpl.setTaskType(2);
		LoginOnTVHttpRequest loginHttpRequest = new LoginOnTVHttpRequest();
		//判断扫描的url是否是登录电视的二维码url
		if(url!=null){
			String tdcLoginUrl = URLs.getTdcLoginTVUrl(this);
			String httpStrUrl = "http://www.service.example/puty/tdcLoginTV";
			// The scan is accepted only if it starts with the configured TV-login URL or the fixed
			// prefix. Otherwise the input is cleared, a toast is shown and no request is sent.
			if(url.startsWith(tdcLoginUrl) || url.startsWith(httpStrUrl)){
				loginHttpRequest.setUrl(url);
			}else{
				et_code.setText("");
				Toast.makeText(this, R.string.toast_login_on_tv_tdc_wrong, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		loginHttpRequest.setCode(code);
		loginHttpRequest.setJxqName(elder.getAccountNumber());
				
		new AsyncTaskHandler(this, new AsyncTaskCallback() {

			@Override
			public void OnTaskFailed() {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}

			@Override
			public void OnTaskComplete(Object result) {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				String httpResult = String.valueOf(result);
				LogUtil.i(TAG, "请求返回信息："+httpResult);
				BaseHttpResponse baseHttpResponse = gson.fromJson(httpResult, BaseHttpResponse.class);
				// Dispatches on the server's error code. The progress dialog has already been
				// closed above.
				switch (baseHttpResponse.getErrorCode()) {
				case 0:
					finish();
					Toast.makeText(JXQLoginOnTVActivity.this, R.string.toast_login_on_tv_success, Toast.LENGTH_SHORT).show();
					break;
				case BelreTroError.CODE_NOT_LOGIN:
					// 登录过期，自动登录后重试
					new AutoLoginTask(JXQLoginOnTVActivity.this){
						@Override
						protected void onPostExecute(Boolean result) {
							if(result){
								loginOnTV(code, url);
							}
							super.onPostExecute(result);
						}
						
					}.execute(Message.obtain());
					break;
				default:
					et_code.setText("");
					Toast.makeText(JXQLoginOnTVActivity.this, baseHttpResponse.getErrorMsg(), Toast.LENGTH_SHORT).show();
					break;
				}				
			}

			@Override
			public void OnTaskCancle() {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}

			@Override
			public void OnTaskBegin() {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}
		}, helperImpl).execute(loginHttpRequest);
	}
}
