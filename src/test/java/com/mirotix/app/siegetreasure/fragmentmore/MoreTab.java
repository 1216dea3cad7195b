package com.mirotix.app.siegetreasure.fragmentmore;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.main.MainActivity;
import com.mirotix.app.siegetreasure.main.MainTabs;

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
        return MainTabs.show(R.string.tab_more);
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
