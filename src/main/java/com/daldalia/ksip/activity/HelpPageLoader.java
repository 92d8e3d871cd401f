/*
 * A Runnable run on the UI thread by HelpFragment.loadHelpPage. It shows a loading dialog, applies
 * the same WebView settings as the buy page (JavaScript, wide viewport, overview mode, no cache,
 * DOM storage), installs a HelpWebViewClient and a WebChromeClient, and loads the url_help
 * template. It writes the fragment's progressDialog and pageLoaded fields directly.
 * HelpWebViewClient reads its helpFragment and controller fields back.
 */
package com.daldalia.ksip.activity;

import android.app.ProgressDialog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;

class HelpPageLoader implements Runnable {
    final HelpFragment helpFragment;
    final AppController controller;

    HelpPageLoader(HelpFragment helpFragment, AppController controller) {
        this.helpFragment = helpFragment;
        this.controller = controller;
    }

    @Override
    public void run() {
        // Created before loadUrl, because HelpWebViewClient.onPageFinished dereferences it.
        helpFragment.progressDialog = ProgressDialog.show(helpFragment.getContext(), null, "\u6b63\u5728\u52a0\u8f7d\uff0c\u8bf7\u7a0d\u540e\u2026");
        helpFragment.webView.getSettings().setJavaScriptEnabled(true);
        helpFragment.webView.getSettings().setUseWideViewPort(true);
        helpFragment.webView.getSettings().setLoadWithOverviewMode(true);
        helpFragment.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        helpFragment.webView.getSettings().setDomStorageEnabled(true);
        helpFragment.webView.setWebViewClient(new HelpWebViewClient(this));
        // With a WebChromeClient installed, JavaScript alert() shows the default dialog. The
        // override only delegates.
        helpFragment.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        String url = helpFragment.getResources().getString(R.string.url_help);
        // The literal placeholder "web_domainname" is replaced by the web domain held by
        // AppController, not the WAP domain used by the buy page.
        url = url.replace("web_domainname", controller.getWebDomainName());
        helpFragment.webView.loadUrl(url);
        // This marks that loading has started, before the page has finished.
        helpFragment.pageLoaded = true;
    }
}
