package com.mirotix.app.siegetreasure.viewpicture;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import app.gallery.ImagePagerAdapter;

import java.io.File;
import java.util.List;

/**
 * Full-screen viewer: swipes between the pictures the caller hands over in pictures, starting at
 * the index given by the int extra "encPosition".
 */
public class ViewPictureActivity extends AppCompatActivity {

    public static List<File> pictures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new ImagePagerAdapter(this, pictures));
        pager.setCurrentItem(getIntent().getIntExtra("encPosition", 0));
        setContentView(pager);
    }
}
