package com.daldalia.ksip.activity;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows the progress bar while a page loads and hides it once progress reaches 100.
 */
class AboutProgressClient extends WebChromeClient {
    final AboutPageLoader host;

    AboutProgressClient(AboutPageLoader _host) {
        this.host = _host;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress == 100) {
            host.host.progressView.setVisibility(View.GONE);//加载完网页进度条消失
        } else {
            // pageLoaded is never reset, so at most one progress thread starts per activity,
            // however many progress callbacks arrive.
            if (!host.host.pageLoaded) {
                host.host.progressView.setVisibility(View.VISIBLE);//开始加载网页时显示进度条
                new Thread(host.host.new AboutProgressRunner()).start();
                host.host.pageLoaded = true;
            }

        }
    }
}
