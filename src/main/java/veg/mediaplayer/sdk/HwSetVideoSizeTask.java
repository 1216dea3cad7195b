/*
 * Applies a new video size in hardware mode. It first sets set_size_layout to 1, then updates
 * whichever video views exist. A SurfaceView's buffer is made to follow its layout, and a
 * TextureView gets centered layout params of w by h.
 */
package veg.mediaplayer.sdk;

import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

class HwSetVideoSizeTask implements Runnable {
    final private MediaPlayer mediaPlayer;
    final private int w;
    final private int h;

    HwSetVideoSizeTask(final MediaPlayer mediaPlayer, final int w, final int h){
        this.mediaPlayer = mediaPlayer;
        this.w = w;
        this.h = h;
    }

    @Override
    public void run() {
        if (DebugGuard.LOG) Log.v("MediaPlayer", "setVideoSize: HW mode: empty view");
        this.mediaPlayer.set_size_layout = 1;
        if (this.mediaPlayer.view_surface != null) {
            if (DebugGuard.LOG) Log.v("MediaPlayer", "setVideoSize: HW mode: surfaceview setSizeFromLayout in post");
            // setSizeFromLayout makes the surface buffer match the view's laid-out size, so w and
            // h are not used for this view.
            this.mediaPlayer.view_surface.getHolder().setSizeFromLayout();
        }

        // This check is separate from the one above, so if both views exist, both are updated.
        if (this.mediaPlayer.view_texture != null) {
            if (DebugGuard.LOG) Log.v("MediaPlayer", "setVideoSize: HW mode: textureview setLayoutParams in post");
            this.mediaPlayer.view_texture.setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));
        }
    }
}
