/*
 * Hides the image subtitle and clears its bitmap, but only in window mode without an external
 * surface. Outside window mode, or with an external surface, it only logs.
 */
package veg.mediaplayer.sdk;

import android.util.Log;
import android.view.View;

class HideImageSubtitleTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    HideImageSubtitleTask(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        if (DebugGuard.LOG) Log.i("MediaPlayer", "runnableInformerHide_image ");
        if(this.mediaPlayer.mIS_WINDOW) {
            if(this.mediaPlayer.mUseExternalSurface){
                return;
            }
            this.mediaPlayer.subtitleImageView.setVisibility(View.INVISIBLE);
            this.mediaPlayer.subtitleImageView.setImageBitmap(null);
        }
    }
}
