/*
 * Hides both subtitle views but keeps their layout space (INVISIBLE), empties the text, and then
 * clears the whole player layout. Unlike the clear tasks, it does not drop the image bitmap.
 */
package veg.mediaplayer.sdk;

import android.view.View;

class ResetSubtitlesTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    ResetSubtitlesTask(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        this.mediaPlayer.subtitleImageView.setVisibility(View.INVISIBLE);
        this.mediaPlayer.subtitleTextView.setVisibility(View.INVISIBLE);
        this.mediaPlayer.subtitleTextView.setText("");
        this.mediaPlayer.clearLayout();
    }
}
