/*
 * Image view measured with its width spec on both axes, so its height is sized under the same
 * constraint as its width.
 */
package com.mirotix.app.siegetreasure.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageViewByWidth extends AppCompatImageView {

    public SquareImageViewByWidth(Context context) {
        this(context, null);
    }

    public SquareImageViewByWidth(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareImageViewByWidth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // heightMeasureSpec is never read, so layout height settings do not reach the measurement.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
