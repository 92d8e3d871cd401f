/*
 * Handles page events for the help WebView. It dismisses the loading dialog on finish, shows a
 * blank page and a toast when the main document fails, and intercepts navigation. http and https
 * URLs load in the same WebView with a Referer taken from the previous URL, and other schemes are
 * handed to an ACTION_VIEW intent. The referer chain starts from the url_web_domainname template.
 */
package com.daldalia.ksip.activity;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.daldalia.ksip.R;

import java.util.HashMap;
import java.util.Map;

class HelpWebViewClient extends WebViewClient {
    final HelpPageLoader pageLoader;
    /**
     * Starts as the web domain root and is replaced by each http or https URL loaded through
     * shouldOverrideUrlLoading.
     */
    String referer;

    HelpWebViewClient(HelpPageLoader pageLoader) {
        this.pageLoader = pageLoader;
        referer = pageLoader.helpFragment.getResources().getString(R.string.url_web_domainname);
        referer = referer.replace("web_domainname", pageLoader.controller.getWebDomainName());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The guard avoids calling dismiss again if the finish callback repeats.
        if (pageLoader.helpFragment.progressDialog.isShowing()) {
            pageLoader.helpFragment.progressDialog.dismiss();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Subresource failures are ignored, so only a failing main document clears the page.
        if (!request.isForMainFrame()) return;
        view.loadUrl("about:blank");
        Toast.makeText(pageLoader.helpFragment.getContext(), "\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Only the http: and https: prefixes stay in the WebView. A mailto: link, for example,
            // is sent to the intent.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", referer);
                view.loadUrl(url, extraHeaders);
                // The next intercepted navigation will carry this URL as its Referer.
                referer = url;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no app handles the scheme, startActivity throws. The catch then returns false
                // so the WebView handles the URL itself.
                pageLoader.helpFragment.startActivity(intent);
            }
            return true;
        } catch (Exception e) {
            // Any exception falls back to the WebView's own handling of the URL.
            return false;
        }
    }
}
