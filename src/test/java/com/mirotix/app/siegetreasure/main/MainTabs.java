package com.mirotix.app.siegetreasure.main;

import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.mirotix.app.siegetreasure.R;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the main screen and taps the tab with the given title, as a user does. */
public final class MainTabs {

    private MainTabs() {
    }

    public static MainActivity show(int titleId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs_main);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(titleId).equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
