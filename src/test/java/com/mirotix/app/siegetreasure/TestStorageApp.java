package com.mirotix.app.siegetreasure;

import android.app.Application;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import app.gallery.FileUtils;

/**
 * The test application (robolectric.properties): on a device the external storage root stays
 * where FileUtils and the FileProvider first saw it, while Robolectric gives each test a new one.
 * Every test starts with the root FileUtils fixed when it loaded.
 */
public class TestStorageApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ShadowEnvironment.setExternalStorageDirectory(new File(FileUtils.PICTURES_DIR).getParentFile().toPath());
    }
}
