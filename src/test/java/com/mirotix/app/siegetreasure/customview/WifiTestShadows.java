package com.mirotix.app.siegetreasure.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers for the Wi-Fi monitor: Robolectric has no TextureView surface, so
 * {@link BitmapTextureView} draws each locked canvas into a bitmap of the view's size and keeps
 * the last posted one; {@link FreshScanWifiManager} hands out a new scan list on each call, as the
 * platform does, so that callers may clear what they get.
 */
public class WifiTestShadows {

    @Implements(TextureView.class)
    public static class BitmapTextureView extends ShadowTextureView {
        volatile Bitmap frame;
        private Bitmap drawing;

        @Implementation
        protected Canvas lockCanvas() {
            drawing = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            frame = drawing;
        }
    }

    @Implements(WifiManager.class)
    public static class FreshScanWifiManager extends ShadowWifiManager {
        @Implementation
        protected List<ScanResult> getScanResults() {
            return new ArrayList<>(super.getScanResults());
        }
    }

    /** Sets the scan results every WifiManager of the app returns. */
    public static void scan(Context activity, ScanResult... results) {
        for (Context context : new Context[]{activity, RuntimeEnvironment.getApplication()}) {
            ShadowWifiManager wifi = shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
            wifi.setScanResults(new ArrayList<>(Arrays.asList(results)));
        }
    }

    public static ScanResult ap(String ssid, String bssid, int level, int frequency) {
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP]", level, frequency);
    }

    /**
     * Waits up to 10 s, running the main looper, until the monitor's last frame shows an arch
     * peaking at level over each drawn column and nothing at that height over the empty ones.
     * The view puts column n's peak at x = (n + 3) * width / 20.
     */
    public static boolean awaitArches(WifiMonitorTextureView view, int level, int[] drawn, int[] empty)
            throws InterruptedException {
        BitmapTextureView shadow = Shadow.extract(view);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Bitmap frame = shadow.frame;
            if (frame != null && allMatch(frame, level, drawn, true) && allMatch(frame, level, empty, false)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static boolean allMatch(Bitmap frame, int level, int[] columns, boolean drawn) {
        float cell = frame.getWidth() / 20f;
        float row = (frame.getHeight() - cell * 2) / 9;
        int peakY = Math.round(row * 9 - row / 10 * (level + 100));
        for (int column : columns) {
            boolean marked = false;
            for (int y = peakY - 3; y <= peakY + 3; y++) {
                marked |= frame.getPixel(Math.round(cell * (column + 3)), y) != Color.WHITE;
            }
            if (marked != drawn) {
                return false;
            }
        }
        return true;
    }
}
