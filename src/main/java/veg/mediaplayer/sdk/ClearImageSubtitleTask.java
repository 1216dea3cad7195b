/*
 * UI task that hides the image subtitle without keeping its layout space (GONE), drops its bitmap
 * and frees its drawing cache.
 */
package veg.mediaplayer.sdk;

import android.view.View;

class ClearImageSubtitleTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    ClearImageSubtitleTask(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        this.mediaPlayer.subtitleImageView.setVisibility(View.GONE);
        this.mediaPlayer.subtitleImageView.setImageBitmap(null);
        this.mediaPlayer.subtitleImageView.destroyDrawingCache();
    }
}
