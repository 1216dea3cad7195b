package com.mirotix.app.siegetreasure.fragmentipc;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.main.MainActivity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * In-test peers of the IP-camera tab, all on 127.0.0.1, and a driver that starts the tab as the
 * app does (MainActivity, host on an IPCTEST Wi-Fi) with its tester services running.
 */
final class IpcPeers {
    /**
     * Declares on the reply envelope every prefix the canned reply fragments use (s, tds, trt,
     * tr2, tptz, tt), so each fragment can be plain text without its own xmlns attributes; the
     * discovery reply appends two more prefixes to it.
     */
    static final String SOAP_NS = "xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
            + " xmlns:tr2=\"http://www.onvif.org/ver20/media/wsdl\" xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\""
            + " xmlns:tt=\"http://www.onvif.org/ver10/schema\"";

    /**
     * Holds only static members and nested classes, so it is never instantiated.
     */
    private IpcPeers() {
    }

    /**
     * An ONVIF camera: SOAP over HTTP on a free port of 127.0.0.1, checking the WS-Security
     * password digest of every request against its password, answering the operations in
     * replies (by the local name of the body element; "{Name}" in a reply becomes the text of the
     * request's element Name), and optionally answering WS-Discovery probes on 127.0.0.1:3702
     * with its service at host (127.0.0.1, or localhost for a second camera on this machine).
     * requests records each operation served with the XML of the request body as sent.
     */
    static final class OnvifCamera implements Closeable {
        /**
         * Canned reply bodies keyed by the local name of the request's body element, without
         * prefix; tests may put or replace entries, and a name with no entry gets an
         * ActionNotSupported fault.
         */
        final Map<String, String> replies = new HashMap<>();
        /**
         * The server's handler threads append to this while a test reads it, hence the
         * synchronized wrapper. Each entry is the operation name, a space and the raw body text,
         * and only requests answered with 200 are recorded.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        final String user;
        final String password;
        final HttpServer http;
        /**
         * Read on the discovery thread at each probe, so a change made by the test after
         * construction shows in the next reply.
         */
        volatile String host = "127.0.0.1";
        /**
         * Null unless the camera was built discoverable; close checks for that.
         */
        private DatagramSocket discovery;

        /**
         * The server is started before the default replies are put, because GetCapabilities embeds
         * url(), which needs the bound port.
         */
        OnvifCamera(String user, String password, String manufacturer, boolean discoverable) throws Exception {
            this.user = user;
            this.password = password;
            // Port 0 lets the system pick a free port, which url() and port() read back later;
            // backlog 0 means the system default.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Handles one SOAP call: reads the whole body, parses it, takes the first element
            // child of Body as the operation, checks the digest, then answers with the canned body
            // or a fault. Any exception on this path becomes a 500 whose text is the exception,
            // for example a request without a Body or a token lacking Nonce.
            http.createContext("/onvif/device_service", exchange -> {
                byte[] reply;
                int status = 200;
                try (InputStream in = exchange.getRequestBody()) {
                    String raw = new String(readAll(in), StandardCharsets.UTF_8);
                    // Parsing the decoded string's bytes means raw, which is kept for recording,
                    // and the DOM come from the same text.
                    Document request = parse(new ByteArrayInputStream(raw.getBytes(StandardCharsets.UTF_8)));
                    Element op = firstChild(first(request, "Body"));
                    String name = op.getLocalName();
                    String body = replies.get(name);
                    // Authorization is checked before support, so an unauthenticated request gets
                    // NotAuthorized even for an operation with no canned reply; both faults use
                    // status 400 and neither is recorded.
                    if (!authorized(request)) {
                        status = 400;
                        body = fault("ter:NotAuthorized", "Sender not authorized");
                    } else if (body == null) {
                        status = 400;
                        body = fault("ter:ActionNotSupported", name + " not supported");
                    } else {
                        // The pattern is greedy and DOTALL, so the capture runs from the first
                        // Body start tag to the last Body end tag, across lines and with any
                        // prefix. The recorded text is as the client wrote it, not re-serialized,
                        // and it is empty when no such tags match.
                        Matcher sent = Pattern.compile("<(?:\\w+:)?Body>(.*)</(?:\\w+:)?Body>", Pattern.DOTALL).matcher(raw);
                        requests.add(name + " " + (sent.find() ? sent.group(1) : ""));
                        // Placeholders are filled after recording, so requests keeps what was sent
                        // while the reply carries the substituted values.
                        body = fill(body, request);
                    }
                    reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope " + SOAP_NS + "><s:Body>"
                            + body + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    status = 500;
                    reply = e.toString().getBytes(StandardCharsets.UTF_8);
                }
                // Set on faults and 500s too; the declared length is the exact byte count of the
                // reply.
                exchange.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=utf-8");
                exchange.sendResponseHeaders(status, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            });
            http.start();
            String url = url();
            replies.put("GetDeviceInformation", "<tds:GetDeviceInformationResponse><tds:Manufacturer>" + manufacturer
                    + "</tds:Manufacturer><tds:Model>IPC-T100</tds:Model><tds:FirmwareVersion>V5.4.1</tds:FirmwareVersion>"
                    + "<tds:SerialNumber>SN20240001</tds:SerialNumber><tds:HardwareId>HW-2</tds:HardwareId>"
                    + "</tds:GetDeviceInformationResponse>");
            replies.put("GetNetworkInterfaces", "<tds:GetNetworkInterfacesResponse><tds:NetworkInterfaces token=\"eth0\">"
                    + "<tt:Enabled>true</tt:Enabled><tt:Info><tt:Name>eth0</tt:Name><tt:HwAddress>00:12:34:56:78:9A</tt:HwAddress>"
                    + "</tt:Info><tt:IPv4><tt:Enabled>true</tt:Enabled><tt:Config><tt:Manual><tt:Address>127.0.0.1</tt:Address>"
                    + "<tt:PrefixLength>24</tt:PrefixLength></tt:Manual><tt:DHCP>false</tt:DHCP></tt:Config></tt:IPv4>"
                    + "</tds:NetworkInterfaces></tds:GetNetworkInterfacesResponse>");
            replies.put("GetNetworkDefaultGateway", "<tds:GetNetworkDefaultGatewayResponse><tds:NetworkGateway>"
                    + "<tt:IPv4Address>127.0.0.1</tt:IPv4Address></tds:NetworkGateway></tds:GetNetworkDefaultGatewayResponse>");
            // Media and PTZ addresses point back at this same endpoint, so a client following them
            // keeps talking to this one context.
            replies.put("GetCapabilities", "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Media><tt:XAddr>" + url
                    + "</tt:XAddr></tt:Media><tt:PTZ><tt:XAddr>" + url + "</tt:XAddr></tt:PTZ></tds:Capabilities>"
                    + "</tds:GetCapabilitiesResponse>");
            replies.put("GetProfiles", "<trt:GetProfilesResponse><trt:Profiles token=\"main\"><tt:Name>Main</tt:Name>"
                    + "</trt:Profiles><trt:Profiles token=\"sub\"><tt:Name>Sub</tt:Name></trt:Profiles></trt:GetProfilesResponse>");
            replies.put("GetStreamUri", "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://127.0.0.1:554/{ProfileToken}"
                    + "</tt:Uri></trt:MediaUri></trt:GetStreamUriResponse>");
            if (discoverable) {
                // Created unbound so SO_REUSEADDR can be set before bind, which is when the option
                // takes effect; the port can then be shared with other sockets that also set it.
                discovery = new DatagramSocket(null);
                discovery.setReuseAddress(true);
                discovery.bind(new InetSocketAddress("127.0.0.1", 3702));
                // The 200 ms timeout makes receive return regularly, so answerProbes sees close()
                // and ends its loop.
                discovery.setSoTimeout(200);
                // Daemon, so a camera left open does not keep the JVM alive.
                Thread thread = new Thread(this::answerProbes, "ws-discovery peer");
                thread.setDaemon(true);
                thread.start();
            }
        }

        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/onvif/device_service";
        }

        /**
         * WebApi points its proxy at this port.
         */
        int port() {
            return http.getAddress().getPort();
        }

        /**
         * Also answers the settings page (video source name, media 2 encoder H264 of H264/H265,
         * network settings), address change, factory reset and PTZ.
         */
        OnvifCamera settings() {
            // Adds to the defaults and returns this so a test can chain it onto the constructor;
            // an entry already under the same name is replaced.
            String url = url();
            // Both the version 1 and version 2 media services are advertised at this one endpoint.
            replies.put("GetServices", "<tds:GetServicesResponse><tds:Service><tds:Namespace>http://www.onvif.org/ver10/media/wsdl"
                    + "</tds:Namespace><tds:XAddr>" + url + "</tds:XAddr></tds:Service><tds:Service><tds:Namespace>"
                    + "http://www.onvif.org/ver20/media/wsdl</tds:Namespace><tds:XAddr>" + url + "</tds:XAddr></tds:Service>"
                    + "</tds:GetServicesResponse>");
            replies.put("GetVideoSourceConfigurations", "<trt:GetVideoSourceConfigurationsResponse><trt:Configurations token=\"vsc0\">"
                    + "<tt:Name>CAM01</tt:Name><tt:UseCount>2</tt:UseCount><tt:SourceToken>vs0</tt:SourceToken>"
                    + "<tt:Bounds x=\"0\" y=\"0\" width=\"1920\" height=\"1080\"/></trt:Configurations>"
                    + "</trt:GetVideoSourceConfigurationsResponse>");
            replies.put("GetVideoEncoderConfigurations", "<tr2:GetVideoEncoderConfigurationsResponse><tr2:Configurations"
                    + " token=\"enc0\" GovLength=\"50\"><tt:Name>Main</tt:Name><tt:UseCount>1</tt:UseCount><tt:Encoding>H264"
                    + "</tt:Encoding><tt:Resolution><tt:Width>1920</tt:Width><tt:Height>1080</tt:Height></tt:Resolution>"
                    + "<tt:Quality>4</tt:Quality></tr2:Configurations></tr2:GetVideoEncoderConfigurationsResponse>");
            replies.put("GetVideoEncoderConfigurationOptions", "<tr2:GetVideoEncoderConfigurationOptionsResponse><tr2:Options>"
                    + "<tt:Encoding>H264</tt:Encoding></tr2:Options><tr2:Options><tt:Encoding>H265</tt:Encoding></tr2:Options>"
                    + "</tr2:GetVideoEncoderConfigurationOptionsResponse>");
            // These operations reply with just an empty response element. The prefix is stripped
            // for the key, so "tptz:Stop" is stored under "Stop" with the reply
            // <tptz:StopResponse/>.
            for (String op : new String[]{"trt:SetVideoSourceConfiguration", "tr2:SetVideoEncoderConfiguration",
                    "tds:SetNetworkDefaultGateway", "tds:SetSystemFactoryDefault", "tptz:ContinuousMove", "tptz:Stop"}) {
                replies.put(op.substring(op.indexOf(':') + 1), "<" + op + "Response/>");
            }
            replies.put("SetNetworkInterfaces", "<tds:SetNetworkInterfacesResponse><tds:RebootNeeded>false</tds:RebootNeeded>"
                    + "</tds:SetNetworkInterfacesResponse>");
            replies.put("GetStatus", "<tptz:GetStatusResponse><tptz:PTZStatus><tt:MoveStatus><tt:PanTilt>IDLE</tt:PanTilt>"
                    + "</tt:MoveStatus></tptz:PTZStatus></tptz:GetStatusResponse>");
            return this;
        }

        /**
         * The requests served for this operation, each the XML of its request body.
         */
        List<String> requests(String op) {
            // Returns a copy, so the caller can read it while handler threads keep appending.
            List<String> list = new ArrayList<>();
            // Iterating a synchronized list must hold its lock; otherwise a concurrent add can
            // throw ConcurrentModificationException.
            synchronized (requests) {
                for (String request : requests) {
                    // The trailing space stops one name from matching a longer one, so
                    // requests("GetStatus") would not pick up a "GetStatusX" entry; the substring
                    // then strips the name and the space, leaving the body.
                    if (request.startsWith(op + " ")) {
                        list.add(request.substring(op.length() + 1));
                    }
                }
            }
            return list;
        }

        /**
         * Runs on the discovery thread. Each datagram containing a Probe element gets one
         * ProbeMatches reply, sent to the sender's address and port and relating to the probe's
         * MessageID; other datagrams are skipped.
         */
        private void answerProbes() {
            byte[] buffer = new byte[8192];
            while (!discovery.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    discovery.receive(packet);
                    // Parses only the bytes of this datagram from the shared buffer. A datagram
                    // that is not well-formed XML throws and is reported below without ending the
                    // loop.
                    Document probe = parse(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                    if (first(probe, "Probe") == null) {
                        continue;
                    }
                    byte[] match = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope " + SOAP_NS
                            + " xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                            + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\"><s:Header><a:RelatesTo>"
                            + first(probe, "MessageID").getTextContent() + "</a:RelatesTo></s:Header><s:Body><d:ProbeMatches>"
                            + "<d:ProbeMatch><d:Types>dn:NetworkVideoTransmitter</d:Types><d:XAddrs>" + url().replace("127.0.0.1", host)
                            + "</d:XAddrs></d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(match, match.length, packet.getSocketAddress()));
                } catch (SocketTimeoutException e) {
                    // keep listening until closed
                } catch (Exception e) {
                    // After close() the pending receive fails because the socket is closed, and
                    // that exception is not printed; failures on an open socket are.
                    if (!discovery.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Checks the WS-Security UsernameToken digest: Password must equal Base64(SHA-1(decoded
         * Nonce bytes, then Created as UTF-8, then the password)). A request without a token, or
         * with a different Username, is refused. A token lacking Username, Nonce, Created or
         * Password throws, which the handler turns into a 500.
         */
        private boolean authorized(Document request) throws Exception {
            Element token = first(request, "UsernameToken");
            if (token == null || !user.equals(first(token, "Username").getTextContent())) {
                return false;
            }
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            // The nonce is hashed as its decoded bytes, not as the Base64 text the request
            // carries.
            sha1.update(Base64.getDecoder().decode(first(token, "Nonce").getTextContent()));
            sha1.update(first(token, "Created").getTextContent().getBytes(StandardCharsets.UTF_8));
            sha1.update(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1.digest()).equals(first(token, "Password").getTextContent());
        }

        /**
         * Replaces each {Name} in the reply with the trimmed text of the first element of that
         * local name anywhere in the request, or with nothing when the request has none; a reply
         * without braces comes back unchanged.
         */
        private static String fill(String body, Document request) {
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(body);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                Element element = first(request, m.group(1));
                m.appendReplacement(sb, element == null ? "" : element.getTextContent().trim());
            }
            return m.appendTail(sb).toString();
        }

        /**
         * Builds a SOAP 1.2 Sender fault. The ter prefix of the subcode is declared on its own
         * Value element because SOAP_NS does not declare it.
         */
        private static String fault(String subcode, String reason) {
            return "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value xmlns:ter=\"http://www.onvif.org/ver10/error\">"
                    + subcode + "</s:Value></s:Subcode></s:Code><s:Reason><s:Text xml:lang=\"en\">" + reason
                    + "</s:Text></s:Reason></s:Fault>";
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges in progress.
            http.stop(0);
            // Closing the socket also ends the discovery thread, since its loop checks isClosed.
            if (discovery != null) {
                discovery.close();
            }
        }
    }

    /**
     * The makers' own HTTP APIs on port 80 of a camera (JIUAN /netsdk, the ONVIF_IPNC XML paths,
     * the H264 DVR's /digest JSON), served by the camera's server. While open, every http request
     * but those for an explicit port of 127.0.0.1 or localhost goes to that server as an HTTP
     * proxy, so no test binds port 80 or looks a name up; it answers only requests for host
     * 127.0.0.1 (else 502, as a proxy that finds no route). Replies by "METHOD path"; requests
     * records "METHOD path body" of each one served. Paths under /digest/ first ask for the DVR's
     * X-Digest login (realm first, as DVRs send it) and check it against the camera's user and
     * password.
     */
    static final class WebApi implements Closeable {
        /**
         * Keyed by "METHOD path", for example "GET /x"; the query string is not part of the key.
         */
        final Map<String, String> replies = new HashMap<>();
        /**
         * Each served request is stored as "METHOD path body". Handler threads append to it, so it
         * is synchronized like the camera's list.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        private final OnvifCamera camera;
        /**
         * Captured at construction so close() can put the JVM's selector back.
         */
        private final ProxySelector previous = ProxySelector.getDefault();
        /**
         * One nonce per WebApi, used in every challenge and in checking every answer.
         */
        private final String nonce = Long.toHexString(System.nanoTime());

        /**
         * Mounts a catch-all context on the camera's server. The server picks the longest matching
         * context path, so calls to /onvif/device_service still reach the camera's own handler.
         */
        WebApi(OnvifCamera camera) {
            this.camera = camera;
            camera.http.createContext("/", this::handle);
            InetSocketAddress proxy = new InetSocketAddress("127.0.0.1", camera.port());
            // Replaces the JVM-wide default, so every HTTP connection in the process that consults
            // the default selector is affected until close().
            ProxySelector.setDefault(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    boolean direct = uri.getPort() > 0 && uri.getPort() != 80
                            && ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()));
                    // Non-http schemes and direct URIs fall back to the previous selector;
                    // everything else is sent as a proxied request to the camera's port.
                    return direct || !"http".equals(uri.getScheme()) ? previous.select(uri)
                            : Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxy));
                }

                @Override
                public void connectFailed(URI uri, SocketAddress address, java.io.IOException e) {
                }
            });
        }

        /**
         * Checks run in this order: a request for another host gets 502, an unauthenticated
         * /digest/ request gets the 401 challenge, and an unknown key gets 404. Only a request
         * that passes all three is recorded and answered with its canned reply.
         */
        private void handle(HttpExchange exchange) throws java.io.IOException {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            URI uri = exchange.getRequestURI();
            String key = exchange.getRequestMethod() + " " + uri.getPath();
            String reply = replies.get(key);
            int status = 200;
            if (uri.getAuthority() != null && !uri.getAuthority().matches("127\\.0\\.0\\.1(:80)?")) {
                status = 502;
                reply = "no route to " + uri.getAuthority();
            } else if (uri.getPath().startsWith("/digest/") && !authorized(exchange.getRequestHeaders().getFirst("Authorization"), uri.getPath())) {
                status = 401;
                reply = "";
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        "X-Digest realm=\"DVR\", nonce=\"" + nonce + "\", qop=\"auth\", opaque=\"dvr\"");
            } else if (reply == null) {
                status = 404;
                reply = "";
            } else {
                requests.add(key + " " + body);
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server there is no body, while 0 would mean chunked
            // streaming, so empty replies such as 401 and 404 go out with no body.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }

        /**
         * Parses the X-Digest fields and recomputes the answer as HTTP digest with qop auth: HA1 =
         * MD5(user:DVR:password), HA2 = MD5("POST:" + path), response =
         * MD5(HA1:nonce:nc:cnonce:auth:HA2). The method is fixed to POST, the path comes from the
         * request rather than the header's uri field, and the username must match too.
         */
        private boolean authorized(String header, String path) {
            if (header == null || !header.startsWith("X-Digest ")) {
                return false;
            }
            Map<String, String> fields = new HashMap<>();
            // substring(9) drops "X-Digest ". Each name=value pair is taken with or without
            // quotes, so username="admin", nc=00000001 yields username→admin and nc→00000001; a
            // value is cut at any comma or quote inside it.
            Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(header.substring(9));
            while (m.find()) {
                fields.put(m.group(1), m.group(2));
            }
            String ha1 = md5(camera.user + ":DVR:" + camera.password);
            String expected = md5(ha1 + ":" + nonce + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:" + md5("POST:" + path));
            return camera.user.equals(fields.get("username")) && expected.equals(fields.get("response"));
        }

        /**
         * Returns the lowercase hex of the MD5 of the UTF-8 text, two digits per byte, 32
         * characters in all.
         */
        private static String md5(String text) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (Exception e) {
                // Every Java platform must provide MD5, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }

        /**
         * The requests served whose "METHOD path" starts with this.
         */
        List<String> requests(String prefix) {
            // Unlike the camera's requests(op), this keeps the whole entry and matches a bare
            // prefix, so "POST /digest" also matches "POST /digest/..." entries.
            List<String> list = new ArrayList<>();
            synchronized (requests) {
                for (String request : requests) {
                    if (request.startsWith(prefix)) {
                        list.add(request);
                    }
                }
            }
            return list;
        }

        @Override
        public void close() {
            // Restores the selector first, so later connections go as before even though the
            // camera's server keeps running.
            ProxySelector.setDefault(previous);
            camera.http.removeContext("/");
        }
    }

    /**
     * A DVR answering the UDP 34569 search: it takes the search packet on 127.0.0.1:34569, lets
     * that port go, and answers the searcher's port 34569 with its address (127.0.0.1) and the
     * HTTP port of its ONVIF service.
     */
    static final class Dvr implements Closeable {
        /**
         * Bound only until the first matching search arrives; after that the thread closes it and
         * replies from a separate socket.
         */
        private final DatagramSocket socket;

        Dvr(int httpPort) throws Exception {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress("127.0.0.1", 34569));
            // If no search arrives within 30 s, receive times out on a still-open socket, the
            // exception is printed and nothing is sent.
            socket.setSoTimeout(30000);
            Thread thread = new Thread(() -> {
                try {
                    byte[] buffer = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    // Datagrams are skipped until one is exactly 20 bytes long with the expected
                    // values at offsets 14 and 15.
                    do {
                        socket.receive(packet);
                    } while (packet.getLength() != 20 || (buffer[14] & 0xFF) != 0xFA || buffer[15] != 0x05);
                    // Releases 34569 before replying, so this socket cannot take the reply it
                    // sends to that same port.
                    socket.close();
                    Thread.sleep(300);
                    // HttpPort is the number passed in, so a Dvr built with camera.port() points
                    // the searcher at that camera's server.
                    byte[] json = ("{\"Name\":\"NetWork.NetCommon\",\"NetWork.NetCommon\":{\"HostIP\":\"0x0100007F\","
                            + "\"HttpPort\":" + httpPort + ",\"HostName\":\"DVR\"}}").getBytes(StandardCharsets.UTF_8);
                    // The reply is a 20-byte header, all zero except the three bytes set below,
                    // followed by the JSON from offset 20; a 100-byte JSON gives a 120-byte
                    // datagram.
                    byte[] reply = new byte[20 + json.length];
                    reply[0] = (byte) 0xFF;
                    reply[14] = (byte) 0xFB;
                    reply[15] = 0x05;
                    System.arraycopy(json, 0, reply, 20, json.length);
                    // A fresh ephemeral socket sends the reply, since the bound one is already
                    // closed.
                    try (DatagramSocket out = new DatagramSocket()) {
                        out.send(new DatagramPacket(reply, reply.length, InetAddress.getByName("127.0.0.1"), 34569));
                    }
                } catch (Exception e) {
                    // After close(), the blocked receive fails on a closed socket and stays
                    // silent; a timeout or other failure on an open socket is printed.
                    if (!socket.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }, "dvr peer");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /**
     * The tester box: sends {"Voltage":..,"Current":..} to 127.0.0.1:61234 every 300 ms until
     * closed.
     */
    static final class TesterBox implements Closeable {
        /**
         * Written by close() on the test thread and read by the sender thread, hence volatile.
         */
        private volatile boolean open = true;

        TesterBox(String voltage, String current) {
            // Readings are inserted as given inside quotes: "12.1" and "0.35" give
            // {"Voltage":"12.1","Current":"0.35"}.
            byte[] data = ("{\"Voltage\":\"" + voltage + "\",\"Current\":\"" + current + "\"}").getBytes(StandardCharsets.UTF_8);
            Thread thread = new Thread(() -> {
                try (DatagramSocket socket = new DatagramSocket()) {
                    // At most 400 sends, 300 ms apart, about two minutes, so a box that is never
                    // closed still stops; after close() the loop ends within one sleep.
                    for (int i = 0; i < 400 && open; i++) {
                        socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 61234));
                        Thread.sleep(300);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, "tester peer");
            thread.setDaemon(true);
            thread.start();
        }

        @Override
        public void close() {
            // Only clears the flag; the sender thread sees it at its next check.
            open = false;
        }
    }

    /**
     * The IP-camera tab as the app starts it: MainActivity on a host joined to IPCTEST_1 with
     * location on and granted, the tester services run as the system would run them, and the
     * tester box sending readings.
     */
    static final class Tab implements Closeable {
        final ActivityController<MainActivity> controller;
        final MainActivity activity;
        /**
         * The last IpcPreviewFragment found among the activity's fragments, or null when there is
         * none.
         */
        final IpcPreviewFragment fragment;
        /**
         * A field initializer, so the box starts sending before the constructor body sets up the
         * host and the activity.
         */
        final TesterBox tester = new TesterBox("12.1", "0.35");
        /**
         * Kept in start order; the size also serves as the next start id.
         */
        private final List<ServiceController<?>> services = new ArrayList<>();

        /**
         * Permissions, SSID and GPS provider are set before the activity is built, so the app sees
         * them from its first lifecycle callbacks.
         */
        Tab() {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("IPCTEST_1");
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            // setup() takes the activity through create, start and resume and makes it visible.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            IpcPreviewFragment tab = null;
            for (android.app.Fragment added : activity.getFragmentManager().getFragments()) {
                if (added instanceof IpcPreviewFragment) {
                    tab = (IpcPreviewFragment) added;
                }
            }
            fragment = tab;
            // Runs the main looper's pending tasks, so work posted during setup is done before a
            // test proceeds.
            idle();
        }

        /**
         * Runs the services the app started (TesterService, then the VCService it starts) until
         * the second tester broadcast marks the tester connected.
         */
        Tab connect() throws Exception {
            // Each poll starts at most one queued service. The second service is queued by the
            // first, so polling continues, with the looper run between tries, until two have run.
            waitFor("tester and VC services started", () -> {
                startNextService();
                return services.size() >= 2;
            });
            // Checks both the toolbar title and the fragment's connected flag, the flag read
            // through reflection.
            waitFor("tester connected", () -> "IPCTEST_1".equals(text(R.id.toolbar)) && isConnected());
            return this;
        }

        /**
         * Throws NoSuchFieldException if IpcPreviewFragment has no field named connected.
         */
        private boolean isConnected() throws Exception {
            java.lang.reflect.Field field = IpcPreviewFragment.class.getDeclaredField("connected");
            field.setAccessible(true);
            return field.getBoolean(fragment);
        }

        /**
         * Takes the oldest service start the app queued and runs its create and start command in
         * the test, returning false when none is queued. Any intent not naming TesterService is
         * run as VCService.
         */
        private boolean startNextService() {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                return false;
            }
            ServiceController<?> service = TesterService.class.getName().equals(intent.getComponent().getClassName())
                    ? Robolectric.buildService(TesterService.class, intent)
                    : Robolectric.buildService(VCService.class, intent);
            services.add(service);
            // The start id is the service's position in services: 1 for the first started, 2 for
            // the second.
            service.create().startCommand(0, services.size());
            return true;
        }

        View view(int id) {
            // Looks only inside the fragment's view, so views of the activity outside it are not
            // found.
            return fragment.getView().findViewById(id);
        }

        /**
         * A TextView gives its text. Any other view is cast to a support Toolbar for its title, so
         * other view types throw ClassCastException.
         */
        String text(int id) {
            View view = view(id);
            return view instanceof TextView ? ((TextView) view).getText().toString()
                    : String.valueOf(((android.support.v7.widget.Toolbar) view).getTitle());
        }

        /**
         * Clicks a button of the tab and waits for the device list of the search it starts.
         */
        AlertDialog search(int buttonId) throws Exception {
            // Clears the recorded dialogs, so a dialog from an earlier step cannot satisfy the
            // wait.
            ShadowDialog.reset();
            view(buttonId).performClick();
            waitFor("device list", () -> latestDialog() != null && latestDialog().isShowing()
                    && latestDialog().getListView() != null);
            return latestDialog();
        }

        /**
         * Lists the camera as DeviceDiscovery's UDP search lists a device (its ONVIF service on
         * its HTTP port) and opens the device list, without a search and its fixed 6 s wait.
         */
        AlertDialog offer(OnvifCamera camera) {
            // Fills the same registry and list a search would, then sends message 17 to the
            // fragment's handler. Idling runs that message before latestDialog() is read, and null
            // comes back if the newest dialog is not an AlertDialog.
            ShadowDialog.reset();
            DeviceRegistry registry = DeviceRegistry.getInstance();
            registry.clear();
            registry.register("127.0.0.1", String.valueOf(camera.port()));
            // The fragment's list is replaced with the registry's devices, so only this camera is
            // offered.
            fragment.deviceNames.clear();
            fragment.deviceNames.addAll(registry.getDevices());
            fragment.uiHandler.sendEmptyMessage(17);
            idle();
            return latestDialog();
        }

        /**
         * Logs in to the listed camera and opens the settings page; waits until the page has
         * loaded (the settings overlay is hidden again).
         */
        void openSettings(AlertDialog list, String password) throws Exception {
            // Login counts as done once device information has arrived and the device list is
            // gone.
            login(list, password);
            waitFor("login", () -> !fragment.deviceInfo.isEmpty() && !list.isShowing());
            ((android.support.v4.view.ViewPager) view(R.id.viewPager)).setCurrentItem(1);
            idle();
            waitFor("settings loaded", () -> view(R.id.fl_pb).getVisibility() == View.GONE);
        }

        /**
         * Picks the first device of the list and logs in; the login dialog stays for a failure.
         */
        AlertDialog login(AlertDialog list, String password) throws Exception {
            // The typed password replaces whatever the field held. The same dialog object is
            // returned whether the login then succeeds or fails.
            AlertDialog login = openLogin(list);
            ((TextView) login.findViewById(R.id.actv_password)).setText(password);
            login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            return login;
        }

        /**
         * Picks the first device of the list and opens the login dialog.
         */
        AlertDialog openLogin(AlertDialog list) {
            // Item 0 is selected by simulating a click with a view from the adapter; the list's
            // positive button then confirms it.
            ListView items = list.getListView();
            items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
            list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling runs the work the clicks posted, so the fragment's loginDialog is set before
            // it is read.
            idle();
            return fragment.loginDialog;
        }

        /**
         * Returns null when nothing has been shown since the last reset, or when the newest dialog
         * is not a support AlertDialog.
         */
        static AlertDialog latestDialog() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
        }

        static String toast() {
            return ShadowToast.getTextOfLatestToast();
        }

        /**
         * Runs the main looper and lets real time pass until the condition holds (at most 30 s).
         */
        static void waitFor(String what, Callable<Boolean> condition) throws Exception {
            // The 30 s limit is wall-clock time, not looper time.
            long end = System.currentTimeMillis() + 30000;
            // The condition is checked before any waiting, so one already true returns after a
            // single idle; an exception it throws ends the wait.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                // Advances the looper's clock by 100 ms, running delayed messages due in that
                // span, then sleeps 50 ms of real time so peer and service threads can make
                // progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            // Drains any work the last poll left queued.
            idle();
        }

        static void idle() {
            shadowOf(Looper.getMainLooper()).idle();
        }

        @Override
        public void close() {
            // Stops the box first; its thread ends within one 300 ms sleep.
            tester.close();
            controller.pause().stop().destroy();
            for (ServiceController<?> service : services) {
                service.destroy();
            }
            // TesterService's loop sleeps 5 s between passes; wake it so it ends with this test.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().contains("TesterService")) {
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * Copies the stream up to its end into a byte array; the stream is not closed here.
     */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName and the getElementsByTagNameNS lookups;
        // without it, those give null or nothing for prefixed elements.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    /**
     * Returns the first element in document order, at any depth below root, whose local name
     * matches in any namespace, or null if there is none. For example, first(doc, "Username")
     * finds a prefixed Username inside the header. root must be a Document or an Element.
     */
    static Element first(Node root, String localName) {
        org.w3c.dom.NodeList list = root instanceof Document
                ? ((Document) root).getElementsByTagNameNS("*", localName)
                : ((Element) root).getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /**
     * Returns the first element child, skipping text such as whitespace between tags, and
     * comments. It returns null when there is none, which makes the caller's getLocalName throw
     * and the request end in a 500.
     */
    private static Element firstChild(Element parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }
}
