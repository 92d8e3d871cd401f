/*
 * Runs the main VPN screen. It picks the line to use from stored preferences and the local line
 * database, builds an OpenVPN profile for that line, asks for VPN permission and starts the
 * tunnel. Two broadcast receivers then follow the tunnel and update the status text, timers and
 * traffic text. Connection state lives in shared fields such as connected, needReconnect,
 * stopRequested, retryStage and elapsedSeconds, which background threads, AsyncTasks and UI
 * callbacks all read and write. Lines with login mode 1 also send periodic status reports and a
 * stop report to a server. In the auto modes, a watchdog stops stalled or timed-out sessions so
 * that the status receiver can reconnect.
 */
package com.daldalia.ksip.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.king.view.circleprogressview.CircleProgressView;
import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;
import com.daldalia.ksip.database.DatabaseHelper;
import com.daldalia.ksip.f.VpnLine;
import com.daldalia.ksip.util.NetworkUtil;
import com.daldalia.ksip.util.SettingsPrefs;
import com.daldalia.ksip.util.VpnListFetcher;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The fragment sits in a ViewPager (the recharge dialog switches the activity's mainviewpager), so
 * it is shown and hidden through setUserVisibleHint as well as through the normal lifecycle
 * callbacks.
 */
public class MainFragment extends Fragment {
    private android.widget.LinearLayout chooseLineLayout;//选择ip线路布局
    private ImageView chooseLineImage;//选择ip线路布局图片
    private TextView currentLineText, versionText, userNameText;//当前选择线路、版本信息、用户信息
    private String lastLineId, lastLineName;//上次选择线路id和名称
    private WebView adWebView;//广告webview
    private ImageView closeAdImage;//关闭广告
    private CircleProgressView connectProgress;//进度条
    /**
     * The multi-colour progress ring is used while connecting and once connected. Every
     * disconnected path swaps it back to a single white colour at progress 1.
     */
    private int[] progressColors = {Color.YELLOW, Color.GREEN, Color.CYAN, Color.YELLOW, Color.GREEN, Color.CYAN};
    private ImageView connectStatusImage;//联接状态图片
    private TextView statusText, remoteIpText, localIpText, downText, upText;//联接状态、远程ip、本地ip、下行、上行流量信息
    private BroadcastReceiver vpnStatusReceiver, trafficReceiver;//VPN状态和流量广播接收器

    /**
     * Shared by every instance and reassigned with a fresh DatabaseHelper before most lookups, so
     * no method relies on an earlier call having left it open.
     */
    static DatabaseHelper lineDb;
    /**
     * Filled and cleared only by vpnConnection. stopVpn reaches the running tunnel through this
     * reference, so it can stop nothing until the bind has completed.
     */
    private static OpenVPNService vpnService;
    private VpnLine currentLine = null;//当前选择线路
    private String accountType, realNameFlag, realNameCheck, userId, userPassword, localIp;//帐号类型、实名标志、实名检测、用户名、密码、本地ip
    /**
     * These values are URL-encoded into the status and stop reports, so each must be non-null
     * before a report is built. clientIp, uniqueId and vpnUsername are set on LEVEL_CONNECTED,
     * serverIp by prepareProfile, the byte counts by traffic broadcasts and publicIp by
     * queryPublicIp. onlineTime holds whole seconds as text, starting at "0".
     */
    public String publicIp, userMac, clientIp, downloadBytes, uploadBytes, serverIp, vpnUsername, userPeerIp, uniqueId, onlineTime = "0";
    private boolean autoConnect;//自动联接
    /**
     * adLoaded stops onResume from reloading the ad page. viewCreated keeps setUserVisibleHint
     * from touching the WebView before onCreateView or after onDestroyView.
     */
    boolean adLoaded = false, viewCreated = false;//广告已加载、视图已创建
    /**
     * connected becomes true only on LEVEL_CONNECTED and is the flag that the timer, watchdog and
     * progress threads poll. firstTraffic is true once per fragment instance, so only the first
     * traffic broadcast is shown blank. inBackground is set by onPause and cleared by onResume.
     */
    private boolean connected = false, firstTraffic = true, inBackground;//联接、是否首次流量、在后台
    private String logTag = MainFragment.class.getSimpleName();
    private boolean serviceBound = false;
    private List<VpnLine> lineList, historyLines;//所有线路列表、历史线路列表
    private VpnProfile vpnProfile;
    private LineTimeoutTask lineTimeoutTask;//后台异步任务
    private ReconnectTimeoutTask reconnectTask;
    /**
     * Both limits are in seconds and are compared with elapsedSeconds from the online timer. Each
     * is loaded from SettingsPrefs when startWatchdog starts.
     */
    private int oneLineTime, manyLineTime;
    /**
     * watchdogRunning keeps the watchdog thread alive and gives the NOPROCESS handler its first
     * branch. needReconnect and lineTimedOut choose the later branches. autoClicked lets the saved
     * auto-connect click fire at most once.
     */
    private boolean watchdogRunning = false, lineTimedOut = false, needReconnect = false, autoClicked = false;
    /**
     * retryStage runs from 0 to 3 and picks the next retry delay. elapsedSeconds is written by the
     * online timer thread and read by the watchdog thread.
     */
    private int retryStage = 0, elapsedSeconds;//重联次数、累计联接秒数
    /**
     * Set by prepareProfile: false for login mode 1 lines, which turns on the status and stop
     * reports, and true otherwise.
     */
    public boolean isDirect = true;//是否直接出网
    /**
     * True after a public IP reply has been parsed. It is cleared on NOPROCESS and on request
     * errors, so the next connection queries again.
     */
    private boolean ipQueried = false;
    private String publicIpText;
    /**
     * Taken in onPause and released in onResume. wakeLockHeld mirrors whether this fragment
     * currently holds it.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * userStopped blocks automatic reconnects after a manual stop until the next manual connect.
     * userDisconnected stops the timer and the progress animation from overwriting the
     * disconnected display.
     */
    private boolean wakeLockHeld = false, userStopped = false, userDisconnected = false;
    /**
     * Set by the watchdog's rotation to end the online timer loop, and cleared by
     * prepareVpnPermission when a new attempt starts.
     */
    private boolean stopRequested = false;
    /**
     * The binder is cast to OpenVPNService.LocalBinder, so this connection is only valid for binds
     * to that service.
     */
    private ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            vpnService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            vpnService = null;
        }
    };
    // 统一处理：显示已断开（带速度重置）
    private void showDisconnected() {
        try { String dl = downText.getText().toString(); String con = dl.substring(dl.lastIndexOf(":") + 2);} catch (Exception e) {}
        // Unlike the other disconnected helpers, this one cancels no pending task. It is used on
        // the watchdog path, where the watchdog itself handles timing.
        connected = false;
        localIpText.setText(""); remoteIpText.setText("");
        statusText.setText("已断开");
        connectProgress.setProgressColor(Color.parseColor("#ffffff")); connectProgress.setProgress(1);
        downText.setTextColor(Color.parseColor("#cccccc"));
        upText.setTextColor(Color.parseColor("#cccccc"));
        connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
        // Clearing the connected line makes isVpnConnected return false from here on, whatever the
        // tunnel reports.
        BaseActivity.connectedLine = null;
    }
    // 显示已断开（带速度重置 + 取消连接线路任务）
    private void showDisconnectedCancelTask() {
        try { String dl = downText.getText().toString(); String con = dl.substring(dl.lastIndexOf(":") + 2);} catch (Exception e) {}
        // cancel(false) does not interrupt the 16-second sleep, but a cancelled AsyncTask does not
        // run onPostExecute, so the timeout action never fires.
        connected = false; if (lineTimeoutTask != null) lineTimeoutTask.cancel(false);
        localIpText.setText(""); remoteIpText.setText("");
        connectProgress.setProgressColor(Color.parseColor("#ffffff")); connectProgress.setProgress(1);
        downText.setTextColor(Color.parseColor("#cccccc"));
        upText.setTextColor(Color.parseColor("#cccccc"));
        connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
        BaseActivity.connectedLine = null;
        // Reset so that the next NOPROCESS broadcast does not take the timed-out branch again.
        lineTimedOut = false;
    }
    // 启动VPN连接（带线路超时检测）
    private void startConnect() {
        // The profile must be built first because it sets vpnProfile and serverIp. The 16-second
        // timeout task starts before permission is asked, so time spent on the permission dialog
        // counts toward the timeout.
        boolean isProfileLoaded = prepareProfile();
        if (isProfileLoaded) {
            lineTimeoutTask = new LineTimeoutTask();
            lineTimeoutTask.execute();
            prepareVpnPermission();
        } else { Toast.makeText(getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show(); }
    }
    // 延迟重试连接（6/16/66/300秒分阶段）
    private void retryConnectDelayed() {
        // The delay grows with each consecutive retry: 6 s, then 16 s, then 66 s, then 300 s for
        // every later attempt. LEVEL_CONNECTED and a manual stop reset retryStage to 0, so the
        // sequence starts again at 6 s.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (retryStage == 0) { Thread.sleep(6000); retryStage = 1; }
                    else if (retryStage == 1) { Thread.sleep(16000); retryStage = 2; }
                    else if (retryStage == 2) { Thread.sleep(66000); retryStage = 3; }
                    else { Thread.sleep(300000); retryStage = 3; }
                } catch (InterruptedException e) { e.printStackTrace(); }
                // A user stop or a connect made meanwhile clears needReconnect; a left screen has no host.
                if (!needReconnect || !isAdded()) return;
                // This runs on the background thread, and the toast for a failed profile is posted
                // to the UI thread. A successful build starts the reconnect timeout before asking
                // for permission.
                boolean isProfileLoaded = prepareProfile();
                if (isProfileLoaded) { reconnectTask = new ReconnectTimeoutTask(); reconnectTask.execute(); prepareVpnPermission(); }
                else {runOnUiThread (new Runnable() {
                        public void run() { Toast.makeText(getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show(); } });
                }
        }}).start();
    }
    // 等待1秒后发起连接
    private void waitThenConnect() {
        // Blocks the calling thread for one second. connectOnce calls this directly, so on the
        // broadcast path that is the main thread.
        try { TimeUnit.SECONDS.sleep(1); } catch (InterruptedException e) { e.printStackTrace(); }
        // In many-line auto mode the line moves on before the profile is built, so each
        // watchdog-driven reconnect targets the next line. No timeout task is started here because
        // the watchdog's 16-second check covers this path.
        if (SettingsPrefs.isManyLineAuto()) { switchToNextLine(); }
        boolean isProfileLoaded = prepareProfile();
        if (isProfileLoaded) { prepareVpnPermission(); }
        else { Toast.makeText(getContext(), getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show(); }
    }
    // 释放WakeLock
    private void releaseWakeLock() {
        // The lock is nulled as well as released, so the next acquireWakeLock creates a new one
        // instead of skipping.
        if (wakeLock != null && wakeLock.isHeld()) { wakeLock.release(); wakeLock = null; wakeLockHeld = false; }
    }
    // 在UI线程执行；界面已离开（碎片已分离）时不再执行
    private void runOnUiThread(final Runnable action) {
        // The action may run after the fragment has left its activity, so isAdded is checked again
        // when it actually runs, not only when it is posted.
        final Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() { if (isAdded()) action.run(); }
        });
    }
    // 获取VPN权限并启动VPN
    private void prepareVpnPermission() {
        VpnListFetcher vpnListFetcher = new VpnListFetcher();
        // The connected line is recorded before the tunnel is up. isVpnConnected compares it with
        // currentLine, so status broadcasts for this attempt are recognised.
        BaseActivity.connectedLine = currentLine;
        stopRequested = false;
        // VpnService.prepare returns null once the user has granted VPN permission. In that case
        // onActivityResult is called directly with request code 70 and RESULT_OK, so both paths
        // start the tunnel the same way.
        Intent intent = VpnService.prepare(getContext());
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try { startActivityForResult(intent, 70); }
            catch (ActivityNotFoundException ane) {VpnStatus.logError(R.string.no_vpn_support_image);}
        }
        else { onActivityResult(70, Activity.RESULT_OK, null); }
    }
    // 停止VPN并清理状态
    private void stopVpn() {
        // The stop report is sent only for login mode 1 lines. Marking the profile disconnected
        // comes before stopping the management connection.
        if (!isDirect) startStopCheck(vpnUsername);
        ProfileManager.setConntectedVpnProfileDisconnected(getContext());
        if (vpnService != null && vpnService.getManagement() != null) vpnService.getManagement().stopVPN(false);
    }
    // 启动在线计时器
    private void startOnlineTimer() {
        // A one-thread executor runs a single counting task while connected. Each tick raises the
        // second count, publishes it in elapsedSeconds for the watchdog and shows formatDuration
        // of the elapsed milliseconds. For example, tick 75 gives 75000 ms and shows "已连接 1分15秒".
        ExecutorService exec = Executors.newFixedThreadPool(1);
        exec.execute(new Runnable() {
            @Override
            public void run() {
                int second = 0;
                while (connected) {
                    // The watchdog's line rotation sets stopRequested, which ends the count early
                    // so the next session's timer starts again from one.
                    if (stopRequested) { break; }
                    second++; elapsedSeconds = second;
                    final long millis = second * 1000;
                    final int secs = second;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After a forced or manual disconnect the status text stays "已断开" even
                            // though the loop keeps counting until connected drops.
                            if (!userDisconnected) {
                                statusText.setText("已连接 " + formatDuration(millis));
                                onlineTime = String.valueOf(secs);
                            }
                        }
                    });
                    try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
                }
                // Once the loop ends, for any reason, the disconnected status, icon and white ring
                // are restored.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText("已断开");
                        connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
                        connectProgress.setProgressColor(Color.parseColor("#ffffff")); connectProgress.setProgress(1);
                    }});
            }
        });
        // shutdown lets the submitted task finish and then frees the thread, so each connection
        // gets its own executor.
        exec.shutdown();
    }
    // 格式化时长（毫秒转可读字符串）
    public static String formatDuration(Long duration){
        // Splits the milliseconds into days, hours, minutes, seconds and milliseconds by
        // subtracting each larger part in turn. For example, 90061001 gives 1天1小时1分1秒1毫秒. Zero
        // parts are left out, so 60000 gives "1分" and 0 gives an empty string.
        Integer ss = 1000; Integer mi = ss*60; Integer hh = mi*60; Integer dd = hh*24;
        Long day = duration/dd.intValue();
        Long hour = (duration-day*dd.intValue())/hh.intValue();
        Long minute = (duration-day*dd.intValue()-hour*hh.intValue())/mi.intValue();
        Long second = (duration-day*dd.intValue()-hour*hh.intValue()-minute*mi.intValue())/ss.intValue();
        Long milliSecond = duration-day*dd.intValue()-hour*hh.intValue()-minute*mi.intValue()-second*ss.intValue();
        StringBuffer sb = new StringBuffer();
        if(day > 0){sb.append(day+"天");} if(hour > 0){sb.append(hour+"小时");} if(minute > 0){sb.append(minute+"分");}
        if(second > 0){sb.append(second+"秒");} if(milliSecond > 0){sb.append(milliSecond+"毫秒");}
        return sb.toString();
    }
    // VPN连接广播接收器（处理VPN状态变化）
    private void onVpnStatusReceived(Context context, Intent intent) {
        // The level is forwarded only while this fragment's line is the active session. The status
        // extra must name a VpnStatus.ConnectionStatus constant, or valueOf throws.
        if (isVpnConnected()) onVpnLevelChanged(VpnStatus.ConnectionStatus.valueOf(intent.getStringExtra("status")));
        String detailStatus = intent.getStringExtra("detailstatus");
        // NOPROCESS reports that the tunnel process has ended. After a one-second pause, and only
        // if no tunnel is active, the first matching case wins: watchdog restart, then reconnect
        // per the disconnect setting, then line timeout, then a plain disconnect.
        if (detailStatus.equals("NOPROCESS")) {
            try {
                TimeUnit.SECONDS.sleep(1);
                ipQueried = false;
                if (!VpnStatus.isVPNActive()) {
                    if (watchdogRunning) {
                        showDisconnected();
                        if (!userStopped) { bindVpnService(); connectOnce(); }
                    } else if (needReconnect) {
                        showDisconnectedCancelReconnect();
                        // A disconnect setting of 0 reconnects with the growing delays of
                        // retryConnectDelayed, and 2 turns Wi-Fi off. Any other value only updates
                        // the display.
                        if (SettingsPrefs.getDisconnectDo() == 0) {
                            if (!userStopped) { bindVpnService(); connectWithRetry(); }
                        } else if (SettingsPrefs.getDisconnectDo() == 2) {
                            disableWifi(getContext());
                        }
                    } else if (lineTimedOut) { showDisconnectedCancelTask(); }
                    else { showDisconnectedCancelLine(); }
                }
            } catch (InterruptedException e) { e.printStackTrace(); }
        }
    }
    // 保存已连接线路到本地数据库
    private void saveServerLine(VpnLine line) {
        // The line is stored as one comma-joined record of fifteen fields ending in a newline, in
        // the order written here. Anything that reads the history back depends on this order.
        List<String> linelst = new ArrayList<String>();
        linelst.add(line.getName() + "," + line.getRegion() + "," + line.getSortnum() + ","+ line.getProvince() + "," + line.getCity() + "," + line.getLineId() + "," + line.getNasnum() + "," + line.getServerIp() + ","
                + line.getPort() + "," + line.getLoad() + "," + line.getMode() + "," + line.getKeyword() + "," + line.getServerType() + "," + line.getLoginMode() + "," + line.getLogoUrl() +"\n");
        lineDb = new DatabaseHelper(getContext());
        historyLines = lineDb.getMyLasts();
        // With 5000 or more stored entries, the entry at index 4999 of getMyLasts is removed
        // before the new one is saved.
        if (historyLines.size() >= 5000) { lineDb = new DatabaseHelper(getContext()); lineDb.removeMyLast(historyLines.get(4999)); }
        lineDb.saveMyLasts(linelst);
    }
    // VPN连接级别变化回调（根据不同连接状态更新UI）
    private void onVpnLevelChanged(VpnStatus.ConnectionStatus level) {
        // Only LEVEL_CONNECTED sets connected. Any other level that arrives while connected clears
        // connected, sets needReconnect and stops the tunnel, so the following NOPROCESS broadcast
        // can take the reconnect branch.
        switch (level) {
            case LEVEL_CONNECTED:
                localIpText.setText("本地IP: " + localIp); connected = true;
                userPeerIp = localIp;
                // The client IP is the second comma-separated field of the last clean log message
                // at the moment of connecting.
                clientIp = VpnStatus.getLastCleanLogMessage(getActivity().getApplicationContext()).split(",")[1];
                // A new session id per connection. The status loop started below keeps its own
                // copy and ends once this field changes.
                uniqueId = String.valueOf(System.currentTimeMillis());
                vpnUsername = userId;
                statusText.setText("已连接");
                connectStatusImage.setImageResource(R.drawable.mainconnectstatus2);
                startOnlineTimer();//启动在线计时器
                if (!ipQueried) queryPublicIp();//查询公网IP
                if (!inBackground) {
                    // Moves the task to the back only when the connection completes while the
                    // screen is in the foreground.
                    if (SettingsPrefs.isHideMain())  {getActivity().moveTaskToBack(true);}
                }
                saveServerLine(currentLine);
                // A successful connection ends any retry sequence, so the next failure starts
                // again at the 6-second delay.
                needReconnect = false; retryStage = 0;
                if (!isDirect) { startStatusCheckLoop(vpnUsername); }
                break;
            case LEVEL_NOTCONNECTED:
                localIpText.setText(""); remoteIpText.setText(""); statusText.setText("正在准备连接...");
                downText.setText(""); upText.setText("");
                connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
                if (connected) { connected = false; needReconnect = true; stopVpn(); }
                break;
            case LEVEL_START:
                statusText.setText("开始连接...");
                if (connected) { connected = false; needReconnect = true; stopVpn(); }
                break;
            case LEVEL_NONETWORK:
                statusText.setText("正在准备网络...");
                if (connected) { connected = false; needReconnect = true; statusText.setText("正在准备恢复网络"); stopVpn(); }
                break;
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                statusText.setText("正在网络连接与认证...");
                if (connected) { connected = false; needReconnect = true; statusText.setText("连接正在恢复"); stopVpn(); }
                break;
            case LEVEL_CONNECTING_SERVER_REPLIED:
                statusText.setText("正在准备IP路由...");
                if (connected) { connected = false; needReconnect = true; stopVpn(); }
                break;
            default:
                if (connected) { connected = false; needReconnect = true; stopVpn(); }
                break;
        }
    }
    /**
     * 显示VPN连接的上下行流量
     */
    private void onTrafficReceived(Context context, Intent intent) {
        // Traffic text is shown only for this fragment's own active session. The byte counts kept
        // here are the ones sent in the server reports.
        if (isVpnConnected()) {
            String dl = "";
            String ul = "";
            if (firstTraffic) {
                firstTraffic = false;
            } else {
                dl = String.format(getResources().getString(R.string.traffic_in), intent.getStringExtra("download_session"));
                downloadBytes = intent.getStringExtra("download_byte");
                ul = String.format(getResources().getString(R.string.traffic_out), intent.getStringExtra("upload_session"));
                uploadBytes = intent.getStringExtra("upload_byte");
            }
            downText.setText(dl);
            upText.setText(ul);
        }
    }
    /**
     * 加载用户账号状态和线路选择状态
     */
    private void loadAccountState(Intent intent) {
        // Reads the launch intent extras and the cached account data, then chooses currentLine the
        // same way onResume does. A change to the selection rules must be made in both places.
        autoConnect = intent.getBooleanExtra("autoConnection", false); //是否自动连接
        boolean fastConnect = intent.getBooleanExtra("fastConnection", false);
        userMac = getMacAddress();
        AppController appController = (AppController) getActivity().getApplicationContext();
        lastLineName = appController.getSelectedLineName();//获取上次选择线路信息
        lastLineId = SettingsPrefs.getSelectManyLineName();
        userId = appController.getUsername();
        userPassword = appController.getPassword();
        localIp = appController.getLocalPublicIp();
        // The account type gates every connect path: only "2" may connect, and any other value
        // shows the no-remaining-time message.
        accountType = appController.getCachePath();
        realNameFlag = appController.getRealNameFlag();
        realNameCheck = appController.getRealNameCheck();
        versionText.setText("版本: " + getVersionName(getContext()));
        userNameText.setText("用户: " + appController.getUsername() + "  " + appController.getRemainStr());
        if (SettingsPrefs.isManyLineAuto() || SettingsPrefs.isOneLineAuto()) {
            chooseLineImage.setImageResource(R.drawable.time);
        } else chooseLineImage.setImageResource(R.drawable.arrow3);
        // Many-line auto mode: a stored id is first checked against the user's own auto list. If
        // it is missing there, the first line (loop mode 0) or a random line of
        // getMyLinesInServers is used instead. For example, with three lines and loop mode 0, the
        // first is chosen.
        if (SettingsPrefs.isManyLineAuto()) {
            if (!TextUtils.isEmpty(lastLineId)) {
                lineDb = new DatabaseHelper(getContext()); currentLine = lineDb.findMyLineByHostName(lastLineId);
                if (currentLine == null) {
                    lineList = lineDb.getMyLinesInServers();
                    int max = lineList.size();
                    if (max != 0) {
                        int index = 0;
                        if (SettingsPrefs.getManyLineLoopMode() == 0) { index = 0; }
                        else { index = ThreadLocalRandom.current().nextInt(0, lineList.size()); }
                        lastLineId = lineList.get(index).getLineId();
                        currentLine = lineDb.findServerByHostName(lastLineId);
                        // A missing row, or one with both name and id empty, counts as no
                        // selection, and the stored choice is cleared so it is not tried again.
                        if (currentLine == null || (TextUtils.isEmpty(currentLine.getName()) && TextUtils.isEmpty(currentLine.getLineId()))) {
                            currentLineText.setText("未选择线路"); SettingsPrefs.setSelectManyLineName(null);
                        } else {
                            currentLineText.setText(currentLine.getName() + " -> " + currentLine.getLineId());
                            SettingsPrefs.setSelectManyLineName(currentLine.getLineId());
                        }
                    } else { currentLineText.setText("未选择线路"); SettingsPrefs.setSelectManyLineName(null); }
                }
                else {
                    // The auto-list entry only confirms the id. The line used is looked up again
                    // with findServerByHostName.
                    lineDb = new DatabaseHelper(getContext()); currentLine = lineDb.findServerByHostName(lastLineId);
                    if (currentLine == null || (TextUtils.isEmpty(currentLine.getName()) && TextUtils.isEmpty(currentLine.getLineId()))) {
                        currentLineText.setText("未选择线路"); SettingsPrefs.setSelectManyLineName(null);
                    } else {
                        currentLineText.setText(currentLine.getName() + " -> " + currentLine.getLineId());
                        SettingsPrefs.setSelectManyLineName(currentLine.getLineId());
                    }
                }
            }
            else {
                lineDb = new DatabaseHelper(getContext()); lineList = lineDb.getMyLinesInServers();
                int max = lineList.size();
                if (max != 0) {
                    int index = 0;
                    if (SettingsPrefs.getManyLineLoopMode() == 0) { index = 0; }
                    else { index = ThreadLocalRandom.current().nextInt(0, lineList.size()); }
                    lastLineId = lineList.get(index).getLineId();
                    lineDb = new DatabaseHelper(getContext()); currentLine = lineDb.findServerByHostName(lastLineId);
                    if (currentLine == null || (TextUtils.isEmpty(currentLine.getName()) && TextUtils.isEmpty(currentLine.getLineId()))) {
                        currentLineText.setText("未选择线路"); SettingsPrefs.setSelectManyLineName(null);
                    } else {
                        currentLineText.setText(currentLine.getName() + " -> " + currentLine.getLineId());
                        SettingsPrefs.setSelectManyLineName(currentLine.getLineId());
                    }
                } else { currentLineText.setText("未选择线路"); SettingsPrefs.setSelectManyLineName(null); }
            }
        } else if (!TextUtils.isEmpty(lastLineName)) {
            lineDb = new DatabaseHelper(getContext()); currentLine = lineDb.findServerByHostName(lastLineName);
            if (currentLine == null || (TextUtils.isEmpty(currentLine.getName()) && TextUtils.isEmpty(currentLine.getLineId()))) {
                currentLineText.setText("未选择线路"); SettingsPrefs.setSelectLineName(null);
            } else {
                currentLineText.setText(currentLine.getName() + " -> " + currentLine.getLineId());
                SettingsPrefs.setSelectLineName(currentLine.getLineId());
            }
        } else { currentLineText.setText("未选择线路"); SettingsPrefs.setSelectLineName(null); }
        localIpText.setText(""); remoteIpText.setText(""); statusText.setText("未连接");
        downText.setText(""); upText.setText("");
        downText.setTextColor(Color.parseColor("#ffffff"));
        upText.setTextColor(Color.parseColor("#ffffff"));
        // With nothing stored, the line of a session that is still running is used, so a reopened
        // screen can still show and stop it.
        if (currentLine == null) { currentLine = BaseActivity.connectedLine; }
        if (currentLine == null) { return; }
        // Only here is the screen marked connected or not, and only once a line is known. With no
        // line at all, the neutral "未连接" display set above remains.
        if (isVpnConnected()) {
            localIpText.setText("本地IP: " + localIp);
            if (!TextUtils.isEmpty(publicIpText)) { remoteIpText.setText(publicIpText); }
            statusText.setText("已连接");
            connectStatusImage.setImageResource(R.drawable.mainconnectstatus2);
            connectProgress.setProgressColor(progressColors);
            connectProgress.setProgress(100);
        } else {
            localIpText.setText(""); remoteIpText.setText(""); statusText.setText("未连接"); downText.setText(""); upText.setText("");
            connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
            connectProgress.setProgressColor(Color.parseColor("#ffffff"));
            connectProgress.setProgress(1);
        }
    }
    // 状态检查循环（定期检查VPN连接状态）
    private void startStatusCheckLoop(final String username) {
        final String session = uniqueId; // a reconnect starts a new loop, so this one ends
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL url = null; HttpURLConnection con = null; InputStream inputStream = null;
                while (connected && session.equals(uniqueId)) {
                    // The first report goes out seven seconds after connecting, and each round
                    // then sleeps 220 seconds, so reports are about 227 seconds apart plus request
                    // time.
                    try { Thread.sleep(7000); } catch (InterruptedException e) { e.printStackTrace(); }
                    try {
                        AppController appController = (AppController) getActivity().getApplicationContext();
                        // secstr takes characters 6 to 11 of BaseActivity.md5 of the username,
                        // hashes them again and keeps characters 8 to 13. This gives six
                        // characters, computed the same way in every request here.
                        String secstr0 = BaseActivity.md5(BaseActivity.md5(username).substring(6, 12));
                        String secstr = secstr0.substring(8, 14);
                        String statuscheckurl = getResources().getString(R.string.url_statuscheck);
                        String sysdname = appController.getSys2DomainName();
                        // The placeholder sys2_domainname in the URL resource is replaced with the
                        // domain cached in AppController.
                        statuscheckurl = statuscheckurl.replace("sys2_domainname", sysdname);
                        url = new URL(statuscheckurl);
                        con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("POST");
                        // 设置连接超时时间
                        con.setConnectTimeout(4000);
                        // 设置读取超时时间
                        con.setReadTimeout(4000);
                        con.setDoInput(true);
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //使用post提交数据
                        String userpeeripZip = URLEncoder.encode(userPeerIp, "utf-8"); //utf-8-urlcode转码
                        String clientipZip = URLEncoder.encode(clientIp, "utf-8");
                        String xmitDataZip = URLEncoder.encode(downloadBytes, "utf-8");
                        String recvDataZip = URLEncoder.encode(uploadBytes, "utf-8");
                        String serIP = URLEncoder.encode(serverIp, "utf-8");
                        String vpusername = URLEncoder.encode(vpnUsername, "utf-8");
                        String secstrZip = URLEncoder.encode(secstr, "utf-8");
                        String onLineTime = URLEncoder.encode(onlineTime, "utf-8");
                        String unId = URLEncoder.encode(uniqueId, "utf-8");
                        String outip = URLEncoder.encode(publicIp, "utf-8");
                        String usermacZip = URLEncoder.encode(userMac, "utf-8");
                        String body = "serverip=" + serIP + "&clientip=" + clientipZip + "&userpeerip=" + userpeeripZip
                                + "&onlinetime=" + onLineTime + "&xmitdata=" + xmitDataZip + "&recvdata=" + recvDataZip
                                + "&username=" + vpusername + "&uniqueid=" + unId + "&usermac=" + usermacZip + "&useroutip=" + outip + "&secstr=" + secstrZip;
                        // Every value is URL-encoded and every key is ASCII, so the character
                        // count equals the byte count written below.
                        con.setRequestProperty("Content-Length", String.valueOf(body.length()));
                        //setDoInput的默认值就是true
                        con.setDoOutput(true);   //打开输出流往对端服务器写数据
                        OutputStream os = con.getOutputStream(); //得到输出流
                        os.write(body.getBytes()); //调用write方法就是向服务器发送数据，服务器调用getInputStream获取输入流，即获取该数据
                        // 从服务器获得回应的内容
                        inputStream = con.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder sb = new StringBuilder();
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        String reply = sb.toString();
                        // A leading byte-order mark is stripped before parsing, since JSONObject
                        // rejects it.
                        if (reply != null && reply.startsWith("\ufeff")) {
                            reply = reply.substring(1);
                        }
                        if (!TextUtils.isEmpty(reply)) {
                            JSONObject json = new JSONObject(reply);
                            String id = json.getString("id");
                            // Replies with id "4" or "5" force the session down on the UI thread.
                            // needReconnect is set only if connected was still true, and
                            // userDisconnected keeps the timer from overwriting "已断开".
                            if (id.equals("4") || id.equals("5")) {
                                if (isVpnConnected()) {
                                    // 界面更新需在主线程执行
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (connected) {
                                                connected = false;
                                                needReconnect = true;
                                            }
                                            statusText.setText("已断开");
                                            userDisconnected = true;
                                            connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
                                            connectProgress.setProgressColor(Color.parseColor("#ffffff"));
                                            connectProgress.setProgress(1);
                                            stopVpn();
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in a round, whether from the network, JSON parsing or a null
                        // value, is only logged. The loop goes on while the session lasts.
                        Log.i(logTag, e.toString());
                    } finally {
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                    try { Thread.sleep(220000); } catch (InterruptedException e) { e.printStackTrace(); }
                }
            }
        }).start();
    }

    /**
     * Returns null when the package cannot be found. The caller then shows "版本: null".
     */
    public static String getVersionName(Context context) { // 获取当前版本号
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 开始停止联接,发送停止消息
     */
    private void startStopCheck(final String username) {
        // isDirect is read again on the new thread, so a prepareProfile that runs in between can
        // skip the report. The stop report sends the status fields except the MAC and outside IP.
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL url = null; HttpURLConnection con = null; InputStream inputStream = null;
                if (isDirect) {} else {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        AppController appController = (AppController) getActivity().getApplicationContext();
                        String secstr0 = BaseActivity.md5(BaseActivity.md5(username).substring(6, 12));
                        String secstr = secstr0.substring(8, 14);
                        String stopcheckurl = getResources().getString(R.string.url_stopcheck);
                        String sysdname = appController.getSys2DomainName();
                        stopcheckurl = stopcheckurl.replace("sys2_domainname", sysdname);
                        url = new URL(stopcheckurl);
                        con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("POST");
                        // 设置连接超时时间
                        con.setConnectTimeout(4000);
                        // 设置读取超时时间
                        con.setReadTimeout(4000);
                        con.setDoInput(true);
                        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        String userpeeripZip = URLEncoder.encode(userPeerIp, "utf-8"); //utf-8-urlcode转码
                        String clientipZip = URLEncoder.encode(clientIp, "utf-8");
                        String xmitDataZip = URLEncoder.encode(downloadBytes, "utf-8");
                        String recvDataZip = URLEncoder.encode(uploadBytes, "utf-8");
                        String serIP = URLEncoder.encode(serverIp, "utf-8");
                        String vpusername = URLEncoder.encode(vpnUsername, "utf-8");
                        String secstrZip = URLEncoder.encode(secstr, "utf-8");
                        String onLineTime = URLEncoder.encode(onlineTime, "utf-8");
                        String unId = URLEncoder.encode(uniqueId, "utf-8");
                        String body = "serverip=" + serIP + "&clientip=" + clientipZip + "&userpeerip=" + userpeeripZip
                                + "&onlinetime=" + onLineTime + "&xmitdata=" + xmitDataZip + "&recvdata=" + recvDataZip
                                + "&username=" + vpusername + "&uniqueid=" + unId + "&secstr=" + secstrZip;
                        con.setRequestProperty("Content-Length", String.valueOf(body.length()));
                        //setDoInput的默认值就是true
                        con.setDoOutput(true);   //打开输出流往对端服务器写数据
                        OutputStream os = con.getOutputStream(); //得到输出流
                        os.write(body.getBytes());
                        inputStream = con.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder sb = new StringBuilder();
                        String line = "";
                        while ((line = reader.readLine()) != null) { sb.append(line); }
                        String reply = sb.toString();
                        if (reply != null && reply.startsWith("\ufeff")) { reply = reply.substring(1); }
                        if (!TextUtils.isEmpty(reply)) {
                            JSONObject json = new JSONObject(reply);
                            // The reply's id is read but does not change anything here. A reply
                            // without an id throws and is logged below.
                            json.getString("id");
                        }
                    } catch (Exception e) {
                        Log.i(logTag, e.toString());
                    } finally { if (con != null) { con.disconnect(); } }
                }
            }
        }).start();
    }
    /**
     * 开始联接算法
     */
    private void connectOnce() {
        // Called only from the NOPROCESS handler while the watchdog is running. It restarts the
        // progress animation and then connects again after one second through waitThenConnect.
        statusText.setText("正在准备连接...");
        if (!isVpnConnected()) {
            if (accountType.equals("2")) {
                statusText.setText("正在准备连接...");
                userDisconnected = false;
                downText.setText(""); upText.setText("");
                downText.setTextColor(Color.parseColor("#ffffff")); upText.setTextColor(Color.parseColor("#ffffff"));
                connectProgress.setProgressColor(Color.parseColor("#ffffff")); connectProgress.setProgress(1);
                connectProgress.setProgressColor(progressColors);
                // The animation steps progress from 1 to 99 every 100 ms, about ten seconds a
                // sweep, and wraps back to 1. It ends only when connected (showing 100) or
                // userDisconnected (showing white at 1).
                ExecutorService exec = Executors.newFixedThreadPool(2);
                exec.execute(new Runnable() {
                    @Override
                    public void run() {
                        int i = 0;
                        while (i < 100) {
                            if (i >= 99) { i = 0; }
                            i++;
                            if (connected) { runOnUiThread(new Runnable() {
                                @Override
                                public void run() { connectProgress.setProgress(100);}
                            });
                                break;
                            }
                            if (userDisconnected) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
                                        connectProgress.setProgressColor(Color.parseColor("#ffffff"));
                                        connectProgress.setProgress(1);
                                    }
                                });
                                break;
                            }
                            final int count = i;
                            runOnUiThread(new Runnable() {
                                                  public void run() {
                                                      connectProgress.setProgress(count);
                                                  }
                                              }
                            );
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                exec.shutdown();
                // Runs on the calling thread after the animation thread is already going.
                waitThenConnect();
            } else {
                Toast.makeText(getContext(), "您的帐户无剩余时间,请充值后使用", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * 开始连接算法
     */
    private void connectWithRetry() {
        // Used on the reconnect path of the NOPROCESS handler. The animation is the same as in
        // connectOnce, but the attempt is delayed by retryConnectDelayed and checked by
        // ReconnectTimeoutTask.
        statusText.setText("正在准备连接...");
        if (!isVpnConnected()) {
            if (accountType.equals("2")) {
                statusText.setText("正在准备连接...");
                userDisconnected = false;
                downText.setText(""); upText.setText("");
                downText.setTextColor(Color.parseColor("#ffffff")); upText.setTextColor(Color.parseColor("#ffffff"));
                connectProgress.setProgressColor(Color.parseColor("#ffffff")); connectProgress.setProgress(1);
                connectProgress.setProgressColor(progressColors);
                ExecutorService exec = Executors.newFixedThreadPool(2);
                exec.execute(new Runnable() {
                    @Override
                    public void run() {
                        int i = 0;
                        while (i < 100) {
                            if (i >= 99) { i = 0; }
                            i++;
                            if (connected) { runOnUiThread(new Runnable() {
                                @Override
                                public void run() { connectProgress.setProgress(100); }
                            });
                                break; }
                            if (userDisconnected) { runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    connectProgress.setProgressColor(Color.parseColor("#ffffff"));
                                    connectProgress.setProgress(1);
                                }
                            });
                                break; }
                            final int count = i;
                            runOnUiThread(new Runnable() { public void run() { connectProgress.setProgress(count); } } );
                            try { Thread.sleep(100); }
                            catch (InterruptedException e) { e.printStackTrace(); }
                        }
                    }
                });
                exec.shutdown();
                retryConnectDelayed();
            } else {
                Toast.makeText(getContext(), "您的帐户无剩余时间,请充值后使用", Toast.LENGTH_SHORT).show();
            }
        }
    }
    // 启动看门狗定时器（监控连接超时与定时切换）
    private void startWatchdog() {
        // Many-line auto mode takes precedence and returns early, so at most one watchdog starts
        // per call. With neither auto mode set, no watchdog runs.
        ExecutorService exec = null;
        if (SettingsPrefs.isManyLineAuto()) {
            manyLineTime = SettingsPrefs.getManyLineTime();
            watchdogRunning = true;
            exec = Executors.newFixedThreadPool(2);
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    watchLoop:
                    while (true) {
                        // sec counts unconnected seconds only. For example, an attempt that never
                        // connects reaches 16 and is stopped through markDisconnected, which acts
                        // only if this line's tunnel is active.
                        int sec = 0;
                        while (watchdogRunning) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (connected) sec = 0; // only unconnected seconds count
                            if (++sec == 16 && !connected) {
                                if (currentLine != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusText.setText("无法连接,正在准备下一次连接");
                                            markDisconnected();
                                        }
                                    });
                                }
                                sec = 0;
                            }
                            // Rotation: once the online timer's count reaches the limit, for
                            // example 600 with a limit of 600, the UI thread sets stopRequested
                            // and stops the tunnel. The NOPROCESS handler then reconnects, and
                            // waitThenConnect moves to the next line first.
                            if (elapsedSeconds >= manyLineTime && !stopRequested) {
                                if (currentLine != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // stopRequested also keeps this check from firing
                                            // again every second until a new attempt clears it in
                                            // prepareVpnPermission.
                                            stopRequested = true; elapsedSeconds = 0;
                                            statusText.setText("正在准备下一次连接");
                                            markDisconnected();
                                        }
                                    });
                                }
                                // 重新开始计数
                                continue watchLoop;
                            }
                        }
                        // The thread ends once watchdogRunning is cleared, which only a manual
                        // stop does.
                        return;
                    }
                }
            });
            exec.shutdown();
            return;
        }
        // One-line auto mode works the same way with oneLineTime. switchToNextLine acts only in
        // many-line mode, so here each restart reconnects the same line.
        if (SettingsPrefs.isOneLineAuto()) {
            oneLineTime = SettingsPrefs.getOneLineTime();
            watchdogRunning = true;
            exec = Executors.newFixedThreadPool(2);
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    watchLoop:
                    while (true) {
                        int sec = 0;
                        while (watchdogRunning) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (connected) sec = 0; // only unconnected seconds count
                            if (++sec == 16 && !connected) {
                                if (currentLine != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            statusText.setText("无法连接,正在准备下一次连接");
                                            markDisconnected();
                                        }
                                    });
                                }
                                sec = 0;
                            }
                            if (elapsedSeconds >= oneLineTime && !stopRequested) {
                                if (currentLine != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            stopRequested = true; elapsedSeconds = 0; statusText.setText("正在准备下一次连接");
                                            markDisconnected();
                                        }
                                    });
                                }
                                // 重新开始计数
                                continue watchLoop;
                            }
                        }
                        return;
                    }
                }
            });
            exec.shutdown();
        }
    }
    // 标记为已断开状态
    private void markDisconnected() {
        // Acts only on this fragment's own active session. Otherwise the display is left as it is.
        if (isVpnConnected()) {
            statusText.setText("已断开"); userDisconnected = true;
            connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
            connectProgress.setProgressColor(Color.parseColor("#ffffff"));
            connectProgress.setProgress(1);
            stopVpn();
        }
    }
    // 获取WakeLock保持CPU开启
    private void acquireWakeLock() {
        // A lock is created only when none exists, and it is acquired without a timeout, so it
        // stays held until releaseWakeLock.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MainFragment.class.getCanonicalName());
            if (wakeLock != null) { wakeLock.acquire(); wakeLockHeld = true; }
        }
    }
    // 绑定VPN服务
    private void bindVpnService() {
        // Binds only when OpenVPNService is not in the running-service list. Any earlier binding
        // is undone first, so serviceBound never refers to two bindings.
        if (!isVpnServiceRunning()) {
            if (serviceBound) { serviceBound = false; getContext().unbindService(vpnConnection); }
            Intent intent = new Intent(getContext(), OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            serviceBound = getContext().bindService(intent, vpnConnection, Context.BIND_AUTO_CREATE);
        }
    }
    // 检查VPN是否已连接
    private boolean isVpnConnected() { if(BaseActivity.connectedLine != null &&
            BaseActivity.connectedLine.getLineId().equals(currentLine.getLineId())) {
        if (VpnStatus.isVPNActive())return true; else return false;
    } else return false; }
    // 切换到下一条线路（顺序或随机）
    private void switchToNextLine() {
        // Loop mode 0 takes the entry after the current line and wraps at the end. For example, in
        // [a, b, c], c is followed by a. If the current id is not in the list, the line stays the
        // same. Any other mode picks a random index, which can repeat the same line.
        if (SettingsPrefs.isManyLineAuto()) {
            lineDb = new DatabaseHelper(getContext());
            lineList = lineDb.getMyLinesInServers();
            final String lineId = currentLine.getLineId();
            VpnLine newline = currentLine;
            if (SettingsPrefs.getManyLineLoopMode() == 0) {
                for (int i = 0; i < lineList.size(); i++) {
                    if (lineId.equals(lineList.get(i).getLineId())) {
                        if (i == lineList.size() - 1) {
                            newline = lineList.get(0);
                            break;
                        } else { newline = lineList.get(i + 1); break; }
                    }
                }
            } else if (!lineList.isEmpty()) {
                int index = ThreadLocalRandom.current().nextInt(0, lineList.size());
                newline = lineList.get(index);
            }
            currentLine = newline; SettingsPrefs.setSelectManyLineName(newline.getLineId());
            currentLineText.setText(newline.getName() + " -> " + newline.getLineId());
            lineDb = new DatabaseHelper(getContext());
            // The stored preference and label come from the auto-list entry. The line used for
            // connecting is read again with findServerByHostName.
            currentLine = lineDb.findServerByHostName(newline.getLineId());
        }
    }
    // 获取设备MAC地址
    public static String getMacAddress(){
        // eth1 is tried before wlan0. Each byte becomes two upper-case hex digits followed by a
        // colon, and the last colon is dropped, so bytes 0x0A and 0x1B give "0A:1B". A missing
        // interface or address, or a socket error, gives the fixed fallback string.
        StringBuffer buf = new StringBuffer();
        try {
            NetworkInterface netInterface = NetworkInterface.getByName("eth1");
            if (netInterface == null){ netInterface = NetworkInterface.getByName("wlan0"); }
            if (netInterface == null){ return "02:00:00:00:00:02"; }
            else {
                byte[] addr = netInterface.getHardwareAddress();
                if (addr == null) { return "02:00:00:00:00:02"; }
                for (byte b : addr) {
                    buf.append(String.format("%02X:", b));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (SocketException e) { e.printStackTrace(); }
        return "02:00:00:00:00:02";
    }

    private boolean isVpnServiceRunning() {
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (OpenVPNService.class.getName().equals(service.service.getClassName())) return true;
        }
        return false;
    }
    // ==================== 点击事件绑定 ====================
    private void bindClickListeners() {
        // The close button only hides the ad WebView. The page stays loaded.
        closeAdImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { adWebView.setVisibility(View.GONE); }
        });
        currentLineText.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) { chooseLineLayout.performClick(); }
        });
        // The line cannot change during a session. In either auto mode the settings screen opens
        // at page 1 instead of the line list.
        chooseLineLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isVpnConnected()) {
                    Toast.makeText(getContext(), "请先断开连接后再选择线路", Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent intent;
                    if (SettingsPrefs.isOneLineAuto() || SettingsPrefs.isManyLineAuto()) {
                        intent = new Intent(getContext(), SetActivity.class);
                        intent.putExtra("setpage", 1);
                    } else intent = new Intent(getContext(), LineActivity.class);
                    startActivity(intent);
                }
            }
        });
        // The button has three outcomes: no line gives a prompt, an active session gets a manual
        // stop, and anything else starts a connection once the account and real-name checks pass.
        connectProgress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (currentLine == null) { Toast.makeText(getContext(), "请先选择线路再连接", Toast.LENGTH_SHORT).show(); }
                else if (isVpnConnected()) {
                    // Clearing watchdogRunning ends the watchdog. Clearing needReconnect sends the
                    // next NOPROCESS to a non-reconnect branch, and userStopped blocks the restart
                    // paths.
                    watchdogRunning = false; needReconnect = false; retryStage = 0;
                    stopVpn();
                    statusText.setText("已断开"); userDisconnected = true; userStopped = true;
                    connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
                    connectProgress.setProgressColor(Color.parseColor("#ffffff"));
                    connectProgress.setProgress(1);
                }
                else {
                    if (accountType.equals("2")) {
                        // When both real-name values are "1", a dialog that links to the user info
                        // screen appears instead of connecting.
                        if (realNameFlag.equals("1") && realNameCheck.equals("1")) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext()); //创建alertdialog对象
                            builder.setTitle("温馨提醒");
                            builder.setMessage("根据相关法律法规，需要实名后才能使用.");
                            builder.setPositiveButton("立即实名认证", (dialog, which) -> {
                                startActivity(new Intent(getContext(), MyuserinfoActivity.class));
                            });
                            builder.setNegativeButton("下次再说", (dialog, which) -> {
                            });
                            builder.create().show();
                        }
                        else {
                            statusText.setText("正在准备连接...");
                            userDisconnected = false; userStopped = false;
                            downText.setText(""); upText.setText("");
                            downText.setTextColor(Color.parseColor("#ffffff")); upText.setTextColor(Color.parseColor("#ffffff"));
                            connectProgress.setProgressColor(Color.parseColor("#ffffff")); connectProgress.setProgress(1);
                            connectProgress.setProgressColor(progressColors);
                            ExecutorService exec = Executors.newFixedThreadPool(2);
                            exec.execute(new Runnable() {
                                @Override
                                public void run() {
                                    int i = 0;
                                    while (i < 100) {
                                        if (i >= 99) { i = 0; }
                                        i++;
                                        if (connected) {
                                            runOnUiThread(new Runnable() {
                                                                  public void run() { connectProgress.setProgress(100); }
                                                              }
                                            );
                                            break;
                                        }
                                        if (userDisconnected) {
                                            runOnUiThread(new Runnable() {
                                                                  public void run() {
                                                                      connectProgress.setProgressColor(Color.parseColor("#ffffff"));
                                                                      connectProgress.setProgress(1);
                                                                  }
                                                              }
                                            );
                                            break;
                                        }
                                        final int count = i;
                                        runOnUiThread(new Runnable() {
                                                              public void run() {
                                                                  connectProgress.setProgress(count);
                                                              }
                                                          }
                                        );
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            exec.shutdown();
                            // The connection starts before the watchdog, so the watchdog's first
                            // one-second check already sees the attempt.
                            startConnect();
                            startWatchdog();
                        }
                    } else {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext()); //创建alertdialog对象
                        builder.setTitle("温馨提醒");
                        builder.setMessage("您的帐户无剩余时间,请充值后使用.");
                        builder.setPositiveButton("立即充值", (dialog, which) -> {
                            // The recharge button switches the activity's pager to page 1.
                            ViewPager viewPager = getActivity().findViewById(R.id.mainviewpager);
                            viewPager.setCurrentItem(1);
                        });
                        builder.setNegativeButton("下次再说", (dialog, which) -> {
                        });
                        builder.create().show();
                    }
                }
            }
        });
    }

    /**
     * Builds a two-part OpenVPN config in memory, the protocol and the remote host with its port,
     * and parses it into vpnProfile. The credentials are then set from the login mode. It returns
     * false only when the config cannot be parsed.
     */
    private boolean prepareProfile() {
        String port2;
        boolean hasKeyword = false; String[] keywordParts = null;
        String serverIp2 = currentLine.getServerIp();
        String port = currentLine.getPort();
        String realservertype = currentLine.getServerType();
        int mode = currentLine.getMode();
        int loginmode = currentLine.getLoginMode();
        String logourl = currentLine.getLogoUrl();
        // Mode 2 with a keyword picks the real server at random from matching lines. Example:
        // keyword "hk|bgp" looks up lines by "hk" and keeps those whose line id contains both "hk"
        // and "bgp".
        if (mode == 2) {
            String vpnkeyword = currentLine.getKeyword();
            if (!TextUtils.isEmpty(vpnkeyword)) {
                hasKeyword = true;
                keywordParts = vpnkeyword.split("\\|");
            }
        }
        if (hasKeyword) {
            List<VpnLine> matches = new ArrayList<VpnLine>();
            lineDb = new DatabaseHelper(getContext());
            // Candidates come from a lookup on the first keyword part. When that lookup returns
            // null, the selected line's own server values stay in use.
            List<VpnLine> candidates = lineDb.findVpnByHostName(keywordParts[0]);
            if (candidates != null) {
                for (int i = 0; i < candidates.size(); i++) {
                    boolean matchesAll = true;
                    for (String part : keywordParts) {
                        if (!candidates.get(i).getLineId().contains(part)) {
                            matchesAll = false;
                            break;
                        }
                    }
                    if (matchesAll == true) matches.add(candidates.get(i));
                }
                // With no line matching every keyword part, the selected line's own server is kept.
                if (matches.isEmpty()) matches.add(currentLine);
                // A random pick spreads connections over all matching lines, with equal chance for
                // each.
                int index = ThreadLocalRandom.current().nextInt(0, matches.size());
                VpnLine trueline = matches.get(index);
                serverIp2 = trueline.getServerIp();
                port = trueline.getPort();
                realservertype = trueline.getServerType();
                loginmode = trueline.getLoginMode();
                logourl = trueline.getLogoUrl();
            }
        }
        // The chosen server, not the selected line's own address, is what the status and stop
        // reports send.
        serverIp = serverIp2;
        AppController appController = (AppController) getActivity().getApplicationContext();
        int protocolType = appController.getProtocolType();
        appController.setLogoUrl(logourl);
        boolean useTcp = false;
        // protocolType 1 selects tcp-client. Any other value selects udp with explicit-exit-notify
        // 1. The port is the same in both cases.
        if (protocolType == 1) {
            port2 = port; useTcp = true;
        }
        else {
            useTcp = false; port2 = port;
        }
        StringBuilder sb = new StringBuilder();
        if (useTcp) {
            sb.append("proto tcp-client");
        }
        else {
            sb.append("proto udp \nexplicit-exit-notify 1");
        }
        sb.append("\nremote " + serverIp2 + " " + port2);
        byte[] filedatas = sb.toString().getBytes();
        ConfigParser parser = new ConfigParser();
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(filedatas));
        try {
            parser.parseConfig(isr);
            vpnProfile = parser.convertProfile();
            vpnProfile.mName = currentLine.getName() + "->" + currentLine.getLineId();
            // Login mode 1 asks the server for tunnel credentials. The method returns true without
            // waiting, and onResponse later writes the username and decoded password into this
            // same vpnProfile. Replies "10" and "11" only show a message, and errors are ignored.
            if (loginmode == 1) {
                isDirect = false;
                String sysdname = appController.getSys2DomainName();
                String secstr0 = BaseActivity.md5(BaseActivity.md5(userId).substring(6, 12));
                String secstr = secstr0.substring(8, 14);
                String ipcheckurl = getString(R.string.url_ipcheck);
                ipcheckurl = ipcheckurl.replace("sys2_domainname", sysdname);
                ANRequest.PostRequestBuilder req = AndroidNetworking.post(ipcheckurl);
                req.addBodyParameter("serverip", serverIp2);
                req.addBodyParameter("UserID", userId);
                req.addBodyParameter("Upassword", userPassword);
                req.addBodyParameter("usermac", userMac);
                req.addBodyParameter("secstr", secstr);
                req.setTag("getpassInfo");
                req.setPriority(Priority.HIGH);
                req.build().getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        String retJson = "";
                        try {
                            retJson = response.toString();
                            if (retJson != null && retJson.startsWith("\ufeff")) {
                                retJson = retJson.substring(1);
                            }
                            JSONObject json = new JSONObject(retJson);
                            String id = json.getString("id");
                            if (id.equals("ok")) {
                                String udusername = json.getString("dusername");
                                String udpassword = json.getString("dpassword");
                                vpnProfile.mUsername = udusername;
                                vpnProfile.mPassword = NetworkUtil.decodeValue(udpassword);
                            } else if (id.equals("10")) {
                                Toast.makeText(getContext(), "您的帐户已经超出连接终数，请断开以前连接或稍后再试", Toast.LENGTH_SHORT).show();
                            } else if (id.equals("11")) {
                                Toast.makeText(getContext(), "您的帐户已经过期，请充值后再试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                isDirect = true;
                // Server types 3 to 7 each add their own prefix and a backslash before the user
                // id. Every other type uses the plain user id, always with the stored password.
                if (realservertype.equals("3")) {
                    vpnProfile.mUsername = ("radiusyun03\\" + userId);
                } else if (realservertype.equals("4")) {
                    vpnProfile.mUsername = ("radiusyun04\\" + userId);
                } else if (realservertype.equals("5")) {
                    vpnProfile.mUsername = ("radiusyun05\\" + userId);
                } else if (realservertype.equals("6")) {
                    vpnProfile.mUsername = ("radiusyun06\\" + userId);
                } else if (realservertype.equals("7")) {
                    vpnProfile.mUsername = ("radiusyun07\\" + userId);
                } else {
                    vpnProfile.mUsername = userId;
                }
                vpnProfile.mPassword = userPassword;
            }
            ProfileManager.getInstance(getContext()).addProfile(vpnProfile);
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    // 加载广告Web页面
    private void loadWebAd() {
        // All WebView work is posted to the UI thread. adLoaded is set as soon as loading starts,
        // not when the page finishes.
        AppController appController = (AppController) getActivity().getApplicationContext();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adWebView.getSettings().setJavaScriptEnabled(true); // 设置可以运行 js 脚本
                adWebView.getSettings().setUseWideViewPort(true);// 使用网页的viewport设置
                adWebView.getSettings().setLoadWithOverviewMode(true);
                adWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                adWebView.getSettings().setDomStorageEnabled(true);
                adWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        // Only a failed main page is replaced with a blank page, so a broken
                        // sub-resource does not blank the whole ad.
                        if (!request.isForMainFrame()) return; // 页面内的图片等加载失败时保留页面
                        view.loadUrl("about:blank"); // 避免出现默认的错误界面
                    }
                    // 网页内的链接交给外部应用打开
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links go to whatever app handles ACTION_VIEW. If starting that fails,
                        // false lets the WebView load the link itself.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } catch (Exception e) {
                            return false;
                        }
                        return true; // 默认false，如果应用程序接管，返回true
                    }
                });
                adWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        return super.onJsAlert(view, url, message, result);
                    }
                });
                String webDomainName = appController.getWebDomainName();
                String url = getResources().getString(R.string.url_maintop);
                url = url.replace("web_domainname", webDomainName);
                adWebView.loadUrl(url);
                adLoaded = true;
            }
        });
    }
    // 显示已断开（带速度重置 + 取消连接线路任务）
    private void showDisconnectedCancelLine() {
        try { String dl = downText.getText().toString(); String con = dl.substring(dl.lastIndexOf(":") + 2);} catch (Exception e) {}
        // This variant cancels the line timeout but leaves lineTimedOut as it is, unlike
        // showDisconnectedCancelTask.
        connected = false; if (lineTimeoutTask != null) lineTimeoutTask.cancel(false);
        localIpText.setText(""); remoteIpText.setText(""); statusText.setText("已断开");
        connectProgress.setProgressColor(Color.parseColor("#ffffff")); connectProgress.setProgress(1);
        downText.setTextColor(Color.parseColor("#cccccc"));
        upText.setTextColor(Color.parseColor("#cccccc"));
        connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
        BaseActivity.connectedLine = null;
    }
    // 显示已断开（带速度重置 + 取消重连任务）
    private void showDisconnectedCancelReconnect() {
        try { String dl = downText.getText().toString(); String con = dl.substring(dl.lastIndexOf(":") + 2);} catch (Exception e) {}
        // The pending reconnect timeout is cancelled. The status text is not changed here, so the
        // message set earlier stays visible.
        connected = false; if (reconnectTask != null) reconnectTask.cancel(false);
        localIpText.setText(""); remoteIpText.setText("");
        connectProgress.setProgressColor(Color.parseColor("#ffffff")); connectProgress.setProgress(1);
        downText.setTextColor(Color.parseColor("#cccccc"));
        upText.setTextColor(Color.parseColor("#cccccc"));
        connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
        BaseActivity.connectedLine = null;
    }

    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Receivers registered in onCreateView are removed here. Registering and
        // unregistering must stay paired, or the second call fails.
        getContext().unregisterReceiver(vpnStatusReceiver);
        getContext().unregisterReceiver(trafficReceiver);
        // Unbinds only if a binding is recorded, and clears the flag first so a later
        // bindVpnService does not unbind again.
        if (serviceBound) { serviceBound = false; getContext().unbindService(vpnConnection); }
        // Keeps setUserVisibleHint from loading the ad into a view that no longer exists.
        viewCreated = false;
    }
    @Override
    public void onDetach() { super.onDetach(); }
    @Override
    public void onPause() {
        super.onPause();
        // Read on LEVEL_CONNECTED: the hide-main setting moves the task back only while the screen
        // is in front.
        inBackground = true;
        adLoaded = false;
        // A partial wake lock keeps the CPU running while in the background. It has no timeout, so
        // onResume must release it.
        if (!wakeLockHeld) acquireWakeLock();
    }

    @Override
    public void onResume() {
        // Re-reads the stored line choice each time the fragment returns, using the same rules as
        // loadAccountState, so a line picked on another screen shows up here.
        super.onResume();
        inBackground = false;
        AppController appController = (AppController) getActivity().getApplicationContext();
        lastLineName = appController.getSelectedLineName();
        lastLineId = SettingsPrefs.getSelectManyLineName();
        userNameText.setText("用户: " + appController.getUsername() + "  " + appController.getRemainStr());
        if (SettingsPrefs.isManyLineAuto() || SettingsPrefs.isOneLineAuto()) {
            chooseLineImage.setImageResource(R.drawable.time);
        } else chooseLineImage.setImageResource(R.drawable.arrow3);
        if (SettingsPrefs.isManyLineAuto()) {
            if (!TextUtils.isEmpty(lastLineId)) {
                lineDb = new DatabaseHelper(getContext()); currentLine = lineDb.findMyLineByHostName(lastLineId);
                if (currentLine == null) {
                    lineList = lineDb.getMyLinesInServers();
                    int max = lineList.size();
                    if (max != 0) {
                        int index = 0;
                        if (SettingsPrefs.getManyLineLoopMode() == 0) { index = 0; }
                        else { index = ThreadLocalRandom.current().nextInt(0, lineList.size()); }
                        lastLineId = lineList.get(index).getLineId();
                        currentLine = lineDb.findServerByHostName(lastLineId);
                        if (currentLine == null || (TextUtils.isEmpty(currentLine.getName()) && TextUtils.isEmpty(currentLine.getLineId()))) {
                            currentLineText.setText("未选择线路"); SettingsPrefs.setSelectManyLineName(null);
                        } else  {
                            {
                                currentLineText.setText(currentLine.getName() + " -> " + currentLine.getLineId());
                                SettingsPrefs.setSelectManyLineName(currentLine.getLineId()); }
                        }
                    } else { currentLineText.setText("未选择线路"); SettingsPrefs.setSelectManyLineName(null);
                    }
                }
                else {
                    lineDb = new DatabaseHelper(getContext()); currentLine = lineDb.findServerByHostName(lastLineId);
                    if (currentLine == null || (TextUtils.isEmpty(currentLine.getName()) && TextUtils.isEmpty(currentLine.getLineId()))) {
                        currentLineText.setText("未选择线路"); SettingsPrefs.setSelectManyLineName(null);
                    } else {
                        currentLineText.setText(currentLine.getName() + " -> " + currentLine.getLineId());
                        SettingsPrefs.setSelectManyLineName(currentLine.getLineId());
                    }
                }
            }
            else {
                lineDb = new DatabaseHelper(getContext()); lineList = lineDb.getMyLinesInServers();
                int max = lineList.size();
                if (max != 0) {
                    int index = 0;
                    if (SettingsPrefs.getManyLineLoopMode() == 0) { index = 0; } else {
                    index = ThreadLocalRandom.current().nextInt(0, lineList.size());
                    }
                    lastLineId = lineList.get(index).getLineId();
                    lineDb = new DatabaseHelper(getContext());
                    currentLine = lineDb.findServerByHostName(lastLineId);
                    if (currentLine == null || (TextUtils.isEmpty(currentLine.getName()) && TextUtils.isEmpty(currentLine.getLineId()))) {
                        currentLineText.setText("未选择线路");
                        SettingsPrefs.setSelectManyLineName(null);
                    } else {
                        currentLineText.setText(currentLine.getName() + " -> " + currentLine.getLineId());
                        SettingsPrefs.setSelectManyLineName(currentLine.getLineId());
                    }
                } else {
                    currentLineText.setText("未选择线路");
                    SettingsPrefs.setSelectManyLineName(null);
                }
            }
        } else if (!TextUtils.isEmpty(lastLineName)) {
            lineDb = new DatabaseHelper(getContext());
            currentLine = lineDb.findServerByHostName(lastLineName);
            if (currentLine == null || (TextUtils.isEmpty(currentLine.getName()) && TextUtils.isEmpty(currentLine.getLineId()))) {
                currentLineText.setText("未选择线路");
                SettingsPrefs.setSelectLineName(null);
            } else {
                currentLineText.setText(currentLine.getName() + " -> " + currentLine.getLineId());
                SettingsPrefs.setSelectLineName(currentLine.getLineId());
            }
        } else {
            currentLineText.setText("未选择线路");
            SettingsPrefs.setSelectLineName(null);
        }
        // As at load, with no stored choice found the line of a session that is still running is kept.
        if (currentLine == null) { currentLine = BaseActivity.connectedLine; }
        if (BaseActivity.connectedLine != null) {
            boolean lineChanged = true;
            if (currentLine.getServerIp().equals(BaseActivity.connectedLine.getServerIp())) { lineChanged = false; }
        }
        if (isVpnConnected()) {
            // After one second the session is checked twice. It is shown as connected only if the
            // flag is still set, and connectedLine is cleared if the session was lost in the
            // meantime.
            try { TimeUnit.SECONDS.sleep(1); } catch (InterruptedException e) { e.printStackTrace(); }
            if (!connected) {
            }
            else {
                localIpText.setText("本地IP: " + localIp);
                if (!TextUtils.isEmpty(publicIpText)) remoteIpText.setText(publicIpText);
                statusText.setText("已连接");
                connectStatusImage.setImageResource(R.drawable.mainconnectstatus2);
                connectProgress.setProgressColor(progressColors);
                connectProgress.setProgress(100);
                if (!ipQueried) queryPublicIp();
            }
            if (isVpnConnected()) { }
            else {
                BaseActivity.connectedLine = null;
                localIpText.setText(""); remoteIpText.setText(""); downText.setText(""); upText.setText("");
                downText.setTextColor(Color.parseColor("#ffffff")); upText.setTextColor(Color.parseColor("#ffffff"));
                connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
                connectProgress.setProgressColor(Color.parseColor("#ffffff")); connectProgress.setProgress(1);
            }
        }
        else {
            // The autoConnection launch extra connects directly through startConnect, without the
            // account checks or watchdog of the button path.
            if (autoConnect && currentLine != null) {startConnect();}
            localIpText.setText(""); remoteIpText.setText(""); downText.setText(""); upText.setText("");
            downText.setTextColor(Color.parseColor("#ffffff")); upText.setTextColor((Color.parseColor("#ffffff")));
            connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
            connectProgress.setProgressColor(Color.parseColor("#ffffff")); connectProgress.setProgress(1);
            // The saved auto-connect option clicks the connect button at most once per fragment
            // instance. autoClicked is set afterwards either way, so later resumes never click.
            if (SettingsPrefs.isAutoConnectLast() && !autoClicked) { autoClicked = true; connectProgress.performClick(); }
            autoClicked = true;
        }
        // adLoaded keeps each return from reloading the page. onPause clears it, so the page reloads
        // after the fragment has been in the background.
        if (getUserVisibleHint()) {
            if (!adLoaded) {
                loadWebAd();
            }
        }
        else adWebView.loadUrl("about:blank"); //清理webview界面
        // The wake lock taken in onPause is released here.
        if (wakeLockHeld) releaseWakeLock();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up before the receivers are registered and the account state is loaded,
        // because both use these views.
        View v = inflater.inflate(R.layout.fragment_main, container, false);
        // initialize
        chooseLineLayout = v.findViewById(R.id.mainchooselinelayout);
        chooseLineImage = v.findViewById(R.id.mainchooselineimg);
        currentLineText = v.findViewById(R.id.currentchooseline);
        versionText = v.findViewById(R.id.versioninfo);
        userNameText = v.findViewById(R.id.usernameinfo);
        adWebView = v.findViewById(R.id.webViewgg);
        closeAdImage = v.findViewById(R.id.closeggimg);
        connectProgress = v.findViewById(R.id.maincpv);
        connectStatusImage = v.findViewById(R.id.mainconnectstatusimg);
        statusText = v.findViewById(R.id.mainyesnoconnect);
        remoteIpText = v.findViewById(R.id.mainremoteipinfo);
        localIpText = v.findViewById(R.id.mainlocalipinfo);
        downText = v.findViewById(R.id.maindowninfo);
        upText = v.findViewById(R.id.mainupinfo);
        vpnStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onVpnStatusReceived(context, intent);
            }
        };
        // The status receiver listens for de.blinkt.openvpn.VPN_STATUS and the traffic receiver
        // for traffic_action. The matching unregister calls are in onDestroyView.
        registerAppReceiver(vpnStatusReceiver, new IntentFilter("de.blinkt.openvpn.VPN_STATUS"));
        trafficReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onTrafficReceived(context, intent);
            }
        };
        registerAppReceiver(trafficReceiver, new IntentFilter("traffic_action"));
        loadAccountState(getActivity().getIntent());
        bindClickListeners();
        viewCreated = true;
        Intent intent = new Intent(getContext(), OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        // The binding is kept in serviceBound so onDestroyView and bindVpnService unbind it exactly once.
        serviceBound = getContext().bindService(intent, vpnConnection, Context.BIND_AUTO_CREATE);
        return v;
    }
    // 注册仅接收本应用广播的接收器
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from Android 13 on and limits delivery to broadcasts from
        // this app. Older versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }
    }
    /**
     * VPN权限请求返回后启动vpn连接
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 70 is the one prepareVpnPermission uses. A refused permission starts
        // nothing and leaves the timeout task to report the failure.
        if (resultCode == Activity.RESULT_OK && requestCode == 70) {
            VPNLaunchHelper.startOpenVpn(vpnProfile, getActivity().getBaseContext());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    // 关闭WiFi
    public void disableWifi(Context context) {
        // Acts only when Wi-Fi is fully enabled. Other states, such as one still switching on, are
        // left alone.
        WifiManager wiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int wifiState = wiFiManager.getWifiState();
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) { wiFiManager.setWifiEnabled(false); Toast.makeText(getContext(), "已经关闭WiFi网络设备", Toast.LENGTH_SHORT).show(); }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Unlike onResume, this reloads the ad every time the page becomes visible after the view
        // exists, whatever adLoaded says.
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && viewCreated) {
            loadWebAd();
        }
    }
    // 查询公网IP（等待服务器地址可解析后再请求）
    public void queryPublicIp() {
        // Waits 3 s, then checks whether the sys3 host resolves. Between failed checks it waits 3,
        // 5, 10 and 20 seconds, so in the worst case the request goes out about 41 seconds later,
        // whether or not the host has resolved.
        AppController appController = (AppController) getActivity().getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try { TimeUnit.SECONDS.sleep(3);} catch (InterruptedException e) { e.printStackTrace();}
                // Only the host part before any colon is resolved. The full domain, port included,
                // goes into the request URL.
                String ipHost = appController.getSys3DomainName().split(":")[0];
                if (TextUtils.isEmpty(NetworkUtil.resolveHostAddress(ipHost))) {
                    try { TimeUnit.SECONDS.sleep(3); } catch (InterruptedException e) { e.printStackTrace();  }
                    if (TextUtils.isEmpty(NetworkUtil.resolveHostAddress(ipHost))) {
                        try { TimeUnit.SECONDS.sleep(5); } catch (InterruptedException e) { e.printStackTrace(); }
                        if (TextUtils.isEmpty(NetworkUtil.resolveHostAddress(ipHost))) {
                            try { TimeUnit.SECONDS.sleep(10);} catch (InterruptedException e) { e.printStackTrace(); }
                            if (TextUtils.isEmpty(NetworkUtil.resolveHostAddress(ipHost))) {
                                try { TimeUnit.SECONDS.sleep(20);} catch (InterruptedException e) { e.printStackTrace(); }
                            }
                        }
                    }
                }
                String secstr0 = BaseActivity.md5(BaseActivity.md5(userId).substring(6, 12));
                String secstr = secstr0.substring(8, 14);
                String ipQueryUrl = appController.getString(R.string.url_ipquery);
                ipQueryUrl = ipQueryUrl.replace("sys3_domainname", appController.getSys3DomainName());
                ANRequest.PostRequestBuilder req = AndroidNetworking.post(ipQueryUrl);
                req.addBodyParameter("UserID", userId);
                req.addBodyParameter("appname", appController.getString(R.string.app_simname));
                req.addBodyParameter("appversion", getVersionName(appController));
                req.addBodyParameter("secstr", secstr);
                req.setTag("getIpInfo");
                req.setPriority(Priority.MEDIUM);
                req.build().getAsJSONObject(new JSONObjectRequestListener() {
                    // A failed request leaves ipQueried false, so the next connection or resume
                    // tries again.
                    @Override
                    public void onError(ANError anError) { ipQueried = false; }
                    @Override
                    public void onResponse(JSONObject response) {
                        String retJson = "";
                        try {
                            retJson = response.toString();
                            if (retJson != null && retJson.startsWith("\ufeff")) {
                                retJson = retJson.substring(1);
                            }
                            JSONObject json = new JSONObject(retJson);
                            final String publicip = json.getString("publicip");
                            final String publicIpAllText = json.getString("publicipalltxt");
                            publicIp = publicip;
                            ipQueried = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The result is shown only if the session is still up.
                                    // publicIpText keeps it so that resume and load can show it
                                    // again without a new query.
                                    if (connected) {
                                        if (TextUtils.isEmpty(publicIpAllText))
                                            remoteIpText.setText("");
                                        else {
                                            remoteIpText.setText(publicIpAllText);
                                            publicIpText = publicIpAllText;
                                        }
                                    }
                                }
                            });
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * A one-shot check 16 seconds after startConnect. If the attempt has not connected, the line
     * is marked timed out and stopped, and the following NOPROCESS takes the timed-out branch,
     * which does not retry.
     */
    private class LineTimeoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                TimeUnit.SECONDS.sleep(16);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!connected) {
                // Nothing is done once the line is gone or the fragment has left its activity,
                // since the views and host may no longer exist.
                if (currentLine == null || !isAdded()) { return; }
                lineTimedOut = true;
                statusText.setText("无法连接,请更换其它线路或稍后再试");
                userDisconnected = true;
                stopVpn();
                connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
                connectProgress.setProgressColor(Color.parseColor("#ffffff"));
                connectProgress.setProgress(1);
                return;
            }
            else return;
        }
    }
    /**
     * A one-shot check 16 seconds after a delayed retry. A failed attempt sets needReconnect again
     * and stops. Unless the watchdog is running, the next NOPROCESS then calls connectWithRetry,
     * which waits for the next, longer retry delay.
     */
    private class ReconnectTimeoutTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                TimeUnit.SECONDS.sleep(16);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!connected) {
                if (currentLine == null || !isAdded()) {
                    return;
                }
                needReconnect = true;
                statusText.setText("无法连接,将稍后再试");
                userDisconnected = true;
                connectStatusImage.setImageResource(R.drawable.mainconnectstatus);
                connectProgress.setProgressColor(Color.parseColor("#ffffff"));
                connectProgress.setProgress(1);
                stopVpn();
                return;
            }
            else return;
        }
    }
}
