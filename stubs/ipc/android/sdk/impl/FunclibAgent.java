// Stand-in for part of the TOPSEE IPC SDK (a native device client that can't be had here).
// It finds no device: a search reports nothing, a login returns 0 (no handle) and every other call
// fails with -1.
package ipc.android.sdk.impl;

import ipc.android.sdk.com.FRAME_EXTDATA;
import ipc.android.sdk.com.NetSDK_IPC_ENTRY;

/**
 * One shared agent keeps the callback given to setIDirectConnectCB but never invokes it, so no
 * search result or event arrives; setDirectConnectCallbackFunc gives -1 until a callback is set
 * and 0 after, while initAgent and both search calls give 0.
 */
public class FunclibAgent {
    private static final FunclibAgent INSTANCE = new FunclibAgent();
    private IDirectConnectCB callback;

    public interface IDirectConnectCB {
        long LocSearchIPC(long i, long index, NetSDK_IPC_ENTRY entry);

        long LocStatusEvent(long loginHandle, long status, String text);

        long LocRealData(long loginHandle, long channel, byte[] data, long length, FRAME_EXTDATA frame);

        long LocReplayData(long loginHandle, long channel, byte[] data, long length, FRAME_EXTDATA frame);

        long LocStatusEvent2(long loginHandle, long status, byte[] text, int length);

        long LocVoiceData(long loginHandle, String voiceFrame, long length, byte b, FRAME_EXTDATA frame);

        long LocEncodeAudio(long loginHandle, long channel, long b);

        long LocAUXResponse(long loginHandle, long auxType, String auxData);

        long LocSerialData(long loginHandle, byte[] data, long length);

        long LocPlayActionEvent(long loginHandle, long actionType, long result, String user);

        long LocException(long loginHandle, long type, long channel);

        long LocRecFileName(long flag, byte[] name, long length);
    }

    public static FunclibAgent getInstance() {
        return INSTANCE;
    }

    public void setIDirectConnectCB(IDirectConnectCB callback) {
        this.callback = callback;
    }

    public int initAgent() {
        return 0;
    }

    public int setDirectConnectCallbackFunc() {
        return callback == null ? -1 : 0;
    }

    public int LocStartSearchDev() {
        return 0;
    }

    public int LocStopSearchDev() {
        return 0;
    }

    public long LocLoginDev(String ip, int port, String user, String password) {
        return 0L;
    }

    public int LocLogOutDev(long loginHandle) {
        return -1;
    }

    public int LocGetDevConfig(long loginHandle, long type) {
        return -1;
    }

    public int LocSetDevConfig(long loginHandle, long type, String xml) {
        return -1;
    }

    public int LocSystemControl(long loginHandle, long type, String param) {
        return -1;
    }

    public int LocRebootDVR(long loginHandle) {
        return -1;
    }

    public int LocRestoreConfig(long loginHandle) {
        return -1;
    }
}
