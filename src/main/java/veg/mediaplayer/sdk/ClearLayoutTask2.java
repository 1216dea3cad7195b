package veg.mediaplayer.sdk;

/**
 * Runnable wrapper so clearLayout runs on the thread that executes it.
 */
class ClearLayoutTask2 implements Runnable {
    final private MediaPlayer mediaPlayer;
    ClearLayoutTask2(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        this.mediaPlayer.clearLayout();
    }
}
