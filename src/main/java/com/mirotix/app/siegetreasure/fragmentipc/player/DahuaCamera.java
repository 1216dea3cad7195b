package com.mirotix.app.siegetreasure.fragmentipc.player;

import android.util.Log;
import android.view.SurfaceView;

import com.company.NetSDK.CB_fSearchDevicesCB;
import com.company.NetSDK.CFG_CHANNEL_NAME;
import com.company.NetSDK.CFG_ENCODE_INFO;
import com.company.NetSDK.CFG_NETWORK_INFO;
import com.company.NetSDK.DEVICE_NET_INFO_EX;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO_Ex;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Dahua cameras of the IP-camera tab through the Dahua NetSDK: LAN search (also of cameras
 * that still need activation), login, live preview on the tab's SurfaceView, encoder, channel
 * name and DHCP settings, address change, activation and factory reset. List entries read
 * "<ip>  Dahua". lastError holds the SDK error of the last failed call (0 after a success).
 */
public class DahuaCamera {
    private static final String TAG = "Dahua";
    private static final String ENCODE = "Encode";
    private static final String NETWORK = "Network";
    private static final String CHANNEL_TITLE = "ChannelTitle";
    private static final int WAIT_MS = 4000;
    private static final int CONFIG_BUFFER = 64 * 1024;
    private static final int MAIN_STREAM = 0;
    private static final int SUB_STREAM = 1;
    private static final String[] CODECS = {"H.264", "H.265"};
    private static DahuaCamera instance;

    public int lastError;
    /** sub stream codec and size, shown under the portrait preview */
    public String subCodec;
    public String subResolution;
    /** main stream codec and size, shown in fullscreen */
    public String mainCodec;
    public String mainResolution;
    public String channelName;
    /** 0 H.264, 1 H.265, as the settings spinner lists them */
    public int encodeIndex;
    public boolean encodeEnabled;
    public boolean dhcpEnabled;

    private final RealPlayer player;
    private final List<DEVICE_NET_INFO_EX> found = new CopyOnWriteArrayList<>();
    private long searchHandle;
    private long loginHandle;

    private DahuaCamera(SurfaceView view) {
        player = new RealPlayer(view);
    }

    public static synchronized DahuaCamera getInstance(SurfaceView view) {
        if (instance == null) {
            instance = new DahuaCamera(view);
        } else {
            // A recreated screen brings a new view; preview goes to the current one.
            instance.player.setSurface(view);
        }
        return instance;
    }

    /**
     * Forgets the cameras found so far and starts a new search; cameras come in while it runs.
     */
    public void resetSearch() {
        if (searchHandle != 0) {
            INetSDK.StopSearchDevices(searchHandle);
        }
        found.clear();
        searchHandle = INetSDK.StartSearchDevices(new CB_fSearchDevicesCB() {
            @Override
            public void invoke(DEVICE_NET_INFO_EX device) {
                if (find(device.ip) == null) {
                    found.add(device);
                }
            }
        });
        if (searchHandle == 0) {
            Log.e(TAG, "search not started, error " + INetSDK.GetLastError());
        }
    }

    /**
     * True when the search found cameras that still need activation.
     */
    public boolean hasInactiveDevices() {
        for (DEVICE_NET_INFO_EX device : found) {
            if (!device.initialized) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists each activated Dahua camera the search found as "<ip>  Dahua", in place of any other
     * entry of the same address. Changes entries itself and returns it.
     */
    public List<String> filterDevices(List<String> entries) {
        for (DEVICE_NET_INFO_EX device : found) {
            if (!device.initialized) {
                continue;
            }
            for (Iterator<String> it = entries.iterator(); it.hasNext(); ) {
                if (host(it.next()).equals(device.ip)) {
                    it.remove();
                }
            }
            entries.add(device.ip + "  Dahua");
        }
        return entries;
    }

    public Map<String, String> login(String entry, String user, String password) throws Exception {
        lastError = 0;
        logout();
        DEVICE_NET_INFO_EX device = find(host(entry));
        if (device == null) {
            lastError = -1;
            throw new Exception(entry + " not found");
        }
        loginHandle = INetSDK.LoginEx2(device.ip, device.port, user, password, new NET_DEVICEINFO_Ex());
        if (loginHandle == 0) {
            lastError = INetSDK.GetLastError();
            throw new Exception("login failed: " + lastError);
        }
        CFG_ENCODE_INFO encode = new CFG_ENCODE_INFO();
        if (readConfig(ENCODE, encode)) {
            subCodec = codec(encode.extraCompression);
            subResolution = encode.extraWidth + "x" + encode.extraHeight;
            mainCodec = codec(encode.mainCompression);
            mainResolution = encode.mainWidth + "x" + encode.mainHeight;
        }
        Map<String, String> info = new HashMap<>();
        info.put("Manufacturer", "Dahua");
        info.put("Model", device.deviceType);
        info.put("IPAddr", device.ip);
        info.put("Mask", device.mask);
        info.put("Gateway", device.gateway);
        info.put("MAC", device.mac);
        info.put("SerialNumber", device.serialNumber);
        info.put("DHCP", device.dhcpEnabled ? "ON" : "OFF");
        return info;
    }

    public boolean startSubStream() {
        return loginHandle != 0 && player.play(loginHandle, 0, SUB_STREAM);
    }

    public boolean startMainStream() {
        return loginHandle != 0 && player.play(loginHandle, 0, MAIN_STREAM);
    }

    public void stopPreview() {
        player.stop();
    }

    public boolean captureJpeg(File file) {
        return loginHandle != 0 && INetSDK.SnapPictureToFile(loginHandle, 0, file.getAbsolutePath(), WAIT_MS);
    }

    /**
     * True when the logged-in camera lets its encoder settings be read.
     */
    public boolean isEncodeEditable() {
        return readConfig(ENCODE, new CFG_ENCODE_INFO());
    }

    /**
     * Reads codec, channel name and DHCP of the logged-in camera for the settings page.
     */
    public void loadEncodeConfig() {
        CFG_ENCODE_INFO encode = new CFG_ENCODE_INFO();
        if (readConfig(ENCODE, encode)) {
            encodeIndex = encode.mainCompression == 1 ? 1 : 0;
            encodeEnabled = encode.h265Supported;
        }
        CFG_CHANNEL_NAME title = new CFG_CHANNEL_NAME();
        if (readConfig(CHANNEL_TITLE, title)) {
            channelName = title.name;
        }
        CFG_NETWORK_INFO network = new CFG_NETWORK_INFO();
        if (readConfig(NETWORK, network)) {
            dhcpEnabled = network.dhcpEnabled;
        }
    }

    public boolean setChannelName(String name) {
        CFG_CHANNEL_NAME title = new CFG_CHANNEL_NAME();
        title.name = name;
        if (!ConfigHelper.writeConfig(CHANNEL_TITLE, title, loginHandle, 0, CONFIG_BUFFER)) {
            return false;
        }
        channelName = name;
        return true;
    }

    /**
     * Both streams get the codec: 0 H.264, 1 H.265.
     */
    public boolean setEncodeType(int index) {
        CFG_ENCODE_INFO encode = new CFG_ENCODE_INFO();
        if (!readConfig(ENCODE, encode)) {
            return false;
        }
        encode.mainCompression = index;
        encode.extraCompression = index;
        if (!ConfigHelper.writeConfig(ENCODE, encode, loginHandle, 0, CONFIG_BUFFER)) {
            return false;
        }
        encodeIndex = index;
        return true;
    }

    public boolean setDhcp(boolean enabled) {
        CFG_NETWORK_INFO network = new CFG_NETWORK_INFO();
        if (!readConfig(NETWORK, network)) {
            return false;
        }
        network.dhcpEnabled = enabled;
        if (!ConfigHelper.writeConfig(NETWORK, network, loginHandle, 0, CONFIG_BUFFER)) {
            return false;
        }
        dhcpEnabled = enabled;
        return true;
    }

    /**
     * Gives a found camera the fixed address newIp (mask 255.255.255.0, gateway
     * prefix.gatewayOctet); lastError tells a failure.
     */
    public void setIp(String entry, String user, String password, String newIp, int gatewayOctet) {
        lastError = 0;
        DEVICE_NET_INFO_EX device = find(host(entry));
        if (device == null) {
            lastError = -1;
            return;
        }
        DEVICE_NET_INFO_EX changed = new DEVICE_NET_INFO_EX();
        changed.mac = device.mac;
        changed.port = device.port;
        changed.ip = newIp;
        changed.mask = "255.255.255.0";
        changed.gateway = newIp.substring(0, newIp.lastIndexOf('.') + 1) + gatewayOctet;
        changed.dhcpEnabled = false;
        if (INetSDK.ModifyDevice(changed, user, password, WAIT_MS)) {
            device.ip = changed.ip;
            device.mask = changed.mask;
            device.gateway = changed.gateway;
            device.dhcpEnabled = false;
        } else {
            lastError = INetSDK.GetLastError();
        }
    }

    /**
     * Activates every found camera that needs it with user admin and this password.
     */
    public void activate(String password) {
        lastError = 0;
        for (DEVICE_NET_INFO_EX device : found) {
            if (device.initialized) {
                continue;
            }
            if (INetSDK.InitDevAccount(device.mac, "admin", password, WAIT_MS)) {
                device.initialized = true;
            } else {
                lastError = INetSDK.GetLastError();
            }
        }
    }

    /**
     * The factory reset of the logged-in camera.
     */
    public boolean factoryReset() {
        if (loginHandle == 0 || !INetSDK.ResetSystem(loginHandle, WAIT_MS)) {
            lastError = INetSDK.GetLastError();
            return false;
        }
        return true;
    }

    private void logout() {
        if (loginHandle != 0) {
            player.stop();
            INetSDK.Logout(loginHandle);
            loginHandle = 0;
        }
    }

    private boolean readConfig(String command, Object config) {
        if (loginHandle == 0) {
            return false;
        }
        char[] buffer = new char[CONFIG_BUFFER];
        return INetSDK.GetNewDevConfig(loginHandle, command, 0, buffer, buffer.length, 0, WAIT_MS)
                && INetSDK.ParseData(command, buffer, config, 0);
    }

    private DEVICE_NET_INFO_EX find(String ip) {
        for (DEVICE_NET_INFO_EX device : found) {
            if (ip.equals(device.ip)) {
                return device;
            }
        }
        return null;
    }

    private static String host(String entry) {
        int space = entry.indexOf(' ');
        return space < 0 ? entry : entry.substring(0, space);
    }

    private static String codec(int compression) {
        return compression >= 0 && compression < CODECS.length ? CODECS[compression] : "";
    }
}
