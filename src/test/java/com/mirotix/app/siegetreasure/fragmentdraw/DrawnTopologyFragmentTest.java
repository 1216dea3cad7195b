/*
 * Robolectric tests of the drawing gallery tab inside MainActivity, run over real files written to
 * FileUtils.TOPOLOGY_DIR. Setup moves the emulated external storage under the parent of
 * FileUtils.PICTURES_DIR and empties the topology folder, so every test sees only the files it
 * writes with file(). Each file's last-modified time decides which day group it falls in. startTab
 * must run before grid(), toolbar(), tap() or longPress(), because those read views from the
 * activity it stores. The tests cover the empty state and the permission gate, selecting single
 * files and whole days, share, back, delete, reopen and pull-down, and selection after the grid
 * has been scrolled and reloaded.
 */
package com.mirotix.app.siegetreasure.fragmentdraw;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.main.MainActivity;
import com.mirotix.app.siegetreasure.main.MainTabs;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;

import app.gallery.FileUtils;
import app.gallery.PreviewAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawing tab as MainActivity shows it: the gallery of saved drawings. */
@RunWith(RobolectricTestRunner.class)
public class DrawnTopologyFragmentTest {

    /**
     * Action every editor intent must carry; the tests also resolve it through the package manager
     * to DrawnTopologyActivity.
     */
    private static final String EDITOR = "com.mirotix.app.siegetreasure.fragmentdraw.DrawnTopologyActivity";

    /**
     * Shared by setup, which empties it, and by file(), which writes into it.
     */
    private final File dir = new File(FileUtils.TOPOLOGY_DIR);
    /**
     * Set by startTab and null until then, so every view helper below depends on startTab having
     * run first.
     */
    private MainActivity main;

    @Before
    public void emptyFolder() {
        // FileUtils fixed its folders when the class loaded: storage stays there for FileProvider
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtils.PICTURES_DIR).getParentFile().toPath());
        // mkdirs comes before listFiles because listFiles returns null for a missing directory,
        // and the loop would then throw.
        dir.mkdirs();
        // Every entry goes, so item positions and the selected/total counts in the titles depend
        // only on what the test itself writes.
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }

    /**
     * Gets a MainActivity from MainTabs.show for the drawing tab's title string, then idles the
     * main looper so queued work has run before a test reads the grid or the welcome layout.
     */
    private void startTab() {
        main = MainTabs.show(R.string.tab_draw);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a one-byte file with the given name into the gallery folder, dates it to the given
     * time and returns it.
     */
    private File file(String name, long modified) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(1);
        }
        // The date is set only after the stream has closed, because writing updates the
        // modification time and would overwrite the chosen date.
        f.setLastModified(modified);
        return f;
    }

    /**
     * Looked up on each call rather than cached, so after a reload it returns whatever grid the
     * activity holds at that moment.
     */
    private GridView grid() {
        return (GridView) main.findViewById(R.id.gridView_drawn_topological);
    }

    /**
     * Calls the listener directly with a null view and the position as the id, so the listener
     * must work from the position alone.
     */
    private void longPress(int position) {
        grid().getOnItemLongClickListener().onItemLongClick(grid(), null, position, position);
    }

    /**
     * Clicks with a null view and the position as the id.
     */
    private void tap(int position) {
        grid().performItemClick(null, position, position);
    }

    private Toolbar toolbar() {
        return (Toolbar) main.findViewById(R.id.toolbar_drawn);
    }

    @Test
    public void emptyGalleryWelcomesAndPlusOpensTheEditorOnceStorageAndCameraAreAllowed() {
        startTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_welcome_drawn_topology).getVisibility());
        assertEquals(View.GONE, grid().getVisibility());

        View plus = main.findViewById(R.id.fab_drawn);
        plus.performClick();
        // With neither permission granted, the plus button starts nothing and shows a dialog
        // instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the dialog requests the permissions under the request code this assertion
        // pins.
        assertEquals(7, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Second press, now with both permissions granted: there is no dialog, and the editor
        // starts.
        plus.performClick();
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(EDITOR, editor.getAction());
        // Resolving the intent proves that the manifest maps the action to DrawnTopologyActivity.
        assertEquals(DrawnTopologyActivity.class.getName(), main.getPackageManager()
                .resolveActivity(editor, 0).activityInfo.name);
    }

    @Test
    public void selectionByFileAndByDaySharesDeletesWithCompanionsAndTapReopens() throws Exception {
        long now = System.currentTimeMillis();
        File a = file("a.jpg", now);
        File b = file("b.jpg", now - 1000);
        // 2 * 24 * 3600 is the int 172800; multiplying by 1000L makes the product long, dating c
        // two days back so it falls in its own day group.
        File c = file("c.jpg", now - 2 * 24 * 3600 * 1000L);
        // a.0 and a.1 share a.jpg's base name. The positions comment lists only the JPEGs as grid
        // items, yet the delete below must remove these two together with a.
        File a0 = file("a.0", now);
        File a1 = file("a.1", now);
        startTab();
        // items: 0 today's header, 3 a, 4 b, 6 the day before's header, 9 c
        assertEquals(View.VISIBLE, grid().getVisibility());

        // Long-pressing today's header selects both of today's files; the title counts selected
        // files over the three JPEGs, which gives 2/3.
        longPress(0);
        assertEquals(View.VISIBLE, toolbar().getVisibility());
        assertEquals("2/3", toolbar().getTitle().toString());
        tap(9);
        assertEquals("3/3", toolbar().getTitle().toString());
        // Tapping the header again during selection clears that day's files, leaving only c: 1/3.
        tap(0);
        assertEquals("1/3", toolbar().getTitle().toString());

        toolbar().getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> shared = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, shared.size());
        assertTrue(shared.get(0).toString().endsWith("c.jpg"));
        // Sharing also ends selection mode and hides the toolbar.
        assertEquals(View.GONE, toolbar().getVisibility());

        longPress(4);
        // Back during selection only leaves selection mode; the activity keeps running.
        main.onBackPressed();
        assertEquals(View.GONE, toolbar().getVisibility());
        assertFalse(main.isFinishing());

        longPress(3);
        toolbar().getMenu().performIdentifierAction(R.id.delete, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting a removes a.0 and a.1 with it, while b and c stay.
        assertFalse(a.exists() || a0.exists() || a1.exists());
        assertTrue(b.exists() && c.exists());
        assertEquals(View.GONE, toolbar().getVisibility());

        // after the reload: 0 header, 3 b, 6 header, 9 c
        tap(9);
        Intent reopen = shadowOf(main).getNextStartedActivity();
        assertEquals(EDITOR, reopen.getAction());
        // The editor receives the drawing's name without its .jpg extension.
        assertEquals("c", reopen.getStringExtra("filename"));

        // a drawing saved meanwhile shows after a pull-down on the grid
        file("d.jpg", now);
        shadowOf(Looper.getMainLooper()).idle();
        MainTabs.pullDown(main.findViewById(R.id.srl_drawn));
        // After the pull-down the adapter lists b, c and d: three files.
        assertEquals(3, ((PreviewAdapter) grid().getAdapter()).files.size());
    }

    /** Scrolls the grid's row of the position to the top, then comes back from the editor: the tab reloads. */
    private void reloadScrolledTo(int position) {
        // getChildAt takes an index among the visible children, so the position must be on screen;
        // scrolling by that child's top brings its row to the top.
        grid().scrollListBy(grid().getChildAt(position - grid().getFirstVisiblePosition()).getTop());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Fragment tab : main.getFragmentManager().getFragments()) {
            if (tab instanceof DrawnTopologyFragment) {
                // Request code 2 with RESULT_OK is what the tests feed the fragment to make the
                // tab reload.
                tab.onActivityResult(2, Activity.RESULT_OK, null);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void filesAreSelectedAndUnselectedWhileTheirDayHeaderIsAboveTheScreen() throws Exception {
        long now = System.currentTimeMillis();
        // One day in milliseconds; the trailing L keeps the product long, so 4 * day is
        // 345,600,000.
        long day = 24 * 3600 * 1000L;
        file("a.jpg", now);
        file("b.jpg", now - day);
        file("c.jpg", now - day - 1000);
        file("d.jpg", now - 2 * day);
        for (int i = 0; i < 15; i++) {
            // Fifteen files one second apart on a day four days back, which makes 19 JPEGs in all:
            // the denominator in the titles below.
            file("old" + i + ".jpg", now - 4 * day - i * 1000);
        }
        // a phone's screen is touched, not stepped through with keys
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        startTab();
        // items: 0 today's header, 3 a, 6 yesterday's header, 9 b, 10 c, 12 the day before's
        // header, 15 d, 18 an older day's header
        reloadScrolledTo(9);
        // With yesterday's header scrolled off screen, a long press on b selects b alone, and
        // tap(10) then toggles c in and out.
        longPress(9);
        tap(10);
        assertEquals("2/19", toolbar().getTitle().toString());
        tap(10);
        assertEquals("1/19", toolbar().getTitle().toString());
        main.onBackPressed();

        reloadScrolledTo(15);
        longPress(15);
        // Long-pressing d while its header is off screen again selects just that file: 1/19.
        assertEquals("1/19", toolbar().getTitle().toString());
    }
}
