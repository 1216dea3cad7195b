/*
 * Configures a network video device by POSTing JSON bodies to its /digest/... paths, reading and
 * changing its network, video encoding, on-screen text and factory settings. Every request goes
 * through post, which first sends without credentials. When the device answers 401 with an
 * X-Digest challenge, post builds an authorization header from the stored username and password
 * and resends through postWithAuth. connect must run first: it stores the host and credentials the
 * later calls use and fills the cached useDhcp, videoEncType, supportsH265 and osdText fields.
 * getInstance hands out one shared instance, and post and buildDigestHeader share the nonce and
 * httpMethod fields.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

class DvrConfigClient {

    /**
     * Lazily created shared instance handed out by getInstance.
     */
    private static DvrConfigClient instance;

    /**
     * Set by connect with spaces removed; it is the target of most requests and the base for the
     * gateway address in setDhcpEnabled.
     */
    private String host;
    /**
     * Used as both the connect and the read timeout for every request in post and postWithAuth.
     */
    private int timeoutMillis = 4000;

    /**
     * Credentials read by post when it must answer a digest challenge; set by connect and
     * setNetworkAddress.
     */
    public String username;
    public String password;

    /**
     * Cached index filled by loadVideoCapability: 1 when the device reports VideoEncType 4,
     * otherwise 0, matching the argument scheme of setVideoCodec.
     */
    public int videoEncType;
    public String osdText;
    /**
     * Filled by loadDhcpStatus; setDhcpEnabled does not update it.
     */
    public boolean useDhcp;
    /**
     * True only when the capability reply mentions both H264 and H265.
     */
    public boolean supportsH265;

    /**
     * Turns an X-Digest challenge into an Authorization value using ByteUtils.hash: ha1 hashes
     * user:realm:password, ha2 hashes method:uri, and the response hashes
     * ha1:nonce:nc:cnonce:qop:ha2. The text after the "X-Digest " prefix is split on comma-space
     * into key=value pairs with quotes removed, so realm="x" maps realm to x. httpMethod must
     * already be set by post before this runs. nc is fixed at 00000002, and each call draws a
     * fresh cnonce.
     */
    private String buildDigestHeader(String oldHeader, String path, String user, String pwd) {
        String nc = "00000002";
        String cnonce = generateCnonce();

        String params = oldHeader.substring("X-Digest ".length());

        HashMap<String, String> map = new HashMap<String, String>();
        for (String s : params.split(", ")) {
            // Any pair containing "nonce" overwrites the nonce field with everything after its
            // first six characters, quotes stripped; nonce="abc" gives abc.
            if (s.contains("nonce")) {
                nonce = s.substring(6).replace("\"", "");
            }
            // Splitting on '=' keeps only the text up to a second '=', so a value containing '='
            // is cut there.
            String[] keyValue = s.split("=");
            if (keyValue.length > 1) {
                map.put(keyValue[0], keyValue[1].replaceAll("\"", ""));
            }
        }

        String realm = map.get("realm");

        String ha1 = ByteUtils.hash(user + ":" + realm + ":" + pwd);
        String ha2 = ByteUtils.hash(httpMethod + ":" + path);
        String response = ByteUtils.hash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + map.get("qop") + ":" + ha2);

        System.out.println("加密信息为：" + response);

        // The header echoes realm, nonce, uri, opaque and qop from the challenge; qop and nc are
        // sent unquoted.
        String authorization = "X-Digest username=\"" + user + "\", realm=\"" + map.get("realm") + "\",nonce=\"" + nonce + "\", uri=\"" + path + "\",response=\"" + response + "\", opaque=\"" + map.get("opaque") + "\", qop=" + map.get("qop") + ", nc=" + nc + ",cnonce=\"" + cnonce + "\"";

        return authorization;
    }

    /**
     * Queries the OSD settings (Type 10) and extracts Text with a flat parse. Quotes are removed,
     * the reply is split on commas, and each piece is split on colons, so Text:abc maps Text to
     * abc, while a piece opening a nested object, such as Data:{Enable:1, is stored under Data.
     * osdText becomes null if no piece has the key Text, and any exception returns false.
     */
    private boolean loadOsdText() {
        try {
            String result = post(host, "/digest/frmSingleLineOSD", "{\"Type\":10,\"Dev\":1,\"Ch\":1,\"Data\":{}}");
            HashMap<String, String> map = new HashMap<>();
            for (String s : result.replaceAll("\"", "").split(",")) {
                String[] keyValue = s.split(":");
                if (keyValue.length > 1) {
                    map.put(keyValue[0], keyValue[1].replaceAll("\"", ""));
                }
            }
            osdText = map.get("Text");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends a Type 11 OSD request built from a fixed template whose set_ChanName placeholder,
     * quotes included, is replaced by the name as a JSON-quoted string. Names longer than 12
     * characters are cut to the first 12. It succeeds only when the reply contains Ok, and only
     * then is osdText updated; a failed post leaves response null and returns false.
     */
    public boolean setOsdChannelName(String newName) {
        if (newName.length() > 12) {
            newName = newName.substring(0, 12);
        }
        String response = null;
        try {
            response = post(host, "/digest/frmSingleLineOSD", "{\"Type\":11,\"Dev\":1,\"Ch\":1,\"Data\":{\"OSDLattice\":{\"Enable\":1,\"PosX\":0,\"PosY\":0,\"ChanNameLocation\":0,\"FontName\":\"SongTi\",\"Text\":\"set_ChanName\",\"MainStreamFontSize\":30,\"BitColor\":\"f8f8f8\",\"SubStreamFontSize\":20,\"EnableDateOSD\":1,\"DateOSDPosX\":995,\"DateOSDPosY\":0,\"TimeLocation\":0,\"DateOSDType\":0,\"DateOSDHourType\":0,\"TextLength\":6,\"BitType\":0,\"Main\":{\"BytesArray\":\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB//wAAAAAB+EABwAAAAAAGD8ABwAAAAAAYA8ABwAAAAAAwAcABwAAAAABwAMABwAAAAABgAMABwAAAAADgAGABwAAAAADAAGABwAAAAAHAACABwAAAAAHAAAABwAAgAAGAAAABwAfh8AOAAAABwADn/AOAAAABwADuDwOAAAABwAD4BwOAAAABwADwA4OAAAABwADgA4OAAAABwADgAcOAAAABwADgAcOAAAABwADgAcOAAAABwADgAcOAAAABwADgAcOAAAABwADgAcHAACABwADgAcHAAGABwADgAcHAAEABwADgAYDgAEABwADgA4DgAMABwADgA4BwAYABwADwBwB4AwABwAD4DgA8DgABwADsHAAP/AB//wDj8AAD8AAAAADgAAAAAAAAAADgAAAAAAAAAADgAAAAAAAAAADgAAAAAAAAAADgAAAAAAAAAADgAAAAAAAAAAf8AAAAAAAAAAAAAAAAAA\",\"BytesLength\":432,\"Width\":72,\"Height\":48},\"Sub\":{\"BytesArray\":\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAH/gAAAPkAYAAAAYcAYAAAAgMAYAAABgEAYAAADACAYAAADACAYAIACAAAYB58GAAAYAaGGAAAYAcDGAAAYAYBGAAAYAYBmAAAYAYBmAAAYAYBmAAAYAYBmAAAYAYBjACAYAYBjACAYAYDDAEAYAcDBgMAYAeGAwYH/gZ4APgAAAYAAAAAAAYAAAAAAAYAAAAAAAYAAAAAAB+AAAAAAAAAAAA\",\"BytesLength\":198,\"Width\":48,\"Height\":33}}}}"
                    .replace("\"set_ChanName\"", JSONObject.quote(newName)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (response != null && response.contains("Ok")) {
            this.osdText = newName;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the single cached instance, creating it on the first call.
     */
    public static DvrConfigClient getInstance() {
        if (instance == null) {
            instance = new DvrConfigClient();
        }
        return instance;
    }

    /**
     * Builds a 24-character client nonce drawn from the 62 letters and digits in ch; nextInt(62)
     * matches ch's length, so every index is valid.
     */
    private String generateCnonce() {
        String ch = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int length = 24;
        Random r = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(ch.charAt(r.nextInt(62)));
        }
        return sb.toString();
    }

    // 连接
    public boolean connect(String ip, String username, String pwd) {
        // The credentials and the space-stripped address are stored before loading because each
        // load goes through post, which reads them. All three loads run even if an earlier one
        // fails, and the result is true only when all succeed.
        try {
            this.username = username;
            this.password = pwd;
            this.host = ip.replace(" ", "");
            boolean dhcpLoaded = loadDhcpStatus();
            boolean videoLoaded = loadVideoCapability();
            boolean osdLoaded = loadOsdText();
            return dhcpLoaded && videoLoaded && osdLoaded;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 切换DHCP模式
    public boolean setDhcpEnabled(boolean useDhcp) {
        // The two prefixes differ only in the UseDhcp flag; the rest of the body is the same fixed
        // network configuration.
        String prefix;
        if (useDhcp) {
            prefix = "{\"Type\":1,\"Ch\":1,\"Data\":{\"NetInterface\":5,\"UseDhcp\":1,\"DVRIP\":\"";
        } else {
            prefix = "{\"Type\":1,\"Ch\":1,\"Data\":{\"NetInterface\":5,\"UseDhcp\":0,\"DVRIP\":\"";
        }
        String jsonBody = prefix + this.host + "\",\"DvrPort\":8000,\"DVRIPMask\":\"255.255.255.0\",\"GatewayIpAddr\":\"" + this.host.substring(0, this.host.lastIndexOf(".") + 1) + 1 + "\",\"MACAddr\":\"00:64:56:62:0E:BF\",\"RtspPort\":554,\"RtspAuthMode\":2,\"RTMPPort\":1935,\"HttpPortNo\":80,\"HttpsPort\":443,\"MulticastIpAddr\":\"238.255.255.255\",\"MulticastPort\":28080,\"DefaultRoute\":0,\"NetworkCardNum\":1,\"AlarmHostIpAddr\":\"\",\"AlarmHostIpPort\":0,\"DnsServer1IpAddr\":\"8.8.8.8\",\"DnsServer2IpAddr\":\"8.8.4.4\",\"EnableSnmp\":0,\"SnmpHostIp\":\"\",\"SnmpCount\":0,\"SnmpInterval\":0,\"EnablePPPOE\":0,\"MultiCastEnable\":0,\"EnableUPNP\":0}}";
        try {
            // The reply is not inspected: any response counts as success, and only an exception
            // returns false.
            post(this.host, "/digest/frmNetworkSettings", jsonBody);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 设置编码格式
    boolean setVideoCodec(int codecIndex) {
        String value;
        // Index 0 sends device value 0 and any other index sends 4, the value loadVideoCapability
        // maps back to index 1.
        if (codecIndex == 0) {
            value = "0";
        } else {
            value = "4";
        }
        try {
            String format = "{\"Type\":1,\"Dev\":1,\"Ch\":1,\"Data\":{\"AbilityType\":0,\"Bit\":0,\"BitrateType\":1,\"IFrameInterval\":50,\"PicQuality\":0,\"Resolution\":0,\"StreamType\":0,\"VideoBitrate\":19,\"VideoEncType\":set_VideoEncType,\"VideoFrameRate\":0,\"VideoH264Profile\":2}}";
            String body = format.replaceAll("set_VideoEncType", value);
            String response1 = post(host, "/digest/frmVideoIPCSetPara", body);

            // The same value is sent again with AbilityType 1 and a lower VideoBitrate; both
            // replies must contain Ok.
            String response2 = post(host, "/digest/frmVideoIPCSetPara", "{\"Type\":1,\"Dev\":1,\"Ch\":1,\"Data\":{\"AbilityType\":1,\"Bit\":0,\"BitrateType\":1,\"IFrameInterval\":50,\"PicQuality\":0,\"Resolution\":0,\"StreamType\":0,\"VideoBitrate\":12,\"VideoEncType\":set_VideoEncType,\"VideoFrameRate\":0,\"VideoH264Profile\":2}}".replaceAll("set_VideoEncType", value));

            return response1.contains("Ok") && response2.contains("Ok");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the network settings (Type 0) and sets useDhcp by a plain text search for "UseDhcp":1,
     * so other spacing or values yield false.
     */
    private boolean loadDhcpStatus() {
        try {
            String response = post(host, "/digest/frmNetworkSettings", "{\"Type\":0,\"Ch\":1,\"Data\":{}}");
            useDhcp = response.contains("\"UseDhcp\":1");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Makes two requests: a capability query that sets supportsH265, then a parameter query parsed
     * with the same flat comma and colon split as loadOsdText. If that reply has no VideoEncType
     * key, map.get returns null and equals throws, which is caught and reported as false.
     */
    private boolean loadVideoCapability() {
        try {
            String ability = post(host, "/digest/frmVideoCompressAbility", "{\"Type\":0,\"Dev\":1,\"Ch\":1,\"Data\":{\"AbilityType\":0}}");
            supportsH265 = ability.contains("H264") && ability.contains("H265");
            String result = post(host, "/digest/frmVideoIPCSetPara", "{\"Type\":0,\"Dev\":1,\"Ch\":1,\"Data\":{\"AbilityType\":0}}");
            HashMap<String, String> map = new HashMap<>();
            for (String s : result.replaceAll("\"", "").split(",")) {
                String[] keyValue = s.split(":");
                if (keyValue.length > 1) {
                    map.put(keyValue[0], keyValue[1].replaceAll("\"", ""));
                }
            }
            if (map.get("VideoEncType").equals("4")) {
                videoEncType = 1;
            } else {
                videoEncType = 0;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean setNetworkAddress(String oldAddress, String newAddress, int gatewayOctet, String username, String pwd) {
        this.username = username;
        this.password = pwd;
        String response = null;
        try {
            String format = "{\"Type\":1,\"Ch\":1,\"Data\":{\"NetInterface\":5,\"UseDhcp\":0,\"DVRIP\":\"set_ip\",\"DvrPort\":8000,\"DVRIPMask\":\"255.255.255.0\",\"GatewayIpAddr\":\"set_GatewayIpAddr\",\"MACAddr\":\"00:64:56:62:0E:BF\",\"RtspPort\":554,\"RtspAuthMode\":2,\"RTMPPort\":1935,\"HttpPortNo\":80,\"HttpsPort\":443,\"MulticastIpAddr\":\"238.255.255.255\",\"MulticastPort\":28080,\"DefaultRoute\":0,\"NetworkCardNum\":1,\"AlarmHostIpAddr\":\"\",\"AlarmHostIpPort\":0,\"DnsServer1IpAddr\":\"8.8.8.8\",\"DnsServer2IpAddr\":\"8.8.4.4\",\"EnableSnmp\":0,\"SnmpHostIp\":\"\",\"SnmpCount\":0,\"SnmpInterval\":0,\"EnablePPPOE\":0,\"MultiCastEnable\":0,\"EnableUPNP\":0}}";
            String body = format.replaceAll("set_ip", newAddress).replaceAll("set_GatewayIpAddr", newAddress.substring(0, newAddress.lastIndexOf(".") + 1) + gatewayOctet);
            response = post(oldAddress, "/digest/frmNetworkSettings", body);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return response.contains("Ok");
    }

    // 恢复默认
    boolean restoreDefaults(String ip) {
        // Sends a restore request with every listed settings group flagged 1 to the given address,
        // not the stored host; a failed post leaves response null, and the final check turns that
        // into false.
        String response = null;
        try {
            response = post(ip, "/digest/frmParaSysRestore", "{\"Ch\":1,\"Type\":1,\"Data\":{\"Network\":1,\"IPChannel\":1,\"Alarm\":1,\"Account\":1,\"DisplaySet\":1,\"ResolveMode\":1,\"RecordCfg\":1,\"OtherCfg\":1}}");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response != null && response.contains("Ok");
    }

    /**
     * Written while buildDigestHeader parses each challenge and read there when it computes the
     * response hash.
     */
    private String nonce = null;
    /**
     * Set by post from the connection's request method just before buildDigestHeader, which hashes
     * it into ha2.
     */
    private String httpMethod = null;

    /**
     * Resends the same body to the full URL with the prepared Authorization header and reads the
     * reply line by line, appending a newline after each line. A successful read returns inside
     * the try. Any failure is printed and caught, leaving responseBody null, so the method throws
     * a plain Exception rather than returning null.
     */
    private String postWithAuth(final String httpUrl, String body, String authorization) throws Exception {
        HttpURLConnection conn = null;
        OutputStream os = null;
        InputStream in = null;
        String responseBody = null;
        try {
            URL url = new URL(httpUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Authorization", authorization);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.connect();
            os = conn.getOutputStream();
            os.write(body.getBytes());
            os.flush();
            os.close();
            StringBuffer buffer = new StringBuffer();

            in = conn.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            String str = null;
            while ((str = bufferedReader.readLine()) != null) {
                buffer.append(str);
                buffer.append("\n");
            }
            in.close();

            conn.disconnect();
            responseBody = buffer.toString();
            return responseBody;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        if (responseBody == null)
            throw new Exception();
        return responseBody;
    }

    public String post(String ip, String path, String body) throws Exception {
        HttpURLConnection conn = null;
        OutputStream os = null;
        InputStream in = null;
        String responseBody = null;
        try {
            String httpUrl = "http://" + ip + path;
            URL url = new URL(httpUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.connect();
            os = conn.getOutputStream();
            os.write(body.getBytes());
            os.flush();
            os.close();
            // getResponseCode completes the request, so the body must be written and closed before
            // this check.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Retry with the digest credentials requested by the device
                httpMethod = conn.getRequestMethod();
                // A missing header makes startsWith throw, and the catch below turns that into the
                // final Exception.
                String authenticate = conn.getHeaderField("WWW-Authenticate");
                if (authenticate.startsWith("X-Digest")) {
                    String newAuthentication = buildDigestHeader(authenticate, path, this.username, this.password);
                    return postWithAuth(httpUrl, body, newAuthentication);
                }
            } else {
                in = conn.getInputStream();
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read = 0;

                while ((read = in.read(chunk)) != -1) {
                    bs.write(chunk, 0, read);
                }
                in.close();
                conn.disconnect();
                responseBody = new String(bs.toByteArray());
                return responseBody;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        // Reached only when no body was returned above.
        if (responseBody == null)
            throw new Exception();
        return responseBody;
    }
}
