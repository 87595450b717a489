/*
 * Collects an account and password, checks them locally, encrypts the password and posts both to
 * the registration URL from a background task. registerBtnOnClick checks in order: non-blank
 * account, non-blank password, 6 to 16 ASCII letters or digits, agreement box checked. It stops at
 * the first failure with a toast. The password's MD5 string is RSA-encrypted with the "publicKey"
 * preference or a built-in key, hex-encoded, and handed with the account to RegisterTask. If the
 * JSON reply's errorCode is 0 or absent, the activity finishes with RESULT_OK and returns the
 * account and encrypted password; otherwise it shows a message and stays open.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.security.MD5Coder;
import com.belretro.androidcore.security.RSACoder;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.view.LoadingDialog;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.net.URLs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class YJXRegisterActivity extends BaseActivity {

	private static final String TAG = "YJXRegisterActivity";

	private ImageButton goBackBtn;

	// 账号
	private EditText accountEditText;
	// 密码
	private EditText passwordEditText;

	// 用户协议
	private TextView userAgreementTextView;

	// 是否显示密码
	private CheckBox pwdShowCheckBox;

	// 是否同意用户协议
	private CheckBox agreeUserAgreementCheckBox;

	// 确认按钮
	private Button registerBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yjx_register);
		initView();
		initData();
	}

	private void initView() {
		goBackBtn = (ImageButton) findViewById(R.id.activity_yjx_register_goback);
		goBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				YJXRegisterActivity.this.finish();
			}
		});

		accountEditText = (EditText) findViewById(R.id.activity_yjx_register_account);
		passwordEditText = (EditText) findViewById(R.id.activity_yjx_register_psw);

		// 查看协议字体加下划线
		userAgreementTextView = (TextView) findViewById(R.id.activity_yjx_register_agree_user_agreement);
		// setFlags replaces the paint's whole flag set with just the underline flag.
		userAgreementTextView.getPaint().setFlags(
				Paint.UNDERLINE_TEXT_FLAG);
		userAgreementTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The agreement page opens in BrowserActivity, which is given the "browser_url"
				// and "browser_title" extras.
				Intent intent = new Intent(YJXRegisterActivity.this,
						BrowserActivity.class);
				intent.putExtra("browser_url",
						"http://www.vendor.example/puty/useragreement.html");
				intent.putExtra("browser_title", "用户协议");
				startActivity(intent);
			}
		});

		// 显示或隐藏密码checkbox
		pwdShowCheckBox = (CheckBox) findViewById(R.id.activity_yjx_register_show_pwd_ornot);
		pwdShowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Switching the transformation method only changes how the existing text is drawn;
				// the typed password is kept.
				if (isChecked) {
					// 显示密码
					passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}else {
					// 隐藏密码
					passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
		
		// 同意用户协议 checkbox
		agreeUserAgreementCheckBox = (CheckBox) findViewById(R.id.activity_yjx_register_agree_user_agreement_ornot);
		// The box's state is only read when the register button is pressed.
		agreeUserAgreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// 此处不做处理
			}
		});

		// 注册按钮
		registerBtn = (Button) findViewById(R.id.activity_yjx_register_btn);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				registerBtnOnClick();
			}
		});
	}

	private void initData() {

	}

	/**
	 * 注册按钮被点击时调用
	 */
	protected void registerBtnOnClick() {
		String account = accountEditText.getText().toString();
		// 检查账号是否有输入
		if (!StringUtils.isTrimedEmpty(account)) {

		} else {
			// 账号为空
			accountEditText.setText("");
			Toast.makeText(this, "请输入账号", Toast.LENGTH_LONG).show();
			return;
		}

		String password = passwordEditText.getText().toString();
		// 检查密码是否为空
		if (!StringUtils.isTrimedEmpty(password)) {

		} else {
			passwordEditText.setText("");
			Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();
			return;
		}

		// 校验密码格式是否正确
		Pattern jxqPswPattern = Pattern.compile("^[a-zA-Z0-9]{6,16}$");
		Matcher jxqPswMatcher = jxqPswPattern.matcher(password);
		if (!jxqPswMatcher.matches()) {
			passwordEditText.setText("");
			Toast.makeText(this, "密码由6-16个字母或者数字组成", Toast.LENGTH_LONG).show();
			return;
		} else {

		}

		// 检查是否同意用户协议
		if (agreeUserAgreementCheckBox.isChecked()) {

		} else {
			// 未同意
			Toast.makeText(this, "需要同意《用户协议》", Toast.LENGTH_SHORT).show();
			return;
		}

		// 对密码进行加密
		String pswRSA = null;
		try {
			LogUtil.d(TAG, "loginBtnOnClick", "密码进行MD5加密");
			// A key stored under "publicKey" takes precedence; the built-in key is used only when
			// the stored value is missing or blank.
			String publicKey = AppConfig.getPreferences(
					getApplicationContext()).getString("publicKey", null);
			if (StringUtils.isTrimedEmpty(publicKey)) {
				// 使用本地写死的公钥
				publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkw1z2Z6pIpWgLTWd3d5/CLIEYUfYIcC4FMeI1TCxty59jN3O4Wg5Bxid0G6K+KCkMRtTquX4I883Bm41X+ttqQnLgPfER2yOgz26dYUuOPijgEp0BGdtUTws7wj59D8OSdW3eaYe1J8L1KQE8DTwWAxayd2qUctPrsVGspdF7PQIDAQAB";
			}
			// password.getBytes() uses the platform charset, but the pattern above allows only
			// ASCII, so the bytes match under UTF-8.
			pswRSA = rsa(MD5Coder.getMD5(password.getBytes()), publicKey);
			LogUtil.d(TAG, "loginBtnOnClick", "MD5加密后再进行RSA加密完成");
		} catch (Exception e) {
			e.printStackTrace();
			passwordEditText.setText("");
			Toast.makeText(this, "数据出错", Toast.LENGTH_LONG).show();
			return;
		}

		// A blank encryption result ends silently with no request and no message.
		if (!StringUtils.isTrimedEmpty(pswRSA)) {
			// 进行注册
			new RegisterTask().execute(account, pswRSA);
		}
	}

	/**
	 * Encrypts the bytes of str and hex-encodes each output byte as two lowercase digits, high
	 * nibble first. For example byte 0xAF gives "a" then "f", and 0x05 gives "05", so the string
	 * is twice the array length.
	 */
	private static String rsa(String str, String publicKey) throws Exception {
		byte[] encryptedData = RSACoder.encryptByPublicKey(str.getBytes(),
				publicKey);

		StringBuilder builder = new StringBuilder();
		for (byte b : encryptedData) {
			builder.append(Integer.toString((b >>> 4) & 0xf, 16))
					.append(Integer.toString((b & 0xf), 16));
		}
		return builder.toString();
	}

	/**
	 * 注册异步线程
	 */
	private class RegisterTask extends AsyncTask<String, Void, Void> {

		private LoadingDialog mLoadingDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingDialog = new LoadingDialog(YJXRegisterActivity.this, "注册中...");
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.show();
		}

		private String account = null;
		private String password = null;

		@Override
		protected Void doInBackground(String... params) {
			Bundle bundle = new Bundle();
			// Kept in fields so onPostExecute can return them to the caller on success.
			account = params[0];
			password = params[1];
			bundle.putString("account", account);
			bundle.putString("password", password);
			// The network call runs off the main thread; its raw reply, possibly null, is kept in
			// json for onPostExecute.
			json = AppContext.getInstance(YJXRegisterActivity.this).postDataToUrl(URLs.getRegisterUrl(YJXRegisterActivity.this), bundle);
			return null;
		}

		private String json = null;
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			
			if (!StringUtils.isTrimedEmpty(json)) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					// A reply with no errorCode defaults to 0 and is treated as success, e.g.
					// {"errorMsg":"x"} registers successfully.
					int errorCode = jsonObject.optInt("errorCode", 0);
					if (errorCode == 0) {
						// 注册成功
						Intent data = new Intent();
						data.putExtra("account", account);
						// The returned password is the hex RSA string, not what the user typed.
						data.putExtra("password", password);
						setResult(RESULT_OK, data);
						finish();
						return;
					} else {
						String errorMsg = jsonObject.optString("errorMsg", null);
						// A missing or blank errorMsg falls through to the generic network toast,
						// as do a blank reply and unparsable JSON.
						if (!StringUtils.isTrimedEmpty(errorMsg)) {
							Toast.makeText(YJXRegisterActivity.this, errorMsg, Toast.LENGTH_LONG).show();
							return;
						}
					}
				} catch (Exception e) {
					// 发生异常则说明json数据格式不正确
					e.printStackTrace();
				}
			}
			Toast.makeText(YJXRegisterActivity.this, "网络连接出错", Toast.LENGTH_LONG).show();
		}

	}

}
