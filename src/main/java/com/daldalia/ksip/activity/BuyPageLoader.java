/*
 * A Runnable that BuyFragment.loadBuyPage runs on the UI thread. It shows a progress dialog, turns
 * on JavaScript, wide viewport, overview mode, no caching and DOM storage for the fragment's
 * WebView, and installs a BuyWebViewClient and a WebChromeClient. It then loads buyUrl and marks
 * pageLoaded. Its buyFragment and controller fields are read back by BuyWebViewClient.
 */
package com.daldalia.ksip.activity;

import android.app.ProgressDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.daldalia.ksip.AppController;

class BuyPageLoader implements Runnable {
    final BuyFragment buyFragment;
    final AppController controller;

    BuyPageLoader(BuyFragment buyFragment, AppController controller) {
        this.buyFragment = buyFragment;
        this.controller = controller;
    }

    @Override
    public void run() {
        // It must be assigned before loadUrl, because BuyWebViewClient.onPageFinished dereferences
        // progressDialog.
        buyFragment.progressDialog = ProgressDialog.show(buyFragment.getContext(), null, "\u6b63\u5728\u52a0\u8f7d\uff0c\u8bf7\u7a0d\u540e\u2026");
        buyFragment.webView.getSettings().setJavaScriptEnabled(true);
        buyFragment.webView.getSettings().setUseWideViewPort(true);
        buyFragment.webView.getSettings().setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE makes every load fetch from the network rather than from the WebView
        // cache.
        buyFragment.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        buyFragment.webView.getSettings().setDomStorageEnabled(true);
        buyFragment.webView.setWebViewClient(new BuyWebViewClient(this));
        // Setting a WebChromeClient is what lets JavaScript alert() show the default dialog. The
        // override only delegates.
        buyFragment.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        buyFragment.webView.loadUrl(buyFragment.buyUrl);
        // This marks that loading has started. It does not wait for onPageFinished.
        buyFragment.pageLoaded = true;
    }
}
