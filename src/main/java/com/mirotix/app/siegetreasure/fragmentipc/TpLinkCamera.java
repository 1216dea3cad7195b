package com.mirotix.app.siegetreasure.fragmentipc;

/**
 * TP-Link cameras (Manufacturer "TP-Link"): their address is changed over ONVIF, with the
 * credentials of the last login.
 */
public class TpLinkCamera {
    private static TpLinkCamera instance;

    private TpLinkCamera() {
    }

    public static synchronized TpLinkCamera getInstance() {
        if (instance == null) {
            instance = new TpLinkCamera();
        }
        return instance;
    }

    public boolean setIp(String oldIp, String newIp, int gatewayOctet) {
        OnvifDeviceClient client = OnvifDeviceClient.getInstance();
        return client.setAddress(OnvifSoap.deviceUrl(oldIp), client.user, client.password, newIp, gatewayOctet);
    }
}
