/*
 * Keeps one shared controller for network cameras: it finds devices on the local network with
 * SADP, activates them or changes their addresses, logs in with HCNetSDK, streams live video into
 * a SurfaceView through the PlayM4 Player, and reads or writes device settings. discoverDevices
 * fills the parallel deviceNames and deviceList lists on a background thread, and login then picks
 * a device by its display string. A successful login sets m_iLogID and m_iStartChan, which
 * preview, capture and every config call use, so login must come first. Video goes from
 * startRealPlay through an SDK callback into processRealData, which opens a decoder port on the
 * system header and feeds every later packet to it.
 */
package com.mirotix.app.siegetreasure.fragmentipc.camera;

import android.annotation.SuppressLint;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.SurfaceView;
import android.view.View;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.INT_PTR;
import com.hikvision.netsdk.NET_DVR_COMPRESSIONCFG_V30;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;
import com.hikvision.netsdk.NET_DVR_JPEGPARA;
import com.hikvision.netsdk.NET_DVR_NETCFG_V30;
import com.hikvision.netsdk.NET_DVR_PICCFG_V30;
import com.hikvision.netsdk.NET_DVR_PREVIEWINFO;
import com.hikvision.netsdk.RealPlayCallBack;
import com.hikvision.sadp.DeviceFindCallBack;
import com.hikvision.sadp.SADP_DEVICE_INFO;
import com.hikvision.sadp.SADP_DEV_NET_PARAM;
import com.hikvision.sadp.Sadp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.MediaPlayer.PlayM4.Player;
import org.xmlpull.v1.XmlPullParser;

/**
 * One instance per process holds the SDK session, the discovery results and the playback handles,
 * so every caller shares the last login and the current preview.
 */
public class HikDeviceManager {
    /**
     * Created lazily by getInstance; the suppression is needed because the static instance keeps a
     * reference to a SurfaceView.
     */
    @SuppressLint("StaticFieldLeak")
    private static HikDeviceManager instance = null;
    private SurfaceView mSurface;
    /**
     * Set only when login fails, from NET_DVR_GetLastError; a later successful login does not
     * clear it.
     */
    public int lastError = 0;
    /**
     * Holds activated devices in discovery order, with index i paired with deviceNames index i.
     */
    private List<Map<String, String>> deviceList;
    /**
     * Holds devices the search reported as awaiting activation, keyed by serial number, MAC and
     * ports; activateDevices walks it.
     */
    private List<Map<String, String>> inactiveDevices;
    private List<String> deviceNames;
    /**
     * True while a SADP search started by discoverDevices is running, so each new search can stop
     * the previous one first.
     */
    private boolean m_bSADPStart = false;
    /**
     * The device map chosen by the most recent login call, which is also what login returns.
     */
    private Map<String, String> checkedMap;
    /**
     * Decoder port from the Player, or -1 when none is open; processRealData claims it on the
     * system header and stopPlay frees it.
     */
    private int m_iPort = -1;
    public int m_iLogID;
    /**
     * Preview handle from NET_DVR_RealPlay_V40, or -1 when no preview runs; stopRealPlay resets it
     * only after the SDK confirms the stop.
     */
    private int m_lRealHandle = -1;
    /**
     * Set to 0 or 1 by loadCompressionConfig from the network stream's encoder name.
     */
    public int h265Enabled;
    /**
     * Set by loadAbilityXml from the device's encode ability XML.
     */
    public boolean supportsH265;
    public boolean dhcpEnabled;
    /**
     * First channel number reported at login; preview and every Get/SetDVRConfig call use it as
     * the channel.
     */
    private int m_iStartChan;
    /**
     * Channel count reported at login; captureJpeg passes it in the capture call's channel
     * position.
     */
    private static int m_iChanNum = 0;
    /**
     * Last stream type given to startRealPlay (0 main, 1 sub), kept so restartPlay can resume the
     * same stream.
     */
    private int streamType;
    /**
     * The sub values come from the network stream settings and the main values from the normal
     * high record settings, all filled by loadCompressionConfig.
     */
    public String subVideoType;
    public String mainVideoType;
    public String subVideoSize;
    public String mainVideoSize;
    /**
     * Decoded from the picture config by loadChannelName and replaced by setChannelName only after
     * the device accepts the new name.
     */
    public String channelName;

    // 按 byVideoEncType 下标取编码名称
    private String[] encodeTypeNames = {"H264", "H264", "MPEG4", "", "", "", "", "M-JPEG", "MPEG2", "SAVC", "H265"};
    // 按 byResolution 下标取分辨率
    private String[] resolutionNames = {"528x384", "352x288", "176x144", "704x576", "704x288", "", "320x240", "160x120", "", "", "", "", "384x288", "576x576", "", "", "640x480", "1600x1200", "800x600", "1280x720", "1280x960", "1600x900", "1360x1024", "1536x1536", "1920x1920", "", "", "1920x1080", "2560x1920", "1600x304", "2048x1536", "2448x2048", "2448x1200", "2448x800", "1024x768", "1280x1024", "960x576", "1920x1080", "1440x900", "1920x1080", "1920x540", "960x540", "2336x1744", "1920x1456", "2592x2048", "3296x2472", "1376x768", "1366x768", "1360x768", "1680x1050", "720x720", "1280x1280", "2048x768", "2048x2048", "2560x2048", "3072x2048", "2304x1296", "1280x800", "1600x600", "1600x900", "2752x2208", "384x288", "4000x3000", "4096x2160", "3840x2160", "4000x2250", "3072x1728", "2592x1944", "2464x1520", "1280x1920", "2560x1440", "1024x1024", "160x128", "324x240", "324x256", "336x256", "640x512", "2720x2048", "384x256", "384x216", "320x256", "320x180", "320x192", "512x384", "325x256", "256x192", "640x360", "1776x1340", "1936x1092", "2080x784", "2144x604", "1920x1200", "4064x3040", "3040x3040", "3072x2304", "3072x1152", "2560x2560", "2688x1536", "2688x1520", "3072x3072", "3392x2008", "4000x3080", "960x720", "1024x1536", "704x1056", "352x528", "2048x1530", "2560x1600", "2800x2100", "4088x4088", "4000x3072", "960x1080", "640x720", "640x960", "320x480", "3840x2400", "3840x1680", "2560x1120", "704x320", "1200x1920", "480x768", "768x480", "320x512", "512x320", "4096x1800", "1280x560", "2400x3840", "480x272", "512x272", "2592x2592", "1792x2880", "1600x2560", "2720x1192", "1920x1536", "2560x1944", "", "", "4096x1200", "3840x1080", "2720x800", "512x232", "704x200", "512x152", "2048x896", "2048x600", "1280x376", "", "", "", "", "8208x3072", "4096x1536", "6912x2800", "3456x1400", "", "", "", "", "", ""};

    /**
     * Runs only on the first getInstance call, so SDK setup happens once per process.
     */
    private HikDeviceManager(SurfaceView surfaceView) {
        mSurface = surfaceView;
        deviceList = new ArrayList();
        inactiveDevices = new ArrayList();
        deviceNames = new ArrayList();

        // The SDK must be initialised before any login or config call; the receive timeout is 3000
        // ms.
        HCNetSDK.getInstance().NET_DVR_Init();
        HCNetSDK.getInstance().NET_DVR_SetRecvTimeOut(3000);
    }

    /**
     * The first call builds the manager and initialises the SDK; later calls ignore nothing but
     * replace the surface.
     */
    public static HikDeviceManager getInstance(SurfaceView surfaceView) {
        if (instance == null) {
            instance = new HikDeviceManager(surfaceView);
        } else {
            // A recreated screen brings a new view; preview goes to the current one.
            instance.mSurface = surfaceView;
        }
        return instance;
    }

    /**
     * Handles each packet from the preview callback. A system header opens the stream: it takes a
     * port, sets the open mode, opens the stream with the header bytes, turns on hardware
     * decoding, plays on the surface holder and then starts sound. Any other packet goes to
     * inputData. Each failure except sound restarts the preview with the same stream type.
     */
    private void processRealData(int dataType, byte[] pFrameBuffer, int nSize,
                                 int streamMode) {
        // A second header while a port is already held is ignored, so a running decoder is not
        // reopened.
        if (HCNetSDK.NET_DVR_SYSHEAD == dataType) {
// 如果已经设置了流播放
            if (m_iPort >= 0) {
                return;
            }
// 获取一个播放端口
            m_iPort = Player.getInstance().getPort();
            if (m_iPort == -1) {
                String strTemp = "getPort is failed with: "
                        + Player.getInstance().getLastError(m_iPort);
                Log.e("HIKVISION", strTemp);
                restartPlay();
                return;
            }
            if (nSize <= 0) {
                return;
            }
            if (!Player.getInstance().setStreamOpenMode(m_iPort, streamMode)) {
                Log.e("HIKVISION", "setStreamOpenMode failed");
                restartPlay();
                return;
            }
            if (!Player.getInstance().openStream(m_iPort, pFrameBuffer, nSize,
                    0x400000)) {
                Log.e("HIKVISION", "openStream failed");
                restartPlay();
                return;
            }
// 硬解码显示
            Player.getInstance().setHardDecode(m_iPort, 1);
            if (!Player.getInstance().play(m_iPort, mSurface.getHolder())) {
                Log.e("HIKVISION", "play failed");
                restartPlay();
                return;
            }
            // A sound failure is only logged, so video keeps playing without audio.
            if (!Player.getInstance().playSound(m_iPort)) {
                Log.e("HIKVISION",
                        "playSound failed with error code:"
                                + Player.getInstance().getLastError(m_iPort));
            }
        } else {
            // Each non-header packet goes to the current port; a rejected packet restarts the
            // whole preview rather than dropping that packet.
            if (!Player.getInstance().inputData(m_iPort, pFrameBuffer, nSize)) {
                Log.e("HIKVISION", "inputData failed with: "
                        + Player.getInstance().getLastError(m_iPort));
                restartPlay();
            }
        }
    }

    /**
     * Stops the preview, then starts it again with the saved streamType; the boolean from
     * startRealPlay is not used here.
     */
    private void restartPlay() {
        stopRealPlay();
        startRealPlay(streamType);
        Log.e("HIKVISION", "rePlay use");
    }

    /**
     * Needs a logged-in session. It saves the stream type for restarts, stops any running preview
     * first so only one handle is live, then asks the SDK for a preview on the start channel. A
     * negative handle means failure and returns false; decoded video then arrives through the
     * callback from getRealPlayerCbf.
     */
    private boolean startRealPlay(int streamType) {
        this.streamType = streamType;
// 若已经开始播放，先停止再开始
        if (m_lRealHandle >= 0) {
            stopRealPlay();
        }

        RealPlayCallBack fRealDataCallBack = getRealPlayerCbf();
        if (fRealDataCallBack == null) {
            Log.e("HIKVISION", "fRealDataCallBack object is failed!");
            return false;
        }

        NET_DVR_PREVIEWINFO previewinfo = new NET_DVR_PREVIEWINFO();
        previewinfo.lChannel = m_iStartChan;
        previewinfo.dwStreamType = streamType;
        previewinfo.bBlocked = 1;
        m_lRealHandle = HCNetSDK.getInstance().NET_DVR_RealPlay_V40(m_iLogID,
                previewinfo, fRealDataCallBack);
        if (m_lRealHandle < 0) {
            Log.e("HIKVISION", "NET_DVR_RealPlay is failed!Err:"
                    + HCNetSDK.getInstance().NET_DVR_GetLastError());
            return false;
        }
        return true;
    }

    /**
     * Does nothing without a handle. If the SDK stop fails, the handle and decoder are left as
     * they are, so a later call can retry; otherwise the handle is cleared before the decoder is
     * torn down.
     */
    public void stopRealPlay() {
        if (m_lRealHandle < 0) {
            return;
        }
// 停止预览
        if (!HCNetSDK.getInstance().NET_DVR_StopRealPlay(m_lRealHandle)) {
            Log.e("HIKVISION", "StopRealPlay is failed!Err:"
                    + HCNetSDK.getInstance().NET_DVR_GetLastError());
            return;
        }

        m_lRealHandle = -1;
        stopPlay();
    }

    /**
     * Tears down in the order stop sound, stop decoding, disable hardware decoding, close the
     * stream, free the port. Any failed step logs and returns early, leaving m_iPort set, so
     * processRealData keeps ignoring new headers until the port is freed. Only a full teardown
     * hides the surface.
     */
    private void stopPlay() {
// 停止声音播放
        Player.getInstance().stopSound();
// 停止解码
        if (!Player.getInstance().stop(m_iPort)) {
            Log.e("HIKVISION", "stop is failed!");
            return;
        }
        Player.getInstance().setHardDecode(m_iPort, 0);
// 关闭流
        if (!Player.getInstance().closeStream(m_iPort)) {
            Log.e("HIKVISION", "closeStream is failed!");
            return;
        }
// 释放播放端口
        if (!Player.getInstance().freePort(m_iPort)) {
            Log.e("HIKVISION", "freePort is failed!" + m_iPort);
            return;
        }
        m_iPort = -1;
        mSurface.setVisibility(View.INVISIBLE);
    }

    /**
     * Always passes 0 as streamMode, which processRealData hands to setStreamOpenMode.
     */
    private RealPlayCallBack getRealPlayerCbf() {
        // Each call builds a new callback that forwards the data type, buffer and size to
        // processRealData and ignores the handle argument.
        return new RealPlayCallBack() {
            @Override
            public void fRealDataCallBack(int iRealHandle, int iDataType,
                                          byte[] pDataBuffer, int iDataSize) {
                processRealData(iDataType, pDataBuffer, iDataSize, 0);
            }
        };
    }

    /**
     * Returns the live list itself, which the discovery thread keeps appending to.
     */
    public List<String> getDeviceNames() {
        return deviceNames;
    }

    /**
     * Finds brief in deviceNames and uses that index in deviceList; an unknown brief gives -1, and
     * get then throws IndexOutOfBoundsException. The command port is parsed from its decimal
     * string, so "8000" becomes 8000. A failed login stores the SDK error in lastError and throws
     * a plain Exception. On success it keeps the start channel and channel count, loads the
     * compression settings and returns the chosen map.
     */
    public Map<String, String> login(String brief, String name, String password) throws Exception {
        int position = deviceNames.indexOf(brief);
        checkedMap = deviceList.get(position);
        // get IP address of device
        String ip = checkedMap.get("IPAddr");
        // get command server port
        String comPort = checkedMap.get("CommandPort");

        NET_DVR_DEVICEINFO_V30 m_oNetDvrDeviceInfoV30;
        m_oNetDvrDeviceInfoV30 = new NET_DVR_DEVICEINFO_V30();
        m_iLogID = HCNetSDK.getInstance().NET_DVR_Login_V30(ip, Integer.parseInt(comPort),
                name, password, m_oNetDvrDeviceInfoV30);
        if (m_iLogID < 0) {
            lastError = HCNetSDK.getInstance().NET_DVR_GetLastError();
            throw new Exception();
        }

        // These byte fields from the device info become the channel values that all later calls
        // depend on.
        m_iStartChan = m_oNetDvrDeviceInfoV30.byStartChan;

        m_iChanNum = m_oNetDvrDeviceInfoV30.byChanNum;
        loadCompressionConfig();
        return checkedMap;
    }

    /**
     * Works only on devices the search found awaiting activation. Each device is tried once; when
     * SADP_ActivateDevice returns 1, DHCP is turned on, keeping the discovered command and HTTP
     * ports. The result of the modify call is not checked.
     */
    public void activateDevices(String password) {
        // Indexes instead of iterating, and rereads size each pass, because the discovery thread
        // may still be adding devices.
        int i = 0;
        // 激活失败的设备跳过，继续下一台
        while (i < inactiveDevices.size()) {
            Map<String, String> deviceMessage = inactiveDevices.get(i);
            String serialnumber = deviceMessage.get("SerialNumber");
            int iret = Sadp.getInstance().SADP_ActivateDevice(serialnumber, password);
            if (iret == 1) {
                SADP_DEV_NET_PARAM devNetParam = new SADP_DEV_NET_PARAM();
                // Both ports were stored as decimal strings during discovery; parsing them back
                // keeps the device's ports unchanged while DHCP is switched on.
                devNetParam.wPort = Integer.parseInt(deviceMessage.get("CommandPort"));
                devNetParam.wHttpPort = Integer.parseInt(deviceMessage.get("httpPort"));
                devNetParam.byDhcpEnabled = 1;

                Sadp.getInstance().SADP_ModifyDeviceNetParam(deviceMessage.get("MAC"), password, devNetParam);
            }
            i++;
        }
    }

    /**
     * Gives the device chosen by brief a static IPv4 setup: newIp as address, the discovered mask,
     * a gateway built from newIp, IPv6 "::" and the discovered ports, with DHCP off. Each string
     * is copied as platform-charset bytes into a fixed SDK array, so a string longer than that
     * array throws ArrayIndexOutOfBoundsException. An unknown brief throws
     * IndexOutOfBoundsException, as in login.
     */
    public void setIp(String brief, String password, String newIp, int gatewayOctet) {
        Log.e("HIKVISION", "brief: " + brief + "," + "password: ******" + "," + "ip: " + newIp + "," + "gatewayOctet: " + gatewayOctet);
        Map<String, String> mapDeviceMessage = deviceList.get(deviceNames.indexOf(brief));
        Log.e("HIKVISION", "device: " + mapDeviceMessage.toString());
        SADP_DEV_NET_PARAM devNetParam = new SADP_DEV_NET_PARAM();
        String text = newIp;
        byte[] bytes = text.getBytes();
        System.arraycopy(bytes, 0, devNetParam.szIPv4Address, 0, bytes.length);
        text = mapDeviceMessage.get("Mask");
        bytes = text.getBytes();
        System.arraycopy(bytes, 0, devNetParam.szIPv4SubnetMask, 0, bytes.length);
        // 网关取 IP 的前三段加上 gatewayOctet
        text = newIp.substring(0, newIp.lastIndexOf(".") + 1) + gatewayOctet;
        bytes = text.getBytes();
        System.arraycopy(bytes, 0, devNetParam.szIPv4Gateway, 0, bytes.length);

        // IPv6 address and gateway are set to "::"
        text = "::";
        bytes = text.getBytes();
        System.arraycopy(bytes, 0, devNetParam.szIPv6Address, 0, bytes.length);
        System.arraycopy(bytes, 0, devNetParam.szIPv6Gateway, 0, bytes.length);

        devNetParam.wPort = Integer.parseInt(mapDeviceMessage.get("CommandPort"));
        devNetParam.wHttpPort = Integer.parseInt(mapDeviceMessage.get("httpPort"));
        // 0 means a static address, the opposite of the value activateDevices writes.
        devNetParam.byDhcpEnabled = 0;
        int iRet = Sadp.getInstance().SADP_ModifyDeviceNetParam(mapDeviceMessage.get("MAC"),
                password, devNetParam);
        Log.e("HIKVISION", "setIP: " + iRet);
        Message msg = new Message();
        msg.what = 1;
        // Both handled cases append SADP_GetLastError to the text; any other return value leaves
        // msg.obj unset.
        switch (iRet) {
            case 0:// Change parameters failed
                msg.obj = "修改失败  errorcode:" + Sadp.getInstance().SADP_GetLastError() + "\n";
                Log.e("HIKVISION", "setIP: " + msg.obj);
                break;
            case 1:// Change parameters success
                msg.obj = "修改成功" + Sadp.getInstance().SADP_GetLastError() + "\n";
                Log.e("HIKVISION", "setIP: " + msg.obj);
                break;
            default:
                break;
        }
    }

    /**
     * Clears all three lists on the calling thread and returns at once. A background thread then
     * restarts the SADP search about once a second for 6000 ms, about six rounds, each with a
     * fresh callback. Callers read the lists afterwards; entries keep arriving while the thread
     * runs.
     */
    public void discoverDevices() {
        deviceNames.clear();
        deviceList.clear();
        inactiveDevices.clear();

        new Thread(new Runnable() {
            @Override
            public void run() {
                long runTime = System.currentTimeMillis();
                while (System.currentTimeMillis() - runTime < 6000) {

                    // Stopping before each restart means only one search runs at a time.
                    if (m_bSADPStart) {
                        Sadp.getInstance().SADP_Stop();
                        m_bSADPStart = false;
                    }
                    m_bSADPStart = Sadp.getInstance().SADP_Start_V30(
                            new DeviceFindCallBack() {

                                @Override
                                public void fDeviceFindCallBack(SADP_DEVICE_INFO sadp_device_info) {

                                    // 判断SADP消息类型 激活状态标志
                                    boolean listed = false;
                                    // -------------------未激活-------------------
                                    if (sadp_device_info.byActivated == (byte) 1) {
// 判断重复
                                        for (Map<String, String> m : inactiveDevices) {
// 获得所有Value值
                                            Collection<String> c = m.values();
// 判断值中是否含有sadp_device_info.szSerialNO
                                            listed = c.contains(new String(sadp_device_info.szSerialNO).trim());
                                            if (listed) {
// 有重复值不执行
                                                return;
                                            }
                                        }
// 不重复赋值
                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("SerialNumber", new String(sadp_device_info.szSerialNO).trim());
                                        map.put("MAC", new String(sadp_device_info.szMAC).trim());
// 端口
                                        map.put("CommandPort", String.valueOf(sadp_device_info.dwPort));
                                        map.put("httpPort", String.valueOf(sadp_device_info.wHttpPort));
                                        inactiveDevices.add(map);
                                    }
// -------------------已经激活-------------------
                                    else {
// 判断重复
                                        for (Map<String, String> m : deviceList) {
                                            Collection<String> c = m.values();
                                            listed = c.contains(new String(sadp_device_info.szMAC).trim());
                                            if (listed) {
                                                return;
                                            }
                                        }
                                        Map<String, String> map = new HashMap<String, String>();
// 设备描述
                                        map.put("Model", new String(sadp_device_info.szDevDesc).trim());
// 序列号
                                        map.put("SerialNumber", new String(sadp_device_info.szSerialNO).trim());
// 命令端口
                                        map.put("CommandPort", String.valueOf(sadp_device_info.dwPort));
// Mac地址
                                        map.put("MAC", new String(sadp_device_info.szMAC).trim());
// IP地址
                                        String brief = new String(sadp_device_info.szIPv4Address).trim();
                                        // deviceNames and deviceList are appended in the same
                                        // callback, so position i in the name list stays the map
                                        // at position i. login and setIp look devices up by this
                                        // "IP  HIKVISION" string.
                                        deviceNames.add(brief + "  " + "HIKVISION");
                                        map.put("IPAddr", brief);
// IPv4子网掩码
                                        map.put("Mask", new String(sadp_device_info.szIPv4SubnetMask).trim());
// IPv4网关
                                        map.put("Gateway", new String(sadp_device_info.szIPv4Gateway).trim());
// 版本号
                                        map.put("FirmwareVersion", new String(sadp_device_info.szDeviceSoftwareVersion).trim());
// 编码版本
                                        map.put("HardwareVersion", new String(sadp_device_info.szDSPVersion).trim());
// 是否启用DHCP
                                        map.put("bDhcp", String.valueOf(sadp_device_info.byDhcpEnabled));
                                        // Keeps both the raw byte and a label: 0 gives "OFF" and
                                        // any other value gives "ON".
                                        map.put("DHCP",sadp_device_info.byDhcpEnabled == 0 ? "OFF":"ON");
// http端口
                                        map.put("httpPort", String.valueOf(sadp_device_info.wHttpPort));
                                        deviceList.add(map);
                                    }
                                }
                            });
                    try {
                        // The one-second pause spaces out the search restarts inside the 6000 ms
                        // window.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the live list, which discovery may still be filling.
     */
    public List<Map<String, String>> getInactiveDevices() {
        return inactiveDevices;
    }

    /**
     * Stream type 0 asks for the main stream in the preview request.
     */
    public boolean startMainStreamPlay() {
        return startRealPlay(0);
    }

    /**
     * Stream type 1 asks for the sub stream.
     */
    public boolean startSubStreamPlay() {
        return startRealPlay(1);
    }

    /**
     * Type 0 writes encoder index 1 and any other value writes 10. In encodeTypeNames these are
     * "H264" and "H265". Both the network and the normal high record settings change. subVideoType is
     * not reloaded here.
     */
    public boolean setVideoType(int type) {
        NET_DVR_COMPRESSIONCFG_V30 mCompress = new NET_DVR_COMPRESSIONCFG_V30();
        // The current config is read first so only the encoder fields change; a failed read
        // returns false without writing anything.
        if (HCNetSDK.getInstance().NET_DVR_GetDVRConfig(m_iLogID, HCNetSDK.NET_DVR_GET_COMPRESSCFG_V30, m_iStartChan, mCompress)) {
            if (type == 0) {
                mCompress.struNetPara.byVideoEncType = 1;
                mCompress.struNormHighRecordPara.byVideoEncType = 1;
            } else {
                mCompress.struNetPara.byVideoEncType = 10;
                mCompress.struNormHighRecordPara.byVideoEncType = 10;
            }

            if (!HCNetSDK.getInstance().NET_DVR_SetDVRConfig(m_iLogID, HCNetSDK.NET_DVR_SET_COMPRESSCFG_V30, m_iStartChan, mCompress)) {
                Log.e("HIKVISION", "NET_DVR_SET_COMPRESSCFG_V30 Err:"
                        + HCNetSDK.getInstance().NET_DVR_GetLastError());
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Requests a JPEG with picture size code 2 and quality code 2 into a 1 MiB (1,048,576-byte)
     * buffer, then writes it to captureFile. The returned value comes from the SDK capture result;
     * a file write error is printed and does not change it.
     */
    public boolean captureJpeg(File captureFile) {
        NET_DVR_JPEGPARA param = new NET_DVR_JPEGPARA();
        INT_PTR intP = new INT_PTR();
        System.out.println("返回长度：" + intP + "====" + m_iChanNum);
        byte[] result_buffer = new byte[1024 * 1024];

        param.wPicSize = 2;
        param.wPicQuality = 2;

        boolean iRet = HCNetSDK.getInstance().NET_DVR_CaptureJPEGPicture_NEW(m_iLogID, m_iChanNum, param, result_buffer, 1024 * 1024, intP);
        if (!HCNetSDK.getInstance().NET_DVR_CaptureJPEGPicture_NEW(m_iLogID, m_iChanNum, param, result_buffer, 1024 * 1024, intP)) {
            Log.e("HIKVISION", "getJPEG failed with error code:"
                    + Player.getInstance().getLastError(m_iPort));
            return false;
        }
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(captureFile));
            // The SDK reports the image length in intP.iValue, so only that prefix of the buffer
            // is written.
            outputStream.write(result_buffer, 0, intP.iValue);
            outputStream.flush();
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            // Closing in finally releases the file even when the write throws.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return iRet;
    }

    /**
     * The SDK's boolean result is only logged; the method returns false only when the call throws.
     */
    public boolean restoreConfig() {
        try {
            Log.e("HIKVISION", "是否执行" + HCNetSDK.getInstance().NET_DVR_RestoreConfig(m_iLogID));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads the network config, sets the DHCP flag and writes it back. The device is rebooted only
     * when DHCP is being turned on and the write succeeded. A failed read returns false without
     * writing.
     */
    public boolean setDhcp(boolean enable) {
        boolean isRet = false;

        NET_DVR_NETCFG_V30 ipConfig = new NET_DVR_NETCFG_V30();
        if (HCNetSDK.getInstance().NET_DVR_GetDVRConfig(m_iLogID, HCNetSDK.NET_DVR_GET_NETCFG_V30, m_iStartChan, ipConfig)) {
            ipConfig.byUseDhcp = (byte) (enable ? 1 : 0);


            isRet = HCNetSDK.getInstance().NET_DVR_SetDVRConfig(m_iLogID, HCNetSDK.NET_DVR_SET_NETCFG_V30, m_iStartChan, ipConfig);
            if (isRet) {
                if (enable) {
                    HCNetSDK.getInstance().NET_DVR_RebootDVR(m_iLogID);
                }
            }
        }
        return isRet;
    }

    /**
     * Refreshes dhcpEnabled, supportsH265 and channelName in turn; each step that fails leaves its
     * field at its old value and does not stop the others.
     */
    public void loadDeviceInfo() {
        loadDhcpConfig();

        loadAbilityXml();


        loadChannelName();
    }

    /**
     * The channel name bytes are decoded as GBK and trimmed of padding; a failed config read
     * leaves channelName unchanged.
     */
    private void loadChannelName() {
        NET_DVR_PICCFG_V30 picConfig = getPicConfig();

        if (picConfig!=null) {
            try {
                channelName = new String(picConfig.sChanName, "GBK").trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a 32-byte buffer, copies the name's GBK bytes in and cuts anything past 32 bytes, so
     * a 40-byte name keeps only its first 32 bytes and can split a two-byte character. The rest of
     * the picture config is written back as read. channelName changes only when the device accepts
     * the write.
     */
    public boolean setChannelName(String channelName) {
        boolean isOk = false;

        NET_DVR_PICCFG_V30 picConfig = getPicConfig();

        if (picConfig!=null) {


            byte[] sChanName = new byte[32];

            byte[] nameBytes = new byte[0];
            try {
                nameBytes = channelName.getBytes("GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            System.arraycopy(nameBytes, 0, sChanName, 0, nameBytes.length>32?32:nameBytes.length);

            picConfig.sChanName = sChanName;


            isOk = HCNetSDK.getInstance().NET_DVR_SetDVRConfig(m_iLogID, HCNetSDK.NET_DVR_SET_PICCFG_V30, m_iStartChan, picConfig);
            if (isOk) {
                this.channelName = channelName;
            }
        }

        return isOk;
    }

    /**
     * Returns null when the read fails; both callers check for null before using the result.
     */
    private NET_DVR_PICCFG_V30 getPicConfig() {
        NET_DVR_PICCFG_V30 picConfig = new NET_DVR_PICCFG_V30();

        if (!HCNetSDK.getInstance().NET_DVR_GetDVRConfig(m_iLogID, HCNetSDK.NET_DVR_GET_PICCFG_V30, m_iStartChan, picConfig)) {
            return null;
        }

        return picConfig;
    }

    /**
     * dhcpEnabled becomes true only for byUseDhcp 1 and is left unchanged when the read fails.
     */
    private void loadDhcpConfig() {
        NET_DVR_NETCFG_V30 ip = new NET_DVR_NETCFG_V30();

        if (HCNetSDK.getInstance().NET_DVR_GetDVRConfig(
                m_iLogID,
                HCNetSDK.NET_DVR_GET_NETCFG_V30,
                m_iStartChan,
                ip)) {
            dhcpEnabled = ip.byUseDhcp == 1;
        }
    }

    /**
     * The device's byte codes index the name tables directly. A byte above 127 reads as negative
     * in Java, and a code past the table end throws. Either exception is caught and printed,
     * leaving later fields unassigned. h265Enabled follows the network (sub) stream only.
     */
    private void loadCompressionConfig() {
        NET_DVR_COMPRESSIONCFG_V30 compressionConfig = new NET_DVR_COMPRESSIONCFG_V30();
        // Each stored code indexes its table directly: byVideoEncType 10 gives "H265", 1 gives
        // "H264", and byResolution 27 gives "1920x1080". Codes that map to "" leave an empty name.
        if (HCNetSDK.getInstance().NET_DVR_GetDVRConfig(m_iLogID, HCNetSDK.NET_DVR_GET_COMPRESSCFG_V30, m_iStartChan, compressionConfig)) {
            try {
                // 码流类型

                subVideoType = encodeTypeNames[compressionConfig.struNetPara.byVideoEncType];
                mainVideoType = encodeTypeNames[compressionConfig.struNormHighRecordPara.byVideoEncType];

                subVideoSize = resolutionNames[compressionConfig.struNetPara.byResolution];
                mainVideoSize = resolutionNames[compressionConfig.struNormHighRecordPara.byResolution];
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flag is reset on every successful read, then set from subVideoType; if a lookup
            // threw, subVideoType can still hold a value from an earlier call.
            h265Enabled = 0;

            if (subVideoType != null && subVideoType.contains("H265")) {
                h265Enabled = 1;
            }
        }
    }

    /**
     * Asks the device for its encode ability XML into a 64 KiB buffer and scans its Range tags for
     * encoder codes 1 and 10. A failed request is logged and leaves supportsH265 as it was. A
     * parse error is printed and keeps whatever value was set before it.
     */
    private void loadAbilityXml() {
        // 设备能力集
        byte[] result_buffer = new byte[65536];
        INT_PTR intP = new INT_PTR();
        byte[] inbuffer = new byte[8192];
        if (!HCNetSDK.getInstance().NET_DVR_GetXMLAbility(m_iLogID, HCNetSDK.DEVICE_ENCODE_ALL_ABILITY_V20, inbuffer, 0xE3, result_buffer, 65536, intP)) {
            Log.e("HIKVISION", "DEVICE_ENCODE_ALL_ABILITY_V20 faild! err: "
                    + HCNetSDK.getInstance().NET_DVR_GetLastError());
        } else {
            // trim() drops the unused NUL bytes after the XML, so the parser sees only the
            // document.
            String capabilityxml = new String(result_buffer).trim();
            // 找到同时含有 1 和 10 的 Range 节点后不再检查
            int supportFlag = 0;
            try {
				/* XmlPullParser对象 */
                XmlPullParser parser = Xml.newPullParser();
				/* 设置解析的xml */
                ByteArrayInputStream b = new ByteArrayInputStream(capabilityxml.getBytes());
                parser.setInput(b, "UTF-8");
				/* 获得事件类型 */
                int eventType = parser.getEventType();
				/* 文档没有到结尾 */
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && supportFlag == 0 && "Range".equals(parser.getName())) {
                        String range = parser.nextText();
                        // The contains() checks match substrings. "1,10" gives true, and so does
                        // "10" alone, because it contains "1". Until a match is found, each later
                        // Range tag overwrites supportsH265.
                        supportsH265 = range.contains("1") && range.contains("10");
                        if (range.contains("1") && range.contains("10")) {
                            supportsH265 = true;
                            supportFlag = 1;
                        }
                    }
// 下一个标签进行解析
                    eventType = parser.next();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
