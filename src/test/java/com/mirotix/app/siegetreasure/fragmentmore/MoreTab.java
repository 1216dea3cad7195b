package com.mirotix.app.siegetreasure.fragmentmore;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: opens the main screen's More tab as a user does and follows its buttons. */
public final class MoreTab {

    private MoreTab() {
    }

    /** The main screen, with the More tab shown. */
    public static MainActivity show() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs_main);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(R.string.tab_more).equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
        return main;
    }

    /** Taps the button on the More tab and starts the screen it asks for. */
    public static Activity open(int buttonId) {
        Activity main = show();
        main.findViewById(buttonId).performClick();
        return startNext(main);
    }

    /** Starts the screen that the activity last asked for, resolved by the manifest. */
    public static Activity startNext(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("the manifest answers " + intent.getAction(), info);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most about ten seconds. */
    public static boolean waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    public interface Condition {
        boolean holds();
    }
}
