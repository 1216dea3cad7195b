/*
 * Packs a config object into a zero-filled char buffer of bufLen characters with PacketData, then
 * sends that buffer to the device channel with SetNewDevConfig.
 */
package com.mirotix.app.siegetreasure.fragmentipc.player;

import com.company.NetSDK.INetSDK;

public class ConfigHelper {
    public static boolean writeConfig(String method, Object param, long loginHandle, int channel, int
            bufLen) {
        Integer nError = new Integer(0);
        Integer nRestart = new Integer(0);
        char[] buf = new char[bufLen];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = '\0';
        }

        boolean ret = INetSDK.PacketData(method, param, buf, bufLen);
        // If packing fails, the device call never happens and false is returned.
        if (!ret) {
            return false;
        }

        return INetSDK.SetNewDevConfig(loginHandle, method, channel, buf, bufLen, nError, nRestart, 10000);
    }
}
