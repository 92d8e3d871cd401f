/*
 * Shows a purchase web page in a WebView and refreshes the user's account details through a
 * background login POST. onCreateView builds buyUrl from a string template, the WAP domain held by
 * AppController, the encoded username and a secstr derived by hashing the username twice. Loading
 * goes through loadBuyPage, which posts a BuyPageLoader to the UI thread. The fields webView,
 * pageLoaded, progressDialog and buyUrl are package-private and are read and written by
 * BuyPageLoader and BuyWebViewClient. The page loads only while the fragment is visible and its
 * view exists. When the fragment is hidden after a load, login() posts the credentials, and
 * showLoginResult updates AppController and the username label or shows an error toast.
 */
package com.daldalia.ksip.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class BuyFragment extends Fragment {

    /**
     * Assigned in onCreateView; BuyPageLoader configures it and loads buyUrl into it.
     */
    WebView webView;
    /**
     * Set true by BuyPageLoader as soon as loading starts, not when it finishes. Cleared in
     * onPause. It decides whether onResume reloads and whether hiding the fragment triggers
     * login().
     */
    boolean pageLoaded = false;
    /**
     * Created by BuyPageLoader and dismissed by BuyWebViewClient.onPageFinished.
     */
    ProgressDialog progressDialog;
    String buyUrl;

    /**
     * setUserVisibleHint can run before onCreateView has assigned webView. This flag stops
     * loadBuyPage from reaching a null WebView in that case.
     */
    boolean viewCreated = false;
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that later visibility changes do not load into a view that has been
        // destroyed.
        viewCreated = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because this is cleared, onResume reloads the page whenever the fragment comes back
        // while visible.
        pageLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When visible and not loaded, it loads the page. When hidden, it blanks the WebView, and
        // pageLoaded stays false from onPause, so the next visible hint loads the page again.
        if (getUserVisibleHint()) {
            if (!pageLoaded)
                loadBuyPage();
        } else {
            webView.loadUrl("about:blank");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_buy, container, false);
        webView = view.findViewById(R.id.webView2);
        AppController controller = (AppController) getActivity().getApplicationContext();

        String username = controller.getUsername();
        // The secstr takes characters 6 to 11 of the first hash, hashes those six characters
        // again, and keeps characters 8 to 13. This gives a six-character value. login() uses the
        // same derivation. Both hash results must be at least 12 and 14 characters long, or
        // substring throws.
        String md5user = BaseActivity.md5(BaseActivity.md5(username).substring(6, 12)).substring(8, 14);
        String format = getResources().getString(R.string.url_wap_buy);
        // The literal placeholder "wap_domainname" in the template is replaced by the domain held
        // by AppController.
        format = format.replace("wap_domainname", controller.getWapDomainName());
        // Only the username goes through Uri.encode, so a username "a b" is sent as "a%20b".
        // secstr is appended as it is.
        buyUrl = format + "?UserName="+Uri.encode(username)+"&secstr="+md5user;

        viewCreated = true;
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (viewCreated)
                loadBuyPage();
        } else {
            if (pageLoaded)
                login();
        }
    }

    /**
     * login calls this from its worker thread, so the body is posted to the UI thread. On "ok" it
     * stores remainstr and validityvalue (the latter through setCachePath) and updates the
     * usernameinfo label if the activity has one. Codes "0" to "5" select specific messages, and
     * any other id keeps the default one.
     */
    private void showLoginResult(final String id, final String remainstr, final String validityvalue) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (id.equals("ok")) {
                    AppController controller = (AppController) getActivity().getApplicationContext();
                    controller.setRemainStr(remainstr);
                    controller.setCachePath(validityvalue);
                    TextView tv = getActivity().findViewById(R.id.usernameinfo);
                    if (tv != null)
                        tv.setText("\u7528\u6237: " + controller.getUsername() + "  " + controller.getRemainStr());
                } else {
                    String errstr = "\u767b\u5f55\u5931\u8d25";
                    if (id.equals("0")) {
                        errstr = "\u7528\u6237\u4fe1\u606f\u9519\u8bef";
                    } else if (id.equals("1")) {
                        errstr = "\u6b64\u7528\u6237\u65e0\u6cd5\u4f7f\u7528\u6b64APP";
                    } else if (id.equals("2")) {
                        errstr = "\u5bc6\u7801\u9519\u8bef";
                    } else if (id.equals("3")) {
                        errstr = "\u7528\u6237\u4e0d\u5b58\u5728";
                    } else if (id.equals("4")) {
                        errstr = "\u4fe1\u606f\u6821\u9a8c\u9519\u8bef";
                    } else if (id.equals("5")) {
                        errstr = "\u7ebf\u8def\u4fe1\u606f\u9519\u8bef";
                    }
                    Toast.makeText(getContext(), errstr, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Reads the credentials on the calling thread, then POSTs on a new thread to the url_login
     * template with the sys domain filled in. Connect and read timeouts are both 8 seconds. Any
     * failure, whether network, JSON parsing or a missing key, is only logged, so the user sees no
     * toast in that case.
     */
    public void login() {
        final AppController controller = (AppController) getActivity().getApplicationContext();
        final String username = controller.getUsername();
        final String pwd = controller.getPassword();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String md5user = BaseActivity.md5(BaseActivity.md5(username).substring(6, 12)).substring(8, 14);

                    String format = getResources().getString(R.string.url_login);
                    format = format.replace("sys_domainname", controller.getSysDomainName());
                    URL url = new URL(format);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST"); //请求方式
                    //允许读入
                    connection.setDoInput(true);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);

                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // Each value is URL-encoded as UTF-8, so a password "a&b" becomes "a%26b" and
                    // cannot split the form fields.
                    String content = "UserID=" + URLEncoder.encode(username, "utf-8") + "&Upassword=" + URLEncoder.encode(pwd, "utf-8") + "&secstr=" + URLEncoder.encode(md5user, "utf-8");
                    int contentlen = content.length();
                    //设置允许写出的内容长度
                    connection.setRequestProperty("Content-Length", String.valueOf(contentlen));
                    //允许向外写数据
                    connection.setDoOutput(true);
                    OutputStream out = connection.getOutputStream();
                    out.write(content.getBytes());
                    //请求服务器，并得到响应
                    InputStream is = connection.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    StringBuilder sbf = new StringBuilder();
                    String line;
                    Log.i("line:", sbf.toString());
                    while ((line = br.readLine()) != null) {
                        sbf.append(line);
                    }
                    String ret = sbf.toString();
                    // A leading U+FEFF is not whitespace to org.json, so without this strip the
                    // JSONObject constructor would throw and end in the catch.
                    if (ret != null && ret.startsWith("\uFEFF")) {
                        ret = ret.substring(1); // 消除字节顺序标记（utf-8）
                    }
                    JSONObject obj = new JSONObject(ret);
                    // getString throws JSONException when the key is absent. That also applies to
                    // remainstr and validityvalue on an "ok" reply.
                    String id = obj.getString("id");
                    if (id.equals("ok")) {
                        String remainstr = obj.getString("remainstr");
                        String validityvalue = obj.getString("validityvalue");
                        showLoginResult(id, remainstr, validityvalue);
                    } else {
                        // Failure codes only need the id, so the other two values are passed as
                        // empty strings.
                        showLoginResult(id, "", "");
                    }
                } catch (Exception ex) {
                    Log.i("exception", ex.toString());
                } finally {
                    // Runs in finally, so the connection is released after success, an exception
                    // or a timeout.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * runOnUiThread runs the loader at once when already on the UI thread and posts it otherwise,
     * so this method is safe to call from lifecycle callbacks.
     */
    public void loadBuyPage() {

        AppController controller = (AppController) getActivity().getApplicationContext();
        getActivity().runOnUiThread(new BuyPageLoader(this, controller));
    }
}
