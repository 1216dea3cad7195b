/*
 * Drives the hand drawing screen under Robolectric by sending touch strokes to its surface and
 * answering its dialogs. It then checks what the latest surface frame drew. Two shadows make the
 * frames readable: the surface's holder hands out a fresh Canvas on each lockCanvas and keeps it
 * in a static field, and PathMeasure measures paths given to setPath. setUp must run first,
 * creating the screen and firing surfaceCreated itself. stroke and answer idle the main looper
 * after acting, so redraws and dialog results land before an assertion reads the frame.
 */
package com.mirotix.app.siegetreasure.fragmentdraw;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.mirotix.app.siegetreasure.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPathMeasure;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.gallery.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hand drawing screen: each tool draws on the surface, shapes are edited and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {DrawnHandActivityTest.PaintedSurfaceView.class, DrawnHandActivityTest.SettablePathMeasure.class})
public class DrawnHandActivityTest {

    /** A surface whose frames are canvases the test can read (the framework's has none). */
    @Implements(SurfaceView.class)
    public static class PaintedSurfaceView extends ShadowSurfaceView {
        /**
         * Set by every lockCanvas, so it holds only the most recent frame. The counts read from it
         * rely on each frame redrawing every shape, not only the newest.
         */
        static Canvas frame;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // A new Canvas per frame keeps draw calls from earlier frames out of what
                // shapesShown and selection read.
                frame = new Canvas();
                return frame;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** Robolectric's legacy graphics measure only a path given to the constructor; the screen calls setPath. */
    @Implements(PathMeasure.class)
    public static class SettablePathMeasure extends ShadowPathMeasure {
        @Implementation
        protected void setPath(Path path, boolean forceClosed) {
            // Reruns the shadow's constructor logic with the new path, so later length and
            // position queries measure that path instead of the one it was built with.
            __constructor__(path, forceClosed);
        }
    }

    private DrawnHandActivity hand;
    private SurfaceView surface;

    @Before
    public void setUp() {
        // Makes the shadowed external storage the folder that holds PICTURES_DIR, so the FileUtils
        // folders the screen saves into lie under it.
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtils.PICTURES_DIR).getParentFile().toPath());
        // The background part of each AsyncTask runs at once on the calling thread, so a save has
        // finished by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        hand = Robolectric.buildActivity(DrawnHandActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        surface = (SurfaceView) hand.findViewById(R.id.sv_hand_draw);
        // the system creates the surface once the screen shows
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) surface.getHolder();
        // The fake holder does not call its callbacks itself, so each registered callback is told
        // here that the surface exists.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private void stroke(float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first pair is the down point and each later pair a move. For example,
            // stroke(100, 700, 700, 700) sends DOWN at (100,700) at down+0, MOVE at (700,700) at
            // down+2, then UP there at down+4. An odd count of values throws on xy[i + 1].
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, xy[i], xy[i + 1], 0));
        }
        // The up repeats the last point and is timed two steps after the last move.
        int last = xy.length - 2;
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + last + 2, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float x, float y) {
        // Repeating the point gives one zero-length move between the down and the up.
        stroke(x, y, x, y);
    }

    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idles before reaching into the dialog, so work posted while it was shown has run.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowCanvas frame() {
        return shadowOf(PaintedSurfaceView.frame);
    }

    /** Shapes other than text are drawn as black paths. */
    private static int shapesShown() {
        // Text is drawn with drawText and never enters the path history, so it is not counted
        // here.
        int shown = 0;
        for (int i = 0; i < frame().getPathPaintHistoryCount(); i++) {
            shown += frame().getDrawnPathPaint(i).getColor() == Color.BLACK ? 1 : 0;
        }
        return shown;
    }

    /** The selected shape's vertices, marked by red circles. */
    private static RectF selection() {
        // Starts inverted so the first vertex sets the bounds. With no red circles in the frame,
        // the rect comes back unchanged.
        RectF bounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -1, -1);
        for (int i = 0; i < frame().getCirclePaintHistoryCount(); i++) {
            ShadowCanvas.CirclePaintHistoryEvent vertex = frame().getDrawnCircle(i);
            bounds.union(vertex.centerX, vertex.centerY);
        }
        return bounds;
    }

    @Test
    public void everyToolDrawsAndShapesAreSelectedMovedRecolouredUndoneAndSaved() {
        // Each tool is paired by index with the stroke in the same row of strokes, and each stroke
        // lies in its own region of the screen.
        int[] tool = {R.id.rb_broken_drawn_hand, R.id.rb_curve_drawn_hand, R.id.rb_line_drawn_hand,
                R.id.rb_oval_drawn_hand, R.id.rb_rect_drawn_hand};
        float[][] strokes = {{100, 100, 400, 300, 700, 100}, {100, 400, 400, 550, 700, 400}, {100, 700, 700, 700},
                {100, 850, 400, 1050}, {100, 1150, 400, 1350}};
        for (int i = 0; i < tool.length; i++) {
            hand.findViewById(tool[i]).performClick();
            stroke(strokes[i]);
            // Each tool adds one black path, so after the i-th tool the frame shows i + 1.
            assertEquals(i + 1, shapesShown());
        }
        hand.findViewById(R.id.rb_polygon_drawn_hand).performClick();
        // The polygon tool asks for a number before drawing. The stroke's last point (600, 860)
        // comes back near its first, (600, 850).
        answer("4");
        stroke(600, 850, 900, 850, 900, 1100, 600, 1100, 600, 860);
        assertEquals(6, shapesShown());
        hand.findViewById(R.id.rb_text_drawn_hand).performClick();
        tap(800, 1300);
        answer("配电间");
        assertEquals("配电间", frame().getDrawnTextEvent(0).text);

        // (400, 700) is the middle of the line from (100,700) to (700,700), so it selects that
        // line.
        tap(400, 700);
        RectF line = selection();
        assertEquals(new RectF(100, 700, 700, 700), line);
        // the move button sits below the right end of the selection's frame, 30 px around it
        stroke(line.right + 60, line.bottom + 60, line.right + 60, line.bottom + 160);
        // With right 700 and bottom 700, the drag starts at (760, 760) and goes 100 px down,
        // moving the whole line from y 700 to y 800.
        assertEquals(new RectF(100, 800, 700, 800), selection());

        tap(800, 1300);
        // the text's frame, 30 px around it, is centred where it was placed; the style button
        // sits above the frame's top-right corner
        float left = frame().getDrawnTextEvent(0).x - 30, bottom = frame().getDrawnTextEvent(0).y + 30;
        // Since the frame is centred on the placed point (800, 1300), its right edge is 1600 -
        // left and its top is 2600 - bottom. The tap therefore lands 30 px right of and above that
        // corner.
        tap(1600 - left + 30, 2600 - bottom - 30);
        AlertDialog style = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        style.findViewById(R.id.rb_red).performClick();
        // rb_red gives the red colour resource. rb_da sets the text size to a twentieth of the
        // 1080 px screen width (360dp at xxhdpi's 3x), which is 54.
        style.findViewById(R.id.rb_da).performClick();
        style.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(hand.getResources().getColor(R.color.paint_color_red), frame().getDrawnTextEvent(0).paint.getColor());
        assertEquals(1080 / 20, frame().getDrawnTextEvent(0).paint.getTextSize(), 0);

        // After undo, the latest frame draws no text while all six black shapes remain.
        hand.findViewById(R.id.rb_undo_drawn_hand).performClick();
        assertEquals(0, frame().getTextHistoryCount());
        assertEquals(6, shapesShown());

        // The answered name becomes the .jpg file name in SKETCH_DIR, and lastSavedFile is set to
        // that file.
        hand.findViewById(R.id.rb_save_drawn_hand).performClick();
        answer("草图");
        File saved = new File(FileUtils.SKETCH_DIR, "草图.jpg");
        assertEquals(saved, DrawnHandActivity.lastSavedFile);
        assertTrue(saved.length() > 0);
    }

    @Test
    public void aVertexHandleLeftBehindEditsNothingOnceAnotherShapeIsSelected() {
        hand.findViewById(R.id.rb_line_drawn_hand).performClick();
        stroke(100, 700, 700, 700);
        hand.findViewById(R.id.rb_line_drawn_hand).performClick();
        stroke(100, 1000, 700, 1000);
        // Selects the first line by its middle.
        tap(400, 700);
        // the pressed vertex gets a drag handle HANDLE_OFFSET (154 px) below and right of it
        tap(700, 700);
        // (1000, 300) is far from both lines.
        tap(1000, 300);
        // Selects the second line, with the first line's handle position left behind.
        tap(400, 1000);
        // Drags from where the first line's handle was, (700 + 154, 700 + 154). The first line's
        // vertices must come back unchanged when it is selected again.
        stroke(854, 854, 854, 954);
        tap(400, 700);
        assertEquals(new RectF(100, 700, 700, 700), selection());
    }

    @Test
    public void aSaveThatFailsKeepsTheScreenOpenAndSaysSo() {
        // Marks the screen as opened from the topology editor. After the failed save, the screen
        // must still not be finishing and must show the failure toast.
        hand.getIntent().putExtra("from", "DrawnTopologyActivity");
        hand.findViewById(R.id.rb_line_drawn_hand).performClick();
        stroke(100, 700, 700, 700);
        hand.findViewById(R.id.rb_save_drawn_hand).performClick();
        // a name naming a folder that does not exist
        answer("1F/草图");
        assertFalse(hand.isFinishing());
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSurfaceComingBackBeforeAToolIsUsedAndAScreenClosedBeforeItsSurfaceAreNoCrash() {
        hand.findViewById(R.id.rb_line_drawn_hand).performClick();
        // Fires surfaceCreated a second time, after a tool was chosen but before anything was
        // drawn. The line drawn afterwards must still show.
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) surface.getHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        stroke(100, 700, 700, 700);
        assertEquals(1, shapesShown());

        // A second screen is created and destroyed without surfaceCreated ever being called for
        // it.
        Robolectric.buildActivity(DrawnHandActivity.class).setup().destroy();
    }
}
