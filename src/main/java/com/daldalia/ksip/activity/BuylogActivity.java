/*
 * Shows the current user's recharge history page in a WebView, with a ring progress indicator.
 * onCreate builds the page URL from the logged-in username and a derived signature, then passes
 * WebView setup to WebViewSetupTask. That task's chrome client starts ProgressRunnable on a
 * background thread once loading begins. The fields webView, url, progressView and progressStarted
 * are package-visible because those helper classes read and write them directly.
 */
package com.daldalia.ksip.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;

public class BuylogActivity extends BaseActivity {
    WebView webView;
    String url;
    CompletedView progressView;

    private int maxProgress = 200;
    private int progress = 0;
    boolean progressStarted =false;


    @Override
    public void finish() {
        // Replacing the page with a blank one before closing stops the loaded page from running
        // on.
        webView.loadUrl("about:blank");
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buylog);

        webView = findViewById(R.id.webView3);

        Toolbar toolbar = findViewById(R.id.toolbarr);
        toolbar.setTitle(getString(R.string.app_name) + " 充值记录");//设置Toolbar标题
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Drawable ic = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        ic.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(ic);


        AppController controller = (AppController) getApplicationContext();
        String username = controller.getUsername();
        // Hashes the username, takes characters 6 to 11, hashes those and keeps characters 8 to
        // 13, giving a six-character signature; md5 must return at least 14 characters or
        // substring throws.
        String sign = md5(md5(username).substring(6, 12)).substring(8, 14);

        url = getResources().getString(R.string.url_wap_buylog);
        url = url.replace("wap_domainname", controller.getWapDomainName());
        url += "?UserName=" + Uri.encode(username) + "&secstr=" + sign;

        progressView = findViewById(R.id.tasks_view2);

        // onCreate runs on the main thread, so runOnUiThread executes the setup immediately rather
        // than queueing it.
        runOnUiThread(new WebViewSetupTask(this, controller));
    }

    class ProgressRunnable implements Runnable {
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
}
