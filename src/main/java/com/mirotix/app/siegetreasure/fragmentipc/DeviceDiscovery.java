/*
 * Finds cameras on the local network over UDP and pushes network settings to one of them.
 * startListening runs a background thread that opens a multicast socket. It then starts a second
 * thread that broadcasts a fixed probe about once a second for three seconds and then closes that
 * shared socket. Closing the socket is what ends the first thread's receive loop. Each reply
 * containing HostIP is parsed as JSON, its hex host address is turned into dotted form, and the
 * address is handed to DeviceRegistry with its HTTP port. sendDeviceConfig fills a hex packet
 * template with the given addresses and credentials and broadcasts it once from a separate socket.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.support.annotation.NonNull;

import app.gallery.ConfigLoader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.json.JSONObject;

class DeviceDiscovery {
    /**
     * Created lazily by getInstance on the first call and reused after that.
     */
    private static DeviceDiscovery instance;
    /**
     * Shared by the receive thread and the sender thread; the sender's close is the receive loop's
     * stop signal.
     */
    private MulticastSocket socket;

    private DeviceDiscovery() {
    }

    public static DeviceDiscovery getInstance() {
        if (instance == null) {
            instance = new DeviceDiscovery();
        }
        return instance;
    }

    void startListening() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new MulticastSocket(34569); // 创建 MulticastSocket，并指定端口
                    socket.setBroadcast(true); // 设置广播
                    // Passing true asks the socket to disable loopback, so the probe it sends is
                    // normally not read back by the receive loop below.
                    socket.setLoopbackMode(true); // 设置回环模式
                    //在线程中启动发送广播
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long startTime = System.currentTimeMillis();
                            // With a one-second sleep after each send, probes go out at roughly 0,
                            // 1 and 2 seconds; the first check after 3000 ms closes the socket and
                            // ends this thread.
                            while (true) {
                                if (System.currentTimeMillis() - startTime < 3000) {
                                    byte[] sendData = ByteUtils.hexToBytes("ff 00 00 00 00 00 00 00 00 00 00 00 00 00 fa 05 00 00 00 00");
                                    try {
                                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(ConfigLoader.getInstance().getConfig("ipc_broadcast")), 34569);
                                        socket.send(sendPacket);
                                        //延迟一秒
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    socket.close();
                                    return;
                                }
                            }
                        }
                    }).start();

                    byte[] buffer = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    // receive blocks until a datagram arrives; once the sender closes the socket
                    // it throws, and that exception leaves this loop through the outer catch.
                    while (!socket.isClosed()) {
                        socket.receive(packet); // 接收数据
                        // Only getLength bytes belong to this datagram; removing every space also
                        // strips spaces inside JSON values.
                        String data = new String(packet.getData(), 0, packet.getLength()).trim().replace(" ", "");
                        if (data.contains("HostIP")) {
                            // Parsing starts at the first brace, skipping whatever precedes the
                            // JSON in the reply.
                            String json = data.substring(data.indexOf("{"));
                            try {
                                JSONObject reply = new JSONObject(json);
                                // The reply's Name value is the key of the nested object that
                                // holds the device fields.
                                JSONObject device = reply.getJSONObject(reply.getString("Name"));
                                String httpPort = device.getString("HttpPort");
                                // HostIP is a 0x-prefixed hex word with the last octet first; for
                                // example 0x0101A8C0 leaves 0101A8C0, read as C0, A8, 01, 01,
                                // giving 192.168.1.1.
                                String hex = device.getString("HostIP").substring(2);
                                String realIP =
                                        String.valueOf(Integer.parseInt(hex.substring(6), 16)) + "." +
                                                String.valueOf(Integer.parseInt(hex.substring(4, 6), 16)) + "." +
                                                String.valueOf(Integer.parseInt(hex.substring(2, 4), 16)) + "." +
                                                String.valueOf(Integer.parseInt(hex.substring(0, 2), 16));
                                // A reply that fails to parse is logged and skipped, and the loop
                                // keeps receiving.
                                DeviceRegistry.getInstance().register(realIP, httpPort);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    public void sendDeviceConfig(String ipAddress, int lastOctet, String mac, String username, String password) {
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(ConfigLoader.getInstance().getConfig("ipc_broadcast"));
            socket = new DatagramSocket(34569); // 创建 DatagramSocket
            // The placeholders in the template are replaced with hex-encoded values
            String key = "FF 00 FE 00 00 00 00 00 00 00 00 00 00 00 FC 05 8F 01 00 00 7B 20 22 44 76 72 4D 61 63 22 20 3A 20 22 30 30 3A 30 30 3A 30 30 3A 30 30 3A 30 30 3A 30 30 22 2C 20 22 45 6E 63 72 79 70 74 54 79 70 65 22 20 3A 20 31 2C 20 22 47 61 74 65 57 61 79 22 20 3A 20 22 30 78 Gateway22 2C 20 22 48 6F 73 74 49 50 22 20 3A 20 22 30 78 IP22 2C 20 22 48 6F 73 74 4E 61 6D 65 22 20 3A 20 22 4C 6F 63 61 6C 48 6F 73 74 22 2C 20 22 48 74 74 70 50 6F 72 74 22 20 3A 20 38 31 2C 20 22 4D 41 43 22 20 3A 20 22 MAC22 2C 20 22 4D 61 78 42 70 73 22 20 3A 20 30 2C 20 22 4D 6F 6E 4D 6F 64 65 22 20 3A 20 30 2C 20 22 50 61 73 73 77 6F 72 64 22 20 3A 20 22 74 6C 4A 77 70 62 6F 3622 2C 20 22 53 53 4C 50 6F 72 74 22 20 3A 20 38 34 34 33 2C 20 22 53 75 62 6D 61 73 6B 22 20 3A 20 22 30 78 30 30 46 46 46 46 46 46 22 2C 20 22 54 43 50 4D 61 78 43 6F 6E 6E 22 20 3A 20 31 30 2C 20 22 54 43 50 50 6F 72 74 22 20 3A 20 33 34 35 36 37 2C 20 22 54 72 61 6E 73 66 65 72 50 6C 61 6E 22 20 3A 20 30 2C 20 22 55 44 50 50 6F 72 74 22 20 3A 20 33 34 35 36 38 2C 20 22 55 73 65 48 53 44 6F 77 6E 4C 6F 61 64 22 20 3A 20 66 61 6C 73 65 2C 20 22 55 73 65 72 6E 61 6D 65 22 20 3A 20 22 Username22 20 7D 0A";
            // Each placeholder word in the template is replaced by hex text: the two address
            // fields get the reversed-octet form from ipToHexBytes, and the other fields get
            // ByteUtils.stringToHex of the raw string.
            key = key.replace("Gateway", ipToHexBytes(ipAddress.substring(0, ipAddress.lastIndexOf(".") + 1) + lastOctet))
                    .replace("IP", ipToHexBytes(ipAddress))
                    .replace("MAC", ByteUtils.stringToHex(mac))
                    .replace("Password", ByteUtils.stringToHex(password))
                    .replace("Username", ByteUtils.stringToHex(username));
            byte[] sendData = ByteUtils.hexToBytes(key);
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, address, 34569);
            socket.send(sendPacket);
            Thread.sleep(1000);
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (socket != null) {
                socket.close(); // 关闭 DatagramSocket
            }
        }
    }

    // Writes the IP's octets in reverse order as two-digit hex, then encodes each of those characters
    @NonNull
    private String ipToHexBytes(String ip) {
        // Expects dot-separated decimal octets; a non-numeric part makes parseInt throw
        // NumberFormatException.
        String[] ipArray = ip.split("\\.");
        StringBuilder stringBuilder = new StringBuilder();
        String ipHex;
        for (int i = ipArray.length - 1; i > -1; i--) {
            ipHex = Integer.toHexString(Integer.parseInt(ipArray[i]));
            if (ipHex.length() == 1) {
                ipHex = "0" + ipHex;
            }
            stringBuilder.append(ipHex);
        }
        StringBuilder hexBuilder = new StringBuilder();
        char[] chars = stringBuilder.toString().toCharArray();
        // Every character is followed by a space, so the result ends with a space that separates
        // it from the template's next byte.
        for (char aChar : chars) {
            hexBuilder.append(ByteUtils.charToHex(aChar)).append(" ");
        }
        return hexBuilder.toString();
    }

}
