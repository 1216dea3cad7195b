package com.mirotix.app.siegetreasure.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The lens simulation's overlay: a SurfaceView that sits above the camera preview surface, so
 * what the activity draws on it (with a transparent format) shows over the preview. It handles no
 * touches itself; the activity's touch listener gets them.
 */
public class LensSurfaceView extends SurfaceView {

    public LensSurfaceView(Context context) {
        this(context, null);
    }

    public LensSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Above other media surfaces (the camera preview), still below the window's views.
        setZOrderMediaOverlay(true);
    }
}
