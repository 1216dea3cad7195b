/*
 * Drives the lens simulation screen the way a user does, through the More tab. It checks that the
 * camera permission is asked for before the screen starts. It checks that the horizontal and
 * vertical angle labels follow the ratio, target and focal spinners. It also checks that a missing
 * back camera ends in an error dialog and a finished screen. Every test runs in landscape, and the
 * last test swaps in its own Camera shadow through its config.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LensSimulationActivityTest {

    /**
     * Joins the horizontal and vertical labels with one space, the form the assertions compare,
     * such as "83° 67°".
     */
    private static String angles(Activity lens) {
        return ((TextView) lens.findViewById(R.id.tv_horizontal)).getText() + " "
                + ((TextView) lens.findViewById(R.id.tv_vertical)).getText();
    }

    /**
     * Idling the main looper lets the spinner's selection listener run, so the labels show the new
     * choice before they are read again.
     */
    private static void select(Activity lens, int spinnerId, int position) {
        ((Spinner) lens.findViewById(spinnerId)).setSelection(position);
        MoreTab.idle();
    }

    @Test
    public void cameraPermissionIsAskedForFirst() {
        Activity main = MoreTab.show();
        main.findViewById(R.id.bt_lens_simulation).performClick();
        // With no permission granted, the tap only shows a dialog and starts no screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void anglesFollowFocalLengthSensorSizeAndRatio() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted on the application, so the tap starts the screen instead of
        // showing the dialog from the first test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The phone's own view angles, which every real camera reports.
        Camera camera = Camera.open();
        camera.getParameters().set("horizontal-view-angle", "62.2");
        camera.getParameters().set("vertical-view-angle", "48.8");
        // The test releases its own handle before the screen starts.
        camera.release();
        Activity lens = MoreTab.open(R.id.bt_lens_simulation);

        // 4:3, 4 mm and a 1/2" sensor at first
        assertEquals("83° 67°", angles(lens));
        // Positions are indices into each spinner's list, and choices carry over between steps, so
        // each expected pair depends on every selection made before it.
        select(lens, R.id.spinner_target, 3);
        assertEquals("47° 37°", angles(lens));
        select(lens, R.id.spinner_target, 1);
        select(lens, R.id.spinner_focal, 0);
        assertEquals("90° 74°", angles(lens));
        select(lens, R.id.spinner_ratio, 1);
        select(lens, R.id.spinner_target, 2);
        select(lens, R.id.spinner_focal, 4);
        assertEquals("35° 20°", angles(lens));
    }

    /** A phone without a back camera: Camera.open() gives null. */
    @Implements(Camera.class)
    public static class ShadowNoBackCamera extends ShadowCamera {
        /**
         * Replaces the static open(), so every Camera.open() call made while this shadow is active
         * returns null.
         */
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowNoBackCamera.class)
    public void withoutABackCameraItSaysSoAndLeaves() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity lens = MoreTab.open(R.id.bt_lens_simulation);
        // The dialog need not exist right after setup, so the looper is run repeatedly until one
        // does.
        assertTrue(MoreTab.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("打开相机遇到问题，将退出预览！", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Pressing the positive button is what finishes the screen, and waitFor then polls
        // isFinishing.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(MoreTab.waitFor(lens::isFinishing));
    }
}
