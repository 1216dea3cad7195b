/*
 * Hides both subtitle views with no conditions. The text view becomes invisible but keeps its
 * content. The image view is set GONE, and its bitmap and drawing cache are released.
 */
package veg.mediaplayer.sdk;

import android.view.View;

class HideSubtitlesTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    HideSubtitlesTask(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        this.mediaPlayer.subtitleTextView.setVisibility(View.INVISIBLE);
        this.mediaPlayer.subtitleImageView.setVisibility(View.GONE);
        this.mediaPlayer.subtitleImageView.setImageBitmap(null);
        this.mediaPlayer.subtitleImageView.destroyDrawingCache();
    }
}
