/*
 * Shows the signed-in user's name and balance text above a ten-row menu whose rows open other
 * screens, switch the host pager, share the download link, check for updates or log out. Network
 * work runs on plain threads, and results come back through runOnUiThread, which drops the work
 * once the fragment is detached. An update check posts to a main config URL, falls back to a
 * backup URL, stores the returned settings on AppController, then shows a version dialog.
 * Accepting it runs showDownloadDialog, then startApkDownload, then ApkDownloader. If install
 * permission is missing, the file waits in pendingApk until onResume.
 */
package com.daldalia.ksip.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;

import okhttp3.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Menu rows, the download dialog and pendingApk are shared between the UI thread and the worker
 * threads started here, so most state lives in fields rather than locals.
 */
public class MineFragment extends Fragment {

    //定义控件变量
    TextView userInfoText;
    /**
     * Rows are filled once in onCreateView from menuTitles and menuIcons and never change
     * afterwards.
     */
    ListView menuList;
    /**
     * The order is significant: a row's index is the position value that onItemClick switches on,
     * so reordering titles means reordering the switch cases too.
     */
    String[] menuTitles = {"我的信息","修改密码","手机绑定","充值续费","充值记录","关于我们","分享软件","软件设置","更新检测","退出登录"};
    /**
     * Parallel to menuTitles; onCreateView indexes this array with the title loop counter, so it
     * must be at least as long as menuTitles.
     */
    int[] menuIcons = {R.drawable.userinfo,R.drawable.userpass,R.drawable.mobile,R.drawable.userreckon,R.drawable.reckoninfo,R.drawable.about,R.drawable.share,R.drawable.set1,R.drawable.update,R.drawable.logout};
    SimpleAdapter menuAdapter;

    /**
     * Written only by the download thread on API levels above 26, where it holds the result of
     * canRequestPackageInstalls just before the decision to install or detour to settings.
     */
    private boolean canInstallPackages;
    /**
     * Set to true by any successful config fetch in checkForUpdate and never reset here. It
     * decides whether the backup URL is tried after the main one.
     */
    private boolean configLoaded = false;
    /**
     * Created by showDownloadDialog and then shared by ApkDownloader, onRequestPermissionsResult
     * and onResume, each of which may dismiss it depending on how the download ends.
     */
    ProgressDialog downloadDialog;
    /**
     * Written on the download thread and read on the main thread in onResume, hence volatile.
     * Non-null means a finished download is waiting for the user to allow unknown-source installs.
     */
    private volatile File pendingApk;//等待允许安装未知来源应用后再安装的文件

    private void installApk(File file) {
        try {
            //执行安装app的具体逻辑
            Intent intent = new Intent(Intent.ACTION_VIEW);
            //Intent.FLAG_ACTIVITY_NEW_TASK  如果是设置,这将是这个任务堆栈的开始上的新活动。
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri apkUri;
            //大于等于7.0使用FileProvider获取content URI
            // 此处的 getPackageName() + ".fileprovider" 要和清单文件里面的保持一致！
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", file);
                //Intent.FLAG_GRANT_READ_URI_PERMISSION 授予由意图发送给接收机的URI的临时读权限。
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                //小于7.0调用原有的方法获取apk的uri
                apkUri = Uri.fromFile(file);
                intent.setAction(Intent.ACTION_VIEW);
            }
            //  初始化Intent.data apkUri 和 type ()
            intent.setDataAndType(apkUri,
                    "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //在UI线程执行；界面已离开（碎片已分离）时不再执行
    private void runOnUiThread(final Runnable action) {
        // The action is dropped silently when there is no activity. isAdded is checked again when
        // the action actually runs, because the fragment may detach between posting and execution.
        final Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() { if (isAdded()) action.run(); }
        });
    }

    /**
     * Called from the login thread. The id "ok" stores the balance text and the validity value on
     * AppController and refreshes the header. The ids "0" to "5" each map to a specific toast, and
     * any other id gets the generic login-failed toast.
     */
    private void showLoginResult(final String id,final String remainstr,final String validityvalue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (id.equals("ok")) {
                    AppController appcontroller = (AppController) getActivity().getApplicationContext();
                    appcontroller.setRemainStr(remainstr);
                    // The server's validityvalue is stored through setCachePath, and that is the
                    // only thing this fragment does with it.
                    appcontroller.setCachePath(validityvalue);
                    //添加信息
                    userInfoText.setText("用户: " + appcontroller.getUsername()+ "\n" + appcontroller.getRemainStr());
                }else if (id.equals("0")){
                    Toast.makeText( getContext(), "用户信息错误", Toast.LENGTH_SHORT).show();
                } else if(id.equals("1")){
                    Toast.makeText(getContext(), "此用户无法使用此APP", Toast.LENGTH_SHORT).show();
                }  else if(id.equals("2")){
                    Toast.makeText(getContext(), "密码错误", Toast.LENGTH_SHORT).show();
                }  else if(id.equals("3")){
                    Toast.makeText(getContext(), "用户不存在", Toast.LENGTH_SHORT).show();
                }  else if(id.equals("4")){
                    Toast.makeText(getContext(), "信息校验错误", Toast.LENGTH_SHORT).show();
                }  else if(id.equals("5")){
                    Toast.makeText(getContext(), "线路信息错误", Toast.LENGTH_SHORT).show();
                } else{
                    Toast.makeText(getContext(), "登录失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //读取应用程序版本的名称
    public static String getVersionName(Context context) {
        // 获取packagemanager的实例
        //PackageManager管理手机上所有的应用程序
        PackageManager packageManager = context.getPackageManager();
        //获取packageinfo
        try {
            // Flags 0 asks for no extra package details; only versionName is read. The method
            // returns null when the lookup fails, and showUpdateResult treats that like an empty
            // version.
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts the APK download, first making sure storage write permission is held on API 24 and
     * above (strictly greater than M). When permission is missing, only the request is made here,
     * and the download resumes in onRequestPermissionsResult. API 23 and below start the thread
     * directly.
     */
    private void startApkDownload() {
        //需要申请读写SD卡权限
        Thread downLoadThread;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            //7.0及以上需要动态申请权限
            //如果没有对应的权限，申请之
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //若不具备该读写文件的权限，则请求权限
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 6);
            } else {
                downLoadThread = new Thread(new ApkDownloader(downloadDialog));
                downLoadThread.start();
            }
        } else {
            downLoadThread = new Thread(new ApkDownloader(downloadDialog));
            downLoadThread.start();
        }
    }

    /**
     * The dialog must exist before startApkDownload runs, because the downloader and the
     * permission callback both read the downloadDialog field. It is not cancelable, so it stays
     * until code dismisses it.
     */
    private void showDownloadDialog() {
        //创建一个进度条对话框
        downloadDialog = new ProgressDialog(getContext());
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setTitle("正在下载更新...");
        // Both numbers are in KB, because ApkDownloader divides the byte counts by 1024 before
        // setting max and progress.
        downloadDialog.setProgressNumberFormat("%1d Kb /" + "%2d Kb");
        downloadDialog.setCancelable(false);
        downloadDialog.show();
        startApkDownload();
    }

    /**
     * Runs on its own thread. It downloads the file at AppController's download URL into
     * app-specific external storage, reports progress into the dialog, and then installs it or
     * defers installation to onResume.
     */
    private class ApkDownloader implements Runnable {
        private ProgressDialog progressDialog;
        private String logTag;
        FileOutputStream outputStream;
        InputStream inputStream;

        public ApkDownloader(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        public void run() {
            AppController appcontroller = AppController.getInstance();
            // This URL is filled in by a successful config fetch in checkForUpdate, which is the
            // path that leads to this download.
            String url=appcontroller.getUrlDownload();
            //使用OkHttp下载
            //创建okhttp客户端
            okhttp3.OkHttpClient client = new okhttp3.OkHttpClient().newBuilder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
            //构造请求
            okhttp3.Request request = new okhttp3.Request
                    .Builder()
                    .get()
                    .url(url)
                    .build();
            try {
                // execute() blocks this worker thread under the 15-second limits. A non-2xx
                // response is closed without writing anything, and the dialog is then dismissed at
                // the end of run.
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    Log.d(logTag, "开始下载apk");
                    // contentLength is -1 when the server sends no length. The int cast applies
                    // before the division, so for 5,242,880 bytes the max becomes 5120 KB, and for
                    // an unknown length it becomes 0.
                    long contentLength = response.body().contentLength();
                    progressDialog.setMax((int) contentLength / 1024);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Integer division first truncates to whole KB, then the division by
                            // 1024.0 gives MB. For example, 5,300,000 bytes gives 5175 KB, then
                            // about 5.054, which is shown as "5.05M".
                            double fileSize = contentLength / 1024 / 1024.0;
                            progressDialog.setTitle("正在下载更新...  (" + String.format("%.2f", fileSize) + "M)");
                        }
                    });
                    //定义apk文件存储路径
                    File downloadApkFile = new File(appcontroller.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                            System.currentTimeMillis()+".apk");
                    // The file name comes from the current time in milliseconds, so each download
                    // creates a new file in the app's external Downloads directory instead of
                    // overwriting an earlier one.
                    outputStream = new FileOutputStream(downloadApkFile);
                    int eachSize;
                    inputStream = response.body().byteStream();
                    final int BUFFER_SIZE = 1024;
                    byte[] buf = new byte[BUFFER_SIZE];
                    int downloaded = 0;
                    // Each read returns up to 1024 bytes and only that count is written and
                    // flushed. Progress is in whole KB: chunks of 1024, 1024 and 500 bytes give
                    // downloaded = 2548 and progress 2.
                    while ((eachSize = inputStream.read(buf)) != -1) {
                        try {
                            Thread.sleep(0);
                            outputStream.write(buf, 0, eachSize);
                            outputStream.flush();
                            downloaded += eachSize;
                            progressDialog.setProgress(downloaded / 1024);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    //若下载完成即安装
                    //SDK版本大于26时需要获取允许安装外部源应用的权限
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                        canInstallPackages = appcontroller.getPackageManager().canRequestPackageInstalls();
                        if (!canInstallPackages) {
                            //未获得权限
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + appcontroller.getPackageName()));
                            //Intent.FLAG_ACTIVITY_NEW_TASK
                            //如果是设置,这将是这个任务堆栈的开始上的新活动。
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appcontroller.startActivity(intent);
                            // Set after the settings screen is launched. onResume, which runs when
                            // the user comes back, picks the file up, installs it if allowed, and
                            // closes the dialog.
                            pendingApk = downloadApkFile;
                            //此时不关闭进度框
                            return;
                        }
                    }
                    installApk(downloadApkFile);
                } else response.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early return and IOException, so the streams
                // are closed. Clearing the fields stops a later run from seeing stale streams.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    inputStream = null;
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    outputStream = null;
                }
            }
            // Reached after an install launch, a non-2xx response or an IOException, but not after
            // the early return that waits for install permission.
            progressDialog.dismiss();
        }
    }

    /**
     * Runs on the checker thread after the config fetch. When both versions are known, it posts a
     * dialog offering an update or confirming the current version. Otherwise it posts an error
     * toast. Comparison is plain string inequality, not ordering, so any difference from the local
     * versionName offers an update.
     */
    private void showUpdateResult() {
        AppController controller = AppController.getInstance();
        String latestversion = controller.getLatestVersion();
        String localversion = getVersionName(controller);
        //获取实例
        if(!TextUtils.isEmpty(latestversion) && !TextUtils.isEmpty(localversion)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //创建对话框
                    final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
                    //设置对话框logo
                    dialog.setIcon(R.mipmap.ic_launcher);
                    dialog.setTitle("最新版: " + controller.getLatestVersion());
                    //若需要更新
                    if ( !latestversion.equals(getVersionName(getContext())) ) {
                        dialog.setMessage("当前版本: " + getVersionName(getContext())+" 是否现在更新?");
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "立即更新", new DialogInterface.OnClickListener() {
                            //显示对话框按钮
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // The click runs on the UI thread, which showDownloadDialog needs
                                // for creating and showing the progress dialog.
                                showDownloadDialog();
                            }
                        });
                        //仅当该标志为"0"时才显示第二个按钮
                        if (controller.getForceUpdate().equals("0")){
                            //设置第二个按钮
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "下次再说", new DialogInterface.OnClickListener() {
                                //显示第二个对话框按钮
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }else {
                        //已经是最新版
                        dialog.setMessage("当前版本: " + getVersionName(getContext()) + " 已经是最新版本");
                        //设置第二个按钮
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "关闭", new DialogInterface.OnClickListener() {
                            //显示第二个对话框按钮
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                dialog.dismiss();
                            }
                        });
                    }

                    dialog.show();
                }
            });

        }
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "软件出错，请联系客服人员", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Fetches remote config on a worker thread and then always calls showUpdateResult. The main
     * URL is tried first, and the backup URL only while configLoaded is false. Both requests send
     * the same fixed form body and parse the same JSON fields.
     */
    private void checkForUpdate() {
        AppController appcontroller = (AppController) getActivity().getApplicationContext();
        //检测更新
        Thread checkUpdateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // The main-line endpoint comes from a string resource, and the backup line
                    // uses a different resource at the fallback step below.
                    URL url = new URL(appcontroller.getResources().getString(R.string.url_mainnet));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    //允许输入流，即允许下载
                    connection.setDoInput(true);
                    connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    //如果通过post提交数据，必须设置允许对外输出数据
                    String checkCode = "CHECK_CODE";
                    String dataString = "checkcode=" + URLEncoder.encode(checkCode,"utf-8");
                    // URL-encoding leaves only ASCII characters, so the character count used here
                    // equals the byte count that getBytes() writes.
                    connection.setRequestProperty("Content-Length",String.valueOf(dataString.length()));
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    os.write(dataString.getBytes());
                    InputStream is = connection.getInputStream();
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so a reply spread over several lines is joined
                    // into one string before parsing, which JSON tolerates.
                    while ((line = buffer.readLine()) != null) {
                        response.append(line);
                    }
                    String responseFormat = response.toString();
                    // 删除BOM标记（如果存在）
                    if (responseFormat != null && responseFormat.startsWith("\uFEFF")) {
                        responseFormat = responseFormat.substring(1);
                    }
                    JSONObject obSession = new JSONObject(responseFormat);
                    // getString throws if a key is missing, and that lands in the catch below. If
                    // one of the eight settings keys is missing, the setters before it have
                    // already run, while configLoaded stays false.
                    String id = obSession.getString("id");
                    //获取配置成功时保存参数
                    if (id.equals("ok")) {
                        appcontroller.setLatestVersion(obSession.getString("version"));
                        appcontroller.setForceUpdate(obSession.getString("forceupdate"));
                        appcontroller.setSysDomainName(obSession.getString("sysdomainname"));
                        appcontroller.setWebDomainName(obSession.getString("webdomainname"));
                        appcontroller.setWeb2DomainName(obSession.getString("web2domainname"));
                        appcontroller.setWapDomainName(obSession.getString("wapdomainname"));
                        appcontroller.setUrlDownload(obSession.getString("urldownload"));
                        appcontroller.setLocalPublicIp(obSession.getString("localpublicip"));
                        configLoaded = true;
                    } else if (id.equals("error")) {
                        // The "error" reply, any other reply and exceptions all post empty
                        // actions, so nothing is shown here. A failure only surfaces when
                        // showUpdateResult finds no stored version.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
                catch (Exception ex) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                //主线路失败时使用备用线路
                if (!configLoaded) {
                    HttpURLConnection backupConnection = null;
                    try {
                        URL url = new URL(appcontroller.getResources().getString(R.string.url_baknet));
                        backupConnection = (HttpURLConnection) url.openConnection();
                        backupConnection.setRequestMethod("POST");
                        backupConnection.setConnectTimeout(4000);
                        backupConnection.setReadTimeout(4000);
                        //允许输入流，即允许下载
                        backupConnection.setDoInput(true);
                        backupConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                        //如果通过post提交数据，必须设置允许对外输出数据
                        String checkCode = "CHECK_CODE";
                        String dataString = "checkcode=" + URLEncoder.encode(checkCode,"utf-8");
                        backupConnection.setRequestProperty("Content-Length",String.valueOf(dataString.length()));
                        backupConnection.setDoOutput(true);
                        OutputStream os = backupConnection.getOutputStream();
                        os.write(dataString.getBytes());
                        InputStream is = backupConnection.getInputStream();
                        BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = buffer.readLine()) != null) {
                            response.append(line);
                        }
                        String responseFormat = response.toString();
                        // 删除BOM标记（如果存在）
                        if (responseFormat != null && responseFormat.startsWith("\uFEFF")) {
                            responseFormat = responseFormat.substring(1);
                        }
                        JSONObject obSession = new JSONObject(responseFormat);
                        String id = obSession.getString("id");
                        //获取配置成功时保存参数
                        if (id.equals("ok")) {
                            appcontroller.setLatestVersion(obSession.getString("version"));
                            appcontroller.setForceUpdate(obSession.getString("forceupdate"));
                            appcontroller.setSysDomainName(obSession.getString("sysdomainname"));
                            appcontroller.setWebDomainName(obSession.getString("webdomainname"));
                            appcontroller.setWeb2DomainName(obSession.getString("web2domainname"));
                            appcontroller.setWapDomainName(obSession.getString("wapdomainname"));
                            appcontroller.setUrlDownload(obSession.getString("urldownload"));
                            appcontroller.setLocalPublicIp(obSession.getString("localpublicip"));
                            configLoaded = true;
                        } else if (id.equals("error")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                    catch (Exception ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                    finally {
                        if (backupConnection != null) {
                            backupConnection.disconnect();
                        }
                    }
                }
                // Called after both attempts whatever their outcome, still on this worker thread.
                // showUpdateResult posts its own UI work.
                showUpdateResult();
            }
        });
        //开始网络子线程
        checkUpdateThread.start();
    }

    /**
     * Runs when the fragment is shown, including on return from the unknown-sources settings page
     * or from any screen opened by the menu.
     */
    @Override
    public void onResume() {
        super.onResume();
        //从允许安装未知来源应用的设置返回：获准则安装，并关闭进度框
        if (pendingApk != null) {
            // pendingApk is only set above API 26, so this check only runs where
            // canRequestPackageInstalls exists. If the user did not grant the permission, the file
            // is dropped without installing.
            if (getContext().getPackageManager().canRequestPackageInstalls()) installApk(pendingApk);
            // The dialog left open by the download thread's early return is closed here whether or
            // not the install ran.
            pendingApk = null; downloadDialog.dismiss();
        }
        //重新验证信息
        loginWithStoredAccount();
    }

    /**
     * Builds the header from AppController's stored username and balance text, then fills the menu
     * list. Each row's click is dispatched by its position.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_my, container, false);

        //获取界面控件
        userInfoText = rootView.findViewById(R.id.muserinfo);
        // Both views come from the fragment_my layout and are kept in fields, because
        // showLoginResult later rewrites userInfoText from the login thread's result.
        menuList = rootView.findViewById(R.id.mylist);

        //读取全局参数
        AppController appcontroller = (AppController) getActivity().getApplicationContext();

        //添加信息
        userInfoText.setText("用户: " + appcontroller.getUsername() + "\n" + appcontroller.getRemainStr());

        //控件之间交互数据
        List<Map<String, Object>> data = new ArrayList<>();
        // Each row map carries the title under "name" and the drawable id under "image". The
        // adapter binds these keys to the text and image views in the row layout.
        for (int i = 0; i < menuTitles.length; i++) {
            //新建Map型变量
            Map<String, Object> map = new HashMap<>();
            map.put("name", menuTitles[i]);
            map.put("image", menuIcons[i]);
            data.add(map);
        }

        // SimpleAdapter treats an Integer value bound to an ImageView as a drawable resource id,
        // which is why menuIcons holds R.drawable ids.
        menuAdapter = new SimpleAdapter(getContext(), data, R.layout.myitem,new String[]{"name", "image"}, new int[]{R.id.textView5, R.id.imageView5});
        menuList.setAdapter(menuAdapter);

        //设置每行的点击事件
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // The case numbers are indices into menuTitles, for example 8 is "更新检测" (update
                // check) and 9 is "退出登录" (log out).
                switch (position) {
                    case 0:
                        intent = new Intent(getContext(), MyuserinfoActivity.class);
                        startActivity(intent);
                        break;

                    case 1:
                        intent = new Intent(getContext(), MypassinfoActivity.class);
                        startActivity(intent);
                        break;

                    case 2:
                        intent= new Intent(getContext(), MymobileActivity.class);
                        startActivity(intent);
                        break;

                    case 3:
                        // Instead of starting an activity, this switches the host activity's main
                        // ViewPager to page 1.
                        ViewPager viewPager = getActivity().findViewById(R.id.mainviewpager);
                        viewPager.setCurrentItem(1);
                        break;

                    case 4:
                        intent = new Intent(getContext(), BuylogActivity.class);
                        startActivity(intent);
                        break;

                    case 5:
                        intent= new Intent(getContext(), AboutActivity.class);
                        startActivity(intent);
                        break;

                    case 6:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "分享: " + getString(R.string.app_name));
                        // Shares the download URL held by AppController, which is only updated by
                        // a successful config fetch in checkForUpdate.
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + ": " + appcontroller.getUrlDownload());
                        Intent chooser = Intent.createChooser(intent, "分享: " + getString(R.string.app_name));
                        startActivity(chooser);
                        break;

                    case 7:
                        intent= new Intent(getContext(), SetActivity.class);
                        startActivity(intent);
                        break;

                    case 8:
                        // Starts the network check. The dialog, or the error toast, appears later
                        // from the worker thread through runOnUiThread.
                        checkForUpdate();
                        break;

                    case 9:
                        // Clears the logged-in flag before opening the login screen. The NEW_TASK
                        // and CLEAR_TASK flags drop the existing back stack, so Back cannot return
                        // here.
                        appcontroller.setLoggedIn(false);
                        intent = new Intent(getContext(), LoginActivity.class);
                        /*
                  FLAG_ACTIVITY_NEW_TASK
                  如果是设置,这将是这个任务堆栈的开始上的新活动。
                  FLAG_ACTIVITY_CLEAR_TASK
                  启动前清除该活动所在任务中的已有活动。
                  */
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }

            }
        });

        return rootView;
    }

    /**
     * Handles only request code 6 from startApkDownload. A grant starts the downloader with the
     * dialog already shown, while a denial or an empty result shows a toast and closes that
     * dialog.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //重点是在这里进行权限的结果与对应操作的绑定
        switch (requestCode) {
            case 6:
                //如果用户取消，grantResults可能为空
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //调用方法操作绑定的内容
                    Thread downLoadThread = new Thread(new ApkDownloader(downloadDialog));
                    downLoadThread.start();
                } else {
                    Toast.makeText(getContext(), "没有权限去下载内容", Toast.LENGTH_SHORT).show();
                    downloadDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Reads the stored username and password on the calling thread, then posts them with a derived
     * secStr to the login URL on a worker thread. The outcome goes to showLoginResult or to a
     * network-error toast.
     */
    public void loginWithStoredAccount() {
        AppController appcontroller = (AppController) getActivity().getApplicationContext();
        final String userId = appcontroller.getUsername();
        //取出密码原文
        final String userPassword = appcontroller.getPassword();

        Thread loginThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    //对用户帐号做md5
                    String userIdMD5 = BaseActivity.md5(userId);
                    //对用户名再次做md5
                    userIdMD5 = BaseActivity.md5(userIdMD5.substring(6,12));
                    String secStr = userIdMD5.substring(8,14);
                    //当用户登录时，建立一个URL对象，发送service请求
                    URL url = new URL(appcontroller.getResources().getString(R.string.url_login).replace("sys_domainname",appcontroller.getSysDomainName()));
                    connection = (HttpURLConnection) url.openConnection();
                    //设置请求方式
                    connection.setRequestMethod("POST");
                    //8秒超时
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    //允许输入流，即允许下载
                    connection.setDoInput(true);
                    //设置表单类型和数据长度
                    connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    //如果通过post提交数据，必须设置允许对外输出数据
                    String dataString = "UserID="+ URLEncoder.encode(userId,"utf-8") +"&Upassword=" + URLEncoder.encode(userPassword,"utf-8") + "&secstr=" + URLEncoder.encode(secStr,"utf-8");
                    connection.setRequestProperty("Content-Length",String.valueOf(dataString.length()));
                    connection.setDoOutput(true);
                    OutputStream os = connection.getOutputStream();
                    os.write(dataString.getBytes());
                    InputStream is = connection.getInputStream();
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = buffer.readLine()) != null) {
                        response.append(line);
                    }
                    String responseFormat = response.toString();
                    // 删除BOM标记（如果存在）
                    if (responseFormat != null && responseFormat.startsWith("\uFEFF")) {
                        responseFormat = responseFormat.substring(1);
                    }
                    JSONObject obSession = new JSONObject(responseFormat);
                    // Only an "ok" reply carries remainstr and validityvalue. Other ids pass empty
                    // strings, and showLoginResult chooses the toast from the id alone.
                    final String id = obSession.getString("id");
                    //登录成功时更新用户信息
                    if (id.equals("ok")) {
                        final String remainstr = obSession.getString("remainstr");
                        final String validityvalue = obSession.getString("validityvalue");
                        showLoginResult(id,remainstr,validityvalue);
                    }
                    else {
                        showLoginResult(id,"","");
                    }
                }
                catch (Exception ex) {
                    // Any failure, whether network, JSON parsing or a missing key, shows this same
                    // network-error toast, provided the fragment is still attached.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                finally {
                    if (connection!=null) {
                        connection.disconnect();
                    }
                }
            }
        });
        //开始网络子线程
        loginThread.start();
    }
}
