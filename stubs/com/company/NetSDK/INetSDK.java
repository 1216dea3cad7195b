// Stand-in for part of the Dahua NetSDK (a native device client that can't be had here).
// It finds no device: a search does not start, a login returns 0 (no handle), every other call fails
// and GetLastError() gives 2 (network error).
package com.company.NetSDK;

public class INetSDK {
    private static final int NETWORK_ERROR = 2;

    /**
     * Gives the same code whatever call came before, whereas the SDK reports the error of the most
     * recent failing call.
     */
    public static int GetLastError() {
        return NETWORK_ERROR;
    }

    /**
     * callBack is never invoked here, unlike the SDK, which calls it once for each device the
     * search finds.
     */
    public static long StartSearchDevices(CB_fSearchDevicesCB callBack) {
        return 0;
    }

    public static boolean StopSearchDevices(long searchHandle) {
        return false;
    }

    public static long LoginEx2(String ip, int port, String user, String password, NET_DEVICEINFO_Ex info) {
        return 0;
    }

    public static boolean Logout(long loginHandle) {
        return false;
    }

    public static long RealPlayEx(long loginHandle, int channel, int streamType) {
        return 0;
    }

    public static boolean StopRealPlayEx(long realHandle) {
        return false;
    }

    public static boolean SetRealDataCallBackEx(long realHandle, CB_fRealDataCallBackEx callBack, int flag) {
        return false;
    }

    public static boolean GetNewDevConfig(long loginHandle, String command, int channel, char[] buffer, int length, Integer error, int waitTime) {
        return false;
    }

    public static boolean ParseData(String command, char[] buffer, Object config, Integer returned) {
        return false;
    }

    public static boolean PacketData(String command, Object config, char[] buffer, int length) {
        return false;
    }

    public static boolean SetNewDevConfig(long loginHandle, String command, int channel, char[] buffer, int length, Integer error, Integer restart, int waitTime) {
        return false;
    }

    public static boolean ModifyDevice(DEVICE_NET_INFO_EX device, String user, String password, int waitTime) {
        return false;
    }

    public static boolean InitDevAccount(String mac, String user, String password, int waitTime) {
        return false;
    }

    public static boolean ResetSystem(long loginHandle, int waitTime) {
        return false;
    }

    public static boolean SnapPictureToFile(long loginHandle, int channel, String path, int waitTime) {
        return false;
    }
}
