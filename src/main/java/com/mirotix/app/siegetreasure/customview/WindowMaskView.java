/*
 * Dims the whole view except a centred square window whose side is the view width minus twice the
 * horizontal padding, then outlines that window with a white border.
 */
package com.mirotix.app.siegetreasure.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class WindowMaskView extends View {
    /**
     * Zero until setHorizontalPadding is called, which makes the window span the full width.
     */
    private int horizontalPadding;
    private int verticalInset;
    private int borderColor = Color.WHITE;
    private int borderWidth = 1;
    private int innerWidth;
    private Paint maskPaint;

    public WindowMaskView(Context context) {
        this(context, null);
    }

    public WindowMaskView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WindowMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The 1 dp default is converted to pixels for this display.
        borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, getResources().getDisplayMetrics());
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The window is square, and the vertical inset centres it. Example: a 1080x1920 view with
        // padding 140 gives an 800 px window and a 560 px inset.
        innerWidth = getWidth() - horizontalPadding * 2;
        verticalInset = (getHeight() - innerWidth) / 2;
        maskPaint.setColor(Color.parseColor("#aa000000"));
        maskPaint.setStyle(Paint.Style.FILL);
        // Four translucent black rectangles cover the left, right, top and bottom of the window.
        canvas.drawRect(0, 0, horizontalPadding, getHeight(), maskPaint);
        canvas.drawRect(getWidth() - horizontalPadding, 0, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(horizontalPadding, 0, getWidth() - horizontalPadding, verticalInset, maskPaint);
        canvas.drawRect(horizontalPadding, getHeight() - verticalInset, getWidth() - horizontalPadding, getHeight(), maskPaint);
        maskPaint.setColor(borderColor);
        maskPaint.setStrokeWidth(borderWidth);
        maskPaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(horizontalPadding, verticalInset, getWidth() - horizontalPadding, getHeight() - verticalInset, maskPaint);
    }

    /**
     * Takes effect on the next onDraw.
     */
    public void setHorizontalPadding(int padding) {
        horizontalPadding = padding;
    }
}
