// Stand-in for part of the Hikvision HCNetSDK (a native device client that can't be had here).
// It reaches no device: every call fails and NET_DVR_GetLastError() gives 7 (connection failed).
package com.hikvision.netsdk;

/**
 * Mimics the HCNetSDK singleton: NET_DVR_Init and NET_DVR_SetRecvTimeOut report success without
 * initialising anything or applying the timeout, and NET_DVR_GetLastError gives one fixed code
 * rather than, as in the real SDK, the code of the last failed call.
 */
public class HCNetSDK {
    public static final int NET_DVR_SYSHEAD = 1;
    public static final int NET_DVR_GET_NETCFG_V30 = 1000;
    public static final int NET_DVR_SET_NETCFG_V30 = 1001;
    public static final int NET_DVR_GET_PICCFG_V30 = 1002;
    public static final int NET_DVR_SET_PICCFG_V30 = 1003;
    public static final int NET_DVR_GET_COMPRESSCFG_V30 = 1004;
    public static final int NET_DVR_SET_COMPRESSCFG_V30 = 1005;
    public static final int DEVICE_ENCODE_ALL_ABILITY_V20 = 1006;

    private static final int NO_CONNECTION = 7;
    private static final HCNetSDK INSTANCE = new HCNetSDK();

    public static HCNetSDK getInstance() {
        return INSTANCE;
    }

    public boolean NET_DVR_Init() {
        return true;
    }

    public boolean NET_DVR_SetRecvTimeOut(int timeoutMs) {
        return true;
    }

    public int NET_DVR_GetLastError() {
        return NO_CONNECTION;
    }

    public int NET_DVR_Login_V30(String ip, int port, String user, String password, NET_DVR_DEVICEINFO_V30 info) {
        return -1;
    }

    public int NET_DVR_RealPlay_V40(int loginId, NET_DVR_PREVIEWINFO info, RealPlayCallBack callBack) {
        return -1;
    }

    public boolean NET_DVR_StopRealPlay(int realHandle) {
        return false;
    }

    public boolean NET_DVR_GetDVRConfig(int loginId, int command, int channel, Object config) {
        return false;
    }

    public boolean NET_DVR_SetDVRConfig(int loginId, int command, int channel, Object config) {
        return false;
    }

    public boolean NET_DVR_GetXMLAbility(int loginId, int abilityType, byte[] in, int inLength, byte[] out, int outLength, INT_PTR returned) {
        return false;
    }

    public boolean NET_DVR_CaptureJPEGPicture_NEW(int loginId, int channel, NET_DVR_JPEGPARA param, byte[] buffer, int bufferSize, INT_PTR returned) {
        return false;
    }

    public boolean NET_DVR_RestoreConfig(int loginId) {
        return false;
    }

    public boolean NET_DVR_RebootDVR(int loginId) {
        return false;
    }
}
