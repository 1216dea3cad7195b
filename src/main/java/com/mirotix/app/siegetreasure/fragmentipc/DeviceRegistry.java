package com.mirotix.app.siegetreasure.fragmentipc;

import android.util.Log;

import org.w3c.dom.Document;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.gallery.ConfigLoader;

/**
 * The cameras on the LAN that speak ONVIF: found by a WS-Discovery probe, by DeviceDiscovery's
 * UDP search or, in a force search, by probing each address. Entries read "<ip> ONVIF"; other
 * searches add theirs ("<ip>  TOPSEE"), which replace an ONVIF entry of the same address.
 */
public class DeviceRegistry {
    /**
     * Set when the probes of a force search (pushList) have had their time to answer.
     */
    static volatile boolean searchComplete;

    private static final int DISCOVERY_PORT = 3702;
    private static final int LISTEN_MS = 5000;
    private static final String PROBE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
            + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
            + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\"><s:Header>"
            + "<a:MessageID>uuid:MESSAGE_UUID</a:MessageID><a:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</a:To>"
            + "<a:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</a:Action></s:Header>"
            + "<s:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></s:Body></s:Envelope>";
    private static DeviceRegistry instance;

    private List<String> devices = new ArrayList<>();
    /** entry -> the address of its device service */
    private final Map<String, String> services = new HashMap<>();
    /** the entry looked up last, which setIpAddress changes */
    private String current;

    private DeviceRegistry() {
    }

    public static synchronized DeviceRegistry getInstance() {
        if (instance == null) {
            instance = new DeviceRegistry();
        }
        return instance;
    }

    /**
     * Forgets the last search and sends a WS-Discovery probe; answers are taken for 5 s.
     */
    public void clear() {
        synchronized (this) {
            devices.clear();
            services.clear();
        }
        final String address = ConfigLoader.getInstance().getConfig("ipc_broadcast");
        new Thread(new Runnable() {
            @Override
            public void run() {
                probe(Collections.singletonList(address));
            }
        }).start();
    }

    /**
     * A device found by DeviceDiscovery's UDP search, with its ONVIF service on its HTTP port.
     */
    public void register(String ip, String httpPort) {
        add(ip, "http://" + ip + ":" + httpPort + "/onvif/device_service");
    }

    /**
     * Force search: each address gets its own probe. searchComplete is set once they have had
     * their time to answer.
     */
    public void pushList(final List<String> addresses) {
        searchComplete = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                probe(addresses);
                searchComplete = true;
            }
        }).start();
    }

    /**
     * Entries of another search ("<ip>  TOPSEE"); their cameras speak ONVIF on port 80.
     */
    public synchronized void addDevices(List<String> entries) {
        for (String entry : entries) {
            String ip = OnvifDeviceClient.host(entry);
            removeAddress(ip);
            devices.add(entry);
            services.put(entry, "http://" + ip + "/onvif/device_service");
        }
    }

    public synchronized List<String> getDevices() {
        return new ArrayList<>(devices);
    }

    public synchronized void setDevices(List<String> entries) {
        devices = new ArrayList<>(entries);
    }

    /**
     * The device service of the camera at ip, or null if no search found it.
     */
    synchronized String serviceUrl(String ip) {
        for (Map.Entry<String, String> service : services.entrySet()) {
            if (OnvifDeviceClient.host(service.getKey()).equals(ip)) {
                return service.getValue();
            }
        }
        return null;
    }

    /**
     * Logs in to a listed camera: its device map with the stream addresses, or an empty map if
     * the entry is not one of the registry's. Throws when the camera refuses the user.
     */
    public Map<String, String> login(String entry, String user, String password) throws IOException {
        String url;
        synchronized (this) {
            url = services.get(entry);
        }
        if (url == null) {
            return new HashMap<>();
        }
        Map<String, String> info = OnvifDeviceClient.getInstance().read(url, user, password, true);
        current = entry;
        return info;
    }

    /**
     * The device map of a listed camera without stream addresses; empty if it is not listed or
     * does not answer.
     */
    public Map<String, String> getDeviceInfo(String entry, String user, String password) {
        String url;
        synchronized (this) {
            url = services.get(entry);
        }
        if (url != null) {
            try {
                Map<String, String> info = OnvifDeviceClient.getInstance().read(url, user, password, false);
                current = entry;
                return info;
            } catch (IOException e) {
                Log.e(IpcPreviewFragment.logTag, entry + ": " + e.getMessage());
            }
        }
        current = null;
        return new HashMap<>();
    }

    /**
     * Gives the camera looked up last a fixed address and the gateway prefix.gatewayOctet; false
     * if the registry looked none up or the camera refuses.
     */
    public boolean setIpAddress(String newIp, int gatewayOctet) {
        String url;
        synchronized (this) {
            url = current == null ? null : services.get(current);
        }
        OnvifDeviceClient client = OnvifDeviceClient.getInstance();
        return url != null && client.setAddress(url, client.user, client.password, newIp, gatewayOctet);
    }

    /**
     * PTZ jog of the logged-in camera: velocity is one PanTilt attribute, e.g. x="-0.5"; the
     * other axis stands still.
     */
    public void startMove(String velocity) {
        String other = velocity.trim().startsWith("x") ? "y=\"0\"" : "x=\"0\"";
        ptz("<tptz:ContinuousMove><tptz:ProfileToken>TOKEN</tptz:ProfileToken><tptz:Velocity><tt:PanTilt "
                + velocity + " " + other + "/></tptz:Velocity></tptz:ContinuousMove>");
    }

    /**
     * Stops the pan and tilt that startMove(velocity) began.
     */
    public void stopMove(String velocity) {
        ptz("<tptz:Stop><tptz:ProfileToken>TOKEN</tptz:ProfileToken><tptz:PanTilt>true</tptz:PanTilt>"
                + "<tptz:Zoom>false</tptz:Zoom></tptz:Stop>");
    }

    /**
     * On release of an arrow: stops every PTZ movement.
     */
    public void releaseControl() {
        ptz("<tptz:Stop><tptz:ProfileToken>TOKEN</tptz:ProfileToken><tptz:PanTilt>true</tptz:PanTilt>"
                + "<tptz:Zoom>true</tptz:Zoom></tptz:Stop>");
    }

    /**
     * After release: reads the position the camera stopped at, which ends the jog.
     */
    public void finishControl() {
        ptz("<tptz:GetStatus><tptz:ProfileToken>TOKEN</tptz:ProfileToken></tptz:GetStatus>");
    }

    private void ptz(String body) {
        OnvifDeviceClient client = OnvifDeviceClient.getInstance();
        if (client.ptzUrl == null || client.profileToken == null) {
            return;
        }
        try {
            OnvifSoap.call(client.ptzUrl, client.user, client.password,
                    body.replace("TOKEN", OnvifSoap.escape(client.profileToken)));
        } catch (IOException e) {
            Log.e(IpcPreviewFragment.logTag, "PTZ: " + e.getMessage());
        }
    }

    private synchronized void add(String ip, String url) {
        if (serviceUrl(ip) == null) {
            String entry = ip + " ONVIF";
            devices.add(entry);
            services.put(entry, url);
        }
    }

    private void removeAddress(String ip) {
        for (Iterator<String> it = devices.iterator(); it.hasNext(); ) {
            String entry = it.next();
            if (OnvifDeviceClient.host(entry).equals(ip)) {
                it.remove();
                services.remove(entry);
            }
        }
    }

    /**
     * Sends one WS-Discovery probe to each address and lists the cameras that answer within
     * LISTEN_MS, by the first HTTP address of their XAddrs.
     */
    private void probe(List<String> addresses) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setSoTimeout(500);
            byte[] probe = PROBE.replace("MESSAGE_UUID", UUID.randomUUID().toString()).getBytes("UTF-8");
            for (String address : addresses) {
                socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(address), DISCOVERY_PORT));
            }
            byte[] buffer = new byte[8192];
            long end = System.currentTimeMillis() + LISTEN_MS;
            while (System.currentTimeMillis() < end) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                try {
                    Document match = OnvifSoap.parse(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                    String xAddrs = OnvifSoap.text(match, "XAddrs");
                    if (xAddrs == null) {
                        continue;
                    }
                    for (String xAddr : xAddrs.split("\\s+")) {
                        if (xAddr.startsWith("http")) {
                            add(new URL(xAddr).getHost(), xAddr);
                            break;
                        }
                    }
                } catch (IOException e) {
                    Log.e(IpcPreviewFragment.logTag, "probe match: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            Log.e(IpcPreviewFragment.logTag, "probe: " + e.getMessage());
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
