// Stand-in for part of the Hikvision HCNetSDK (a native device client that can't be had here).
package com.hikvision.netsdk;

public class NET_DVR_PREVIEWINFO {
    public int lChannel;
    public int dwStreamType;
    public int bBlocked;
}
