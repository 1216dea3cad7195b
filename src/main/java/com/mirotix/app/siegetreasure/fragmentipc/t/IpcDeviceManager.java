/*
 * Finds network cameras on the local network through the FunclibAgent SDK, logs in to one, reads
 * its network, encoding, capability and title settings, and writes changes back. startSearch fills
 * ipcEntries through the LocSearchIPC callback and then builds searchedIps, whose display strings
 * are what callers pass to connectDevice and sendIpConfigBroadcast. Config requests go out through
 * the agent, and their XML replies come back through LocAUXResponse, are posted to messageHandler
 * and are parsed there into the cached fields that the setters reuse. The title can also be read
 * and written over ONVIF SOAP by HTTP POST, and an IP change is sent as a UDP broadcast that needs
 * no login. The encode, DHCP and overlay setters need a non-zero loginHandle, which connectDevice
 * sets and logout clears.
 */
package com.mirotix.app.siegetreasure.fragmentipc.t;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Xml;

import ipc.android.sdk.com.FRAME_EXTDATA;
import ipc.android.sdk.com.NetSDK_IPC_ENTRY;
import ipc.android.sdk.com.NetSDK_UserAccount;
import ipc.android.sdk.impl.FunclibAgent;

import app.gallery.ConfigLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class IpcDeviceManager {

    // ---- singleton ----
    private static IpcDeviceManager instance;

    /**
     * Creates the manager lazily on first call, and that first call also starts the SDK setup
     * thread in the constructor.
     */
    public static IpcDeviceManager getInstance() {
        if (instance == null) {
            instance = new IpcDeviceManager();
        }
        return instance;
    }

    // ---- SDK ----
    private FunclibAgent agent;
    /**
     * Session handle returned by LocLoginDev; 0 means no session, and the request and setter
     * methods check for it before calling the agent.
     */
    private long loginHandle;

    // ---- device state ----
    private NetSDK_IPC_ENTRY selectedEntry;
    private String deviceIp;

    // ---- search results ----
    private LongSparseArray<NetSDK_IPC_ENTRY> ipcEntries = new LongSparseArray<>();
    /**
     * Display strings built by startSearch; a string's position here is used as the key into
     * ipcEntries by selectDevice and sendIpConfigBroadcast.
     */
    private List<String> searchedIps = new ArrayList<>();

    // ---- cached device info ----
    public boolean dhcpEnabled;
    /**
     * Last network config XML from a 305 reply, kept so setDhcpEnabled can edit it and send it
     * back.
     */
    private String netConfigXml;
    public int encodeFormat;
    /**
     * Initquant value from the last 501 reply, copied unchanged into both streams by
     * setEncodeFormat.
     */
    private String initQuant;
    public String title;
    public boolean h265Supported;
    /**
     * Each element is one CapList entry split on commas; setEncodeFormat reads fields 0, 1, 2, 3,
     * 6 and 9.
     */
    private List<String[]> videoCapList = new ArrayList<>();

    // ---- network params ----
    private int timeoutMs = 3000;
    /**
     * UDP destination port for the IP config broadcast, while localPort is the port the sending
     * socket binds to.
     */
    private int remotePort = 3001;
    private int localPort = 3002;

    private IpcDeviceManager() {
        // Set here, so a search or login right after creation finds it.
        agent = FunclibAgent.getInstance();
        // The callback is registered before initAgent and setDirectConnectCallbackFunc in the same
        // thread, so search and status callbacks have a target once the agent is set up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                agent.setIDirectConnectCB(new DirectConnectCallback());
                agent.initAgent();
                agent.setDirectConnectCallbackFunc();
            }
        }).start();
    }

    /**
     * Receives every SDK event; only search results, three status codes and three auxiliary reply
     * codes are acted on, and every method returns 0.
     */
    class DirectConnectCallback implements FunclibAgent.IDirectConnectCB {
        @Override
        public long LocSearchIPC(long i, long iIndex, NetSDK_IPC_ENTRY ipcEntry) {
            // Stores each found camera under the SDK's index; startSearch reads them back by key
            // after stopping the search.
            ipcEntries.append(iIndex, ipcEntry);
            return 0;
        }

        @Override
        public long LocStatusEvent(long iLoginHandle, long i, String s) {
            int status = (int) i;
            // Status codes 2, 3 and 5 are posted so the handler logs out the current session.
            if (status == 2 || status == 3 || status == 5) {
                postMessage(status, iLoginHandle);
            }
            return 0;
        }

        /**
         * Stream, replay, voice, audio, serial, action, exception and record-file callbacks ignore
         * their data.
         */
        @Override
        public long LocRealData(long iLoginHandle, long iChannel, byte[] btData, long cbDataLen, FRAME_EXTDATA frameData) {
            return 0;
        }

        @Override
        public long LocReplayData(long iLoginHandle, long iChannel, byte[] pFrameData, long cbDataLen, FRAME_EXTDATA pExtData) {
            return 0;
        }

        @Override
        public long LocStatusEvent2(long iLoginHandle, long i, byte[] pszStatus, int cbDataLen) {
            return 0;
        }

        @Override
        public long LocVoiceData(long iLoginHandle, String pVoiceFrame, long cbLen, byte by, FRAME_EXTDATA frameInfoSimple) {
            return 0;
        }

        @Override
        public long LocEncodeAudio(long iLoginHandle, long iChannel, long by) {
            return 0;
        }

        @Override
        public long LocAUXResponse(long iLoginHandle, long lAuxType, String szAuxData) {
            int auxType = (int) lAuxType;
            // Replies to the 305 and 501 config requests and the 1031 system control are posted as
            // XML text so that parsing and field updates happen on the handler's thread.
            if (auxType == 305 || auxType == 501 || auxType == 1031) {
                postMessage(auxType, szAuxData);
            }
            return 0;
        }

        @Override
        public long LocSerialData(long iLoginHandle, byte[] szSerialData, long iDataLen) {
            return 0;
        }

        @Override
        public long LocPlayActionEvent(long iLoginHandle, long lActionType, long lResultParam, String szPlayUser) {
            return 0;
        }

        @Override
        public long LocException(long iLoginHandle, long lType, long lChanlId) {
            return 0;
        }

        @Override
        public long LocRecFileName(long bFlag, byte[] szRecFileName, long len) {
            return 0;
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any parse or cast failure is only logged, so fields set earlier in the same message
            // keep their new values.
            try {
                switch (msg.what) {
                    case 2:
                    case 3:
                    case 5:
                        logout();
                        break;
                    case 305:
                        netConfigXml = (String) msg.obj;
                        // DHCP counts as on when either attribute is "1" anywhere in the XML.
                        dhcpEnabled = netConfigXml.contains("DHCP=\"1\"")
                                || netConfigXml.contains("AllNetConnectEnable=\"1\"");
                        break;
                    case 501: {
                        String xml = (String) msg.obj;
                        XmlPullParser parser = Xml.newPullParser();
                        parser.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");
                        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                            if (eventType == XmlPullParser.START_TAG) {
                                String name = parser.getName();
                                if ("EncodeConfig".equals(name)) {
                                    initQuant = parser.getAttributeValue(null, "Initquant");
                                    String formatStr = parser.getAttributeValue(null, "EncodeFormat");
                                    // encodeFormat becomes 0 for H264 and 1 for H265; any other
                                    // format leaves the old value.
                                    if (formatStr.contains("H264")) {
                                        encodeFormat = 0;
                                    } else if (formatStr.contains("H265")) {
                                        encodeFormat = 1;
                                    }
                                } else if ("TitleOverlay".equals(name)) {
                                    // Title is GB2312 bytes encoded as hex digits
                                    String hex = parser.getAttributeValue(null, "Title");
                                    // Two hex digits make one byte; for "3A" the high digit 3 and
                                    // low digit 10 combine as (3 << 4) | 10 = 58.
                                    byte[] raw = new byte[hex.length() / 2];
                                    for (int i = 0; i < raw.length; i++) {
                                        byte high = Byte.parseByte(hex.substring(i * 2, i * 2 + 1), 16);
                                        byte low = Byte.parseByte(hex.substring(i * 2 + 1, i * 2 + 2), 16);
                                        raw[i] = (byte) ((high << 4) | low);
                                    }
                                    title = new String(raw, "gb2312");
                                }
                            }
                        }
                        break;
                    }
                    case 1031: {
                        String xml = (String) msg.obj;
                        // Both format names must appear; otherwise videoCapList is left as it was
                        // and setEncodeFormat can only use older entries.
                        h265Supported = xml.contains("H264") && xml.contains("H265");
                        if (h265Supported) {
                            XmlPullParser parser = Xml.newPullParser();
                            parser.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");
                            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                                if (eventType == XmlPullParser.START_TAG
                                        && "VideoCap".equals(parser.getName())) {
                                    String capListStr = parser.getAttributeValue(null, "CapList");
                                    // A CapList such as "a,b,c;d,e,f" gives two entries, each
                                    // split on commas into its fields.
                                    String[] entries = capListStr.split(";");
                                    // Cleared per VideoCap tag so only that tag's entries remain.
                                    videoCapList.clear();
                                    for (String entry : entries) {
                                        videoCapList.add(entry.split(","));
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void postMessage(int what, Object obj) {
        // Message.obtain takes a pooled message, and the handler delivers it on its own thread.
        if (messageHandler == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        messageHandler.sendMessage(msg);
    }

    // ---- private helpers ----

    private int postSoapForStatus(String url, String body) {
        Log.e("TOPSEE", "url: " + url + ",body:" + body);
        int responseCode = 0;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Charsert", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/soap+xml");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.connect();
            OutputStream os = conn.getOutputStream();
            // The body is encoded with the platform default charset.
            os.write(body.getBytes());
            os.flush();
            os.close();
            responseCode = conn.getResponseCode();
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    /**
     * Sends a SOAP body and returns the whole response text; on any failure the error is logged
     * and a new Exception with no cause is thrown instead.
     */
    private String postSoap(String url, String body) throws Exception {
        HttpURLConnection conn = null;
        Log.e("TOPSEE", "发送的信息为：" + body);
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/soap+xml");
            conn.setRequestProperty("charset", "utf-8");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.connect();

            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes());
            os.flush();
            os.close();

            InputStream is = conn.getInputStream();
            int contentLength = conn.getContentLength();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // With a known length the loop reads exactly that many bytes, for 5000 a chunk of up
            // to 4096 then up to 904; with no length (0 or -1) it reads until end of stream.
            while (contentLength <= 0 || bos.size() < contentLength) {
                int want = chunk.length;
                if (contentLength > 0) {
                    want = Math.min(want, contentLength - bos.size());
                }
                int read = is.read(chunk, 0, want);
                if (read == -1) {
                    break;
                }
                bos.write(chunk, 0, read);
            }
            is.close();
            conn.disconnect();
            byte[] buf = bos.toByteArray();
            String result = new String(buf, 0, buf.length);
            // Removes the space before ">" and after ":" in the response before it is parsed.
            return result.replaceAll(" >", ">").replaceAll(": ", ":");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        throw new Exception();
    }

    /**
     * Encodes the text as GB2312 and appends each byte, masked to 0 to 255, as hex with no
     * padding; an unsupported charset leaves the result empty.
     */
    private String toGb2312Hex(String text) {
        StringBuilder sb = new StringBuilder();
        try {
            byte[] bytes = text.getBytes("gb2312");
            for (byte b : bytes) {
                sb.append(Integer.toHexString(b & 0xFF));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Logs in to the camera whose display string is given, using the first user account from its
     * search entry and the stream config's PTZ port; the name must come from getSearchedIps or the
     * entry lookup yields null.
     */
    private void selectDevice(String displayName) {
        // Cleared first so a failed lookup or login leaves no old handle behind.
        loginHandle = 0L;
        int index = searchedIps.indexOf(displayName);
        selectedEntry = ipcEntries.get(index);
        deviceIp = selectedEntry.getLanCfg().getIPAddress();
        int port = selectedEntry.getStreamCfg().getPtzPort();
        NetSDK_UserAccount account = selectedEntry.getUserCfg().getAccounts()[0];
        String user = account.getUserName();
        String pass = account.getPassword();
        loginHandle = agent.LocLoginDev(deviceIp, port, user, pass);
    }

    /**
     * Asks for config 305; the reply arrives later through LocAUXResponse and fills netConfigXml
     * and dhcpEnabled.
     */
    private void requestNetConfig() {
        if (loginHandle != 0L) {
            agent.LocGetDevConfig(loginHandle, 305L);
        }
    }

    /**
     * Sets title to the text of each PlainText element in an ONVIF response, so the last one wins;
     * parse errors leave title as it was.
     */
    private void parseTitleResponse(String xml) {
        Log.e("TOPSEE", "receive: " + xml);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(xml.getBytes()), "UTF-8");
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("PlainText".equals(name)) {
                        title = parser.nextText();
                        Log.e("TOPSEE", "title: " + title);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for system control 1031; its reply fills h265Supported and videoCapList.
     */
    private void requestVideoCaps() {
        if (loginHandle != 0L) {
            agent.LocSystemControl(loginHandle, 1031L, "");
        }
    }

    /**
     * Builds a SetOSD request for the osd_title OSD with newTitle inserted as raw text, and on
     * HTTP 200 reads the title back so the cached value matches the device.
     */
    private boolean setTitleOnvif(String newTitle) {
        String url = "http://" + deviceIp + "/onvif/device_service";
        String soapBody = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">\n"
                + "  <s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "    <SetOSD xmlns=\"http://www.onvif.org/ver20/media/wsdl\">\n"
                + "      <OSD token=\"osd_title\">\n"
                + "        <VideoSourceConfigurationToken xmlns=\"http://www.onvif.org/ver10/schema\">VideoSourceMain</VideoSourceConfigurationToken>\n"
                + "        <Type xmlns=\"http://www.onvif.org/ver10/schema\">Text</Type>\n"
                + "        <Position xmlns=\"http://www.onvif.org/ver10/schema\">\n"
                + "          <Type>LowerRight</Type>\n"
                + "        </Position>\n"
                + "        <TextString xmlns=\"http://www.onvif.org/ver10/schema\">\n"
                + "          <Type>Plain</Type>\n"
                + "          <PlainText>" + newTitle + "</PlainText>\n"
                + "        </TextString>\n"
                + "      </OSD>\n"
                + "    </SetOSD>\n"
                + "  </s:Body>\n"
                + "</s:Envelope>";
        try {
            int status = postSoapForStatus(url, soapBody);
            if (status != 200) {
                return false;
            }
            fetchTitleOnvif();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void requestEncodeConfig() {
        // Cleared before the request so connectDevice can see that no title has arrived yet.
        title = "";
        if (loginHandle != 0L) {
            agent.LocGetDevConfig(loginHandle, 501L);
        }
    }

    /**
     * Resetting the handle to 0 makes later requests and setters skip the agent until the next
     * login.
     */
    private void logout() {
        if (loginHandle != 0L) {
            agent.LocLogOutDev(loginHandle);
            loginHandle = 0L;
        }
    }

    // ---- public API ----

    public List<String> getSearchedIps() {
        return searchedIps;
    }

    /**
     * Logs in synchronously, waits 500 ms, then issues three asynchronous config requests and
     * waits another 500 ms before returning.
     */
    public void connectDevice(String displayName) {
        selectDevice(displayName);
        try {
            Thread.sleep(500L);
            requestNetConfig();
            requestEncodeConfig();
            requestVideoCaps();
            // requestEncodeConfig has just cleared title and the 501 reply is applied later on the
            // handler, so this is true unless that reply has already been handled; the ONVIF read
            // then supplies the title.
            if (title == null || title.isEmpty()) {
                fetchTitleOnvif();
            }
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a static IP setup for the named camera as a UDP broadcast, addressed by the serial
     * number and MAC from its search entry, so no login is needed.
     */
    public void sendIpConfigBroadcast(String displayName, String newIp, int gatewayOctet) {
        int index = searchedIps.indexOf(displayName);
        NetSDK_IPC_ENTRY entry = ipcEntries.get(index);
        // DHCP and AllNetConnectEnable are sent as 0 with a fixed netmask, and the gateway is
        // newIp with its last part replaced: for "x.y.z.50" and gatewayOctet 1 it is "x.y.z.1"; an
        // IP with no dot gives just the octet.
        String xml = "<?xml version=\"1.0\" encoding=\"GB2312\" ?>\n"
                + "<XML_TOPSEE>\n"
                + "<MESSAGE_HEADER\n"
                + "Msg_type=\"SYSTEM_SEARCHIPC_MESSAGE\"\n"
                + "Msg_code=\"2\"\n"
                + "Msg_flag=\"0\"\n"
                + "/>\n"
                + "<MESSAGE_BODY>\n"
                + "<IPC_SERIALNUMBER\n"
                + "SerialNumber=\"" + entry.getIpc_sn() + "\"  DevID=\"\" \n"
                + "/>\n"
                + "<LANConfig\n"
                + "AllNetConnectEnable=\"0\"\n"
                + "MacAddress=\"" + entry.getLanCfg().getMACAddress() + "\"\n"
                + "DHCP=\"0\"\n"
                + "IPAddress=\"" + newIp + "\"\n"
                + "Netmask=\"255.255.255.0\"\n"
                + "Gateway=\"" + newIp.substring(0, newIp.lastIndexOf(".") + 1) + gatewayOctet + "\"\n"
                + "DNS1=\"202.96.128.86\"\n"
                + "DNS2=\"202.96.134.133\"\n"
                + "/>\n"
                + "</MESSAGE_BODY>\n"
                + "</XML_TOPSEE>";
        Log.e("TOPSEE", "天视通的SerialNumber为：" + entry.getIpc_sn());
        byte[] data = xml.getBytes();
        DatagramSocket sock = null;
        try {
            // The broadcast address comes from the "ipc_broadcast" config entry.
            InetAddress broadcastAddr = InetAddress.getByName(ConfigLoader.getInstance().getConfig("ipc_broadcast"));
            sock = new DatagramSocket(localPort);
            sock.setReuseAddress(true);
            sock.setSoTimeout(timeoutMs);
            DatagramPacket packet = new DatagramPacket(data, data.length, broadcastAddr, remotePort);
            sock.send(packet);
            // Nothing is read back; the socket stays open for one second after sending and is then
            // closed.
            Thread.sleep(1000L);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sock != null) {
                sock.close();
            }
        }
    }

    /**
     * Picks the first main (field 2 is "0") and first sub (field 2 is "1") capability for the
     * requested format and writes both as config 523, returning true when the agent returns 0.
     */
    public boolean setEncodeFormat(int newFormat) {
        // Returns false without sending when the format is already current or no session exists.
        if (newFormat == encodeFormat || loginHandle == 0L) {
            return false;
        }
        String[] mainStream = new String[11];
        String[] subStream = new String[11];
        boolean mainFound = false;
        boolean subFound = false;
        for (String[] cap : videoCapList) {
            if (newFormat == 0) {
                if (cap[1].contains("H264")) {
                    // An entry fills at most one slot because of the else-if, so main and sub
                    // always come from different entries.
                    if (!mainFound && cap[2].equals("0")) {
                        mainStream = cap;
                        mainFound = true;
                    } else if (!subFound && cap[2].equals("1")) {
                        subStream = cap;
                        subFound = true;
                    }
                }
            } else if (newFormat == 1 && cap[1].contains("H265")) {
                if (!mainFound && cap[2].equals("0")) {
                    mainStream = cap;
                    mainFound = true;
                } else if (!subFound && cap[2].equals("1")) {
                    subStream = cap;
                    subFound = true;
                }
            }
            if (mainFound && subFound) {
                break;
            }
        }
        // The device offers no such stream for this format.
        if (!mainFound || !subFound) {
            return false;
        }
        // Field 9 of a capability indexes this array, so "1" selects CBR; a value outside 0 to 2
        // throws.
        String[] rateControl = new String[]{"VBR", "CBR", "CVBR"};
        String xml = "<Encode>\n"
                + "<EncodeConfig\n"
                + "Stream=\"1\"\n"
                + "Resolution=\"" + mainStream[0] + "\"\n"
                + "EncodeFormat=\"" + mainStream[1] + "\"\n"
                + "BitRateControl=\"" + rateControl[Integer.parseInt(mainStream[9])] + "\"\n"
                + "Initquant=\"" + initQuant + "\"\n"
                + "BitRate=\"" + mainStream[3] + "\"\n"
                + "FrameRate=\"" + mainStream[6] + "\"\n"
                + "/>\n"
                + "<EncodeConfig\n"
                + "Stream=\"2\"\n"
                + "Resolution=\"" + subStream[0] + "\"\n"
                + "EncodeFormat=\"" + subStream[1] + "\"\n"
                + "BitRateControl=\"" + rateControl[Integer.parseInt(subStream[9])] + "\"\n"
                + "Initquant=\"" + initQuant + "\"\n"
                + "BitRate=\"" + subStream[3] + "\"\n"
                + "FrameRate=\"" + subStream[6] + "\"\n"
                + "/>\n"
                + "<AdvanceEncodeConfig\n"
                + "EncodeProfile=\"0\"\n"
                + "WDRMode=\"0\"\n"
                + "WDRStartTime=\"00:00:00\"\n"
                + "WDREndTime=\"00:00:00\"\n"
                + "/>\n"
                + "</Encode>";
        return agent.LocSetDevConfig(loginHandle, 523L, xml) == 0;
    }

    /**
     * Rewrites the cached network XML with DHCP switched and AllNetConnectEnable forced to 0,
     * sends it as config 325, then reboots the camera; needs a prior 305 reply, since netConfigXml
     * is null until then.
     */
    public boolean setDhcpEnabled(boolean enable) {
        if (enable == dhcpEnabled || loginHandle == 0L) {
            return false;
        }
        String xml = netConfigXml.replace("AllNetConnectEnable=\"1\"", "AllNetConnectEnable=\"0\"");
        if (enable) {
            xml = xml.replace("DHCP=\"0\"", "DHCP=\"1\"");
        } else {
            xml = xml.replace("DHCP=\"1\"", "DHCP=\"0\"");
        }
        if (agent.LocSetDevConfig(loginHandle, 325L, xml) != 0) {
            return false;
        }
        try {
            // Pause of 500 ms between the successful config write and the reboot.
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        agent.LocRebootDVR(loginHandle);
        // True once the reboot is requested; dhcpEnabled itself is not changed here.
        return true;
    }

    /**
     * Reads the osd_title OSD over ONVIF and updates title through parseTitleResponse; any network
     * or parse failure is logged and leaves title unchanged.
     */
    public void fetchTitleOnvif() {
        Log.e("TOPSEE", "getTitleByOnvif: ");
        String url = "http://" + deviceIp + "/onvif/device_service";
        String soapBody = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">\n"
                + "  <s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n"
                + "    <GetOSDs xmlns=\"http://www.onvif.org/ver20/media/wsdl\">\n"
                + "      <OSDToken>osd_title</OSDToken>\n"
                + "    </GetOSDs>\n"
                + "  </s:Body>\n"
                + "</s:Envelope>";
        try {
            String response = postSoap(url, soapBody);
            parseTitleResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the ONVIF write first and falls back to the SDK overlay config only when that write
     * fails.
     */
    public boolean setTitle(String newTitle) {
        if (setTitleOnvif(newTitle)) {
            return true;
        }
        return setOverlayTitle(newTitle);
    }

    /**
     * Runs on a new thread and returns at once; searchedIps is filled only after the 3000 ms
     * search window closes.
     */
    public void startSearch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both lists are cleared so results from an earlier search can't mix with this
                // one.
                ipcEntries.clear();
                searchedIps.clear();
                agent.LocStartSearchDev();
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                agent.LocStopSearchDev();
                // Entries are looked up by key i from 0 to size minus 1, matching how selectDevice
                // turns a list position into a key.
                for (int i = 0; i < ipcEntries.size(); i++) {
                    NetSDK_IPC_ENTRY entry = ipcEntries.get(i);
                    String ip = entry.getLanCfg().getIPAddress();
                    searchedIps.add(ip + "  TOPSEE");
                }
            }
        }).start();
    }

    /**
     * Writes the title as GB2312 hex inside config 525, keeping a fixed time overlay, and caches
     * the new title on success; title must be non-null, which requestEncodeConfig ensures.
     */
    public boolean setOverlayTitle(String newTitle) {
        // An unchanged title or missing session returns false without contacting the camera.
        if (title.equals(newTitle) || loginHandle == 0L) {
            return false;
        }
        String hexTitle = toGb2312Hex(newTitle);
        String xml = "<Overlay\n"
                + "Enable=\"1\"\n"
                + "Transparency=\"0\"\n"
                + ">\n"
                + "<TimeOverlay\n"
                + "PosX=\"0\"\n"
                + "PosY=\"0\"\n"
                + "Format=\"yyyy-mm-dd hh:mm:ss\"\n"
                + "WeekDisplayEn=\"1\"\n"
                + "/>\n"
                + "<TitleOverlay\n"
                + "PosX=\"1\"\n"
                + "PosY=\"1\"\n"
                + "Title=\"" + hexTitle + "\"\n"
                + "/>\n"
                + "</Overlay>";
        if (agent.LocSetDevConfig(loginHandle, 525L, xml) == 0) {
            title = newTitle;
            return true;
        }
        return false;
    }

    /**
     * Asks the agent to restore the configuration for the current handle; true only for a result
     * of 0, and any exception gives false.
     */
    public boolean restoreConfig() {
        try {
            int result = FunclibAgent.getInstance().LocRestoreConfig(loginHandle);
            return result == 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
