/*
 * Drives the topology editor under Robolectric. Touches go through the window at canvas
 * coordinates, tools and grid items are clicked, and dialogs are answered. Results are read from
 * the editor's static items list, the canvas's children and the files in TOPOLOGY_DIR. setUp
 * empties that folder and makes AsyncTasks run inline. Each test then calls open, which builds the
 * editor from an intent whose filename extra, when set, loads that drawing. gesture and answer
 * settle the main looper afterwards, so items, dialogs and saves are in place before the next
 * step.
 */
package com.mirotix.app.siegetreasure.fragmentdraw;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mirotix.app.siegetreasure.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import app.gallery.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The topology editor, driven by touches on its canvas and clicks on its tools. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class DrawnTopologyActivityTest {

    /**
     * Holds each drawing as name.jpg, name.1 (a serialized list of item records) and name.0 (its
     * background picture).
     */
    private final File dir = new File(FileUtils.TOPOLOGY_DIR);
    /**
     * Kept so a test can pause and resume the editor around an activity result.
     */
    private ActivityController<DrawnTopologyActivity> controller;
    private DrawnTopologyActivity editor;
    private FrameLayout canvas;

    @Before
    public void setUp() {
        // Makes the shadowed external storage the folder that holds PICTURES_DIR, so the FileUtils
        // folders lie under it.
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtils.PICTURES_DIR).getParentFile().toPath());
        dir.mkdirs();
        // Deletes files left by earlier tests, so names such as taken and net start free.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // the editor's load and save tasks run their background part at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void open(Intent intent) {
        // setup() runs create, start and resume and makes the window visible, so touches
        // dispatched later reach it.
        controller = Robolectric.buildActivity(DrawnTopologyActivity.class, intent).setup();
        editor = controller.get();
        canvas = (FrameLayout) editor.findViewById(R.id.frameLayoutDrawn);
        settle();
    }

    /** Lets layout, dialogs and tasks run. */
    private static void settle() {
        // Advances the paused main looper by 300 ms, running whatever was posted or delayed within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** One touch gesture through the window, at points given in canvas coordinates. */
    private void gesture(float... xy) throws InterruptedException {
        // the editor times double taps by the wall clock
        Thread.sleep(250);
        // Points are shifted by the canvas's position in the window. The events go to the decor
        // view and must hit whichever item view lies at that spot.
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        View window = editor.getWindow().getDecorView();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            window.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, at[0] + xy[i], at[1] + xy[i + 1], 0));
            // a frame passes between touch events, as on a device
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        // The up repeats the last point. For example, tap(180, 300) sends DOWN and MOVE at
        // (180,300), then UP there.
        int last = xy.length - 2;
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + last + 2, MotionEvent.ACTION_UP, at[0] + xy[last], at[1] + xy[last + 1], 0));
        settle();
    }

    private void tap(float x, float y) throws InterruptedException {
        gesture(x, y, x, y);
    }

    /** Taps the corner of an item, where its handles are. */
    private void corner(View item, boolean right, boolean bottom) throws InterruptedException {
        // Taps 2 px inside the item's bounds, at the left or right and top or bottom edge chosen
        // by the flags.
        tap(right ? item.getRight() - 2 : item.getLeft() + 2, bottom ? item.getBottom() - 2 : item.getTop() + 2);
    }

    private void pick(int grid, int button, int position) {
        // The button opens its grid before an item in it is clicked. performItemClick passes no
        // view and uses the position as the id.
        editor.findViewById(button).performClick();
        GridView view = (GridView) editor.findViewById(grid);
        view.performItemClick(null, position, position);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first with the root included, returning the first view of the type in
        // child order, or null when there is none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the latest dialog's text box and presses its OK. */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText anywhere in the dialog's window takes the text.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static PointF center(DrawnTopologyView icon) {
        // The midpoint of the first two endpoints: the point a joined line attaches to and the
        // point the icon turns about.
        return new PointF((icon.endpoints[0].x + icon.endpoints[1].x) / 2, (icon.endpoints[0].y + icon.endpoints[1].y) / 2);
    }

    @Test
    public void iconsLineBoxOvalAndLabelAreDrawnEditedDeletedAndUndone() throws InterruptedException {
        open(new Intent());
        // Shape grid positions 0 and 1 give two icons, placed by taps at (180,300) and (660,300).
        pick(R.id.gv_drawn_topology_shape, R.id.ib_shape_drawn_topology, 0);
        tap(180, 300);
        pick(R.id.gv_drawn_topology_shape, R.id.ib_shape_drawn_topology, 1);
        tap(660, 300);
        editor.findViewById(R.id.ib_line_drawn_topology).performClick();
        // The line starts and ends 10 px off the icons' taps. It is attached at their centres, as
        // checked below.
        gesture(190, 310, 450, 300, 650, 290);
        pick(R.id.gv_drawn_topology_drawn, R.id.ib_graphs_drawn_topology, 0);
        // A box is dragged from (120,600) to (420,780). Tapping its top-left corner opens its text
        // dialog.
        gesture(120, 600, 420, 780);
        TextRemarkView box = (TextRemarkView) DrawnTopologyActivity.items.get(3);
        corner(box, false, false);
        answer("机房");
        pick(R.id.gv_drawn_topology_drawn, R.id.ib_graphs_drawn_topology, 1);
        gesture(540, 600, 840, 780);
        pick(R.id.gv_drawn_topology_drawn, R.id.ib_graphs_drawn_topology, 2);
        tap(480, 960);
        answer("交换机房");

        // Items are listed in the order they were added: two icons, the line, the box, the oval
        // and the label.
        assertEquals(6, DrawnTopologyActivity.items.size());
        DrawnTopologyView first = (DrawnTopologyView) DrawnTopologyActivity.items.get(0);
        DrawnTopologyView second = (DrawnTopologyView) DrawnTopologyActivity.items.get(1);
        LineShapeView line = (LineShapeView) DrawnTopologyActivity.items.get(2);
        assertEquals(center(first), line.endpoints[0]);
        assertEquals(center(second), line.endpoints[1]);
        assertEquals("机房", box.text);
        // The box keeps the 300 px width of its drag.
        assertEquals(420 - 120, Math.abs(box.endpoints[1].x - box.endpoints[0].x), 0.5);
        assertTrue(DrawnTopologyActivity.items.get(4) instanceof AnnotationView);
        assertEquals("交换机房", ((TextLabelView) DrawnTopologyActivity.items.get(5)).text);

        tap(180, 300);
        // A tap on the top-left corner of the selected icon flips it.
        corner(first, false, false);
        assertEquals(1, first.flipCount);
        // the move handle dragged down, the finger resting a frame before it lifts
        gesture(first.getRight() - 2, first.getBottom() - 2, first.getRight() - 2, first.getBottom() + 118,
                first.getRight() - 2, first.getBottom() + 118);
        // The drag went 120 px down (bottom - 2 to bottom + 118), so the centre moves from (180,
        // 300) to (180, 420), and the joined line end follows it.
        assertEquals(new PointF(180, 420), center(first));
        assertEquals(center(first), line.endpoints[0]);
        // the zoom handle dragged a quarter turn clockwise and half as far again from the centre
        gesture(first.getRight() - 2, first.getTop() + 2, 180 + 159, 420 + 159);
        // From the centre (180, 420), the top-right corner lies up and right at -45°, and (339,
        // 579) lies down and right at +45° in y-down coordinates. The handle therefore turned 90°
        // clockwise. Its new distance, 159√2 ≈ 225, is 1.5 times the start, so the half-width
        // grows to 72 within 1 px.
        assertEquals(90, first.angle, 0);
        assertEquals(90, first.getRotation(), 0);
        assertEquals(72, Math.abs(first.endpoints[1].x - first.endpoints[0].x) / 2, 1);

        PointF from = line.endpoints[0], to = line.endpoints[1];
        tap((from.x + to.x) / 2, (from.y + to.y) / 2);
        // The line is split into slots, each twice its handle radius long. For the line from (180,
        // 420) to (660, 300), about 495 px, slots is that length over 2 * handleRadius, rounded
        // up.
        int slots = (int) Math.ceil(Math.hypot(to.x - from.x, to.y - from.y) / (2 * line.handleRadius));
        // The tap lands two thirds of one slot past the midpoint, towards the second end, and
        // opens the colour dialog.
        tap((from.x + to.x) / 2 + (to.x - from.x) / slots / 1.5f, (from.y + to.y) / 2 + (to.y - from.y) / slots / 1.5f);
        Dialog colours = ShadowDialog.getLatestDialog();
        colours.findViewById(R.id.rb_red).performClick();
        ((AlertDialog) colours).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Color.RED, line.paintColor);

        // Taps empty canvas at (900, 1200), then selects the second icon.
        tap(900, 1200);
        tap(660, 300);
        // The bottom-left corner leaves the icon GONE, and undo makes it visible again.
        corner(second, false, true);
        assertEquals(View.GONE, second.getVisibility());
        editor.findViewById(R.id.ib_undo_drawn_topology).performClick();
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    @Test
    public void anIconZoomedStraightOutFromItsCentreKeepsItsAngle() throws InterruptedException {
        open(new Intent());
        pick(R.id.gv_drawn_topology_shape, R.id.ib_shape_drawn_topology, 0);
        tap(180, 300);
        DrawnTopologyView icon = (DrawnTopologyView) DrawnTopologyActivity.items.get(0);
        // the zoom handle dragged straight away from the centre the icon turns about
        for (float k = 1.1f; k < 2; k += 0.1f) {
            float x = icon.getRight() - 2, y = icon.getTop() + 2;
            float cx = icon.getLeft() + icon.getWidth() / 2, cy = icon.getTop() + icon.getHeight() / 2;
            gesture(x, y, cx + (x - cx) * k, cy + (y - cy) * k);
            // A drag straight outwards turns nothing, so the angle stays 0 after every pass.
            assertEquals(0, icon.angle, 0);
        }
    }

    /** Picks a source in the background menu that the photo button opened. */
    private void source(int itemId) {
        // The photo button shows a popup whose ListView holds the source menu items.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item whose id matches is clicked, since the loop does not stop at the first
            // match.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
            }
        }
        settle();
    }

    private static void image(OutputStream out, int width, int height) throws IOException {
        // Closing o also closes the caller's stream, so the file is fully written before the
        // editor reads it.
        try (OutputStream o = out) {
            // A black RGB PNG of the given pixel size; only its size matters to the assertions.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", o);
        }
    }

    private void assertBackground(int width, int height) {
        // The background is the canvas's first child, and the canvas is sized to the picture's
        // pixel size.
        assertTrue(canvas.getChildAt(0) instanceof NoTouchImageView);
        assertEquals(width, canvas.getLayoutParams().width);
        assertEquals(height, canvas.getLayoutParams().height);
    }

    private void replaceBackground() {
        editor.findViewById(R.id.ib_photo_drawn_topology).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void backgroundComesFromTheGalleryTheCameraOrAHandDrawing() throws IOException {
        open(new Intent());
        editor.findViewById(R.id.ib_photo_drawn_topology).performClick();
        source(R.id.item_gallery);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = new File(FileUtils.PICTURES_DIR, "picked.png");
        picked.getParentFile().mkdirs();
        image(new FileOutputStream(picked), 400, 200);
        // The gallery result carries the picked file's URI as its data.
        shadowOf(editor).receiveResult(pick, DrawnTopologyActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        assertBackground(400, 200);

        replaceBackground();
        source(R.id.item_camera);
        Intent camera = shadowOf(editor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes its photo where the FileProvider URI points: Pictures/<name>
        assertEquals("pictures", output.getPathSegments().get(0));
        // The photo is written to PICTURES_DIR under the URI's last segment, where the editor
        // reads it. The result carries no data.
        image(new FileOutputStream(new File(FileUtils.PICTURES_DIR, output.getLastPathSegment())), 300, 600);
        shadowOf(editor).receiveResult(camera, DrawnTopologyActivity.RESULT_OK, null);
        settle();
        assertBackground(300, 600);

        replaceBackground();
        source(R.id.item_hand_drawn);
        Intent hand = shadowOf(editor).getNextStartedActivity();
        // The intent must resolve to the hand drawing screen and carry the from extra naming the
        // editor.
        assertEquals(DrawnHandActivity.class.getName(), editor.getPackageManager().resolveActivity(hand, 0).activityInfo.name);
        assertEquals("DrawnTopologyActivity", hand.getStringExtra("from"));
        // what the hand drawing leaves behind when it saves
        DrawnHandActivity.lastSavedFile = new File(FileUtils.SKETCH_DIR, "sketch.jpg");
        DrawnHandActivity.lastSavedFile.getParentFile().mkdirs();
        image(new FileOutputStream(DrawnHandActivity.lastSavedFile), 500, 250);
        // The result carries no data, so the editor takes the picture from lastSavedFile.
        shadowOf(editor).receiveResult(hand, DrawnTopologyActivity.RESULT_OK, null);
        settle();
        assertBackground(500, 250);
        // Each new background replaces the previous one, leaving the canvas with a single child.
        assertEquals(1, canvas.getChildCount());
    }

    @Test
    public void aNewBackgroundForAReopenedDrawingKeepsTheSavedDrawingAway() throws IOException {
        // trip.1 holds one line record in the form the editor writes: kind, two endpoints, colour.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "trip.1")))) {
            out.writeObject(new ArrayList<>(Arrays.asList("LineView 300.0 300.0 700.0 300.0 " + Color.RED)));
        }
        // trip.0 is the drawing's 800x600 background.
        image(new FileOutputStream(new File(dir, "trip.0")), 800, 600);
        open(new Intent().putExtra("filename", "trip"));
        assertBackground(800, 600);

        replaceBackground();
        source(R.id.item_gallery);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        File picked = new File(FileUtils.PICTURES_DIR, "picked.png");
        picked.getParentFile().mkdirs();
        image(new FileOutputStream(picked), 400, 200);
        // the gallery covers the editor until the picture is chosen
        controller.pause();
        // The result arrives while the editor is paused, and resume follows, the order in which a
        // return from the gallery happens.
        shadowOf(editor).receiveResult(pick, DrawnTopologyActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        controller.resume();
        settle();
        assertBackground(400, 200);
        assertEquals(1, canvas.getChildCount());
        // The reloaded line must not come back when the editor resumes with its new background.
        assertTrue(DrawnTopologyActivity.items.isEmpty());
    }

    private void save(String name) {
        editor.findViewById(R.id.ib_save_drawn_topology).performClick();
        settle();
        answer(name);
    }

    @Test
    public void saveRefusesAnEmptyOrTakenNameThenWritesTheDrawingAndOffersToShareIt() throws Exception {
        new File(dir, "taken.jpg").createNewFile();
        open(new Intent());
        // Shape grid position 3 places an icon, so there is something to save.
        pick(R.id.gv_drawn_topology_shape, R.id.ib_shape_drawn_topology, 3);
        tap(300, 300);

        // An empty name shows a toast and keeps the naming dialog open for another try.
        save("");
        assertEquals("文件名不可为空", ShadowToast.getTextOfLatestToast());
        Dialog naming = ShadowDialog.getLatestDialog();
        assertTrue(naming.isShowing());
        // taken.jpg already exists, so taken is refused the same way.
        answer("taken");
        assertEquals("文件名重复", ShadowToast.getTextOfLatestToast());
        assertTrue(naming.isShowing());
        answer("net");
        assertFalse(naming.isShowing());
        // A good name closes the dialog and writes the picture and the item list. With no
        // background set, no .0 file is written.
        assertTrue(new File(dir, "net.jpg").isFile());
        assertTrue(new File(dir, "net.1").isFile());
        assertFalse(new File(dir, "net.0").exists());

        android.support.v7.app.AlertDialog share = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // OK on the share dialog sends the saved picture through a chooser.
        share.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent chooser = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("net.jpg"));
    }

    @Test
    public void aSaveThatCannotWriteItsFileOffersNoShareAndSaysSo() throws Exception {
        open(new Intent());
        pick(R.id.gv_drawn_topology_shape, R.id.ib_shape_drawn_topology, 3);
        tap(300, 300);
        // a name naming a folder that does not exist
        save("1F/net");
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        // The latest dialog is not the support-library share dialog, so no share was offered.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    }

    private void assertEveryKindAsWritten() {
        List<ScaleBaseView> items = DrawnTopologyActivity.items;
        // Checks the five records written by the test below, in their order.
        assertEquals(5, items.size());
        DrawnTopologyView icon = (DrawnTopologyView) items.get(0);
        assertEquals(R.mipmap.lu_you_qi, icon.itemId);
        assertEquals(new PointF(300, 300), center(icon));
        // In the ShapeView record, 60 is half the distance between the icon's endpoints, 90 its
        // rotation and 1 its flip count.
        assertEquals(60, Math.abs(icon.endpoints[1].x - icon.endpoints[0].x) / 2, 0.01);
        assertEquals(90, icon.getRotation(), 0);
        assertEquals(1, icon.flipCount);
        LineShapeView line = (LineShapeView) items.get(1);
        assertEquals(new PointF(300, 300), line.endpoints[0]);
        assertEquals(new PointF(700, 300), line.endpoints[1]);
        assertEquals(Color.RED, line.paintColor);
        AnnotationView oval = (AnnotationView) items.get(2);
        assertEquals(new PointF(100, 700), oval.corners[0]);
        assertEquals(new PointF(400, 500), oval.corners[1]);
        assertEquals("会议室", oval.text);
        assertEquals(40, oval.textSize, 0);
        TextRemarkView box = (TextRemarkView) items.get(3);
        // The box record gives corners (500,500) and (800,700). abs and min accept either corner
        // order, so only width 300, height 200 and top 500 are checked.
        assertEquals(300, Math.abs(box.endpoints[1].x - box.endpoints[0].x), 0);
        assertEquals(200, Math.abs(box.endpoints[1].y - box.endpoints[0].y), 0);
        assertEquals(500, Math.min(box.endpoints[0].y, box.endpoints[1].y), 0);
        assertEquals("机房", box.text);
        assertEquals(36, box.textSize, 0);
        TextLabelView label = (TextLabelView) items.get(4);
        // A CharView record holds the centre, text, colour and size.
        assertEquals(new PointF(400, 900), label.center);
        assertEquals("标签", label.text);
        assertEquals(Color.BLUE, label.textColor);
        assertEquals(48, label.textSize, 0);
    }

    @Test
    public void reopeningBringsBackEveryKindOfItemAndSavingItAgainKeepsThem() throws Exception {
        // a drawing as the editor writes it: a rotated flipped icon, a red line, an oval, a box
        // dragged from its top-left corner, a blue label
        ArrayList<String> lines = new ArrayList<>(Arrays.asList(
                "ShapeView " + R.mipmap.lu_you_qi + " 300.0 300.0 60.0 90.0 1",
                "LineView 300.0 300.0 700.0 300.0 " + Color.RED,
                "OvalView 100.0 700.0 400.0 500.0 会议室 40.0",
                "RectFView 500.0 500.0 800.0 700.0 机房 36.0",
                "CharView 400.0 900.0 标签 " + Color.BLUE + " 48.0"));
        // Written as one serialized ArrayList of strings, the form the editor reads from name.1.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "trip.1")))) {
            out.writeObject(lines);
        }
        open(new Intent().putExtra("filename", "trip"));
        assertEveryKindAsWritten();

        // Saving the loaded drawing under a new name and reopening it must give the same five
        // items, so writing and reading agree.
        save("trip2");
        open(new Intent().putExtra("filename", "trip2"));
        assertEveryKindAsWritten();
    }

    @Test
    public void textWithSpacesComesBackWholeOnReopening() throws Exception {
        open(new Intent());
        pick(R.id.gv_drawn_topology_drawn, R.id.ib_graphs_drawn_topology, 0);
        gesture(120, 600, 420, 780);
        corner(DrawnTopologyActivity.items.get(0), false, false);
        // Records are space-separated, so texts containing spaces check that reopening keeps them
        // whole.
        answer("1F 机房");
        pick(R.id.gv_drawn_topology_drawn, R.id.ib_graphs_drawn_topology, 2);
        tap(480, 960);
        answer("核心 交换机");
        save("spaces");

        open(new Intent().putExtra("filename", "spaces"));
        // The box and the label are the only items, at indices 0 and 1.
        assertEquals("1F 机房", ((TextRemarkView) DrawnTopologyActivity.items.get(0)).text);
        assertEquals("核心 交换机", ((TextLabelView) DrawnTopologyActivity.items.get(1)).text);
    }
}
