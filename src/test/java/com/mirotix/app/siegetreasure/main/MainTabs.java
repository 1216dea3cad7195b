package com.mirotix.app.siegetreasure.main;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.mirotix.app.siegetreasure.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Method;
import java.time.Duration;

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

    /**
     * Drags a finger down the view from its top, far enough for a pull-to-refresh, and draws the
     * frames that follow: Robolectric draws none, and the refresh starts as the spinner's animation
     * ends in a drawn frame.
     */
    public static void pullDown(ViewGroup view) throws Exception {
        ShadowView.setUseRealViewAnimations(true);
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 40, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, 410, 0));
        Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
        drawChild.setAccessible(true);
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < view.getChildCount(); i++) {
                drawChild.invoke(view, screen, view.getChildAt(i), SystemClock.uptimeMillis());
            }
        }
        ShadowView.setUseRealViewAnimations(false);
    }
}
