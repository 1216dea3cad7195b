// Stand-in for part of the Dahua NetSDK (a native device client that can't be had here).
package com.company.NetSDK;

public interface CB_fRealDataCallBackEx {
    void invoke(long realHandle, int dataType, byte[] buffer, int size, int param);
}
