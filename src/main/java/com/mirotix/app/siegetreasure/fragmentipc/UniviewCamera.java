package com.mirotix.app.siegetreasure.fragmentipc;

/**
 * Uniview cameras (Manufacturer "UNIVIEW"): their address is changed over ONVIF with the user and
 * password typed in the IP dialog.
 */
public class UniviewCamera {
    private static UniviewCamera instance;

    private UniviewCamera() {
    }

    public static synchronized UniviewCamera getInstance() {
        if (instance == null) {
            instance = new UniviewCamera();
        }
        return instance;
    }

    public boolean setIp(String oldIp, String newIp, int gatewayOctet, String user, String password) {
        return OnvifDeviceClient.getInstance().setAddress(OnvifSoap.deviceUrl(oldIp), user, password, newIp, gatewayOctet);
    }

    /**
     * Called where the tab starts its searches. Uniview cameras are found by the ONVIF probe of
     * DeviceRegistry; this class runs no search of its own, so there is none to stop.
     */
    public void stopDiscovery() {
    }
}
