/*
 * Posted task that refreshes the video view when hardware decoding is on, then sets view alpha
 * back to 1 on API 11 and newer.
 */
package veg.mediaplayer.sdk;

import android.os.Build;

class AlphaResetTask implements Runnable {
    final private MediaPlayer mediaPlayer;

    AlphaResetTask(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    public void run()
    {
        if(this.mediaPlayer.IsHardwareDecoding())
            this.mediaPlayer.UpdateView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this.mediaPlayer.jb_setalpha(1);
    }
}
