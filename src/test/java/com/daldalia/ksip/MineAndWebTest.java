/*
 * Robolectric tests drive the signed-in main screen's account tab, the buy and help web tabs, and
 * the standalone web pages against a BackendServer that is started before each test. Each test
 * logs in through the shared AppDriver, switches tabs by clicking a bottom-navigation item, then
 * finds a list row by its visible title and clicks it. The tests then assert on dialogs, toasts,
 * recorded intents and WebView shadow state. Server settings such as paid status, version, forced
 * update and a down main node are changed just before the action whose result they should shape.
 * Tear-down closes the driver's activities while the server is still up, and only then stops the
 * server.
 */
package com.daldalia.ksip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.ksip.activity.AboutActivity;
import com.daldalia.ksip.activity.Agreement2Activity;
import com.daldalia.ksip.activity.AgreementActivity;
import com.daldalia.ksip.activity.BuylogActivity;
import com.daldalia.ksip.activity.LoginActivity;
import com.daldalia.ksip.activity.MainActivity;
import com.daldalia.ksip.activity.MymobileActivity;
import com.daldalia.ksip.activity.MypassinfoActivity;
import com.daldalia.ksip.activity.MyuserinfoActivity;
import com.daldalia.ksip.activity.SetActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MineAndWebTest {

    /**
     * Assigned anew in startServer. Tests change its state mid-test (paid status, version, forced
     * update, down node), and one test stops it early so that a request cannot reach it.
     */
    private BackendServer server;
    /**
     * Its crashes, intents, started controllers and top activity are what the assertions read.
     * closeAll is called in tear-down before the server stops.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void stopServer() {
        // Activities are closed first, while their server can still answer, and the server is
        // stopped after that.
        driver.closeAll();
        server.stop();
    }

    /**
     * Clicks the fourth bottom-navigation item and returns that tab's list. The 200 ms run gives
     * the tab switch and list filling time to happen before callers read rows.
     */
    private ListView mineTab(MainActivity main) {
        main.findViewById(R.id.bnv_item4).performClick();
        driver.run(200);
        return main.findViewById(R.id.mylist);
    }

    /**
     * Matches a row by the text of its title view rather than by position, then clicks it, passing
     * the index as both position and id. If no row has that title it throws an AssertionError
     * naming it, e.g. a missing row "x" fails with "no row x".
     */
    private void clickRow(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            // Each row view is built through the adapter with no recycled view, so rows that are
            // not laid out can still be matched, and no reused row carries another position's
            // text.
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.textView5)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void mineHeaderShowsAccountRefreshedOnResume() {
        MainActivity main = driver.logInToMain();
        ListView list = mineTab(main);
        TextView header = main.findViewById(R.id.muserinfo);
        assertEquals("用户: test\n剩余时间: 0天", header.getText().toString());

        server.setPaid("test", true);
        driver.controllerOf(main).pause().resume();
        assertTrue(driver.runUntil(() -> header.getText().toString().equals("用户: test\n剩余时间: 30天"), 20000));

        ((AppController) main.getApplicationContext()).setPassword("wrong");
        driver.controllerOf(main).pause().resume();
        assertTrue(driver.runUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    @Test
    public void leavingWhileTheAccountOrUpdateRequestRunsDoesNotEndTheApp() throws Exception {
        for (String path : new String[] {"/login", "/config"}) {
            MainActivity main = driver.logInToMain();
            CountDownLatch sent = new CountDownLatch(1);
            CountDownLatch left = new CountDownLatch(1);
            // Installing a default CookieHandler lets the test stall one request path inside
            // get(). sent tells the test the request has started, and get() then waits up to 10 s
            // on left. Every other path returns no cookies at once.
            CookieHandler.setDefault(new CookieHandler() { // holds the request until the screen is gone
                @Override
                public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
                    if (uri.getPath().equals(path)) {
                        sent.countDown();
                        try {
                            left.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so the interruption is not lost after
                            // the early return.
                            Thread.currentThread().interrupt();
                        }
                    }
                    return Collections.emptyMap();
                }

                @Override
                public void put(URI uri, Map<String, List<String>> headers) {
                }
            });
            try {
                ListView list = mineTab(main);
                if (path.equals("/config")) {
                    clickRow(list, "更新检测");
                }
                assertTrue(path, sent.await(10, TimeUnit.SECONDS));
                // Pause, stop and destroy all run while the request is still held, so its reply
                // can only arrive after the screen is gone.
                driver.controllerOf(main).pause().stop().destroy();
                left.countDown();
                // Gives the released request 2 s to complete and deliver its result to the
                // destroyed screen, which is where a crash would show up.
                driver.run(2000);
            } finally {
                // Clearing the default in finally stops a blocking handler from holding requests
                // in the next pass or a later test, even when an assertion above fails.
                CookieHandler.setDefault(null);
            }
        }
        // A crash recorded in either pass fails the test, and the list of crashes is the failure
        // message.
        assertTrue(driver.crashes.toString(), driver.crashes.isEmpty());
    }

    @Test
    public void mineRowsOpenTheirScreens() {
        MainActivity main = driver.logInToMain();
        ListView list = mineTab(main);
        String[] rows = {"我的信息", "修改密码", "手机绑定", "充值记录", "关于我们", "软件设置"};
        Class<?>[] screens = {MyuserinfoActivity.class, MypassinfoActivity.class, MymobileActivity.class,
                BuylogActivity.class, AboutActivity.class, SetActivity.class};
        for (int i = 0; i < rows.length; i++) {
            clickRow(list, rows[i]);
            Class<?> screen = screens[i];
            assertTrue(rows[i], driver.runUntil(() -> driver.top().getClass() == screen, 5000));
            driver.top().finish();
        }
        // This row opens no screen; it moves the main view pager to page 1 instead.
        clickRow(list, "充值续费");
        assertEquals(1, ((ViewPager) main.findViewById(R.id.mainviewpager)).getCurrentItem());
    }

    @Test
    public void updateCheckSaysLatestOrFailsWithoutVersion() {
        MainActivity main = driver.logInToMain();
        ListView list = mineTab(main);
        clickRow(list, "更新检测");
        assertTrue(driver.runUntil(() -> AppDriver.dialog() != null, 20000));
        assertTrue(AppDriver.texts(main).contains("最新版: 1.0"));
        assertTrue(AppDriver.texts(main).contains("当前版本: 1.0 已经是最新版本"));
        assertTrue(AppDriver.texts(main).contains("关闭"));
        AppDriver.dialog().dismiss();

        ((AppController) main.getApplicationContext()).setLatestVersion("");
        server.stop();
        clickRow(list, "更新检测");
        assertTrue(driver.runUntil(() -> "软件出错，请联系客服人员".equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    /** Checks for an update, takes "update now" and answers the storage permission request; gives the progress dialog. */
    private ProgressDialog updateNow(MainActivity main, ListView list, int permission) {
        clickRow(list, "更新检测");
        assertTrue(driver.runUntil(() -> AppDriver.dialog() instanceof AlertDialog, 20000));
        AlertDialog offer = (AlertDialog) AppDriver.dialog();
        assertTrue(AppDriver.texts(main).contains("当前版本: 1.0 是否现在更新?"));
        assertEquals("下次再说", offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button is the update-now choice. 200 ms later the top dialog must be a
        // ProgressDialog, which the callers keep to check it later.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.run(200);
        ProgressDialog progress = (ProgressDialog) AppDriver.dialog();
        assertNotNull(progress);

        // The permission answer is delivered by calling onRequestPermissionsResult directly. On a
        // grant, the application shadow is also given the permission so that any later permission
        // check passes.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {permission});
        return progress;
    }

    @Test
    public void refusedStoragePermissionClosesTheDownloadDialog() {
        MainActivity main = driver.logInToMain();
        server.setVersion("2.0");
        ProgressDialog progress = updateNow(main, mineTab(main), PackageManager.PERMISSION_DENIED);
        assertEquals("没有权限去下载内容", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
    }

    @Test
    public void updateNowAsksStorageDownloadsAndHandsApkToInstaller() {
        MainActivity main = driver.logInToMain();
        server.setVersion("2.0");
        ProgressDialog progress = updateNow(main, mineTab(main), PackageManager.PERMISSION_GRANTED);
        // installing from this app is not allowed yet: its settings page opens first
        assertTrue(driver.runUntil(() -> driver.intents.stream().anyMatch(
                i -> Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())), 20000));
        driver.run(500);
        assertEquals(null, installer());
        assertTrue(progress.isShowing());
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        driver.controllerOf(main).pause().resume();
        assertFalse(progress.isShowing());
        driver.run(100);
        Intent install = installer();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.daldalia.ksip.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String name = install.getData().getLastPathSegment();
        File apk = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        // The downloaded file is 64 × 1024 = 65536 bytes. Progress and max both read 64, which
        // matches one progress unit per 1024 bytes.
        assertEquals(64 * 1024, apk.length());
        assertEquals(64, progress.getProgress());
        assertEquals(64, progress.getMax());
    }

    /**
     * Returns the first recorded VIEW intent whose data has the content scheme, or null. The
     * settings intent and chooser intents do not match.
     */
    private Intent installer() {
        for (Intent intent : driver.intents) {
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                    && "content".equals(intent.getData().getScheme())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void shareOffersChooserWithDownloadAddress() {
        MainActivity main = driver.logInToMain();
        clickRow(mineTab(main), "分享软件");
        driver.run(100);
        Intent chooser = driver.intents.get(driver.intents.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享: KSIP", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("KSIP: http://" + server.domain() + "/app.apk", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void logoutReturnsToLoginClearingTheTask() {
        MainActivity main = driver.logInToMain();
        clickRow(mineTab(main), "退出登录");
        assertTrue(driver.runUntil(() -> driver.top() instanceof LoginActivity, 5000));
        int flags = driver.top().getIntent().getFlags();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                flags & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertFalse(((AppController) main.getApplicationContext()).getLoggedIn());
    }

    @Test
    public void buyTabLoadsSignedPageAndLeavingRefreshesMainAccountLine() {
        MainActivity main = driver.logInToMain();
        main.findViewById(R.id.bnv_item2).performClick();
        driver.run(200);
        WebView web = main.findViewById(R.id.webView2);
        assertEquals("http://" + server.domain() + "/buy.html?UserName=test&secstr=359631",
                shadowOf(web).getLastLoadedUrl());
        assertTrue(AppDriver.texts(main).contains("正在加载，请稍后…"));
        String buy = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageFinished(web, buy);
        assertEquals(null, AppDriver.dialog());
        web.loadUrl("http://" + server.domain() + "/other.html");
        driver.controllerOf(main).pause().resume();
        // Same address as the first load, so resume reloads the buy page rather than keeping
        // other.html.
        assertEquals(buy, shadowOf(web).getLastLoadedUrl());

        server.setPaid("test", true);
        main.findViewById(R.id.bnv_item1).performClick();
        TextView account = main.findViewById(R.id.usernameinfo);
        assertTrue(driver.runUntil(() -> account.getText().toString().equals("用户: test  剩余时间: 30天"), 20000));
    }

    @Test
    public void helpTabLoadsHelpPage() {
        MainActivity main = driver.logInToMain();
        main.findViewById(R.id.bnv_item3).performClick();
        driver.run(200);
        WebView web = main.findViewById(R.id.webView5);
        assertEquals("http://" + server.domain() + "/help.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(AppDriver.texts(main).contains("正在加载，请稍后…"));
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(null, AppDriver.dialog());
    }

    @Test
    public void accountPagesLoadWithRingAndCloseWithBack() {
        AppController app = (AppController) driver.launch(AgreementActivity.class).getApplicationContext();
        checkPage(driver.top(), R.id.preferenceToolbaragreenment, "KSIP 用户协议", "/agreement.html");
        assertEquals("127.0.0.1:18080", app.getWebDomainName());
        app.setWebDomainName(null);
        checkPage(driver.launch(Agreement2Activity.class), R.id.preferenceToolbaragreenment, "KSIP 隐私政策",
                "/agreement2.html");
        app.setWebDomainName(null);
        checkPage(driver.launch(AboutActivity.class), R.id.preferenceToolbarabout, "KSIP 关于我们", "/about.html");

        ListView list = mineTab(driver.logInToMain());
        String[][] pages = {{"关于我们", "KSIP 关于我们", "/about.html"},
                {"充值记录", "KSIP 充值记录", "/buylog.html?UserName=test&secstr=359631"},
                {"我的信息", "KSIP 我的信息", "/userinfo.html?UserName=test&secstr=359631"}};
        for (String[] page : pages) {
            clickRow(list, page[0]);
            driver.run(100);
            // The about screen has its own toolbar id, while the purchase record and user info
            // pages share toolbarr.
            checkPage(driver.top(), page[0].equals("关于我们") ? R.id.preferenceToolbarabout : R.id.toolbarr, page[1],
                    page[2]);
        }
    }

    /**
     * Checks the toolbar title and the loaded address. It treats the second child of the WebView's
     * parent as the loading ring, which must show at 10% progress and hide at 100%. It then clicks
     * every ImageButton in the toolbar and expects the page to be finishing.
     */
    private void checkPage(Activity page, int toolbarId, String title, String path) {
        Toolbar toolbar = page.findViewById(toolbarId);
        assertEquals(title, toolbar.getTitle().toString());
        WebView web = webView(page.getWindow().getDecorView());
        assertEquals("http://" + server.domain() + path, shadowOf(web).getLastLoadedUrl());
        View ring = ((ViewGroup) web.getParent()).getChildAt(1);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 10);
        assertEquals(View.VISIBLE, ring.getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, ring.getVisibility());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(page.getClass().getSimpleName(), page.isFinishing());
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree has
     * none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView web = webView(((ViewGroup) view).getChildAt(i));
                if (web != null) {
                    return web;
                }
            }
        }
        return null;
    }

    @Test
    public void linksKeepRefererChainAndLoadErrorsShowMessage() {
        MainActivity main = driver.logInToMain();
        main.findViewById(R.id.bnv_item2).performClick();
        driver.run(100);
        checkLinks(main.findViewById(R.id.webView2));
        main.findViewById(R.id.bnv_item3).performClick();
        driver.run(100);
        checkLinks(main.findViewById(R.id.webView5));
        ListView list = mineTab(main);
        for (String row : new String[] {"关于我们", "充值记录", "我的信息"}) {
            clickRow(list, row);
            driver.run(100);
            checkLinks(webView(driver.top().getWindow().getDecorView()));
        }
        checkLinks(webView(driver.launch(AgreementActivity.class).getWindow().getDecorView()));
        checkLinks(webView(driver.launch(Agreement2Activity.class).getWindow().getDecorView()));
    }

    /**
     * An http link is loaded in place, and its Referer is the domain root because there was no
     * previous page. tel: links leave the view as a VIEW intent. A failed sub-resource changes
     * nothing, while a failed main-frame load blanks the page and toasts the network error.
     */
    private void checkLinks(WebView web) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        String first = "http://" + server.domain() + "/a.html";
        assertTrue(client.shouldOverrideUrlLoading(web, first));
        assertEquals(first, shadowOf(web).getLastLoadedUrl());
        assertEquals("http://" + server.domain() + "/", shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        // The next link's Referer is the first link's address, so each load carries the previous
        // page as its referrer.
        client.shouldOverrideUrlLoading(web, "https://example.org/b.html");
        assertEquals(first, shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));

        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        driver.run(50);
        Intent view = driver.intents.get(driver.intents.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:10086", view.getDataString());

        // The toast is reset so the null check below proves the sub-resource error showed nothing.
        ShadowToast.reset();
        client.onReceivedError(web, request(first.replace("a.html", "logo.png"), false), refused());
        // The last loaded address is still the https link, so the failed image (not main frame)
        // did not reload or blank the page.
        assertEquals("https://example.org/b.html", shadowOf(web).getLastLoadedUrl());
        assertNull(ShadowToast.getTextOfLatestToast());
        client.onReceivedError(web, request(first, true), refused());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        assertEquals("网络异常，请稍后再试", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /**
     * Minimal request in which only the address and the main-frame flag vary. It is always a GET
     * with empty headers, no redirect and no gesture.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /**
     * Connection error with a fixed description, used to simulate a load failure.
     */
    static WebResourceError refused() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        };
    }

    @Test
    public void updateCheckFallsBackToBackupConfigAndForcedUpdateHasNoLater() throws Exception {
        MainActivity main = driver.logInToMain();
        ListView list = mineTab(main);
        server.setMainNodeDown(true);
        server.setVersion("3.0");
        server.setForceUpdate("1");
        clickRow(list, "更新检测");
        assertTrue(driver.runUntil(() -> AppDriver.dialog() instanceof AlertDialog, 20000));
        assertTrue(AppDriver.texts(main).contains("最新版: 3.0"));
        assertTrue(AppDriver.texts(main).contains("立即更新"));
        assertFalse(AppDriver.texts(main).contains("下次再说"));
    }
}
