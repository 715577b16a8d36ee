/*
 * Shows a web page inside the fragment, but only to a logged-in user. Otherwise an ErrorView asks
 * the user to log in, and its button opens LoginActivity. The URL may arrive through loadData
 * before or after the view is built. A new non-null URL is stored, and whichever of loadData or
 * afterInitView finds both the view and the URL loads it into a WebView that has no URL yet.
 * setupWebView enables JavaScript, DOM storage and zoom, turns off caching, and cancels loads on
 * SSL errors.
 */
package com.kq.kanqiu.fragment;

import android.content.Intent;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kq.kanqiu.R;
import com.kq.kanqiu.activity.user.LoginActivity;
import com.kq.kanqiu.base.BaseFragmnet;
import com.kq.kanqiu.util.AppState.UserManager;
import com.kq.kanqiu.view.ErrorView;

public class WebDataFragment extends BaseFragmnet {

    WebView webView;

    ErrorView errorView;

    String url;

    /**
     * Ignores null and a repeat of the current URL. Otherwise the URL is stored so afterInitView can
     * load it if the view is not ready yet.
     */
    public void loadData(String url) {

        if (url == null) {
            return;
        }

        // Passing the current URL again is a no-op, so repeated calls neither reload the page nor
        // reset the error view.
        if (url.equals(this.url))
            return;

        this.url = url;

        // errorView is created in initView, so null here means the view is not built yet.
        // afterInitView will load the stored URL later.
        if (errorView == null)
            return;

        errorView.hide();


        if (!UserManager.isLogin()) {
            errorView.setButtonVisible(true);
            errorView.show("登录后才能查看数据","立即登录");
            return;
        }

        if (url != null) {

            // The page is loaded only while the WebView has no URL. A different URL passed later
            // is stored but is not loaded into an already-used WebView.
            if (webView != null && webView.getUrl() == null) {
                webView.loadUrl(url);
            }
            errorView.hide();
        } else {

            errorView.setButtonVisible(false);
            errorView.show("暂无数据");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_web_data;
    }

    @Override
    public void initView(View view) {
        webView = view.findViewById(R.id.webData);
        // Wraps the included error layout. Its button starts hidden and is shown only for the
        // login prompt.
        errorView = new ErrorView(getActivity(),view.findViewById(R.id.errorLayout));
        errorView.setButtonVisible(false);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListener() {
        super.initListener();
        errorView.setErrorClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts only while logged out, starting LoginActivity from the clicked
                // view's context.
                if (UserManager.isLogin()) {
                    return;
                }

                if (v.getContext() == null) {
                   return;
                }

                Intent intent = new Intent(v.getContext(), LoginActivity.class);
                v.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public void afterInitView(View view) {

        // Settings and clients are applied before the first loadUrl so that they take effect for
        // it.
        setupWebView();

        if (!UserManager.isLogin()) {
            errorView.setButtonVisible(true);
            errorView.show("登录后才能获取数据","立即登录");
            return;
        }

        // A non-null url here was stored by an earlier loadData call made before the view existed.
        if (url != null) {
            if (this.webView.getUrl() == null) {
                this.webView.loadUrl(this.url);
            }
            errorView.hide();
        } else {
            errorView.setButtonVisible(false);
            errorView.show("暂无数据");
        }
    }


    public void setupWebView() {
        // WebSettings设置
        WebSettings settings = webView.getSettings();
        // 允许JavaScript执行
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("utf-8");
        // 自适应屏幕
        settings.setUseWideViewPort(true);
        // LOAD_NO_CACHE sends every load to the network instead of the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDomStorageEnabled(true);

        // 设置可以支持缩放
        settings.setSupportZoom(true);
        // 设置出现缩放工具
        settings.setBuiltInZoomControls(true);
        // 隐藏原生缩放控件
        settings.setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // 证书错误时拒绝加载
                if (sslErrorHandler != null) {
                    // Any certificate error cancels the load; there is no path that proceeds.
                    sslErrorHandler.cancel();
                }


            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

            }

        });

    }





}
