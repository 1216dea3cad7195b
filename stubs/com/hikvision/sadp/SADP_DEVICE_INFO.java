// Stand-in for part of the Hikvision SADP search library (a native device client that can't be had here).
package com.hikvision.sadp;

public class SADP_DEVICE_INFO {
    public byte byActivated;
    public byte byDhcpEnabled;
    public int dwPort;
    public int wHttpPort;
    public byte[] szSerialNO = new byte[48];
    public byte[] szMAC = new byte[20];
    public byte[] szDevDesc = new byte[24];
    public byte[] szIPv4Address = new byte[16];
    public byte[] szIPv4SubnetMask = new byte[16];
    public byte[] szIPv4Gateway = new byte[16];
    public byte[] szDeviceSoftwareVersion = new byte[48];
    public byte[] szDSPVersion = new byte[48];
}
