/*
 * Clears both subtitle views. The image view is set GONE and its bitmap and drawing cache are
 * released. The text view is only made invisible, so it keeps its space and text.
 */
package veg.mediaplayer.sdk;

import android.view.View;

class ClearSubtitleViewsTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    ClearSubtitleViewsTask(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        this.mediaPlayer.subtitleImageView.setVisibility(View.GONE);
        this.mediaPlayer.subtitleImageView.setImageBitmap(null);
        this.mediaPlayer.subtitleImageView.destroyDrawingCache();
        this.mediaPlayer.subtitleTextView.setVisibility(View.INVISIBLE);
    }
}
