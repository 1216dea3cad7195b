// Stand-in for part of the Dahua NetSDK (a native device client that can't be had here).
// One device found by a search; ModifyDevice writes its address fields back to the device.
package com.company.NetSDK;

public class DEVICE_NET_INFO_EX {
    public String ip;
    public String mask;
    public String gateway;
    public String mac;
    public String serialNumber;
    public String deviceType;
    public int port;
    public boolean dhcpEnabled;
    public boolean initialized;
}
