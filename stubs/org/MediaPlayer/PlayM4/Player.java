// Stand-in for the Hikvision PlayM4 player (a native video renderer that can't be had here).
// It renders nothing: it has no free port and every call fails.
package org.MediaPlayer.PlayM4;

import android.view.SurfaceHolder;

public class Player {
    private static final Player INSTANCE = new Player();

    public static Player getInstance() {
        return INSTANCE;
    }

    public int getPort() {
        return -1;
    }

    public int getLastError(int port) {
        return 1;
    }

    public boolean setStreamOpenMode(int port, int mode) {
        return false;
    }

    public boolean openStream(int port, byte[] header, int headerSize, int bufferSize) {
        return false;
    }

    public boolean setHardDecode(int port, int enable) {
        return false;
    }

    public boolean play(int port, SurfaceHolder holder) {
        return false;
    }

    public boolean playSound(int port) {
        return false;
    }

    public boolean inputData(int port, byte[] data, int size) {
        return false;
    }

    public boolean stopSound() {
        return false;
    }

    public boolean stop(int port) {
        return false;
    }

    public boolean closeStream(int port) {
        return false;
    }

    public boolean freePort(int port) {
        return false;
    }
}
