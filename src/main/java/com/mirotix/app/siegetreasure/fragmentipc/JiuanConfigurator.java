/*
 * Reads and changes a camera's video encoding over HTTP GET and PUT, always with a fixed Basic
 * authorization header. connectDevice stores the device address and calls loadCameraInfo, which
 * fetches the encode properties and settings of channel 101 to fill supportsH265, codecType,
 * codecIndex and channelName. updateEncodeConfig PUTs a new encode setting to that stored address,
 * so connectDevice must run first. resetToDefault uses its own address argument instead. sendPut
 * and httpGet both collect response bytes through readBody.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

// 摄像头配置管理器
public class JiuanConfigurator {
    private static JiuanConfigurator instance;

    private String deviceIp;
    /**
     * Set true only when the properties response contains both "H.264" and "H.265".
     */
    public boolean supportsH265;
    public int codecIndex; //0是H264，1是H265
    private String codecType; //H265 H264
    public String channelName;//通道名称

    private JiuanConfigurator() {
    }

    public static JiuanConfigurator getInstance() {
        if (instance == null) {
            instance = new JiuanConfigurator();
        }
        return instance;
    }

    // 发送PUT请求
    private String sendPut(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Authorization", "Basic YWRtaW46");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.connect();

            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes());
            os.flush();
            os.close();

            // getInputStream throws for an HTTP error status, so only a successful response
            // reaches readBody.
            InputStream is = conn.getInputStream();
            String result = readBody(is, conn.getContentLength());
            is.close();

            return result;
        } finally {
            // Also on a timeout or an error status, which throw above.
            conn.disconnect();
        }
    }

    // 读取响应内容
    private static String readBody(InputStream is, int length) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((length < 0 || out.size() < length)
                && (n = is.read(chunk, 0, length < 0 ? chunk.length : Math.min(chunk.length, length - out.size()))) != -1) {
            out.write(chunk, 0, n);
        }
        return new String(out.toByteArray());
    }

    // 加载摄像头信息
    private boolean loadCameraInfo() {
        try {
            String url;
            String result;
            Log.e("JIUAN", deviceIp);

            url = "http://" + deviceIp + "/netsdk/video/encode/channel/101/properties";
            result = httpGet(url);
            supportsH265 = result.contains("H.264") && result.contains("H.265");
            Log.e("JIUAN", "是否支持H265和H264的修改" + supportsH265);

            url = "http://" + deviceIp + "/netsdk/video/encode/channel/101";
            result = httpGet(url);
            // Drops the last "}" and everything after it; a reply with no "}" throws here, and the
            // method returns false.
            result = result.substring(0, result.lastIndexOf("}"));

            HashMap<String, String> params = new HashMap<>();
            // The +12 skips the nine letters of codecType plus the three characters `":"`, so
            // `"codecType":"H.265"` yields the five characters "H.265"; any value other than
            // exactly "H.264" sets codecIndex to 1.
            int codecTypeStart = result.indexOf("codecType") + 12;
            codecType = result.substring(codecTypeStart, codecTypeStart + 5);
            Log.e("JIUAN", "mainEnc的值" + codecType);
            codecIndex = codecType.equals("H.264") ? 0 : 1;

            // A flat parse: quotes are stripped, fields are split on commas and each field on
            // colons. So `"channelName":"cam1"` gives key channelName with value cam1, and a value
            // that contains a colon keeps only the text before that colon. channelName ends up
            // null when the key is absent, yet the method still returns true.
            String[] lines = result.replaceAll("\"", "").split(",");
            for (String line : lines) {
                String[] pair = line.split(":");
                if (pair.length > 1) {
                    params.put(pair[0], pair[1].replaceAll("\"", ""));
                }
            }
            channelName = params.get("channelName");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 连接设备
    public boolean connectDevice(String ip) {
        try {
            // Stored before loading, so updateEncodeConfig later uses this address even if loading
            // fails.
            deviceIp = ip;
            return loadCameraInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 更新编码配置
    public boolean updateEncodeConfig(String channelName, int codecIndex) {
        // Names longer than 12 characters are cut, e.g. "FrontGateCamera1" becomes "FrontGateCam";
        // this parameter and codecIndex shadow the fields, which are left unchanged.
        if (channelName.length() > 12) {
            channelName = channelName.substring(0, 12);
        }

        String codec = codecIndex == 0 ? "H.264" : "H.265";
        String url = "http://" + deviceIp + "/netsdk/video/encode/channel/101";
        // Along with the name and codec, every call also resets the fixed profile, resolution, bit
        // rate and frame rate below; any codecIndex other than 0 means H.265.
        String body = "{\"thanks\":\"...............\","
                + "\"channelName\":\"set_channelName\","
                + "\"h264Profile\":\"high\","
                + "\"resolution\":\"1920x1080\","
                + "\"bitRateControlType\":\"VBR\","
                + "\"constantBitRate\":2048,"
                + "\"frameRate\":25,"
                + "\"codecType\":\"set_codecType\"}";
        // The name goes in literally, as a JSON string with its quotes and backslashes escaped.
        body = body.replace("\"set_channelName\"", JSONObject.quote(channelName));
        body = body.replaceAll("set_codecType", codec);

        try {
            // The response is discarded; true only means the PUT completed without an exception or
            // an error status.
            sendPut(url, body);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 发送HTTP GET请求
    String httpGet(String url) throws IOException {
        // Uses the same header and 4000 ms timeouts as sendPut; failures are thrown to the caller,
        // and loadCameraInfo turns them into false.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Basic YWRtaW46");
        conn.setDoInput(true);
        conn.setConnectTimeout(4000);
        conn.setReadTimeout(4000);
        conn.connect();

        InputStream is = conn.getInputStream();
        String result = readBody(is, conn.getContentLength());
        is.close();
        conn.disconnect();

        return result;
    }

    // 重置设备为默认设置
    boolean resetToDefault(String ip) {
        try {
            String url = "http://" + ip + "/NetSDK/System/operation/default";
            // Sends an empty body, to the ip argument rather than the address stored by
            // connectDevice.
            String result = sendPut(url, "");
            Log.e("JIUAN", "设置IP的返回" + result);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
