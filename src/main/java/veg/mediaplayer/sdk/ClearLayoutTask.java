/*
 * Runnable that only calls the player's clearLayout, so that step can be posted as a task.
 */
package veg.mediaplayer.sdk;

class ClearLayoutTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    ClearLayoutTask(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        this.mediaPlayer.clearLayout();
    }
}
