/*
 * Shows three line-related fragments as swipeable tabs under a toolbar whose navigation icon
 * closes the activity. The fragments are built once in a fixed order, and the pager adapter takes
 * each page title from tabTitles at the same index. The selected tab gets a bold custom view and
 * its title is appended to the toolbar title; deselecting a tab removes its custom view.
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

public class LineManyActivity extends BaseActivity
{
    private Toolbar toolbar;
    /**
     * Indexed by page position in getPageTitle and for the first tab's initial view, so entry i
     * must name fragment i.
     */
    String[] tabTitles = new String[]{
            "选择线路",
            "最近使用",
            "我的收藏"
    };
    TabLayout tabLayout;
    ViewPager viewPager;
    List<Fragment> fragments;

    /**
     * The order here sets the tab order: positions 0, 1 and 2 match the three titles.
     */
    private void initFragments()
    {
        fragments = new ArrayList<>();
        fragments.add(new ChooseLineFragment());
        fragments.add(new LineListFragment2());
        fragments.add(new LinesFragment());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_many);

        toolbar = findViewById(R.id.preferenceToolbarlinemany);
        toolbar.setTitle(getString(R.string.app_name) + " 选择线路");
        // This toolbar is not set as the support action bar, so its navigation click is handled
        // here directly.
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        tabLayout = findViewById(R.id.mlinetablayout);
        viewPager = findViewById(R.id.mlineviewpager);
        initFragments();
        LineManyTabAdapter adapter = new LineManyTabAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // The first tab is already selected before the listener below is added, so its bold custom
        // view is set by hand.
        TextView tabView = (TextView) LayoutInflater.from(getApplication()).inflate(R.layout.tab_item, null);
        tabView.setText(tabTitles[0]);
        tabView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tabLayout.getTabAt(0).setCustomView(tabView);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
                // Removing the custom view restores the default tab text, so only the selected tab
                // is bold.
                tab.setCustomView(null);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                TextView tabView = (TextView) LayoutInflater.from(getApplication()).inflate(R.layout.tab_item, null);
                tabView.setText(tab.getText());
                tabView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tab.setCustomView(tabView);
                // The toolbar title follows the selected tab: the app name, a space, then the tab
                // text.
                toolbar.setTitle(getString(R.string.app_name) + " " + tab.getText());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
    }

    /**
     * Serves the prebuilt fragments by position and takes its page count from the list size,
     * sharing the list the activity filled.
     */
    private class LineManyTabAdapter extends FragmentPagerAdapter
    {
        private List<Fragment> fragments;

        public LineManyTabAdapter(FragmentManager fragmentManager, List<Fragment> fragments)
        {
            super(fragmentManager);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position)
        {
            return fragments.get(position);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return tabTitles[position];
        }
    }
}
