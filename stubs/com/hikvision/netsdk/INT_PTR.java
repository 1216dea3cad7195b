// Stand-in for part of the Hikvision HCNetSDK (a native device client that can't be had here).
package com.hikvision.netsdk;

public class INT_PTR {
    public int iValue;
}
