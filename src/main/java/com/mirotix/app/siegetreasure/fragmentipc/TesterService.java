/*
 * Keeps the phone on a Wi-Fi network whose SSID contains the target name, and starts VCService
 * once that network is joined. onHandleIntent polls every five seconds. If the phone is already on
 * the target, it broadcasts connected; otherwise it records the current network id, registers the
 * scan receiver and starts a scan. The scan receiver enables a saved or newly added configuration
 * for the target, then the state receiver waits for CONNECTED. onDestroy clears the shared
 * isRunning flag to end the loop, unregisters receivers, stops VCService and restores the earlier
 * network.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;

import java.util.List;

import app.gallery.LocationUtils;

public class TesterService extends IntentService {
    private static String targetSsid = "IPCTEST";

    /**
     * Shared by the polling thread and onDestroy; volatile so that clearing it in onDestroy is
     * seen by the worker, which leaves its while loop at the next check.
     */
    static volatile boolean isRunning;

    /**
     * Broadcast actions and the extra key used for status updates; the connected and disconnect
     * broadcasts carry the current ssid text under extraTitle.
     */
    static String locationAction = "LOCATION_ACTION";
    static String connectingAction = "CONNECTING_ACTION";
    static String connectedAction = "CONNECTED_ACTION";
    static String disconnectAction = "DISCONNECT_ACTION";
    static String extraTitle = "Title";

    /**
     * Kept at 0 or 1 by the register and unregister helpers, so a receiver is never registered
     * twice and unregisterReceiver, which throws IllegalArgumentException for an unregistered
     * receiver, only runs on a registered one.
     */
    private int scanReceiverCount;
    private int stateReceiverCount;
    private WifiManager wifiManager;
    private WifiManager.MulticastLock multicastLock;

    /**
     * Network in use before scanning, restored in onDestroy; INVALID_NETWORK_ID means there is
     * none to restore.
     */
    private int previousNetworkId;
    private int networkId;
    private String ssid;

    public TesterService() {
        super("TesterService");
    }

    /**
     * Starts VCService only when its flag is clear, so the five-second loop calling this each
     * cycle does not queue further start requests.
     */
    private void broadcastConnected(){
        Intent connectIntent = new Intent(connectedAction);
        connectIntent.putExtra(extraTitle, this.ssid);
        sendBroadcast(connectIntent);

        if(VCService.isRunning) return;

        startService(new Intent(this, VCService.class));
    }

    private void broadcastDisconnected(){
        // ssid is overwritten with a fixed placeholder title and holds it until the next poll or
        // scan sets it again.
        this.ssid = "未连接设备";

        stopService(new Intent(this, VCService.class));

        Intent dcIntent = new Intent(disconnectAction);
        dcIntent.putExtra(extraTitle, this.ssid);
        sendBroadcast(dcIntent);
    }

    private void registerStateReceiver(){
        if(this.stateReceiverCount != 0)
            return;

        registerReceiver(this.stateChangeReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        this.stateReceiverCount++;
    }

    private void registerScanReceiver(){
        if(this.scanReceiverCount != 0)
            return;

        registerReceiver(this.scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        this.scanReceiverCount++;
    }

    private void unregisterStateReceiver(){
        if(this.stateReceiverCount == 0)
            return;

        unregisterReceiver(this.stateChangeReceiver);
        this.stateReceiverCount--;
    }

    private void unregisterScanReceiver(){
        if(this.scanReceiverCount == 0)
            return;

        unregisterReceiver(this.scanResultsReceiver);
        this.scanReceiverCount--;
    }

    private BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One-shot per scan: unregistering first lets the next loop iteration register again
            // before its own startScan.
            unregisterScanReceiver();

            boolean deviceExist = false;
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (ScanResult scanResult : scanResults) {
                // ssid is reassigned on every pass, so when nothing matches it holds the last
                // scanned name until broadcastDisconnected replaces it.
                ssid = scanResult.SSID.replace("\"", "");
                if (ssid.contains(targetSsid)) {
                    deviceExist = true;
                    break;
                }
            }

            if (deviceExist) {
                sendBroadcast(new Intent(connectingAction));

                // Registered before enableNetwork so the CONNECTED state change it triggers is not
                // missed.
                registerStateReceiver();

                boolean addNet = true;
                List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
                for(WifiConfiguration network : networks){
                    // Saved SSIDs are stored in quotes, so a substring test against the bare name
                    // still matches.
                    if(network.SSID.contains(ssid)){
                        addNet = false;
                        networkId = network.networkId;
                        // Passing true disables the other networks, which makes the phone switch
                        // to this one.
                        wifiManager.enableNetwork(networkId, true);
                        break;
                    }
                }

                if(addNet){
                    // No saved configuration matched, so a WPA-PSK configuration with CCMP ciphers
                    // and a fixed key is built; the quotes mark the SSID and key as text rather
                    // than hex.
                    WifiConfiguration newNet = new WifiConfiguration();
                    newNet.allowedAuthAlgorithms.clear();
                    newNet.allowedGroupCiphers.clear();
                    newNet.allowedKeyManagement.clear();
                    newNet.allowedPairwiseCiphers.clear();
                    newNet.allowedProtocols.clear();
                    newNet.SSID = "\"" + ssid + "\"";
                    newNet.preSharedKey = "\"" + "88888888" + "\"";
                    newNet.hiddenSSID = true;
                    newNet.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    newNet.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    newNet.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    newNet.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    newNet.status = WifiConfiguration.Status.ENABLED;

                    networkId = wifiManager.addNetwork(newNet);
                    wifiManager.enableNetwork(networkId, true);
                }
            }
            else{
                // No target in range: report disconnection, which also stops VCService.
                broadcastDisconnected();
            }
        }
    };

    private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the CONNECTED detailed state counts; intermediate states are ignored.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if(info != null) {
                if(info.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // getSSID returns the name in quotes, hence contains. After this the receiver
                    // removes itself, and later polls see the target directly.
                    if(wifiInfo.getSSID().contains(targetSsid)){
                        broadcastConnected();
                        unregisterStateReceiver();
                    }
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        // Runs only while the loop is flagged as running; clearing the flag ends the loop in
        // onHandleIntent at its next check.
        if(isRunning){
            unregisterStateReceiver();
            unregisterScanReceiver();
            isRunning = false;

            stopService(new Intent(this, VCService.class));

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on its own thread so onDestroy does not wait on WifiManager. It rejoins
                    // the network recorded before the last scan, or disables the target network
                    // when none was recorded.
                    if(previousNetworkId != WifiConfiguration.INVALID_NETWORK_ID)
                        wifiManager.enableNetwork(previousNetworkId, true);
                    else
                        wifiManager.disableNetwork(networkId);

                }
            })).start();

            multicastLock.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Each run starts with both counters at 0 and no earlier network recorded.
        isRunning = true;
        this.stateReceiverCount = 0;
        this.scanReceiverCount = 0;

        try {
            this.previousNetworkId = WifiConfiguration.INVALID_NETWORK_ID;
            this.wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            this.multicastLock = wifiManager.createMulticastLock("TesterService");
            // Lets the Wi-Fi stack pass multicast packets to the app while the loop runs.
            this.multicastLock.acquire();

            while (isRunning) {
                if(!this.wifiManager.isWifiEnabled()){
                    // Enabling Wi-Fi is asynchronous; the half-second pause gives it time before
                    // connection info is read.
                    this.wifiManager.setWifiEnabled(true);
                    Thread.sleep(500);
                }

                // Scan results are not returned while location is off, so a location broadcast is
                // sent instead of scanning.
                if(!LocationUtils.isLocationEnabled(this)){
                    sendBroadcast(new Intent(locationAction));
                }
                else{
                    WifiInfo info = this.wifiManager.getConnectionInfo();
                    // Quotes are stripped so the name matches the unquoted scan-result form.
                    this.ssid = info.getSSID().replace("\"", "");

                    if(ssid.contains(targetSsid)){
                        networkId = info.getNetworkId();
                        broadcastConnected();
                    }
                    else{
                        // getNetworkId gives -1 when not associated. Set on every non-target poll,
                        // so it holds the latest network seen.
                        this.previousNetworkId = info.getNetworkId();
                        registerScanReceiver();
                        this.wifiManager.startScan();
                    }
                }

                // An interrupt or any other exception leaves the loop through the catch without
                // clearing isRunning.
                Thread.sleep(5000);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
