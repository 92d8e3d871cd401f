/*
 * Reacts to WebView load progress by hiding the activity's progress ring at 100. The first time
 * progress is below 100, it shows the ring and starts a single ProgressRunnable thread.
 */
package com.daldalia.ksip.activity;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {
        final WebViewSetupTask setupTask;
        ProgressChromeClient(WebViewSetupTask setupTask) {
            this.setupTask = setupTask;
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if(newProgress == 100) {
                setupTask.activity.progressView.setVisibility(View.GONE);

            } else {
                if (!setupTask.activity.progressStarted) {
                    setupTask.activity.progressView.setVisibility(View.VISIBLE);
                    new Thread(setupTask.activity.new ProgressRunnable()).start();
                    // The flag is never cleared, so later page loads neither show the ring again
                    // nor start another thread.
                    setupTask.activity.progressStarted =true;
                }
            }
        }
    }
