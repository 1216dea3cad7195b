/*
 * Radio button measured with its height spec on both axes, so its width is sized under the same
 * constraint as its height.
 */
package com.mirotix.app.siegetreasure.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class SquareRadioButton extends RadioButton {
    public SquareRadioButton(Context context) {
        this(context, null);
    }

    public SquareRadioButton(Context context, AttributeSet attrs) {
        // Passes the platform radio button style attribute as the default, the style a plain
        // RadioButton gets from its two-argument constructor.
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public SquareRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // widthMeasureSpec is never read.
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
