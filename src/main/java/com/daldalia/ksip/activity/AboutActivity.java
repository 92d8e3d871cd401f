/*
 * Shows the app's about page in a WebView under a toolbar whose navigation button closes the
 * screen. onCreate ensures a web domain is set, then hands the view to AboutPageLoader. Its
 * progress client starts AboutProgressRunner once, sharing progress, progressStarted and
 * progressView through this activity.
 */
package com.daldalia.ksip.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;

public class AboutActivity extends BaseActivity {
    private int maxProgress = 200;
    private int progress = 0;
    CompletedView progressView;
    WebView webView;
    boolean progressStarted = false;
    private Toolbar toolbar;
    @Override
    public void finish() {
        webView.loadUrl("about:blank");
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar = findViewById(R.id.preferenceToolbarabout);
        toolbar.setTitle(getString(R.string.app_name) + " 关于我们");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.webViewabout);
        progressView = findViewById(R.id.tasks_viewabout);

        AppController controller = (AppController) getApplicationContext();

        // A null domain would make String.replace in the page loader throw NullPointerException,
        // so both null and empty fall back to the seed domain.
        if(controller.getWebDomainName()==null||"".equals(controller.getWebDomainName())){
            controller.setWebDomainName(getString(R.string.seed_domainname));
        }

        // onCreate already runs on the UI thread, so runOnUiThread runs the loader at once instead
        // of posting it.
        runOnUiThread(new AboutPageLoader(this,controller));
    }

    class AboutProgressRunner implements Runnable {

        @Override
        public void run() {
            // Steps progress by one every 90 ms, so going from 0 to maxProgress 200 takes about 18
            // seconds.
            while (progress < maxProgress) {
                progress += 1;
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
