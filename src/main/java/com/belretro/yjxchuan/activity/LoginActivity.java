/*
 * Drives the sign-in screen, where a user can log in with account and password, register on a
 * separate screen, have an account created with a random password, or authorize through Weibo or
 * QQ. Each successful path builds a Bundle with "account" and "password", plus optional avatar
 * URLs, and passes it to Login.YJXLogin with this activity as context. Typed and random passwords
 * are MD5-hashed, then RSA-encrypted with a cached or built-in public key through rsa(). The Weibo
 * and QQ paths trade the platform token for server credentials, either through an AsyncTask or
 * through the reply returned by WeiboOauthActivity. onActivityResult routes results from the
 * register screen, the Weibo web flow, Weibo SSO and the QQ SDK.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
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
import com.belretro.yjxchuan.thread.Login;
import com.belretro.yjxchuan.utils.ConstantValues;

import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * 
 * Title:LoginActivity
 * Description: 登录页面：账号密码登录、注册、自动注册以及微博、QQ授权登录。
 * 
 */
public class LoginActivity extends BaseActivity {

	/**
	 * Request codes used with startActivityForResult and the SSO handler; onActivityResult
	 * switches on them, so the three values must stay distinct.
	 */
	private static final int REQUEST_CODE_OAUTH_WEIBO = 1;
	private static final int REQUEST_CODE_WEIBO_SSO = 3;
	protected static final String TAG = "LoginActivity";
	private static final int REQUEST_CODE_REGISTER = 2;
	
	private EditText accountEditText;
	private EditText passwordEditText;
	private Button registerBtn;
	private Button loginBtn;
	private Button loginBtn2;
	private RelativeLayout weiboConnectLayout;
	private RelativeLayout qqConnectLayout;

    private ImageButton ib_qq;
    private ImageButton ib_sina_weibo;
    /**
     * Created only when the Weibo app is installed, so it stays null on the web path;
     * onActivityResult checks for null before forwarding to it.
     */
    private	SsoHandler mSsoHandler; 
    private WeiboAuth mWeiboAuth;
    
    private IWeiboShareAPI weiboShareAPI;
	/**
	 * Stays null until the first QQ click; onActivityResult skips the QQ SDK while it is null.
	 */
	Tencent mTencent = null;
	private LinearLayout registerAndLoginlayout;
	private TextView autoRegisterTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// initData builds the Weibo objects used by the Weibo click handler, so both calls must
		// finish in onCreate before any click can arrive.
		initView();
		initData();
	}

	private void initView() {
		//始终隐藏软键盘
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		boolean autoRegister = true;
		
		// A missing "autoRegister" preference defaults to 1, so auto-register mode is on unless a
		// value of 0 or below is stored. For example, a stored 0 shows the register and login
		// layout instead.
		int autoRegisterInt = AppConfig.getPreferences(getApplicationContext()).getInt("autoRegister",1);
		if(autoRegisterInt > 0){
			autoRegister = true;
		}else{
			autoRegister = false;
		}
		autoRegisterTextView = (TextView) findViewById(R.id.activity_login_belretro_autologin_text);
		// setFlags replaces the paint's existing flags rather than adding the underline flag to
		// them.
		autoRegisterTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);//下划线
		autoRegisterTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An AsyncTask instance can run only once, so each click creates a new task.
				new AutoRegisterTask().execute();
			}
		});
		
		accountEditText = (EditText) findViewById(R.id.activity_login_belretro_login_account);
		passwordEditText = (EditText) findViewById(R.id.activity_login_belretro_login_password);
		registerBtn = (Button) findViewById(R.id.activity_login_belretro_register_btn);
		registerBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,YJXRegisterActivity.class);
				// The register screen's reply comes back under REQUEST_CODE_REGISTER, and
				// onActivityResult logs in with the returned account and password.
				startActivityForResult(intent, REQUEST_CODE_REGISTER);
			}
		});
		loginBtn = (Button) findViewById(R.id.activity_login_belretro_login_btn);
		loginBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loginBtnOnClick();
			}
		});
		loginBtn2 = (Button) findViewById(R.id.activity_login_belretro_login_btn2);
		// Uses the same handler as loginBtn; the visibility switch below decides which of the two
		// buttons the user sees.
		loginBtn2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loginBtnOnClick();
			}
		});
		
		ib_sina_weibo = (ImageButton) findViewById(R.id.ib_sina_weibo);
		ib_sina_weibo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				weiboConnectLayoutOnClick();
			}
		});
		
		
        ib_qq = (ImageButton) findViewById(R.id.ib_qq);
        ib_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qqConnectLayoutOnClick();
			}
		});
        
		
		registerAndLoginlayout = (LinearLayout) findViewById(R.id.activity_login_belretro_login_and_register);
		
		// In auto-register mode the link and loginBtn2 are shown and the layout with the register
		// button is hidden; otherwise the reverse.
		if(autoRegister){
			autoRegisterTextView.setVisibility(View.VISIBLE);
			registerAndLoginlayout.setVisibility(View.GONE);
			loginBtn2.setVisibility(View.VISIBLE);
		}else{
			autoRegisterTextView.setVisibility(View.GONE);
			registerAndLoginlayout.setVisibility(View.VISIBLE);
			loginBtn2.setVisibility(View.GONE);
		}
		
		//设置上次登录的用户帐号
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// A null value means nothing has been stored yet, so the account field stays empty.
		String lastLoginAccount = sp.getString("lastLoginAccount", null);
		if(lastLoginAccount != null){
			accountEditText.setText(lastLoginAccount);
		}
	}

	private void initData() {
		String appKey = "YOUR_WEIBO_APP_KEY";
    	String redirectURL = "http://www.login.example/puty/";
    	String scope = null;
    	// The same app key feeds both the auth object used for SSO and the share API used to
    	// detect the Weibo app. The scope is left null.
    	mWeiboAuth = new WeiboAuth(this, appKey, redirectURL, scope);
    	weiboShareAPI = WeiboShareSDK.createWeiboAPI(this, appKey);
	}

	private void loginBtnOnClick() {
		//点击登录
		String account = accountEditText.getText().toString();
		// The account is checked before the password, so at most one toast is shown per click.
		// Blank input is cleared from the field before the toast.
		if(StringUtils.isTrimedEmpty(account)){
			accountEditText.setText("");
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_LONG).show();
		}else{
			String password = passwordEditText.getText().toString();
			if(StringUtils.isTrimedEmpty(password)){
				passwordEditText.setText("");
				Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();
			}else{
				String pswRSA = null;
				try {
					//密码经过MD5加密
	    			String pswMD5 = MD5Coder.getMD5(password.getBytes());
	    			// Reads the key cached in AppConfig preferences and falls back to the built-in
	    			// key when the cached one is blank.
	    			String publicKey = AppConfig.getPreferences(getApplicationContext()).getString("publicKey", null);
	    			if(StringUtils.isTrimedEmpty(publicKey)){
						//AppConfig中没有公钥的缓存，将默认公钥为准
	    				publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkw1z2Z6pIpWgLTWd3d5/CLIEYUfYIcC4FMeI1TCxty59jN3O4Wg5Bxid0G6K+KCkMRtTquX4I883Bm41X+ttqQnLgPfER2yOgz26dYUuOPijgEp0BGdtUTws7wj59D8OSdW3eaYe1J8L1KQE8DTwWAxayd2qUctPrsVGspdF7PQIDAQAB";
	    			}
	    			//密码MD5加密后再进行RSA加密
	    			pswRSA = rsa(pswMD5, publicKey);
				} catch (Exception e) {
					// Any hashing or encryption failure clears the password field and stops here,
					// so no login starts.
					e.printStackTrace();
					passwordEditText.setText("");
					Toast.makeText(this, "数据出错", Toast.LENGTH_LONG).show();
					return;
				}
				// If encryption gives a blank string, nothing further happens and no message is
				// shown.
				if(!StringUtils.isTrimedEmpty(pswRSA)){
					Bundle bundle = new Bundle();
			        bundle.putString("account", account);
			        bundle.putString("password", pswRSA);
			        // Password logins have no avatar, so both face URLs are sent as null.
			        bundle.putString("faceLargeUrl", null);
			        bundle.putString("faceUrl", null);
					new Login.YJXLogin(LoginActivity.this, "登录中...", false).execute(bundle);
				}
			}
		}
	}

	/**
	 * 用公钥进行RSA加密，结果转为16进制字符串
	 * @param input 欲加密的字符串
	 * @param publicKeyStr 公钥
	 * @return 16进制的密文
     * @throws Exception 
	 */
	private static String rsa(String input, String publicKeyStr) throws Exception {
		// getBytes uses the platform default charset. The output hex string is twice as long as
		// the ciphertext in bytes.
		byte[] srcBytes = input.getBytes();
        //加密
        byte[] resultBytes = RSACoder.encryptByPublicKey(srcBytes, publicKeyStr);
        //转16进制
		StringBuilder sb = new StringBuilder();
        // Each byte becomes exactly two lowercase hex digits, high nibble first. The & 0x0f masks
        // remove the sign extension from the byte-to-int promotion. For example, byte -91 (0xA5)
        // gives high = (0xFFFFFFA5 >>> 4) & 0x0f = 10, shown as "a", and low = 5, so the pair is
        // "a5".
        for (int i = 0; i < resultBytes.length; i++) {
                // 获得低4位
                int low = resultBytes[i] & 0x0f;
                // 获得高位
                int high = (resultBytes[i] >>> 4) & 0x0f;
                // 按照16进制转换成为字符串
                sb.append(Integer.toString(high, 16)).append(Integer.toString(low, 16));
        }
        return sb.toString();
	}
	
	private void weiboConnectLayoutOnClick(){
    	// With the Weibo app installed, SSO runs and its result returns through onActivityResult
    	// to AuthListener. Without it, WeiboOauthActivity returns a JSON reply under
    	// REQUEST_CODE_OAUTH_WEIBO.
    	if(weiboShareAPI.isWeiboAppInstalled()){
        	//已安装微博客户端，使用SSO授权得到AccessToken
        	mSsoHandler = new SsoHandler(this, mWeiboAuth);
        	mSsoHandler.authorize(REQUEST_CODE_WEIBO_SSO,new AuthListener(),"com.belretro.yjxchuan");
    	}else{
        	Intent intent = new Intent(LoginActivity.this,WeiboOauthActivity.class);
    		intent.putExtra("url", URLs.getWeiboOauthUrl(this));
    		// 回调页面在服务器地址下
    		intent.putExtra("redirect_uri", URLs.get(this, ""));
    		startActivityForResult(intent, REQUEST_CODE_OAUTH_WEIBO);
    	}
	}
	
	/**
	 * Receives the SSO result that mSsoHandler.authorizeCallBack forwards from onActivityResult.
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			
			Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
			    //解析得到三个参数
    	        String accessToken = mAccessToken.getToken();
    	        String uId = mAccessToken.getUid();
    	        long expiresIn = mAccessToken.getExpiresTime();
    	        // The argument order (uid, token, expiry) must match the params[0..2] reads in
    	        // WeiBoOauthTask.doInBackground. The uid is sent as openId, and the expiry is
    	        // passed as a decimal string.
    	        new WeiBoOauthTask().execute(uId,accessToken,String.valueOf(expiresIn));
			    }
			  else {
			    	// On an invalid session the returned "code", if present, is appended to the
			    	// failure message.
			    	String code = values.getString("code");
			        String message = "授权失败，";
			        if (!TextUtils.isEmpty(code)) {
			            message = message + "\nObtained the code: " + code;
			        }
			        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
		            }
			}
		
		@Override
		public void onCancel() {
			Toast.makeText(LoginActivity.this, "授权取消", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginActivity.this, "授权异常 : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
    }
	
    /**
     * Trades a Weibo uid and token for server credentials, then starts the normal login. The
     * dialog cannot be cancelled, so the screen stays blocked until onPostExecute dismisses it.
     */
    private class WeiBoOauthTask extends AsyncTask<String, Void, Void> {
    	private LoadingDialog mLoadingDialog = null;
    	
    	private String openId = null;
    	private String accessToken = null;
    	private String expiresIn = null;
    	private String password;
    	/**
    	 * "-1" is the sentinel for a missing username, both here and as the optString fallback.
    	 */
    	private String username = "-1";
    	private String nickname;
    	private String faceLargeUrl;
    	private String faceUrl;
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		mLoadingDialog = new LoadingDialog(LoginActivity.this, "登录中...");
			mLoadingDialog.setCancelable(false);
    		mLoadingDialog.show();
    	}

    	/**
    	 * Set on the worker thread and read in onPostExecute; AsyncTask makes fields written in
    	 * doInBackground visible there.
    	 */
    	private String json;
		@Override
		protected Void doInBackground(String... params) {
			openId = params[0];
			accessToken = params[1];
			expiresIn = params[2];
			//编写需要传递的值
			Bundle bundle = new Bundle();
			bundle.putString("accessToken", accessToken);
			bundle.putString("openId", openId);
			bundle.putString("expiresIn", expiresIn);
			//获取结果
			json = AppContext.getInstance(LoginActivity.this).postDataToUrl(URLs.getWeiBoOauthUrl(LoginActivity.this),bundle);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			try {
				// A null or unparsable reply throws here and falls through to the generic "登录失败"
				// toast.
				JSONObject jsonObject = new JSONObject(json);
				// A reply without "errorCode" counts as success, because the default is 0.
				int errorCode = jsonObject.optInt("errorCode",0);
				if(errorCode == 0){
					username = jsonObject.optString("username","-1");
					// A missing username is only logged; login still goes ahead with account "-1".
					if(username.equals("-1")){
						LogUtil.e(TAG, "WeiboOauth.doInBackground", "获取不了用户名");
					}
					password = jsonObject.optString("password", null);
					nickname = jsonObject.optString("nickname", null);
					faceLargeUrl = jsonObject.optString("faceLargeUrl", null);
					faceUrl = jsonObject.optString("faceUrl", null);
					//用户昵称保存到AppContext的缓存中
					if(!StringUtils.isTrimedEmpty(nickname)){
						AppContext.setNickname(nickname);
					}
					
					Bundle bundle = new Bundle();
			        bundle.putString("account", String.valueOf(username));
			        bundle.putString("password", password);
			        bundle.putString("faceLargeUrl", faceLargeUrl);
			        bundle.putString("faceUrl", faceUrl);
					new Login.YJXLogin(LoginActivity.this, "登录中...", false).execute(bundle);
					return;
				}else{
					String errorMsg = jsonObject.optString("errorMsg", null);
					if(!StringUtils.isTrimedEmpty(errorMsg)){
						Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
						// A server error that has a message shows that message; one without a
						// message reaches the generic toast below.
						return;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
		}
    }
	
	
	private void qqConnectLayoutOnClick(){
		//QQ登录：先用appId发起授权，授权结果再经Tencent.onActivityResult返回
		String app_id = AppConfig.getPreferences(getApplicationContext()).getString(ConstantValues.KEY_QQAPPID, null);
		// A blank stored app id falls back to ConstantValues.DEFAULT_QQ_APP_ID.
		if(StringUtils.isTrimedEmpty(app_id)){
			app_id = ConstantValues.DEFAULT_QQ_APP_ID;
		}
		// A new Tencent instance is created on every click, replacing the one that
		// onActivityResult forwards to.
		mTencent = Tencent.createInstance(app_id,getApplicationContext());
		// While a session is valid, a click only logs out, and a later click starts the login. A
		// login reports back through BaseUiListener.
		if (!mTencent.isSessionValid()) {
			LogUtil.d(TAG, "qqConnectLayoutOnClick", "! mTencent.isSessionValid()");
			IUiListener listener = new BaseUiListener();
			mTencent.login(this, ConstantValues.QQ_SCOPE, listener);
		}else{
			LogUtil.d(TAG, "qqConnectLayoutOnClick", "mTencent.isSessionValid()");
			mTencent.logout(this);
		}
	}

	protected void registerTextViewOnClick() {
		// Unlike the register button, this uses startActivity, so no REQUEST_CODE_REGISTER result
		// returns and no automatic login follows.
		Intent intent = new Intent(this, YJXRegisterActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = "+ resultCode + ", data = " + data);
		switch (requestCode) {
		case REQUEST_CODE_OAUTH_WEIBO:
			if (data != null) {
				try {
					// WeiboOauthActivity returns the server reply as a JSON string in the "data"
					// extra, in the same shape that WeiBoOauthTask parses.
					String dataStr = data.getStringExtra("data");
					JSONObject jsonObject = new JSONObject(dataStr);
					int errorCode = jsonObject.optInt("errorCode",0);
					// A nonzero errorCode ends here with nothing shown to the user; a null extra or
					// bad JSON is toasted as a failed login below.
					if(errorCode == 0){
						String username = jsonObject.optString("username","-1");
						if(username.equals("-1")){
							LogUtil.e(TAG, "WeiboOauth.doInBackground", "获取不了用户名");
						}
						String password = jsonObject.optString("password", null);
						String nickname = jsonObject.optString("nickname", null);
						String faceLargeUrl = jsonObject.optString("faceLargeUrl", null);
						String faceUrl = jsonObject.optString("faceUrl", null);
						
						Bundle bundle = new Bundle();
				        bundle.putString("account", String.valueOf(username));
				        bundle.putString("password", password);
				        bundle.putString("faceLargeUrl", faceLargeUrl);
				        bundle.putString("faceUrl", faceUrl);
				        // Here the login starts before the nickname is cached, which is the
				        // opposite order from the two OAuth tasks.
				        new Login.YJXLogin(LoginActivity.this, "登录中...", false).execute(bundle);
						//用户昵称保存到AppContext的缓存中
						if(!StringUtils.isTrimedEmpty(nickname)){
							AppContext.setNickname(nickname);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case REQUEST_CODE_REGISTER:
			// Only the presence of data is checked, not resultCode; the bundle carries no face URL
			// keys.
			if (data != null) {
				String account = data.getStringExtra("account");
				String password = data.getStringExtra("password");
				Bundle bundle = new Bundle();
				bundle.putString("account", account);
				bundle.putString("password", password);
				new Login.YJXLogin(LoginActivity.this, "登录中...", false).execute(bundle);
			}
			break;
		case REQUEST_CODE_WEIBO_SSO:
			// A null handler means the Weibo web path was used, so there is nothing to forward.
			if(mSsoHandler!=null){
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
			break;
		}
		// The switch never returns, so every result, whatever its request code, is also offered to
		// the QQ SDK once mTencent exists. This is how the QQ login result reaches BaseUiListener.
		if (mTencent == null){
			return ;
		}else if(mTencent.onActivityResult(requestCode, resultCode, data)){
			return ;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Login proceeds only when openid, access_token and expires_in are all non-blank. Cancel and
	 * error are only logged and give the user no feedback.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(JSONObject jsonObject) {
			LogUtil.i(TAG, "mTencent.login_onComplete", "onComplete");
			String openID = jsonObject.optString("openid", null);
			String accessToken = jsonObject.optString("access_token", null);
			String expires = jsonObject.optString("expires_in", null);
			if(!StringUtils.isTrimedEmpty(openID) && !StringUtils.isTrimedEmpty(accessToken) && !StringUtils.isTrimedEmpty(expires)){
				//成功，跳转到下一步
				new QQOauthTask().execute(openID,accessToken,expires);
			}else{
				LogUtil.e(TAG, "onComplete", "授权失败");
				Toast.makeText(LoginActivity.this, "授权失败", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			LogUtil.i(TAG, "mTencent.login_onCancel", "onCancel");
		}

		@Override
		public void onError(UiError uiError) {
			LogUtil.i(TAG, "onError", "code:" + uiError.errorCode+ ", msg:" + uiError.errorMessage + ", detail:"+ uiError.errorDetail);
		}
	}
	
    /**
     * Mirrors WeiBoOauthTask step for step but posts to the QQ OAuth URL, so a change to the reply
     * format must be made in both tasks.
     */
    private class QQOauthTask extends AsyncTask<String, Void, Void> {
    	private LoadingDialog mLoadingDialog = null;
    	
    	private String openId = null;
    	private String accessToken = null;
    	private String expiresIn = null;
    	private String password;
    	private String username = "-1";
    	private String nickname;
    	private String faceLargeUrl;
    	private String faceUrl;
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		mLoadingDialog = new LoadingDialog(LoginActivity.this, "登录中...");
			mLoadingDialog.setCancelable(false);
    		mLoadingDialog.show();
    	}

    	private String json;
		@Override
		protected Void doInBackground(String... params) {
			openId = params[0];
			accessToken = params[1];
			expiresIn = params[2];
			//编写需要传递的值
			Bundle bundle = new Bundle();
			bundle.putString("accessToken", accessToken);
			bundle.putString("openId", openId);
			bundle.putString("expiresIn", expiresIn);
			//获取结果
			json = AppContext.getInstance(LoginActivity.this).postDataToUrl(URLs.getQQOauthUrl(LoginActivity.this),bundle);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			try {
				JSONObject jsonObject = new JSONObject(json);
				int errorCode = jsonObject.optInt("errorCode",0);
				// The rules match WeiBoOauthTask: a missing errorCode means success, and username
				// "-1" is logged but still sent.
				if(errorCode == 0){
					username = jsonObject.optString("username","-1");
					if(username.equals("-1")){
						LogUtil.e(TAG, "WeiboOauth.doInBackground", "获取不了用户名");
					}
					password = jsonObject.optString("password", null);
					nickname = jsonObject.optString("nickname", null);
					faceLargeUrl = jsonObject.optString("faceLargeUrl", null);
					faceUrl = jsonObject.optString("faceUrl", null);
					//用户昵称保存到AppContext的缓存中
					if(!StringUtils.isTrimedEmpty(nickname)){
						AppContext.setNickname(nickname);
					}
					
					Bundle bundle = new Bundle();
			        bundle.putString("account", String.valueOf(username));
			        bundle.putString("password", password);
			        bundle.putString("faceLargeUrl", faceLargeUrl);
			        bundle.putString("faceUrl", faceUrl);
					new Login.YJXLogin(LoginActivity.this, "登录中...", false).execute(bundle);
					return;
				}else{
					String errorMsg = jsonObject.optString("errorMsg", null);
					if(!StringUtils.isTrimedEmpty(errorMsg)){
						Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
		}
    }
	
	/**
	 * Creates an account on the server with a random six-digit password and then logs straight
	 * into it.
	 */
	private class AutoRegisterTask extends AsyncTask<Void, Void, Void> {
		private LoadingDialog mLoadingDialog = null;
		private String json = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoadingDialog = new LoadingDialog(LoginActivity.this, "自动注册中...");
			mLoadingDialog.setCancelable(false);
			mLoadingDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				//随机生成6位数字的密码
				double inscrease = new SecureRandom().nextDouble();
				// The value is mapped from [0,1) to [1,10), then scaled to [100000,1000000), and
				// the cast truncates it to 100000..999999, so it always has six digits. For
				// example, 0.5 gives 4.5, then 5.5, then 550000.
				inscrease*=9;
				inscrease+=1;
				inscrease = inscrease*100000;
				String randomPwd = String.valueOf((int)inscrease);
				//获得公钥并以此加密
				String publicKey = AppConfig.getPreferences(getApplicationContext()).getString("publicKey", null);
				if(StringUtils.isTrimedEmpty(publicKey)){
					//AppConfig中没有公钥的缓存，将默认公钥为准
					publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkw1z2Z6pIpWgLTWd3d5/CLIEYUfYIcC4FMeI1TCxty59jN3O4Wg5Bxid0G6K+KCkMRtTquX4I883Bm41X+ttqQnLgPfER2yOgz26dYUuOPijgEp0BGdtUTws7wj59D8OSdW3eaYe1J8L1KQE8DTwWAxayd2qUctPrsVGspdF7PQIDAQAB";
				}
				//密码MD5加密后再进行RSA加密
				String pwd = rsa(MD5Coder.getMD5(randomPwd.getBytes()), publicKey);
				if(!StringUtils.isTrimedEmpty(pwd)){
					Bundle bundle = new Bundle();
					bundle.putString("password", pwd);
					// Only the encrypted password is posted; the server reply supplies the account
					// name.
					json = AppContext.getInstance(LoginActivity.this).postDataToUrl(URLs.getAutoRegisterUrl(LoginActivity.this), bundle);
					//将随机生成的密码保存到AppContext中
					AppContext.setRandomPwd(randomPwd);
				}
			} catch (Exception e) {
				// Any exception leaves json null, so onPostExecute shows the network error toast.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
				mLoadingDialog.dismiss();
			}
			// A blank reply covers both network failure and an exception during encryption.
			if(StringUtils.isTrimedEmpty(json)){
				Toast.makeText(LoginActivity.this, "网络连接出错或者自动注册功能暂不可用", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(json);
				int errorCode = jsonObject.optInt("errorCode",0);
				// A nonzero errorCode only dismisses the dialog and shows no message.
				if(errorCode == 0){
					String account = jsonObject.optString("account",null);
					if(StringUtils.isTrimedEmpty(account)){
						Toast.makeText(LoginActivity.this, "获取账号信息失败！", Toast.LENGTH_LONG).show();
						return;
					}
					String password = jsonObject.optString("password", null);
					if(StringUtils.isTrimedEmpty(password)){
						Toast.makeText(LoginActivity.this, "获取账号信息失败！", Toast.LENGTH_LONG).show();
						return;
					}
					String nickname = jsonObject.optString("nickname", null);
					if(StringUtils.isTrimedEmpty(nickname)){
					}
					Bundle bundle = new Bundle();
					bundle.putString("account", account);
					bundle.putString("password", password);
					// Only this path sets loginType, to 1; the other login bundles leave it unset.
					bundle.putInt("loginType", 1);
					bundle.putString("faceLargeUrl", null);
					bundle.putString("faceUrl", null);
					new Login.YJXLogin(LoginActivity.this, "登录中...", false).execute(bundle);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
