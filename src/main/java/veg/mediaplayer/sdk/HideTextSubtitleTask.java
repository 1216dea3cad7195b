/*
 * Empties and hides the text subtitle, but only in window mode without an external surface. In
 * every other case the view is left untouched.
 */
package veg.mediaplayer.sdk;

import android.view.View;

class HideTextSubtitleTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    HideTextSubtitleTask(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        if(this.mediaPlayer.mIS_WINDOW) {
            if(this.mediaPlayer.mUseExternalSurface){
                return;
            }
            this.mediaPlayer.subtitleTextView.setText("");
            this.mediaPlayer.subtitleTextView.setVisibility(View.INVISIBLE);
        }
    }
}
