/*
 * Presents two settings fragments as pages of a ViewPager tied to a TabLayout, inside the wrapper
 * that BaseActivity.setContentView builds. initFragments fills the list that SetPagerAdapter
 * serves by position, and page titles are read from tabTitles at the same index. Tab changes
 * relabel the toolbar, and an int extra "setpage" picks the opening page.
 */
package com.daldalia.ksip.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daldalia.ksip.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置页面，包含基本设置和定时设置两个标签页
 */

public class SetActivity extends BaseActivity {

	private Toolbar toolbar;

	TabLayout tabLayout;
	ViewPager viewPager;

	/**
	 * Read by position alongside fragments, so it needs one entry per fragment in the same order;
	 * a third fragment without a third title would throw ArrayIndexOutOfBoundsException.
	 */
	String[] tabTitles = {
			"基本设置",
			"定时设置"
	};
	List<Fragment> fragments;

	private void initFragments() {
		fragments = new ArrayList<Fragment>();
		fragments.add(new SettingsFragment());
		fragments.add(new SettingsFragment2());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);

		toolbar = super.findViewById(R.id.preferenceToolbarset);
		toolbar.setTitle(getString(R.string.app_name) + " 设置");
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetActivity.this.finish();
			}
		});

		tabLayout = findViewById(R.id.settablayout);
		viewPager = findViewById(R.id.setviewpager);

		initFragments();
		viewPager.setAdapter(new SetPagerAdapter(getSupportFragmentManager(), fragments));
		tabLayout.setupWithViewPager(viewPager);


		final TextView tabOne = (TextView) LayoutInflater.from(this.getApplication()).inflate(R.layout.set_tab_item, null);
		tabOne.setText(tabTitles[0]);
		tabOne.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		// Tab 0 gets its bold label here directly, because the listener below is registered only
		// afterwards; its text is tabTitles[0], which matches the adapter title.
		tabLayout.getTabAt(0).setCustomView(tabOne);

		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
				// Passes null where onTabSelected passes its bold label, so this undoes what onTabSelected set.
				tab.setCustomView(null);
			}

			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				final TextView tabLabel = (TextView) LayoutInflater.from(SetActivity.this.getApplication()).inflate(R.layout.set_tab_item, null);
				tabLabel.setText(tab.getText());
				tabLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				tab.setCustomView(tabLabel);
				toolbar.setTitle(getString(R.string.app_name) + " " + tab.getText());
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{

			}
		});

		// The default 0 is already the pager's first page, so only a nonzero extra moves it;
		// setpage=1 opens SettingsFragment2.
		int targetpage = getIntent().getIntExtra("setpage", 0);
		if(targetpage != 0)
		{
			viewPager.setCurrentItem(targetpage);
		}

	}

	private class SetPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;

		public SetPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}
}
