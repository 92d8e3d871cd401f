package com.daldalia.ksip.activity;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the progress bar while a page loads and hides it once progress reaches 100.
 */
class AboutProgressClient extends WebChromeClient {
    final AboutPageLoader pageLoader;

    AboutProgressClient(AboutPageLoader pageLoader) {
        this.pageLoader = pageLoader;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress == 100) {
            pageLoader.host.progressView.setVisibility(View.GONE);//加载完网页进度条消失
        } else {
            // progressStarted is never reset, so at most one progress thread starts per activity,
            // however many progress callbacks arrive.
            if (!pageLoader.host.progressStarted) {
                pageLoader.host.progressView.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                new Thread(pageLoader.host.new AboutProgressRunner()).start();
                pageLoader.host.progressStarted = true;
            }

        }
    }
}
