/*
 * Launches the guide screen twice under Robolectric to check that the privacy consent dialog shows
 * on the first launch only. Agreeing closes it and reveals the login or register area, and a later
 * instance in the same test shows that area with no dialog.
 */
package com.mirotix.app.siegetreasure.guide;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.mirotix.app.siegetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    /**
     * Advances the main looper's clock by six seconds in 100 ms steps (60 × 100 ms), so the splash
     * animations and their delayed posts run before the asserts.
     */
    private static void runAnimations() {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void firstRunAsksForConsentOnceThenOffersLoginAndRegister() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        runAnimations();

        Dialog privacy = ShadowDialog.getLatestDialog();
        assertNotNull("the privacy dialog follows the splash", privacy);
        assertTrue(privacy.isShowing());
        privacy.getWindow().findViewById(R.id.tv_agree).performClick();
        runAnimations();

        assertTrue(!privacy.isShowing());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.rl_login_or_register).getVisibility());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.bt_login).getVisibility());

        // Clears the recorded dialogs, so the null check below can only pass if the second
        // activity opens no dialog.
        ShadowDialog.reset();
        GuideActivity again = Robolectric.buildActivity(GuideActivity.class).setup().get();
        runAnimations();
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_login_or_register).getVisibility());
    }
}
