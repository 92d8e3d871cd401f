package com.daldalia.ksip.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;

public class MyuserinfoActivity extends BaseActivity {
    WebView webView;
    CompletedView progressView;

    String url;

    private int maxProgress = 200;
    private int progress = 0;
    boolean progressStarted = false;

    @Override
    public void finish() {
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
        actionBar.d(true);
        actionBar.e(true);

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        actionBar.a(upArrow);

        AppController application = (AppController) getApplicationContext();
        String username = application.getAuthToken();
        // Check string derived from the user name, sent along with it
        String secstr = md5(md5(username).substring(6, 12)).substring(8, 14);

        url = getString(R.string.url_wap_userinfo).replace("wap_domainname", application.getWebDomainName()) + "?UserName=" + username + "&secstr=" + secstr;

        progressView = findViewById(R.id.tasks_view3);

        runOnUiThread(new WebViewSetupTask(this, application));
    }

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

}
