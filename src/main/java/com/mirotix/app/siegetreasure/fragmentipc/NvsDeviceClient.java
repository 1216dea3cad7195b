package com.mirotix.app.siegetreasure.fragmentipc;

import java.io.IOException;
import java.util.Map;

/**
 * NVSIP cameras: settings, address and reset over ONVIF (through OnvifDevice). ONVIF has no
 * private-protocol option, so privateProtoSupported stays false, and newProtocol stays false:
 * applyDeviceSettings sends every change.
 */
public class NvsDeviceClient {
    static boolean dhcpEnabled;
    static boolean newProtocol;
    static boolean privateProtoEnabled;
    static boolean privateProtoSupported;
    static int encodeIndex;
    static boolean encodeTypeEditable;
    static String channelName;

    private static NvsDeviceClient instance;

    private NvsDeviceClient() {
    }

    public static synchronized NvsDeviceClient getInstance() {
        if (instance == null) {
            instance = new NvsDeviceClient();
        }
        return instance;
    }

    public boolean initDevice(String ip, String user, String password) {
        OnvifDevice device = OnvifDevice.getInstance();
        if (!device.loadConfig(ip)) {
            return false;
        }
        dhcpEnabled = device.dhcpEnabled;
        encodeIndex = device.encodeType;
        encodeTypeEditable = device.supportsH265;
        channelName = device.channelName;
        return true;
    }

    /**
     * Sends the name, codec and DHCP that differ from the loaded ones; true if at least one was
     * sent and none failed.
     */
    public boolean applyDeviceSettings(String ip, String user, String password, boolean dhcp,
                                       boolean privateProto, String name, int encodeIdx) {
        OnvifDevice device = OnvifDevice.getInstance();
        boolean sent = false;
        boolean ok = true;
        if (!name.equals(channelName)) {
            sent = true;
            ok = setChannelName(user, password, name, privateProto);
        }
        if (encodeIdx != encodeIndex) {
            sent = true;
            if (device.setEncodeType(encodeIdx)) {
                encodeIndex = encodeIdx;
            } else {
                ok = false;
            }
        }
        if (dhcp != dhcpEnabled) {
            sent = true;
            ok &= setDhcp(user, password, dhcp);
        }
        return sent && ok;
    }

    public boolean setDhcp(String user, String password, boolean enabled) {
        if (!OnvifDevice.getInstance().setDhcp(enabled)) {
            return false;
        }
        dhcpEnabled = enabled;
        return true;
    }

    /**
     * Sets the channel name; the private-protocol choice has no ONVIF setting and is not sent.
     */
    public boolean setChannelName(String user, String password, String name, boolean privateProto) {
        if (!OnvifDevice.getInstance().setChannelName(name)) {
            return false;
        }
        channelName = name;
        return true;
    }

    public boolean sendNetworkConfig(String user, String password, String oldIp, String newIp, int gatewayOctet) {
        return OnvifDeviceClient.getInstance().setAddress(OnvifSoap.deviceUrl(oldIp), user, password, newIp, gatewayOctet);
    }

    /**
     * The second try after sendNetworkConfig: sends the address again only if the camera still
     * answers at its old address with that address.
     */
    public boolean sendSocketConfig(String oldIp, String newIp, int gatewayOctet, String user, String password) {
        try {
            Map<String, String> info = OnvifDeviceClient.getInstance().read(OnvifSoap.deviceUrl(oldIp), user, password, false);
            if (!oldIp.equals(info.get("IPAddr"))) {
                return true;
            }
        } catch (IOException e) {
            return true;
        }
        return sendNetworkConfig(user, password, oldIp, newIp, gatewayOctet);
    }

    /**
     * The factory reset of the camera at ip.
     */
    public boolean sendRestartCommand(String ip, String user, String password) {
        return OnvifDeviceClient.getInstance().factoryReset(ip);
    }
}
