/*
 * Hosts a WebView that loads the authorization URL passed in the launching intent and waits for a
 * page whose address starts with the given redirect URI and carries a code query parameter. The
 * WebViewClient hides the view when such a callback URL is requested. Once that page finishes
 * loading, the client sets a shared volatile flag and injects a script that passes the text of the
 * page's first pre element to the JavaScript bridge. The bridge accepts a call only while the flag
 * is set, then returns the text as the "data" extra with RESULT_OK. A missing extra, a load error
 * or an SSL error ends the activity without a result.
 */
package com.belretro.yjxchuan.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.androidcore.utils.UrlUtils;
import com.belretro.yjxchuan.R;

import java.io.UnsupportedEncodingException;

/**
 * 微博授权页面
 */
public class WeiboOauthActivity extends BaseActivity {
	private static final String TAG = "WeiboOauthActivity";
	private WebView webView;

	private String mUrl;

	/**
	 * Prefix a loaded URL must start with, together with a code parameter, to count as the
	 * authorization callback.
	 */
	private String mRedirectUri;

	// 当前页面是否为携带授权码的回调页面
	private volatile boolean mRedirectPageLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);
		initView();
		initData();
	}

	private void initView() {
		webView = (WebView) findViewById(R.id.activity_browser_webview);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			mUrl = intent.getStringExtra("url");
			// Whitespace-only extras count as missing; each failed check finishes with
			// RESULT_CANCELED before any WebView setup, so the client and bridge are installed
			// only when both extras are present.
			if (StringUtils.isTrimedEmpty(mUrl)) {
				Toast.makeText(this, "程序出错", Toast.LENGTH_LONG).show();
				LogUtil.e(TAG, "initData", "程序出错: intent的url参数为空");
				setResult(RESULT_CANCELED);
				finish();
			} else {
				mRedirectUri = intent.getStringExtra("redirect_uri");
				if (StringUtils.isTrimedEmpty(mRedirectUri)) {
					Toast.makeText(this, "程序出错", Toast.LENGTH_LONG).show();
					LogUtil.e(TAG, "initData",
							"程序出错: intent的redirect_uri参数为空");
					setResult(RESULT_CANCELED);
					finish();
				} else {
					webView.setVerticalScrollBarEnabled(false);
					webView.setHorizontalScrollBarEnabled(false);
					webView.getSettings().setJavaScriptEnabled(true);
					// The name "handler" must match window.handler in the script injected by
					// onPageFinished; renaming one without the other silently breaks result
					// delivery.
					webView.addJavascriptInterface(new Handler(), "handler");
					webView.setWebViewClient(new WeiboWebViewClient());
					webView.loadUrl(mUrl);

					// 关闭webview中缓存密码以及表单数据
					webView.getSettings().setSavePassword(false);
					webView.getSettings().setSaveFormData(false);
					// 禁用缓存
					webView.getSettings()
							.setCacheMode(WebSettings.LOAD_NO_CACHE);
				}
			}
		} else {
			Toast.makeText(this, "程序出错", Toast.LENGTH_LONG).show();
			LogUtil.e(TAG, "initData", "程序出错: intent == null");
			setResult(RESULT_CANCELED);
			finish();
		}

	}

	public void onClickBack(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Bridge called from page JavaScript; JavascriptInterface methods run on a WebView background
	 * thread, which is why the flag they read is volatile.
	 */
	class Handler {
		@JavascriptInterface
		public void getData(String data) {
			if (!mRedirectPageLoaded) {
				LogUtil.i(TAG, "Handler.getData", "ignored: current page is not redirect page");
				return;
			}
			// Clearing the flag before finishing means only the first call per callback page
			// produces a result.
			mRedirectPageLoaded = false;
			Intent intent = new Intent();
			intent.putExtra("data", data);
			LogUtil.d(TAG, "Handler.getData", "data.length = " + (data == null ? 0 : data.length()));
			setResult(RESULT_OK, intent);
			finish();
		}

	}

	private class WeiboWebViewClient extends WebViewClient {

		/**
		 * Every navigation is loaded by this same view and true is returned, so links never leave
		 * the activity; if query decoding throws, params stays empty and the URL is treated as not
		 * the callback.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			LogUtil.i(TAG, "WeiboWebViewClient.shouldOverrideUrlLoading", "url = " + url
					+ ", mRedirectUri = " + mRedirectUri);

			Bundle params = new Bundle();
			// 判断网址中是否有参数
			if (url.contains("?")) {
				try {
					// 对参数进行解码，结果类似于: from=login&loginfrom=authsdk
					params = UrlUtils.decodeUrl(url.substring(url.indexOf("?") + 1));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			/** ** 验证授权 START **** **/
			if (params.containsKey("code")
					&& url.startsWith(mRedirectUri)) {
				webView.setVisibility(View.INVISIBLE);
			}
			/** ** 验证授权 END **** **/
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			super.onReceivedSslError(view, handler, error);
			LogUtil.i(TAG, "WeiboWebViewClient.shouldOverrideUrlLoading", "PrimaryError = "
					+ error.getPrimaryError());
			// Finishing without setResult leaves the default RESULT_CANCELED for the caller.
			finish();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Toast.makeText(WeiboOauthActivity.this, description, Toast.LENGTH_LONG)
					.show();
			LogUtil.i(TAG, "WeiboWebViewClient.onReceivedError", "errorCode = "
					+ errorCode + ", description = " + description
					+ ", failingUrl = " + failingUrl);
			// Any page load error shows its description and ends the flow with RESULT_CANCELED.
			finish();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Resetting on each new page makes any bridge call that arrives after navigating away
			// be ignored.
			mRedirectPageLoaded = false;
			LogUtil.i(TAG, "WeiboWebViewClient.onPageStarted", "url = " + url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			LogUtil.i(TAG, "WeiboWebViewClient.onPageFinished", "url = " + url);

			Bundle params = new Bundle();
			// 判断网址中是否有参数
			if (url.contains("?")) {
				try {
					// 对参数进行解码，结果类似于: from=login&loginfrom=authsdk
					params = UrlUtils.decodeUrl(url.substring(url.indexOf("?") + 1));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			/** ** 验证授权 START **** **/
			if (params.containsKey("code")
					&& url.startsWith(mRedirectUri)) {
				LogUtil.d(TAG, "WeiboWebViewClient.onPageFinished",
						"mRedirectUri = " + mRedirectUri);
				// The flag must be set before injecting; if the page has no pre element the script
				// throws and getData is never called, so the activity stays open.
				mRedirectPageLoaded = true;
				view.loadUrl("javascript:window.handler.getData(document.body.getElementsByTagName('pre')[0].innerHTML);");
			}
			/** ** 验证授权 END **** **/
		}

	}

}
