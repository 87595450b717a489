/*
 * Runs an OAuth sign-in page inside a WebView and returns the text that the redirect page shows.
 * initData first puts a stored cookie into the WebView store for the API base URL. It then reads
 * the "url" and "redirect_uri" extras and loads the authorization page; a missing extra cancels
 * the activity. When a finished page's URL starts with the redirect URI and carries a code query
 * parameter, the client injects JavaScript that passes the HTML of the first pre element to the
 * Handler bridge. The bridge returns that HTML under "data" with RESULT_OK. The
 * mRedirectPageLoaded flag is set in onPageFinished and cleared in onPageStarted, so the bridge
 * accepts data only from that redirect page.
 */
package com.belretro.yjxchuan.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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
import com.belretro.yjxchuan.AppConfig;
import com.belretro.yjxchuan.R;

import java.io.UnsupportedEncodingException;

/**
 * 百度的认证Activity
 * 
 */
public class BaiduOauthActivity extends BaseActivity {

    private static final String TAG = "BaiduOauthActivity";

    private WebView webView;

    /**
     * This is the authorization page that is loaded first. A missing or blank value ends the
     * activity with RESULT_CANCELED.
     */
    private String mUrl;
    /**
     * This is the prefix a URL must start with to count as the callback. Both checks in the
     * WebView client use startsWith, so a query string after it still matches.
     */
    private String mRedirectUri;
    // 当前页面是否为带code参数的回调页面
    private volatile boolean mRedirectPageLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        initView();
        initData();
    }

    /**
     * 初始化View
     */
    private void initView() {
        webView = (WebView) findViewById(R.id.activity_browser_webview);
    }

    /**
     * 初始化数据
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initData() {
        // The stored cookie is written before any page loads, so the first request to the base URL
        // carries it. CookieSyncManager.sync is called before and after the write.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(this);
        cookieSyncManager.sync();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = AppConfig.getPreferences(getApplicationContext()).getString(
                "cookie", null);
        String baseUrl = AppConfig.getPreferences(getApplicationContext()).getString(
                "baseUrl", null);
        // A blank or missing stored base URL falls back to a fixed default, so setCookie always
        // gets a non-empty URL.
        if (StringUtils.isTrimedEmpty(baseUrl))
            baseUrl = "http://api.app.example/puty/";
        cookieManager.setCookie(baseUrl, cookie);
        CookieSyncManager.getInstance().sync();

        Intent intent = getIntent();
        // The three failure branches behave alike: each shows the same error toast, logs which
        // input was missing, and finishes with RESULT_CANCELED.
        if (intent == null) {
            Toast.makeText(this, "\u7a0b\u5e8f\u51fa\u9519", Toast.LENGTH_LONG).show();
            LogUtil.e(TAG, "initData", "\u7a0b\u5e8f\u51fa\u9519: intent == null");
            setResult(RESULT_CANCELED);
            finish();
        } else {
            mUrl = intent.getStringExtra("url");
            if (StringUtils.isTrimedEmpty(mUrl)) {
                Toast.makeText(this, "\u7a0b\u5e8f\u51fa\u9519", Toast.LENGTH_LONG).show();
                LogUtil.e(TAG, "initData", "\u7a0b\u5e8f\u51fa\u9519: intent\u7684url\u53c2\u6570\u4e3a\u7a7a");
                setResult(RESULT_CANCELED);
                finish();
            } else {
                mRedirectUri = intent.getStringExtra("redirect_uri");
                if (StringUtils.isTrimedEmpty(mRedirectUri)) {
                    Toast.makeText(this, "\u7a0b\u5e8f\u51fa\u9519", Toast.LENGTH_LONG).show();
                    LogUtil.e(TAG, "initData", "\u7a0b\u5e8f\u51fa\u9519: intent\u7684redirect_uri\u53c2\u6570\u4e3a\u7a7a");
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    webView.setVerticalScrollBarEnabled(false);
                    webView.setHorizontalScrollBarEnabled(false);
                    webView.getSettings().setJavaScriptEnabled(true);
                    // This registers the bridge under the name "handler". The script injected in
                    // onPageFinished calls window.handler.getData, so the two names must stay in
                    // step.
                    webView.addJavascriptInterface(new Handler(), "handler");
                    webView.setWebViewClient(new BaiduWebViewClient());

                    // 不记住密码
                    webView.getSettings().setSavePassword(false);
                    // 不保存表单数据
                    webView.getSettings().setSaveFormData(false);
                    // 不使用缓存，总是从网络加载
                    webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

                    webView.loadUrl(mUrl);
                }
            }
        }
    }

    // 返回
    public void onClickBack(View view) {
        // Finishing without setResult leaves the result at the Activity default, RESULT_CANCELED.
        finish();

    }

    /* 百度页面的处理 */
    private class BaiduWebViewClient extends WebViewClient {

        /**
         * Every navigation is loaded again in this same WebView and true is returned, so no link
         * opens outside this activity. The text after the first '?' is decoded. If it has a code
         * key and the URL starts with the redirect URI, the WebView is hidden before the callback
         * page renders. For example, with redirect URI R, the URL R + "?code=x" hides the view,
         * but another page's URL with ?code=x does not.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.i(TAG, "BaiduWebViewClient.shouldOverrideUrlLoading","url = "+url+", mRedirectUri = "+mRedirectUri);
            // 有时候code参数是在url中也会获取到
            Bundle values = new Bundle();
            if (url.contains("?")) {
                try {
                    values = UrlUtils.decodeUrl(url.substring(url.indexOf("?") + 1));
                } catch (UnsupportedEncodingException e) {
                    // If decoding fails, values stays an empty Bundle and the URL is treated as
                    // not being the callback.
                    e.printStackTrace();
                }
            }
            if (values.containsKey("code") && (url.startsWith(mRedirectUri))){
                // 获取到code后隐藏页面
                webView.setVisibility(View.INVISIBLE);
            }

            view.loadUrl(url);
            return true;
        }

        /**
         * The super call gives the request the default handling, which cancels the load. The
         * activity then finishes with no result set, so the caller sees RESULT_CANCELED.
         */
        @Override
        public void onReceivedSslError(android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error) {
            super.onReceivedSslError(view, handler, error);
            LogUtil.i(TAG, "BaiduWebViewClient.shouldOverrideUrlLoading","PrimaryError = "+error.getPrimaryError());
            finish();
        }

        /**
         * A load error also finishes the activity with the default cancelled result.
         */
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            LogUtil.i(TAG, "BaiduWebViewClient.onReceivedError","errorCode = "+errorCode+", description = , failingUrl = "+failingUrl);
            finish();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The flag is cleared at the start of every page, so a getData call that arrives after
            // navigation has moved on is ignored.
            mRedirectPageLoaded = false;
            LogUtil.i(TAG, "BaiduWebViewClient.onPageStarted","url = "+url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.i(TAG, "BaiduWebViewClient.onPageFinished","url = "+url);
            // 有时候code参数是在url中也会获取到
            Bundle values = new Bundle();
            if (url.contains("?")) {
                try {
                    values = UrlUtils.decodeUrl(url.substring(url.indexOf("?") + 1));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // The flag is set before the script runs so that the bridge accepts the call. The
            // script hands the innerHTML of the body's first pre element to getData.
            if (values.containsKey("code") && (url.startsWith(mRedirectUri))){
                mRedirectPageLoaded = true;
                view.loadUrl("javascript:window.handler.getData("
                        + "document.body.getElementsByTagName('pre')[0].innerHTML" + ");");
            }
        }
        
    }

    /**
     * This is the object exposed to page scripts; getData is callable from JavaScript because of
     * its JavascriptInterface annotation.
     */
    class Handler {

        @JavascriptInterface
        public void getData(String data) {
            // Checking and then clearing the flag makes delivery one-shot: a repeat call, or a
            // call made while another page is loading, only logs and returns. The bridge runs off
            // the UI thread, which is why the field is volatile.
            if (!mRedirectPageLoaded) {
                LogUtil.i(TAG, "Handler.getData", "not on redirect page");
                return;
            }
            mRedirectPageLoaded = false;
            Intent intent = new Intent();
            intent.putExtra("data", data);
            // Only the length of the data is logged, not its content.
            LogUtil.d(TAG, "Handler.getData","data length = "+(data == null ? 0 : data.length()));
            BaiduOauthActivity.this.setResult(RESULT_OK, intent);
            BaiduOauthActivity.this.finish();
        }

    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every cookie in the WebView store is removed on destroy, including the one set in
        // initData.
        CookieManager.getInstance().removeAllCookie(); // 清除所有cookie
    }

}
