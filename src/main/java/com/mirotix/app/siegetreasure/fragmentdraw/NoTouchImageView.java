/*
 * An image view that declines every touch: onTouchEvent always returns false, so it never consumes
 * a gesture, and the gesture goes back to the views beneath it or its parent.
 */
package com.mirotix.app.siegetreasure.fragmentdraw;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;

public class NoTouchImageView extends AppCompatImageView{
    public NoTouchImageView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
