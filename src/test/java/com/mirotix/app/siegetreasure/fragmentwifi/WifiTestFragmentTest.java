/*
 * Robolectric tests that drive the Wi-Fi tab of MainActivity through its pager pages: the channel
 * monitor fed with made-up scan results, the speed test button and gauge, and the saved-map grid
 * with its picture viewer, selection toolbar, share and delete. Time on the main looper is moved
 * forward by idle. Steps that wait on other threads pair real sleeps with looper idling in short
 * rounds until a condition holds or a round limit runs out. The speed test runs under
 * NoTrafficGuard, and the map tests work on files in the map folder, which they clear first and
 * leave empty.
 */
package com.mirotix.app.siegetreasure.fragmentwifi;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import app.gallery.FileUtils;
import app.gallery.PreviewAdapter;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.customview.SpeedTestView;
import com.mirotix.app.siegetreasure.customview.WifiMonitorTextureView;
import com.mirotix.app.siegetreasure.customview.WifiTestShadows;
import com.mirotix.app.siegetreasure.main.MainActivity;
import com.mirotix.app.siegetreasure.main.MainTabs;
import com.mirotix.app.siegetreasure.viewpicture.ViewPictureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import static com.mirotix.app.siegetreasure.customview.WifiTestShadows.ap;
import static com.mirotix.app.siegetreasure.customview.WifiTestShadows.awaitArches;
import static com.mirotix.app.siegetreasure.customview.WifiTestShadows.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes drawing land in real bitmap pixels, which the gauge test reads back.
 * The qualifiers fix a 720×1280 dp screen, and the two shadow classes from WifiTestShadows are
 * installed for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h1280dp",
        shadows = {WifiTestShadows.BitmapTextureView.class, WifiTestShadows.FreshScanWifiManager.class})
public class WifiTestFragmentTest {

    // Advances the main looper's clock by ms and runs each task that falls due, so posted delays
    // and animations run without real waiting.
    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Sends a horizontal drag across the middle of the view: a down, ten moves 10 ms apart that
    // each cover a tenth of the way, and an up at 110 ms. For example, 600 to 100 puts the fifth
    // move at x = 350. The closing one-second idle lets a pager settle on its new page before the
    // caller checks it.
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
        idle(1000);
    }

    // Permissions and the network location provider are set before scan delivers the results, so
    // the app sees the scan with both already in place.
    private static MainActivity startWithScan(android.net.wifi.ScanResult... results) {
        MainActivity main = MainTabs.show(R.string.tab_wifi);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        scan(main, results);
        return main;
    }

    // The three access points share one level. 2412 and 2462 MHz are 2.4 GHz channels 1 and 11,
    // and 5745 MHz is 5 GHz channel 149, so only a and b belong to the 2.4 GHz band.
    @Test
    public void channelMonitorDrawsScannedApsAndFiltersByBandNetwork() throws Exception {
        MainActivity main = startWithScan(ap("a", "00:00:00:00:00:01", -55, 2412),
                ap("b", "00:00:00:00:00:02", -55, 2462), ap("c", "00:00:00:00:00:03", -55, 5745));
        WifiMonitorTextureView monitor = main.findViewById(R.id.wifiMonitorTextureView);
        monitor.onSurfaceTextureAvailable(null, monitor.getWidth(), monitor.getHeight());
        assertTrue(awaitArches(monitor, -55, new int[]{1, 11}, new int[]{6, 7}));

        main.findViewById(R.id.ib_wifi_filter).performClick();
        Dialog dialog = null;
        // The dialog may be posted from another thread, so each round sleeps 20 ms of real time
        // and then runs 20 ms of looper time, giving up after 50 rounds, about one second.
        for (int i = 0; i < 50 && dialog == null; i++) {
            Thread.sleep(20);
            idle(20);
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull("the filter lists the band's networks", dialog);
        ListView list = ((AlertDialog) dialog).getListView();
        // The list holds the band's networks a then b; c on 5745 MHz is left out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("a", list.getAdapter().getItem(0).toString());
        assertEquals("b", list.getAdapter().getItem(1).toString());
        // Ticking item 1 and confirming keeps only b, so the next wait expects the arches for b
        // alone.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("only the ticked network stays", awaitArches(monitor, -55, new int[]{11}, new int[]{1, 7}));

        // Switching to 5 GHz brings c, the only 5 GHz network in the scan, into view.
        main.findViewById(R.id.rb_5g).performClick();
        assertTrue("5 GHz shows channel 149", awaitArches(monitor, -55, new int[]{7}, new int[]{1, 11}));
        monitor.stopMonitoring();
    }

    /**
     * Lets no test traffic leave this machine: the speed test's ping is held until its worker is
     * interrupted and then refused, and connections to other hosts are refused.
     */
    private static class NoTrafficGuard extends SecurityManager {
        /**
         * Both permission checks are left empty so that installing this manager, and removing it
         * again in the test's finally block, are not refused; only process launches and
         * connections are limited.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        /**
         * The 10 s wait holds the launching thread long enough for the test to press stop while it
         * is still waiting. An interrupt cuts the wait short, and the launch is refused in both
         * cases, so no command runs.
         */
        @Override
        public void checkExec(String cmd) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // stopped by the test
            }
            throw new SecurityException("no process in tests: " + cmd);
        }

        @Override
        public void checkConnect(String host, int port) {
            if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
                throw new SecurityException("no traffic to " + host);
            }
        }

        /**
         * The context form applies the same host rule.
         */
        @Override
        public void checkConnect(String host, int port, Object context) {
            checkConnect(host, port);
        }
    }

    // Page 1 of the Wi-Fi pager holds the speed test. The test first checks the no-network case,
    // then starts and stops a run on a connected Wi-Fi network under NoTrafficGuard.
    @Test
    public void speedTestNeedsANetworkStartsWithLatencyAndStops() throws Exception {
        MainActivity main = startWithScan();
        ((ViewPager) main.findViewById(R.id.container_wifi)).setCurrentItem(1, false);
        idle(100);
        View decor = main.getWindow().getDecorView(); // the gauge takes its geometry from its first draw
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        Button start = main.findViewById(R.id.bt_begin_speedtest);
        View delayRow = main.findViewById(R.id.ll_delay);

        // With no active network, the click must end in the toast saying the network is
        // unavailable.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start.performClick();
        idle(100);
        assertEquals("网络不可用！", ShadowToast.getTextOfLatestToast());

        // The guard goes in after the network is set and before the click, so every connection and
        // process launch the run attempts is checked.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        System.setSecurityManager(new NoTrafficGuard());
        try {
            start.performClick();
            // Waits for the latency row's blink animation, up to 100 rounds of 20 ms real sleep
            // plus 20 ms of looper time; by then the button reads stop and the view c1 is visible.
            for (int i = 0; i < 100 && delayRow.getAnimation() == null; i++) {
                Thread.sleep(20);
                idle(20);
            }
            assertEquals("停止测速", start.getText().toString());
            assertNotNull("the latency row blinks", delayRow.getAnimation());
            assertEquals(View.VISIBLE, main.findViewById(R.id.c1).getVisibility());

            // A second click asks to stop the run.
            start.performClick();
            Dialog stopping = null;
            for (int i = 0; i < 50 && stopping == null; i++) { // up to the stop dialog, before the worker's replies
                shadowOf(Looper.getMainLooper()).runOneTask();
                stopping = ShadowDialog.getLatestDialog();
            }
            assertTrue(stopping.isShowing());
            // The worker's replies come from its own thread, so real sleeps are mixed with looper
            // time until the unfinished-test toast shows. After that, the dialog is gone, the
            // button reads start again and the blink has been cleared.
            for (int i = 0; i < 100 && !"测试未完成".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(20);
                idle(20);
            }
            assertEquals("测试未完成", ShadowToast.getTextOfLatestToast());
            assertFalse(stopping.isShowing());
            assertEquals("开始测速", start.getText().toString());
            assertNull(delayRow.getAnimation());
        } finally {
            // Removing the manager in finally keeps a failed assertion from leaving the guard in
            // place for later tests.
            System.setSecurityManager(null);
        }
    }

    // The gauge is given a speed before it has ever drawn. The test checks both the drawn arc and
    // that the gauge's thread named speedTest ends when the activity is destroyed.
    @Test
    public void gaugeSetBeforeItsFirstDrawShowsTheSpeedAndItsThreadEndsWithTheScreen() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) screen.get().findViewById(R.id.tabs_main)).getTabAt(1).select(); // the Wi-Fi tab
        idle(100);
        ((ViewPager) screen.get().findViewById(R.id.container_wifi)).setCurrentItem(1, false);
        idle(100);
        SpeedTestView gauge = screen.get().findViewById(R.id.speedTestView);
        // Threads alive before setSpeed are noted, so the speedTest thread found afterwards is the
        // one started by this gauge, not one left by another test.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        gauge.setSpeed(3000);
        Thread.sleep(200);
        Bitmap dial = Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(dial));
        // The real sleeps let the gauge's own thread advance, and the pixels are read from the
        // draw made after the longer wait.
        Thread.sleep(1000);
        gauge.draw(new Canvas(dial));
        // Integer division runs left to right. For example, a width of 720 gives 720/4 = 180, ×3 =
        // 540, /4 = 135, ×3 = 405, /2 = 202.
        int radius = gauge.getWidth() / 4 * 3 / 4 * 3 / 2; // the gauge's own sizes
        double angle = Math.toRadians(200); // 65° into the arc; 3000 sweeps 136°
        // The sample point lies at that radius and angle from a centre at half the width and three
        // sevenths of the height. Since y grows downward, 200° is up and to the left of the
        // centre, inside the sweep, and must carry the primary colour.
        assertEquals("the progress arc shows the speed set before the first draw",
                screen.get().getResources().getColor(R.color.colorPrimary),
                dial.getPixel((int) (gauge.getWidth() / 2 + radius * Math.cos(angle)),
                        (int) (gauge.getHeight() * 3 / 7 + radius * Math.sin(angle))));

        // The thread is looked up by name among those that were not alive before setSpeed.
        Thread animator = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("speedTest") && !earlier.contains(thread)) animator = thread;
        }
        // Destroying the activity must end that thread within the 2 s join.
        screen.destroy();
        animator.join(2000);
        assertFalse("closing the screen ends the gauge's thread", animator.isAlive());
    }

    /** The map folder, emptied of maps an earlier test of this run saved. */
    private static File emptyMapDir() {
        // The external storage root stays where FileUtils and FileProvider first saw it, as on a device.
        File dir = new File(FileUtils.WIFI_MAP_DIR);
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().getParentFile().toPath());
        dir.mkdirs();
        // mkdirs makes sure the folder exists before listing it, and maps left by an earlier test
        // are deleted so the grid starts from no files.
        for (File left : dir.listFiles()) {
            left.delete();
        }
        return dir;
    }

    @Test
    public void mapGridOpensViewerSelectsSharesAndDeletes() throws Exception {
        File dir = emptyMapDir();
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        File[] maps = {new File(dir, "m0.png"), new File(dir, "m1.png"), new File(dir, "m2.png")};
        for (int i = 0; i < maps.length; i++) {
            try (FileOutputStream out = new FileOutputStream(maps[i])) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Each map is a second older than the one before, so m0 is the newest and the grid
            // lists m0, m1, m2 under one day header.
            maps[i].setLastModified(1714564800000L - i * 1000L);
        }
        // m2 is moved out of the folder before the screen opens, so it is missing when the grid
        // first lists the folder.
        File elsewhere = new File(dir.getParentFile(), "m2.png");
        maps[2].renameTo(elsewhere);
        MainActivity main = startWithScan();
        ViewPager pager = main.findViewById(R.id.container_wifi);
        // Page 2 of the pager holds the map grid; the half-second idle lets it load.
        pager.setCurrentItem(2, false);
        idle(500);
        GridView grid = main.findViewById(R.id.gridView_wifi_map);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // a map saved meanwhile shows after a pull-down on the grid
        elsewhere.renameTo(maps[2]);
        MainTabs.pullDown(main.findViewById(R.id.srl_wifi_map));
        assertEquals(3, ((PreviewAdapter) grid.getAdapter()).files.size());
        assertEquals(6, grid.getCount()); // a day header row, then the three maps, newest first

        // The header row takes positions 0 to 2, so the maps sit at 3, 4 and 5, and position 4 is
        // m1. The viewer opens on that picture, index 1 of three, and a right-to-left swipe moves
        // it to m2.
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        Intent view = shadowOf(main).getNextStartedActivity();
        // The started intent is matched by its action string, which names the viewer class.
        assertEquals("com.mirotix.app.siegetreasure.viewpicture.ViewPictureActivity", view.getAction());
        ViewPictureActivity viewer = Robolectric.buildActivity(ViewPictureActivity.class, view).setup().get();
        // The viewer's pager is the first child of its content view.
        ViewPager pictures = (ViewPager) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, pictures.getAdapter().getCount());
        assertEquals(1, pictures.getCurrentItem());
        assertEquals("m1", pictures.getAdapter().getPageTitle(1));
        swipe(pictures, 600, 100);
        assertEquals(2, pictures.getCurrentItem());

        Toolbar toolbar = main.findViewById(R.id.toolbar_wifi_map);
        // A long press on m0 starts selection, and the toolbar title counts 1 of 3 selected.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(3), 3, 3);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("1/3", toolbar.getTitle().toString());
        // While selecting, a left-to-right swipe leaves the pager on page 2. Back then ends
        // selection without finishing the activity, and the same swipe now moves to page 1.
        swipe(pager, 100, 600);
        assertEquals("pages stay while selecting", 2, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals(View.GONE, toolbar.getVisibility());
        assertFalse(main.isFinishing());
        swipe(pager, 100, 600);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2, false);
        idle(500);

        // A long press on the header selects all three of its day's maps and ticks the header's
        // own mark.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals("the header selects its day", "3/3", toolbar.getTitle().toString());
        ImageView headerMark = grid.getChildAt(0).findViewById(R.id.iv_check_mark);
        assertEquals(R.mipmap.ic_picture_checked, shadowOf(headerMark.getDrawable()).getCreatedFromResId());
        // Share starts a chooser whose EXTRA_INTENT is an ACTION_SEND_MULTIPLE intent carrying the
        // three maps as content URIs, and selection mode ends.
        toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        assertEquals(View.GONE, toolbar.getVisibility());

        // Selecting the day again and confirming delete removes all three files; with the folder
        // empty, the welcome view replaces the grid.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        toolbar.getMenu().performIdentifierAction(R.id.delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(maps[0].exists() || maps[1].exists() || maps[2].exists());
        assertEquals(View.VISIBLE, main.findViewById(R.id.sv_welcome_wifi_map).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void selectionCompletesAndBreaksAGroupWhoseHeaderScrolledOff() throws Exception {
        File dir = emptyMapDir();
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 18; i++) { // one day's maps, six rows under the header row
            File map = new File(dir, "s" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(map)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            map.setLastModified(1714564800000L - i * 1000L);
        }
        MainActivity main = startWithScan();
        ((ViewPager) main.findViewById(R.id.container_wifi)).setCurrentItem(2, false);
        idle(500);
        GridView grid = main.findViewById(R.id.gridView_wifi_map);
        Toolbar toolbar = main.findViewById(R.id.toolbar_wifi_map);
        // The header long press selects all 18 maps of the day.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals("18/18", toolbar.getTitle().toString());
        grid.scrollListBy(100); // the header row scrolls off
        idle(100);
        // Positions count from the top of the whole grid while child indexes count from the first
        // visible child, so position 3, the first map, is child 3 minus the first visible
        // position. In selection mode the first click unticks it and the second ticks it again,
        // completing the group although its header is off screen.
        grid.performItemClick(grid.getChildAt(3 - grid.getFirstVisiblePosition()), 3, 3);
        assertEquals("17/18", toolbar.getTitle().toString());
        grid.performItemClick(grid.getChildAt(3 - grid.getFirstVisiblePosition()), 3, 3);
        assertEquals("18/18", toolbar.getTitle().toString());
        // The maps are removed at the end so the folder is left empty.
        for (File map : dir.listFiles()) {
            map.delete();
        }
    }
}
