// Stand-in for part of the Hikvision HCNetSDK (a native device client that can't be had here).
package com.hikvision.netsdk;

public interface RealPlayCallBack {
    void fRealDataCallBack(int realHandle, int dataType, byte[] buffer, int size);
}
