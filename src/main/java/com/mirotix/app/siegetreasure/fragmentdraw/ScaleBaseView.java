/*
 * Base for drawn views whose stroke width and text size follow the screen width. Each construction
 * recomputes the shared strokeUnit and textUnit from the default display's pixel width. Subclasses
 * must take a scale factor and an edit on/off switch.
 */
package com.mirotix.app.siegetreasure.fragmentdraw;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

public abstract class ScaleBaseView extends View{

    /**
     * Static, so every instance of every subclass reads the values written by the most recent
     * constructor.
     */
    public static float strokeUnit, textUnit;

    public ScaleBaseView(Context context){
        super(context);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int sw = dm.widthPixels;
        // Float division keeps the fraction: a 1080px width gives 3.6.
        strokeUnit = sw / 300f;
        // On the same 1080px width this gives 36, ten times strokeUnit.
        textUnit = sw / 30f;
    }

    /**
     * 设置比例尺
     * @param scale 比例尺
     */
    public abstract void setSuperScale(float scale);

    public abstract void setEnableEdit(boolean enableEdit);
}
