// Stand-in for part of the Dahua NetSDK (a native device client that can't be had here).
package com.company.NetSDK;

public class NET_DEVICEINFO_Ex {
    public int channelCount;
    public String serialNumber;
}
