package com.daldalia.ksip.activity;

import android.webkit.WebSettings;

import com.daldalia.ksip.AppController;

class WebViewSetupTask implements Runnable {
    final MyuserinfoActivity activity;
    final AppController controller;

    WebViewSetupTask(MyuserinfoActivity activity, AppController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    @Override
    public void run() {
        activity.webView.getSettings().setJavaScriptEnabled(true);
        activity.webView.getSettings().setUseWideViewPort(true);
        activity.webView.getSettings().setLoadWithOverviewMode(true);
        activity.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        activity.webView.setWebChromeClient(new ProgressChromeClient(this));
        activity.webView.setWebViewClient(new RefererWebViewClient(this));
        activity.webView.loadUrl(activity.url);
    }
}
