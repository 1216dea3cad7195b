/*
 * Reads and changes the settings of one ONVIF camera through SOAP calls made with the credentials
 * OnvifDeviceClient last logged in with. loadConfig must succeed first. It finds the media and
 * media 2 service addresses, caches the first video source and first encoder configurations as DOM
 * elements, and reads the IPv4 settings. The name and codec setters edit those cached elements in
 * place and send them back whole. DHCP, address and reset changes go through OnvifDeviceClient.
 * I/O failures are logged and returned as false.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.util.Log;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import java.io.IOException;
import java.util.List;

/**
 * The settings page of an ONVIF camera (Manufacturer "onvif"): channel name (the video source
 * name), codec of the first encoder (media 2), DHCP, address and factory reset, with the
 * credentials of the last login.
 */
public class OnvifDevice {
    /**
     * Matched against each Namespace in the GetServices reply to find the media service address;
     * MEDIA2 does the same for media 2.
     */
    private static final String MEDIA = "http://www.onvif.org/ver10/media/wsdl";
    private static final String MEDIA2 = "http://www.onvif.org/ver20/media/wsdl";
    /**
     * Indexed by encodeType, so 0 sends "H264" and 1 sends "H265"; any other index throws
     * ArrayIndexOutOfBoundsException, which setEncodeType catches and returns false.
     */
    private static final String[] ENCODINGS = {"H264", "H265"};
    /**
     * One shared instance, so every caller of getInstance sees the camera that loadConfig read
     * last.
     */
    private static OnvifDevice instance;

    public String channelName;
    /** 0 H.264, 1 H.265 */
    public int encodeType;
    public boolean dhcpEnabled;
    /** the camera offers both codecs */
    public boolean supportsH265;

    /**
     * Device service address of the camera read last; serviceAddress also falls back to it.
     */
    private String url;
    private String mediaUrl;
    private String media2Url;
    /**
     * Kept from loadConfig so a set request can resend every field the camera gave, with only one
     * child changed; the two config fields stay null until loadConfig gets that far.
     */
    private Element sourceConfig;
    private Element encoderConfig;
    /**
     * Taken from FromDHCP when DHCP is on, else from Manual, so turning DHCP off pins the address
     * the camera holds now.
     */
    private String address;
    private String prefixLength;

    private OnvifDevice() {
    }

    public static synchronized OnvifDevice getInstance() {
        if (instance == null) {
            instance = new OnvifDevice();
        }
        return instance;
    }

    /**
     * Each step needs the one before: the service addresses come first, then the configurations
     * read from them. An exception at any step leaves the fields set so far in place and returns
     * false.
     */
    public boolean loadConfig(String ip) {
        url = OnvifSoap.deviceUrl(ip);
        try {
            // Capabilities are left out because only each service's Namespace and XAddr are read.
            Document services = call(url, "<tds:GetServices><tds:IncludeCapability>false</tds:IncludeCapability></tds:GetServices>");
            mediaUrl = serviceAddress(services, MEDIA);
            media2Url = serviceAddress(services, MEDIA2);
            sourceConfig = first(call(mediaUrl, "<trt:GetVideoSourceConfigurations/>"), "Configurations");
            channelName = OnvifSoap.text(sourceConfig, "Name");
            encoderConfig = first(call(media2Url, "<tr2:GetVideoEncoderConfigurations/>"), "Configurations");
            // Only an exact "H265" gives 1; anything else, such as "JPEG", gives 0.
            encodeType = "H265".equals(OnvifSoap.text(encoderConfig, "Encoding")) ? 1 : 0;
            StringBuilder encodings = new StringBuilder();
            // Joins the offered encodings with spaces, e.g. "H264 H265 ", so both can be looked
            // for in one string; "H264 " alone leaves supportsH265 false.
            for (Element encoding : OnvifSoap.elements(call(media2Url, "<tr2:GetVideoEncoderConfigurationOptions/>"), "Encoding")) {
                encodings.append(encoding.getTextContent().trim()).append(' ');
            }
            supportsH265 = encodings.indexOf("H264") >= 0 && encodings.indexOf("H265") >= 0;
            Element ipv4 = first(call(url, "<tds:GetNetworkInterfaces/>"), "IPv4");
            dhcpEnabled = "true".equals(OnvifSoap.text(ipv4, "DHCP"));
            Element config = first(ipv4, dhcpEnabled ? "FromDHCP" : "Manual");
            address = OnvifSoap.text(config, "Address");
            prefixLength = OnvifSoap.text(config, "PrefixLength");
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(IpcPreviewFragment.logTag, "ONVIF settings: " + e.getMessage());
            return false;
        }
    }

    public boolean setChannelName(String name) {
        try {
            // Before loadConfig succeeds, sourceConfig is null, this throws NullPointerException
            // and the method returns false. channelName changes only after the camera accepts the
            // request.
            first(sourceConfig, "Name").setTextContent(name);
            // ForcePersistence asks the camera to keep the name across reboots.
            call(mediaUrl, "<trt:SetVideoSourceConfiguration>" + configuration("trt", sourceConfig)
                    + "<trt:ForcePersistence>true</trt:ForcePersistence></trt:SetVideoSourceConfiguration>");
            channelName = name;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(IpcPreviewFragment.logTag, "ONVIF channel name: " + e.getMessage());
            return false;
        }
    }

    /**
     * 0 H.264, 1 H.265, on the first encoder.
     */
    public boolean setEncodeType(int index) {
        try {
            // The cached encoder element is edited in place, so a later set resends this codec
            // too.
            first(encoderConfig, "Encoding").setTextContent(ENCODINGS[index]);
            call(media2Url, "<tr2:SetVideoEncoderConfiguration>" + configuration("tr2", encoderConfig)
                    + "</tr2:SetVideoEncoderConfiguration>");
            encodeType = index;
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(IpcPreviewFragment.logTag, "ONVIF codec: " + e.getMessage());
            return false;
        }
    }

    /**
     * Off keeps the address the camera has now as its fixed address.
     */
    public boolean setDhcp(boolean enabled) {
        OnvifDeviceClient client = OnvifDeviceClient.getInstance();
        try {
            // Enabling sends only the DHCP flag. Disabling sends the address and prefix length
            // that loadConfig read, so without loadConfig they are not available.
            client.setInterface(url, client.user, client.password, enabled ? "<tt:DHCP>true</tt:DHCP>"
                    : "<tt:Manual><tt:Address>" + address + "</tt:Address><tt:PrefixLength>" + prefixLength
                    + "</tt:PrefixLength></tt:Manual><tt:DHCP>false</tt:DHCP>");
            dhcpEnabled = enabled;
            return true;
        } catch (IOException e) {
            Log.e(IpcPreviewFragment.logTag, "ONVIF DHCP: " + e.getMessage());
            return false;
        }
    }

    public boolean setIp(String oldIp, String newIp, int gatewayOctet) {
        OnvifDeviceClient client = OnvifDeviceClient.getInstance();
        return client.setAddress(OnvifSoap.deviceUrl(oldIp), client.user, client.password, newIp, gatewayOctet);
    }

    /**
     * The factory reset of the camera at ip.
     */
    public boolean factoryReset(String ip) {
        return OnvifDeviceClient.getInstance().factoryReset(ip);
    }

    /**
     * Every request of this class uses the user and password that OnvifDeviceClient.read stored.
     */
    private Document call(String serviceUrl, String body) throws IOException {
        OnvifDeviceClient client = OnvifDeviceClient.getInstance();
        return OnvifSoap.call(serviceUrl, client.user, client.password, body);
    }

    private String serviceAddress(Document services, String namespace) {
        for (Element service : OnvifSoap.elements(services, "Service")) {
            if (namespace.equals(OnvifSoap.text(service, "Namespace"))) {
                return OnvifSoap.text(service, "XAddr");
            }
        }
        // A camera that does not list the service gets its requests sent to the device service
        // address instead.
        return url;
    }

    /**
     * A configuration read from the camera as the Configuration element of a set request.
     */
    private static String configuration(String prefix, Element config) throws IOException {
        // Builds the set request's Configuration element. Attributes such as token are copied with
        // escaped values, xmlns declarations are dropped because the envelope already declares the
        // prefix, and the children are serialized unchanged. Prefix "trt" gives <trt:Configuration
        // token="...">...</trt:Configuration>.
        StringBuilder sb = new StringBuilder("<").append(prefix).append(":Configuration");
        NamedNodeMap attributes = config.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr attribute = (Attr) attributes.item(i);
            if (!attribute.getName().startsWith("xmlns")) {
                sb.append(' ').append(attribute.getName()).append("=\"")
                        .append(OnvifSoap.escape(attribute.getValue())).append('"');
            }
        }
        return sb.append('>').append(OnvifSoap.childrenXml(config)).append("</").append(prefix)
                .append(":Configuration>").toString();
    }

    /**
     * Throws instead of returning null, so a reply without the element fails the whole load or set
     * through one catch.
     */
    private static Element first(org.w3c.dom.Node root, String localName) throws IOException {
        List<Element> list = OnvifSoap.elements(root, localName);
        if (list.isEmpty()) {
            throw new IOException("no " + localName);
        }
        return list.get(0);
    }
}
