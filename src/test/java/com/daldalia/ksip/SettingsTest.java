/*
 * Drives the settings screen (SetActivity) through Robolectric with AppDriver and checks three
 * things: that each choice made in its dialogs, switches and time popup is shown again when the
 * screen is reopened, that each choice can be read back from AppController, and that it takes
 * effect. The driver and application are created once per test. A BackendServer is started before
 * each test and stopped after it. Page 0 of the screen holds the basic settings and page 1 the
 * timed settings. Some tests fake a connected line through static state, so teardown resets that
 * state before the next test runs.
 */
package com.daldalia.ksip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.ksip.activity.BaseActivity;
import com.daldalia.ksip.activity.LineActivity;
import com.daldalia.ksip.activity.LoginActivity;
import com.daldalia.ksip.activity.MyLineActivity;
import com.daldalia.ksip.activity.SetActivity;
import com.daldalia.ksip.database.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import de.blinkt.openvpn.core.VpnStatus;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * One server row in the comma-separated form that saveServers and saveMyLines take. The tests
     * show its first field as the line name, and use its sixth field, gd-gz-dx-01, as the host
     * name that is selected and passed to findServerByHostName.
     */
    private static final String LINE = "广东电信01,中国,1,广东,广州,gd-gz-dx-01,1,127.0.0.1,1194,空闲,1,,1,0,udp";

    private BackendServer server;
    private final AppDriver driver = new AppDriver();
    /**
     * The Robolectric application cast to the app's own class, so tests can set preconditions and
     * read stored settings through its getters.
     */
    private final AppController app = (AppController) RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void stopServer() {
        // Activities are closed first. VpnStatus and BaseActivity.connectedLine are static and
        // would otherwise carry a connected state from changesAreRefusedWhileTheLineIsConnected
        // into later tests.
        driver.closeAll();
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        BaseActivity.connectedLine = null;
        server.stop();
    }

    private SetActivity open(int page) {
        // The "setpage" extra picks the tab: 0 opens the basic tab and 1 the timed tab, as the
        // toolbar title and ViewPager item checked below show.
        Intent intent = new Intent(app, SetActivity.class).putExtra("setpage", page);
        return driver.launch(SetActivity.class, intent);
    }

    private static String text(SetActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void pick(int item) {
        // Takes the newest dialog and clicks the row at index item, so a click that opened no
        // dialog makes this helper fail.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(item);
    }

    @Test
    public void basicChoicesAreStoredShownAgainAndUsed() {
        SetActivity set = open(0);
        assertTrue(AppDriver.texts(set).contains("基本设置"));
        set.findViewById(R.id.setprotolayout).performClick();
        // Row index 1 of the protocol list is shown later as TCP and stored as getProtocolType()
        // == 1.
        pick(1);
        set.findViewById(R.id.setdisconnectdolayout).performClick();
        // Index 2 is the third action, shown as "保持断开并关闭WiFi网络" and stored as
        // getDisconnectAction() == 2.
        pick(2);
        ((Switch) set.findViewById(R.id.setautostartappswitch)).performClick();
        ((Switch) set.findViewById(R.id.setautoconnectlastswitch)).performClick();
        ((Switch) set.findViewById(R.id.sethidemainswitch)).performClick();
        // Finishing and opening a fresh screen proves that the values come from storage, not from
        // the old views.
        set.finish();

        SetActivity again = open(0);
        assertEquals("默认连接协议    [ TCP ]", text(again, R.id.setprototxt));
        assertEquals("异常断线处理    [ 保持断开并关闭WiFi网络 ]", text(again, R.id.setdisconnectdotxt));
        assertTrue(((Switch) again.findViewById(R.id.setautostartappswitch)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.setautoconnectlastswitch)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.sethidemainswitch)).isChecked());
        assertEquals(1, app.getProtocolType());
        assertEquals(2, app.getDisconnectAction());
    }

    @Test
    public void settingsSurviveTheNextLogin() {
        // A login without "remember password" (the default) forgets the remembered account, not the settings.
        SetActivity set = open(0);
        set.findViewById(R.id.setprotolayout).performClick();
        pick(1);
        // The protocol is changed before logging in. The login must finish within 20000 ms of
        // driven time, and afterwards the reopened screen must still show TCP.
        LoginActivity login = driver.logIn("test", "test123");
        assertTrue(driver.runUntil(login::isFinishing, 20000));
        assertEquals("默认连接协议    [ TCP ]", text(open(0), R.id.setprototxt));
    }

    @Test
    public void bootOpensLoginOnlyWithTheSwitchOn() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the auto-start switch off by default, a boot broadcast leaves no activity on top
        // after 300 ms.
        driver.run(300);
        assertNull(driver.top());

        SetActivity set = open(0);
        ((Switch) set.findViewById(R.id.setautostartappswitch)).performClick();
        set.finish();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Once the switch is stored as on, the same broadcast must bring LoginActivity to the top
        // within 5000 ms.
        assertTrue(driver.runUntil(() -> driver.top() instanceof LoginActivity, 5000));
    }

    @Test
    public void timedTabKeepsSwitchesExclusiveAndStoresIntervalAndLoopMode() {
        // The interval set here becomes the minimum that the time popup accepts, so 60 is refused
        // below and 120 is accepted.
        app.setRefreshInterval(90); // the server's intervaltime, as the login stores it
        SetActivity set = open(1);
        assertEquals(1, ((ViewPager) set.findViewById(R.id.setviewpager)).getCurrentItem());
        assertEquals(app.getString(R.string.app_name) + " 定时设置",
                ((Toolbar) set.findViewById(R.id.preferenceToolbarset)).getTitle().toString());
        Switch one = set.findViewById(R.id.setonelineautoswitch);
        Switch many = set.findViewById(R.id.setmanylineautoswitch);
        one.performClick();
        // A row whose switch is on shows its time text in black.
        assertEquals(Color.BLACK, ((TextView) set.findViewById(R.id.setonelinetimetxt)).getCurrentTextColor());
        // The two timed switches exclude each other: turning on the many-line switch turns the
        // one-line switch off and greys its text to #cccccc.
        many.performClick();
        assertFalse(one.isChecked());
        assertEquals(Color.parseColor("#cccccc"), ((TextView) set.findViewById(R.id.setonelinetimetxt)).getCurrentTextColor());

        set.findViewById(R.id.setmanylinetimelayout).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        EditText seconds = popup.getContentView().findViewById(R.id.editTextTime);
        seconds.setText("60");
        popup.getContentView().findViewById(R.id.buttonTime2).performClick();
        assertEquals("你输入的秒数不能小于90", ShadowToast.getTextOfLatestToast());
        // A refused value shows the toast and leaves the popup open for another try.
        assertTrue(popup.isShowing());
        seconds.setText("120");
        popup.getContentView().findViewById(R.id.buttonTime2).performClick();
        assertFalse(popup.isShowing());

        set.findViewById(R.id.setmanylineloopmodelayout).performClick();
        // Index 1 of the loop-mode list is shown as "随机连接" and stored as getLoopMode() == 1.
        pick(1);
        set.finish();

        SetActivity again = open(1);
        assertTrue(((Switch) again.findViewById(R.id.setmanylineautoswitch)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.setonelineautoswitch)).isChecked());
        assertEquals("设置间隔时间    [ 120秒 ]", text(again, R.id.setmanylinetimetxt));
        assertEquals("设置循环方式    [ 随机连接 ]", text(again, R.id.setmanylineloopmodetxt));
        assertEquals(120, app.getManyLineInterval());
        assertEquals(1, app.getLoopMode());
    }

    @Test
    public void scopeRowsOpenTheirListsOnlyWhenTheirSwitchIsOnAndShowTheChoiceOnReturn() {
        SetActivity set = open(1);
        assertEquals("[ 未选择线路 ]", text(set, R.id.setonelinescopename));
        assertEquals("[ 未选择线路 ]", text(set, R.id.setmanylinescopename));
        set.findViewById(R.id.setonelinescopelayout).performClick();
        set.findViewById(R.id.setmanylinescopelayout).performClick();
        // While their switches are off, neither scope row starts anything.
        assertNull(shadowOf(app).getNextStartedActivity());

        ((Switch) set.findViewById(R.id.setonelineautoswitch)).performClick();
        set.findViewById(R.id.setonelinescopelayout).performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the click just before it.
        assertEquals(LineActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ((Switch) set.findViewById(R.id.setmanylineautoswitch)).performClick();
        set.findViewById(R.id.setmanylinescopelayout).performClick();
        assertEquals(MyLineActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // What the line screens store on a choice; the settings screen shows it when it comes back.
        new DatabaseHelper(app).saveServers(Arrays.asList(LINE));
        new DatabaseHelper(app).saveMyLines(Arrays.asList(LINE));
        app.setSelectedLineName("gd-gz-dx-01");
        // started.get(0) is the settings screen. Pausing and resuming it makes it show the stored
        // choice again.
        driver.started.get(0).pause().resume();
        // The one-line row shows "name -> host name", while the many-line row only reports that a
        // line is chosen.
        assertEquals("[ 广东电信01 -> gd-gz-dx-01 ]", text(set, R.id.setonelinescopename));
        assertEquals("[ 已选择线路 ]", text(set, R.id.setmanylinescopename));
    }

    @Test
    public void changesAreRefusedWhileTheLineIsConnected() {
        new DatabaseHelper(app).saveServers(Arrays.asList(LINE));
        app.setSelectedLineName("gd-gz-dx-01");
        // A connected line is faked by setting both the static connectedLine and the VpnStatus
        // state to CONNECTED.
        BaseActivity.connectedLine = new DatabaseHelper(app).findServerByHostName("gd-gz-dx-01");
        VpnStatus.updateStateString("CONNECTED", "10.8.0.6", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);

        SetActivity set = open(0);
        set.findViewById(R.id.setprotolayout).performClick();
        assertEquals("请先断开连接后再操作", ShadowToast.getTextOfLatestToast());
        // The refused click shows the toast and opens no dialog.
        assertNull(AppDriver.dialog());
        set.findViewById(R.id.setdisconnectdolayout).performClick();
        assertNull(AppDriver.dialog());
        set.finish();

        SetActivity timed = open(1);
        Switch one = timed.findViewById(R.id.setonelineautoswitch);
        one.performClick();
        // A switch clicked while connected falls back to off.
        assertFalse(one.isChecked());
        Switch many = timed.findViewById(R.id.setmanylineautoswitch);
        many.performClick();
        assertFalse(many.isChecked());
        assertEquals("请先断开连接后再操作", ShadowToast.getTextOfLatestToast());
    }
}
