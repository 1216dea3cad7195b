/*
 * Rebuilds the player's views: it clears the layout, then adds the video, text subtitle, image
 * subtitle and logo views in that order. On API 11+ it sets alpha to 0, which AlphaResetTask later
 * sets back to 1. Without TextureView, the view background is made transparent.
 */
package veg.mediaplayer.sdk;

import android.os.Build;

class InitViewsTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    InitViewsTask(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void run() {
        this.mediaPlayer.clearLayout();
        this.mediaPlayer.AddVideoView(this.mediaPlayer.mContext, 2);
        this.mediaPlayer.AddTextSubtitleView();
        this.mediaPlayer.AddImageSubtitleView();
        this.mediaPlayer.AddLogoView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this.mediaPlayer.jb_setalpha(0);
        if (!MediaPlayer.USE_TEXTUREVIEW)
            this.mediaPlayer.view.setBackgroundResource(android.R.color.transparent);
    }
}
