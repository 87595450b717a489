/*
 * Shows the web page given by the "browser_url" extra, with the "browser_title" extra as its
 * heading. The WebView has JavaScript turned on and a custom user agent. Links ending in .apk are
 * handed out as ACTION_VIEW intents; every other link loads in the same WebView. The back key
 * steps back through page history before leaving, and onStop records a stop entry through
 * MainService.
 */
package com.belretro.yjxchuan.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belretro.androidcore.activity.BaseActivity;
import com.belretro.androidcore.utils.LogUtil;
import com.belretro.androidcore.utils.StringUtils;
import com.belretro.yjxchuan.R;
import com.belretro.yjxchuan.service.MainService;
import com.belretro.yjxchuan.utils.HandleType;

/**
 * 内置浏览器，显示网页
 * 
 */
public class BrowserActivity extends BaseActivity {

    protected static final String TAG = "BrowserActivity";
    private ImageButton goBackBtn; // 回退按钮
    private TextView titleTextView; // 标题文本框
    private WebView mWebView; // 显示网页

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
    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        goBackBtn = (ImageButton) findViewById(R.id.activity_browser_goback);
        goBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The slide animation is set right after finish so that it applies to this exit.
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            }
        });
        titleTextView = (TextView) findViewById(R.id.activity_browser_title);

        mWebView = (WebView) findViewById(R.id.activity_browser_webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(getUserAgent());
        mWebView.setWebViewClient(new WebViewClient() {

            // Both branches return true, so the WebView never follows a link on its own. A URL
            // such as .../app.apk goes to whichever activity handles ACTION_VIEW for that URI;
            // every other URL is loaded again here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.i(TAG, "initView_shouldOverrideUrlLoading", "url = " + url);
                boolean result = true;
                if (!StringUtils.isTrimedEmpty(url) && url.endsWith(".apk")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    result = true;
                } else {

                    view.loadUrl(url);
                    result = true;
                }

                return result;
            }

        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            String tile = intent.getStringExtra("browser_title");
            titleTextView.setText(tile);
            String url = intent.getStringExtra("browser_url");
            // The return after loadUrl is what keeps a valid URL from reaching the finish below. A
            // null intent or blank URL falls through to finish with an error toast.
            if (!StringUtils.isTrimedEmpty(url)) {
                mWebView.loadUrl(url);
                return;
            }
        }
        finish();
        Toast.makeText(this, "\u521d\u59cb\u5316\u9519\u8bef", Toast.LENGTH_LONG).show();
    }

    /**
     * 重写返回键，如果当前有上一个页面，则返回上一个页面，否则退出。
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the WebView has history. Otherwise the default handling
        // closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 当活动onStop时，记录日志 {@link HandleType}
     */
    @Override
    protected void onStop() {
        MainService.addHandleLog(HandleType.ON_STOP_STATE);
        super.onStop();
    }

    /**
     * 获取UserAgent字符串
     * 
     * @return UserAgent字符串
     */
    public static String getUserAgent() {
        // The user agent is a fixed prefix followed by "/" + OS release + "/" + device model; for
        // example, release 9 and model X end the string with /9/X.
        String rls = "/" + Build.VERSION.RELEASE;
        String model = "/" + Build.MODEL; // 手机型号
        return "app.example/android" + rls + model;
    }
}
