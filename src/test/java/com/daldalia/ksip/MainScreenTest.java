/*
 * Drives the app's main screen end to end under Robolectric against a local backend, covering
 * connecting, permission handling, drop actions, automatic line switching, navigation, the guided
 * tour and the back key. Each test builds screens through an AppDriver, steers the backend through
 * setter calls and then waits on simulated time with runUntil or run. Shared static state (the
 * connected profile, the connected line, the VPN engine status and the default CookieHandler)
 * lives outside any one test, so setUp and tearDown reset it in a fixed order. The helpers
 * connect, grantAndWait and disconnect keep one shape: click the ring, answer the permission
 * request if one is pending, then wait for the status text.
 */
package com.daldalia.ksip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.ksip.activity.AboutActivity;
import com.daldalia.ksip.activity.BaseActivity;
import com.daldalia.ksip.activity.BuylogActivity;
import com.daldalia.ksip.activity.LineActivity;
import com.daldalia.ksip.activity.LoginActivity;
import com.daldalia.ksip.activity.MainActivity;
import com.daldalia.ksip.activity.MymobileActivity;
import com.daldalia.ksip.activity.MypassinfoActivity;
import com.daldalia.ksip.activity.MyuserinfoActivity;
import com.daldalia.ksip.activity.SetActivity;
import com.daldalia.ksip.database.DatabaseHelper;
import com.daldalia.ksip.util.SettingsPrefs;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.net.CookieHandler;
import java.net.URI;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private BackendServer server;
    private AppDriver driver;
    /** Paths of the app's HttpURLConnection requests (status and stop reports), seen through the cookie hook. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * A single worker thread runs the app's AsyncTasks in submission order, and tearDown can
     * interrupt it, so the long timeouts started during a test don't carry into the next one.
     */
    private final ExecutorService tasks = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        // The connected profile is a static field, so a value left from an earlier test would pass
        // the null checks without cause.
        ProfileManager.connectedProfile = null;
        server = BackendServer.start();
        driver = new AppDriver();
        // a fresh process starts with an empty AsyncTask queue; the 16 s timeouts end with the test
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // HttpURLConnection asks the default CookieHandler for cookies before each request, so get
        // sees the path of every request the app sends. Returning an empty map adds no cookies,
        // and put drops the ones in responses.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                requests.add(uri.getPath());
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        // The task thread is stopped before anything else, so a pending timeout can't fire against
        // screens or a server that are being torn down.
        tasks.shutdownNow();
        tasks.awaitTermination(5, TimeUnit.SECONDS);
        // A tunnel left up by a failed assertion would make isVPNActive true at the start of the
        // next test, and grantAndWait and disconnect rely on that flag.
        if (VpnStatus.isVPNActive()) {
            Robolectric.buildService(OpenVPNService.class).get().getManagement().stopVPN(false);
        }
        driver.closeAll();
        BaseActivity.connectedLine = null;
        CookieHandler.setDefault(null);
        // The server is stopped last, so it stays reachable while the tunnel and the screens shut
        // down.
        server.stop();
    }

    /** A paid account with the given line chosen, tour already seen. */
    private MainActivity paidMain(String line) {
        // The account "test" is the one logInToMain signs in with, as the expected profile
        // usernames show.
        server.setPaid("test", true);
        SettingsPrefs.setSelectLineName(line);
        SettingsPrefs.setFirstLogin(true);
        SettingsPrefs.setFirstLoginVersion("1.0");
        return driver.logInToMain();
    }

    private static String status(Activity main) {
        // Every wait on connection state reads this status view, and the tests match its text by
        // exact value or by its connected prefix.
        return ((TextView) main.findViewById(R.id.mainyesnoconnect)).getText().toString();
    }

    /** Answers the VPN permission request as the user's OK (the OS then remembers it) and waits for the connection. */
    private void grantAndWait(MainActivity main) {
        // The permission request is looked for only after the engine reports active, so by then
        // the connect flow has already asked for it.
        assertTrue(driver.runUntil(VpnStatus::isVPNActive, 20000));
        ShadowActivity.IntentForResult request = permissionRequest(main);
        // No request is pending when an earlier grant made prepare return null, and then the
        // connection goes ahead without an answer.
        if (request != null) {
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
            ShadowVpnService.setPrepareResult(null);
        }
        assertTrue(driver.runUntil(() -> status(main).startsWith("已连接"), 20000));
    }

    /**
     * Returns the first pending started-for-result intent whose code is 70 and discards the ones
     * before it. It returns null once the queue is empty.
     */
    private static ShadowActivity.IntentForResult permissionRequest(Activity main) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(main).getNextStartedActivityForResult();
        } while (request != null && (request.requestCode & 0xffff) != 70);
        return request;
    }

    private void connect(MainActivity main) {
        main.findViewById(R.id.maincpv).performClick();
        grantAndWait(main);
    }

    private void disconnect(MainActivity main) {
        main.findViewById(R.id.maincpv).performClick();
        // Both conditions are needed: the engine can go inactive before the screen updates its
        // text.
        assertTrue(driver.runUntil(() -> !VpnStatus.isVPNActive() && status(main).equals("已断开"), 20000));
    }

    private boolean shows(Activity activity, String text) {
        return AppDriver.texts(activity).contains(text);
    }

    private static Class<?> started(Activity activity) throws ClassNotFoundException {
        // Takes the next started intent off the queue, so each call checks one launch in order. It
        // throws a NullPointerException if no launch is queued.
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static ViewPager pager(Activity main) {
        return main.findViewById(R.id.mainviewpager);
    }

    /**
     * Without paying, a click on the ring opens a dialog instead of starting the engine. Its
     * positive button moves the pager to page 1, the same page nav_buy selects in the drawer test.
     */
    @Test
    public void unpaidAccountIsOfferedRechargeInsteadOfConnecting() {
        SettingsPrefs.setSelectLineName("gd-gz-dx-01");
        MainActivity main = driver.logInToMain();
        main.findViewById(R.id.maincpv).performClick();
        assertTrue(shows(main, "您的帐户无剩余时间,请充值后使用."));
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.run(500);
        assertEquals(1, pager(main).getCurrentItem());
        assertNull(ProfileManager.connectedProfile);
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void connectBuildsProfileShowsSessionAndSavesHistory() {
        // Proto setting 1 yields "tcp-client" in the profile below.
        SettingsPrefs.setProto(1);
        MainActivity main = paidMain("gd-sz-dx-02");
        assertTrue(shows(main, "广东电信02 -> gd-sz-dx-02"));
        connect(main);
        VpnProfile profile = ProfileManager.connectedProfile;
        assertEquals(Arrays.asList("tcp-client", "127.0.0.2", "1194", "广东电信02->gd-sz-dx-02", "radiusyun03\\test", "test123"),
                Arrays.asList(profile.proto, profile.remoteHost, profile.remotePort, profile.mName, profile.mUsername, profile.mPassword));
        // The session fields fill in asynchronously after connecting, so they are polled together
        // instead of read once.
        assertTrue(driver.runUntil(() -> shows(main, "远程IP: 127.0.0.1") && status(main).matches("已连接 \\d+秒")
                && AppDriver.texts(main).stream().anyMatch(t -> t.startsWith("下载: ")), 20000));
        assertTrue(shows(main, "本地IP: 127.0.0.1"));
        // The connected line is saved as the newest entry of the history list.
        assertEquals("gd-sz-dx-02", new DatabaseHelper(main).getMyLasts().get(0).getLineId());
        main.findViewById(R.id.mainchooselinelayout).performClick();
        // Choosing a line is refused while connected, so the selected line can't change under a
        // live session.
        assertEquals("请先断开连接后再选择线路", ShadowToast.getTextOfLatestToast());

        disconnect(main);
        // The 3 s wait gives any late stop report time to arrive. This line sends none, unlike the
        // lt-03 line in the next test.
        driver.run(3000);
        assertFalse(requests.contains("/stopcheck"));
    }

    @Test
    public void refusedPermissionTimesOutAfterSixteenSeconds() {
        MainActivity main = paidMain("gd-gz-dx-01");
        main.findViewById(R.id.maincpv).performClick();
        assertTrue(driver.runUntil(VpnStatus::isVPNActive, 20000));
        shadowOf(main).receiveResult(permissionRequest(main).intent, Activity.RESULT_CANCELED, null);
        assertTrue(driver.runUntil(() -> status(main).equals("无法连接,请更换其它线路或稍后再试"), 25000));
        // The extra 1.5 s lets the teardown after the timeout finish before the engine state and
        // profile are checked.
        driver.run(1500);
        assertFalse(VpnStatus.isVPNActive());
        assertNull(ProfileManager.connectedProfile);
    }

    @Test
    public void loginModeOneLineTakesCredentialsFromIpCheckAndReportsStatusAndStop() {
        MainActivity main = paidMain("gd-sz-lt-03");
        connect(main);
        VpnProfile profile = ProfileManager.connectedProfile;
        assertEquals("udp", profile.proto);
        // Username and password are filled in only after the IP check answers, so the password is
        // polled.
        assertTrue(driver.runUntil(() -> "test123".equals(profile.mPassword), 10000));
        assertEquals("test", profile.mUsername);
        // Once connected, this line sends periodic status reports, which the cookie hook records.
        assertTrue(driver.runUntil(() -> requests.contains("/statuscheck"), 15000));
        assertTrue(status(main).startsWith("已连接"));

        disconnect(main);
        assertTrue(driver.runUntil(() -> requests.contains("/stopcheck"), 10000));
    }

    @Test
    public void ipCheckRefusalsShowTheirMessages() {
        // Each refusal from the IP check shows its own toast and leaves the profile's username
        // unset, while the tunnel itself still comes up.
        MainActivity main = paidMain("hk-kl-02");
        server.setIpCheckOverLimit(true);
        connect(main);
        assertTrue(driver.runUntil(() -> "您的帐户已经超出连接终数，请断开以前连接或稍后再试"
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertNull(ProfileManager.connectedProfile.mUsername);
        disconnect(main);

        server.setIpCheckOverLimit(false);
        // Marking the account unpaid after login reaches the IP check's answer, not the local paid
        // check made before connecting.
        server.setPaid("test", false);
        connect(main);
        assertTrue(driver.runUntil(() -> "您的帐户已经过期，请充值后再试".equals(ShadowToast.getTextOfLatestToast()), 10000));
        disconnect(main);
    }

    @Test
    public void keywordLineConnectsToAServerMatchingAllKeywords() {
        MainActivity main = paidMain("gd-dx-auto");
        // "gd|dx" matches gd-gz-dx-01 (127.0.0.1, type 1) and gd-sz-dx-02 (127.0.0.2, type 3), not gd-sz-lt-03
        Map<String, String> users = Map.of("127.0.0.1", "test", "127.0.0.2", "radiusyun03\\test");
        Set<String> seen = new HashSet<>();
        // Each connect picks one matching server. The loop ends once both hosts have appeared, or
        // after 12 connects, so one unlucky run can't hang it.
        for (int i = 0; i < 12 && seen.size() < 2; i++) {
            connect(main);
            VpnProfile profile = ProfileManager.connectedProfile;
            assertEquals("广东电信智能->gd-dx-auto", profile.mName);
            // The host is the failure message, so a mismatch names the server whose username was
            // wrong.
            assertEquals(profile.remoteHost, users.get(profile.remoteHost), profile.mUsername);
            seen.add(profile.remoteHost);
            disconnect(main);
        }
        assertEquals(users.keySet(), seen);
    }

    @Test
    public void keywordLineMatchingNoLineConnectsToItsOwnServer() {
        // The list starts with two header lines and a config line. The 12th field holds the
        // keywords, and it is empty for plain lines. "sc|dx" needs both keywords, and gd-gz-dx-01
        // lacks "sc", so no listed line matches and the keyword line's own host is used.
        server.setLineList("h1\nh2\nstartconfig,udp,proto udp\n"
                + "广东电信01,中国,1,广东,广州,gd-gz-dx-01,1,127.0.0.1,1194,空闲,1,,1,0,udp\n"
                + "四川智能,中国,2,四川,成都,sc-auto,2,127.0.0.13,1194,空闲,2,sc|dx,1,0,udp\n");
        MainActivity main = paidMain("sc-auto");
        connect(main);
        assertEquals(Arrays.asList("127.0.0.13", "四川智能->sc-auto"),
                Arrays.asList(ProfileManager.connectedProfile.remoteHost, ProfileManager.connectedProfile.mName));
        disconnect(main);
    }

    @Test
    public void droppedConnectionFollowsTheDropAction() {
        // stay off: the status check answers "4"
        SettingsPrefs.setDisconnectDo(1);
        MainActivity main = paidMain("gd-sz-lt-03");
        connect(main);
        // From here the status check refuses the session, and with drop action 1 the screen ends
        // up disconnected.
        server.setStatusReject(true);
        assertTrue(driver.runUntil(() -> !VpnStatus.isVPNActive() && status(main).equals("已断开"), 20000));
        // With drop action 1, no reconnect happens, so the engine must stay down for the full 8 s.
        assertFalse(driver.runUntil(VpnStatus::isVPNActive, 8000));

        // stay off and Wi-Fi off: the engine reports the tunnel lost
        server.setStatusReject(false);
        SettingsPrefs.setDisconnectDo(2);
        connect(main);
        // A lost server reply is reported straight to the engine status, the same way the engine
        // itself reports it.
        VpnStatus.updateStateString("RECONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        assertTrue(driver.runUntil(() -> "已经关闭WiFi网络设备".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Drop action 2 also turns Wi-Fi off, which Robolectric's WifiManager records.
        assertFalse(((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        assertFalse(VpnStatus.isVPNActive());

        // reconnect, the first retry after 6 s
        SettingsPrefs.setDisconnectDo(0);
        connect(main);
        VpnProfile lost = ProfileManager.connectedProfile;
        // With drop action 0, a lost network leads to a new connect with a fresh profile object,
        // which is why the old one is kept to compare.
        VpnStatus.updateStateString("RECONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_NONETWORK);
        long dropped = System.currentTimeMillis();
        assertTrue(driver.runUntil(() -> !status(main).startsWith("已连接"), 5000));
        assertTrue(driver.runUntil(() -> ProfileManager.connectedProfile != null && ProfileManager.connectedProfile != lost
                && status(main).startsWith("已连接"), 25000));
        // The retry is due 6 s after the drop. A floor of 5.5 s allows for the time between the
        // simulated drop and the clock read.
        assertTrue(System.currentTimeMillis() - dropped >= 5500);
        disconnect(main);
    }

    @Test
    public void timedReconnectRestartsTheLineAfterTheInterval() {
        SettingsPrefs.setOneLineAuto(true);
        SettingsPrefs.setOneLineTime(3);
        MainActivity main = paidMain("gd-gz-dx-01");
        connect(main);
        VpnProfile first = ProfileManager.connectedProfile;
        assertTrue(driver.runUntil(() -> ProfileManager.connectedProfile != null && ProfileManager.connectedProfile != first
                && status(main).startsWith("已连接"), 30000));
        assertEquals("127.0.0.1", ProfileManager.connectedProfile.remoteHost);
        disconnect(main);
    }

    @Test
    public void autoSwitchConnectsTheNextLineOfMyLines() {
        // Two saved "my lines" form the auto-switch set, and with no selected line the screen
        // shows the first of them.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).saveMyLines(Arrays.asList(
                "广东电信01,中国,1,广东,广州,gd-gz-dx-01,1,127.0.0.1,1194,空闲,1,,1,0,udp",
                "浙江电信01,中国,4,浙江,杭州,zj-hz-dx-01,4,127.0.0.4,1194,高,1,,4,0,udp"));
        SettingsPrefs.setManyLineAuto(true);
        SettingsPrefs.setManyLineTime(3);
        SettingsPrefs.setManyLineLoopMode(0);
        MainActivity main = paidMain(null);
        assertTrue(shows(main, "广东电信01 -> gd-gz-dx-01"));
        connect(main);
        assertEquals("127.0.0.1", ProfileManager.connectedProfile.remoteHost);
        assertTrue(driver.runUntil(() -> shows(main, "浙江电信01 -> zj-hz-dx-01") && status(main).startsWith("已连接"), 30000));
        assertEquals("127.0.0.4", ProfileManager.connectedProfile.remoteHost);
        assertEquals("radiusyun04\\test", ProfileManager.connectedProfile.mUsername);
        disconnect(main);
    }

    @Test
    public void autoSwitchSetEmptiedWhileConnectedKeepsTheSessionLine() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.saveMyLines(Arrays.asList("广东电信01,中国,1,广东,广州,gd-gz-dx-01,1,127.0.0.1,1194,空闲,1,,1,0,udp"));
        SettingsPrefs.setManyLineAuto(true);
        SettingsPrefs.setManyLineTime(3);
        SettingsPrefs.setManyLineLoopMode(1);
        MainActivity main = paidMain(null);
        connect(main);
        VpnProfile first = ProfileManager.connectedProfile;
        // the user empties the auto-switch set and comes back to the main screen
        db.removeMyLine(db.getMyLines().get(0));
        // Pause and resume stand in for leaving and returning to the screen, which makes the
        // activity re-read the now empty set.
        driver.controllerOf(main).pause().resume();
        assertTrue(status(main).startsWith("已连接"));
        assertTrue(driver.runUntil(() -> ProfileManager.connectedProfile != null && ProfileManager.connectedProfile != first
                && status(main).startsWith("已连接"), 30000));
        assertEquals("127.0.0.1", ProfileManager.connectedProfile.remoteHost);
        disconnect(main);
    }

    @Test
    public void leavingTheScreenWhileConnectingNeitherEndsTheAppNorStopsTheSessionLater() {
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = paidMain("gd-gz-dx-01");
        main.findViewById(R.id.maincpv).performClick();
        driver.closeAll(); // e.g. a logout while the ring still turns
        MainActivity again = driver.launch(MainActivity.class);
        assertTrue(driver.runUntil(() -> status(again).startsWith("已连接 "), 10000));
        VpnProfile session = ProfileManager.connectedProfile;
        // 17 s passes the first screen's 16 s connect limit. A stale timeout from the closed
        // screen would replace or stop the session found by the new screen.
        driver.run(17000); // past the 16 s limit of the first screen's connect
        assertSame(session, ProfileManager.connectedProfile);
        assertTrue(driver.crashes.toString(), driver.crashes.isEmpty());
        disconnect(again);
    }

    @Test
    public void leavingTheScreenWhileConnectedOrWaitingToReconnectDoesNotEndTheApp() {
        SettingsPrefs.setDisconnectDo(0);
        MainActivity main = paidMain("gd-gz-dx-01");
        connect(main);
        driver.closeAll(); // the tunnel stays up: the online timer and the public IP query run on
        driver.run(5000);
        assertTrue(driver.crashes.toString(), driver.crashes.isEmpty());

        MainActivity again = driver.launch(MainActivity.class);
        disconnect(again);
        connect(again);
        VpnStatus.updateStateString("RECONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_NONETWORK);
        assertTrue(driver.runUntil(() -> !status(again).startsWith("已连接"), 5000));
        // After 2.5 s the drop has been handled and the retry is pending. The screens then close,
        // and 8 s covers the moment the retry was due.
        driver.run(2500); // the drop is handled: a retry is due 6 s later
        driver.closeAll();
        driver.run(8000);
        assertTrue(driver.crashes.toString(), driver.crashes.isEmpty());
        // The retry scheduled before the screens closed doesn't bring the engine back.
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void autoConnectAtStartThenHidesTheApp() {
        SettingsPrefs.setAutoConnectLast(true);
        SettingsPrefs.setHideMain(true);
        MainActivity main = paidMain("gd-gz-dx-01");
        grantAndWait(main);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        disconnect(main);
    }

    @Test
    public void lineRowTopNoticeAndNoLinePrompt() throws Exception {
        MainActivity main = driver.logInToMain();
        assertTrue(shows(main, "未选择线路"));
        main.findViewById(R.id.maincpv).performClick();
        assertEquals("请先选择线路再连接", ShadowToast.getTextOfLatestToast());
        MainActivity auto = driver.launch(MainActivity.class, new Intent(main, MainActivity.class)
                .putExtra("autoConnection", true));
        assertEquals("未连接", status(auto));
        assertNull(ProfileManager.connectedProfile);
        // Earlier launches stay queued, so the queue is cleared before checking which screen the
        // line row opens.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.currentchooseline).performClick();
        assertEquals(LineActivity.class, started(main));
        SettingsPrefs.setOneLineAuto(true);
        // With timed reconnect on, the line row opens the settings screen on page 1 instead of the
        // line list.
        main.findViewById(R.id.currentchooseline).performClick();
        Intent timed = shadowOf(main).getNextStartedActivity();
        assertEquals(SetActivity.class.getName(), timed.getComponent().getClassName());
        assertEquals(1, timed.getIntExtra("setpage", 0));

        WebView notice = main.findViewById(R.id.webViewgg);
        assertEquals("http://" + server.domain() + "/maintop.html", shadowOf(notice).getLastLoadedUrl());
        // an image of the notice that fails to load leaves the notice shown
        shadowOf(notice).getWebViewClient().onReceivedError(notice,
                MineAndWebTest.request("http://" + server.domain() + "/logo.png", false), MineAndWebTest.refused());
        assertEquals("http://" + server.domain() + "/maintop.html", shadowOf(notice).getLastLoadedUrl());
        main.findViewById(R.id.closeggimg).performClick();
        assertEquals(View.GONE, notice.getVisibility());
    }

    @Test
    public void realNameFlagsAskForRealNameBeforeConnecting() throws Exception {
        paidMain("gd-gz-dx-01");
        AppController controller = (AppController) RuntimeEnvironment.getApplication();
        // With both real-name flags at "1", the ring opens a dialog whose positive button leads to
        // the user info screen, and no profile is made.
        controller.setRealNameFlag("1");
        controller.setRealNameCheck("1");
        MainActivity main = driver.launch(MainActivity.class);
        main.findViewById(R.id.maincpv).performClick();
        assertTrue(shows(main, "根据相关法律法规，需要实名后才能使用."));
        ((AlertDialog) AppDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the launch posted by the dialog button before the started
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyuserinfoActivity.class, started(main));
        assertNull(ProfileManager.connectedProfile);
    }

    @Test
    public void drawerItemsOpenTheirPagesAndScreens() throws Exception {
        MainActivity main = driver.logInToMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        shadowOf(main).clearNextStartedActivities();
        // nav_buy, nav_help and nav_home select pages 1, 2 and 0. That matches (i + 1) % 3 for i =
        // 0, 1, 2.
        int[] pages = {R.id.nav_buy, R.id.nav_help, R.id.nav_home};
        for (int i = 0; i < pages.length; i++) {
            drawer.openDrawer(nav, false);
            nav.getMenu().performIdentifierAction(pages[i], 0);
            // 40 frames of 25 ms each advance one second of simulated time, enough for the close
            // animation to finish.
            for (int frame = 0; frame < 40; frame++) {
                // the drawer's close animation advances on each drawing pass
                drawer.computeScroll();
                driver.run(25);
            }
            // The drawer must both move the pager and close itself before the next item is opened.
            assertEquals((i + 1) % 3, pager(main).getCurrentItem());
            assertFalse(drawer.isDrawerOpen(nav));
        }
        int[] items = {R.id.nav_set, R.id.nav_userinfo, R.id.nav_userpass, R.id.nav_mobile, R.id.nav_reckoninfo,
                R.id.nav_about};
        Class<?>[] screens = {SetActivity.class, MyuserinfoActivity.class, MypassinfoActivity.class,
                MymobileActivity.class, BuylogActivity.class, AboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            // These items start screens without closing the drawer first, so the loop skips the
            // animation steps used for the pages.
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i], started(main));
        }
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("KSIP: http://" + server.domain() + "/app.apk",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        Intent logout = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), logout.getComponent().getClassName());
        // The flag mask checks that logout clears the task stack, so back can't return to the main
        // screen.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, logout.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertFalse(((AppController) main.getApplication()).getLoggedIn());
    }

    @Test
    public void bottomNavigationPagerAndPageExtraStayInStep() {
        MainActivity main = driver.logInToMain();
        BottomNavigationView bottom = main.findViewById(R.id.bnv1);
        // The fourth bottom item selects page 3, and moving the pager by hand must move the
        // checked item with it.
        bottom.findViewById(R.id.bnv_item4).performClick();
        driver.run(300);
        assertEquals(3, pager(main).getCurrentItem());
        pager(main).setCurrentItem(2);
        driver.run(300);
        assertTrue(bottom.getMenu().getItem(2).isChecked());
        assertFalse(bottom.getMenu().getItem(3).isChecked());

        MainActivity helpPage = driver.launch(MainActivity.class,
                new Intent(main, MainActivity.class).putExtra("page", 1));
        assertEquals(1, pager(helpPage).getCurrentItem());
        assertTrue(((BottomNavigationView) helpPage.findViewById(R.id.bnv1)).getMenu().getItem(1).isChecked());
    }

    @Test
    public void tourShowsFourStepsOncePerVersion() {
        MainActivity main = driver.logInToMain();
        String[] steps = {"点击左上角打开菜单，右上角进入设置", "点击这里选择线路", "点击圆环连接或断开VPN", "这里显示连接状态"};
        // The tour draws its overlay as the last child of the decor view, and a click on it moves
        // to the next step.
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (String step : steps) {
            assertTrue(step, shows(main, step));
            decor.getChildAt(decor.getChildCount() - 1).performClick();
            driver.run(200);
            assertFalse(shows(main, step));
        }
        // After the fourth step, the prompt to tap anywhere to continue is gone as well.
        assertFalse(shows(main, "点击任意处继续"));

        MainActivity again = driver.launch(MainActivity.class);
        driver.run(300);
        assertFalse(shows(again, steps[0]));
        // Changing the stored tour version makes the tour show again on the next launch.
        SettingsPrefs.setFirstLoginVersion("0.9");
        MainActivity updated = driver.launch(MainActivity.class);
        driver.run(300);
        assertTrue(shows(updated, steps[0]));
    }

    @Test
    public void backKeyGoesBackInWebPagesThenLeavesOnTheSecondPress() {
        MainActivity main = driver.logInToMain();
        pager(main).setCurrentItem(2);
        WebView help = main.findViewById(R.id.webView5);
        assertTrue(driver.runUntil(() -> ("http://" + server.domain() + "/help.html").equals(help.getUrl()), 10000));
        help.loadUrl("http://" + server.domain() + "/about.html");
        // The shadow WebView doesn't keep real history, so going back is enabled by hand.
        shadowOf(help).setCanGoBack(true);
        // On a web page that can go back, the back key goes back in that page and shows no exit
        // toast.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(help).getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());

        pager(main).setCurrentItem(0);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // On page 0, the first press only shows the toast, and a second press is needed to leave.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        SecurityManager previous = System.getSecurityManager();
        // This manager allows every permission check but turns System.exit into an exception
        // carrying the status. That lets the test see the exit code without the JVM ending. The
        // previous manager comes back in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals("exit 0", exit);
    }
}
