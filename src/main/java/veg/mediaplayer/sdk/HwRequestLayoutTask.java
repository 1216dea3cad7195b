/*
 * Asks the player's video view to measure and lay itself out again, as the hardware-mode step of a
 * video size change.
 */
package veg.mediaplayer.sdk;

import android.util.Log;

class HwRequestLayoutTask implements Runnable {
    final private MediaPlayer mediaPlayer;

    HwRequestLayoutTask(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        if (DebugGuard.LOG) Log.v("MediaPlayer", "setVideoSize: HW mode: resize layout now");
        this.mediaPlayer.view.requestLayout();
    }
}
