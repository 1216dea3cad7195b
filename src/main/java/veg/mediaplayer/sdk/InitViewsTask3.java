package veg.mediaplayer.sdk;

import android.os.Build;

/**
 * clearLayout runs first, then the video, subtitle and logo views are added.
 */
class InitViewsTask3 implements Runnable {
    final private MediaPlayer mediaPlayer;
    InitViewsTask3(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    public void run()
    {
        this.mediaPlayer.clearLayout();
        this.mediaPlayer.AddVideoView(this.mediaPlayer.mContext, 2);
        this.mediaPlayer.AddTextSubtitleView();
        this.mediaPlayer.AddImageSubtitleView();
        this.mediaPlayer.AddLogoView();

        // Alpha starts at 0; AlphaResetTask later sets it back to 1.
        if(Build.VERSION.SDK_INT >= 11) {
            this.mediaPlayer.jb_setalpha(0);
        }
        // Transparent background only when USE_TEXTUREVIEW is false.
        if(!MediaPlayer.USE_TEXTUREVIEW)
        {
            this.mediaPlayer.view.setBackgroundResource(android.R.color.transparent);
        }
    }
}
