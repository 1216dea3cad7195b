// Stand-in for part of the Dahua NetSDK (a native device client that can't be had here).
package com.company.NetSDK;

public class CFG_CHANNEL_NAME {
    public String name;
}
