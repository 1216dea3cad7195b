// Stand-in for part of the Hikvision SADP search library (a native device client that can't be had here).
// It finds no device: the search does not start and every call fails (SADP_GetLastError() gives 2001).
package com.hikvision.sadp;

public class Sadp {
    private static final Sadp INSTANCE = new Sadp();

    public static Sadp getInstance() {
        return INSTANCE;
    }

    public boolean SADP_Start_V30(DeviceFindCallBack callBack) {
        return false;
    }

    public boolean SADP_Stop() {
        return true;
    }

    public int SADP_ActivateDevice(String serialNumber, String password) {
        return 0;
    }

    public int SADP_ModifyDeviceNetParam(String mac, String password, SADP_DEV_NET_PARAM param) {
        return 0;
    }

    public int SADP_GetLastError() {
        return 2001;
    }
}
