// Stand-in for part of the Dahua NetSDK (a native device client that can't be had here).
package com.company.NetSDK;

public interface CB_fSearchDevicesCB {
    void invoke(DEVICE_NET_INFO_EX device);
}
