/*
 * Lets the user frame a square crop of a bitmap. An ImageView in MATRIX mode draws the bitmap
 * through one shared Matrix, and a WindowMaskView on top marks the square. fitWindow sets the
 * matrix for a new bitmap or size. Drags and pinches post onto the matrix, and coverWindow pulls
 * it back so the image still fills the square. getClippedBitmap draws through the same matrix, so
 * its result matches the screen.
 */
package com.mirotix.app.siegetreasure.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * An image that pans (one finger) and zooms (two fingers) under the square window of a
 * WindowMaskView. The image always covers the window; getClippedBitmap returns what lies under it.
 */
public class ClipImageLayout extends FrameLayout {
    private ImageView imageView;
    private int horizontalPadding;
    private Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private Bitmap bitmap;
    private float lastX;
    private float lastY;

    public ClipImageLayout(Context context) {
        this(context, null);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 20 dp in pixels, also handed to the mask so that both compute the same square.
        horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        WindowMaskView maskView = new WindowMaskView(context);
        maskView.setHorizontalPadding(horizontalPadding);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(maskView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scaling about the focus point keeps the spot between the fingers still. A
                // zoom-out that uncovers the square is then undone by coverWindow.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                coverWindow();
                return true;
            }
        });
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        fitWindow();
    }

    /** The square window, as WindowMaskView draws it. */
    private RectF window() {
        // The side is the width less both paddings, and the square is centred vertically. For
        // example, width 1080, height 1920 and padding 60 give side 960, top 480 and window (60,
        // 480, 1020, 1440).
        int side = getWidth() - horizontalPadding * 2;
        int top = (getHeight() - side) / 2;
        return new RectF(horizontalPadding, top, horizontalPadding + side, top + side);
    }

    /** Scales the image to just cover the window and centres it there. */
    private void fitWindow() {
        // Before layout the width is 0; onSizeChanged calls this again once the view has its size.
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        RectF window = window();
        // The larger ratio makes both sides at least the window's. A 2000x1000 bitmap in a 960
        // window gives max(0.48, 0.96) = 0.96, so 1920x960. It is then shifted by 540-960 = -420
        // and 960-480 = 480.
        float scale = Math.max(window.width() / bitmap.getWidth(), window.height() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(window.centerX() - bitmap.getWidth() * scale / 2, window.centerY() - bitmap.getHeight() * scale / 2);
        imageView.setImageMatrix(matrix);
    }

    /** Zooms back up and moves the image so that no part of the window is left uncovered. */
    private void coverWindow() {
        RectF window = window();
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(image);
        float scale = Math.max(window.width() / image.width(), window.height() / image.height());
        // A ratio above 1 means the image is narrower or shorter than the window, so it is scaled
        // up about the window's centre and its bounds are mapped again.
        if (scale > 1) {
            matrix.postScale(scale, scale, window.centerX(), window.centerY());
            image.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(image);
        }
        // A gap on the left or top is closed by moving back by it; otherwise a gap on the right or
        // bottom is closed by moving forward. For example, image.left 100 against window.left 60
        // gives dx -40.
        float dx = image.left > window.left ? window.left - image.left : Math.max(window.right - image.right, 0);
        float dy = image.top > window.top ? window.top - image.top : Math.max(window.bottom - image.bottom, 0);
        matrix.postTranslate(dx, dy);
        imageView.setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped during a pinch, but the last position is still updated so
                // that the next one-finger move does not jump.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    coverWindow();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen goes on from where it is, not from the one lifted.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(index);
                lastY = event.getY(index);
                break;
        }
        return true;
    }

    /** A new bitmap of the square under the window, at the screen's scale. */
    public Bitmap getClippedBitmap() {
        RectF window = window();
        // The result has the window's size in view pixels, not the bitmap's. The translated canvas
        // puts the square's corner at (0, 0).
        Bitmap clipped = Bitmap.createBitmap((int) window.width(), (int) window.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clipped);
        canvas.translate(-window.left, -window.top);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return clipped;
    }
}
