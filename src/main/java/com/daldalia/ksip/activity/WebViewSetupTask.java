/*
 * Configures the activity's WebView with JavaScript and DOM storage on and the cache bypassed,
 * attaches the progress and Referer clients, then loads the built URL. Both clients keep this task
 * so they can reach the activity and the controller.
 */
package com.daldalia.ksip.activity;

import com.daldalia.ksip.AppController;

class  WebViewSetupTask implements Runnable {
        final AppController controller;
        final BuylogActivity activity;

        WebViewSetupTask(BuylogActivity activity_, AppController controller_) {
            this.activity=activity_ ;
            this.controller=controller_;
        }

        @Override
        public void run() {
            activity.webView.getSettings().setJavaScriptEnabled(true);
            activity.webView.getSettings().setUseWideViewPort(true);
            activity.webView.getSettings().setLoadWithOverviewMode(true);
            activity.webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
            activity.webView.getSettings().setDomStorageEnabled(true);

            activity.webView.setWebChromeClient(new ProgressChromeClient(this));
            activity.webView.setWebViewClient(new RefererWebViewClient(this));
            // The clients are attached before loading so the first page's progress and errors
            // already reach them.
            activity.webView.loadUrl(activity.url);
        }
    }
