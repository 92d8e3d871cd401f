/*
 * Handles navigation and load errors for the recharge page WebView. Links that are not http or
 * https go to the system as a view intent. Web links are loaded in place with a Referer header
 * holding the previous URL, starting from the configured wap domain.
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

class RefererWebViewClient extends WebViewClient{
        String referer ;
        final WebViewSetupTask setupTask ;
        RefererWebViewClient(WebViewSetupTask setupTask_) {
            setupTask=setupTask_;
            referer = setupTask.activity.getResources().getString(R.string.url_wap_domainname);
            referer = referer.replace("wap_domainname", setupTask.controller.getWapDomainName());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failures of sub-resources such as images are ignored; only a failed main page is
            // blanked and reported with a toast.
            if (!request.isForMainFrame()) return;
            view.loadUrl("about:blank");
            Toast.makeText(setupTask.activity, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    setupTask.activity.startActivity(intent);
                    return true;
                } else {

                    Map<String, String> extraHeaders = new HashMap<>();
                    extraHeaders.put("Referer", referer);
                    view.loadUrl(url, extraHeaders);
                    // Stored so the next link clicked sends this page as its Referer.
                    referer = url;
                    return true;
                }
            } catch (Exception e) {
                // If starting the intent throws, for example when no app handles the scheme,
                // returning false lets the WebView try to load the URL itself.
                return false;
            }
        }
    }
