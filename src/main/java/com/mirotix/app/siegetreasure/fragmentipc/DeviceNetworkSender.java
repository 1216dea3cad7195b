/*
 * Builds network-setting messages for a device and sends them in one of two ways: as an XML body
 * posted over HTTP, or as a hex-encoded UDP broadcast. sendLanConfig fills a fixed XML template
 * with the MAC, the new address and a derived gateway, then hands it to postRequest. sendUdpConfig
 * fills a hex template, converts it with ByteUtils and broadcasts it to the address read from the
 * "ipc_broadcast" config key. Both derive the gateway by keeping the new address up to its last
 * dot and appending the given octet. The single shared instance holds no state.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.util.Log;

import app.gallery.ConfigLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

// 设备网络配置发送器
class DeviceNetworkSender {
    private static DeviceNetworkSender instance;

    private DeviceNetworkSender() {
    }

    public static DeviceNetworkSender getInstance() {
        if (instance == null) {
            instance = new DeviceNetworkSender();
        }
        return instance;
    }

    // 发送POST请求
    public String postRequest(String url, String body) {
        String result = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setReadTimeout(4000);
            connection.setConnectTimeout(4000);
            connection.connect();

            OutputStream os = connection.getOutputStream();
            os.write(body.getBytes());
            os.flush();
            os.close();

            InputStream response = connection.getInputStream();
            StringBuffer responseBuffer = new StringBuffer();
            BufferedReader reader = new BufferedReader(new InputStreamReader(response));
            String line;
            while ((line = reader.readLine()) != null) {
                responseBuffer.append(line).append("\n");
            }
            response.close();
            connection.disconnect();
            result = responseBuffer.toString();
        } catch (Exception e) {
            Log.e("HBGK", e.toString());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                // Also runs after the success path has already disconnected, so the connection is
                // released when an exception cuts the request short.
                connection.disconnect();
            }
        }
        return result;
    }

    // 通过HTTP配置局域网IP
    public void sendLanConfig(String originalIp, String ip, int lastOctet, String mac) {
        String xml = "<?xml version=\"1.0\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2001/12/soap-envelope\">" +
                "<soap:Header>" +
                "\t<userid>YOUR_USER_ID</userid>" +
                "\t<passwd>YOUR_PASSWORD</passwd>" +
                "</soap:Header>" +
                "<soap:Body>" +
                "<LANConfig MacAddress=\"MacAddress_needreplce\" DHCP=\"0\" IPAddress=\"IPAddress_needreplce\" Netmask=\"255.255.255.0\" Gateway=\"Gateway_needreplce\" DNS1=\"202.96.128.86\" DNS2=\"202.96.134.133\" ALLNET=\"0\" />"
                + "</soap:Body></soap:Envelope>";

        xml = xml.replace("MacAddress_needreplce", mac);
        xml = xml.replace("IPAddress_needreplce", ip);
        String gatewayIp = ip.substring(0, ip.lastIndexOf(".") + 1) + lastOctet;
        xml = xml.replace("Gateway_needreplce", gatewayIp);

        try {
            // The returned body is ignored, and because postRequest catches its own errors, the
            // log line below runs whether or not the post worked.
            postRequest("http://" + originalIp + "/setNetworkLANConfig", xml);
            Log.e("HBGK", "是否进入汉邦修改IP");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 通过UDP配置IP
    public void sendUdpConfig(String mac, String ip, int lastOctet, String username, String password) {
        String data = "48 42 6E 65 54 61 75 74 4F 66 38 69 6E 44 70 5F 40 00 00 00 00 00 00 00 D5 MACIPFF FF FF 00 05 Username10 53 23 D8 7D F5 A5 96 62 AD 63 11 77 D0 D4 F4 45 Gateway";
        // Upper-cases and then drops the colons, so "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF",
        // which lands right after the D5 byte.
        data = data.replace("MAC", mac.toUpperCase().replaceAll(":", ""));
        data = data.replace("IP", ByteUtils.ipToHex(ip));
        data = data.replace("Username", ByteUtils.stringToHex(username));

        String gatewayIp = ip.substring(0, ip.lastIndexOf(".") + 1) + lastOctet;
        data = data.replace("Gateway", ByteUtils.ipToHex(gatewayIp));

        DatagramSocket socket = null;
        try {
            InetAddress broadcast = InetAddress.getByName(ConfigLoader.getInstance().getConfig("ipc_broadcast"));
            // Binds local port 27156, the same port the packet is sent to; if the bind fails,
            // control goes to the catch below and nothing is sent.
            socket = new DatagramSocket(27156);
            socket.setReuseAddress(true);
            socket.setSoTimeout(4000);
            byte[] buffer = ByteUtils.hexToBytes(data);
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, broadcast, 27156);
            socket.send(packet);
            // Keeps the socket open for one second after sending, so back-to-back calls are at
            // least that far apart.
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed also when the packet or the send fails, so the next call can bind the port.
            if (socket != null) {
                socket.close();
            }
        }
    }
}
