/*
 * Runs the launch flow. onCreate shows a downloaded start picture when it is within its time
 * window and keeps any files shared in by another app. It then starts AppConfigTask, which fetches
 * the app configuration off the main thread, stores it in AppConfig preferences, and prepares
 * update and start-picture data. Afterwards Login.autoLogin is tried on the main thread, and a
 * false result opens the login screen. toMain, redirectToLogin and offLineLogin each finish this
 * activity. Shared-file extras reach MainActivity only when the guide is skipped.
 */
package com.belretro.yjxchuan.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.AppContext;
import com.belretro.yjxchuan.LoginUserInfo;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.net.URLs;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.thread.Login;
import com.belretro.yjxchuan.utils.ConstantValues;
import com.belretro.yjxchuan.utils.FilePathUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 启动界面：获取程序配置，有保存的账号时自动登录，否则进入登录界面；
 * 同时接收其他应用分享过来的文件，登录后交给 MainActivity
 */
public class StartActivity extends BaseActivity {

	/** 程序配置中按字符串、整数保存到 AppConfig 的项，键与配置中的名称相同 */
	private static final String[] CONFIG_STRING_KEYS = {"publicKey", "baseUrl", "appUpdate_url",
			"notificationToElderText", "notificationToElderUrl", "notificationToYoungerText",
			"notificationToYoungerUrl", ConstantValues.KEY_QQAPPID};
	/**
	 * Written only when the key is present, so a missing key keeps the previous value instead of
	 * writing 0.
	 */
	private static final String[] CONFIG_INT_KEYS = {"autoRegister", "refreshRate"};
	/** 启动图片的起止时间格式 */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Null unless the launch intent was a share. It is set once in onCreate and read in toMain.
	 */
	private Bundle shareExtras = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		showStartPic((ImageView) findViewById(R.id.activity_start_imageview));
		shareExtras = getShareExtras(getIntent());
		new AppConfigTask().execute();
	}

	/**
	 * 在有效期内显示下载好的启动图片，否则显示默认背景
	 */
	private void showStartPic(ImageView imageView) {
		SharedPreferences preferences = AppConfig.getPreferences(this);
		String path = FilePathUtils.getStartPicPath();
		// A local version of 0 or less means no picture has been downloaded, so the layout's
		// default background stays.
		if (path == null || preferences.getInt("startPic_localversion", 0) <= 0 || !new File(path).exists()) {
			return;
		}
		String now = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault()).format(new Date());
		String startTime = preferences.getString("startPic_start_time", null);
		String endTime = preferences.getString("startPic_end_time", null);
		// The format has fixed-width fields running from year down to second, so string compareTo
		// orders the times the same way the clock does. A blank start or end leaves that side of
		// the window open.
		if ((StringUtils.isTrimedEmpty(startTime) || now.compareTo(startTime) >= 0)
				&& (StringUtils.isTrimedEmpty(endTime) || now.compareTo(endTime) <= 0)) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * 其他应用分享过来的文件，转为 MainActivity 读取的 "type"、"uri"、"uriList"
	 */
	private Bundle getShareExtras(Intent intent) {
		String action = intent.getAction();
		if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			return null;
		}
		Bundle extras = new Bundle();
		extras.putString("type", intent.getType());
		if (Intent.ACTION_SEND.equals(action)) {
			extras.putParcelable("uri", intent.getParcelableExtra(Intent.EXTRA_STREAM));
		} else {
			// Multiple shares arrive as a list under the same EXTRA_STREAM key; a single share
			// arrives as one Uri.
			extras.putParcelableArrayList("uriList", intent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		}
		return extras;
	}

	/**
	 * 获取程序配置（yAppConfig），完成后开始登录；获取失败时沿用本地的配置
	 */
	private class AppConfigTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Runs on the AsyncTask worker thread and sends an empty parameter bundle.
				String responseStr = AppContext.getInstance(StartActivity.this)
						.getDataFromUrl(URLs.getAppConfigUrl(StartActivity.this), new Bundle());
				JSONObject jsonObject = new JSONObject(responseStr);
				// A missing errorCode counts as success. A non-zero code leaves local settings
				// untouched, and so does a network or parse failure caught below.
				if (jsonObject.optInt("errorCode", 0) == 0) {
					saveAppConfig(jsonObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after the fetch, whether or not it succeeded, so login uses
			// whatever configuration is stored by then.
			if (!Login.autoLogin(StartActivity.this, "登录中...", false, null)) {
				redirectToLogin();
			}
		}
	}

	private void saveAppConfig(JSONObject jsonObject) {
		SharedPreferences preferences = AppConfig.getPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		for (String key : CONFIG_STRING_KEYS) {
			// Blank or missing values are skipped, so a partial configuration never erases a
			// stored string.
			String value = jsonObject.optString(key, null);
			if (!StringUtils.isTrimedEmpty(value)) {
				editor.putString(key, value);
			}
		}
		for (String key : CONFIG_INT_KEYS) {
			if (jsonObject.has(key)) {
				editor.putInt(key, jsonObject.optInt(key));
			}
		}
		// commit writes synchronously. That is acceptable here because saveAppConfig is only
		// called from doInBackground.
		editor.commit();
		// 有新版本，并且不是用户选择过“下次再说”的版本时，进入主界面后检查更新
		JSONObject appUpdate = jsonObject.optJSONObject("appUpdate");
		if (appUpdate != null) {
			int version = appUpdate.optInt("version", -1);
			// Both sides default to -1. A reply without a version never triggers an update, while
			// any version of 0 or more does when nothing is stored. For example, version 5 against
			// a stored 4 triggers, but against a stored 5 it does not.
			if (version > preferences.getInt("appUpdate_localversion", -1)) {
				Bundle bundle = new Bundle();
				// The fallback reads the appUpdate_url just saved above, which is available
				// because commit has already run.
				bundle.putString("url", appUpdate.optString("url", preferences.getString("appUpdate_url", null)));
				bundle.putInt("version", version);
				AppContext.appUpdateBundle = bundle;
			}
		}
		// 启动图片有新版本时下载，下次启动时显示
		JSONObject startPic = jsonObject.optJSONObject("startPic");
		String startPicPath = FilePathUtils.getStartPicPath();
		if (startPic != null && startPicPath != null) {
			int version = startPic.optInt("version", 0);
			// Only a version above the stored one is downloaded, and showStartPic displays it on a
			// later launch.
			if (version > preferences.getInt("startPic_localversion", 0)) {
				Bundle pathBundle = new Bundle();
				pathBundle.putString("url", startPic.optString("url"));
				pathBundle.putString("localPath", startPicPath);
				AppContext.getInstance(this).downloadStartPic(version,
						startPic.optString("startTime", null), startPic.optString("endTime", null), pathBundle);
			}
		}
	}

	/**
	 * 自动登录成功：开启 MainService，第一次使用时进入引导界面，否则进入主界面
	 */
	public void toMain() {
		startService(new Intent(this, MainService.class));
		Intent intent;
		// A guideTime of 0 or less, including when it is absent, opens the guide instead of the
		// main screen, so any share extras are not passed on.
		if (AppConfig.getPreferences(this).getInt("guideTime", 0) <= 0) {
			intent = new Intent(this, Guide1Activity.class);
		} else {
			intent = new Intent(this, MainActivity.class);
			if (shareExtras != null) {
				intent.putExtras(shareExtras);
			}
		}
		startActivity(intent);
		// finish removes the start screen, so Back does not return to it.
		finish();
	}

	public void redirectToLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	/**
	 * 无法连接服务器时，用本地保存的登录信息进入
	 * @return 没有保存的登录信息时返回 false
	 */
	public boolean offLineLogin() {
		SharedPreferences sp = LoginUserInfo.getPreferences(this);
		// Both a stored id and a username are needed. If either is blank, the method returns false
		// without navigating.
		if (StringUtils.isTrimedEmpty(sp.getString("id", null)) || StringUtils.isTrimedEmpty(sp.getString("username", null))) {
			return false;
		}
		toMain();
		return true;
	}
}
