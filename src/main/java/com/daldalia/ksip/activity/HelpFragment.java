/*
 * Hosts the help WebView with the same visibility rules as the buy page: it loads only while
 * visible and after onCreateView, reloads on resume after a pause, and blanks the page on resume
 * while hidden. Loading is posted to the UI thread as a HelpPageLoader, which fills in webView,
 * progressDialog and pageLoaded. Unlike the buy page, hiding the fragment triggers no network
 * call.
 */
package com.daldalia.ksip.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;

public class HelpFragment extends Fragment {
    WebView webView;
    /**
     * Set true by HelpPageLoader when loading starts and cleared in onPause. It decides whether
     * onResume reloads.
     */
    boolean pageLoaded = false;
    ProgressDialog progressDialog;
    /**
     * Keeps setUserVisibleHint from loading before onCreateView has assigned webView.
     */
    boolean viewCreated = false;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        pageLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visible and not loaded leads to a load. Hidden leads to about:blank, and the next
        // visible hint loads the page again.
        if (getUserVisibleHint()) {
            if (!pageLoaded)
                loadHelpPage();
        } else {
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        webView = view.findViewById(R.id.webView5);
        CompletedView tasksView = view.findViewById(R.id.tasks_view4);

        viewCreated = true;
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every change to visible reloads the page once the view exists. A change to hidden does
        // nothing here.
        if (isVisibleToUser) {
            if (viewCreated)
                loadHelpPage();
        }
    }

    /**
     * HelpPageLoader touches the WebView, so it is run on the UI thread, immediately if already
     * there.
     */
    public void loadHelpPage() {

        AppController controller = (AppController) getActivity().getApplicationContext();
        getActivity().runOnUiThread(new HelpPageLoader(this, controller));
    }
}
