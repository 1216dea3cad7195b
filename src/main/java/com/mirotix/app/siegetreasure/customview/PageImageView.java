package com.mirotix.app.siegetreasure.customview;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;

/**
 * One page of the picture viewer (app.gallery.ImagePagerAdapter): the picture fitted to the page.
 */
public class PageImageView extends AppCompatImageView {

    public PageImageView(Context context) {
        super(context);
    }
}
