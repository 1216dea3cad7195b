// Stand-in for part of the Hikvision HCNetSDK (a native device client that can't be had here).
package com.hikvision.netsdk;

public class NET_DVR_JPEGPARA {
    public short wPicSize;
    public short wPicQuality;
}
