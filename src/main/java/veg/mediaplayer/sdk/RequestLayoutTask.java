/*
 * Requests a new layout pass on the player's barFrameLayout; going by its log tag, this is part of
 * the sub-layer resize path.
 */
package veg.mediaplayer.sdk;

import android.util.Log;

class RequestLayoutTask implements Runnable {
    final private MediaPlayer mediaPlayer;

    RequestLayoutTask(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        if (DebugGuard.LOG) Log.v("MediaPlayer", "setSubLayerSize:.requestLayout");
        this.mediaPlayer.barFrameLayout.requestLayout();
    }
}
