/*
 * Applies a new video size in software mode, in the same steps as the hardware variant. It first
 * sets set_size_layout to 1, then makes a SurfaceView's buffer follow its layout. A TextureView
 * gets centered layout params of w by h.
 */
package veg.mediaplayer.sdk;

import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

class SoftwareSetVideoSizeTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    final private int w;
    final private int h;

    SoftwareSetVideoSizeTask(final MediaPlayer mediaPlayer, final int w, final int h){
        this.mediaPlayer = mediaPlayer;
        this.w = w;
        this.h = h;
    }
    @Override
    public void run() {
        this.mediaPlayer.set_size_layout = 1;
        // The two view checks are independent, so if both views exist, both are updated;
        // setSizeFromLayout ignores w and h.
        if (this.mediaPlayer.view_surface != null) {
            if (DebugGuard.LOG) Log.v("MediaPlayer", "setVideoSize: software mode: surfaceview setSizeFromLayout in post");
            this.mediaPlayer.view_surface.getHolder().setSizeFromLayout();
        }
        if (this.mediaPlayer.view_texture != null) {
            if (DebugGuard.LOG) Log.v("MediaPlayer", "setVideoSize: software mode: textureview setLayoutParams in post");
            this.mediaPlayer.view_texture.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
        }
    }
}
