/*
 * Controls navigation and errors for the privacy-policy WebView. Http and https links reload in
 * place with a Referer naming the previous page, other schemes open through the system, and a
 * failed main page turns blank with a toast.
 */
package com.daldalia.ksip.activity;

import android.annotation.SuppressLint;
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

class Agreement2WebViewClient extends WebViewClient {

    final Agreement2PageLoader pageLoader;
    String referer;

    Agreement2WebViewClient(Agreement2PageLoader pageLoader) {
        this.pageLoader = pageLoader;
        // The starting Referer is the site root from url_web_domainname with the controller's web
        // domain put in place of its token.
        referer = pageLoader.host.getResources().getString(R.string.url_web_domainname).replace("web_domainname",pageLoader.controller.getWebDomainName());
    }

    // 在开始执行页面跳转时被回调
    @SuppressLint("NewApi")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            // Non-web schemes go to the app that handles ACTION_VIEW; if none exists,
            // startActivity throws and the catch returns false, so the WebView tries the link
            // itself.
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                pageLoader.host.startActivity(intent);
            } else {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                // 设置referer
                extraHeaders.put("Referer",referer);
                view.loadUrl(url,extraHeaders);
                // Each loaded URL becomes the Referer for the next click.
                referer=url;
            }
            return true; //返回true时表示自己已经处理URL加载请求
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // This callback can also fire for sub-resources; those leave the page as it is, and a failed
        // page is blanked with a toast.
        if (!request.isForMainFrame()) return;
        view.loadUrl("about:blank");
        Toast.makeText(pageLoader.host,"网络异常，请稍后再试",Toast.LENGTH_SHORT).show();
    }
}
