package com.mirotix.app.siegetreasure.fragmentipc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.mirotix.app.siegetreasure.fragmentipc.IpcPeers.Tab.idle;
import static com.mirotix.app.siegetreasure.fragmentipc.IpcPeers.Tab.latestDialog;
import static com.mirotix.app.siegetreasure.fragmentipc.IpcPeers.Tab.toast;
import static com.mirotix.app.siegetreasure.fragmentipc.IpcPeers.Tab.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IpcPreviewFragmentTest {

    @Test
    public void testerLinkShowsItsReadings() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect()) {
            waitFor("readings", () -> "12.1 V".equals(tab.text(R.id.tv_current_v)));
            assertEquals("0.35 A", tab.text(R.id.tv_tester_i));
            assertEquals("IPCTEST_1", tab.text(R.id.toolbar));
        }
    }

    @Test
    public void testerReadingsGoOnAfterADatagramWithoutVoltage() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect()) {
            tab.tester.close();
            Thread.sleep(400);
            try (DatagramSocket socket = new DatagramSocket()) {
                for (String reading : new String[]{"{\"Current\":\"0.20\"}", "{\"Voltage\":\"11.8\",\"Current\":\"0.40\"}"}) {
                    byte[] data = reading.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 61234));
                }
            }
            waitFor("later reading", () -> "11.8 V".equals(tab.text(R.id.tv_current_v)));
            assertEquals("0.40 A", tab.text(R.id.tv_tester_i));
        }
    }

    @Test
    public void searchListsTheCameraAnsweringTheProbe() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", true)) {
            assertEquals(list("127.0.0.1 ONVIF"), items(tab.search(R.id.ib_ipc_search0)));
        }
    }

    @Test
    public void searchListsTheDvrAnsweringTheUdpSearchAndLogsInOnItsPort() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera dvr = new IpcPeers.OnvifCamera("admin", "dvr12345", "H264", false);
             IpcPeers.Dvr search = new IpcPeers.Dvr(dvr.port())) {
            AlertDialog list = tab.search(R.id.ib_ipc_search0);
            assertEquals(list("127.0.0.1 ONVIF"), items(list));
            tab.login(list, "dvr12345");
            waitFor("info page", () -> tab.text(R.id.tv_model).equals("型号：IPC-T100"));
        }
    }

    @Test
    public void loginShowsTheDeviceInfoOrTheErrorAndKeepsTheLastThreePasswords() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ipc_password", Context.MODE_PRIVATE);
        prefs.edit().putString("pd0", "old1").putString("pd1", "old2").apply();
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", true)) {
            AlertDialog list = tab.search(R.id.ib_ipc_search0);
            ListAdapter offered = ((AutoCompleteTextView) tab.openLogin(list).findViewById(R.id.actv_password)).getAdapter();
            assertEquals(2, offered.getCount());
            assertEquals("old1", offered.getItem(0));
            AlertDialog login = tab.login(list, "wrong");
            waitFor("refusal", () -> "用户名或密码错误".equals(toast()));
            assertTrue(login.isShowing());

            tab.login(list, "pass1234");
            waitFor("info page", () -> !login.isShowing() && tab.text(R.id.tv_model).equals("型号：IPC-T100"));
            assertEquals("IP地址：127.0.0.1", tab.text(R.id.tv_ipaddress));
            assertEquals("子网掩码：255.255.255.0", tab.text(R.id.tv_mask));
            assertEquals("MAC：00:12:34:56:78:9A", tab.text(R.id.tv_mac));
            assertEquals("DHCP：OFF", tab.text(R.id.tv_dhcp));
            assertEquals("固件版本：V5.4.1", tab.text(R.id.tv_firmware));
            assertEquals("序列号：SN20240001", tab.text(R.id.tv_sn));
            assertEquals("pass1234", prefs.getString("pd0", null));
            assertEquals("old1", prefs.getString("pd1", null));
            assertEquals("old2", prefs.getString("pd2", null));
        }
    }

    @Test
    public void previewHandsTheSubStreamToThePlayerAndEndsAtItsRefusedLicence() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", true)) {
            ShadowLog.clear();
            tab.login(tab.search(R.id.ib_ipc_search0), "pass1234");
            waitFor("sub stream", () -> played().equals(list("rtsp://admin:pass1234@127.0.0.1:554/sub")));
            idle();
            // no stream plays, so 全屏 asks for no landscape
            tab.view(R.id.ib_ipc_fullscreen).performClick();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, tab.activity.getRequestedOrientation());
        }
    }

    @Test
    public void fullscreenShowsTheMainStreamOverTheWholeScreenAndBackTwiceLeavesIt() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", true)) {
            ShadowLog.clear();
            tab.login(tab.search(R.id.ib_ipc_search0), "pass1234");
            waitFor("sub stream", () -> played().size() == 1);
            // the screen turns to landscape, as 全屏 asks once a stream plays
            RuntimeEnvironment.setQualifiers("+land");
            tab.controller.configurationChange();
            waitFor("main stream", () -> played().size() == 2);
            assertEquals("rtsp://admin:pass1234@127.0.0.1:554/main", played().get(1));
            assertEquals(View.GONE, tab.activity.findViewById(R.id.tabs_main).getVisibility());
            int[] controls = {R.id.ib_ipc_control_top, R.id.ib_ipc_control_bottom, R.id.ib_ipc_control_left,
                    R.id.ib_ipc_control_right, R.id.ib_ipc_main_snapshot, R.id.ib_ipc_fullscreen_exit};
            List<Rect> shown = new ArrayList<>();
            for (int id : controls) {
                Rect rect = new Rect();
                assertTrue("on screen: " + id, tab.view(id).getGlobalVisibleRect(rect) && rect.width() == tab.view(id).getWidth());
                for (Rect other : shown) {
                    assertFalse("covered: " + id, Rect.intersects(rect, other));
                }
                shown.add(rect);
            }

            tab.activity.onBackPressed();
            idle();
            assertEquals("再按一次退出全屏", toast());
            tab.activity.onBackPressed();
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, tab.activity.getRequestedOrientation());
            RuntimeEnvironment.setQualifiers("+port");
            tab.controller.configurationChange();
            assertEquals(View.VISIBLE, tab.activity.findViewById(R.id.tabs_main).getVisibility());
            waitFor("sub stream again", () -> played().size() == 3);
            assertEquals("rtsp://admin:pass1234@127.0.0.1:554/sub", played().get(2));
        } finally {
            RuntimeEnvironment.setQualifiers("+port");
        }
    }

    @Test
    public void vendorSdkStandInsEndInTheMessagesOfTheirBranches() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect()) {
            tab.view(R.id.ib_ipc_hikvision).performClick();
            waitFor("activation check", () -> "未检测到设备".equals(toast()));
            tab.view(R.id.ib_ipc_search0).performClick();
            waitFor("empty search", () -> "未搜索到设备".equals(toast()));
        }
    }

    @Test
    public void vendorAppButtonsOpenTheAppOrSayItIsMissing() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab()) {
            tab.view(R.id.btn_open_app_hkn).performClick();
            IpcPeers.Tab.idle();
            assertEquals("易调试未安装", toast());

            ComponentName lechange = new ComponentName("com.mm.android.lc", "com.mm.android.lc.Main");
            ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            packages.addActivityIfNotPresent(lechange);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(lechange, launcher);
            tab.view(R.id.btn_open_app_dahua).performClick();
            Intent started = shadowOf(tab.activity).getNextStartedActivity();
            assertNotNull(started);
            assertEquals(lechange, started.getComponent());
        }
    }

    @Test
    public void batchIpDialogRefusesBadAddressesAndGatewayOctets() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab()) {
            tab.fragment.deviceNames.add("127.0.0.1 ONVIF");
            tab.fragment.uiHandler.sendEmptyMessage(25);
            IpcPeers.Tab.idle();
            AlertDialog channels = latestDialog();
            ListView items = channels.getListView();
            items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
            channels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            IpcPeers.Tab.idle();
            AlertDialog setIp = latestDialog();
            String[][] refused = {{"192.168.1.256", "1"}, {"192.168.1.0", "1"}, {"192.168.1", "1"},
                    {"0.168.1.10", "1"}, {"192.168.1.10", "0"}, {"192.168.1.10", "255"}, {"192.168.1.10", ""}};
            for (String[] input : refused) {
                ((TextView) setIp.findViewById(R.id.et_set_ip_start)).setText(input[0]);
                ((TextView) setIp.findViewById(R.id.et_set_ip_gateway)).setText(input[1]);
                ShadowToast.reset();
                setIp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                IpcPeers.Tab.idle();
                assertEquals(input[0] + " / " + input[1], "信息有误", toast());
            }
            assertFalse(tab.fragment.isInvalidIp("192.168.1.10"));
        }
    }

    @Test
    public void activationDialogEnforcesThePasswordRule() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab()) {
            tab.fragment.uiHandler.sendEmptyMessage(16);
            IpcPeers.Tab.idle();
            AlertDialog activate = latestDialog();
            String[][] cases = {{"abc123", "abc123", "密码格式错误"}, {"abcdefghij", "abcdefghij", "密码格式错误"},
                    {"12345678", "12345678", "密码格式错误"}, {"abcd1234abcd12345", "abcd1234abcd12345", "密码格式错误"},
                    {"abcd1234", "abcd1235", "两次密码不一致"}};
            for (String[] input : cases) {
                ((TextView) activate.findViewById(R.id.et_password)).setText(input[0]);
                ((TextView) activate.findViewById(R.id.et_password_again)).setText(input[1]);
                activate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                IpcPeers.Tab.idle();
                assertTrue(input[0] + ": " + toast(), toast().startsWith(input[2]));
                assertTrue(activate.isShowing());
            }
            ((TextView) activate.findViewById(R.id.et_password)).setText("abcd1234");
            ((TextView) activate.findViewById(R.id.et_password_again)).setText("abcd1234");
            activate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            IpcPeers.Tab.idle();
            assertFalse(activate.isShowing());
            // Dahua and Hikvision activation run through their stand-ins, which hold no device
            waitFor("activation ends", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("正在激活，请等待...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        }
    }

    @Test
    public void activationOfACameraThatRefusesItEnds() throws Exception {
        List<Map<String, String>> waiting = null;
        try (IpcPeers.Tab tab = new IpcPeers.Tab()) {
            // as a SADP search lists a camera waiting for activation; the stand-in refuses it
            waiting = tab.fragment.hikvisionCamera.getInactiveDevices();
            Map<String, String> camera = new HashMap<>();
            camera.put("SerialNumber", "DS-2CD1001");
            camera.put("MAC", "00-12-34-56-78-9a");
            camera.put("CommandPort", "8000");
            camera.put("httpPort", "80");
            waiting.add(camera);
            tab.fragment.uiHandler.sendEmptyMessage(16);
            idle();
            AlertDialog activate = latestDialog();
            ((TextView) activate.findViewById(R.id.et_password)).setText("abcd1234");
            ((TextView) activate.findViewById(R.id.et_password_again)).setText("abcd1234");
            activate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("activation ends", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            if (waiting != null) {
                waiting.clear();
            }
        }
    }

    private static List<String> played() {
        List<String> urls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(IpcPreviewFragment.logTag)) {
            if (item.msg.startsWith("写入的url为：")) {
                urls.add(item.msg.substring("写入的url为：".length()));
            }
        }
        return urls;
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    private static List<String> list(String... items) {
        List<String> list = new ArrayList<>();
        for (String item : items) {
            list.add(item);
        }
        return list;
    }
}
