/*
 * Reads and writes the settings of a networked video device over HTTP, plus one raw TCP command.
 * Callers get one shared object from getInstance. loadDeviceInfo stores the device address in
 * host, then fills the public fields: DHCP state, codec support, the codec of each stream and the
 * overlay name. It gets these by GETting XML resources and reading them with XmlPullParser. The
 * setters fill placeholders in fixed XML templates and PUT the result; setStreamCodec,
 * setChannelName and setDhcp reuse host, so loadDeviceInfo must run before them. Errors are caught
 * and printed, and callers see false, null or nothing.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class IpncConfigurator {
    /**
     * Created lazily by getInstance and reused for the whole process, so the fields below are
     * shared by every caller.
     */
    private static IpncConfigurator instance;
    /**
     * Text of the Name element inside the DisplayName section of the OSD resource; stays null
     * until parseOsd finds one.
     */
    public String channelName;
    /**
     * True only when the capability reply mentions both "H.264" and "H.265".
     */
    public boolean supportsH265;
    /**
     * 1 when stream 1 reports exactly "H.265", otherwise 0; subStreamCodec is the same for stream
     * 2.
     */
    public int mainStreamCodec;
    public int subStreamCodec;
    /**
     * Left unchanged by parseDhcpStatus unless both the DHCP Enable value and IPAdaptive were
     * found.
     */
    public boolean dhcpEnabled;
    /**
     * Device address used by the read methods and by setStreamCodec, setChannelName and setDhcp;
     * set only in loadDeviceInfo.
     */
    private String host;

    private IpncConfigurator() {
    }

    /**
     * Sends body with PUT and returns the reply text, each line followed by "\n", so a one-line
     * reply "OK" comes back as "OK\n". Returns null on any exception.
     * HttpURLConnection.getInputStream throws for error status codes, so a 4xx or 5xx reply also
     * gives null.
     */
    private String httpPut(String address, String body) {
        try {
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("PUT");
            // Every request sends the same fixed Basic credential.
            conn.setRequestProperty("Authorization", "Basic YWRtaW46");
            conn.setRequestProperty("Connection", "close");
            conn.addRequestProperty("Connection", "close");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            // Connect and read each wait up to 6 seconds, slightly longer than the 5 seconds
            // httpGet allows.
            conn.connect();
            OutputStream ot = conn.getOutputStream();
            // The body is encoded with the platform default charset.
            ot.write(body.getBytes());
            ot.flush();
            ot.close();
            StringBuffer buffer = new StringBuffer();
            InputStream inputStream = conn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String str = null;
            while ((str = bufferedReader.readLine()) != null) {
                buffer.append(str);
                buffer.append("\n");
            }
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Scans the whole document, so if VideoCodecType appears more than once the last one decides.
     * index 1 writes mainStreamCodec and any other index writes subStreamCodec. The match on
     * "H.265" is exact and case-sensitive; any other text, such as "H.264", stores 0.
     */
    private void parseVideoCodec(int index, String xml) {
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
            xmlPullParser.setInput(inputStream, "UTF-8");
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    if ("VideoCodecType".equals(xmlPullParser.getName())) {
                        // nextText moves the parser to the matching end tag, so the loop's next()
                        // continues after this element.
                        String codec = xmlPullParser.nextText();
                        if (index == 1) {
                            mainStreamCodec = codec.equals("H.265") ? 1 : 0;
                        } else {
                            subStreamCodec = codec.equals("H.265") ? 1 : 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse errors are caught inside parseOsd itself, so this catch only sees exceptions raised
     * before parsing starts.
     */
    private boolean readOsd() {
        try {
            parseOsd(httpGet("http://" + host + "/Pictures/1/OSD"));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Left-pads the binary form to at least eight digits: 5 gives "101" and then "00000101".
     * Values above 255 come out longer than eight digits.
     */
    private String toBinaryPadded(int value) {
        StringBuilder builder = new StringBuilder(Integer.toBinaryString(value));
        while (builder.length() < 8) {
            builder.insert(0, "0");
        }
        return builder.toString();
    }

    /**
     * Fetches the interface list and hands it to parseDhcpStatus, which updates the dhcpEnabled
     * field.
     */
    private boolean readNetworkInterfaces() {
        try {
            parseDhcpStatus(httpGet("http://" + host + "/Network/Interfaces"));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static IpncConfigurator getInstance() {
        if (instance == null) {
            instance = new IpncConfigurator();
        }
        return instance;
    }

    /**
     * Finds the Enable value that belongs to the DHCP section. The flag turns on at a DHCP start
     * tag and off at a DNS start tag, so the Enable elements under DNS are ignored. IPAdaptive is
     * read wherever it appears. For example, DHCP Enable "false" with IPAdaptive "open" sets
     * dhcpEnabled to true, and "false" with "close" sets it to false.
     */
    private void parseDhcpStatus(String xml) {
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
            xmlPullParser.setInput(inputStream, "UTF-8");
            boolean lastParsedTagIsDhcp = false;
            String dhcpEnabled = null;
            String ipAdaptiveEnabled = null;
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    if ("DHCP".equals(name)) {
                        lastParsedTagIsDhcp = true;
                    } else if ("DNS".equals(name)) {
                        lastParsedTagIsDhcp = false;
                    }
                    if ("IPAdaptive".equals(name)) {
                        ipAdaptiveEnabled = xmlPullParser.nextText();
                    }
                    if (lastParsedTagIsDhcp) {
                        if ("Enable".equals(name)) {
                            dhcpEnabled = xmlPullParser.nextText();
                        }
                    }

                }
            }
            // If either value is missing, the field keeps whatever it held before.
            if (dhcpEnabled != null && ipAdaptiveEnabled != null) {
                this.dhcpEnabled = dhcpEnabled.contains("true") || ipAdaptiveEnabled.contains("open");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs three GETs in order: capabilities, then stream 1, then stream 2. If the capability
     * request returns null, contains throws, the catch returns false, and the per-stream codecs
     * are not read.
     */
    private boolean readStreamCodecs() {
        try {
            String capabilities;
            String streamConfig;

            capabilities = httpGet("http://" + host + "/Streams/1/CapabilityV2");
            supportsH265 = capabilities.contains("H.264") && capabilities.contains("H.265");

            streamConfig = httpGet("http://" + host + "/Streams/1/1");
            parseVideoCodec(1, streamConfig);
            streamConfig = httpGet("http://" + host + "/Streams/1/2");
            // Index 2 sends this result to subStreamCodec.
            parseVideoCodec(2, streamConfig);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Works like httpPut without a body, with a 5-second connect and read timeout; returns null on
     * any exception, including an error status.
     */
    private String httpGet(String address) {
        try {
            URL url = new URL(address);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Basic YWRtaW46");
            conn.setRequestProperty("Connection", "close");
            conn.addRequestProperty("Connection", "close");
            conn.setDoInput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.connect();
            StringBuffer buffer = new StringBuffer();
            InputStream inputStream = conn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String str = null;
            while ((str = bufferedReader.readLine()) != null) {
                buffer.append(str);
                buffer.append("\n");
            }
            return buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads Name only between a DisplayName start tag and the next DisplayTime start tag, so it
     * takes the overlay's name and no other Name element. If several match, the last one wins.
     */
    private void parseOsd(String xml) {
        try {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes());
            xmlPullParser.setInput(inputStream, "UTF-8");
            boolean lastParsedTagIsNameOsd = false;
            for (int eventType = xmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xmlPullParser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = xmlPullParser.getName();
                    if ("DisplayName".equals(name)) {
                        lastParsedTagIsNameOsd = true;
                    } else if ("DisplayTime".equals(name)) {
                        lastParsedTagIsNameOsd = false;
                    }
                    if (lastParsedTagIsNameOsd) {
                        if ("Name".equals(name)) {
                            channelName = xmlPullParser.nextText();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String ipToDecimal(String ip) {
        String[] s = ip.split("\\.");
        String bin = "";
        for (int i = 0; i < 4; i++)
            bin = toBinaryPadded(Integer.parseInt(s[i])) + bin;
        // Long is used because the value can go above Integer.MAX_VALUE when the last part is 128
        // or more.
        return Long.valueOf(bin, 2).toString();
    }

    /**
     * codec 0 selects "H.264"; any other value selects "H.265". Both streams get the same codec.
     * Every other setting comes from the fixed templates, so a call also resets resolution,
     * bitrate and the other values shown there.
     */
    public boolean setStreamCodec(int codec) {
        String codecName = codec == 0 ? "H.264" : "H.265";
        try {

            String mainConfig = ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
                    "<StreamConfig Version=\"1.0\">\r\n" +
                    "    <ID>1</ID>\r\n" +
                    "    <StreamType>VideoAndAudio</StreamType>\r\n" +
                    "    <VideoCodecType>VideoCodecType_needreplace</VideoCodecType>\r\n" +
                    "    <ResolutionWidth>2304</ResolutionWidth>\r\n" +
                    "    <ResolutionHeigth>1296</ResolutionHeigth>\r\n" +
                    "    <FrameRate>2000</FrameRate>\r\n" +
                    "    <BitrateType>VBR</BitrateType>\r\n" +
                    "    <Bitrate>2048</Bitrate>\r\n" +
                    "    <FixedQuality>2</FixedQuality>\r\n" +
                    "    <keyFrameInterval>80</keyFrameInterval>\r\n" +
                    "    <Transport Version=\"1.0\">\r\n" +
                    "        <RTSPURI>rtsp://1.1.1.68:554/live/0/MAIN</RTSPURI>\r\n" +
                    "    </Transport>\r\n" +
                    "</StreamConfig>").replaceAll("VideoCodecType_needreplace", codecName);

            // Stream 2 uses the same layout as stream 1 but with a smaller resolution and bitrate
            // and a different ID and URI.
            String subConfig = ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\r\n" +
                    "<StreamConfig Version=\"1.0\">\r\n" +
                    "    <ID>2</ID>\r\n" +
                    "    <StreamType>VideoAndAudio</StreamType>\r\n" +
                    "    <VideoCodecType>VideoCodecType_needreplace</VideoCodecType>\r\n" +
                    "    <ResolutionWidth>800</ResolutionWidth>\r\n" +
                    "    <ResolutionHeigth>448</ResolutionHeigth>\r\n" +
                    "    <FrameRate>2000</FrameRate>\r\n" +
                    "    <BitrateType>VBR</BitrateType>\r\n" +
                    "    <Bitrate>512</Bitrate>\r\n" +
                    "    <FixedQuality>2</FixedQuality>\r\n" +
                    "    <keyFrameInterval>80</keyFrameInterval>\r\n" +
                    "    <Transport Version=\"1.0\">\r\n" +
                    "        <RTSPURI>rtsp://1.1.1.68:554/live/0/SUB</RTSPURI>\r\n" +
                    "    </Transport>\r\n" +
                    "</StreamConfig>").replaceAll("VideoCodecType_needreplace", codecName);


            // Stream 1 is sent first. The stream 2 PUT still runs if this one fails, and success
            // needs both replies to be non-null.
            String mainReply = httpPut("http://" + host + "/Streams/1/1", mainConfig);

            String subReply = httpPut("http://" + host + "/Streams/1/2", subConfig);
            return mainReply != null && subReply != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * ch goes in literally and XML-escaped, so "R&D" is sent as R&amp;D.
     */
    public boolean setChannelName(String ch) {
        // replace here matches the placeholder as literal text, while the other templates use
        // replaceAll, which reads its pattern as a regular expression.
        String osdConfig = "<?xml version='1.0' encoding='UTF-8' ?><OSD Version='1.0' xmlns='http://www.zwcloud.wang/ver10/XMLSchema'><DisplayName Version='1.0' xmlns='http://www.zwcloud.wang/ver10/XMLSchema'><Enable>true</Enable><PosX>0</PosX><PosY>0</PosY><Name>ChanName_replace</Name></DisplayName><DisplayTime Version='1.0' xmlns='http://www.zwcloud.wang/ver10/XMLSchema'><Enable>true</Enable><PosX>702</PosX><PosY>0</PosY></DisplayTime></OSD>".replace("ChanName_replace", OnvifSoap.escape(ch));

        try {
            // Only a non-null reply is checked; the reply text itself is not inspected.
            return httpPut("http://" + host + "/Pictures/1/OSD", osdConfig) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean configureNetwork(String currentIp, String newIp, int gatewayOctet, String mac) {
        try {
            String interfaceConfig = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><InterfaceList Version=\"1.0\">\r\n" +
                    "    <Interface Version=\"1.0\">\r\n" +
                    "        <ID>1</ID>\r\n" +
                    "        <NetworkCardMode>None</NetworkCardMode>\r\n" +
                    "        <IPAddress Version=\"1.0\">\r\n" +
                    "            <ipVersion>V4</ipVersion>\r\n" +
                    "            <ipAddress>ipAddress_needreplace</ipAddress>\r\n" +
                    "            <SubnetMask>255.255.255.0</SubnetMask>\r\n" +
                    "            <Gateway>Gateway_needreplace</Gateway>\r\n" +
                    "            <MacAddress>MacAddress_needreplace</MacAddress>\r\n" +
                    "            <IPAdaptive>close</IPAdaptive>\r\n" +
                    "            <DHCP Version=\"1.0\">\r\n" +
                    "                <Enable>false</Enable>\r\n" +
                    "                <Status>initializing</Status>\r\n" +
                    "            </DHCP>\r\n" +
                    "            <DNS Version=\"1.0\">\r\n" +
                    "                <Enable>false</Enable>\r\n" +
                    "                <PrimaryDNS>1.1.1.1</PrimaryDNS>\r\n" +
                    "                <SecondaryDNS>1.0.0.0</SecondaryDNS>\r\n" +
                    "            </DNS>\r\n" +
                    "        </IPAddress>\r\n" +
                    "    </Interface>\r\n" +
                    "</InterfaceList>").replaceAll("ipAddress_needreplace", newIp).replaceAll("Gateway_needreplace", newIp.substring(0, newIp.lastIndexOf(".") + 1) + gatewayOctet).replaceAll("MacAddress_needreplace", mac);


            // The PUT goes to currentIp, not newIp, because the device can only be reached at its
            // current address until the change takes effect.
            return httpPut("http://" + currentIp + "/Network/Interfaces", interfaceConfig) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setDhcp(boolean enabled, String mac) {
        String dhcpValue = enabled ? "true" : "false";
        try {
            String interfaceConfig = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><InterfaceList Version=\"1.0\">\r\n" +
                    "    <Interface Version=\"1.0\">\r\n" +
                    "        <ID>1</ID>\r\n" +
                    "        <NetworkCardMode>None</NetworkCardMode>\r\n" +
                    "        <IPAddress Version=\"1.0\">\r\n" +
                    "            <ipVersion>V4</ipVersion>\r\n" +
                    "            <ipAddress>ipAddress_needreplace</ipAddress>\r\n" +
                    "            <SubnetMask>255.255.255.0</SubnetMask>\r\n" +
                    "            <Gateway>Gateway_needreplace</Gateway>\r\n" +
                    "            <MacAddress>MacAddress_needreplace</MacAddress>\r\n" +
                    "            <IPAdaptive>close</IPAdaptive>\r\n" +
                    "            <DHCP Version=\"1.0\">\r\n" +
                    "                <Enable>DHCP_needreplace</Enable>\r\n" +
                    "                <Status>initializing</Status>\r\n" +
                    "            </DHCP>\r\n" +
                    "            <DNS Version=\"1.0\">\r\n" +
                    "                <Enable>false</Enable>\r\n" +
                    "                <PrimaryDNS>1.1.1.1</PrimaryDNS>\r\n" +
                    "                <SecondaryDNS>1.0.0.0</SecondaryDNS>\r\n" +
                    "            </DNS>\r\n" +
                    "        </IPAddress>\r\n" +
                    "    </Interface>\r\n" +
                    "</InterfaceList>").replaceAll("ipAddress_needreplace", host).replaceAll("Gateway_needreplace", host.substring(0, host.lastIndexOf(".") + 1) + "1").replaceAll("MacAddress_needreplace", mac).replaceAll("DHCP_needreplace", dhcpValue);

            return httpPut("http://" + host + "/Network/Interfaces", interfaceConfig) != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the template or PUT threw an exception.
        return false;
    }

    // Sends a binary network configuration command to the device's command port
    public void sendNetworkPacket(String currentIp, String newIp, int gatewayOctet, String mac){
        // Opens a TCP connection to port 6060 on currentIp. Reads from the socket wait at most 4
        // seconds.
        try {
            Socket s = new Socket(currentIp, 6060);
            s.setSoTimeout(4000);
            InputStream ins = s.getInputStream();
            OutputStream ous = s.getOutputStream();
            // The IP, Gateway and Mac placeholders in the hex text are replaced with the hex form,
            // from ByteUtils.stringToHex, of the decimal address text from ipToDecimal and of mac.
            // The gateway is built the same way as in configureNetwork. The finished hex text is
            // then turned into bytes and written.
            ous.write(ByteUtils.hexToBytes("05 01 11 54 00 00 10 01 00 00 10 A6 00 00 00 00 00 00 03 A2 00 00 00 03 00 00 00 00 00 00 00 00 00 00 00 00 3C 3F 78 6D 6C 20 76 65 72 73 69 6F 6E 3D 22 31 2E 30 22 20 65 6E 63 6F 64 69 6E 67 3D 22 47 42 32 33 31 32 22 20 73 74 61 6E 64 61 6C 6F 6E 65 3D 22 79 65 73 22 20 3F 3E 0A 3C 43 6F 6D 6D 61 6E 64 20 49 44 3D 22 31 32 22 3E 0A 20 20 20 20 3C 53 65 74 43 66 67 20 43 6F 6E 66 69 67 4C 65 6E 3D 22 32 32 32 34 38 22 20 56 65 72 73 69 6F 6E 3D 22 32 36 38 32 30 33 36 22 3E 0A 20 20 20 20 20 20 20 20 3C 43 66 67 49 6E 66 6F 20 4D 61 69 6E 43 6F 6D 6D 61 6E 64 3D 22 31 30 32 22 20 41 73 73 69 73 74 43 6F 6D 6D 61 6E 64 3D 22 2D 31 22 20 2F 3E 0A 20 20 20 20 20 20 20 20 3C 4E 65 74 43 66 67 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 45 74 68 30 20 74 79 70 65 3D 22 31 22 20 64 68 63 70 3D 22 30 22 20 69 70 3D 22 IP 22 20 73 75 62 3D 22 31 36 37 37 37 32 31 35 22 20 67 77 3D 22 Gateway 22 20 6D 61 63 3D 22 Mac 22 20 61 75 74 6F 64 6E 73 3D 22 31 22 20 70 72 69 5F 64 6E 73 3D 22 31 36 38 34 33 30 30 39 22 20 73 65 63 5F 64 6E 73 3D 22 31 22 20 68 74 74 70 3D 22 38 30 22 20 63 6D 64 3D 22 36 30 36 30 22 20 6D 65 64 69 61 3D 22 36 30 36 36 22 20 6D 6F 62 69 6C 65 3D 22 31 30 30 30 30 22 20 61 75 74 6F 5F 64 65 74 65 63 74 3D 22 35 35 35 35 22 20 64 68 63 70 5F 73 74 61 74 75 73 3D 22 30 22 20 72 74 70 5F 70 6F 72 74 3D 22 35 35 34 22 20 74 75 74 6B 5F 75 69 64 3D 22 22 20 74 75 74 6B 5F 65 6E 61 62 6C 65 3D 22 30 22 20 74 75 74 6B 5F 73 74 61 74 75 73 3D 22 30 22 20 75 6C 75 63 6F 5F 75 69 64 3D 22 22 20 75 6C 75 63 6F 5F 65 6E 61 62 6C 65 3D 22 31 22 20 75 6C 75 63 6F 5F 73 74 61 74 75 73 3D 22 30 22 20 61 75 74 6F 67 65 6E 69 70 5F 65 6E 61 62 6C 65 3D 22 30 22 20 2F 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 4E 65 74 45 4D 4C 5F 31 20 2F 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 50 50 50 6F 45 49 46 20 2F 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 50 50 50 6F 45 43 66 67 20 2F 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 44 44 4E 53 43 66 67 20 2F 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 57 49 46 49 4E 65 74 45 74 68 20 2F 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 57 49 46 49 41 63 63 65 73 73 50 6F 69 6E 74 43 46 47 20 2F 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 57 49 46 49 43 6F 6E 6E 65 63 74 20 2F 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 57 49 46 49 44 48 43 50 53 74 61 74 65 20 2F 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 57 49 46 49 44 4E 53 43 66 67 20 2F 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 57 49 46 49 53 74 61 74 75 73 20 2F 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 57 49 46 49 44 48 43 50 43 66 67 20 2F 3E 0A 20 20 20 20 20 20 20 20 20 20 20 20 3C 55 50 4E 50 43 6F 6E 66 69 67 20 2F 3E 0A 20 20 20 20 20 20 20 20 3C 2F 4E 65 74 43 66 67 3E 0A 20 20 20 20 3C 2F 53 65 74 43 66 67 3E 0A 3C 2F 43 6F 6D 6D 61 6E 64 3E 0A 00".replace("IP", ByteUtils.stringToHex(ipToDecimal(newIp))).replace("Gateway", ByteUtils.stringToHex(ipToDecimal(newIp.substring(0, newIp.lastIndexOf(".") + 1) + gatewayOctet))).replace("Mac", ByteUtils.stringToHex(mac))));
            ous.flush();
            byte[] buffer = new byte[1024];
            // Reads up to 1024 bytes of the reply and discards them; nothing from the reply
            // reaches the caller.
            ins.read(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * host is set before any request because all three readers build their URLs from it. Each
     * reader runs even if an earlier one failed, and the result is true only if all three report
     * success.
     */
    public boolean loadDeviceInfo(String ip) {
        try {
            host = ip;
            boolean networkConfigLoaded = readNetworkInterfaces();

            boolean streamCodecLoaded =  readStreamCodecs();
            boolean osdLoaded = readOsd();

            return streamCodecLoaded && osdLoaded && networkConfigLoaded;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

     /**
      * Package-private. PUTs an empty body to the given ip rather than host, and succeeds only if
      * the reply contains a statusCode of 0.
      */
     boolean factoryReset(String ip) {
        try {
            String reset = httpPut("http://" + ip + "/System/FactoryDefaultV2", "");
            // A null reply makes contains throw, and the catch turns that into false.
            return reset.contains("<statusCode>0</statusCode>");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
