/*
 * Connects the TextureView surface lifecycle to shared player state. When the texture becomes
 * available, its size is stored as both view and video size, it is wrapped in a Surface, and it is
 * marked ready. Then one queued create request is removed and threads waiting on
 * waitSurfaceCreated are woken. A size change updates only the four size fields. On destruction,
 * playback is paused first, and then the surface and external-surface flags are cleared.
 */
package veg.mediaplayer.sdk;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

class MediaPlayerSurfaceListener implements TextureView.SurfaceTextureListener{

    final private MediaPlayer mediaPlayer;

    MediaPlayerSurfaceListener(final MediaPlayer mediaPlayer){
        this.mediaPlayer = mediaPlayer;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        if (DebugGuard.LOG) Log.i("MediaPlayer", "=onSurfaceTextureAvailable: surface="+surface+ " width="+width+ " height="+height);

        this.mediaPlayer.mWidth = width;
        this.mediaPlayer.mHeight = height;
        this.mediaPlayer.mVideoWidth = width;
        this.mediaPlayer.mVideoHeight = height;
        this.mediaPlayer.mIsSurfaceReady = true;
        this.mediaPlayer.mSurface = new Surface(surface);

        // poll removes the head of the queue, or returns null when it is empty. This happens
        // before the waiters are woken.
        this.mediaPlayer.queueSurfaceCreate.poll();
        this.mediaPlayer.waitSurfaceCreated.notify("Surface created notify.. ");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        if (DebugGuard.LOG) Log.i("MediaPlayer", "=onSurfaceTextureSizeChanged: surface="+surface+ " width="+width+ " height="+height);

        this.mediaPlayer.mWidth = width;
        this.mediaPlayer.mHeight = height;
        this.mediaPlayer.mVideoWidth = width;
        this.mediaPlayer.mVideoHeight = height;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        if (DebugGuard.LOG) Log.i("MediaPlayer", "=onSurfaceTextureDestroyed: surface="+surface);
        // Playback is paused while mSurface is still set, before it is cleared below.
        this.mediaPlayer.handlePause();
        this.mediaPlayer.mIsSurfaceReady = false;
        this.mediaPlayer.mSurface = null;
        this.mediaPlayer.mUseExternalSurface = false;
        this.mediaPlayer.mIsExternalSurfaceTexture = false;
        // Returning false tells TextureView not to release the SurfaceTexture itself after this
        // callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
