/*
 * Downloads the line list for the current user, stores it, and then opens MainActivity, or opens
 * LoginActivity on failure. onCreate may skip straight to MainActivity when the list was already
 * loaded for this username, or it may show a network error dialog. onResume starts a 15-second
 * watchdog and the download. Each step reports back by posting a Message whose arg1 is a code to
 * the handler built in onCreate, and the shared downloading flag stops the watchdog once the
 * handler records success or failure.
 */
package com.daldalia.ksip.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;


import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;
import com.daldalia.ksip.util.NetworkUtil;
import com.daldalia.ksip.util.SettingsPrefs;
import com.daldalia.ksip.util.VpnListFetcher;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The purpose of class is to show a progress bar with download progress of the vpngate server list.
 */
public class SplashActivity extends BaseActivity {

    private volatile boolean downloading = false;
    private NumberProgressBar progressBar;
    private TextView statusText;
    private Handler handler;
    private int progress = 0;

    //把String转换为MD5
    public static String md5(String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");

            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected boolean showHomeAsUp() {
        return false;
    }

    @Override
    protected boolean showOptionsMenu() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (NetworkUtil.isNetworkAvailable()) {
            // 判断是否需要重载
            AppController controller = (AppController) getApplicationContext();
            // The value under getLineUpdateTime is the line update time that loadCsv stores after a
            // successful load, so a match means the current list is already saved and the download
            // can be skipped.
            if ((SettingsPrefs.getLineUpdateTime() != null) && (controller.getLineUpdateTime() != null)
                    &&(SettingsPrefs.getLineUpdateTime().equals(controller.getLineUpdateTime())))
            {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
        } else {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.network_error));
            builder.setMessage(getString(R.string.network_error_message));
            builder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    ((AppController) getApplicationContext()).setLoggedIn(false);
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                }
            });
            builder.create().show();
        }

        progressBar = findViewById(R.id.number_progress_bar);
        statusText = findViewById(R.id.commentsText);

        progressBar.setMax(100);
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Codes: 0 is failure with a string resource in arg2, and code 6 follows 2 s later
                // to open LoginActivity. 1 and 2 show progress from arg2. 3 is success, and code 4
                // follows 500 ms later to open MainActivity. Codes 0 and 3 clear downloading so
                // the watchdog stops at its next check.
                switch (msg.arg1) {
                    case 0:
                        statusText.setText(msg.arg2);
                        progressBar.setProgress(100);
                        downloading = false;
                        Message loginMsg = new Message();
                        loginMsg.arg1 = 6;
                        handler.sendMessageDelayed(loginMsg, 2000);
                        break;
                    case 1:
                        statusText.setText(R.string.downloading_csv_text);
                        progressBar.setProgress(msg.arg2);
                        break;
                    case 2:
                        statusText.setText(R.string.parsing_csv_text);
                        progressBar.setProgress(msg.arg2);
                        break;
                    case 3:
                        statusText.setText(R.string.successfully_loaded);
                        progressBar.setProgress(100);
                        Message mainMsg = new Message();
                        mainMsg.arg1 = 4;
                        handler.sendMessageDelayed(mainMsg, 500);
                        downloading = false;
                        break;
                    case 4:
                        Intent i = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                        break;
                    case 6:
                        ((AppController) getApplicationContext()).setLoggedIn(false);
                        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                        finish();
                        break;
                }
                return true;
            }
        });
        progressBar.setProgress(0);

        downloading = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before startTimeout so the watchdog loop runs; each resume starts a new watchdog and
        // a new download of the same file.
        downloading = true;
        startTimeout();
        AppController controller = (AppController) getApplicationContext();

        // The list address is the url_linelist resource with its sys2_domainname placeholder
        // replaced by the controller's sys2 domain name.
        String vpnurl = getResources().getString(R.string.url_linelist).replace("sys2_domainname",controller.getSys2DomainName());
        downloadCsv(vpnurl, "vpngate.csv");
    }


    //下载线路CSV
    private void downloadCsv(String url, String localFilename) {
        // The value sent under "UserID" is the username.
        String userName = ((AppController)getApplicationContext()).getUsername();
        // secstr is six hex digits. md5 of the username yields 32 digits, characters 6-11 of those
        // are hashed again, and characters 8-13 of the second digest are kept. The username must be
        // non-empty, since md5 then returns "" and substring(6,12) would throw.
        String secstr = md5(md5(userName).substring(6,12)).substring(8,14);
        new VpnListFetcher();
        okhttp3.OkHttpClient.Builder okHttpClientBuilder = new okhttp3.OkHttpClient().newBuilder();
        okHttpClientBuilder.connectTimeout(10L, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(10L, TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(10L, TimeUnit.SECONDS);
        okhttp3.OkHttpClient okHttpClient = okHttpClientBuilder.build();

        ANRequest.DownloadBuilder downloaderBuilder = AndroidNetworking.download(url, getCacheDir().getPath(), localFilename);
        downloaderBuilder.setTag("downloadCSV");
        downloaderBuilder.addQueryParameter("UserID", userName);
        downloaderBuilder.addQueryParameter("secstr", secstr);
        downloaderBuilder.setPriority(Priority.MEDIUM);
        downloaderBuilder.setOkHttpClient(okHttpClient);

        ANRequest downloader = downloaderBuilder.build();

        downloader.setDownloadProgressListener(new DownloadProgressListener() {
            @Override
            public void onProgress(long downloadedBytes, long totalBytes) {
                // When the size is unknown (0 or negative), 1200000 bytes is assumed, so 600000
                // downloaded bytes reports 50. With a known total of 400000, 100000 bytes reports
                // 25.
                if (totalBytes <= 0) {
                    totalBytes = 1200000;
                }

                progress = (int) (downloadedBytes * 100 / totalBytes);
                Message msg = new Message();
                msg.arg1 = 1;
                msg.arg2 = progress;
                handler.sendMessage(msg);
            }
        });


        downloader.startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {

                // This file name is a literal and must equal the localFilename that onResume
                // passes to downloadCsv.
                loadCsv("vpngate.csv");


            }
        });

    }

    //载入CSV
    private void loadCsv(String filepath) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new FileReader(getCacheDir().getPath() + "/" + filepath));
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.arg1 = 0;
            msg.arg2 = R.string.csv_file_error;
            handler.sendMessage(msg);
        }

        if (reader != null) {
            try {
                // The stored servers are cleared before the file is checked, so a file rejected
                // below leaves no stored servers.
                serverListManager.clearServers();

                String line;
                int lineIndex = 0;
                List<String> dbConfigs = new ArrayList<String>();
                List<String> dbServers = new ArrayList<String>();
                // loading server informations
                while ((line = reader.readLine()) != null) {
                    // The first two lines are skipped. After that, lines beginning "startconfig"
                    // are configs and every other line, empty ones included, counts as a server.
                    if (lineIndex >= 2) {
                        if (line.startsWith("startconfig")) {
                            dbConfigs.add(line);
                        } else {
                            dbServers.add(line);
                        }
                    }
                    lineIndex++;
                }

                // Needs at least two server lines and one config line; a file with one config and
                // a single server is rejected with csv_file_error, and nothing is saved.
                if (dbServers.size() > 1 && dbConfigs.size() >= 1) {
                    serverListManager.saveServers(dbServers);
                    serverListManager.saveConfigs(dbConfigs);
                    // Storing the line update time here is what lets onCreate skip the download on a
                    // later start.
                    SettingsPrefs.setLineUpdateTime(((AppController) getApplicationContext()).getLineUpdateTime());
                } else {
                    Message msg = new Message();
                    msg.arg1 = 0;
                    msg.arg2 = R.string.csv_file_error;
                    handler.sendMessage(msg);
                    return;
                }

                Message msg = new Message();
                msg.arg1 = 3;
                handler.sendMessageDelayed(msg, 200);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = new Message();
                msg.arg1 = 0;
                msg.arg2 = R.string.csv_file_error_parsing;
                handler.sendMessage(msg);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //下载的同时启动定时器，避免卡死
    private void startTimeout() {
        ExecutorService executor = Executors.newFixedThreadPool(2);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                // Polls the shared flag once per second. When i reaches 15, about 15 seconds in,
                // it posts code 0 with network_error, which shows the error and later opens
                // LoginActivity. If the handler clears downloading first, the loop ends at its
                // next check without posting.
                while (downloading) {
                    i++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (i < 3 * 5 || !downloading) {
                        continue;
                    }

                    Message msg = new Message();
                    msg.arg1 = 0;
                    msg.arg2 = R.string.network_error;
                    handler.sendMessage(msg);
                    downloading = false;
                    break;
                }
            }
        });
        executor.shutdown();
    }
}
