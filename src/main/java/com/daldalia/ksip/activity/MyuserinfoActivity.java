/*
 * Shows the signed-in user's information page in a WebView, with a separate progress view during
 * loading. onCreate builds the page URL from a string resource, the app's WAP domain, the encoded
 * user name and a check string, then runs WebViewSetupTask. That task configures the WebView and
 * installs both clients. ProgressChromeClient shows the progress view and starts one
 * ProgressTicker thread on the first progress report below 100, and hides the view at 100.
 * RefererWebViewClient loads http and https links itself with a Referer header and hands any other
 * scheme to an ACTION_VIEW intent.
 */
package com.daldalia.ksip.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;

import java.util.HashMap;
import java.util.Map;

public class MyuserinfoActivity extends BaseActivity {
    WebView webView;
    CompletedView progressView;

    String url;

    /**
     * Shared with ProgressTicker: progress climbs from 0 to maxProgress, and progressStarted stops
     * ProgressChromeClient from starting a second ticker.
     */
    private int maxProgress = 200;
    private int progress = 0;
    boolean progressStarted = false;

    @Override
    public void finish() {
        // Replaces the current page with a blank one before the activity closes.
        webView.loadUrl("about:blank");
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_myuserinfo);
        webView = findViewById(R.id.webView4);

        Toolbar toolbar = findViewById(R.id.toolbarr);
        toolbar.setTitle(getString(R.string.app_name) + " 我的信息");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(upArrow);

        AppController application = (AppController) getApplicationContext();
        // The name feeds both the check string and the UserName parameter. The check string takes
        // characters 6 to 11 of one md5 result and characters 8 to 13 of a second, so the two
        // results must be at least 12 and 14 characters long, or substring throws.
        String username = application.getUsername();
        // Check string derived from the user name, sent along with it
        String secstr = md5(md5(username).substring(6, 12)).substring(8, 14);

        // Every wap_domainname in the resource text is replaced by the configured domain. Only the
        // user name is percent-encoded; secstr is appended as is.
        url = getString(R.string.url_wap_userinfo).replace("wap_domainname", application.getWapDomainName()) + "?UserName=" + Uri.encode(username) + "&secstr=" + secstr;

        progressView = findViewById(R.id.tasks_view3);

        // onCreate already runs on the UI thread, so runOnUiThread runs the task at once instead
        // of queuing it.
        runOnUiThread(new WebViewSetupTask(this, application));
    }

    /**
     * Counts up one step every 90 ms whatever the page is doing. A full run takes 200 × 90 ms,
     * about 18 seconds, and stops only when progress reaches maxProgress.
     */
    class ProgressTicker implements Runnable {
        @Override
        public void run() {
            while (progress < maxProgress) {
                progress++;
                progressView.setProgress(progress);

                try {
                    Thread.sleep(90);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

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
        // LOAD_NO_CACHE makes every load of the page go to the network.
        activity.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        activity.webView.setWebChromeClient(new ProgressChromeClient(this));
        activity.webView.setWebViewClient(new RefererWebViewClient(this));
        activity.webView.loadUrl(activity.url);
    }
}

class ProgressChromeClient extends WebChromeClient {
    final WebViewSetupTask setupTask;

    ProgressChromeClient(WebViewSetupTask setupTask) {
        super();
        this.setupTask = setupTask;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {

        // 100 is the WebView's finished value, so the view is hidden even if the ticker has not
        // reached maxProgress.
        if (newProgress == 100) {
            setupTask.activity.progressView.setVisibility(View.GONE);
        } else {
            if (!setupTask.activity.progressStarted) {
                setupTask.activity.progressView.setVisibility(View.VISIBLE);
                new Thread(setupTask.activity.new ProgressTicker()).start();
                setupTask.activity.progressStarted = true;
            }
        }
    }
}

class RefererWebViewClient extends WebViewClient {
    final WebViewSetupTask setupTask;
    String referer;

    RefererWebViewClient(WebViewSetupTask setupTask) {
        super();
        this.setupTask = setupTask;
        // The first Referer is the site root from url_wap_domainname, with the same domain
        // substitution as the page URL.
        referer = setupTask.activity.getString(R.string.url_wap_domainname).replace("wap_domainname", setupTask.controller.getWapDomainName());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of images, scripts and other sub-resources are ignored; only a failed main page
        // is blanked and reported.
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

            } else {
                Map<String, String> extraHeaders = new HashMap<>();

                extraHeaders.put("Referer", referer);
                view.loadUrl(url, extraHeaders);

                // Each followed link becomes the Referer for the next one. The first link sends
                // the site root, and the second sends the first link's URL.
                referer = url;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
}
