// Stand-in for part of the Hikvision SADP search library (a native device client that can't be had here).
package com.hikvision.sadp;

public interface DeviceFindCallBack {
    void fDeviceFindCallBack(SADP_DEVICE_INFO info);
}
