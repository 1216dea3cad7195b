package com.mirotix.app.siegetreasure.fragmentforum;

import java.io.File;

import app.gallery.FileUtils;

/**
 * The screen shows the cached big avatar when there is one; that copy may be stale (changed
 * elsewhere, or another account's), so the avatar is then fetched again. Without a cache the
 * screen fetches it itself. AvatarLoader's handler belongs to the main thread, so the fetch is
 * started there.
 */
public class LoadHeadRunnable implements Runnable {
    private PersonalCenterActivity activity;

    public LoadHeadRunnable(PersonalCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (new File(FileUtils.CACHE_DIR, "big.temp").exists()) {
            activity.handler.sendEmptyMessage(PersonalCenterHandler.LOAD_HEAD);
        }
    }
}
