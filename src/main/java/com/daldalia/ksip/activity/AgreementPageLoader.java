/*
 * Configures the user-agreement WebView and starts its first load. AgreementActivity.onCreate
 * calls it through runOnUiThread, so it runs on the UI thread. It enables JavaScript and DOM
 * storage, attaches the progress and navigation clients, then loads url_agreement with its domain
 * token replaced.
 */
package com.daldalia.ksip.activity;

import android.webkit.WebSettings;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;

class AgreementPageLoader implements Runnable {
    final AgreementActivity host;
    final AppController controller;

    AgreementPageLoader(AgreementActivity _host,AppController _controller) {
        this.host = _host;
        this.controller=_controller;
    }

    @Override
    public void run() {
        host.webView.getSettings().setJavaScriptEnabled(true);
        host.webView.getSettings().setUseWideViewPort(true);//将图片调整到适合webview的大小
        host.webView.getSettings().setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        host.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
        host.webView.getSettings().setDomStorageEnabled(true);
        // The clients are set before loadUrl, so progress and errors from the first load are
        // already handled.
        host.webView.setWebChromeClient(new AgreementProgressClient(this));
        host.webView.setWebViewClient(new AgreementWebViewClient(this));
        host.webView.loadUrl(host.getResources().getString(R.string.url_agreement).replace("web_domainname",controller.getWebDomainName()));

    }
}
