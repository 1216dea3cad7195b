/*
 * Turns layout changes of the video view into player size updates through UpdateViewSizes, which
 * always receives right minus left and bottom minus top. skipLayoutChanges counts callbacks to
 * swallow, but only when both the decoding and renderer types are above zero.
 */
package veg.mediaplayer.sdk;

import android.util.Log;
import android.view.View;

class VideoLayoutChangeListener implements View.OnLayoutChangeListener {
    final private MediaPlayer mediaPlayer;

    VideoLayoutChangeListener(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Log.v("MediaPlayer", "onLayoutChange old:" + oldLeft + "," + oldTop + "," + oldRight + "," + oldBottom);
        Log.v("MediaPlayer", "onLayoutChange new:" + left + "," + top + "," + right + "," + bottom + "," + (right-left) + "," + (bottom-top));
        Log.v("MediaPlayer", "onLayoutChange skipLayoutChanges:" + this.mediaPlayer.skipLayoutChanges);
        int outerWidth;
        int outerHeight;

        // An all-zero layout has no size to apply, so nothing happens.
        if (left == 0 && top == 0 && right == 0 && bottom == 0)
        {
            ; //skip empty layout
        }
        else if (v.getWidth() == oldRight - oldLeft && v.getHeight() == oldBottom - oldTop && this.mediaPlayer.mWidth == 0 && this.mediaPlayer.mHeight == 0) {
            outerWidth = right - left;
            outerHeight = bottom - top;
            this.mediaPlayer.UpdateViewSizes(outerWidth, outerHeight);
        }
        else
        {
            // In this mode, each earlier increment of skipLayoutChanges uses up one callback here,
            // which returns before any size update.
            if (this.mediaPlayer.playerConfig.getDecodingType() > 0 && this.mediaPlayer.playerConfig.getRendererType() > 0)
            {
                if (this.mediaPlayer.skipLayoutChanges > 0) {
                    this.mediaPlayer.skipLayoutChanges--;
                    return; //bypass layout changes caused by own size updates
                }
            }
            // The bounds are the same as before, so sizes are only refreshed and UpdateView is not
            // called.
            if (left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom) {
                outerWidth = right - left;
                outerHeight = bottom - top;
                this.mediaPlayer.UpdateViewSizes(outerWidth, outerHeight);
            } else {
                // The bounds changed. In this mode, the counter is raised so the next callback is
                // swallowed by the check above. The view is then resized and redrawn.
                if (this.mediaPlayer.playerConfig.getDecodingType() > 0 && this.mediaPlayer.playerConfig.getRendererType() > 0)
                    this.mediaPlayer.skipLayoutChanges++;
                outerWidth = right - left;
                outerHeight = bottom - top;
                this.mediaPlayer.UpdateViewSizes(outerWidth, outerHeight);
                this.mediaPlayer.UpdateView();
            }
        }
    }
}
