/*
 * Runs the Wi-Fi monitor view on the main screen's Wi-Fi tab. The class-level shadows draw the
 * view's texture into bitmaps and hand out fresh scan lists. One test checks which scan results
 * become arches in which columns for each band; the other checks that replacing the surface leaves
 * a single monitor loop. Each test reports the surface as available itself and calls
 * stopMonitoring at the end.
 */
package com.mirotix.app.siegetreasure.customview;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.main.MainActivity;
import com.mirotix.app.siegetreasure.main.MainTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

import static com.mirotix.app.siegetreasure.customview.WifiTestShadows.ap;
import static com.mirotix.app.siegetreasure.customview.WifiTestShadows.awaitArches;
import static com.mirotix.app.siegetreasure.customview.WifiTestShadows.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The 720 by 1280 dp screen and both shadows apply to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h1280dp",
        shadows = {WifiTestShadows.BitmapTextureView.class, WifiTestShadows.FreshScanWifiManager.class})
public class WifiMonitorTextureViewTest {

    /** The main screen on its Wi-Fi tab, with location on and allowed, which Wi-Fi scans need. */
    private static MainActivity wifiTabWithLocation() {
        MainActivity main = MainTabs.show(R.string.tab_wifi);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return main;
    }

    @Test
    public void channelsMapToColumnsAndOtherFrequenciesAreDropped() throws Exception {
        MainActivity main = wifiTabWithLocation();
        // Every result has level -55, so all arches peak at one height and awaitArches checks a
        // single row; there are four 2.4 GHz results, four 5 GHz results and one at 5500.
        scan(main, ap("a", "00:00:00:00:00:01", -55, 2412), ap("b", "00:00:00:00:00:02", -55, 2437),
                ap("c", "00:00:00:00:00:03", -55, 2462), ap("d", "00:00:00:00:00:04", -55, 2484),
                ap("e", "00:00:00:00:00:05", -55, 5180), ap("f", "00:00:00:00:00:06", -55, 5240),
                ap("g", "00:00:00:00:00:07", -55, 5745), ap("h", "00:00:00:00:00:08", -55, 5825),
                ap("dfs", "00:00:00:00:00:09", -55, 5500));
        WifiMonitorTextureView monitor = main.findViewById(R.id.wifiMonitorTextureView);
        // The test reports the surface itself with a null texture; width and height are the
        // laid-out view's, the same size the shadow's frame bitmaps use.
        monitor.onSurfaceTextureAvailable(null, monitor.getWidth(), monitor.getHeight());

        // 2.4 GHz: 2412 -> channel 1, 2437 -> 6, 2462 -> 11, 2484 -> 14; 5 GHz results are left out
        assertTrue(awaitArches(monitor, -55, new int[]{1, 6, 11, 14}, new int[]{2, 3, 4, 5, 7, 8, 9, 10, 12, 13}));

        // 5 GHz: channels 36 and 48 sit at columns 3 and 6, 149 and 165 at 7 and 11; DFS 5500 and
        // the 2.4 GHz results are dropped
        main.findViewById(R.id.rb_5g).performClick();
        // The empty list covers every other column from 1 to 14, so the 2.4 GHz arches of the
        // earlier frame must be gone too.
        assertTrue(awaitArches(monitor, -55, new int[]{3, 6, 7, 11}, new int[]{1, 2, 4, 5, 8, 9, 10, 12, 13, 14}));
        monitor.stopMonitoring();
    }

    @Test
    public void aNewSurfaceLeavesOneMonitorLoop() throws Exception {
        MainActivity main = wifiTabWithLocation();
        // An empty scan keeps the loop idle between scans while the threads are counted.
        scan(main); // nothing in sight: the loop waits 2 s between scans
        // A snapshot of the threads alive before the monitor starts, so only threads created
        // during this test are counted below.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        WifiMonitorTextureView monitor = main.findViewById(R.id.wifiMonitorTextureView);
        monitor.onSurfaceTextureAvailable(null, monitor.getWidth(), monitor.getHeight());
        // Moving the main looper past the 100 ms start delay posts the loop, and the real sleep
        // gives the background thread time to reach its handler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the loop starts 100 ms later
        Thread.sleep(500);
        // Destroying and recreating the surface, as the view sees when its surface is replaced,
        // must end the first loop before the second begins.
        monitor.onSurfaceTextureDestroyed(null);
        monitor.onSurfaceTextureAvailable(null, monitor.getWidth(), monitor.getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Thread.sleep(500);

        int loops = 0;
        // Counts stack frames, not threads: each new thread with a handleMessage frame in a nested
        // class of WifiMonitorTextureView adds one for every such frame.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (!earlier.contains(thread.getKey()) && frame.getMethodName().equals("handleMessage")
                        && frame.getClassName().startsWith(WifiMonitorTextureView.class.getName() + "$")) {
                    loops++;
                }
            }
        }
        // Exactly one means the loop started for the first surface no longer shows up in a thread
        // created during this test.
        assertEquals(1, loops);
        monitor.stopMonitoring();
    }
}
