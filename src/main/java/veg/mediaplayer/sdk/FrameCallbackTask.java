/*
 * Registers mthis, the player acting as a Choreographer frame callback, for the next frame.
 * Choreographer.getInstance is per thread, so this must run on a Looper thread.
 */
package veg.mediaplayer.sdk;

import android.view.Choreographer;

class FrameCallbackTask implements Runnable {
    private final MediaPlayer mediaPlayer;
    private final MediaPlayer mthis;

    FrameCallbackTask(final MediaPlayer mediaPlayer, final MediaPlayer mthis) {
        this.mediaPlayer = mediaPlayer;
        this.mthis = mthis;
    }

    public void run() {
        Choreographer.getInstance().postFrameCallback(this.mthis);
    }
}
