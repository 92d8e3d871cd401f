/*
 * Hosts the app's main screen: a ViewPager of four fragments kept in step with a bottom navigation
 * bar, plus a side drawer whose items either switch pages or start other activities, share the
 * download link or log out. onCreate builds the toolbar, drawer and navigation, copies saved
 * settings from SettingsPrefs into the AppController, then wires pager and bottom bar so that
 * selecting a page in either one updates the other. The back key first walks back through the Buy
 * or Help page's WebView history, then needs a second press within two seconds before the process
 * exits. A chained guided tour of four highlighted views runs on first launch and again whenever
 * the stored version name differs from the installed one.
 */
package com.daldalia.ksip.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.binioter.guideview.Guide;
import com.binioter.guideview.GuideBuilder;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.king.view.circleprogressview.CircleProgressView;
import com.daldalia.ksip.AppController;
import com.daldalia.ksip.R;
import com.daldalia.ksip.f.ImageTourStep;
import com.daldalia.ksip.f.ProgressTourStep;
import com.daldalia.ksip.f.TextTourStep;
import com.daldalia.ksip.f.ToolbarTourStep;
import com.daldalia.ksip.util.SettingsPrefs;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Time in milliseconds of the last back press that showed the exit toast; it starts at 0, so
     * the first press always shows the toast instead of exiting.
     */
    private long lastBackPressTime;
    ViewPager viewPager;//菜单界面使用
    BottomNavigationView bottomNavigation;
    /**
     * Bottom menu item the page listener last marked checked; null until the first page change,
     * when it is set to item 0.
     */
    MenuItem checkedMenuItem;
    /**
     * Page fragments in pager order; indexes 0 to 3 must line up with the bottom menu items, the
     * drawer cases and the back-key code that reaches into indexes 1 and 2 for their WebViews.
     */
    List<Fragment> fragments;

    //菜单界面使用
    private class FragmentAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        private List<Fragment> fragments;

        /**
         * Serves the fixed fragment list to the pager, which asks for pages and titles by
         * position.
         */
        public FragmentAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title comes from the bottom menu item at the same position, so the menu needs at
            // least as many items as the fragment list.
            return bottomNavigation.getMenu().getItem(position).getTitle().toString();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }


    private void setupDrawer(Toolbar toolbar) {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer; the two strings are
        // accessibility descriptions for opening and closing.
        androidx.appcompat.app.ActionBarDrawerToggle toggle = new
                androidx.appcompat.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );
        drawer.addDrawerListener(toggle);
        // Placeholder listener with empty callbacks; it changes nothing about drawer behaviour.
        DrawerLayout.SimpleDrawerListener drawerListener = new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }
        };
        drawer.addDrawerListener(drawerListener);
        // Syncs the toggle's icon with the drawer's current open or closed state; it is called
        // after the listener is added.
        toggle.syncState();
    }

    private void setupNavigation() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list lets the drawer icons show in their own colours instead of a uniform
        // tint.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
    }

    private Toolbar setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbarr);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
        return toolbar;
    }

    /**
     * Order here fixes the page indexes: 0 main, 1 buy, 2 help, 3 mine.
     */
    private void initFragments() {
        fragments = new ArrayList<>();
        fragments.add(new MainFragment());
        fragments.add(new BuyFragment());
        fragments.add(new HelpFragment());
        fragments.add(new MineFragment());
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The first three drawer items reuse pager indexes 0 to 2; page 3 is reached only through
        // the bottom bar or the page extra.
        if (id == R.id.nav_home) {
            viewPager.setCurrentItem(0);
        } else if (id == R.id.nav_buy) {
            viewPager.setCurrentItem(1);
        } else if (id == R.id.nav_help) {
            viewPager.setCurrentItem(2);
        } else if (id == R.id.nav_share) {
            // Shares plain text made of the app name and the download URL held by the
            // AppController.
            AppController appcontroller = (AppController) getApplicationContext();
            Intent sharesintent = new Intent();
            sharesintent.setAction(Intent.ACTION_SEND);//设置分享动作
            sharesintent.setType("text/plain");
            sharesintent.putExtra(Intent.EXTRA_SUBJECT, "分享: " + getString(R.string.app_name));
            sharesintent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + ": " + appcontroller.getUrlDownload());
            // Wrapping in a chooser makes the system show the app picker each time instead of a
            // remembered default.
            sharesintent = Intent.createChooser(sharesintent, "分享: " + getString(R.string.app_name));//弹窗
            startActivity(sharesintent);
        } else if (id == R.id.nav_set) {
            startActivity(new Intent(this, SetActivity.class));
        } else if (id == R.id.nav_userinfo) {
            startActivity(new Intent(this, MyuserinfoActivity.class));
        } else if (id == R.id.nav_userpass) {
            startActivity(new Intent(this, MypassinfoActivity.class));
        } else if (id == R.id.nav_mobile) {
            startActivity(new Intent(this, MymobileActivity.class));
        } else if (id == R.id.nav_reckoninfo) {
            startActivity(new Intent(this, BuylogActivity.class));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.nav_logout) {
            // Clears the logged-in flag, then starts the login screen with CLEAR_TASK and NEW_TASK
            // so the current task, this activity included, is removed and back cannot return here.
            AppController appcontroller = (AppController) getApplicationContext();
            appcontroller.setLoggedIn(false);
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
        }
        // The drawer closes after every item, including ones that start another activity;
        // returning true marks the tapped item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    protected boolean showHomeAsUp() {
        return true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks this screen to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);
        // The toolbar is set up first because the drawer toggle needs it.
        Toolbar toolbar = setupToolbar();
        setupDrawer(toolbar);
        setupNavigation();

        //读取设置参数化保存到config
        AppController appcontroller = (AppController) getApplicationContext();
        appcontroller.setSelectedAreaName(SettingsPrefs.getSelectAreaName());//0 使用 地区
        appcontroller.setSelectedLineName(SettingsPrefs.getSelectLineName());//1 使用 线路
        appcontroller.setProtocolType(SettingsPrefs.getProto());//2 使用 协议
        appcontroller.setDisconnectAction(SettingsPrefs.getDisconnectDo());//3
        appcontroller.setAutoStartApp(SettingsPrefs.isAutoStartApp());//4 自启动
        appcontroller.setAutoConnectLast(SettingsPrefs.isAutoConnectLast());//5 自动连接
        appcontroller.setHideMain(SettingsPrefs.isHideMain());//6 隐藏界面
        appcontroller.setOneLineAutoEnabled(SettingsPrefs.isOneLineAuto());//7 测速1
        appcontroller.setOneLineInterval(SettingsPrefs.getOneLineTime());//8 测速1
        appcontroller.setManyLineAutoEnabled(SettingsPrefs.isManyLineAuto());//9 测速N
        appcontroller.setManyLineInterval(SettingsPrefs.getManyLineTime());//10 测速N
        appcontroller.setLoopMode(SettingsPrefs.getManyLineLoopMode());//11 测速N

        bottomNavigation = findViewById(R.id.bnv1);
        // Null tint keeps the bottom bar icons in their own colours.
        bottomNavigation.setItemIconTintList(null);
        // Marks the first item to match the pager's starting page 0.
        bottomNavigation.getMenu().getItem(0).setChecked(true);
        // Taps on the bottom bar only move the pager; the check mark is then updated by the page
        // listener below.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.bnv_item1:
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.bnv_item2:
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.bnv_item3:
                        viewPager.setCurrentItem(2);
                        break;
                    case R.id.bnv_item4:
                        viewPager.setCurrentItem(3);
                        break;
                }
                return true;
            }
        });
        // viewPager is assigned after the bottom-bar listener is set, which works because that
        // listener only runs on later taps.
        viewPager = findViewById(R.id.mainviewpager);
        initFragments();
        FragmentAdapter adapter = new FragmentAdapter(
                getSupportFragmentManager(),
                fragments
        );
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On the first page change nothing has been tracked yet, so item 0, checked at
                // start-up, is taken as the one to uncheck.
                if (checkedMenuItem == null) {
                    checkedMenuItem = bottomNavigation.getMenu().getItem(0);
                }
                checkedMenuItem.setChecked(false);
                checkedMenuItem = bottomNavigation.getMenu().getItem(position);
                checkedMenuItem.setChecked(true);
            }
        });
        // An optional "page" extra opens a given tab; 0 is skipped because the pager already
        // starts there.
        int page = getIntent().getIntExtra("page", 0);
        if (page != 0) {
            viewPager.setCurrentItem(page);
        }
        // The tour runs when the first-login flag is unset or the stored version differs; for
        // example a stored "1.0" and an installed "1.1" show it again after an update even with
        // the flag set.
        if (!SettingsPrefs.isFirstLogin() || !SettingsPrefs.getFirstLoginVersion().equals(MainActivity.getVersionName(this))) {
            // Posted to the toolbar so the tour starts after the pending layout pass, once the
            // highlighted views have a size and place.
            toolbar.post(new Runnable() {
                @Override
                public void run() {
                    showToolbarTour();
                    // The version is stored only when the tour actually runs, while the flag on
                    // the next line is set at once.
                    SettingsPrefs.setFirstLoginVersion(MainActivity.getVersionName(MainActivity.this));
                }
            });
            SettingsPrefs.setFirstLogin(true);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the Buy or Help page first navigates the page's WebView history; every other
        // case falls to the two-press exit check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (viewPager.getCurrentItem() == 2) {
                // Assumes the help fragment's view is already created, since it is read from the
                // fragment at index 2.
                WebView helpWebView = fragments.get(2).getView().findViewById(R.id.webView5);
                AppController appcontroller = (AppController) getApplicationContext();
                String helpHomeUrl = getResources().getString(R.string.url_help);
                // The help home URL comes from a resource with a "web_domainname" placeholder
                // replaced by the current domain.
                helpHomeUrl = helpHomeUrl.replace("web_domainname", appcontroller.getWebDomainName());
                String helpCurrentUrl = helpWebView.getUrl();
                // Goes back only when history exists and the page is not the help home, or its URL
                // is empty; on the home page the press counts toward exiting.
                if (helpWebView.canGoBack() && (TextUtils.isEmpty(helpCurrentUrl) || !helpHomeUrl.equals(helpCurrentUrl))) {
                    helpWebView.goBack();
                    return true;
                } else {
                    // A press more than 2000 ms after the last toast shows the toast again and
                    // records the time; a closer press falls through to exit.
                    if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                        Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                        lastBackPressTime = System.currentTimeMillis();
                        return true;
                    }
                }
            } else if (viewPager.getCurrentItem() == 1) {
                WebView buyWebView = fragments.get(1).getView().findViewById(R.id.webView2);
                AppController appcontroller = (AppController) getApplicationContext();
                String buyHomeUrl = getResources().getString(R.string.url_wap_buy);
                buyHomeUrl = buyHomeUrl.replace("wap_domainname", appcontroller.getWapDomainName());
                String username = appcontroller.getUsername();
                // The buy home URL must be rebuilt exactly as the page is loaded so equals can
                // recognise it: UserName is the encoded user name, and secstr is characters 8 to
                // 13 of the md5 of characters 6 to 11 of the user name's md5.
                buyHomeUrl = buyHomeUrl + "?UserName=" + Uri.encode(username) + "&secstr=" + BaseActivity
                        .md5(BaseActivity.md5(username).substring(6, 12))
                        .substring(8, 14);
                String buyCurrentUrl = buyWebView.getUrl();
                if (buyWebView.canGoBack() && (TextUtils.isEmpty(buyCurrentUrl) || !buyHomeUrl.equals(buyCurrentUrl))) {
                    buyWebView.goBack();
                    return true;
                } else {
                    if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                        Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                        lastBackPressTime = System.currentTimeMillis();
                        return true;
                    }
                }
            } else {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                    return true;
                }
            }
            // Reached on a second press within two seconds, for example toast at 10,000 ms and
            // press at 11,500 ms, a gap of 1,500; the whole process ends instead of only finishing
            // the activity.
            System.exit(0);
            return true;
        } else {
            // Other keys keep the default handling.
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the new one and its page extra.
        setIntent(intent);
        int page = getIntent().getIntExtra("page", 0);
        if (page != 0) {
            viewPager.setCurrentItem(page);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Asks for the options menu to be rebuilt on each return to this screen.
        invalidateOptionsMenu();
        // Re-checks the bottom item for the current page, since its checked state may not match
        // after the activity returns.
        bottomNavigation.getMenu().getItem(viewPager.getCurrentItem()).setChecked(true);
    }

    /**
     * Returns the installed version name, or null if the package lookup fails.
     */
    public static String getVersionName(Context context) {
        // 获取packagemanager的实例
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        String versionName = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * First of four tour steps; each step's onDismiss opens the next, in the order toolbar, line
     * image, progress circle, connection text.
     */
    public void showToolbarTour() {
        Toolbar tb = findViewById(R.id.toolbarr);
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(tb);
        // Alpha 150 of 255 sets how dark the overlay around the highlighted view is.
        builder.setAlpha(150);
        builder.setHighTargetCorner(20);
        builder.setHighTargetPadding(10);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                showImageTour();
            }
        });
        builder.addComponent(new ToolbarTourStep());
        builder.createGuide().show(this);
    }

    public void showImageTour() {
        ImageView iv = findViewById(R.id.mainchooselineimg);
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(iv);
        builder.setAlpha(150);
        builder.setHighTargetCorner(20);
        builder.setHighTargetPadding(10);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                showProgressTour();
            }
        });
        builder.addComponent(new ImageTourStep());
        builder.createGuide().show(this);
    }

    public void showProgressTour() {
        CircleProgressView cpv = findViewById(R.id.maincpv);
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(cpv);
        builder.setAlpha(150);
        // This step uses graph style 1 for the highlight instead of a corner radius and padding
        // like the other steps.
        builder.setHighTargetGraphStyle(1);
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
                showTextTour();
            }
        });
        builder.addComponent(new ProgressTourStep());
        builder.createGuide().show(this);
    }

    public void showTextTour() {
        TextView tv = findViewById(R.id.mainyesnoconnect);
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(tv);
        builder.setAlpha(150);
        builder.setHighTargetCorner(20);
        builder.setHighTargetPadding(10);
        // Last step of the chain; its dismiss callback is empty, so the tour ends here.
        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismiss() {
            }
        });
        builder.addComponent(new TextTourStep());
        Guide finishLoginTour = builder.createGuide();
        finishLoginTour.setShouldCheckLocInWindow(false);
        finishLoginTour.show(this);
    }

}
