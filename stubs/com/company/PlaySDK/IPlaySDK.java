// Stand-in for the Dahua PlaySDK (a native video renderer that can't be had here).
// It renders nothing: it hands out port 0 and every play call fails (returns 0).
package com.company.PlaySDK;

import android.view.SurfaceView;

public class IPlaySDK {
    public static int PLAYGetFreePort() {
        return 0;
    }

    public static int InitSurface(int port, SurfaceView view) {
        return 0;
    }

    public static int PLAYOpenStream(int port, byte[] header, int headerSize, int bufferSize) {
        return 0;
    }

    public static int PLAYPlay(int port, SurfaceView view) {
        return 0;
    }

    public static int PLAYPlaySoundShare(int port) {
        return 0;
    }

    public static int PLAYStopSoundShare(int port) {
        return 0;
    }

    public static int PLAYStop(int port) {
        return 0;
    }

    public static int PLAYCloseStream(int port) {
        return 0;
    }

    public static int PLAYInputData(int port, byte[] data, int size) {
        return 0;
    }
}
