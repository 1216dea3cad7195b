/*
 * Builds the main screen from four tool fragments. onCreate adds each fragment hidden to one
 * container, in one transaction, and adds a matching unselected tab, so list position and tab
 * position agree. Selecting a tab hides the fragment shown before and shows the one at that
 * position; shownTab keeps it between calls. Back presses are offered to shownTab first, and in
 * landscape the tab bar is hidden.
 */
package com.mirotix.app.siegetreasure.main;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.fragmentdraw.DrawnTopologyFragment;
import com.mirotix.app.siegetreasure.fragmentipc.IpcPreviewFragment;
import com.mirotix.app.siegetreasure.fragmentmore.MoreFragment;
import com.mirotix.app.siegetreasure.fragmentwifi.WifiTestFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: hosts the tool tabs in one container and switches them by show/hide from the
 * bottom tab bar.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Kept in the same order as the tab bar's tabs, because showTab indexes this list by tab
     * position.
     */
    private final List<Fragment> tabs = new ArrayList<>();
    private TabLayout tabBar;
    /**
     * Null until the first selection, which is why showTab checks it before hiding.
     */
    private Fragment shownTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabBar = findViewById(R.id.tabs_main);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        addTab(transaction, new IpcPreviewFragment(), R.string.tab_ipc);
        addTab(transaction, new WifiTestFragment(), R.string.tab_wifi);
        addTab(transaction, new DrawnTopologyFragment(), R.string.tab_draw);
        addTab(transaction, new MoreFragment(), R.string.tab_more);
        transaction.commit();

        tabBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The tabs were added unselected, so no fragment is visible until this selection reaches
        // the listener and runs showTab(0).
        if (tabBar.getTabCount() > 0) {
            tabBar.getTabAt(0).select();
        }
    }

    private void addTab(FragmentTransaction transaction, Fragment fragment, int titleId) {
        tabs.add(fragment);
        // Passing false keeps the new tab unselected, and hide leaves the fragment invisible; only
        // showTab ever makes a tab's fragment visible.
        tabBar.addTab(tabBar.newTab().setText(titleId), false);
        transaction.add(R.id.fl_main, fragment).hide(fragment);
    }

    private void showTab(int position) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (shownTab != null) {
            transaction.hide(shownTab);
        }
        // Swapping shownTab inside the same transaction as the hide means the old tab disappears
        // and the new one appears in one commit.
        shownTab = tabs.get(position);
        transaction.show(shownTab).commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the IP-camera tab's fullscreen turns the screen: its video then takes the whole screen.
        tabBar.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // A tab that uses back itself (selection mode, fullscreen) is asked first.
        if (shownTab instanceof IpcPreviewFragment && ((IpcPreviewFragment) shownTab).handleBackPressed()) return;
        if (shownTab instanceof WifiTestFragment && ((WifiTestFragment) shownTab).handleBackPressed()) return;
        if (shownTab instanceof DrawnTopologyFragment && ((DrawnTopologyFragment) shownTab).handleBackPressed()) return;
        // Reached when no asked tab consumed the press; the more tab is never asked, so back on it
        // always goes to the default handling.
        super.onBackPressed();
    }
}
