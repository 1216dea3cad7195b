/*
 * Redraws the video view in software mode only while a request is pending. It invalidates only
 * when invalidating is 1 and then resets it to 0. Extra posts before the flag is set again do
 * nothing.
 */
package veg.mediaplayer.sdk;

import android.util.Log;

class SoftwareInvalidateTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    SoftwareInvalidateTask(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        if (DebugGuard.LOG) Log.v("MediaPlayer", "setVideoSize: software mode: current invalidate:" + this.mediaPlayer.invalidating);
        if (this.mediaPlayer.invalidating == 1) {
            this.mediaPlayer.view.invalidate();
            this.mediaPlayer.invalidating = 0;
        }
    }
}
