/*
 * Robolectric tests for logging in, run against a local BackendServer that each test sets up with
 * flags such as a down main node, a newer version or a connection limit. The open helper launches
 * LoginActivity and accepts the consent dialog when it appears. The login helper fills the fields,
 * ticks the agreement and presses the button. The tests then wait on the driver, which runs the
 * looper, tracks the top activity and records started activities and sent intents, until the
 * splash screen or the main screen is reached. restart finishes every activity and clears the
 * logged-in flag, so a second start sees only the stored data.
 */
package com.daldalia.ksip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.daldalia.ksip.activity.LoginActivity;
import com.daldalia.ksip.activity.MainActivity;
import com.daldalia.ksip.activity.SplashActivity;
import com.daldalia.ksip.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private BackendServer server;
    private final AppDriver driver = new AppDriver();
    /**
     * The app object is read in tests to check whether a user is logged in and under which name.
     */
    private final AppController app = (AppController) RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void stopServer() {
        // The driver's activities are closed before the server stops, so no screen is left waiting
        // on a stopped server.
        driver.closeAll();
        server.stop();
    }

    @Test
    public void firstStartAsksConsentOnce() {
        LoginActivity login = driver.launch(LoginActivity.class);
        Dialog consent = AppDriver.dialog();
        assertNotNull(consent);
        consent.findViewById(R.id.agreeButton).performClick();
        driver.run(200);
        // Agreeing stores "accepted" in the "lhfsFile" preferences and closes the dialog.
        assertTrue(login.getSharedPreferences("lhfsFile", 0).getBoolean("accepted", false));
        assertNull(AppDriver.dialog());

        // Clears Robolectric's record of the last dialog. Without this, the next null check would
        // still see the first dialog and the second launch could not be judged.
        ShadowDialog.reset();
        driver.launch(LoginActivity.class);
        assertNull(AppDriver.dialog());
        assertEquals(LoginActivity.class, driver.top().getClass());
    }

    @Test
    public void loginDownloadsLineListAndOpensMainScreen() {
        LoginActivity login = open();
        login(login, "test", "test123");
        // While the request runs, the button shows the busy text. Failure tests check that it
        // returns to the idle text.
        assertEquals("正在登录...", ((TextView) login.findViewById(R.id.btnlogin)).getText().toString());
        assertTrue(reaches(SplashActivity.class));
        SplashActivity splash = (SplashActivity) driver.top();
        TextView status = splash.findViewById(R.id.commentsText);
        // An array, so the lambda can set the flag. The status may show the loaded text only
        // briefly before MainActivity opens, so each poll records whether it was ever seen.
        boolean[] loaded = {false};
        assertTrue(driver.runUntil(() -> {
            loaded[0] |= status.getText().toString().equals("线路列表加载完成");
            return driver.top() instanceof MainActivity;
        }, 30000));
        assertTrue(loaded[0]);
        assertEquals(100, ((NumberProgressBar) splash.findViewById(R.id.number_progress_bar)).getProgress());
        DatabaseHelper db = new DatabaseHelper(app);
        // The splash stored all 14 line rows from the server's list and the "tcp" config item.
        assertEquals(14, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "servers"));
        assertEquals("proto tcp-client", db.getConfigItem("tcp"));
        assertTrue(app.getLoggedIn());
        assertEquals("test", app.getUsername());
    }

    @Test
    public void failingMainNodeFallsBackToBackupNode() {
        server.setMainNodeDown(true);
        LoginActivity login = open();
        login(login, "test", "test123");
        // The toast comes after the main node fails. The login still goes on to the splash through
        // the backup node.
        assertTrue(toasted("网络节点故障，正在登录其它节点..."));
        assertTrue(reaches(SplashActivity.class));
    }

    @Test
    public void badInputShowsMessageAndDoesNotLogIn() {
        LoginActivity login = open();
        text(login, R.id.uname, "test");
        text(login, R.id.upass, "test123");
        login.findViewById(R.id.btnlogin).performClick();
        // Without the agreement ticked, the login stops before any request is made.
        assertEquals("请阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast());

        login(login, "", "test123");
        assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
        // A password of one space counts as empty, so input is checked after trimming.
        login(login, "test", " ");
        assertEquals("用户名或密码不能为空", ShadowToast.getTextOfLatestToast());
        login(login, "test", "wrong");
        // Wrong password and unknown user are answered by the server, so the test waits for the
        // toast instead of reading it at once.
        assertTrue(toasted("密码错误"));
        login(login, "nobody", "test123");
        assertTrue(toasted("用户不存在"));
        assertEquals("登  录", ((TextView) login.findViewById(R.id.btnlogin)).getText().toString());
        assertFalse(app.getLoggedIn());
        assertSame(login, driver.top());
    }

    @Test
    public void rememberedPasswordFillsFieldsAndAutoLoginCountsDown() {
        LoginActivity login = open();
        // Ticks remember-password and auto-login, so the next start should fill the fields and
        // count down on the button.
        login.findViewById(R.id.rememberpwd).performClick();
        login.findViewById(R.id.textViewauto).performClick();
        login(login, "test", "test123");
        assertTrue(reaches(MainActivity.class));

        LoginActivity next = restart();
        assertEquals("test", ((EditText) next.findViewById(R.id.uname)).getText().toString());
        assertEquals("test123", ((EditText) next.findViewById(R.id.upass)).getText().toString());
        TextView button = next.findViewById(R.id.btnlogin);
        assertTrue(driver.runUntil(() -> button.getText().toString().contains("秒 ) 登  录"), 20000));
        // The countdown ends in a login with no click, so the wait is long enough for it to run
        // out.
        assertTrue(driver.runUntil(() -> app.getLoggedIn(), 40000));
        assertTrue(reaches(MainActivity.class));
    }

    @Test
    public void connectionLimitDialogCancelsOrForcesLogin() {
        // The server reports that "test" is over its connection limit, so a login asks whether to
        // force it.
        server.setExceedSim("test", true);
        LoginActivity login = open();
        login(login, "test", "test123");
        AlertDialog limit = awaitDialog("强制登录");
        // The negative button cancels. The screen stays on LoginActivity with the idle button and
        // no login.
        limit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.run(300);
        assertSame(login, driver.top());
        assertEquals("登  录", ((TextView) login.findViewById(R.id.btnlogin)).getText().toString());
        assertFalse(app.getLoggedIn());

        login.findViewById(R.id.btnlogin).performClick();
        // The positive button forces the login, which then goes on to the splash as usual.
        awaitDialog("取消登录").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(reaches(SplashActivity.class));
        assertTrue(app.getLoggedIn());
    }

    @Test
    public void updateDownloadClosesItsDialogWhenStorageIsRefusedAndAfterTheDownload() {
        server.setVersion("2.0");
        LoginActivity login = open();
        login(login, "test", "test123");
        awaitDialog("立即更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.run(200);
        // The latest dialog after accepting the update is the download progress dialog. It must
        // close when storage permission is refused.
        ProgressDialog refused = (ProgressDialog) ShadowDialog.getLatestDialog();
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        // The permission result is delivered by hand, as refused, for the request the activity
        // made.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("没有权限去下载内容", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isShowing());

        // unknown sources not yet allowed: the app opens that setting and hands the file on
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login.findViewById(R.id.btnlogin).performClick();
        awaitDialog("立即更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.run(200);
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(driver.runUntil(() -> driver.intents.stream().anyMatch(
                i -> "android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(i.getAction())), 20000));
        driver.run(500);
        // The install intent must wait until the user has returned from that setting.
        assertFalse(driver.intents.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
        // back from that setting, where the user allowed it: the file goes to the installer
        shadowOf(login.getPackageManager()).setCanRequestPackageInstalls(true);
        driver.controllerOf(login).pause().resume();
        // Resuming with installs allowed closes the download dialog and sends the package to the
        // installer with the package-archive MIME type.
        assertFalse(download.isShowing());
        driver.run(100);
        assertTrue(driver.intents.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())
                && "application/vnd.android.package-archive".equals(i.getType())));
    }

    @Test
    public void newerServerVersionOffersUpdateAndLaterOnlyWhenNotForced() {
        server.setVersion("2.0");
        server.setForceUpdate("1");
        LoginActivity login = open();
        login(login, "test", "test123");
        AlertDialog forced = awaitDialog("最新版: 2.0");
        // A forced update shows no button for later, and cancelling it returns the button to idle
        // without logging in.
        assertFalse(AppDriver.texts(login).contains("下次再说"));
        forced.cancel();
        driver.run(300);
        assertEquals("登  录", ((TextView) login.findViewById(R.id.btnlogin)).getText().toString());

        server.setForceUpdate("0");
        login.findViewById(R.id.btnlogin).performClick();
        // Without force, the later button skips the update and the login goes on to the splash.
        awaitDialog("下次再说").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(reaches(SplashActivity.class));
        assertTrue(app.getLoggedIn());
    }

    @Test
    public void splashWithUnreadableListOrWithoutNetworkReturnsToLogin() {
        // A list with two header rows, one config and one line, which the splash must reject. It
        // shows the failure status and returns to a new LoginActivity.
        server.setLineList("h1\nh2\nstartconfig,udp,proto udp\n香港01,香港,1,香港,九龙,hk-kl-01,1,127.0.0.8,1194,空闲,1,,6,0,udp\n");
        LoginActivity login = open();
        login(login, "test", "test123");
        assertTrue(reaches(SplashActivity.class));
        TextView status = driver.top().findViewById(R.id.commentsText);
        assertTrue(driver.runUntil(() -> status.getText().toString().equals("线路列表下载失败"), 20000));
        assertTrue(driver.runUntil(() -> driver.top() instanceof LoginActivity && driver.top() != login, 20000));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network makes the splash show its network error dialog. Its
        // negative button returns to a new LoginActivity.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        LoginActivity again = (LoginActivity) driver.top();
        login(again, "test", "test123");
        assertTrue(reaches(SplashActivity.class));
        awaitDialog("网络错误").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof LoginActivity && driver.top() != again, 20000));
    }

    @Test
    public void secondStartWithLoadedListSkipsTheDownload() {
        LoginActivity login = open();
        login.findViewById(R.id.rememberpwd).performClick();
        login(login, "test", "test123");
        assertTrue(reaches(MainActivity.class));
        Activity firstMain = driver.top();

        LoginActivity next = restart();
        next.findViewById(R.id.btnlogin).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainActivity && driver.top() != firstMain, 20000));
        SplashActivity splash = null;
        // Keeps overwriting on each match, so the last SplashActivity started, the one from the
        // second login, is the one checked.
        for (int i = 0; i < driver.started.size(); i++) {
            if (driver.started.get(i).get() instanceof SplashActivity) {
                splash = (SplashActivity) driver.started.get(i).get();
            }
        }
        // MainActivity was opened from the splash's onCreate, before any download could finish
        assertNotEquals("线路列表加载完成", ((TextView) splash.findViewById(R.id.commentsText)).getText().toString());
    }

    private LoginActivity open() {
        LoginActivity login = driver.launch(LoginActivity.class);
        Dialog consent = AppDriver.dialog();
        if (consent != null) {
            // The consent dialog appears only until it has been accepted once, so later opens find
            // none and skip the click.
            consent.findViewById(R.id.agreeButton).performClick();
        }
        driver.run(100);
        return login;
    }

    /** A new process: the app starts logged out, with what it stored on disk. */
    private LoginActivity restart() {
        for (int i = 0; i < driver.started.size(); i++) {
            // Finishes every activity the driver started, so nothing from the first run stays on
            // the stack.
            driver.started.get(i).get().finish();
        }
        // Clears the logged-in flag in memory, while the stored preferences and database stay as
        // the first run left them.
        app.setLoggedIn(false);
        return driver.launch(LoginActivity.class);
    }

    private void login(LoginActivity login, String user, String password) {
        text(login, R.id.uname, user);
        text(login, R.id.upass, password);
        CheckBox agreement = login.findViewById(R.id.lagreementcheck);
        if (!agreement.isChecked()) {
            // The checkbox is ticked through its text, and only when it is unticked, because a
            // second click would untick it.
            login.findViewById(R.id.lagreementtxt).performClick();
        }
        login.findViewById(R.id.btnlogin).performClick();
    }

    private static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private boolean reaches(Class<? extends Activity> type) {
        // Waits up to 30 s for the given activity type to be on top.
        return driver.runUntil(() -> type.isInstance(driver.top()), 30000);
    }

    private boolean toasted(String message) {
        return driver.runUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    private AlertDialog awaitDialog(String shows) {
        // Waits until a dialog is showing and the top activity's texts include the wanted text.
        // The dialog is then cast to the androidx AlertDialog, so its buttons can be pressed.
        assertTrue(driver.runUntil(() -> AppDriver.dialog() != null
                && AppDriver.texts(driver.top()).contains(shows), 20000));
        return (AlertDialog) AppDriver.dialog();
    }
}
