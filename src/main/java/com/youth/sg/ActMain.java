/*
 * Shows four tabs in the action bar, tied to a ViewPager whose pages come from AdpTabMain. Each
 * side's listener moves the other, so the tabs and the swiped page stay in step. Picking a tab
 * also hands its position to LibPrefs.setSelectedTab. On create, getSelectedTab reads that
 * position back and selects it. The menu's refresh item clears the image loader's caches and
 * rebuilds the pages, and back may show an interstitial before finishing.
 */
package com.youth.sg;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ActMain extends FragmentActivity {
    private ViewPager pager;
    private AdpTabMain TabAdapter;
    private ActionBar actionBar;
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);

        imageLoader = ImageLoader.getInstance();

        TabAdapter = new AdpTabMain(getApplicationContext(), getSupportFragmentManager());

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // on changing the page
                // make respected tab selected
                actionBar = getActionBar();
                // When a swipe selects a tab, its onTabSelected sets the pager to the page it
                // already shows, so the two listeners do not keep calling each other.
                actionBar.setSelectedNavigationItem(position);
            }
        });
        // The listener goes on before the adapter, so no page change is missed once pages exist.
        pager.setAdapter(TabAdapter);

        actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // on tab selected
                // show respected fragment view
                int selectedTab = tab.getPosition();
                // The stored position is what onCreate reads back later.
                LibPrefs.setSelectedTab(getApplicationContext(), selectedTab);
                pager.setCurrentItem(selectedTab);
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };
        // The order of these four calls fixes the tab positions 0 to 3, which must match
        // AdpTabMain's count of 4 and the pos it passes to FrgMain.newInstance. Adding them
        // unselected keeps onTabSelected from firing until the saved tab is selected below.
        actionBar.addTab(actionBar.newTab().setText("Hot").setTabListener(tabListener), false);
        actionBar.addTab(actionBar.newTab().setText("New").setTabListener(tabListener), false);
        actionBar.addTab(actionBar.newTab().setText("Top").setTabListener(tabListener), false);
        actionBar.addTab(actionBar.newTab().setText("Fav").setTabListener(tabListener), false);

        // make the tab state similar when restored
        int selectedTab = LibPrefs.getSelectedTab(this);
        actionBar.setSelectedNavigationItem(selectedTab);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mn_main, menu);
        // The refresh item is added in code on top of the inflated mn_main items, using
        // R.id.menuid_refresh so onOptionsItemSelected can match it.
        MenuItem menuItem_Refresh = menu.add(0, R.id.menuid_refresh, 0, "Refresh");
        menuItem_Refresh.setIcon(R.drawable.ic_menu_refresh);
        MenuItemCompat.setShowAsAction(menuItem_Refresh, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public void onBackPressed() {
        // finish() replaces the default back handling, so the activity always closes after the
        // interstitial call.
        AppBrain.getAds().maybeShowInterstitial(this);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items report true; anything else takes whatever the superclass returns.
        boolean bResult = true;
        switch (item.getItemId()) {
        case R.id.menuid_rating:
            LibPrefs.launchMarket(this);
            LibPrefs.disableRater(this);
            break;
        case R.id.menuid_refresh:
            // bypass cache
            imageLoader.clearMemoryCache();
            imageLoader.clearDiskCache();
            // AdpTabMain returns POSITION_NONE for every page, so this recreates all four tab
            // fragments.
            TabAdapter.notifyDataSetChanged();
            Toast.makeText(this, "Cache Cleared", Toast.LENGTH_SHORT).show();
            break;
        default:
            // check additional menu item
            bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }
}
