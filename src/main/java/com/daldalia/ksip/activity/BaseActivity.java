/*
 * Gives each subclass a shared frame: setContentView inflates activity_base, places the subclass
 * layout into its activity_content FrameLayout and sets up the toolbar. Subclasses tune it by
 * overriding showToolbar, showHomeAsUp and showOptionsMenu. The same call also replaces the static
 * serverListManager, which SplashActivity uses when it stores the downloaded list.
 */
package com.daldalia.ksip.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.daldalia.ksip.R;
import com.daldalia.ksip.VpnApplication;
import com.daldalia.ksip.database.DatabaseHelper;
import com.daldalia.ksip.f.VpnLine;
import com.daldalia.ksip.util.ActivityUtil;
import com.daldalia.ksip.util.AppUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The purpose of this class is to give every activity a nav drawer and the toolbar.
 */

public abstract class BaseActivity extends AppCompatActivity {
	static DatabaseHelper serverListManager;

	public static VpnLine connectedLine;

	private Toolbar toolbar;
	private DrawerLayout drawerLayout;

	protected boolean showHomeAsUp() {
		return true;
	}

	/**
	 * Returns the 32 lowercase hex digits of the MD5 digest, as SplashActivity.md5 does, or "" for
	 * null or empty input.
	 */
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

	public static void trackScreen(String screenName) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		// The menu is always inflated; returning showOptionsMenu() decides whether Android
		// displays it, so SplashActivity shows none.
		return showOptionsMenu();
	}

	protected boolean showOptionsMenu() {
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				// The Up button, so we can just call onBackPressed();
				onBackPressed();
				return true;
			}
			case R.id.action_settings:
				trackScreen("设置");
				// Every activity that shows this menu can open SetActivity from it.
				startActivity(new Intent(this, SetActivity.class));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityUtil.onActivityPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	protected boolean showToolbar() {
		return true;
	}

	@Override
	public void setContentView(int layoutResId)
	{
		drawerLayout = (DrawerLayout) getLayoutInflater()
				.inflate(R.layout.activity_base, null);
		FrameLayout frameLayout = drawerLayout
				.findViewById(R.id.activity_content);
		// Attached to frameLayout with attachToRoot true, so the subclass views become children of
		// the wrapper before it is installed.
		getLayoutInflater().inflate(layoutResId, frameLayout, true);
		super.setContentView(drawerLayout);
		// Looked up after super.setContentView, since the toolbar lives in activity_base rather
		// than in the subclass layout.
		toolbar = super.findViewById(R.id.toolbar);

		if (showToolbar()) {
			super.setSupportActionBar(toolbar);
		} else {
			toolbar.setVisibility(View.GONE);
		}

		if (showHomeAsUp()) {
			if (super.getSupportActionBar() != null) {
				super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				super.getSupportActionBar().setHomeButtonEnabled(true);
			}
		}


		// This field is static and replaced on every setContentView, so all activities share the
		// instance made by the latest one. Code that uses it must run after some activity has
		// called setContentView.
		serverListManager = new DatabaseHelper(this);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenWidth = displayMetrics.widthPixels;
		int screenHeight = displayMetrics.heightPixels;


		AppUtils.getCountryNames();

		VpnApplication application = (VpnApplication) getApplication();
	}
}
