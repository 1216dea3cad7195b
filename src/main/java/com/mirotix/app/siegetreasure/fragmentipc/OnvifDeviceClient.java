package com.mirotix.app.siegetreasure.fragmentipc;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an ONVIF camera into the device map the info page and the player use, and changes its
 * address or resets it. It keeps the camera it read last (service addresses, profile and
 * credentials), which the registry's PTZ calls and the settings classes work on.
 */
public class OnvifDeviceClient {
    private static OnvifDeviceClient instance;

    String deviceUrl;
    String ptzUrl;
    String profileToken;
    String user;
    String password;
    String mac;

    private OnvifDeviceClient() {
    }

    public static synchronized OnvifDeviceClient getInstance() {
        if (instance == null) {
            instance = new OnvifDeviceClient();
        }
        return instance;
    }

    /**
     * The login fallback for a list entry the registry does not hold: the camera at the entry's
     * address, with its stream addresses. Throws when it does not answer or refuses the user.
     */
    public Map<String, String> connectDevice(String entry, String user, String password) throws IOException {
        return read(OnvifSoap.deviceUrl(host(entry)), user, password, true);
    }

    /**
     * As connectDevice, without the stream addresses: enough to pick the maker's IP setter.
     */
    public Map<String, String> connectDeviceBasic(String entry, String user, String password) throws IOException {
        return read(OnvifSoap.deviceUrl(host(entry)), user, password, false);
    }

    /**
     * Sets a fixed address (mask 255.255.255.0) and the gateway prefix.gatewayOctet on the camera
     * read last.
     */
    public boolean setIp(String newIp, int gatewayOctet) {
        return deviceUrl != null && setAddress(deviceUrl, user, password, newIp, gatewayOctet);
    }

    /**
     * Restores the factory settings of the camera at ip, with the credentials of the last login.
     */
    public boolean factoryReset(String ip) {
        try {
            OnvifSoap.call(OnvifSoap.deviceUrl(ip), user, password,
                    "<tds:SetSystemFactoryDefault><tds:FactoryDefault>Hard</tds:FactoryDefault></tds:SetSystemFactoryDefault>");
            return true;
        } catch (IOException e) {
            Log.e(IpcPreviewFragment.logTag, "factory reset: " + e.getMessage());
            return false;
        }
    }

    static String host(String entry) {
        int space = entry.indexOf(' ');
        return space < 0 ? entry : entry.substring(0, space);
    }

    /**
     * GetDeviceInformation, GetNetworkInterfaces and GetNetworkDefaultGateway, then with streams
     * the media profiles and their RTSP addresses: the first profile is the main stream, the
     * second (if any) the sub stream.
     */
    Map<String, String> read(String url, String user, String password, boolean streams) throws IOException {
        Map<String, String> info = new HashMap<>();
        Document reply = OnvifSoap.call(url, user, password, "<tds:GetDeviceInformation/>");
        info.put("Manufacturer", OnvifSoap.text(reply, "Manufacturer"));
        info.put("Model", OnvifSoap.text(reply, "Model"));
        info.put("FirmwareVersion", OnvifSoap.text(reply, "FirmwareVersion"));
        info.put("SerialNumber", OnvifSoap.text(reply, "SerialNumber"));
        info.put("HardwareVersion", OnvifSoap.text(reply, "HardwareId"));

        reply = OnvifSoap.call(url, user, password, "<tds:GetNetworkInterfaces/>");
        Element ipv4 = first(reply, "IPv4");
        String address = null;
        String prefix = null;
        if (ipv4 != null) {
            boolean dhcp = "true".equals(OnvifSoap.text(ipv4, "DHCP"));
            info.put("DHCP", dhcp ? "ON" : "OFF");
            Element config = first(ipv4, dhcp ? "FromDHCP" : "Manual");
            if (config != null) {
                address = OnvifSoap.text(config, "Address");
                prefix = OnvifSoap.text(config, "PrefixLength");
            }
        }
        info.put("MAC", OnvifSoap.text(reply, "HwAddress"));
        info.put("IPAddr", address != null ? address : new URL(url).getHost());
        if (prefix != null) {
            info.put("Mask", mask(Integer.parseInt(prefix)));
        }
        try {
            reply = OnvifSoap.call(url, user, password, "<tds:GetNetworkDefaultGateway/>");
            info.put("Gateway", OnvifSoap.text(reply, "IPv4Address"));
        } catch (IOException e) {
            Log.e(IpcPreviewFragment.logTag, "no gateway: " + e.getMessage());
        }

        deviceUrl = url;
        this.user = user;
        this.password = password;
        mac = info.get("MAC");
        if (streams) {
            String mediaUrl = url;
            ptzUrl = url;
            try {
                reply = OnvifSoap.call(url, user, password,
                        "<tds:GetCapabilities><tds:Category>All</tds:Category></tds:GetCapabilities>");
                mediaUrl = xAddr(reply, "Media", url);
                ptzUrl = xAddr(reply, "PTZ", url);
            } catch (IOException e) {
                Log.e(IpcPreviewFragment.logTag, "no capabilities: " + e.getMessage());
            }
            List<Element> profiles = OnvifSoap.elements(
                    OnvifSoap.call(mediaUrl, user, password, "<trt:GetProfiles/>"), "Profiles");
            if (profiles.isEmpty()) {
                throw new IOException("no media profile");
            }
            profileToken = profiles.get(0).getAttribute("token");
            info.put("MainUrl", streamUri(mediaUrl, profileToken));
            info.put("SubUrl", profiles.size() > 1
                    ? streamUri(mediaUrl, profiles.get(1).getAttribute("token")) : info.get("MainUrl"));
        }
        return info;
    }

    /**
     * The RTSP address of a profile, with the user's credentials in it for the player.
     */
    private String streamUri(String mediaUrl, String token) throws IOException {
        Document reply = OnvifSoap.call(mediaUrl, user, password, "<trt:GetStreamUri><trt:StreamSetup>"
                + "<tt:Stream>RTP-Unicast</tt:Stream><tt:Transport><tt:Protocol>RTSP</tt:Protocol></tt:Transport>"
                + "</trt:StreamSetup><trt:ProfileToken>" + OnvifSoap.escape(token) + "</trt:ProfileToken></trt:GetStreamUri>");
        String uri = OnvifSoap.text(reply, "Uri");
        if (uri == null) {
            throw new IOException("no stream address");
        }
        int start = uri.indexOf("://") + 3;
        if (user == null || user.isEmpty() || start < 3 || uri.indexOf('@', start) >= 0) {
            return uri;
        }
        return uri.substring(0, start) + URLEncoder.encode(user, "UTF-8") + ":"
                + URLEncoder.encode(password == null ? "" : password, "UTF-8") + "@" + uri.substring(start);
    }

    /**
     * Gateway first, then the interface, so the camera has both before it moves; a reboot
     * follows when the camera asks for one.
     */
    boolean setAddress(String url, String user, String password, String newIp, int gatewayOctet) {
        try {
            String gateway = newIp.substring(0, newIp.lastIndexOf('.') + 1) + gatewayOctet;
            OnvifSoap.call(url, user, password, "<tds:SetNetworkDefaultGateway><tds:IPv4Address>"
                    + gateway + "</tds:IPv4Address></tds:SetNetworkDefaultGateway>");
            setInterface(url, user, password, "<tt:Manual><tt:Address>" + newIp
                    + "</tt:Address><tt:PrefixLength>24</tt:PrefixLength></tt:Manual><tt:DHCP>false</tt:DHCP>");
            return true;
        } catch (IOException e) {
            Log.e(IpcPreviewFragment.logTag, "set address: " + e.getMessage());
            return false;
        }
    }

    /**
     * SetNetworkInterfaces on the camera's first interface with the given IPv4 settings.
     */
    void setInterface(String url, String user, String password, String ipv4) throws IOException {
        Element iface = first(OnvifSoap.call(url, user, password, "<tds:GetNetworkInterfaces/>"), "NetworkInterfaces");
        if (iface == null) {
            throw new IOException("no network interface");
        }
        Document reply = OnvifSoap.call(url, user, password, "<tds:SetNetworkInterfaces><tds:InterfaceToken>"
                + OnvifSoap.escape(iface.getAttribute("token")) + "</tds:InterfaceToken><tds:NetworkInterface>"
                + "<tt:Enabled>true</tt:Enabled><tt:IPv4><tt:Enabled>true</tt:Enabled>" + ipv4
                + "</tt:IPv4></tds:NetworkInterface></tds:SetNetworkInterfaces>");
        if ("true".equals(OnvifSoap.text(reply, "RebootNeeded"))) {
            OnvifSoap.call(url, user, password, "<tds:SystemReboot/>");
        }
    }

    private static Element first(org.w3c.dom.Node root, String localName) {
        List<Element> list = OnvifSoap.elements(root, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String xAddr(Document capabilities, String service, String fallback) {
        Element element = first(capabilities, service);
        String xAddr = element == null ? null : OnvifSoap.text(element, "XAddr");
        return xAddr == null || xAddr.isEmpty() ? fallback : xAddr;
    }

    private static String mask(int prefixLength) {
        long bits = prefixLength <= 0 ? 0 : (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
        return (bits >> 24) + "." + ((bits >> 16) & 0xFF) + "." + ((bits >> 8) & 0xFF) + "." + (bits & 0xFF);
    }
}
