/*
 * Opens the URL from the "url" intent extra in a WebView with JavaScript and DOM storage on. Links
 * open inside the view, and Back steps through the page history before it leaves the screen.
 */
package com.talvoria.mi8.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvoria.mi8.R;

/**
 * 普通网页界面：打开外部链接（轮播图、openWebBrowser），不带JS桥
 */
public class NormalWebViewActivity extends BaseActivity {
    private WebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_normal_webview);
        mWebView = (WebView) findViewById(R.id.normal_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // 页面内的链接仍在本界面打开
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // 先返回网页的上一页，没有上一页时关闭界面
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
