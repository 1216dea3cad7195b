/*
 * Checks that ClipImageLayout's clipped square follows the image as it is dragged. A 200 by 100
 * bitmap, red on its left half and blue on its right, is set into a layout of 400 by 600. The clip
 * is sampled at fixed fractions of its side, once before and after each of two horizontal drags.
 * drag sends one down, move and up sequence along the line y = 300.
 */
package com.mirotix.app.siegetreasure.customview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipImageLayoutTest {

    private static void drag(View view, float dx) {
        long now = SystemClock.uptimeMillis();
        // The down is at x 100 and the up at 100 + dx, with one move between them, so the whole dx
        // arrives in a single drag step.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100 + dx, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100 + dx, 300, 0));
    }

    @Test
    public void clipsTheSquareUnderTheWindowAsTheImageMoves() {
        ClipImageLayout layout = new ClipImageLayout(RuntimeEnvironment.getApplication());
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 600);
        // Left half red, right half blue; scaled to cover the window, its middle half shows.
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                image.setPixel(x, y, Color.RED);
            }
        }
        layout.setImageBitmap(image);

        Bitmap clipped = layout.getClippedBitmap();
        int side = clipped.getWidth();
        assertEquals(side, clipped.getHeight());
        // The middle half spans image x 50 to 150, and the red ends at 100, so the left half of
        // the clip is red; with a side of 400, pixel 100 is red and pixel 240 is blue.
        assertEquals(Color.RED, clipped.getPixel(side / 4, side / 2));
        assertEquals(Color.BLUE, clipped.getPixel(side * 3 / 5, side / 2));

        // Moved right by a quarter window, the red reaches further in.
        drag(layout, side / 4f);
        // A quarter-window move shifts the view to image x 25 to 125, so the red now covers 75 of
        // 100 units, three quarters of the clip, and 3/5 of the side falls inside it.
        assertEquals(Color.RED, layout.getClippedBitmap().getPixel(side * 3 / 5, side / 2));
        // Moved far right, the image stops with its left edge at the window's: all red.
        drag(layout, side * 10f);
        // Ten sides is far more than the image can move; showing image x 0 to 100 makes the whole
        // clip red, so 9/10 across is red as well.
        assertEquals(Color.RED, layout.getClippedBitmap().getPixel(side * 9 / 10, side / 2));
        // The top-left corner is checked too, so red also reaches the clip's edge.
        assertEquals(Color.RED, layout.getClippedBitmap().getPixel(0, 0));
    }
}
