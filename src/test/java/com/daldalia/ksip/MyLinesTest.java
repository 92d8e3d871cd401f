/*
 * Robolectric tests for the personal line set screen and the three-tab line picker (all lines,
 * history, favourites), run on a 2000dp-tall screen so the rows of these short lists are laid out
 * and reachable through getChildAt. Most tests first seed the database from
 * stubs/server/lines.csv, then act through views. They read results both from visible row texts
 * and from DatabaseHelper, and set entries are compared field by field against the server list
 * entry with the same host. Helpers switch tabs, pick spinner items by label, click or long-press
 * rows, and read row texts after letting the main looper idle.
 */
package com.daldalia.ksip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.daldalia.ksip.activity.LineManyActivity;
import com.daldalia.ksip.activity.MainActivity;
import com.daldalia.ksip.activity.MyLineActivity;
import com.daldalia.ksip.database.DatabaseHelper;
import com.daldalia.ksip.f.VpnLine;
import com.daldalia.ksip.util.SettingsPrefs;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MyLinesTest {

    /**
     * A saved line in the 15-field CSV layout, used where a line is expected to be missing from
     * the server list. Screens must show it struck through with an empty area, and picking it
     * toasts that it was deleted.
     */
    private static final String GONE = "旧线路,中国,9,广东,广州,old-gone-09,9,127.0.0.13,1194,空闲,1,,1,0,udp";

    private BackendServer server;
    private final AppDriver driver = new AppDriver();
    /**
     * Built on the same application context the screens use, so tests can seed what the screens
     * read and check what they save.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void stopServer() {
        driver.closeAll();
        server.stop();
    }

    @Test
    public void newUserBuildsTheSetTheAutoSwitchWalks() {
        driver.logInToMain();
        MyLineActivity my = driver.launch(MyLineActivity.class);
        ListView set = my.findViewById(R.id.mllinelist);
        assertEquals(0, set.getCount());

        my.findViewById(R.id.mlbatadd).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof LineManyActivity, 20000));
        Activity many = driver.top();
        many.findViewById(R.id.lmflushline).performClick();
        assertTrue(driver.runUntil(() -> "已经完成刷新线路".equals(ShadowToast.getTextOfLatestToast()), 30000));
        ListView all = many.findViewById(R.id.lmlinelist);
        driver.run(200);
        assertEquals(8, all.getCount());
        many.findViewById(R.id.cmbatadd).performClick();
        assertEquals("请先选中线路", ShadowToast.getTextOfLatestToast());
        assertFalse(many.isFinishing());
        click(all, 1);
        click(all, 2);
        many.findViewById(R.id.cmbatadd).performClick();
        assertEquals("已经成功添加", ShadowToast.getTextOfLatestToast());
        assertTrue(many.isFinishing());

        driver.controllerOf(my).pause().resume();
        driver.run(200);
        assertEquals(Arrays.asList("gd-sz-dx-02", "gd-sz-lt-03"), rows(set, R.id.mllineHostName));
        assertSet("gd-sz-dx-02", "gd-sz-lt-03");

        SettingsPrefs.setManyLineAuto(true);
        // The main screen's controller is taken from the driver's started list because the
        // logInToMain result was not kept.
        ActivityController<?> main = driver.started.stream().filter(c -> c.get() instanceof MainActivity).findFirst().get();
        main.pause().resume();
        driver.run(200);
        // With auto switch on, resuming main must show the first set line as the current one.
        assertTrue(AppDriver.texts(main.get()).contains("广东电信02 -> gd-sz-dx-02"));
        // The setting is switched back so it does not carry into later tests.
        SettingsPrefs.setManyLineAuto(false);
    }

    @Test
    public void mySetSelectsAllAndDeletesSelectedAndSingleRows() throws Exception {
        seed();
        db.saveMyLines(Arrays.asList(line("gd-gz-dx-01"), line("hk-kl-01"), line("jp-tk-01"), GONE, line("zj-hz-dx-01")));
        MyLineActivity my = driver.launch(MyLineActivity.class);
        ListView set = my.findViewById(R.id.mllinelist);
        driver.run(200);
        assertEquals(Arrays.asList("gd-gz-dx-01", "hk-kl-01", "jp-tk-01", "old-gone-09", "zj-hz-dx-01"), rows(set, R.id.mllineHostName));
        assertEquals(Arrays.asList("中国", "香港", "日本", "", "中国"), rows(set, R.id.mllineAreaName));
        assertTrue(struck(set, 3, R.id.mllineHostName));
        assertFalse(struck(set, 0, R.id.mllineHostName));

        my.findViewById(R.id.mlbatdel).performClick();
        assertEquals("请先选中线路", ShadowToast.getTextOfLatestToast());
        click(set, 0);
        set.getChildAt(2).findViewById(R.id.mlselectline).performClick();
        // The second click on row 3 unticks it, which is why old-gone-09 survives the batch
        // delete.
        click(set, 3);
        click(set, 3);
        driver.run(200);
        assertTrue(((CheckBox) set.getChildAt(0).findViewById(R.id.mlselectline)).isChecked());
        my.findViewById(R.id.mlbatdel).performClick();
        assertEquals("已经删除", ShadowToast.getTextOfLatestToast());
        driver.run(200);
        assertEquals(Arrays.asList("hk-kl-01", "old-gone-09", "zj-hz-dx-01"), rows(set, R.id.mllineHostName));
        assertEquals(3, db.getMyLines().size());

        // The per-row delete button works without ticking: row 1 is old-gone-09, and its removal
        // is named in the toast.
        set.getChildAt(1).findViewById(R.id.mldeleteline).performClick();
        assertEquals("已经把 old-gone-09 删除", ShadowToast.getTextOfLatestToast());
        driver.run(200);
        assertEquals(Arrays.asList("hk-kl-01", "zj-hz-dx-01"), rows(set, R.id.mllineHostName));
        assertSet("hk-kl-01", "zj-hz-dx-01");

        ((CheckBox) my.findViewById(R.id.mldisplayselectimg)).setChecked(true);
        my.findViewById(R.id.mlbatdel).performClick();
        driver.run(200);
        assertEquals(0, set.getCount());
        assertEquals(0, db.getMyLines().size());
    }

    @Test
    public void allLinesTabScopesSearchesSortsAndAddsTheTickedScope() throws Exception {
        seed();
        Activity many = driver.launch(LineManyActivity.class);
        ListView all = many.findViewById(R.id.lmlinelist);
        driver.run(200);
        assertEquals(8, all.getCount());
        many.findViewById(R.id.lmdisplaylineimg).performClick();
        assertEquals("zj-nb-yd-02", first(all));
        many.findViewById(R.id.lmdisplaylineimg).performClick();
        assertEquals("bj-bj-dx-02", first(all));
        many.findViewById(R.id.lmdisplayrateimg).performClick();
        assertEquals("zj-hz-dx-01", first(all));
        many.findViewById(R.id.lmdisplayrateimg).performClick();
        driver.run(200);
        assertEquals(Arrays.asList("gd-dx-auto", "gd-gz-dx-01", "zj-nb-yd-02"), rows(all, R.id.lmlineHostName).subList(0, 3));
        many.findViewById(R.id.lmdisplaycollectimg).performClick();
        assertEquals("gd-dx-auto", first(all));

        select(many, R.id.lmprovincespinner, "广东");
        assertEquals(Arrays.asList("gd-gz-dx-01", "gd-sz-dx-02", "gd-sz-lt-03", "gd-dx-auto"), rows(all, R.id.lmlineHostName));
        select(many, R.id.lmcityspinner, "深圳");
        assertEquals(Arrays.asList("gd-sz-dx-02", "gd-sz-lt-03"), rows(all, R.id.lmlineHostName));
        EditText find = many.findViewById(R.id.lmfindedit);
        find.setText("lt");
        // The search runs on the IME search action here and on the search image later, so both
        // triggers are covered.
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("gd-sz-lt-03", first(all));
        assertEquals(1, all.getCount());
        select(many, R.id.lmcityspinner, "请选择城市");
        assertEquals(4, all.getCount());
        select(many, R.id.lmarealist, "香港");
        assertEquals(Arrays.asList("hk-kl-01", "hk-kl-02", "hk-xj-03", "hk-auto"), rows(all, R.id.lmlineHostName));
        find.setText("kl");
        many.findViewById(R.id.lmfindimg).performClick();
        assertEquals(2, all.getCount());
        many.findViewById(R.id.lmdisplaylineimg).performClick();
        assertEquals(Arrays.asList("hk-kl-02", "hk-kl-01"), rows(all, R.id.lmlineHostName));

        ((CheckBox) many.findViewById(R.id.lmdisplayselectimg)).setChecked(true);
        driver.run(200);
        assertTrue(((CheckBox) all.getChildAt(1).findViewById(R.id.lmlinecheck)).isChecked());
        many.findViewById(R.id.cmbatadd).performClick();
        assertTrue(many.isFinishing());
        assertSet("hk-kl-02", "hk-kl-01");
    }

    @Test
    public void allLinesTabBatchTestsSpeedAndPingsAndCopiesFromTheMenu() throws Exception {
        seed();
        Activity many = driver.launch(LineManyActivity.class);
        ListView all = many.findViewById(R.id.lmlinelist);
        driver.run(200);
        many.findViewById(R.id.lmbatspeed).performClick();
        assertEquals("开始测速,大约需要3-10秒,请稍候", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.runUntil(() -> "已完成批量测速".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertTrue(rows(all, R.id.lmlineping).stream().allMatch(s -> s.matches("\\d+ms")));

        menu(all, 0, R.id.linelist_ping);
        TextView pingRow = AppDriver.dialog().findViewById(R.id.pingrow);
        assertTrue(AppDriver.texts(many).contains("测速: gd-gz-dx-01"));
        assertTrue(driver.runUntil(() -> pingRow.getText().toString().contains("from 127.0.0.1"), 20000));
        AppDriver.dialog().dismiss();
        assertTrue(driver.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("完成单个测速"), 20000));
        menu(all, 1, R.id.linelist_copy);
        assertEquals("已经复制了: gd-sz-dx-02", ShadowToast.getTextOfLatestToast());
        assertEquals("gd-sz-dx-02", clip());
        many.findViewById(R.id.lmdisplayspeedimg).performClick();
        // Two clicks on the speed sort must leave the list in ascending order, checked against a
        // sorted copy of the same values.
        many.findViewById(R.id.lmdisplayspeedimg).performClick();
        driver.run(200);
        List<Integer> speeds = new ArrayList<>();
        rows(all, R.id.lmlineping).forEach(s -> speeds.add(Integer.valueOf(s.replace("ms", ""))));
        List<Integer> sorted = new ArrayList<>(speeds);
        Collections.sort(sorted);
        assertEquals(sorted, speeds);
        assertEquals(8, all.getCount());

        // With no active network, a refresh must show the network error text.
        shadowOf((ConnectivityManager) many.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        many.findViewById(R.id.lmflushline).performClick();
        assertTrue(AppDriver.texts(many).contains("网络错误"));
    }

    @Test
    public void allLinesTabKeepsWorkingWhenASearchEmptiesTheListDuringABatchTest() throws Exception {
        seed();
        ((AppController) RuntimeEnvironment.getApplication()).setSelectedAreaName("火星");
        Activity many = driver.launch(LineManyActivity.class);
        ListView all = many.findViewById(R.id.lmlinelist);
        driver.run(200);
        many.findViewById(R.id.lmbatspeed).performClick();
        ((EditText) many.findViewById(R.id.lmfindedit)).setText("nowhere");
        many.findViewById(R.id.lmfindimg).performClick();
        many.findViewById(R.id.lmdisplaylineimg).performClick();
        assertTrue(driver.runUntil(() -> "已完成批量测速".equals(ShadowToast.getTextOfLatestToast()), 30000));
        assertEquals(0, all.getCount());
    }

    @Test
    public void leavingTheScreenWhilePingsAndARefreshRunCrashesNothing() throws Exception {
        seed();
        AppController app = (AppController) RuntimeEnvironment.getApplication();
        // A server domain and user name are set because the refresh started below runs without
        // logging in.
        app.setSys2DomainName("127.0.0.1:18080");
        app.setUsername("test");
        db.saveMyLasts(Arrays.asList(line("gd-gz-dx-01")));
        db.saveFavorites(Arrays.asList(line("jp-tk-01")));
        Activity many = driver.launch(LineManyActivity.class);
        menu(tab(many, 1, R.id.lamlinelist), 0, R.id.linelist_ping);
        menu(tab(many, 2, R.id.mmlinelist), 0, R.id.linelist_ping);
        ListView all = tab(many, 0, R.id.lmlinelist);
        many.findViewById(R.id.lmbatspeed).performClick();
        menu(all, 0, R.id.linelist_ping);
        many.findViewById(R.id.lmflushline).performClick();
        driver.closeAll();
        driver.run(6000);
        assertEquals(Collections.emptyList(), driver.crashes);
    }

    @Test
    public void historyAndFavouritesMarkGoneLinesAndAddTheTickedOnesFromTheVisibleTab() throws Exception {
        seed();
        db.saveMyLasts(Arrays.asList(line("gd-gz-dx-01"), GONE, line("hk-kl-01")));
        db.saveFavorites(Arrays.asList(line("jp-tk-01"), line("zj-hz-dx-01"), GONE));
        Activity many = driver.launch(LineManyActivity.class);
        ListView last = tab(many, 1, R.id.lamlinelist);
        assertEquals(Arrays.asList("hk-kl-01", "old-gone-09", "gd-gz-dx-01"), rows(last, R.id.lamlineHostName));
        assertTrue(struck(last, 1, R.id.lamlineHostName));
        assertEquals("", rows(last, R.id.lamlineAreaName).get(1));
        click(last, 1);
        assertEquals("线路: old-gone-09已经删除,请选择其它线路", ShadowToast.getTextOfLatestToast());
        menu(last, 0, R.id.linelist_copy);
        assertEquals("hk-kl-01", clip());
        menu(last, 2, R.id.linelist_ping);
        assertTrue(AppDriver.texts(many).contains("测速: gd-gz-dx-01"));
        AppDriver.dialog().dismiss();
        assertTrue(driver.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("完成单个测速"), 20000));
        last.getChildAt(1).findViewById(R.id.lamdeleteline).performClick();
        assertEquals(Arrays.asList("hk-kl-01", "gd-gz-dx-01"), rows(last, R.id.lamlineHostName));
        assertEquals(2, db.getMyLasts().size());
        click(last, 0);
        click(last, 1);
        many.findViewById(R.id.lambatadd).performClick();
        assertTrue(many.isFinishing());
        // Ticking rows 0 and 1 and adding must put exactly those lines in the set, in displayed
        // order.
        assertSet("hk-kl-01", "gd-gz-dx-01");

        many = driver.launch(LineManyActivity.class);
        ListView fav = tab(many, 2, R.id.mmlinelist);
        assertEquals(Arrays.asList("old-gone-09", "zj-hz-dx-01", "jp-tk-01"), rows(fav, R.id.mmlineHostName));
        assertTrue(struck(fav, 0, R.id.mmlineHostName));
        click(fav, 0);
        assertEquals("线路: old-gone-09已经删除,请选择其它线路", ShadowToast.getTextOfLatestToast());
        menu(fav, 2, R.id.linelist_copy);
        assertEquals("jp-tk-01", clip());
        menu(fav, 1, R.id.linelist_ping);
        TextView pingRow = AppDriver.dialog().findViewById(R.id.pingrow);
        assertTrue(driver.runUntil(() -> pingRow.getText().toString().contains("from 127.0.0.4"), 20000));
        AppDriver.dialog().dismiss();
        assertTrue(driver.runUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("完成单个测速"), 20000));
        fav.getChildAt(2).findViewById(R.id.mmselectline).performClick();
        many.findViewById(R.id.mmbatadd).performClick();
        assertTrue(many.isFinishing());
        // Adding from favourites appends jp-tk-01 after the two lines the history tab already put
        // in the set.
        assertSet("hk-kl-01", "gd-gz-dx-01", "jp-tk-01");
    }

    @Test
    public void emptySetHistoryAndFavouritesStillWork() throws Exception {
        seed();
        MyLineActivity my = driver.launch(MyLineActivity.class);
        ((CheckBox) my.findViewById(R.id.mldisplayselectimg)).setChecked(true);
        my.findViewById(R.id.mlbatdel).performClick();
        assertEquals("请先选中线路", ShadowToast.getTextOfLatestToast());
        my.findViewById(R.id.mlbatadd).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof LineManyActivity, 20000));
        Activity many = driver.top();
        // Each row holds a tab index, then that tab's list id, select-all checkbox id and add
        // button id.
        int[][] tabs = {{1, R.id.lamlinelist, R.id.lamdisplayselectimg, R.id.lambatadd}, {2, R.id.mmlinelist, R.id.mmdisplayselectimg, R.id.mmbatadd}};
        for (int[] t : tabs) {
            assertEquals(0, tab(many, t[0], t[1]).getCount());
            ((CheckBox) many.findViewById(t[2])).setChecked(true);
            // Reset so that the toast read next is the one from this tab's add click.
            ShadowToast.reset();
            many.findViewById(t[3]).performClick();
            assertEquals("请先选中线路", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(AppDriver.texts(many).contains("KSIP 我的收藏"));
        assertEquals(8, tab(many, 0, R.id.lmlinelist).getCount());
        Toolbar bar = many.findViewById(R.id.preferenceToolbarlinemany);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(many.isFinishing());
    }

    private void seed() throws Exception {
        // The first two CSV lines are skipped. Rows starting with startconfig become configs and
        // all others become servers. The server table is cleared before saving, so each seed
        // starts from the same list.
        List<String> csv = Files.readAllLines(Path.of("stubs/server/lines.csv"));
        List<String> servers = new ArrayList<>();
        List<String> configs = new ArrayList<>();
        // subList(2, size) throws when the file has fewer than two lines.
        for (String l : csv.subList(2, csv.size())) {
            (l.startsWith("startconfig") ? configs : servers).add(l);
        }
        db.clearServers();
        db.saveServers(servers);
        db.saveConfigs(configs);
    }

    private static String line(String host) throws Exception {
        // The host must sit between two commas, so "hk-kl-01" cannot match a longer host that
        // merely starts with it. The call throws NoSuchElementException when no row holds the
        // host.
        return Files.readAllLines(Path.of("stubs/server/lines.csv")).stream().filter(l -> l.contains("," + host + ",")).findFirst().get();
    }

    /** The set holds these lines, in order, each with the same 15 fields as the line in the server list. */
    private void assertSet(String... hosts) {
        List<String> got = new ArrayList<>();
        // Each set line is compared, field by field, with the server entry found by its host name.
        // The host names are collected to check order and count afterwards.
        for (VpnLine l : db.getMyLinesInServers()) {
            got.add(l.getHostName());
            assertEquals(fields(db.findServerByHostName(l.getHostName())), fields(l));
        }
        assertEquals(Arrays.asList(hosts), got);
    }

    /**
     * Joins the 15 fields in CSV order, turning numbers into text. The logo address is trimmed so
     * surrounding whitespace cannot fail the comparison.
     */
    private static String fields(VpnLine l) {
        return String.join(",", l.getName(), l.getArea(), "" + l.getSortnum(), l.getProvince(), l.getCity(), l.getHostName(),
                "" + l.getNasnum(), l.getIp(), l.getPort(), l.getLoad(), "" + l.getMode(), l.getKeyword(), l.getServerType(),
                "" + l.getLoginMode(), l.getLogoUrl().trim());
    }

    /**
     * Selects the tab and waits 300 ms before looking up the list, so the tab's content has been
     * switched in.
     */
    private ListView tab(Activity many, int index, int listId) {
        ((TabLayout) many.findViewById(R.id.mlinetablayout)).getTabAt(index).select();
        driver.run(300);
        return many.findViewById(listId);
    }

    /**
     * Compares the label with each item's area, province and city name, and selects every match,
     * so the last match wins. It then waits 300 ms for the dependent list to refilter.
     */
    private void select(Activity activity, int spinnerId, String label) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            VpnLine item = (VpnLine) spinner.getAdapter().getItem(i);
            if (label.equals(item.getArea()) || label.equals(item.getProvinceName()) || label.equals(item.getCityName())) {
                spinner.setSelection(i);
            }
        }
        driver.run(300);
    }

    private void click(ListView list, int position) {
        // Turns the adapter position into a child index by subtracting the first visible position.
        // The row must be laid out, then the main looper idles for 100 ms.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Long-presses a row and picks an item of the context menu that opens. */
    private void menu(ListView list, int position, int itemId) {
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        // The context menu is expected to be an AlertDialog whose list items are MenuItems. Every
        // item with the wanted id is clicked by its position.
        ListView items = ((AlertDialog) AppDriver.dialog()).getListView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, i);
            }
        }
        driver.run(200);
    }

    private List<String> rows(ListView list, int textId) {
        // Idles first so pending list updates apply. Texts come only from laid-out children, not
        // from the adapter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /**
     * Host name of the first laid-out row of the all-lines list, read after 200 ms more of
     * running.
     */
    private String first(ListView list) {
        driver.run(200);
        return rows(list, R.id.lmlineHostName).get(0);
    }

    /**
     * True when the row's text view is drawn with the strike-through paint flag, which is how gone
     * lines are marked.
     */
    private static boolean struck(ListView list, int row, int textId) {
        return (((TextView) list.getChildAt(row).findViewById(textId)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    /**
     * Text of the first item of the primary clip. Fails with an exception when the clipboard holds
     * nothing.
     */
    private static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
