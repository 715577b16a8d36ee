/*
 * Shows a page in a WebView with JavaScript on. start puts the url and title into the intent, and
 * handleIntent reads them back before initViews uses them, following the BaseActivity call order.
 * Back steps through the page history before closing the screen.
 */
package com.kq.kanqiu.activity;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kq.kanqiu.R;
import com.kq.kanqiu.base.BaseTitleActivity;

/**
 * 网页界面（任务中心、我的等级）
 */
public class WebActivity extends BaseTitleActivity {

    WebView webView;
    String url;
    String title;

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    protected void handleIntent(Intent intent) {
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
    }

    @Override
    protected void initViews() {
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // A missing title shows as an empty title.
        setTitleText(title == null ? "" : title);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back returns to the previous page while there is one; only on the first page does it
        // close the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
