package com.mirotix.app.siegetreasure.fragmentipc.player;

import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.company.NetSDK.CB_fRealDataCallBackEx;
import com.company.NetSDK.INetSDK;
import com.company.PlaySDK.IPlaySDK;

public class RealPlayer {
    private long realHandle;
    private int playPort;
    private SurfaceView surfaceView;

    /**
     * Takes one free play port and binds it to the surface; every later play reuses this port.
     */
    RealPlayer(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        playPort = IPlaySDK.PLAYGetFreePort();
        IPlaySDK.InitSurface(playPort, surfaceView);
    }

    /**
     * Binds the play port to another surface, e.g. the view of a recreated screen.
     */
    void setSurface(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        IPlaySDK.InitSurface(playPort, surfaceView);
    }

    private boolean startPlay(long loginHandle, int channelId, int streamType) {
        realHandle = INetSDK.RealPlayEx(loginHandle, channelId, streamType);
        if (realHandle == 0) {
            return false;
        }

        // Opens the stream with no header and a 2 MiB buffer (2 * 1024 * 1024 = 2097152 bytes).
        boolean streamOpened = IPlaySDK.PLAYOpenStream(playPort, null, 0, 2 * 1024 * 1024) != 0;
        if (!streamOpened) {
            Log.d("PLAYOpenStream", "OpenStream Failed");
            return false;
        }

        boolean playing = IPlaySDK.PLAYPlay(playPort, surfaceView) != 0;
        if (!playing) {
            Log.d("PLAYPlay", "PLAYPlay Failed");
            IPlaySDK.PLAYCloseStream(playPort);
            return false;
        }

        // Each failure undoes the earlier player steps in reverse order before returning false.
        boolean soundShared = IPlaySDK.PLAYPlaySoundShare(playPort) != 0;
        if (!soundShared) {
            Log.d("PLAYPlaySoundShare", "SoundShare Failed");
            IPlaySDK.PLAYStop(playPort);
            IPlaySDK.PLAYCloseStream(playPort);
            return false;
        }

        return true;
    }

    /**
     * Does nothing unless a stream was started; resetting realHandle makes repeated calls
     * harmless.
     */
    public void stop() {
        if (realHandle != 0) {
            try {
                IPlaySDK.PLAYStop(playPort);
                IPlaySDK.PLAYStopSoundShare(playPort);
                IPlaySDK.PLAYCloseStream(playPort);
                INetSDK.StopRealPlayEx(realHandle);
            } catch (Exception e) {
                e.printStackTrace();
            }

            surfaceView.setVisibility(View.INVISIBLE);
            realHandle = 0;
        }
    }

    public boolean play(long loginHandle, int channel, int streamType) {
        // Releases any previous stream first, because the same play port is reopened. stop hides
        // the surface, so it is shown again for the new stream.
        stop();
        surfaceView.setVisibility(View.VISIBLE);

        if (!startPlay(loginHandle, channel, streamType)) {
            Log.d("prePlay", "prePlay returned false..");
            // Also ends the device stream that startPlay may have opened.
            stop();
            return false;
        }

        if (realHandle != 0) {
            CB_fRealDataCallBackEx playCb = new CB_fRealDataCallBackEx() {
                @Override
                public void invoke(long lRealHandle, int dwDataType, byte[] pBuffer, int dwBufSize,
                                   int param) {
                    if (dwDataType == 0) {
                        IPlaySDK.PLAYInputData(playPort, pBuffer, pBuffer.length);
                    }
                }
            };
            // The callback is set only after the player is running, so incoming data has somewhere
            // to go.
            INetSDK.SetRealDataCallBackEx(realHandle, playCb, 0x00000001);
            return true;
        }
        return false;
    }

}
