/*
 * Puts the given bitmap on the image subtitle view and then makes the view visible, so the new
 * image is in place by the time it shows.
 */
package veg.mediaplayer.sdk;

import android.graphics.Bitmap;
import android.view.View;

class ShowImageSubtitleTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    final Bitmap bm;
    ShowImageSubtitleTask(final MediaPlayer mediaPlayer, final Bitmap bitmap){
        this.mediaPlayer = mediaPlayer;
        this.bm = bitmap;
    }

    @Override
    public void run() {
        this.mediaPlayer.subtitleImageView.setImageBitmap(bm);
        this.mediaPlayer.subtitleImageView.setVisibility(View.VISIBLE);
    }
}
