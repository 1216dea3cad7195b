/*
 * Robolectric tests of the IP-camera tab's jobs on a logged-in camera, driven through IpcPeers.Tab
 * against IpcPeers cameras and web APIs on 127.0.0.1. Each peer records the requests it receives
 * and answers from a replies map the tests edit, so makeOf can switch the manufacturer a camera
 * reports and clear its request log between rounds. Every test opens the tab and its peers in
 * try-with-resources, so they close even when an assertion fails. The helpers type into the tab's
 * pages and dialogs and reset the toast log before each action, so toast() reads only that
 * action's message; assertSent checks the first recorded request of a kind.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;
import java.util.List;

import app.gallery.FileUtils;

import static com.mirotix.app.siegetreasure.fragmentipc.IpcPeers.Tab.idle;
import static com.mirotix.app.siegetreasure.fragmentipc.IpcPeers.Tab.latestDialog;
import static com.mirotix.app.siegetreasure.fragmentipc.IpcPeers.Tab.toast;
import static com.mirotix.app.siegetreasure.fragmentipc.IpcPeers.Tab.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The IP-camera tab's device jobs after login: settings, IP change, factory reset, snapshot, PTZ
 * and the camera's web page, against in-test cameras on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class IpcDeviceJobsTest {
    /**
     * Toast that follows a factory reset; reset() and both reset tests wait for it.
     */
    private static final String REBOOTING = "正在重启设备，初始化需要较长时间，请等待";

    @Test
    public void settingsPageLoadsAndAppliesNameCodecAndDhcpOfAnOnvifCamera() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", true).settings()) {
            // The camera found by the first search button is opened on its settings page with its
            // password.
            tab.openSettings(tab.search(R.id.ib_ipc_search0), "pass1234");
            assertEquals("CAM01", tab.text(R.id.etChanName));
            // This camera's codec shows at spinner position 0; change() below picks position 1,
            // which goes out as H265.
            assertEquals(0, ((Spinner) tab.view(R.id.spinnerEncType)).getSelectedItemPosition());
            assertTrue(tab.view(R.id.spinnerEncType).isEnabled());
            assertFalse(((CheckBox) tab.view(R.id.cbDhcp)).isChecked());

            change(tab, "Gate", 1, true);
            // Only the network call is waited for, and the name and codec calls are read right
            // afterwards, so they must already have been sent by then.
            waitFor("DHCP on", () -> camera.requests("SetNetworkInterfaces").size() == 1);
            assertSent(">Gate</tt:Name>", camera.requests("SetVideoSourceConfiguration"));
            assertSent(">H265</tt:Encoding>", camera.requests("SetVideoEncoderConfiguration"));
            assertSent("<tt:DHCP>true</tt:DHCP>", camera.requests("SetNetworkInterfaces"));
        }
    }

    @Test
    public void settingsOfTheOtherMakersGoToTheirOwnApis() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "dvr12345", "JIUAN", false).settings();
             IpcPeers.WebApi api = new IpcPeers.WebApi(camera)) {
            answerMakerApis(api);

            // JIUAN: name and codec in one PUT; no DHCP on this page
            tab.openSettings(tab.offer(camera), "dvr12345");
            assertEquals("CAM01", tab.text(R.id.etChanName));
            // The current H.265 shows at position 1, after H.264 in the codec options this API
            // reports.
            assertEquals(1, ((Spinner) tab.view(R.id.spinnerEncType)).getSelectedItemPosition());
            // The DHCP box is disabled on the page for this maker.
            assertFalse(tab.view(R.id.cbDhcp).isEnabled());
            change(tab, "Door", 0, false);
            waitFor("JIUAN applied", () -> "设置成功".equals(toast()));
            // Name and codec go in the same PUT, so both checks read that one request.
            assertSent("\"channelName\":\"Door\"", api.requests("PUT /netsdk/video/encode/channel/101 "));
            assertSent("\"codecType\":\"H.264\"", api.requests("PUT /netsdk/video/encode/channel/101 "));

            // ONVIF_IPNC: DHCP from Network/Interfaces, name from the OSD, codec of both streams
            makeOf(camera, "ONVIF_IPNC");
            tab.openSettings(tab.offer(camera), "dvr12345");
            // Logging in to this maker also switches the fragment's audio on.
            assertTrue("plays with sound", tab.fragment.audioEnabled);
            assertEquals("CAM02", tab.text(R.id.etChanName));
            assertTrue(((CheckBox) tab.view(R.id.cbDhcp)).isChecked());
            change(tab, "Yard", 1, false);
            // The interface PUT is waited for; the OSD and both stream PUTs are checked straight
            // after it.
            waitFor("ONVIF_IPNC applied", () -> api.requests("PUT /Network/Interfaces").size() == 1);
            assertSent("<Name>Yard</Name>", api.requests("PUT /Pictures/1/OSD"));
            assertSent("<VideoCodecType>H.265</VideoCodecType>", api.requests("PUT /Streams/1/1"));
            assertSent("<VideoCodecType>H.265</VideoCodecType>", api.requests("PUT /Streams/1/2"));
            assertSent("<Enable>false</Enable>", api.requests("PUT /Network/Interfaces"));

            // H264 DVR: /digest JSON behind the DVR's own login
            makeOf(camera, "H264");
            tab.openSettings(tab.offer(camera), "dvr12345");
            assertEquals("DVR01", tab.text(R.id.etChanName));
            assertEquals(1, ((Spinner) tab.view(R.id.spinnerEncType)).getSelectedItemPosition());
            assertTrue(((CheckBox) tab.view(R.id.cbDhcp)).isChecked());
            change(tab, "Shop", 0, false);
            waitFor("DVR applied", () -> api.requests("POST /digest/frmNetworkSettings {\"Type\":1").size() == 1);
            assertSent("\"Text\":\"Shop\"", api.requests("POST /digest/frmSingleLineOSD {\"Type\":11"));
            // The video-parameter call is sent twice; only the first is checked for encoding type
            // 0.
            assertEquals(2, api.requests("POST /digest/frmVideoIPCSetPara {\"Type\":1").size());
            assertSent("\"VideoEncType\":0", api.requests("POST /digest/frmVideoIPCSetPara {\"Type\":1"));
            assertSent("\"UseDhcp\":0", api.requests("POST /digest/frmNetworkSettings {\"Type\":1"));

            // NVSIP: over ONVIF
            makeOf(camera, "NVSIP");
            tab.openSettings(tab.offer(camera), "dvr12345");
            assertEquals("CAM01", tab.text(R.id.etChanName));
            change(tab, "Hall", 0, true);
            // This maker's settings go out as ONVIF calls to the camera itself, not to its web
            // API.
            waitFor("NVSIP applied", () -> camera.requests("SetNetworkInterfaces").size() == 1);
            assertSent(">Hall</tt:Name>", camera.requests("SetVideoSourceConfiguration"));

            makeOf(camera, "KEDACOM");
            tab.openSettings(tab.offer(camera), "dvr12345");
            // For the last maker string the page refuses detailed settings with a toast and
            // disables its apply button, while the direct IP change stays enabled.
            assertEquals("暂不支持修改详细设置", toast());
            assertFalse(tab.view(R.id.btIPCSet).isEnabled());
            assertTrue(tab.view(R.id.bt_direct_IPCSet).isEnabled());
        }
    }

    @Test
    public void onvifIpncNameGoesOutEscapedAndARefusedSettingIsReported() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "dvr12345", "ONVIF_IPNC", false).settings();
             IpcPeers.WebApi api = new IpcPeers.WebApi(camera)) {
            answerMakerApis(api);
            tab.openSettings(tab.offer(camera), "dvr12345");
            change(tab, "R&D", 0, true);
            waitFor("name sent", () -> api.requests("PUT /Pictures/1/OSD").size() == 1);
            // The ampersand in R&D is escaped for XML before it goes into the OSD body.
            assertSent("<Name>R&amp;D</Name>", api.requests("PUT /Pictures/1/OSD"));

            // With no reply left for the OSD PUT, the name change fails and the page reports it
            // with its own toast.
            api.replies.remove("PUT /Pictures/1/OSD");
            change(tab, "Gate", 0, true);
            waitFor("refusal", () -> "设置通道名称失败".equals(toast()));
        }
    }

    @Test
    public void directIpChangeChecksTheDialogAndReadressesTheLoggedInCamera() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", true).settings()) {
            tab.openSettings(tab.search(R.id.ib_ipc_search0), "pass1234");
            tab.view(R.id.bt_direct_IPCSet).performClick();
            idle();
            AlertDialog dialog = latestDialog();
            // Each pair must be refused: an octet of 256, a last octet of 255, a first octet of
            // 224, only three octets, and gateway octets of 0, 255 and empty.
            String[][] refused = {{"192.168.1.256", "1"}, {"192.168.1.255", "1"}, {"224.0.0.1", "1"}, {"192.168.1", "1"},
                    {"192.168.1.20", "0"}, {"192.168.1.20", "255"}, {"192.168.1.20", ""}};
            for (String[] input : refused) {
                setIp(dialog, input[0], input[1]);
                assertEquals(input[0] + " / " + input[1], "信息有误", toast());
                // A refused input keeps the dialog open for another try.
                assertTrue(dialog.isShowing());
            }
            // None of the refused inputs reached the camera.
            assertTrue(camera.requests.toString(), camera.requests("SetNetworkInterfaces").isEmpty());

            setIp(dialog, "192.168.1.20", "1");
            waitFor("done", () -> "设置完成".equals(toast()) && !dialog.isShowing());
            assertSent("<tds:IPv4Address>192.168.1.1</tds:IPv4Address>", camera.requests("SetNetworkDefaultGateway"));
            assertSent(
                    "<tt:Manual><tt:Address>192.168.1.20</tt:Address><tt:PrefixLength>24</tt:PrefixLength></tt:Manual><tt:DHCP>false</tt:DHCP>", camera.requests("SetNetworkInterfaces"));
            // After the change the tab forgets the logged-in device.
            assertTrue(tab.fragment.deviceInfo.isEmpty());
        }
    }

    @Test
    public void directIpChangeGoesToEachMakersSetter() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "TP-Link", false).settings();
             IpcPeers.WebApi api = new IpcPeers.WebApi(camera)) {
            answerMakerApis(api);
            String[] onvif = {"TP-Link", "Samsung Techwin", "UNIVIEW", "Tiandy Tech", "NVSIP", "Axis"};
            for (int i = 0; i < onvif.length; i++) {
                makeOf(camera, onvif[i]);
                directIp(tab, camera, "192.168.3." + (10 + i));
                String sent = camera.requests("SetNetworkInterfaces").get(0);
                assertTrue(onvif[i] + ": " + sent, sent.contains("<tt:Address>192.168.3." + (10 + i) + "</tt:Address>"));
            }
            makeOf(camera, "H264");
            directIp(tab, camera, "192.168.3.30");
            assertSent("\"DVRIP\":\"192.168.3.30\",\"DvrPort\":8000,\"DVRIPMask\":\"255.255.255.0\",\"GatewayIpAddr\":\"192.168.3.1\"", api.requests("POST /digest/frmNetworkSettings {\"Type\":1"));
            makeOf(camera, "ONVIF_IPNC");
            directIp(tab, camera, "192.168.3.31");
            assertSent("<ipAddress>192.168.3.31</ipAddress>", api.requests("PUT /Network/Interfaces"));
            // The MAC sent is the one from the camera's own interface reply.
            assertSent("<MacAddress>00:12:34:56:78:9A</MacAddress>", api.requests("PUT /Network/Interfaces"));
        }
    }

    @Test
    public void udpAddressSettersFreeTheirPortWhenTheMacHasDashes() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "KEDACOM", false).settings()) {
            // Rewrites the MAC in the camera's interface reply with dashes instead of colons.
            camera.replies.put("GetNetworkInterfaces", camera.replies.get("GetNetworkInterfaces").replace("00:12:34:56:78:9A", "00-12-34-56-78-9A"));
            directIp(tab, camera, "192.168.3.40");
            // Binding this port succeeds only if the setter has released it; otherwise the
            // constructor throws and the test fails.
            new DatagramSocket(5513).close();
            makeOf(camera, "HBGK");
            directIp(tab, camera, "192.168.3.41");
            // The same check for the second maker's port.
            new DatagramSocket(27156).close();
        }
    }

    @Test
    public void ipChangeOfACameraThatCannotBeReadEndsInFailure() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", true).settings()) {
            // batch: the camera refuses the password typed in the dialog
            AlertDialog channels = tab.search(R.id.ib_ipc_ip);
            // Picks row 1 of the channel list before opening the set-IP dialog.
            click(channels.getListView(), 1);
            channels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            AlertDialog setIp = latestDialog();
            ((TextView) setIp.findViewById(R.id.et_set_ip_password)).setText("wrong");
            ((TextView) setIp.findViewById(R.id.et_set_ip_start)).setText("192.168.5.2");
            ((TextView) setIp.findViewById(R.id.et_set_ip_gateway)).setText("1");
            // Clears older toasts, so the wait below sees only this attempt's failure toast.
            ShadowToast.reset();
            setIp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("batch refused", () -> "设置失败".equals(toast()) && !setIp.isShowing());

            // direct: the logged-in camera stops answering
            tab.openSettings(tab.search(R.id.ib_ipc_search0), "pass1234");
            tab.view(R.id.bt_direct_IPCSet).performClick();
            idle();
            AlertDialog dialog = latestDialog();
            // With its replies cleared, the camera answers none of the calls the change needs.
            camera.replies.clear();
            setIp(dialog, "192.168.1.20", "1");
            // The failure closes the dialog as well as showing the toast.
            waitFor("direct refused", () -> "设置失败".equals(toast()) && !dialog.isShowing());
        }
    }

    @Test
    public void batchIpGivesTheSelectedCamerasConsecutiveAddressesPastTheGateway() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera first = new IpcPeers.OnvifCamera("admin", "pass1234", "Samsung Techwin", true).settings();
             IpcPeers.OnvifCamera second = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", false).settings();
             IpcPeers.Dvr search = new IpcPeers.Dvr(second.port())) {
            first.host = "localhost";
            AlertDialog channels = tab.search(R.id.ib_ipc_ip);
            // The channel list shows three rows when the search finds these two cameras.
            assertEquals(3, channels.getListView().getCount());
            // Choosing row 0 gives both cameras new addresses, as the checks below show.
            click(channels.getListView(), 0);
            channels.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            AlertDialog setIp = latestDialog();
            ((TextView) setIp.findViewById(R.id.et_set_ip_password)).setText("pass1234");
            ((TextView) setIp.findViewById(R.id.et_set_ip_start)).setText("192.168.5.2");
            ((TextView) setIp.findViewById(R.id.et_set_ip_gateway)).setText("3");
            setIp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("done", () -> "设置完成".equals(toast()) && !setIp.isShowing() && !channels.isShowing());
            String a = address(first.requests("SetNetworkInterfaces"));
            String b = address(second.requests("SetNetworkInterfaces"));
            assertTrue(a + " " + b, a.equals("192.168.5.2") && b.equals("192.168.5.4") || a.equals("192.168.5.4") && b.equals("192.168.5.2"));
            assertSent("<tds:IPv4Address>192.168.5.3</tds:IPv4Address>", first.requests("SetNetworkDefaultGateway"));
        }
    }

    @Test
    public void factoryResetAsksFirstThenResetsTheCamera() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", true).settings()) {
            tab.openSettings(tab.search(R.id.ib_ipc_search0), "pass1234");
            tab.view(R.id.btSetSystemDefault).performClick();
            idle();
            AlertDialog confirm = latestDialog();
            assertEquals("是否确定恢复出厂设置", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            // Cancelling sends nothing to the camera.
            confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle();
            assertTrue(camera.requests("SetSystemFactoryDefault").isEmpty());

            tab.view(R.id.btSetSystemDefault).performClick();
            idle();
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor("reboot notice", () -> REBOOTING.equals(toast()));
            assertEquals(1, camera.requests("SetSystemFactoryDefault").size());
            // The camera is asked for a hard reset, and afterwards the tab forgets the device.
            assertSent("<tds:FactoryDefault>Hard</tds:FactoryDefault>", camera.requests("SetSystemFactoryDefault"));
            assertTrue(tab.fragment.deviceInfo.isEmpty());
        }
    }

    @Test
    public void factoryResetGoesToEachMakersApi() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", false).settings();
             IpcPeers.WebApi api = new IpcPeers.WebApi(camera)) {
            answerMakerApis(api);
            // A null path means the maker is reset through ONVIF; otherwise the named web API path
            // must receive the request.
            String[][] makers = {{"Samsung Techwin", null}, {"NVSIP", null}, {"JIUAN", "PUT /NetSDK/System/operation/default"},
                    {"ONVIF_IPNC", "PUT /System/FactoryDefaultV2"}, {"H264", "POST /digest/frmParaSysRestore"}};
            for (String[] maker : makers) {
                makeOf(camera, maker[0]);
                reset(tab, camera);
                // Exactly one reset per maker; each API path is different, so the rounds don't add
                // to one another's counts.
                assertEquals(maker[0], 1, maker[1] == null ? camera.requests("SetSystemFactoryDefault").size() : api.requests(maker[1]).size());
            }
        }
    }

    @Test
    public void snapshotSavesNothingWhileThePlayerPlaysNoStream() throws Exception {
        File dir = new File(FileUtils.VIDEO_SCREENSHOT_DIR);
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", true)) {
            tab.login(tab.search(R.id.ib_ipc_search0), "pass1234");
            waitFor("login", () -> !tab.fragment.deviceInfo.isEmpty());
            // Landscape qualifiers plus configurationChange put the player in full screen, where
            // the snapshot button appears.
            RuntimeEnvironment.setQualifiers("+land");
            tab.controller.configurationChange();
            waitFor("fullscreen", () -> tab.view(R.id.ib_ipc_main_snapshot).getVisibility() == View.VISIBLE);
            ShadowToast.reset();
            tab.view(R.id.ib_ipc_main_snapshot).performClick();
            idle();
            // the player's licence is refused, so no stream plays and nothing is taken
            assertEquals(null, toast());
            assertTrue(!dir.exists() || dir.list().length == 0);
        } finally {
            // Portrait is restored whatever the test's outcome.
            RuntimeEnvironment.setQualifiers("+port");
        }
    }

    @Test
    public void ptzArrowsMoveAndStopTheCamera() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", true).settings()) {
            tab.login(tab.search(R.id.ib_ipc_search0), "pass1234");
            waitFor("login", () -> !tab.fragment.deviceInfo.isEmpty());
            View left = tab.view(R.id.ib_ipc_control_left);
            // A press on the left arrow sends one ContinuousMove with x -0.5 and y 0 on the main
            // profile, plus one Stop covering pan-tilt only.
            left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            waitFor("move and stop", () -> camera.requests("ContinuousMove").size() == 1 && camera.requests("Stop").size() == 1);
            assertSent("<tptz:ProfileToken>main</tptz:ProfileToken>", camera.requests("ContinuousMove"));
            assertSent("<tt:PanTilt x=\"-0.5\" y=\"0\"/>", camera.requests("ContinuousMove"));
            assertSent("<tptz:PanTilt>true</tptz:PanTilt><tptz:Zoom>false</tptz:Zoom>", camera.requests("Stop"));

            left.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 10, 0));
            // Release sends a second Stop, now covering pan-tilt and zoom, and one GetStatus.
            waitFor("release", () -> camera.requests("Stop").size() == 2 && camera.requests("GetStatus").size() == 1);
            // The whole list is searched, since either Stop may be first in it.
            assertTrue(camera.requests("Stop").toString().contains("<tptz:PanTilt>true</tptz:PanTilt><tptz:Zoom>true</tptz:Zoom>"));
        }
    }

    @Test
    public void webButtonOpensTheSelectedCamerasPage() throws Exception {
        try (IpcPeers.Tab tab = new IpcPeers.Tab().connect();
             IpcPeers.OnvifCamera camera = new IpcPeers.OnvifCamera("admin", "pass1234", "onvif", true)) {
            AlertDialog channels = tab.search(R.id.ib_ipc_ip);
            // With no row selected, the web button leaves the dialog open and starts nothing.
            channels.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            assertTrue(channels.isShowing());
            click(channels.getListView(), 1);
            channels.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            assertFalse(channels.isShowing());
            Intent intent = shadowOf(tab.activity).getNextStartedActivity();
            // The page opens at the selected camera's address.
            assertEquals("http://127.0.0.1", intent.getStringExtra("url"));
            assertEquals(WebSetIPActivity.class.getName(),
                    RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            WebSetIPActivity page = Robolectric.buildActivity(WebSetIPActivity.class, intent).setup().get();
            // The WebView is the first child of the activity's content view.
            WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("http://127.0.0.1", shadowOf(web).getLastLoadedUrl());
        }
    }

    /**
     * The replies of the makers' own APIs: JIUAN (H.265, CAM01), ONVIF_IPNC (DHCP on, H.264,
     * CAM02) and the H264 DVR (DHCP on, H.265, DVR01), and their setters and resets.
     */
    private static void answerMakerApis(IpcPeers.WebApi api) {
        // The order of the codec options fixes the spinner positions: H.264 at 0 and H.265 at 1.
        api.replies.put("GET /netsdk/video/encode/channel/101/properties", "{\"codecType\":{\"opt\":[\"H.264\",\"H.265\"]}}");
        api.replies.put("GET /netsdk/video/encode/channel/101", "{\"id\":101,\"channelName\":\"CAM01\",\"codecType\":\"H.265\",\"resolution\":\"1920x1080\"}");
        api.replies.put("PUT /netsdk/video/encode/channel/101", "{}");
        api.replies.put("GET /Network/Interfaces", "<InterfaceList><Interface><IPAddress><IPAdaptive>close</IPAdaptive>"
                + "<DHCP><Enable>true</Enable></DHCP><DNS><Enable>false</Enable></DNS></IPAddress></Interface></InterfaceList>");
        api.replies.put("GET /Streams/1/CapabilityV2", "<Capability><Codec>H.264</Codec><Codec>H.265</Codec></Capability>");
        api.replies.put("GET /Streams/1/1", "<StreamConfig><VideoCodecType>H.264</VideoCodecType></StreamConfig>");
        api.replies.put("GET /Streams/1/2", "<StreamConfig><VideoCodecType>H.264</VideoCodecType></StreamConfig>");
        api.replies.put("GET /Pictures/1/OSD", "<OSD><DisplayName><Name>CAM02</Name></DisplayName><DisplayTime><Name>t</Name></DisplayTime></OSD>");
        // All four PUT paths answer with status code 0.
        for (String path : new String[]{"/Streams/1/1", "/Streams/1/2", "/Pictures/1/OSD", "/Network/Interfaces"}) {
            api.replies.put("PUT " + path, "<ResponseStatus><statusCode>0</statusCode></ResponseStatus>");
        }
        api.replies.put("POST /digest/frmNetworkSettings", "{\"Result\":\"Ok\",\"Data\":{\"NetInterface\":5,\"UseDhcp\":1}}");
        api.replies.put("POST /digest/frmVideoCompressAbility", "{\"Result\":\"Ok\",\"Data\":{\"EncType\":[\"H264\",\"H265\"]}}");
        api.replies.put("POST /digest/frmVideoIPCSetPara", "{\"Result\":\"Ok\",\"Data\":{\"Bit\":0,\"VideoEncType\":4,\"Resolution\":0}}");
        api.replies.put("POST /digest/frmSingleLineOSD", "{\"Result\":\"Ok\",\"Data\":{\"Enable\":1,\"Text\":\"DVR01\",\"PosX\":0}}");
        api.replies.put("PUT /NetSDK/System/operation/default", "{}");
        api.replies.put("PUT /System/FactoryDefaultV2", "<ResponseStatus><statusCode>0</statusCode></ResponseStatus>");
        api.replies.put("POST /digest/frmParaSysRestore", "{\"Result\":\"Ok\"}");
    }

    /**
     * The camera reports this maker from now on (GetDeviceInformation).
     */
    private static void makeOf(IpcPeers.OnvifCamera camera, String maker) {
        String info = camera.replies.get("GetDeviceInformation");
        // [^<]* takes the old name up to the next tag, so any maker string is replaced, for
        // example onvif with H264.
        camera.replies.put("GetDeviceInformation", info.replaceAll("<tds:Manufacturer>[^<]*<", "<tds:Manufacturer>" + maker + "<"));
        // Clearing the log makes later request checks see only this maker's traffic.
        camera.requests.clear();
    }

    /**
     * Types the settings on the page and applies them.
     */
    private static void change(IpcPeers.Tab tab, String name, int codec, boolean dhcp) {
        // Reset first, so toast() afterwards reads only what this apply shows.
        ShadowToast.reset();
        ((TextView) tab.view(R.id.etChanName)).setText(name);
        ((Spinner) tab.view(R.id.spinnerEncType)).setSelection(codec);
        ((CheckBox) tab.view(R.id.cbDhcp)).setChecked(dhcp);
        // The idle runs the work the click posted.
        tab.view(R.id.btIPCSet).performClick();
        idle();
    }

    /**
     * Types the address and the gateway's last octet into the direct IP dialog, clears older
     * toasts and presses OK.
     */
    private static void setIp(AlertDialog dialog, String ip, String gateway) {
        ((TextView) dialog.findViewById(R.id.et_direct_set_ip_start)).setText(ip);
        ((TextView) dialog.findViewById(R.id.et_direct_set_ip_gateway)).setText(gateway);
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Logs in to the camera, opens its settings page and changes its address there.
     */
    private static void directIp(IpcPeers.Tab tab, IpcPeers.OnvifCamera camera, String ip) throws Exception {
        // Offers this camera to the tab and logs in with its own password.
        tab.openSettings(tab.offer(camera), camera.password);
        tab.view(R.id.bt_direct_IPCSet).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        setIp(dialog, ip, "1");
        // The address also serves as the label of the wait.
        waitFor(ip, () -> "设置完成".equals(toast()) && !dialog.isShowing());
    }

    /**
     * Opens the camera's settings page, confirms a factory reset and waits for the reboot toast.
     */
    private static void reset(IpcPeers.Tab tab, IpcPeers.OnvifCamera camera) throws Exception {
        tab.openSettings(tab.offer(camera), camera.password);
        tab.view(R.id.btSetSystemDefault).performClick();
        idle();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("reset", () -> REBOOTING.equals(toast()));
        // Clears the reboot toast, so the next round's wait can't pass on the old one.
        ShadowToast.reset();
    }

    /**
     * Fails with nothing sent when the list is empty; otherwise only the first request is
     * searched, and the failure message shows it.
     */
    private static void assertSent(String expected, List<String> requests) {
        assertFalse("nothing sent", requests.isEmpty());
        assertTrue(requests.get(0), requests.get(0).contains(expected));
    }

    private static void click(ListView list, int position) {
        // The row view passed to the click is built fresh with a null convert view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Returns the manual address of the one SetNetworkInterfaces request received; fails unless
     * exactly one arrived.
     */
    private static String address(List<String> requests) {
        assertEquals(requests.toString(), 1, requests.size());
        String request = requests.get(0);
        return request.substring(request.indexOf("<tt:Address>") + 12, request.indexOf("</tt:Address>"));
    }
}
