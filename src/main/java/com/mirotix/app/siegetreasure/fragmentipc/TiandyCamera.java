package com.mirotix.app.siegetreasure.fragmentipc;

/**
 * Tiandy cameras (Manufacturer "Tiandy Tech"): the camera read last, if it has this MAC, gets its
 * new address over ONVIF.
 */
public class TiandyCamera {
    private static TiandyCamera instance;

    private TiandyCamera() {
    }

    public static synchronized TiandyCamera getInstance() {
        if (instance == null) {
            instance = new TiandyCamera();
        }
        return instance;
    }

    public boolean setIp(String newIp, int gatewayOctet, String mac) {
        OnvifDeviceClient client = OnvifDeviceClient.getInstance();
        return mac != null && mac.equalsIgnoreCase(client.mac)
                && client.setAddress(client.deviceUrl, client.user, client.password, newIp, gatewayOctet);
    }
}
