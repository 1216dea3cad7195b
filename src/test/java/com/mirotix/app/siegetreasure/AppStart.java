/*
 * Launches one app screen under Robolectric and saves what it shows. Optional system properties
 * first fake the host's Wi-Fi connection and the back camera's view angles. The activity answering
 * the chosen intent within the app's package is then resolved, built and given ten simulated
 * seconds of main-looper time. The window and every dialog still showing are drawn into one
 * bitmap, which is written out, while visible non-empty texts are printed in view-tree order.
 */
package com.mirotix.app.siegetreasure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the launcher activity, or the screen named by
 * -Dactivity=ACTION, runs the main looper through its animations, writes a PNG of the screen to
 * target/screens/ and prints the texts on it. -Dwifi=SSID sets the Wi-Fi network the host is on (with location on and allowed);
 * -Dcamera=H,V the back camera's view angles.
 * Not part of the test suite (surefire's default pattern does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // An unset or empty value skips all of the Wi-Fi setup.
        String ssid = System.getProperty("wifi");
        if (ssid != null && !ssid.isEmpty()) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
            shadowOf(wifi).setConnectionInfo(info);
            // an installer on Wi-Fi has location on and allowed, which Wi-Fi scans need
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
            LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
            // Only the network provider is switched on here; the other providers are left as they
            // are.
            shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        }

        String camera = System.getProperty("camera");
        if (camera != null && !camera.isEmpty()) {
            // the back camera's view angles (degrees), which every real camera reports, and leave to use it
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
            // The value must be "H,V": without a comma, split(",")[1] throws
            // ArrayIndexOutOfBoundsException.
            Camera back = Camera.open();
            back.getParameters().set("horizontal-view-angle", camera.split(",")[0]);
            back.getParameters().set("vertical-view-angle", camera.split(",")[1]);
            back.release();
        }

        // An empty default means the launcher intent is used.
        String action = System.getProperty("activity", "");
        Intent intent = action.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(action);
        // Limits resolution to this app's activities; if none answers, resolveActivity returns
        // null and the run stops with the exception below.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (resolved == null) {
            throw new IllegalArgumentException("no activity answers " + intent);
        }
        // The landscape qualifier is set before the activity is built, so it inflates and lays out
        // for the turned screen.
        if (resolved.activityInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
        // setup takes the activity through create, start, post-create, resume and visible, as on a
        // device.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // 100 steps of 100 ms give 10 s of simulated main-thread time for animations and delayed
        // posts to run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View decor = activity.getWindow().getDecorView();
        // Math.max with 1 keeps createBitmap from getting a zero size when the decor was never
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White first, so areas the window leaves transparent come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        System.out.println("== " + activityClass.getSimpleName());
        printTexts(decor);

        // The shown-dialogs list can hold dialogs already dismissed, so only those still showing
        // are drawn.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) {
                continue;
            }
            View dialogView = dialog.getWindow().getDecorView();
            // Half-transparent black dims the screen that is already drawn, before each dialog
            // goes on top.
            canvas.drawColor(0x80000000);
            canvas.save();
            // Centres the dialog: a bitmap 720 pixels wide and a dialog 600 wide give an x offset
            // of 60; save and restore undo the shift for the next dialog.
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f,
                    (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
            System.out.println("== dialog");
            printTexts(dialogView);
        }

        // Relative to the working directory; if the folder cannot be made, the failure shows up
        // when FileOutputStream opens the file.
        File dir = new File("target/screens");
        dir.mkdirs();
        // Named after the activity class, so running the same screen again overwrites its file.
        File png = new File(dir, activityClass.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not visible hides its whole subtree, so the walk stops there for both
        // GONE and INVISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Parent before children, depth first, so texts print in the order the view tree holds
        // them.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
