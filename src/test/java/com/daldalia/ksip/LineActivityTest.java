/*
 * Robolectric tests for the line-choosing screen, each run against a local BackendServer started
 * in setUp and stopped in tearDown. Before every test, storeLines downloads the server's CSV line
 * list and writes it into the app database, so the screen opens on real rows. The tests then drive
 * LineActivity through AppDriver. They cover area, province and city filtering, search, the sort
 * icons, single and batch pings, refresh, and the history and favourites tabs. Small helpers read
 * list columns, choose spinner entries, reach on-screen rows and pick context-menu items.
 */
package com.daldalia.ksip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.daldalia.ksip.activity.LineActivity;
import com.daldalia.ksip.activity.LineChooseFragment;
import com.daldalia.ksip.activity.MainActivity;
import com.daldalia.ksip.database.DatabaseHelper;
import com.daldalia.ksip.f.VpnLine;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class LineActivityTest {

    /**
     * A new server is started for every test and stopped after it, so server-side flags never
     * carry over between tests.
     */
    private BackendServer server;
    private final AppDriver driver = new AppDriver();
    private AppController app;
    private DatabaseHelper db;
    /**
     * Maps each line name (CSV field 5) to the exact CSV row the server sent. Tests use it to
     * rebuild a database holding only chosen lines.
     */
    private final Map<String, String> served = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // The server must be up before storeLines runs, because that call fetches the list over
        // HTTP.
        server = BackendServer.start();
        app = (AppController) RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        storeLines();
    }

    @After
    public void tearDown() {
        driver.closeAll();
        server.stop();
    }

    /** Stores the server's line list as the splash does: two header lines, then configs and lines. */
    private void storeLines() throws Exception {
        // Builds the secstr query value for user "test" by hashing twice with
        // LineChooseFragment.md5Hex and taking substrings of each hash, so the request carries the
        // value the app would send.
        String secstr = LineChooseFragment.md5Hex(LineChooseFragment.md5Hex("test").substring(6, 12)).substring(8, 14);
        // The same host and port is later handed to the app through setSys2DomainName, so the
        // app's own refresh reaches this server too.
        URL url = new URL("http://127.0.0.1:18080/linelist?UserID=test&secstr=" + secstr);
        // Reads the whole response as UTF-8 and splits it on newlines, one CSV row per element.
        String[] csv = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8).split("\n");
        List<String> lines = new ArrayList<>();
        List<String> configs = new ArrayList<>();
        // Rows that start with "startconfig" are configs and all other rows are lines. The
        // constant GONE below shows the layout: its field 5 is "hk-old-09", the same value as
        // GONE_NAME, which is why field 5 is used as the key.
        for (int i = 2; i < csv.length; i++) {
            if (csv[i].startsWith("startconfig")) {
                configs.add(csv[i]);
            } else {
                lines.add(csv[i]);
                served.put(csv[i].split(",")[5], csv[i]);
            }
        }
        // Saves lines before configs. Both are written through DatabaseHelper, so the activity
        // reads them back the same way it reads production data.
        db.saveServers(lines);
        db.saveConfigs(configs);
    }

    private LineActivity open() {
        LineActivity activity = driver.launch(LineActivity.class);
        // Gives the activity 300 ms of driver time to finish posted start-up work, such as filling
        // its lists, before a test reads any view.
        driver.run(300);
        return activity;
    }

    private static List<String> names(ListView list) {
        return column(list, VpnLine::getLineName);
    }

    private static List<String> column(ListView list, Function<VpnLine, String> field) {
        List<String> values = new ArrayList<>();
        // Walks the adapter rather than the visible children, so the result includes every item in
        // the current filter, whether or not it is laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            values.add(field.apply((VpnLine) list.getAdapter().getItem(i)));
        }
        return values;
    }

    private void select(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Builds a fresh view for each spinner entry and searches all nested TextViews in it,
            // so an entry matches when any text inside its layout equals the wanted text.
            View row = spinner.getAdapter().getView(i, null, spinner);
            if (texts(row).contains(text)) {
                spinner.setSelection(i);
                driver.run(300);
                return;
            }
        }
        // A missing entry fails the test at once, so a renamed or absent option cannot silently
        // leave the old selection in place.
        throw new AssertionError("no " + text);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private View row(ListView list, int position) {
        driver.run(100);
        // getChildAt takes an index among laid-out children, not an adapter position, so the first
        // visible position is subtracted. The call returns null when the row is not on screen. The
        // short run before it lets the list lay out after a data change.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Long-presses a row and picks an item of the context menu the list shows. */
    private void contextMenu(ListView list, int position, String item) {
        assertTrue(row(list, position).performLongClick());
        // The long press is expected to open the context menu as the latest dialog, with its items
        // in the dialog's own ListView.
        AlertDialog menu = (AlertDialog) AppDriver.dialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(item)) {
                // The view argument is null and the id equals the position; the menu's item
                // listener is expected to act on the position alone.
                items.performItemClick(null, i, i);
                driver.run(100);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    @Test
    public void tabsFollowThePagerWithTheSelectedTitleBoldAndInTheToolbar() {
        LineActivity activity = open();
        TabLayout tabs = activity.findViewById(R.id.linetablayout);
        ViewPager pager = activity.findViewById(R.id.lineviewpager);
        Toolbar toolbar = activity.findViewById(R.id.toolbarr);
        String name = activity.getString(R.string.app_name);
        // The toolbar title is always the app name, a space, then the selected tab's title.
        assertEquals(name + " 选择线路", toolbar.getTitle().toString());
        assertBoldTab(tabs, 0, "选择线路");
        tabs.getTabAt(1).select();
        driver.run(300);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(name + " 最近使用", toolbar.getTitle().toString());
        assertBoldTab(tabs, 1, "最近使用");
        // Once tab 1 is selected, tab 0 no longer has a custom view. The bold label therefore
        // exists only on the selected tab and is removed from the one left behind.
        assertNull(tabs.getTabAt(0).getCustomView());
        // This moves the pager rather than the tab. It checks the other direction of the link: the
        // tab selection and the toolbar title must follow the pager too.
        pager.setCurrentItem(2);
        driver.run(300);
        assertEquals(2, tabs.getSelectedTabPosition());
        assertEquals(name + " 我的收藏", toolbar.getTitle().toString());
        assertBoldTab(tabs, 2, "我的收藏");
    }

    private static void assertBoldTab(TabLayout tabs, int index, String title) {
        TextView label = (TextView) tabs.getTabAt(index).getCustomView();
        assertEquals(title, label.getText().toString());
        assertEquals(Typeface.BOLD, label.getTypeface().getStyle());
    }

    @Test
    public void areaProvinceAndCityNarrowTheListAndPlaceholdersWiden() {
        // A stored area and line are set before opening, so the screen must start filtered to that
        // area and report the last choice.
        app.setSelectedAreaName("日本");
        app.setSelectedLineName("jp-os-02");
        LineActivity activity = open();
        ListView list = activity.findViewById(R.id.llinelist);
        // With the area "日本" and line "jp-os-02" stored, the list shows only that area's two rows.
        assertEquals("上次选择:  日本 > jp-os-02", ((TextView) activity.findViewById(R.id.lcurrenlineinfo)).getText().toString());
        assertEquals(Arrays.asList("jp-tk-01", "jp-os-02"), names(list));
        select(activity.findViewById(R.id.larealist), "中国");
        // Picking an area also writes it through the app object and into default preferences under
        // "selectareaname".
        assertEquals(8, names(list).size());
        assertEquals("中国", app.getSelectedAreaName());
        assertEquals("中国", prefs("selectareaname"));
        select(activity.findViewById(R.id.lprovincespinner), "广东");
        assertEquals(Arrays.asList("gd-gz-dx-01", "gd-sz-dx-02", "gd-sz-lt-03", "gd-dx-auto"), names(list));
        select(activity.findViewById(R.id.lcityspinner), "深圳");
        assertEquals(Arrays.asList("gd-sz-dx-02", "gd-sz-lt-03"), names(list));
        // The placeholder entries clear a filter level. Clearing the city widens the list from 2
        // rows back to the 4 rows of the province, and clearing the province widens it from 4 back
        // to all 8 rows of the area.
        select(activity.findViewById(R.id.lcityspinner), "请选择城市");
        assertEquals(4, names(list).size());
        select(activity.findViewById(R.id.lprovincespinner), "请选择省份");
        assertEquals(8, names(list).size());
    }

    @Test
    public void searchStaysInTheScopeAndAnEmptyKeywordShowsItAll() {
        LineActivity activity = open();
        ListView list = activity.findViewById(R.id.llinelist);
        EditText find = activity.findViewById(R.id.lfindedit);
        select(activity.findViewById(R.id.larealist), "中国");
        // Search runs only inside the current area, province and city. The keyword "dx" over all
        // of China matches 5 of the 8 rows, in list order.
        find.setText("dx");
        activity.findViewById(R.id.lfindimg).performClick();
        assertEquals(Arrays.asList("gd-gz-dx-01", "gd-sz-dx-02", "zj-hz-dx-01", "bj-bj-dx-02", "gd-dx-auto"), names(list));
        select(activity.findViewById(R.id.lprovincespinner), "广东");
        find.setText("dx");
        // The keyboard's search action triggers the same search as the magnifier icon.
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("gd-gz-dx-01", "gd-sz-dx-02", "gd-dx-auto"), names(list));
        select(activity.findViewById(R.id.lcityspinner), "深圳");
        find.setText("lt");
        find.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("gd-sz-lt-03"), names(list));
        // A keyword of only spaces counts as empty, so the list shows the whole current scope
        // again: the two Shenzhen rows, not all rows.
        find.setText("  ");
        activity.findViewById(R.id.lfindimg).performClick();
        assertEquals(Arrays.asList("gd-sz-dx-02", "gd-sz-lt-03"), names(list));
    }

    @Test
    public void eachSortIconTogglesItsOrder() {
        // Marks hk-kl-02 as a favourite directly in the servers table before the screen opens, so
        // the favourite sort has one flagged row to move. The handle is closed so the activity's
        // own database use starts fresh.
        SQLiteDatabase writable = db.getWritableDatabase();
        writable.execSQL("update servers set collectid = 1 where hostName = 'hk-kl-02'");
        writable.close();
        LineActivity activity = open();
        ListView list = activity.findViewById(R.id.llinelist);
        select(activity.findViewById(R.id.larealist), "香港");
        activity.findViewById(R.id.ldisplaylineimg).performClick();
        // The first click on the name icon sorts descending and the second click sorts ascending.
        assertEquals(Arrays.asList("hk-xj-03", "hk-kl-02", "hk-kl-01", "hk-auto"), names(list));
        activity.findViewById(R.id.ldisplaylineimg).performClick();
        assertEquals(Arrays.asList("hk-auto", "hk-kl-01", "hk-kl-02", "hk-xj-03"), names(list));

        // Results are assigned in the current ascending order: hk-auto gets none, hk-kl-01 gets
        // 35ms, hk-kl-02 gets "-", and hk-xj-03 gets 5ms.
        String[] pings = {null, "35ms", "-", "5ms"};
        for (int i = 0; i < pings.length; i++) {
            ((VpnLine) list.getAdapter().getItem(i)).setPingResult(pings[i]);
        }
        activity.findViewById(R.id.ldisplayspeedimg).performClick();
        // In the first speed order, no result comes first, then "-", then 35ms and 5ms.
        assertEquals(Arrays.asList("hk-auto", "hk-kl-02", "hk-kl-01", "hk-xj-03"), names(list));
        activity.findViewById(R.id.ldisplayspeedimg).performClick();
        // The second click reverses the order: 5ms, 35ms, "-", then no result. Timed lines come
        // fastest first, and lines without a time go last.
        assertEquals(Arrays.asList("hk-xj-03", "hk-kl-01", "hk-kl-02", "hk-auto"), names(list));

        activity.findViewById(R.id.ldisplayrateimg).performClick();
        // The load sort is checked by the load column rather than by names, because the two idle
        // rows can appear in either order.
        assertEquals(Arrays.asList("高", "低", "空闲", "空闲"), column(list, VpnLine::getLoad));
        activity.findViewById(R.id.ldisplayrateimg).performClick();
        assertEquals(Arrays.asList("空闲", "空闲", "低", "高"), column(list, VpnLine::getLoad));

        // The flagged favourite hk-kl-02 moves to the top on the first click and to the bottom on
        // the second.
        activity.findViewById(R.id.ldisplaycollectimg).performClick();
        assertEquals("hk-kl-02", names(list).get(0));
        activity.findViewById(R.id.ldisplaycollectimg).performClick();
        assertEquals("hk-kl-02", names(list).get(3));
    }

    @Test
    public void pingOneLineStreamsItsOutputAndCopyPutsTheName() {
        LineActivity activity = open();
        ListView list = activity.findViewById(R.id.llinelist);
        select(activity.findViewById(R.id.larealist), "日本");
        contextMenu(list, 0, "复制线路名");
        assertEquals("jp-tk-01", clipboard());
        // Row 1 of the Japan list is pinged. The dialog's output view fills as ping prints, and
        // the test waits up to 20 s for the closing summary.
        contextMenu(list, 1, "测速");
        TextView output = AppDriver.dialog().findViewById(R.id.pingrow);
        assertTrue(driver.runUntil(() -> output.getText().toString().contains(pinged("127.0.0.12")), 20000));
    }

    @Test
    public void batchPingShowsEachResultThenDone() {
        // Adds a fifth Hong Kong line to the four from the server. The batch must end with four
        // timed results and one dash.
        db.saveServers(Arrays.asList("香港05,香港,5,香港,九龙,hk-kl-05,5,255.255.255.255,1194,空闲,1,,1,0,udp"));
        LineActivity activity = open();
        ListView list = activity.findViewById(R.id.llinelist);
        select(activity.findViewById(R.id.larealist), "香港");
        activity.findViewById(R.id.lbatspeed).performClick();
        // The completion toast alone is not enough. The rows on screen must also show the final
        // results, so the list is read after the batch.
        assertTrue(driver.runUntil(() -> ShadowToast.showedToast("已完成批量测速")
                && texts(list).stream().filter(t -> t.matches("\\d+ms")).count() == 4 && texts(list).contains("-"), 30000));
    }

    @Test
    public void batchPingResultsStayWithTheirLinesWhenTheAreaChanges() {
        LineActivity activity = open();
        ListView list = activity.findViewById(R.id.llinelist);
        select(activity.findViewById(R.id.larealist), "香港");
        activity.findViewById(R.id.lbatspeed).performClick();
        // The switch to Japan happens while the Hong Kong batch is still running. Results that
        // arrive later must not be written onto the Japan rows that now fill the list.
        driver.run(1300);
        select(activity.findViewById(R.id.larealist), "日本");
        driver.run(6000);
        // Both Japan lines still have no ping after the Hong Kong batch has had time to finish.
        assertEquals(Arrays.asList(null, null), column(list, VpnLine::getPing));
    }

    /** Pings on every tab, a batch ping and a refresh still run when the user leaves the screen. */
    @Test
    public void leavingTheScreenWhilePingsAndARefreshRunLetsThemEndQuietly() {
        // A minimal database: two Hong Kong lines, one in history and one in favourites, so each
        // tab has exactly one row to ping.
        db.clearServers();
        db.saveServers(Arrays.asList(served.get("hk-kl-01"), served.get("hk-kl-02")));
        db.saveMyLasts(Arrays.asList(served.get("hk-kl-02")));
        db.saveFavorites(Arrays.asList(served.get("hk-kl-01")));
        app.setSelectedAreaName("香港");
        // Points the app's refresh at the local server, so the refresh started below really
        // downloads and later writes to the database.
        app.setSys2DomainName("127.0.0.1:18080");
        app.setUsername("test");
        LineActivity activity = open();
        // A single ping, a batch ping and a refresh are all left running when the screen closes.
        contextMenu(activity.findViewById(R.id.llinelist), 0, "测速");
        activity.findViewById(R.id.lbatspeed).performClick();
        activity.findViewById(R.id.lflushline).performClick();
        leave(activity);
        // The second round opens a fresh screen and starts pings from the history and favourites
        // tabs before leaving again.
        activity = open();
        TabLayout tabs = activity.findViewById(R.id.linetablayout);
        tabs.getTabAt(1).select();
        driver.run(300);
        contextMenu(activity.findViewById(R.id.lalinelist), 0, "测速");
        tabs.getTabAt(2).select();
        driver.run(300);
        contextMenu(activity.findViewById(R.id.mlinelist), 0, "测速");
        leave(activity);
        // The driver records crashes. The message lists them if any occurred after the screens
        // were gone.
        assertTrue(driver.crashes.toString(), driver.crashes.isEmpty());
        // The refresh ran to its end despite the closed screen: it replaced the two stored Hong
        // Kong rows with the server's four.
        assertEquals(4, db.findByCountry("香港").size());
    }

    /** Closes the screen as the OS does after it finishes, and lets the work it started run out. */
    private void leave(Activity activity) {
        // finish() comes first, so the activity reports isFinishing during pause, stop and
        // destroy, as it would after a real close.
        activity.finish();
        driver.controllerOf(activity).pause().stop().destroy();
        // Seven seconds lets the pings and the refresh end while no activity is alive, which is
        // when late callbacks would touch destroyed views.
        driver.run(7000);
    }

    @Test
    public void pickedLineIsStoredAndShownOnTheMainScreen() {
        MainActivity main = driver.logInToMain();
        main.findViewById(R.id.mainchooselinelayout).performClick();
        // The line screen opens from the main screen, so picking a line returns control to
        // MainActivity rather than to a bare test launch.
        assertTrue(driver.runUntil(() -> driver.top() instanceof LineActivity, 20000));
        LineActivity activity = (LineActivity) driver.top();
        driver.run(300);
        ListView list = activity.findViewById(R.id.llinelist);
        select(activity.findViewById(R.id.larealist), "香港");
        int position = names(list).indexOf("hk-kl-02");
        // The click passes the laid-out row view, with the position used as the id.
        list.performItemClick(row(list, position), position, position);
        assertPicked(activity, "hk-kl-02", "香港");
        // Replays the lifecycle of coming back to the main screen: restart, start and resume. The
        // main screen must then show the new choice in its text.
        driver.controllerOf(main).pause().stop().restart().start().resume();
        driver.run(300);
        assertTrue(AppDriver.texts(main).toString(), AppDriver.texts(main).contains("香港02 -> hk-kl-02"));
    }

    @Test
    public void refreshDownloadsTheListAgainOrShowsTheNetworkError() {
        // Stores one Hong Kong line and one Japan line. With area "香港" selected, only hk-kl-01
        // shows before the refresh.
        db.clearServers();
        db.saveServers(Arrays.asList(served.get("hk-kl-01"), served.get("jp-tk-01")));
        app.setSelectedAreaName("香港");
        app.setSys2DomainName("127.0.0.1:18080");
        app.setUsername("test");
        LineActivity activity = open();
        ListView list = activity.findViewById(R.id.llinelist);
        View progress = activity.findViewById(R.id.number_progress_bar_one);
        assertEquals(Arrays.asList("hk-kl-01"), names(list));

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, the refresh must stop before any download, show the network
        // error dialog and leave the progress bar hidden.
        shadowOf(network).setActiveNetworkInfo(null);
        activity.findViewById(R.id.lflushline).performClick();
        assertTrue(AppDriver.texts(activity).contains(activity.getString(R.string.network_error)));
        assertEquals(View.GONE, progress.getVisibility());
        AppDriver.dialog().dismiss();

        // The original network info was saved above so it can be put back here.
        shadowOf(network).setActiveNetworkInfo(online);
        activity.findViewById(R.id.lflushline).performClick();
        // The progress bar is visible right after the click, so it shows during the download and
        // hides again when the toast appears.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(driver.runUntil(() -> ShadowToast.showedToast("已经完成刷新线路"), 20000));
        assertEquals(View.GONE, progress.getVisibility());
        // The refreshed list holds the server's four Hong Kong lines. jp-tk-01 stays out because
        // the area filter still applies.
        assertEquals(Arrays.asList("hk-kl-01", "hk-kl-02", "hk-xj-03", "hk-auto"), names(list));
    }

    @Test
    public void helpOpensTheMainHelpPageAndContactShowsTheNotice() {
        driver.logInToMain().findViewById(R.id.mainchooselinelayout).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof LineActivity, 20000));
        LineActivity activity = (LineActivity) driver.top();
        // The contact button shows a notice dialog and does not leave the screen.
        activity.findViewById(R.id.lcontactcs).performClick();
        assertTrue(AppDriver.texts(activity).contains("请参考帮助"));
        AppDriver.dialog().dismiss();
        // The help button closes the line screen, and the main screen then shows its pager at page
        // index 2.
        activity.findViewById(R.id.lchooseskill).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(driver.runUntil(() -> driver.top() instanceof MainActivity, 20000));
        driver.run(300);
        assertEquals(2, ((ViewPager) driver.top().findViewById(R.id.mainviewpager)).getCurrentItem());
    }

    @Test
    public void historyListsPicksDeletesAndMarksLinesThatLeftTheList() {
        // The rows are saved oldest first; the tab lists them newest first, with jp-tk-01 on top.
        // GONE is in no server row, so it stands for a line that left the list.
        db.saveMyLasts(Arrays.asList(served.get("hk-kl-02"), GONE, served.get("jp-tk-01")));
        checkSavedTab(1, R.id.lalinelist, R.id.lalineHostName, R.id.lalineAreaName, R.id.ladeleteline);
        // Afterwards the database holds only the two rows left after the delete, in the order the
        // tab showed them.
        assertEquals(Arrays.asList(GONE_NAME, "hk-kl-02"), db.getMyLasts().stream().map(VpnLine::getLineName).collect(Collectors.toList()));
    }

    @Test
    public void favouritesListPicksDeletesAndMarksLinesThatLeftTheList() {
        db.saveFavorites(Arrays.asList(served.get("hk-kl-02"), GONE, served.get("jp-tk-01")));
        checkSavedTab(2, R.id.mlinelist, R.id.mlineHostName, R.id.mlineAreaName, R.id.mdeleteline);
        assertEquals(Arrays.asList(GONE_NAME, "hk-kl-02"), db.getFavorites().stream().map(VpnLine::getLineName).collect(Collectors.toList()));
    }

    /** The end of ping's output: all of it reached the dialog. */
    private static String pinged(String ip) {
        // The expected end of a finished run of four echo requests, all answered. The dialog text
        // must contain this summary for the given address.
        return "--- " + ip + " ping statistics ---\n4 packets transmitted, 4 received";
    }

    private static final String GONE_NAME = "hk-old-09";
    /**
     * A line name that no stored server row has, so any saved list holding it has an entry whose
     * line no longer exists.
     */
    private static final String GONE = "香港09,香港,9,香港,九龙,hk-old-09,9,127.0.0.99,1194,空闲,1,,1,0,udp";

    /** The saved rows are, newest first: jp-tk-01, the line gone from the list, hk-kl-02. */
    private void checkSavedTab(int tab, int listId, int nameId, int areaId, int deleteId) {
        LineActivity activity = open();
        ((TabLayout) activity.findViewById(R.id.linetablayout)).getTabAt(tab).select();
        driver.run(300);
        ListView list = activity.findViewById(listId);
        // Shared by the history and favourites tests, which pass their own view ids. Row 1 is
        // always the missing line.
        assertEquals(Arrays.asList("jp-tk-01", GONE_NAME, "hk-kl-02"), names(list));
        TextView gone = row(list, 1).findViewById(nameId);
        // The missing line's name is drawn with the strike-through paint flag, and its area text
        // is empty.
        assertTrue((gone.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("", ((TextView) row(list, 1).findViewById(areaId)).getText().toString());
        assertEquals("日本", ((TextView) row(list, 0).findViewById(areaId)).getText().toString());

        // Picking the missing line shows a toast and keeps the screen open, so no missing line can
        // become the selection.
        list.performItemClick(row(list, 1), 1, 1);
        assertEquals("线路: " + GONE_NAME + "已经删除,请选择其它线路", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Deleting row 0 removes jp-tk-01 from the list at once, and the list shrinks to two rows.
        row(list, 0).findViewById(deleteId).performClick();
        driver.run(100);
        assertEquals(Arrays.asList(GONE_NAME, "hk-kl-02"), names(list));

        // After the delete, hk-kl-02 has moved to position 1. The copy and ping menu entries must
        // act on that row.
        contextMenu(list, 1, "复制线路名");
        assertEquals("hk-kl-02", clipboard());
        contextMenu(list, 1, "测速");
        TextView output = AppDriver.dialog().findViewById(R.id.pingrow);
        assertTrue(driver.runUntil(() -> output.getText().toString().contains(pinged("127.0.0.9")), 20000));
        AppDriver.dialog().dismiss();

        // Picking a line that still exists closes the screen and stores it, as picking from the
        // main list does.
        list.performItemClick(row(list, 1), 1, 1);
        assertPicked(activity, "hk-kl-02", "香港");
    }

    @Test
    public void firstUseAndAStoredLineThatLeftTheListOpenEveryTab() {
        LineActivity activity = open();
        ListView list = activity.findViewById(R.id.llinelist);
        // With nothing stored yet, the screen selects the first row of its list.
        assertEquals(((VpnLine) list.getAdapter().getItem(0)).getLineName(), app.getSelectedLineName());
        ((TabLayout) activity.findViewById(R.id.linetablayout)).getTabAt(2).select();
        driver.run(300);
        // With nothing saved, the history and favourites lists are empty but present.
        assertEquals(0, ((ListView) activity.findViewById(R.id.lalinelist)).getCount());
        assertEquals(0, ((ListView) activity.findViewById(R.id.mlinelist)).getCount());

        app.setSelectedAreaName("中国");
        // The stored line is not in any saved list. The screen must still open with the whole
        // China list and an empty last-choice text.
        app.setSelectedLineName("gd-old-99");
        db.saveMyLasts(Arrays.asList(GONE));
        activity = open();
        assertEquals(8, names(activity.findViewById(R.id.llinelist)).size());
        // The last-choice text stays empty when the stored line cannot be found.
        assertEquals("", ((TextView) activity.findViewById(R.id.lcurrenlineinfo)).getText().toString());
        ((TabLayout) activity.findViewById(R.id.linetablayout)).getTabAt(1).select();
        driver.run(300);
        // The history tab still lists the saved row for a line that is gone.
        assertEquals(Arrays.asList(GONE_NAME), names(activity.findViewById(R.id.lalinelist)));
    }

    private String prefs(String key) {
        // Returns null when the key was never written, so the assertions also catch a value that
        // was never stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    private void assertPicked(Activity activity, String line, String area) {
        // A picked line must close the screen and be written both to the app object and to default
        // preferences under the two keys read here.
        assertTrue(activity.isFinishing());
        assertEquals(line, app.getSelectedLineName());
        assertEquals(area, app.getSelectedAreaName());
        assertEquals(line, prefs("selectlinename"));
        assertEquals(area, prefs("selectareaname"));
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first item of the primary clip, which is where the copy menu entry puts the
        // line name.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
