/*
 * Gives each selected channel's device a fixed address on a worker thread, counting up from
 * startIp and passing lastOctet as the gateway's last octet. The channel's list entry picks the
 * path. Entries naming Dahua, HIKVISION or TOPSEE go to the fragment's camera objects. Any other
 * entry is looked up through deviceSearcher (or ONVIF when that yields nothing) and routed on its
 * reported Manufacturer. The run writes selectedDevice and deviceInfo on the shared
 * IpcPreviewFragment as it goes, then signals the fragment's handler and shows one result toast.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.util.Log;

class SetIpRunnable implements Runnable {
    /**
     * The click listener that started this run; its outer.fragment is the IpcPreviewFragment whose
     * fields the loop reads and writes.
     */
    final SetIpClickListener outer;
    final String startIp;
    /**
     * Both the gateway's last octet handed to every setIp call and the last octet that is never
     * given out as a device address.
     */
    final int lastOctet;

    SetIpRunnable(SetIpClickListener setIpClickListener, String startIp, int lastOctet) {
        outer=setIpClickListener;
        this.startIp = startIp;
        this.lastOctet = lastOctet;
    }

    public void run() {
        // startIp needs four numeric dot-separated parts; otherwise parseInt or the array index
        // throws here, before any device is touched and before the closing handler messages.
        String[] ipNumbers = startIp.split("\\.");
        int[]
                currentIpNumber =
                {Integer.parseInt(ipNumbers[0]), Integer.parseInt(ipNumbers[1]),
                        Integer.parseInt(ipNumbers[2]), Integer.parseInt(ipNumbers[3])};
        IpcPreviewFragment outer = this.outer.outer.fragment;
        String currentIP;
        boolean failed = false;
        // The channel index only advances when an address was assigned; the gateway's address is skipped
        for (int i = 0; i < outer.selectedChannels.size(); ) {
            if (currentIpNumber[3] == lastOctet) {
            }
            else {
                // Written to the fragment rather than a local, so the fragment sees which device
                // is being configured.
                outer.selectedDevice = outer.deviceNames.get(outer.selectedChannels.get(i));
                currentIP = currentIpNumber[0] + "." + currentIpNumber[1] + "." + currentIpNumber[2] + "." + currentIpNumber[3];
                // The entry text is tested in this order, so the first name it contains picks the
                // branch; only the catch-all branch below can set failed.
                if (outer.selectedDevice.contains("Dahua")) {
                    outer.dahuaCamera.setIp(outer.selectedDevice, outer.username, outer.password, currentIP, lastOctet);
                }else if (outer.selectedDevice.contains("HIKVISION")) {
                    outer.hikvisionCamera.setIp(outer.selectedDevice, outer.password, currentIP, lastOctet );
                }else if (outer.selectedDevice.contains("TOPSEE")) {
                    try {
                        outer.deviceInfo=outer. deviceSearcher.getDeviceInfo(outer.selectedDevice, outer.username, outer.password);
                        String manufacturer = outer.deviceInfo.get("Manufacturer");
                        Log.e(IpcPreviewFragment.logTag, "manufacturer:" + manufacturer);
                        String deviceIp = outer.deviceInfo.get("IPAddr");
                        String mac = outer.deviceInfo.get("MAC");
                        String model = outer.deviceInfo.get("Model");
                        if(model!=null && model.contains("HB")){
                            Log.e(IpcPreviewFragment.logTag, "是汉邦");
                            DeviceNetworkSender.getInstance().sendLanConfig(deviceIp, deviceIp, lastOctet, mac);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sent even when the info lookup above threw, since that catch only prints the
                    // error.
                    outer.topseeCamera.sendIpConfigBroadcast(outer.selectedDevice, currentIP, lastOctet);
                }
                else{


                    try {  outer.deviceInfo=outer. deviceSearcher.getDeviceInfo(outer.selectedDevice, outer.username, outer.password);
                        // An empty map from deviceSearcher means it did not know the device; the
                        // ONVIF basic connect is the second try.
                        if (outer. deviceInfo.isEmpty()) {
                            outer.deviceInfo = OnvifDeviceClient.getInstance().connectDeviceBasic(outer.selectedDevice, outer.username, outer.password);
                        }

                        String manufacturer = outer.deviceInfo.get("Manufacturer");
                        Log.e(outer.logTag, "manufacturer:" + manufacturer);
                        String deviceIp =  outer.deviceInfo.get("IPAddr");
                        Log.e(outer.logTag, "currentIP是多少"+deviceIp );

                        String mac = outer.deviceInfo.get("MAC");
                        // A missing Manufacturer sends nothing and is not counted as a failure.
                        if (manufacturer != null) {
                            switch (manufacturer) {
                                case "KEDACOM":
                                    UdpBroadcaster.getInstance().sendSetIpBroadcast(currentIP,  lastOctet, mac);
                                    break;
                                case "HBGK":
                                    // Without a MAC this camera is skipped silently.
                                    if (mac != null) {
                                        DeviceNetworkSender.getInstance().sendUdpConfig(mac, currentIP, lastOctet,outer.username, outer.password);
                                    }
                                    break;
                                case "NVSIP":
                                    NvsDeviceClient.getInstance().sendNetworkConfig(outer.username, outer.password,deviceIp,  currentIP, lastOctet);
                                    // Pauses this worker thread 200 ms between the two NVS sends;
                                    // an interrupt here ends in the catch and marks the run
                                    // failed.
                                    Thread.sleep(200);
                                    NvsDeviceClient.getInstance().sendSocketConfig(deviceIp,  currentIP, lastOctet,outer.username, outer.password);
                                    break;
                                case "H264":
                                    // The DVR client is tried first; only when it returns false is
                                    // the same address sent through DeviceDiscovery.
                                    if (!  DvrConfigClient.getInstance().setNetworkAddress(deviceIp, currentIP,lastOctet, outer.username, outer.password)) {
                                        DeviceDiscovery.getInstance().sendDeviceConfig(currentIP,lastOctet,mac,outer.username, outer.password);
                                    }
                                    break;
                                case "UNIVIEW":
                                    UniviewCamera.getInstance().setIp(deviceIp,  currentIP,lastOctet, outer.username, outer.password);
                                    break;
                                case "TP-Link":
                                    TpLinkCamera.getInstance().setIp( deviceIp,currentIP,lastOctet);
                                    break;
                                case "Tiandy Tech":
                                    //天地伟业
                                    TiandyCamera.getInstance().setIp(currentIP,lastOctet,mac);
                                    break;
                                case "ONVIF_IPNC":
                                    if (!IpncConfigurator.getInstance().configureNetwork(deviceIp,currentIP,lastOctet,mac)){
                                        IpncConfigurator.getInstance().sendNetworkPacket(deviceIp,currentIP,lastOctet,mac);
                                    }

                                    break;
                                case "onvif":
                                    outer.onvifDevice.setIp(deviceIp, currentIP, lastOctet);
                                    break;
                                case "Samsung Techwin":
                                    OnvifDeviceClient.getInstance().setIp(currentIP,  lastOctet);
                                    break;

                                default:
                                    // Return values in the other branches are ignored, so only an
                                    // exception makes a device count as failed.
                                    if (!  outer.deviceSearcher.setIpAddress( currentIP,  lastOctet)){
                                        OnvifDeviceClient.getInstance().setIp(currentIP,  lastOctet);
                                    }
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }


                // i moves on whether or not the device took the address, so each channel gets one
                // try and its own address.
                i++;
            }
            currentIpNumber[3]++;
            if (currentIpNumber[3] > 254) {
                currentIpNumber[3] = 2;
                currentIpNumber[2]++;
                if (currentIpNumber[2] > 255) {
                    currentIpNumber[2] = 0;
                    currentIpNumber[1]++;
                    if (currentIpNumber[1] > 255) {
                        currentIpNumber[1] = 0;
                        currentIpNumber[0]++;
                        if (currentIpNumber[0] > 255) {
                            currentIpNumber[0] = 1;
                        }
                    }
                }
            }
        }
        // Reached once the loop has stepped past the last selected channel.
        outer.uiHandler.sendEmptyMessage(-2);
        outer.uiHandler.sendEmptyMessage(26);
        outer.uiHandler.sendEmptyMessage(-25);
        // dahuaCamera.lastError is reset by each Dahua setIp call, so it reflects only the last
        // Dahua device tried and takes priority over the failed flag.
        if (outer.dahuaCamera.lastError != 0) {
            outer.showToast(ErrorMessages.getDahuaErrorMessage(outer.dahuaCamera.lastError));
        }else if (failed) {
            outer.showToast("设置失败");
        }else{
            outer.showToast("设置完成");
        }

    }
}
