/*
 * Shows the privacy policy page in a WebView under a toolbar whose navigation button closes the
 * screen. onCreate ensures a web domain is set and passes the view to Agreement2PageLoader. Its
 * progress client reveals progressView and starts Agreement2ProgressRunner once, sharing progress,
 * progressStarted and progressView through this activity.
 */
package com.daldalia.ksip.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;

public class Agreement2Activity extends BaseActivity {
    private int maxProgress = 200;
    private int progress = 0;
    CompletedView progressView;
    WebView webView;
    boolean progressStarted = false;
    private Toolbar toolbar;
    @Override
    public void finish() {
        // Switches the WebView to a blank page before the activity closes, so the policy page
        // stops showing.
        webView.loadUrl("about:blank");
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement2);
        toolbar = findViewById(R.id.preferenceToolbaragreenment);
        toolbar.setTitle(getString(R.string.app_name) + " 隐私政策");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.webView6);
        progressView = findViewById(R.id.tasks_view5);

        AppController controller = (AppController) getApplicationContext();
        // Falls back to the seed domain for null or empty, since a null domain would make
        // String.replace in the loader throw NullPointerException.
        if(controller.getWebDomainName()==null||"".equals(controller.getWebDomainName())){
            controller.setWebDomainName(getString(R.string.seed_domainname));
        }
        runOnUiThread(new Agreement2PageLoader(this,controller));
    }

    class Agreement2ProgressRunner implements Runnable {

        @Override
        public void run() {

            // Adds one every 90 ms; progress is never reset, so one run climbs from 0 to 200 in
            // about 18 seconds and then ends.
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
