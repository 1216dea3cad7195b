/*
 * Shows the logo bitmap at low opacity. ImageView.setAlpha(int) takes 0 to 255, so 65 gives about
 * 25 percent opacity. The bitmap is set before the view is made visible.
 */
package veg.mediaplayer.sdk;

import android.graphics.Bitmap;
import android.view.View;

class ShowLogoTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    final Bitmap bm;

    ShowLogoTask(final MediaPlayer mediaPlayer, final Bitmap bm){
        this.mediaPlayer = mediaPlayer;
        this.bm = bm;
    }

    @Override
    public void run() {
        this.mediaPlayer.logoImageView.setImageBitmap(bm);
        this.mediaPlayer.logoImageView.setAlpha(65);
        this.mediaPlayer.logoImageView.setVisibility(View.VISIBLE);
    }
}
