/*
 * Lists candidate camera addresses for the force search. For each active, non-loopback IPv4
 * address the phone has, it keeps the first three octets and adds hosts 1 to 254, skipping the
 * phone's own address and any address already listed. Each call builds a new list.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The addresses a force search probes one by one: every other host of the /24 networks the
 * phone is on, for cameras that do not answer the LAN-wide probe.
 */
public class ScanResultStore {
    private static ScanResultStore instance;

    private ScanResultStore() {
    }

    public static synchronized ScanResultStore getInstance() {
        if (instance == null) {
            instance = new ScanResultStore();
        }
        return instance;
    }

    public List<String> getResults() {
        List<String> results = new ArrayList<>();
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress address : nif.getInterfaceAddresses()) {
                    if (!(address.getAddress() instanceof Inet4Address)) {
                        continue;
                    }
                    String own = address.getAddress().getHostAddress();
                    String prefix = own.substring(0, own.lastIndexOf('.') + 1);
                    for (int i = 1; i < 255; i++) {
                        String ip = prefix + i;
                        // Duplicates are skipped in case two interfaces share a /24.
                        if (!ip.equals(own) && !results.contains(ip)) {
                            results.add(ip);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            // On failure the addresses gathered so far are still returned, possibly none.
            Log.e(IpcPreviewFragment.logTag, "no network interfaces: " + e.getMessage());
        }
        return results;
    }
}
