// Stand-in for part of the Dahua NetSDK (a native device client that can't be had here).
// Encoder settings of one channel; compression 0 is H.264, 1 is H.265.
package com.company.NetSDK;

public class CFG_ENCODE_INFO {
    public int mainCompression;
    public int mainWidth;
    public int mainHeight;
    public int extraCompression;
    public int extraWidth;
    public int extraHeight;
    public boolean h265Supported;
}
