/*
 * Broadcasts one UDP packet that sets a device's network address. The packet is built from a hex
 * template filled with the MAC, the new address and a gateway made from the new address up to its
 * last dot plus gatewayOctet. It goes from local port 5513 to port 5513 at the address under the
 * "ipc_broadcast" config key.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import app.gallery.ConfigLoader;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// UDP广播发送器
class UdpBroadcaster {
    private static UdpBroadcaster instance;
    private UdpBroadcaster(){}
    public static UdpBroadcaster getInstance(){
        if (instance == null) {
            instance = new UdpBroadcaster();
        }
        return instance;
    }

    public void sendSetIpBroadcast(String newIp, int gatewayOctet, String deviceMac) {
        DatagramSocket socket = null;
        try {
            InetAddress broadcastAddr = InetAddress.getByName(ConfigLoader.getInstance().getConfig("ipc_broadcast"));
            socket = new DatagramSocket(5513);
            socket.setReuseAddress(true);
            socket.setSoTimeout(4000);

            String data = "4E 44 54 31 2C 6E 85 79 D9 39 MAC 00 03 00 00 00 01 02 00 IP FF FF FF 00 Gateway 00 00 E0 01 01 01 6B 65 64 61 63 6F 6D 2E 63 6F 6D 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 15 86 00 00 00 00 00 00 00 00 31 2E 33 2E 30 2E 30 00 32 32 34 2E 31 36 2E 33";
            // Drops the colons and then upper-cases, so "aa:bb:cc:dd:ee:ff" becomes
            // "AABBCCDDEEFF".
            data = data.replace("MAC", deviceMac.replaceAll(":", "").toUpperCase());
            data = data.replace("IP", ByteUtils.ipToHex(newIp));
            String gatewayIp = newIp.substring(0, newIp.lastIndexOf(".") + 1) + gatewayOctet;
            data = data.replace("Gateway", ByteUtils.ipToHex(gatewayIp));
            // Removes every space, so hexToBytes receives one unbroken run of hex digits.
            data = data.replaceAll(" ", "");

            byte[] buffer = ByteUtils.hexToBytes(data);
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, broadcastAddr, 5513);
            socket.send(packet);
            // Closes the socket before the 500 ms wait, so the port is already released while the
            // thread sleeps.
            socket.close();
            Thread.sleep(500);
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
