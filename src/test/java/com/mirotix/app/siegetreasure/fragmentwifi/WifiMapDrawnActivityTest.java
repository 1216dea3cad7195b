/*
 * Drives the Wi-Fi map editor end to end from the Wi-Fi tab. A base image is picked from the
 * gallery, an AP from faked scan results is placed, signal probes are added and removed, and the
 * map is saved, shared and handed back to the tab's grid. The SurfaceView shadow draws each posted
 * frame into a bitmap, so assertions compare board pixels with the centre colour of the expected
 * icon. Each test must call openEditorWithBaseMap first, because it sets the shared main, editor,
 * surface and board fields. Native graphics mode makes bitmaps and canvases hold real pixels.
 */
package com.mirotix.app.siegetreasure.fragmentwifi;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import app.gallery.FileUtils;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.customview.WifiTestShadows;
import com.mirotix.app.siegetreasure.main.MainActivity;
import com.mirotix.app.siegetreasure.main.MainTabs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import static com.mirotix.app.siegetreasure.customview.WifiTestShadows.ap;
import static com.mirotix.app.siegetreasure.customview.WifiTestShadows.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w720dp-h1280dp",
        shadows = {WifiMapDrawnActivityTest.BitmapSurfaceView.class, WifiTestShadows.FreshScanWifiManager.class})
public class WifiMapDrawnActivityTest {

    /** Robolectric's surfaces draw nowhere: this one draws into a bitmap of the view's size and keeps the last frame. */
    @Implements(SurfaceView.class)
    public static class BitmapSurfaceView extends ShadowSurfaceView {
        /**
         * The field is volatile because pixel() reads it on the test thread while frames may be
         * posted from the thread that draws the board. It stays null until the first post.
         */
        volatile Bitmap frame;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private Bitmap drawing;

            @Override
            public Canvas lockCanvas() {
                // Each lock gets a new bitmap sized to the view, so a half-drawn canvas never
                // replaces the last posted frame. createBitmap throws on a zero size, so the view
                // must already be laid out with a non-zero size, which the fixed screen qualifier
                // gives it.
                drawing = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
                return new Canvas(drawing);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // Posting only publishes the bitmap drawn since the lock, and the canvas argument
                // is not used.
                frame = drawing;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        /** What the window does each time it shows the surface. */
        void create() {
            // Calls surfaceCreated on every registered callback with the fake holder, which lets
            // the editor start drawing. It is called after setup and again after the gallery
            // result comes back.
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        }
    }

    // The colour of the plain base map: finding it at a point means nothing is drawn there.
    private static final int BASE = Color.rgb(200, 220, 240);
    private MainActivity main;
    private WifiMapDrawnActivity editor;
    private SurfaceView surface;
    private BitmapSurfaceView board;

    private static void idle(int ms) {
        // Advances the main looper clock by ms and runs every task that falls due in that time,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, then 100 ms of looper time for the
        // handlers.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** Taps the mode button as a finger does, so it must take touches like a radio button. */
    private void choose(int buttonId) {
        View button = editor.findViewById(buttonId);
        long t = SystemClock.uptimeMillis();
        // The touches land at the button's centre, so the button must already have a measured
        // size.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, button.getHeight() / 2f, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, button.getWidth() / 2f, button.getHeight() / 2f, 0));
        idle(100);
    }

    private static void clickPopupItem(String title) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content may be the list itself, or a group that holds the list as its first
        // child.
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                // performItemClick needs a view for the row, so the adapter builds one, and the
                // position is passed as the id too.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle(100);
                return;
            }
        }
        // This is reached only when no menu item has the given title.
        throw new AssertionError("no popup item " + title);
    }

    private int pixel(float x, float y) {
        // Board coordinates are floats, so rounding picks the nearest pixel of the last posted
        // frame.
        return board.frame.getPixel(Math.round(x), Math.round(y));
    }

    private static int iconColor(int mipmap) {
        Bitmap icon = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), mipmap);
        // A board pixel that matches the icon's centre pixel at a tap point shows that the icon
        // was drawn centred there.
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    /** Opens the editor from the Wi-Fi tab's map page and loads a plain base map from the gallery. */
    private ShadowActivity.IntentForResult openEditorWithBaseMap() throws Exception {
        File dir = new File(FileUtils.WIFI_MAP_DIR);
        // External storage is set two levels above the map folder, so that FileUtils.WIFI_MAP_DIR
        // falls under it.
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().getParentFile().toPath());
        main = MainTabs.show(R.string.tab_wifi);
        // The permissions are granted on the application, so every activity it starts sees them.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ((ViewPager) main.findViewById(R.id.container_wifi)).setCurrentItem(2, false);
        // The map button on page 2 of the tab's pager starts the editor for a result, and its
        // request code is kept so the result can be sent back at the end.
        main.findViewById(R.id.fab_wifi_map).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.mirotix.app.siegetreasure.fragmentwifi.WifiMapDrawnActivity", open.intent.getAction());
        // The plain started-activity queue holds the same intent.
        assertEquals(open.intent, shadowOf(main).getNextStartedActivity());

        // The tab's start is only recorded, so the editor is built directly from that intent.
        editor = Robolectric.buildActivity(WifiMapDrawnActivity.class, open.intent).setup().get();
        surface = editor.findViewById(R.id.sv_wifi_map_drawn);
        board = Shadow.extract(surface);
        // This is the first surface creation, which the window would give after setup.
        board.create();
        editor.findViewById(R.id.ib_photo_wifi_map_drawn).performClick();
        // Choosing the gallery entry starts a pick, which is recorded rather than run.
        clickPopupItem(editor.getString(R.string.photo_gallery));
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // An 800 × 600 PNG in the base colour is written to the cache and returned as the pick's
        // result through a file URI.
        Bitmap base = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        base.eraseColor(BASE);
        File baseFile = new File(editor.getCacheDir(), "base.png");
        try (FileOutputStream out = new FileOutputStream(baseFile)) {
            base.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(baseFile)));
        // Once a map is loaded, the mode radio group is shown.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rg_wifi_map_drawn).getVisibility());
        // The surface is created again, as it would be after coming back from the gallery.
        board.create();
        // A looper run alone does not finish the load. So this polls up to 100 rounds, each
        // sleeping 20 ms and running 20 ms of looper time, until the centre turns the base colour.
        for (int i = 0; i < 100 && pixel(surface.getWidth() / 2f, surface.getHeight() / 2f) != BASE; i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertEquals("the base map loads onto the board", BASE, pixel(surface.getWidth() / 2f, surface.getHeight() / 2f));
        idle(100);
        // Returned so the test can pass its request code back to the tab.
        return open;
    }

    private void placeAp(String ssid) {
        // The AP mode lists the scanned SSIDs in a popup, and the chosen one is placed where the
        // tap lands, here the centre.
        choose(R.id.srb_choice_ap_wifi_map_drawn);
        clickPopupItem(ssid);
        tap(surface.getWidth() / 2f, surface.getHeight() / 2f);
    }

    @Test
    public void mapFromGalleryGetsApAndProbesAndSavesIntoTheTabsGrid() throws Exception {
        ShadowActivity.IntentForResult open = openEditorWithBaseMap();
        // Two scan results are given, but only the AP named home is placed, and the probes read
        // its level.
        scan(editor, ap("home", "00:00:00:00:00:01", -45, 2437), ap("next door", "00:00:00:00:00:02", -75, 2412));
        float midX = surface.getWidth() / 2f, midY = surface.getHeight() / 2f, probeX = surface.getWidth() * 0.2f;

        choose(R.id.srb_point_add_wifi_map_drawn);
        // A probe tapped before any AP exists is refused with a toast.
        assertEquals("请先放置AP！", ShadowToast.getTextOfLatestToast());
        placeAp("home");
        assertEquals(iconColor(R.mipmap.wifipoint0), pixel(midX, midY));
        choose(R.id.srb_point_add_wifi_map_drawn);
        tap(probeX, midY);
        // -45 dBm falls in the strongest band.
        assertEquals("home reads -45 dBm", iconColor(R.mipmap.wifipoint5), pixel(probeX, midY));

        choose(R.id.srb_point_del_wifi_map_drawn);
        tap(probeX, midY);
        // Deleting at the same point clears it back to the base colour, and a probe is then added
        // there again so the saved map has one.
        assertEquals(BASE, pixel(probeX, midY));
        choose(R.id.srb_point_add_wifi_map_drawn);
        tap(probeX, midY);

        choose(R.id.srb_save_share_wifi_map_drawn);
        AlertDialog naming = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the name left empty, the positive button gives a toast, and the next choose shows
        // the same dialog again.
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("文件名不可为空！", ShadowToast.getTextOfLatestToast());
        choose(R.id.srb_save_share_wifi_map_drawn);
        nameInput(naming).setText("floor1");
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File saved = new File(FileUtils.WIFI_MAP_DIR, "floor1.jpg");
        // Saving finishes while the test sleeps, so this polls up to 200 rounds until the latest
        // dialog is an AlertDialog other than the naming one, which is the share offer.
        for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == naming
                || !(ShadowDialog.getLatestDialog() instanceof AlertDialog)); i++) {
            Thread.sleep(20);
            idle(20);
        }
        assertTrue(saved.exists());
        AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The share offer starts a chooser that wraps the send intent in EXTRA_INTENT, and the
        // image is sent through a content URI, not a file URI.
        Intent send = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        choose(R.id.srb_save_share_wifi_map_drawn);
        nameInput(naming).setText("floor1");
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // A second save under the same name is refused with a toast.
        assertEquals("文件名重复！", ShadowToast.getTextOfLatestToast());

        // Back asks for confirmation, and its positive button ends the editor with RESULT_OK.
        editor.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        for (Fragment tab : main.getFragmentManager().getFragments()) { // the result goes back to the tab
            if (tab instanceof WifiTestFragment) {
                // The editor was built apart from main, so its result reaches no caller and is
                // delivered to the tab fragment by hand.
                tab.onActivityResult(open.requestCode, Activity.RESULT_OK, null);
            }
        }
        GridView grid = main.findViewById(R.id.gridView_wifi_map);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // After the result, the grid is shown and holds the saved file at adapter position 3.
        assertEquals(saved, grid.getAdapter().getItem(3));
    }

    private static EditText nameInput(Dialog dialog) {
        // The name field is the focused view of the dialog's window.
        View view = dialog.getWindow().getDecorView().findFocus();
        assertNotNull(view);
        return (EditText) view;
    }

    @Test
    public void probeIconsFollowTheSignalBands() throws Exception {
        openEditorWithBaseMap();
        scan(editor, ap("home", "00:00:00:00:00:01", -40, 2437));
        placeAp("home");
        // Each level gets a fresh scan and a probe at its own x: 60 px, then 120 px apart each
        // time, on a row 150 above the centre so no probe covers the AP. -49 draws band 5 and -50
        // draws band 4, and -60, -70 and -80 each open a lower band, down to -99, which is still
        // band 1.
        int[] levels = {-49, -50, -60, -70, -80, -99};
        int[] icons = {R.mipmap.wifipoint5, R.mipmap.wifipoint4, R.mipmap.wifipoint3, R.mipmap.wifipoint2,
                R.mipmap.wifipoint1, R.mipmap.wifipoint1};
        float y = surface.getHeight() / 2f - 150;
        for (int i = 0; i < levels.length; i++) {
            scan(editor, ap("home", "00:00:00:00:00:01", levels[i], 2437));
            choose(R.id.srb_point_add_wifi_map_drawn);
            tap(60 + i * 120, y);
        }
        Set<Integer> colors = new HashSet<>();
        for (int i = 0; i < levels.length; i++) {
            assertEquals(levels[i] + " dBm", iconColor(icons[i]), pixel(60 + i * 120, y));
            colors.add(iconColor(icons[i]));
        }
        colors.add(iconColor(R.mipmap.wifipoint0));
        // Five probe icons, counting band 1 once, plus the AP icon give six distinct centre
        // colours.
        assertEquals("the AP and the five bands look different", 6, colors.size());

        // -100, one below -99, still draws band 1.
        scan(editor, ap("home", "00:00:00:00:00:01", -100, 2437));
        choose(R.id.srb_point_add_wifi_map_drawn);
        tap(60, y + 300);
        assertEquals("-100 dBm is the weakest band too", iconColor(R.mipmap.wifipoint1), pixel(60, y + 300));
    }
}
