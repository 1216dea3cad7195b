/*
 * Previews and configures IP cameras found on the local network, and shows the readings from a
 * tester service it starts and listens to. Broadcasts from that service decide whether the tester
 * is connected. The search, IP, restore and detect buttons stay inert until it is. A search merges
 * results from several vendor managers and a shared device registry into deviceNames. Choosing a
 * device and logging in fills deviceInfo, which then drives preview, snapshots, pan/tilt and the
 * settings page. Network work runs on a cached thread pool and reports back only through
 * uiHandler's integer message codes, so views are changed on the main thread. The selected
 * device's name tags and the Manufacturer entry in deviceInfo pick the vendor branch each
 * operation takes.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.gallery.FileUtils;
import app.gallery.WifiChecker;

import com.mirotix.app.siegetreasure.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.easydarwin.video.EasyPlayerClient;

public class IpcPreviewFragment extends Fragment
        implements View.OnClickListener, View.OnTouchListener, MediaScannerConnection.MediaScannerConnectionClient {

    static String logTag = "FragmentIPC";

    // 20: 通用播放器, 21: 大华, 22: 海康
    int mode;
    /**
     * Read as the audio flag each time playStream starts the EasyPlayerClient for a main or sub
     * stream.
     */
    boolean audioEnabled;

    /**
     * Vendor managers fetched as singletons in initDevices. The first two are handed their own
     * SurfaceView there, so their start calls render into that view rather than into
     * texturePlayer.
     */
    com.mirotix.app.siegetreasure.fragmentipc.player.DahuaCamera dahuaCamera;
    com.mirotix.app.siegetreasure.fragmentipc.camera.HikDeviceManager hikvisionCamera;
    com.mirotix.app.siegetreasure.fragmentipc.t.IpcDeviceManager topseeCamera;
    /**
     * Shared registry that collects search results, supplies per-device info maps and carries the
     * pan/tilt commands sent from onTouch.
     */
    DeviceRegistry deviceSearcher;
    OnvifDevice onvifDevice;

    /**
     * Cached pool created in initDevices. Searches, IP changes, settings loads and writes, resets,
     * activation and pan/tilt commands all run on it and report back through uiHandler.
     */
    ExecutorService executor;

    /**
     * Row indices checked in the channel dialog. That dialog inserts its select-all row at index 0
     * of deviceNames, so these indices address deviceNames directly and never contain 0.
     */
    List<Integer> selectedChannels;

    private Toolbar toolbar;
    /**
     * Container whose size message -10 sets to a 16:9 portrait box and message 10 sets to
     * full-screen landscape.
     */
    private FrameLayout playerFrame = null;
    /**
     * Three render targets, of which only one is made visible per mode: the texture used by the
     * EasyPlayerClient, and the two surfaces given to the vendor managers.
     */
    private TextureView texturePlayer;
    private SurfaceView dahuaPlayer;
    private FrameLayout loadingFrame;
    private SurfaceView hikvisionPlayer;
    private EasyPlayerClient player;

    private ViewPager pager;
    /**
     * Holds exactly two pages built in onCreateView: index 0 is the info page and index 1 the
     * settings page. onPageSelected relies on this order.
     */
    private ArrayList<View> pageViews;

    private ImageButton controlLeftButton;
    private ImageButton controlTopButton;
    private ImageButton controlRightButton;
    private ImageButton controlBottomButton;
    private ImageButton snapshotButton;
    private ImageButton fullscreenButton;
    private ImageButton fullscreenExitButton;
    private ImageButton hikvisionButton;
    private ImageButton ipButton;
    private ImageButton searchButton;
    private TextView tvCurrentV;
    private TextView tvTesterI;
    private TextView tvMainResolution;
    private ProgressBar progressBar;

    private CheckBox privateProtoBox;
    private CheckBox dhcpBox;
    private Spinner encodingSpinner;
    private EditText channelNameEdit;
    private Button applyButton;
    private Button restoreButton;
    private Button directApplyButton;
    private Switch fullSearchSwitch;

    private TextView tvDhcp;
    private TextView tvIpAddress;
    private TextView tvMask;
    private TextView tvGateway;
    private TextView tvMac;
    private TextView tvSn;
    private TextView tvFirmware;
    private TextView tvHardware;
    private TextView tvModel;
    private TextView tvInfoIpAddress;
    private TextView tvResolution;
    private TextView tvEncode;

    private ImageButton hikvisionAppButton;
    private ImageButton dahuaAppButton;
    private ImageButton univiewAppButton;
    private ImageButton tiandyAppButton;
    private ImageButton tplinkAppButton;
    private ImageButton mercuryAppButton;
    private ImageButton seetongAppButton;

    /**
     * Modal progress dialog shown by message 2 with the text in message, and closed by message -2.
     * It is created in initDevices, and touches outside it do not cancel it.
     */
    private ProgressDialog progressDialog;
    /**
     * Built the first time it is needed and reused afterwards. It is package-visible so the show
     * listeners that receive this fragment can reach it.
     */
    AlertDialog loginDialog;
    private AlertDialog deviceSelectDialog;
    AlertDialog setIpDialog;
    private AlertDialog directIpDialog;
    private AlertDialog channelDialog;

    /**
     * Description of the logged-in device, read through keys such as IPAddr, Manufacturer, MAC,
     * Model, MainUrl and SubUrl. An empty map means no device is logged in: stopTest clears it and
     * loadDeviceSettings then does nothing.
     */
    Map<String, String> deviceInfo;
    /**
     * Rows shown by the device-select and channel dialogs, rebuilt on every search. Indices from
     * either dialog refer to this list.
     */
    List<String> deviceNames;
    private ListView channelList;
    /**
     * Text of the chosen row. Most operations test it with contains for a vendor tag before
     * looking at Manufacturer, so the row text decides the branch.
     */
    String selectedDevice;
    /**
     * Up to three remembered passwords, most recent first, mirrored in the preferences keys pd0,
     * pd1 and pd2.
     */
    List<String> passwords;
    public String username;
    public String password;

    /**
     * Real display size, read once in portrait in onCreateView. Both layout messages size the
     * player from it and treat widthPixels as the short side.
     */
    private DisplayMetrics displayMetrics;

    private boolean hikvisionToActivate;
    private SharedPreferences prefs;
    /**
     * Time of the last back press that only showed the exit hint; handleBackPressed measures the
     * 2000 ms window from it.
     */
    private long lastBackPressTime = 0L;
    /**
     * Holds either a Configuration orientation (from onConfigurationChanged, stopTest or
     * initDevices) or a requested ActivityInfo orientation (from the full-screen button). The mix
     * works because both portrait constants are 1, while ActivityInfo landscape is 0 and
     * Configuration landscape is 2.
     */
    private int orientation;

    /**
     * Number of devices found by the last search. It is shown in both dialog titles and counted
     * before the channel dialog adds its header row.
     */
    private int foundCount;
    /**
     * Set by the full-search switch and read by the next startSearch to decide whether the stored
     * scan addresses are probed.
     */
    private boolean forceSearch;

    /**
     * Connection used to add a new snapshot to the media store, and the file it scans.
     */
    private MediaScannerConnection mediaScanner;
    private File snapshotFile;

    /**
     * Either 0 or 1. It lets registerStatusReceiver register statusReceiver only once, and lets
     * shutdownTester unregister it only while registered.
     */
    private int receiverCount;
    /**
     * True only after a connected broadcast confirmed tester data. The search, IP, restore,
     * direct-IP and detect buttons return early while it is false.
     */
    private boolean connected;
    /**
     * Set when a stream reports in or a vendor start call succeeds. Snapshots and the full-screen
     * toggle require it to be true.
     */
    private boolean playing;
    /**
     * Hand-off slots for messages 2 and 0: showProgress and showToast write the text just before
     * sending the code.
     */
    private String message;
    private String toastText;
    /**
     * Marks that the first connected broadcast has been handled. That first broadcast is confirmed
     * against VCService data, and later ones are not.
     */
    private boolean titleShown;
    /**
     * Set on attach and cleared on detach. clearDeviceInfo returns early while it is false.
     */
    private boolean attached;

    /**
     * Host activity captured in onCreateView and used for dialogs, services, receivers and window
     * flags.
     */
    Activity activity;

    /**
     * Undoes registerStatusReceiver. It unregisters only when receiverCount shows a registration,
     * so a second call, as from onHiddenChanged followed by onDestroy, does not hit
     * unregisterReceiver's exception for an unknown receiver. It then stops the service and resets
     * the title.
     */
    private void shutdownTester() {
        if (receiverCount != 0) {
            activity.unregisterReceiver(statusReceiver);
            receiverCount--;
        }
        activity.stopService(new Intent(activity, TesterService.class));
        toolbar.setTitle("未连接设备");
    }

    /**
     * 保存快照
     */
    private void saveSnapshot() {
        // A snapshot needs a live stream; playing is set by updateStreamInfo or by the vendor
        // start calls.
        if (!playing) return;
        File outDir = new File(FileUtils.VIDEO_SCREENSHOT_DIR);
        // mkdirs is tried only when the folder is missing. If it still cannot be created, nothing
        // is saved and no toast appears.
        if (outDir.exists() || outDir.mkdirs()) {
            // The name is a timestamp to the second in the default locale, so two captures within
            // one second get the same file name.
            snapshotFile = new File(outDir, new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date()) + ".jpg");
            boolean success = false;
            // The capture path is chosen by the device-name tags, not by mode. Any other device is
            // captured from the EasyPlayerClient frame, and an exception there counts as failure.
            if (selectedDevice.contains("Dahua")) {
                success = dahuaCamera.captureJpeg(snapshotFile);
            } else if (selectedDevice.contains("HIKVISION")) {
                success = hikvisionCamera.captureJpeg(snapshotFile);
            } else {
                try {
                    player.saveBitmapInFile(snapshotFile.getAbsolutePath());
                    success = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (success) {
                showToast("截图保存在：" + snapshotFile.getAbsolutePath());
                // The scan is started 2000 ms after the save and connects only if not already
                // connected. onMediaScannerConnected then scans snapshotFile, and onScanCompleted
                // disconnects.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mediaScanner.isConnected()) mediaScanner.connect();
                    }
                }, 2000);
            } else {
                showToast("截图失败");
            }
        }
    }

    @Override
    public void onMediaScannerConnected() {
        // Scans whatever snapshotFile holds when the connection completes, so a capture made
        // during the 2000 ms delay replaces the earlier path.
        mediaScanner.scanFile(snapshotFile.getPath(), "image/*");
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnecting after each scan lets the next snapshot's delayed connect succeed.
        if (mediaScanner.isConnected()) mediaScanner.disconnect();
    }

    /**
     * Handles the five actions registered in registerStatusReceiver. It was registered without a
     * handler, so onReceive runs on the main thread and can change views directly.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The location action offers the system location settings, since Wi-Fi scanning can
            // need location turned on from Android 6.0.
            if (action.equals(TesterService.locationAction)) {
                new AlertDialog.Builder(activity)
                        .setTitle("位置信息已关闭")
                        .setMessage("从 Android 6.0 之后，在某些情况下软件无法在位置信息关闭的状态下扫描Wi-Fi。")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }).create().show();
            } else if (action.equals(TesterService.connectedAction)) {
                String title = intent.getStringExtra(TesterService.extraTitle);
                // Closes the progress dialog only when it is showing the connecting text set by
                // the connectingAction branch below, leaving other progress dialogs open.
                if (message != null && message.contains("正在连接攻城宝")) {
                    progressDialog.dismiss();
                }
                toolbar.setTitle(title);
                // On the first connected broadcast, connected becomes true only if VCService
                // already has data when the posted check runs; otherwise the title reverts to not
                // connected. Later broadcasts set connected directly.
                if (!titleShown) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (VCService.hasData) {
                                connected = true;
                            } else {
                                toolbar.setTitle("未连接设备");
                            }
                        }
                    });
                    titleShown = true;
                } else {
                    toolbar.setTitle(title);
                    connected = true;
                }
            } else if (action.equals(TesterService.disconnectAction)) {
                // A disconnect shows the service's title and runs stopTest, which ends any preview
                // and clears device info.
                toolbar.setTitle(intent.getStringExtra(TesterService.extraTitle));
                stopTest();
            } else if (action.equals(TesterService.connectingAction)) {
                showProgress("正在连接攻城宝，请等待...");
            } else if (action.equals(VCService.vcAction)) {
                // Shows the two readings carried by the VC broadcast, as the strings sent.
                tvCurrentV.setText(intent.getStringExtra(VCService.voltageKey));
                tvTesterI.setText(intent.getStringExtra(VCService.currentKey));
            }
        }
    };

    /**
     * 清空设备信息
     */
    private void clearDeviceInfo() {
        // getString needs the fragment attached, so after onDetach the labels are left as they
        // are.
        if (!attached) {
            Log.e(logTag, "测试清空列表信息" + attached);
            return;
        }
        Log.e(logTag, "测试清空列表信息未返回：" + attached);
        // Each label goes back to its bare resource prefix, which showDeviceInfo and the stream
        // info later append values to.
        tvCurrentV.setText("");
        tvTesterI.setText("");
        tvResolution.setText(getString(R.string.resolution));
        tvDhcp.setText(getString(R.string.dhcp));
        tvModel.setText(getString(R.string.model));
        tvIpAddress.setText(getString(R.string.ipaddr));
        tvInfoIpAddress.setText(getString(R.string.ipaddr));
        tvMask.setText(getString(R.string.mask));
        tvGateway.setText(getString(R.string.gateway));
        tvMac.setText(getString(R.string.mac));
        tvSn.setText(getString(R.string.sn));
        tvFirmware.setText(getString(R.string.firmware));
        tvHardware.setText(getString(R.string.hardware));
        tvEncode.setText(getString(R.string.encode));
    }

    /**
     * Runs on the main thread through message 11 when the player reports result code 2. playing is
     * set and the progress bar hidden before the stream facts are read, so a failed read still
     * leaves playback marked live.
     */
    private @SuppressLint("SetTextI18n") void updateStreamInfo() {
        playing = true;
        uiHandler.sendEmptyMessage(1);
        try {
            // Width and height come back as short and are shown as, for example, 1920x1080.
            // tvMainResolution is filled only while visible, which is in full screen.
            short width = player.getWidth(), height = player.getHeight();
            String videoCodec = player.getCodec();
            tvEncode.setText(getString(R.string.encode) + videoCodec);
            tvResolution.setText(getString(R.string.resolution) + width + "x" + height);
            if (tvMainResolution.getVisibility() == View.VISIBLE) {
                tvMainResolution.setText(videoCodec + "(" + width + "x" + height + ")");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the no-argument constructor on the thread building the fragment, which is the
     * main thread, so every case below runs on the UI thread. Worker tasks send it codes instead
     * of touching views themselves.
     */
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @SuppressLint("SetTextI18n")
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void handleMessage(Message msg) {
            // Codes: 0 toast; 1 and -1 hide and show the progress bar; 2 and -2 show and dismiss
            // the progress dialog; 3 and -3 main and sub stream; 10 and -10 enter and leave full
            // screen; 8 stopTest; 11 stream info; 13 and 14 show and hide the settings loading
            // frame; 16, 17 and 18 activate, select and login dialogs; 19 login done; 25 channel
            // dialog; -25, 26 and 28 dismiss the channel, set-IP and direct-IP dialogs.
            switch (msg.what) {
                case -25:
                    channelDialog.dismiss();
                    break;
                case 26:
                    setIpDialog.dismiss();
                    break;
                case -10:
                    toolbar.setVisibility(View.VISIBLE);
                    fullscreenExitButton.setVisibility(View.GONE);
                    snapshotButton.setVisibility(View.GONE);
                    tvMainResolution.setVisibility(View.GONE);
                    tvEncode.setText(getString(R.string.encode));
                    tvResolution.setText(getString(R.string.resolution));
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    ViewGroup.LayoutParams playerParams = playerFrame.getLayoutParams();
                    playerParams.width = displayMetrics.widthPixels;
                    // Leaving full screen restores a 16:9 box from the real width; for example
                    // 1080 px wide gives 1080*9/16 = 607 px with integer division.
                    playerParams.height = displayMetrics.widthPixels * 9 / 16;
                    playerFrame.setLayoutParams(playerParams);
                    // Shows the spinner now, and message -3 starts the sub stream 1500 ms later.
                    uiHandler.sendEmptyMessage(-1);
                    uiHandler.sendEmptyMessageDelayed(-3, 1500);
                    break;
                case -3: // 播放Sub Stream
                    // mode picks the player. 20 plays deviceInfo's SubUrl in the texture view; 21
                    // and 22 show one vendor surface and start that manager's sub stream. Any
                    // other mode changes nothing.
                    switch (mode) {
                        case 20:
                            texturePlayer.setVisibility(View.VISIBLE);
                            dahuaPlayer.setVisibility(View.GONE);
                            hikvisionPlayer.setVisibility(View.GONE);
                            playStream(1, audioEnabled);
                            break;
                        case 21:
                            Log.e(logTag, "大华显示");
                            dahuaPlayer.setVisibility(View.VISIBLE);
                            hikvisionPlayer.setVisibility(View.GONE);
                            texturePlayer.setVisibility(View.GONE);
                            // The start call is posted, so it runs after this case returns and
                            // playing takes its result. The progress bar is hidden at once by
                            // message 1, without waiting for it.
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    playing = dahuaCamera.startSubStream();
                                }
                            });
                            uiHandler.sendEmptyMessage(1);
                            // Codec and resolution labels come from fields on the vendor manager,
                            // not from the stream itself.
                            tvEncode.setText(getString(R.string.encode) + dahuaCamera.subCodec);
                            tvResolution.setText(getString(R.string.resolution) + dahuaCamera.subResolution);
                            break;
                        case 22:
                            dahuaPlayer.setVisibility(View.GONE);
                            hikvisionPlayer.setVisibility(View.VISIBLE);
                            texturePlayer.setVisibility(View.GONE);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    playing = hikvisionCamera.startSubStreamPlay();
                                }
                            });
                            uiHandler.sendEmptyMessage(1);
                            tvEncode.setText(getString(R.string.encode) + hikvisionCamera.subVideoType);
                            tvResolution.setText(getString(R.string.resolution) + hikvisionCamera.subVideoSize);
                            break;
                    }
                    break;
                case -2:
                    progressDialog.dismiss();
                    break;
                case -1:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 0:
                    // Shows whatever toastText holds when the message is handled.
                    Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    progressBar.setVisibility(View.GONE);
                    break;
                case 2:
                    progressDialog.setMessage(message);
                    progressDialog.show();
                    break;
                case 3: // 播放Main Stream
                    switch (mode) {
                        case 20:
                            texturePlayer.setVisibility(View.VISIBLE);
                            dahuaPlayer.setVisibility(View.GONE);
                            hikvisionPlayer.setVisibility(View.GONE);
                            playStream(0, audioEnabled);
                            break;
                        case 21:
                            dahuaPlayer.setVisibility(View.VISIBLE);
                            hikvisionPlayer.setVisibility(View.GONE);
                            texturePlayer.setVisibility(View.GONE);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    playing = dahuaCamera.startMainStream();
                                }
                            });
                            uiHandler.sendEmptyMessage(1);
                            // Full-screen label, shown as the codec followed by the resolution in
                            // parentheses.
                            tvMainResolution.setText(dahuaCamera.mainCodec + "(" + dahuaCamera.mainResolution + ")");
                            break;
                        case 22:
                            dahuaPlayer.setVisibility(View.GONE);
                            hikvisionPlayer.setVisibility(View.VISIBLE);
                            texturePlayer.setVisibility(View.GONE);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    playing = hikvisionCamera.startMainStreamPlay();
                                }
                            });
                            uiHandler.sendEmptyMessage(1);
                            tvMainResolution.setText(hikvisionCamera.mainVideoType + "(" + hikvisionCamera.mainVideoSize + ")");
                            break;
                    }
                    break;
                case 8:
                    stopTest();
                    break;
                case 10:
                    toolbar.setVisibility(View.GONE);
                    fullscreenExitButton.setVisibility(View.VISIBLE);
                    fullscreenExitButton.setBackgroundResource(R.mipmap.fullscreen_exit);
                    snapshotButton.setVisibility(View.VISIBLE);
                    tvMainResolution.setVisibility(View.VISIBLE);
                    tvMainResolution.setText("");
                    // Immersive sticky mode hides the status and navigation bars, which return
                    // briefly on a swipe.
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    // rect.top is read as the status bar height. The frame width is the long side
                    // minus it and the height is the short side; for example a 1080x2340 display
                    // with a 60 px bar gives 2280x1080.
                    Rect rect = new Rect();
                    activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                    int statusBarHeight = rect.top;
                    ViewGroup.LayoutParams paramsFullscreen = playerFrame.getLayoutParams();
                    paramsFullscreen.width = displayMetrics.heightPixels - statusBarHeight;
                    paramsFullscreen.height = displayMetrics.widthPixels;
                    playerFrame.setLayoutParams(paramsFullscreen);
                    uiHandler.sendEmptyMessage(-1);
                    // The main stream starts 1500 ms after the full-screen layout is applied.
                    uiHandler.sendEmptyMessageDelayed(3, 1500);
                    break;
                case 11:
                    updateStreamInfo();
                    break;
                case 13:
                    loadingFrame.setVisibility(View.VISIBLE);
                    break;
                case 14:
                    loadingFrame.setVisibility(View.GONE);
                    break;
                case 16:
                    showActivateDialog();
                    break;
                case 17:
                    showDeviceSelect();
                    break;
                case 18:
                    showLoginDialog();
                    break;
                case 19:
                    if (loginDialog != null) {
                        loginDialog.dismiss();
                    }
                    deviceSelectDialog.dismiss();
                    showDeviceInfo();
                    savePasswords();
                    break;
                case 25:
                    showChannelDialog();
                    break;
                case 28:
                    directIpDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * 停止测试
     */
    private void stopTest() {
        // Returns the screen to its idle state. It hides the bar, clears the labels, stops every
        // player, empties deviceInfo, shows the info page and forces portrait. Exceptions are only
        // logged, so lifecycle callers such as onPause carry on.
        try {
            Log.e(logTag, "测试停止");
            uiHandler.sendEmptyMessage(1);
            clearDeviceInfo();
            stopPreview();
            deviceInfo.clear();
            // If the page actually changes, onPageSelected(0) fires and disables the settings
            // inputs.
            pager.setCurrentItem(0);
            playing = false;
            // A Configuration constant, equal to ActivityInfo portrait (1), so the full-screen
            // toggle reads it correctly.
            orientation = Configuration.ORIENTATION_PORTRAIT;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception e) {
            Log.e(logTag, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 停止预览
     */
    private void stopPreview() {
        // Stops all three players, whichever of them was playing.
        uiHandler.sendEmptyMessage(1);
        player.stop();
        dahuaCamera.stopPreview();
        hikvisionCamera.stopRealPlay();
        Log.e(logTag, "停止预览");
    }

    /**
     * Callable from any thread: the text is stored and uiHandler shows it on the main thread.
     */
    final void showToast(String string) {
        toastText = string;
        uiHandler.sendEmptyMessage(0);
    }

    /**
     * Callable from any thread: the progress text is stored and uiHandler shows the dialog on the
     * main thread.
     */
    final void showProgress(String string) {
        message = string;
        uiHandler.sendEmptyMessage(2);
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        // Every click first passes the Wi-Fi check; when it returns false the click is ignored.
        if (!WifiChecker.promptWifiSetup(getActivity())) return;
        switch (v.getId()) {
            case R.id.btIPCSet: // 应用设置
                applySettings();
                break;
            case R.id.ib_ipc_main_snapshot: // 截图
                // On Android 6.0 and later, missing storage permission shows an explanation that
                // requests it with code 7. The snapshot then waits for the next press.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                    new AlertDialog.Builder(activity)
                            .setTitle("请允许攻城宝使用存储权限")
                            .setMessage("为了便于您储存视频截图，我们需要获取您设备的存储权限，您也可以通过\"设置-隐私设置\"等查看更多的权限说明和进行相应的设置。")
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
                                }
                            })
                            .show();
                } else {
                    saveSnapshot();
                }
                break;
            case R.id.ib_ipc_fullscreen:
            case R.id.ib_ipc_fullscreen_exit: // 全屏/退出全屏
                if (!playing) {
                    break;
                }
                // The preview stops before rotating. The layout message that follows the
                // configuration change starts the right stream again.
                stopPreview();
                // Example: a stored 1 (portrait in both constant sets) requests ActivityInfo
                // landscape (0). After the rotation onConfigurationChanged stores 2, so the next
                // press requests portrait.
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                activity.setRequestedOrientation(orientation);
                break;
            case R.id.ib_ipc_ip: // 设置IP
                // stopTest runs even when not connected, so the current preview always ends.
                // Search type 1 later opens the channel dialog for bulk IP changes.
                stopTest();
                if (!connected) {
                    break;
                }
                startSearch(1);
                break;
            case R.id.bt_direct_IPCSet: // 设置IP（直连IPC）
                if (!connected) {
                    break;
                }
                showDirectIpDialog();
                break;
            case R.id.ib_ipc_hikvision:
                if (!connected) {
                    break;
                }
                detectHikvision();
                break;
            case R.id.btSetSystemDefault: // 恢复出厂设置
                if (!connected) {
                    break;
                }
                confirmRestoreDefaults();
                break;
            case R.id.ib_ipc_search0: // 搜索
                stopTest();
                if (!connected) {
                    break;
                }
                // Search type 0 later opens the single-device select dialog.
                startSearch(0);
                break;
        }
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "NonConstantResourceId"})
    public boolean onTouch(View v, MotionEvent event) {
        // On press, a start and a stop command for the touched direction are both queued, each as
        // its own task on the cached pool. On release, two more registry calls are queued,
        // whichever button was touched.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch (v.getId()) {
                    case R.id.ib_ipc_control_bottom:
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Direction fragments: bottom sends y -0.5, left x -0.5, right x
                                // 0.5 and top y 0.5.
                                deviceSearcher.startMove("y=\"-0.5\"");
                            }
                        });
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                deviceSearcher.stopMove("y=\"-0.5\"");
                            }
                        });
                        break;
                    case R.id.ib_ipc_control_left:
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                deviceSearcher.startMove("x=\"-0.5\"");
                            }
                        });
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                deviceSearcher.stopMove("x=\"-0.5\"");
                            }
                        });
                        break;
                    case R.id.ib_ipc_control_right:
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                deviceSearcher.startMove("x=\"0.5\"");
                            }
                        });
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                deviceSearcher.stopMove("x=\"0.5\"");
                            }
                        });
                        break;
                    case R.id.ib_ipc_control_top:
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                deviceSearcher.startMove("y=\"0.5\"");
                            }
                        });
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                deviceSearcher.stopMove("y=\"0.5\"");
                            }
                        });
                        break;

                }
                break;
            case MotionEvent.ACTION_UP:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        deviceSearcher.releaseControl();
                    }
                });
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        deviceSearcher.finishControl();
                    }
                });
                break;
        }
        // Returning false leaves the event unconsumed, so the button still gets its own touch
        // handling.
        return false;
    }

    /**
     * Returns true when it consumed the back press. In landscape, the first press shows a hint and
     * a second within 2000 ms leaves full screen: presses at 10.0 s and 11.5 s exit, presses 3 s
     * apart only repeat the hint. In portrait it returns false.
     */
    public boolean handleBackPressed() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            long now = System.currentTimeMillis();
            if ((now - lastBackPressTime) > 2000) {
                showToast("再按一次退出全屏");
                lastBackPressTime = System.currentTimeMillis();
                return true;
            } else {
                restoreOrientation();
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the Configuration value (1 portrait, 2 landscape) and sends the matching layout
        // message. Other values, such as undefined, send nothing.
        orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            uiHandler.sendEmptyMessage(10);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            uiHandler.sendEmptyMessage(-10);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        controlLeftButton.setOnTouchListener(this);
        controlTopButton.setOnTouchListener(this);
        controlRightButton.setOnTouchListener(this);
        controlBottomButton.setOnTouchListener(this);

        snapshotButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        fullscreenExitButton.setOnClickListener(this);
        hikvisionButton.setOnClickListener(this);
        ipButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        applyButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        directApplyButton.setOnClickListener(this);
        // The switch only sets forceSearch and tells the user; the next startSearch reads the
        // flag.
        fullSearchSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    forceSearch = true;
                    showToast("强搜模式耗时较长");
                } else {
                    forceSearch = false;
                    showToast("强搜关闭");
                }
            }
        });

        // Adapter over the two fixed, prebuilt pages in pageViews.
        PagerAdapter adapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // POSITION_NONE makes the pager rebuild its pages whenever notifyDataSetChanged is
                // called.
                return POSITION_NONE;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Positions past the end of the list are ignored.
                if (pageViews.size() > position)
                    container.removeView(pageViews.get(position));
            }

            @Override
            public @NonNull Object instantiateItem(ViewGroup container, int position) {
                // Adds the same prebuilt view back, so each page keeps its widgets and the fields
                // that point at them.
                container.addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        };
        pager.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 locks and clears the settings. Any other page loads settings for the
                // logged-in device, which returns at once when deviceInfo is empty.
                if (position == 0) {
                    disableSettingsInputs();
                } else {
                    loadDeviceSettings();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Show listener for the direct IP dialog. It keeps the dialog's two fields, clears them on
     * every show and installs its own OK handler, so invalid input leaves the dialog open.
     */
    private class DeviceDirectSetIpListener implements DialogInterface.OnShowListener {
        EditText etStartIp;

        EditText etGateway;

        public DeviceDirectSetIpListener(EditText startIpAddr, EditText gateway) {
            etStartIp = startIpAddr;
            etGateway = gateway;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onShow(DialogInterface dialog) {
            etStartIp.setText("");
            // The gateway octet field starts at 1 each time the dialog opens.
            etGateway.setText("1");
            // Setting the positive button's listener after show replaces the dialog's automatic
            // dismissal. The dialog closes only through message 28 once the work ends.
            directIpDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    final String startIp = etStartIp.getText().toString();
                    String gatewayText = etGateway.getText().toString();
                    // An empty gateway field is rejected before parsing.
                    if (gatewayText.isEmpty()) {
                        showToast("信息有误");
                        return;
                    }
                    final int gatewayOctet = Integer.parseInt(gatewayText);
                    // The gateway octet is accepted only in 1..254 and is passed to every vendor
                    // setter below. isInvalidIp returns true for an unusable address, so true
                    // here means rejection.
                    if (isInvalidIp(startIp) || gatewayOctet < 1 || gatewayOctet > 254) {
                        // Rejected input keeps the dialog open for correction.
                        showToast("信息有误");
                    } else {
                        // The progress dialog covers the whole background run and is closed by
                        // message -2 at its end.
                        showProgress("正在设置，请等待...");
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The address passed isInvalidIp, so it splits into exactly four
                                // numeric octets.
                                String[] ipArr = startIp.split("\\.");
                                int ipHead1 = Integer.parseInt(ipArr[0]);
                                int ipHead2 = Integer.parseInt(ipArr[1]);
                                int ipHead3 = Integer.parseInt(ipArr[2]);
                                int ipTail = Integer.parseInt(ipArr[3]);
                                boolean failed = false;
                                if (ipTail != gatewayOctet) {
                                    // Rebuilds the same address text from the parsed octets.
                                    String currentIp = ipHead1 + "." + ipHead2 + "." + ipHead3 + "." + ipTail;
                                    // Name tags are tested before any Manufacturer lookup, and the
                                    // first match wins.
                                    if (selectedDevice.contains("Dahua")) {
                                        dahuaCamera.setIp(selectedDevice, username, password, currentIp, gatewayOctet);
                                    } else if (selectedDevice.contains("HIKVISION")) {
                                        hikvisionCamera.setIp(selectedDevice, password, currentIp, gatewayOctet);
                                    } else if (selectedDevice.contains("TOPSEE")) {
                                        try {
                                            deviceInfo = deviceSearcher.getDeviceInfo(selectedDevice, username, password);
                                            String manufacturer = deviceInfo.get("Manufacturer");
                                            Log.e(logTag, "manufacturer:" + manufacturer);
                                            String ip = deviceInfo.get("IPAddr");
                                            String mac = deviceInfo.get("MAC");
                                            String model = deviceInfo.get("Model");
                                            // For a model containing HB, an extra LAN
                                            // configuration is sent using the device's own
                                            // address. The broadcast setter below runs either way,
                                            // and a lookup exception is only logged.
                                            if (model != null && model.contains("HB")) {
                                                Log.e(logTag, "这是汉邦");
                                                DeviceNetworkSender.getInstance().sendLanConfig(
                                                        ip, ip, gatewayOctet, mac);
                                            }
                                        } catch (Exception e) {
                                            Log.e(logTag, "修改IP出错");
                                            e.printStackTrace();
                                        }
                                        topseeCamera.sendIpConfigBroadcast(selectedDevice, currentIp, gatewayOctet);
                                    } else {
                                        try {
                                            // Uses the registry's info when it is non-empty and
                                            // otherwise a basic connection. The Manufacturer value
                                            // then picks the setter, and a null manufacturer sends
                                            // nothing.
                                            if (!deviceSearcher.getDeviceInfo(selectedDevice, username, password).isEmpty()) {
                                                deviceInfo = deviceSearcher.getDeviceInfo(selectedDevice, username, password);
                                            } else {
                                                deviceInfo = OnvifDeviceClient.getInstance().connectDeviceBasic(selectedDevice, username, password);
                                            }
                                            String manufacturer = deviceInfo.get("Manufacturer");
                                            Log.e(logTag, "manufacturer:" + manufacturer);
                                            String ip = deviceInfo.get("IPAddr");
                                            String mac = deviceInfo.get("MAC");
                                            if (manufacturer != null) {
                                                switch (manufacturer) {
                                                    case "H264":
                                                        // Two-path setter: the second call is made only when
                                                        // the first returns false. The ONVIF_IPNC case below
                                                        // follows the same pattern.
                                                        if (!DvrConfigClient.getInstance().setNetworkAddress(ip, currentIp, gatewayOctet, username, password)) {
                                                            DeviceDiscovery.getInstance().sendDeviceConfig(currentIp, gatewayOctet, mac, username, password);
                                                        }
                                                        break;
                                                    case "TP-Link":
                                                        TpLinkCamera.getInstance().setIp(ip, currentIp, gatewayOctet);
                                                        break;
                                                    case "Samsung Techwin":
                                                        OnvifDeviceClient.getInstance().setIp(currentIp, gatewayOctet);
                                                        break;
                                                    case "onvif":
                                                        onvifDevice.setIp(ip, currentIp, gatewayOctet);
                                                        break;
                                                    case "UNIVIEW":
                                                        UniviewCamera.getInstance().setIp(ip, currentIp, gatewayOctet, username, password);
                                                        break;
                                                    case "Tiandy Tech":
                                                        TiandyCamera.getInstance().setIp(currentIp, gatewayOctet, mac);
                                                        break;
                                                    case "ONVIF_IPNC":
                                                        if (!IpncConfigurator.getInstance().configureNetwork(ip, currentIp, gatewayOctet, mac)) {
                                                            IpncConfigurator.getInstance().sendNetworkPacket(ip, currentIp, gatewayOctet, mac);
                                                        }
                                                        break;
                                                    case "KEDACOM":
                                                        UdpBroadcaster.getInstance().sendSetIpBroadcast(currentIp, gatewayOctet, mac);
                                                        break;
                                                    case "HBGK":
                                                        // This setter is keyed by MAC, so nothing is sent
                                                        // when the MAC is unknown.
                                                        if (mac != null)
                                                            DeviceNetworkSender.getInstance().sendUdpConfig(mac, currentIp, gatewayOctet, username, password);
                                                        break;
                                                    case "NVSIP":
                                                        // Both a network-config call and a socket-config
                                                        // call are made, one after the other.
                                                        NvsDeviceClient.getInstance().sendNetworkConfig(username, password, ip, currentIp, gatewayOctet);
                                                        NvsDeviceClient.getInstance().sendSocketConfig(ip, currentIp, gatewayOctet, username, password);
                                                        break;
                                                    default:
                                                        // For an unrecognised manufacturer the registry's
                                                        // setter is tried first, with
                                                        // OnvifDeviceClient.setIp as the fallback.
                                                        if (!deviceSearcher.setIpAddress(currentIp, gatewayOctet))
                                                            OnvifDeviceClient.getInstance().setIp(currentIp, gatewayOctet);
                                                }
                                            }

                                        } catch (Exception e) {
                                            // Only this generic branch marks failure from an
                                            // exception.
                                            e.printStackTrace();
                                            failed = true;
                                        }
                                    }
                                }
                                ipTail++;
                                if (ipTail > 254) {
                                    ipTail = 2;
                                    ipHead3++;
                                    if (ipHead3 > 255) {
                                        ipHead3 = 0;
                                        ipHead2++;
                                        if (ipHead2 > 255) {
                                            ipHead2 = 0;
                                            ipHead1++;
                                            if (ipHead1 > 255) {
                                                ipHead1 = 1;
                                            }
                                        }
                                    }
                                }
                                // Closes the progress dialog, then the direct IP dialog, then runs
                                // stopTest, so the view is reset before the result toast.
                                uiHandler.sendEmptyMessage(-2);
                                uiHandler.sendEmptyMessage(28);
                                uiHandler.sendEmptyMessage(8);
                                // The result toast is chosen from dahuaCamera.lastError for every
                                // vendor branch above, then from a lookup or setter that threw.
                                if (dahuaCamera.lastError != 0) {
                                    showToast(ErrorMessages.getDahuaErrorMessage(dahuaCamera.lastError));
                                } else if (failed) {
                                    showToast("设置失败");
                                } else {
                                    showToast("设置完成");
                                }

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 处理搜索结果
     */
    private void onSearchFinished(int searchType) {
        // Runs on the search worker. It closes the progress dialog, then opens the next dialog
        // only when names exist: type 0 sends 17 for device select, any other type sends 25 for
        // the channel dialog. A pending-activation toast takes the place of the empty-list toast.
        uiHandler.sendEmptyMessage(-2);
        // hikvisionToActivate reflects only Hikvision devices that need activation. The activation
        // dialog uses it to decide whether "admin" is forbidden in the password.
        hikvisionToActivate = !hikvisionCamera.getInactiveDevices().isEmpty();
        if (dahuaCamera.hasInactiveDevices() || !hikvisionCamera.getInactiveDevices().isEmpty()) {
            showToast("检测到需要激活的设备");
        } else if (deviceNames.isEmpty()) {
            showToast("未搜索到设备");
        }
        if (!deviceNames.isEmpty()) {
            uiHandler.sendEmptyMessage(searchType == 0 ? 17 : 25);
        }
    }

    /**
     * 开始播放
     *
     * @param type 0 主码流，1 子码流
     */
    private void playStream(int type, boolean withAudio) {
        // Type 0 reads MainUrl and type 1 SubUrl. Any other type, or a missing key, shows a toast
        // and stops the preview.
        String url = null;
        if (type == 0) {
            url = deviceInfo.get("MainUrl");
        } else if (type == 1) {
            url = deviceInfo.get("SubUrl");
        }
        if (url != null) {
            Log.e(logTag, "写入的url为：" + url);
            player.play(url, withAudio);
        } else {
            showToast("播放失败：未获取到播放地址！");
            stopPreview();
        }
    }

    /**
     * Each call pairs a package name with a color and a gray icon. It runs in onCreateView and on
     * every onResume, so apps installed in between show in color.
     */
    private void updateAppIcons() {
        setAppButtonIcon(hikvisionAppButton, "com.hikvision.cloudlink", R.mipmap.hikvision_256px, R.mipmap.hikvision_gray_256px);
        setAppButtonIcon(dahuaAppButton, "com.mm.android.lc", R.mipmap.dahua_256px, R.mipmap.dahua_gray_256px);
        setAppButtonIcon(univiewAppButton, "com.uniview.unvlink", R.mipmap.uniview_256px, R.mipmap.uniview_gray_256px);
        setAppButtonIcon(tiandyAppButton, "com.tiandy.easylive", R.mipmap.tiandy_256px, R.mipmap.tiandy_gray_256px);
        setAppButtonIcon(tplinkAppButton, "com.tplink.ipc", R.mipmap.tp_link_256px, R.mipmap.tp_link_gray_256px);
        setAppButtonIcon(mercuryAppButton, "com.mercury.ipc", R.mipmap.mercury_256px, R.mipmap.mercury_gray_256px);
        setAppButtonIcon(seetongAppButton, "com.seetong.app.seetong", R.mipmap.seetong_256px, R.mipmap.seetong_gray_256px);
    }

    /**
     * ImageButton根据应用存在状态绑定彩色或灰色图标
     *
     * @param button       - ImageButton
     * @param pkg          - 包名
     * @param mipmapColor  - 彩色图片资源id
     * @param mipmapGray - 灰色图片资源id
     */
    private void setAppButtonIcon(ImageButton button, String pkg, int mipmapColor, int mipmapGray) {
        // Color when the package is installed, gray otherwise.
        int resId = isAppInstalled(pkg) ? mipmapColor : mipmapGray;
        if (button.getDrawable() != getResources().getDrawable(resId)) {
            button.setImageResource(resId);
        }
    }

    /**
     * 启动指定应用，未安装时提示
     *
     * @param pkg             - 包名
     * @param notInstalledTip - 未安装时的提示
     */
    private void launchApp(String pkg, String notInstalledTip) {
        // getLaunchIntentForPackage returns null for an absent package or one without a launcher
        // activity; both show the tip.
        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(pkg);
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            showToast(notInstalledTip);
        }
    }

    /**
     * 判断某应用是否已安装
     *
     * @param pkg - 包名
     * @return boolean
     */
    private boolean isAppInstalled(String pkg) {
        // A detached fragment has no activity, so the answer is false.
        if (getActivity() == null) return false;
        PackageManager pkManager = getActivity().getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which maps to
            // false.
            pkManager.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 开始搜索设备
     *
     * @param searchType 0 显示设备列表，1 显示批量设置IP列表
     */
    private void startSearch(final int searchType) {
        // The progress dialog shows at once. The worker clears old results, starts every discovery
        // source, waits, optionally runs the forced scan, merges the results and hands off to
        // onSearchFinished.
        showProgress("正在搜索，请等待...");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Names are cleared first so the dialogs never mix two searches.
                    deviceNames.clear();
                    dahuaCamera.resetSearch();
                    hikvisionCamera.discoverDevices();
                    topseeCamera.startSearch();
                    UniviewCamera.getInstance().stopDiscovery();
                    DeviceDiscovery.getInstance().startListening();
                    deviceSearcher.clear();
                    // A fixed 6000 ms collection window for all the sources started above.
                    Thread.sleep(6000);

                    // A forced search passes the stored scan addresses to the registry and polls
                    // searchComplete once per second until it is true. With no stored addresses
                    // this step is skipped.
                    if (forceSearch) {
                        List<String> addresses = ScanResultStore.getInstance().getResults();
                        if (!addresses.isEmpty()) {
                            deviceSearcher.pushList(addresses);
                            while (!DeviceRegistry.searchComplete) {
                                Thread.sleep(1000);
                            }
                        }
                    }

                    // Broadcast-found addresses are merged into the registry, and the list
                    // filtered by dahuaCamera is stored back into it.
                    deviceSearcher.addDevices(topseeCamera.getSearchedIps());
                    List<String> devices = deviceSearcher.getDevices();
                    deviceSearcher.setDevices(dahuaCamera.filterDevices(devices));

                    // Names from hikvisionCamera come first, then the registry list. Dialog row
                    // indices follow this order.
                    deviceNames.addAll(hikvisionCamera.getDeviceNames());
                    deviceNames.addAll(devices);

                    // Counted before the channel dialog adds its header row.
                    foundCount = deviceNames.size();
                    onSearchFinished(searchType);
                } catch (InterruptedException e) {
                    // An interrupt ends the task before onSearchFinished runs.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 返回 true 表示不是可用的IPv4地址
     */
    boolean isInvalidIp(String ip) {
        if (ip == null || ip.isEmpty() || ip.length() < 7 || ip.length() > 15)
            return true;
        String regex = "^(22[0-3]|2[01][0-9]|1[0-9][0-9]|[1-9][0-9]|[1-9])\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])\\.(25[0-4]|2[0-4][0-9]|1[0-9][0-9]|[1-9][0-9]|[2-9])$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(ip);
        // The pattern is anchored with ^ and $, so find tests the whole string. The result is
        // negated, so true means rejected.
        return !m.find();
    }

    /**
     * 重置设备
     */
    private void resetDevice() {
        // Shows the settings loading frame; message 14 at the end hides it on every path,
        // including after an exception.
        uiHandler.sendEmptyMessage(13);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String manufacturer = deviceInfo.get("Manufacturer");
                    Log.e(logTag, "manufacturer:" + manufacturer);
                    String ip = deviceInfo.get("IPAddr");
                    boolean success = false;
                    boolean supported = true;
                    // Name tags are tried first, then Manufacturer values; the first match
                    // performs the reset.
                    if (selectedDevice.contains("Dahua")) {
                        success = dahuaCamera.factoryReset();
                    } else if (selectedDevice.contains("HIKVISION")) {
                        success = hikvisionCamera.restoreConfig();
                    } else if (selectedDevice.contains("TOPSEE")) {
                        success = topseeCamera.restoreConfig();
                    } else if (Objects.equals(deviceInfo.get("Manufacturer"), "H264")) {
                        success = DvrConfigClient.getInstance().restoreDefaults(ip);
                    } else if (Objects.equals(deviceInfo.get("Manufacturer"), "ONVIF_IPNC")) {
                        success = IpncConfigurator.getInstance().factoryReset(ip);
                    } else if (Objects.equals(deviceInfo.get("Manufacturer"), "JIUAN")) {
                        success = JiuanConfigurator.getInstance().resetToDefault(ip);
                    } else if (Objects.equals(deviceInfo.get("Manufacturer"), "onvif")) {
                        success = onvifDevice.factoryReset(ip);
                    } else if (Objects.equals(deviceInfo.get("Manufacturer"), "Samsung Techwin")) {
                        // 三星摄像机恢复出厂设置
                        success = OnvifDeviceClient.getInstance().factoryReset(ip);
                    } else if (Objects.equals(deviceInfo.get("Manufacturer"), "NVSIP")) {
                        // NVSIP 摄像机恢复出厂设置
                        success = NvsDeviceClient.getInstance().sendRestartCommand(ip, username, password);
                    } else {
                        // An unsupported device gets no toast at all.
                        supported = false;
                    }
                    if (success) {
                        // A successful reset waits 2 s, runs stopTest and tells the user the
                        // device is rebooting. A failed reset on a supported device shows a
                        // failure toast.
                        rebootDevice();
                    } else if (supported) {
                        showToast("设置失败");
                    }
                } catch (Exception e) {
                    // Exceptions, including an interrupt during the wait, are only logged, and the
                    // loading frame is still hidden.
                    e.printStackTrace();
                }
                uiHandler.sendEmptyMessage(14);
            }
        });
    }

    /**
     * 点击hik摄像头搜索
     */
    private void detectHikvision() {
        // Rescans only the two vendor managers, waits 4000 ms, then opens the activation dialog if
        // either reports devices needing activation; otherwise it shows a toast.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                showProgress("设备检测中，请等待...");
                dahuaCamera.resetSearch();
                hikvisionCamera.discoverDevices();
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                uiHandler.sendEmptyMessage(-2);
                hikvisionToActivate = !hikvisionCamera.getInactiveDevices().isEmpty();
                if (dahuaCamera.hasInactiveDevices() || !hikvisionCamera.getInactiveDevices().isEmpty()) {
                    uiHandler.sendEmptyMessage(16);
                } else {
                    showToast("未检测到设备");
                }
            }
        });
    }

    /**
     * 显示登录对话框
     */
    private void showLoginDialog() {
        // Built once and reused. LoginDialogShowListener receives this fragment and both fields
        // and handles the OK press.
        if (loginDialog == null) {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_ipc_login, null, false);
            EditText etUsername = view.findViewById(R.id.et_ipc_username);
            AutoCompleteTextView etPassword = view.findViewById(R.id.actv_password);
            loginDialog = new AlertDialog.Builder(activity)
                    .setTitle("登陆IPC")
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            loginDialog.setOnShowListener(new LoginDialogShowListener(this, etUsername, etPassword));
        }
        loginDialog.show();
    }

    /**
     * 显示已搜索到的摄像头列表
     */
    private void showChannelDialog() {
        // Starts with an empty selection and puts the select-all row at index 0 of deviceNames, so
        // a checked row i maps to deviceNames.get(i).
        selectedChannels.clear();
        deviceNames.add(0, "全选");
        final String[] items = deviceNames.toArray(new String[0]);
        // All rows start unchecked. The listener updates this array alongside setItemChecked so
        // the dialog's state stays in step with the list view.
        boolean[] checked = new boolean[items.length];
        channelDialog = new AlertDialog.Builder(activity)
                .setTitle("搜索到" + foundCount + "台设备")
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Row 0 checks or unchecks rows 1 to n together and adds or removes them
                        // from the selection without duplicates.
                        if (which == 0) {
                            for (int i = 1; i < items.length; i++) {
                                channelList.setItemChecked(i, isChecked);
                                checked[i] = isChecked;
                                if (isChecked) {
                                    if (!selectedChannels.contains(i)) {
                                        selectedChannels.add(i);
                                    }
                                } else {
                                    selectedChannels.remove((Integer) i);
                                }
                            }
                        } else {
                            checked[which] = isChecked;
                            if (isChecked) {
                                if (!selectedChannels.contains(which))
                                    selectedChannels.add(which);
                                // The header is checked automatically once every device is
                                // checked. With 3 devices there are 4 rows: checking the last
                                // device gives size 3 = 4-1. Unchecking one then gives size 2 =
                                // 4-2, which clears the header.
                                if (selectedChannels.size() == items.length - 1) {
                                    channelList.setItemChecked(0, true);
                                    checked[0] = true;
                                }
                            } else {
                                selectedChannels.remove((Integer) which);
                                if (selectedChannels.size() == items.length - 2) {
                                    channelList.setItemChecked(0, false);
                                    checked[0] = false;
                                }
                            }
                        }
                        Log.e(logTag, selectedChannels.size() + selectedChannels.toString());
                    }
                })
                .setNeutralButton("网页", null)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("极速", null)
                .create();
        channelDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                channelDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedChannels.size() != 1) {
                            return;
                        }
                        Intent intent = new Intent("com.mirotix.app.siegetreasure.fragmentipc.WebSetIPActivity");
                        selectedDevice = deviceNames.get(selectedChannels.get(0));
                        intent.putExtra("url", "http://" + selectedDevice.substring(0, selectedDevice.indexOf(" ")));
                        activity.startActivity(intent);
                        uiHandler.sendEmptyMessage(-25);
                    }
                });
                channelDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The fast button needs at least one device and opens the set-IP dialog,
                        // leaving this dialog open behind it.
                        if (selectedChannels.isEmpty()) {
                            return;
                        }
                        showSetIpDialog();
                    }
                });
            }
        });
        // Kept so the click listener can check or uncheck rows with setItemChecked.
        channelList = channelDialog.getListView();
        channelDialog.show();
    }

    private void showSetIpDialog() {
        // Built once and reused. SetIpDialogShowListener receives the fragment and the username,
        // start-IP, gateway and password fields, and message 26 closes the dialog.
        if (setIpDialog == null) {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_ipc_set_ip, null, false);
            EditText etUsername = view.findViewById(R.id.et_set_ip_username);
            AutoCompleteTextView etPassword = view.findViewById(R.id.et_set_ip_password);
            EditText etStartIp = view.findViewById(R.id.et_set_ip_start);
            EditText etIpRange = view.findViewById(R.id.et_set_ip_gateway);
            setIpDialog = new AlertDialog.Builder(activity)
                    .setTitle("请输入需求信息")
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            setIpDialog.setOnShowListener(new SetIpDialogShowListener(this, etUsername, etStartIp, etIpRange, etPassword));
        }
        setIpDialog.show();
    }

    /**
     * 显示IPv4变更对话框
     */
    private void showDirectIpDialog() {
        // Built once and reused; DeviceDirectSetIpListener resets its fields on every show.
        if (directIpDialog == null) {
            View view = LayoutInflater.from(activity).inflate(R.layout.layout_direct_ipc_set_ip, null, false);
            EditText etStartIp = view.findViewById(R.id.et_direct_set_ip_start);
            EditText etGateway = view.findViewById(R.id.et_direct_set_ip_gateway);
            directIpDialog = new AlertDialog.Builder(activity)
                    .setTitle("请输入IP")
                    .setView(view)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            directIpDialog.setOnShowListener(new DeviceDirectSetIpListener(etStartIp, etGateway));
        }
        directIpDialog.show();
    }

    /**
     * 摄像头列表
     */
    private void showDeviceSelect() {
        // Clears the previous choice, and the list starts with no row selected (-1). Tapping a row
        // only records it. OK sends 18 to open the login dialog only after a row is chosen, and
        // this dialog stays open until message 19.
        selectedDevice = null;
        deviceSelectDialog = new AlertDialog.Builder(activity)
                .setTitle("搜索到" + foundCount + "台设备")
                .setSingleChoiceItems(deviceNames.toArray(new String[0]), -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedDevice = deviceNames.get(which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        deviceSelectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                deviceSelectDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedDevice != null) {
                            uiHandler.sendEmptyMessage(18);
                        }
                    }
                });
            }
        });
        deviceSelectDialog.show();
    }

    /**
     * 激活对话框
     */
    private void showActivateDialog() {
        // A new activation dialog is built on every call, with both password fields cleared each
        // time it shows.
        View view = LayoutInflater.from(activity).inflate(R.layout.layout_hikvision_activate, null, false);
        EditText etPassword = view.findViewById(R.id.et_password);
        EditText etPasswordAgain = view.findViewById(R.id.et_password_again);
        AlertDialog activateDialog = new AlertDialog.Builder(activity)
                .setTitle("设置激活密码")
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        activateDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onShow(DialogInterface dialog) {
                etPassword.setText("");
                etPasswordAgain.setText("");
                activateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final String psw = etPassword.getText().toString();
                        String pwd2 = etPasswordAgain.getText().toString();
                        // 海康强制密码规则：长度为8-16个字符，至少包含数字和英文,可以包含特殊字符~!@#$%^&*()_-=+[]{};':’",./<>?
                        String regx = "^(?=.*\\d)(?=.*[a-zA-Z])[\\da-zA-Z~!@#$%^&*()-=_+\\[\\]{};':\",\\./<>?]{8,16}$";
                        // The admin check runs first and only while hikvisionToActivate is true.
                        // The pattern then requires 8–16 allowed characters with at least one
                        // digit and one letter: abc12345 passes, abcdefgh and 1234567 fail.
                        if (Pattern.compile("admin").matcher(psw).find() && hikvisionToActivate) {
                            showToast("海康摄像头密码不能包含\"admin\"");
                        } else if (!psw.matches(regx)) {
                            showToast("密码格式错误（8--16位字母和数字的组合,特殊字符仅可~!@#$%^&*()-=+[]{};'_:\",./<>?）");
                        } else if (psw.equals(pwd2)) {
                            activateDialog.dismiss();
                            showProgress("正在激活，请等待...");
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Dahua is activated only when it reports inactive devices;
                                    // Hikvision activation is always attempted with the same
                                    // password.
                                    if (dahuaCamera.hasInactiveDevices()) {
                                        dahuaCamera.activate(psw);
                                    }
                                    hikvisionCamera.activateDevices(psw);
                                    uiHandler.sendEmptyMessage(-2);
                                }
                            });
                        } else {
                            showToast("两次密码不一致");
                        }
                    }
                });
            }
        });
        activateDialog.show();
    }

    /**
     * 应用设置
     */
    private void applySettings() {
        // Reads the inputs on the worker and sends only values that differ from those cached by
        // loadDeviceSettings. Successful changes that alter the stream or network send 8 so the
        // preview and info reset. The loading frame covers the whole run.
        uiHandler.sendEmptyMessage(13);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String channelName = channelNameEdit.getText().toString();
                final boolean dhcp = dhcpBox.isChecked();
                final int newIndex = encodingSpinner.getSelectedItemPosition();
                // Devices tagged for hikvisionCamera go to the final else branch. The others are
                // matched by name tag or Manufacturer in this order, first match only.
                if (!selectedDevice.contains("HIKVISION")) {
                    if (selectedDevice.contains("Dahua")) {
                        if (!channelName.equals(dahuaCamera.channelName)) {
                            if (!dahuaCamera.setChannelName(channelName)) {
                                showToast("设置通道名称失败");
                            }
                        }
                        if (newIndex != dahuaCamera.encodeIndex) {
                            if (dahuaCamera.setEncodeType(newIndex)) {
                                uiHandler.sendEmptyMessage(8);
                            } else {
                                showToast("设置编码方式失败");
                            }
                        }
                        if (dhcp != dahuaCamera.dhcpEnabled) {
                            if (dahuaCamera.setDhcp(dhcp)) {
                                uiHandler.sendEmptyMessage(8);
                            } else {
                                showToast("设置DHCP失败");
                            }
                        }
                    } else if (Objects.equals(deviceInfo.get("Manufacturer"), "onvif")) {
                        if (!channelName.equals(onvifDevice.channelName)) {
                            if (!onvifDevice.setChannelName(channelName)) {
                                showToast("设置通道名称失败");
                            }
                        }
                        if (newIndex != onvifDevice.encodeType) {
                            if (onvifDevice.setEncodeType(newIndex)) {
                                uiHandler.sendEmptyMessage(8);
                            } else {
                                showToast("设置编码方式失败");
                            }
                        }
                        if (dhcp != onvifDevice.dhcpEnabled) {
                            if (onvifDevice.setDhcp(dhcp)) {
                                uiHandler.sendEmptyMessage(8);
                            } else {
                                showToast("设置DHCP失败");
                            }
                        }
                    } else if (Objects.equals(deviceInfo.get("Manufacturer"), "ONVIF_IPNC")) {
                        if (!channelName.equals(IpncConfigurator.getInstance().channelName)) {
                            if (!IpncConfigurator.getInstance().setChannelName(channelName)) {
                                showToast("设置通道名称失败");
                            }
                        }
                        // The codec is sent when the new index differs from either the main-stream
                        // or the sub-stream codec.
                        if ((newIndex != IpncConfigurator.getInstance().mainStreamCodec)
                                || (newIndex != IpncConfigurator.getInstance().subStreamCodec)) {
                            if (IpncConfigurator.getInstance().setStreamCodec(newIndex)) {
                                uiHandler.sendEmptyMessage(8);
                            } else {
                                showToast("设置编码方式失败");
                            }
                        }
                        if (dhcp != IpncConfigurator.getInstance().dhcpEnabled) {
                            if (IpncConfigurator.getInstance().setDhcp(dhcp, deviceInfo.get("MAC"))) {
                                uiHandler.sendEmptyMessage(8);
                            } else {
                                showToast("设置DHCP失败");
                            }
                        }
                    } else if (Objects.equals(deviceInfo.get("Manufacturer"), "H264")) {
                        if (!channelName.equals(DvrConfigClient.getInstance().osdText)) {
                            if (!DvrConfigClient.getInstance().setOsdChannelName(channelName)) {
                                showToast("设置通道名称失败");
                            }
                        }
                        if (newIndex != DvrConfigClient.getInstance().videoEncType) {
                            if (!DvrConfigClient.getInstance().setVideoCodec(newIndex)) {
                                showToast("设置编码方式失败");
                            } else {
                                uiHandler.sendEmptyMessage(8);
                            }
                        }
                        if (dhcp != DvrConfigClient.getInstance().useDhcp) {
                            if (DvrConfigClient.getInstance().setDhcpEnabled(dhcp)) {
                                uiHandler.sendEmptyMessage(8);
                            } else {
                                showToast("设置DHCP失败");
                            }
                        }
                    } else if (selectedDevice.contains("TOPSEE")) {
                        if (!channelName.equals(topseeCamera.title)) {
                            if (!topseeCamera.setTitle(channelName)) {
                                showToast("设置通道名称失败");
                            }
                        }
                        if (newIndex != topseeCamera.encodeFormat) {
                            if (!topseeCamera.setEncodeFormat(newIndex)) {
                                showToast("设置编码方式失败");
                            } else {
                                uiHandler.sendEmptyMessage(8);
                            }
                        }
                        if (dhcp != topseeCamera.dhcpEnabled) {
                            if (topseeCamera.setDhcpEnabled(dhcp)) {
                                uiHandler.sendEmptyMessage(8);
                                showToast("设备重启中");
                            } else {
                                showToast("设置DHCP失败");
                            }
                        }
                    } else if (Objects.equals(deviceInfo.get("Manufacturer"), "JIUAN")) {
                        // Name and codec are sent together when either one differs.
                        if (!(channelName.equals(JiuanConfigurator.getInstance().channelName))
                                || (newIndex != JiuanConfigurator.getInstance().codecIndex)) {
                            if (JiuanConfigurator.getInstance().updateEncodeConfig(channelName, newIndex)) {
                                uiHandler.sendEmptyMessage(8);
                                showToast("设置成功");
                            } else {
                                showToast("设置失败");
                            }
                        }
                    } else if (Objects.equals(deviceInfo.get("Manufacturer"), "NVSIP")) {
                        // applyDeviceSettings runs on every apply, changed or not. The DHCP and
                        // private-protocol updates below run only when newProtocol is true and the
                        // value changed.
                        if (NvsDeviceClient.getInstance().applyDeviceSettings(deviceInfo.get("IPAddr"), username, password,
                                dhcp, privateProtoBox.isChecked(), channelName, newIndex)) {
                            uiHandler.sendEmptyMessage(8);
                        }
                        if (dhcp != NvsDeviceClient.dhcpEnabled && NvsDeviceClient.newProtocol) {
                            Log.e(logTag, "进入中维新修改DHCP设置");
                            if (NvsDeviceClient.getInstance().setDhcp(username, password, dhcp)) {
                                uiHandler.sendEmptyMessage(8);
                                showToast("设备设置中");
                            } else {
                                showToast("设置DHCP失败");
                            }
                        }
                        if (privateProtoBox.isChecked() != NvsDeviceClient.privateProtoEnabled && NvsDeviceClient.newProtocol) {
                            Log.e(logTag, "进入中维新修改全网通设置");
                            if (NvsDeviceClient.getInstance().setChannelName(username, password, channelName, privateProtoBox.isChecked())) {
                                uiHandler.sendEmptyMessage(8);
                                showToast("设备设置中");
                            } else {
                                showToast("设置失败");
                            }
                        }
                    }
                } else {
                    if (!channelName.equals(hikvisionCamera.channelName)) {
                        if (!hikvisionCamera.setChannelName(channelName)) {
                            showToast("设置通道名称失败");
                        }
                    }
                    // h265Enabled is an int index, compared directly with the spinner position.
                    if (newIndex != hikvisionCamera.h265Enabled) {
                        if (!hikvisionCamera.setVideoType(newIndex)) {
                            showToast("设置编码方式失败");
                        } else {
                            uiHandler.sendEmptyMessage(8);
                        }
                    }
                    if (dhcp != hikvisionCamera.dhcpEnabled) {
                        if (hikvisionCamera.setDhcp(dhcp)) {
                            uiHandler.sendEmptyMessage(8);
                            showToast("设备正在重启");
                        } else {
                            showToast("设置DHCP失败");
                        }
                    }
                }
                // Hides the loading frame after every branch.
                uiHandler.sendEmptyMessage(14);
            }
        });
    }

    /**
     * 恢复出厂设置
     */
    private void confirmRestoreDefaults() {
        // Only the OK button starts resetDevice; cancel does nothing.
        new AlertDialog.Builder(activity)
                .setTitle("恢复出厂设置")
                .setMessage("是否确定恢复出厂设置")
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetDevice();
                    }
                })
                .create()
                .show();
    }

    /**
     * 置灰所有设置输入框
     */
    private void disableSettingsInputs() {
        // Locks every settings control and resets it to unchecked, first encoding and empty name,
        // so values from a previous device are not shown. loadDeviceSettings re-enables only what
        // the device supports.
        privateProtoBox.setEnabled(false);
        dhcpBox.setEnabled(false);
        encodingSpinner.setEnabled(false);
        channelNameEdit.setEnabled(false);
        applyButton.setEnabled(false);
        restoreButton.setEnabled(false);
        directApplyButton.setEnabled(false);
        privateProtoBox.setChecked(false);
        dhcpBox.setChecked(false);
        encodingSpinner.setSelection(0);
        channelNameEdit.setText("");
    }

    /**
     * 加载设备设置信息
     */
    @SuppressLint("SetTextI18n")
    public void loadDeviceSettings() {
        // With no logged-in device there is nothing to load.
        if (deviceInfo.isEmpty()) {
            return;
        }
        uiHandler.sendEmptyMessage(13);
        // The address and the direct-IP button are set before the load, so direct IP change stays
        // available even if the vendor load fails.
        tvInfoIpAddress.setText(getString(R.string.ipaddr) + deviceInfo.get("IPAddr"));
        directApplyButton.setEnabled(true);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Each branch loads the config on the worker and then posts a main-thread update
                // that fills and enables the controls. A failed load leaves them as
                // disableSettingsInputs left them.
                if (selectedDevice.contains("HIKVISION")) {
                    hikvisionCamera.loadDeviceInfo();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dhcpBox.setEnabled(true);
                            dhcpBox.setChecked(hikvisionCamera.dhcpEnabled);
                            encodingSpinner.setSelection(hikvisionCamera.h265Enabled);
                            encodingSpinner.setEnabled(hikvisionCamera.supportsH265);
                            channelNameEdit.setEnabled(true);
                            channelNameEdit.setText(hikvisionCamera.channelName);
                            applyButton.setEnabled(true);
                            // The restore button stays disabled for this device type and for the
                            // dahuaCamera branch below.
                            restoreButton.setEnabled(false);
                        }
                    });
                } else if (selectedDevice.contains("Dahua")) {
                    if (dahuaCamera.isEncodeEditable()) {
                        dahuaCamera.loadEncodeConfig();
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dhcpBox.setEnabled(true);
                                dhcpBox.setChecked(dahuaCamera.dhcpEnabled);
                                encodingSpinner.setSelection(dahuaCamera.encodeIndex);
                                encodingSpinner.setEnabled(dahuaCamera.encodeEnabled);
                                channelNameEdit.setEnabled(true);
                                channelNameEdit.setText(dahuaCamera.channelName);
                                applyButton.setEnabled(true);
                                restoreButton.setEnabled(false);
                            }
                        });
                    } else {
                        showToast("暂不支持修改编码方式");
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                restoreButton.setEnabled(false);
                            }
                        });
                    }
                } else if (Objects.equals(deviceInfo.get("Manufacturer"), "onvif")) {
                    if (onvifDevice.loadConfig(deviceInfo.get("IPAddr"))) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                encodingSpinner.setSelection(onvifDevice.encodeType);
                                encodingSpinner.setEnabled(onvifDevice.supportsH265);
                                dhcpBox.setEnabled(true);
                                dhcpBox.setChecked(onvifDevice.dhcpEnabled);
                                channelNameEdit.setEnabled(true);
                                channelNameEdit.setText(onvifDevice.channelName);
                                applyButton.setEnabled(true);
                                restoreButton.setEnabled(true);
                            }
                        });
                    }
                } else if (selectedDevice.contains("TOPSEE")) {
                    // This model loads only its title, so encoding and DHCP stay disabled.
                    if ("TR38Y30-ONVIF-P2P".equals(deviceInfo.get("Model"))) {
                        try {
                            topseeCamera.connectDevice(selectedDevice);
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    encodingSpinner.setEnabled(false);
                                    dhcpBox.setEnabled(false);
                                    channelNameEdit.setEnabled(true);
                                    channelNameEdit.setText(topseeCamera.title);
                                    applyButton.setEnabled(true);
                                    restoreButton.setEnabled(true);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        topseeCamera.connectDevice(selectedDevice);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                encodingSpinner.setSelection(topseeCamera.encodeFormat);
                                encodingSpinner.setEnabled(topseeCamera.h265Supported);
                                dhcpBox.setEnabled(true);
                                dhcpBox.setChecked(topseeCamera.dhcpEnabled);
                                channelNameEdit.setEnabled(true);
                                channelNameEdit.setText(topseeCamera.title);
                                applyButton.setEnabled(true);
                                restoreButton.setEnabled(true);
                            }
                        });
                    }
                } else if (Objects.equals(deviceInfo.get("Manufacturer"), "H264")) {
                    if (DvrConfigClient.getInstance().connect(deviceInfo.get("IPAddr"), username, password)) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                encodingSpinner.setSelection(DvrConfigClient.getInstance().videoEncType);
                                encodingSpinner.setEnabled(DvrConfigClient.getInstance().supportsH265);
                                dhcpBox.setEnabled(true);
                                dhcpBox.setChecked(DvrConfigClient.getInstance().useDhcp);
                                channelNameEdit.setEnabled(true);
                                channelNameEdit.setText(DvrConfigClient.getInstance().osdText);
                                applyButton.setEnabled(true);
                                restoreButton.setEnabled(true);
                            }
                        });
                    }
                } else if (Objects.equals(deviceInfo.get("Manufacturer"), "ONVIF_IPNC")) {
                    if (IpncConfigurator.getInstance().loadDeviceInfo(deviceInfo.get("IPAddr"))) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                encodingSpinner.setSelection(IpncConfigurator.getInstance().mainStreamCodec);
                                encodingSpinner.setEnabled(IpncConfigurator.getInstance().supportsH265);
                                dhcpBox.setEnabled(true);
                                dhcpBox.setChecked(IpncConfigurator.getInstance().dhcpEnabled);
                                channelNameEdit.setEnabled(true);
                                channelNameEdit.setText(IpncConfigurator.getInstance().channelName);
                                applyButton.setEnabled(true);
                                restoreButton.setEnabled(true);
                            }
                        });
                    }
                } else if (Objects.equals(deviceInfo.get("Manufacturer"), "JIUAN")) {
                    if (JiuanConfigurator.getInstance().connectDevice(deviceInfo.get("IPAddr"))) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                encodingSpinner.setSelection(JiuanConfigurator.getInstance().codecIndex);
                                encodingSpinner.setEnabled(JiuanConfigurator.getInstance().supportsH265);
                                dhcpBox.setEnabled(false);
                                channelNameEdit.setEnabled(true);
                                channelNameEdit.setText(JiuanConfigurator.getInstance().channelName);
                                applyButton.setEnabled(true);
                                restoreButton.setEnabled(true);
                            }
                        });
                    }
                } else if (Objects.equals(deviceInfo.get("Manufacturer"), "Samsung Techwin")) {
                    // 三星摄像机只开放恢复出厂设置
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            restoreButton.setEnabled(true);
                        }
                    });
                } else if (Objects.equals(deviceInfo.get("Manufacturer"), "NVSIP")) {
                    if (NvsDeviceClient.getInstance().initDevice(deviceInfo.get("IPAddr"), username, password)) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The private-protocol box is enabled only when the device
                                // supports it.
                                if (NvsDeviceClient.privateProtoSupported) {
                                    privateProtoBox.setEnabled(true);
                                    privateProtoBox.setChecked(NvsDeviceClient.privateProtoEnabled);
                                }
                                encodingSpinner.setSelection(NvsDeviceClient.encodeIndex);
                                encodingSpinner.setEnabled(NvsDeviceClient.encodeTypeEditable);
                                dhcpBox.setEnabled(true);
                                dhcpBox.setChecked(NvsDeviceClient.dhcpEnabled);
                                channelNameEdit.setEnabled(true);
                                channelNameEdit.setText(NvsDeviceClient.channelName);
                                applyButton.setEnabled(true);
                                restoreButton.setEnabled(true);
                            }
                        });
                    }
                } else {
                    // Unsupported devices keep the locked settings page.
                    showToast("暂不支持修改详细设置");
                }
                // Hides the loading frame on every branch, including the unsupported one.
                uiHandler.sendEmptyMessage(14);
            }
        });
    }

    @SuppressLint("SetTextI18n")
    public void showDeviceInfo() {
        // Runs through message 19 after login and appends each deviceInfo value to its label's
        // prefix.
        tvDhcp.setText(getString(R.string.dhcp) + deviceInfo.get("DHCP"));
        tvIpAddress.setText(getString(R.string.ipaddr) + deviceInfo.get("IPAddr"));
        tvMask.setText(getString(R.string.mask) + deviceInfo.get("Mask"));
        tvGateway.setText(getString(R.string.gateway) + deviceInfo.get("Gateway"));
        tvMac.setText(getString(R.string.mac) + deviceInfo.get("MAC"));
        tvModel.setText(getString(R.string.model) + deviceInfo.get("Model"));
        tvFirmware.setText(getString(R.string.firmware) + deviceInfo.get("FirmwareVersion"));
        tvHardware.setText(getString(R.string.hardware) + deviceInfo.get("HardwareVersion"));
        tvSn.setText(getString(R.string.sn) + deviceInfo.get("SerialNumber"));
    }

    /**
     * 查找组件
     */
    @SuppressLint("InflateParams")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only builds views here. Devices, the executor and the listeners are created in
        // onActivityCreated, which needs these views, the player surfaces among them, to exist
        // first.
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_ipc, container, false);
        // Keeps the screen on while this fragment is shown, so a running preview is not
        // interrupted by screen timeout.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The host must be an AppCompatActivity, because the toolbar is installed as its support
        // action bar.
        toolbar = rootView.findViewById(R.id.toolbar);
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);

        displayMetrics = new DisplayMetrics();
        // getRealMetrics includes system bar areas, so the sizes match the whole physical screen.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        // 初始化playerFrame的大小
        playerFrame = rootView.findViewById(R.id.playerframeLayout);
        ViewGroup.LayoutParams playerParams = playerFrame.getLayoutParams();
        playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // 16:9 player height from the width; for example 720 px wide gives 405 px.
        playerParams.height = displayMetrics.widthPixels * 9 / 16;
        playerFrame.setLayoutParams(playerParams);

        texturePlayer = rootView.findViewById(R.id.playerView);
        dahuaPlayer = rootView.findViewById(R.id.dahuaPlayer);
        hikvisionPlayer = rootView.findViewById(R.id.hikvisionPlayer);
        controlLeftButton = rootView.findViewById(R.id.ib_ipc_control_left);
        controlRightButton = rootView.findViewById(R.id.ib_ipc_control_right);
        controlTopButton = rootView.findViewById(R.id.ib_ipc_control_top);
        controlBottomButton = rootView.findViewById(R.id.ib_ipc_control_bottom);
        snapshotButton = rootView.findViewById(R.id.ib_ipc_main_snapshot);
        fullscreenButton = rootView.findViewById(R.id.ib_ipc_fullscreen);
        fullscreenExitButton = rootView.findViewById(R.id.ib_ipc_fullscreen_exit);
        hikvisionButton = rootView.findViewById(R.id.ib_ipc_hikvision);
        ipButton = rootView.findViewById(R.id.ib_ipc_ip);
        searchButton = rootView.findViewById(R.id.ib_ipc_search0);
        progressBar = rootView.findViewById(R.id.ipc_pb);
        tvCurrentV = rootView.findViewById(R.id.tv_current_v);
        tvTesterI = rootView.findViewById(R.id.tv_tester_i);
        tvMainResolution = rootView.findViewById(R.id.tv_ipc_main_resolution);
        fullSearchSwitch = rootView.findViewById(R.id.iv_full_search);
        pager = rootView.findViewById(R.id.viewPager);

        // Inflated without a parent because the pager adds it; it becomes page 0.
        View infoView = inflater.inflate(R.layout.layout_info, null);
        pageViews = new ArrayList<>();
        pageViews.add(infoView);
        tvDhcp = infoView.findViewById(R.id.tv_dhcp);
        tvFirmware = infoView.findViewById(R.id.tv_firmware);
        tvGateway = infoView.findViewById(R.id.tv_gateway);
        tvHardware = infoView.findViewById(R.id.tv_hardware);
        tvIpAddress = infoView.findViewById(R.id.tv_ipaddress);
        tvMac = infoView.findViewById(R.id.tv_mac);
        tvMask = infoView.findViewById(R.id.tv_mask);
        tvModel = infoView.findViewById(R.id.tv_model);
        tvResolution = infoView.findViewById(R.id.tv_resolution);
        tvSn = infoView.findViewById(R.id.tv_sn);
        tvEncode = infoView.findViewById(R.id.tv_encode);
        hikvisionAppButton = infoView.findViewById(R.id.btn_open_app_hkn);
        dahuaAppButton = infoView.findViewById(R.id.btn_open_app_dahua);
        univiewAppButton = infoView.findViewById(R.id.btn_open_uniview);
        tiandyAppButton = infoView.findViewById(R.id.btn_open_tiandy);
        tplinkAppButton = infoView.findViewById(R.id.btn_open_tplink);
        mercuryAppButton = infoView.findViewById(R.id.btn_open_mercury);
        seetongAppButton = infoView.findViewById(R.id.btn_open_seetong);
        // Sets each shortcut's icon before its click listener launches the app or shows its
        // not-installed tip.
        updateAppIcons();
        hikvisionAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchApp("com.hikvision.cloudlink", "易调试未安装");
            }
        });
        dahuaAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchApp("com.mm.android.lc", "乐橙未安装");
            }
        });
        univiewAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchApp("com.uniview.unvlink", "宇视云未安装");
            }
        });
        tiandyAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchApp("com.tiandy.easylive", "天地伟业未安装");
            }
        });
        tplinkAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchApp("com.tplink.ipc", "TP-Link物联未安装");
            }
        });
        mercuryAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchApp("com.mercury.ipc", "水星安防未安装");
            }
        });
        seetongAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchApp("com.seetong.app.seetong", "Seetong未安装");
            }
        });

        // Becomes page 1, the settings page.
        View settingsView = inflater.inflate(R.layout.layout_ipc_set, null);
        pageViews.add(settingsView);
        privateProtoBox = settingsView.findViewById(R.id.cbPrivateProto);
        dhcpBox = settingsView.findViewById(R.id.cbDhcp);
        tvInfoIpAddress = settingsView.findViewById(R.id.tv_info_ipaddress);
        encodingSpinner = settingsView.findViewById(R.id.spinnerEncType);
        channelNameEdit = settingsView.findViewById(R.id.etChanName);
        applyButton = settingsView.findViewById(R.id.btIPCSet);
        restoreButton = settingsView.findViewById(R.id.btSetSystemDefault);
        directApplyButton = settingsView.findViewById(R.id.bt_direct_IPCSet);
        loadingFrame = settingsView.findViewById(R.id.fl_pb);
        // The settings start locked until a device's settings load.
        disableSettingsInputs();
        return rootView;
    }

    /**
     * 初始化对象和变量
     */
    private void initDevices() {
        // Runs from onActivityCreated after onCreateView, so the views passed below exist. It
        // creates the per-fragment state and fetches the vendor singletons.
        executor = Executors.newCachedThreadPool();
        mediaScanner = new MediaScannerConnection(activity, this);
        progressDialog = new ProgressDialog(activity);
        // Only code can close the progress dialog; tapping outside it does nothing.
        progressDialog.setCanceledOnTouchOutside(false);
        deviceNames = new ArrayList<>();
        forceSearch = false;
        selectedChannels = new ArrayList<>();
        passwords = new ArrayList<>();
        receiverCount = 0;
        deviceInfo = new HashMap<>();
        playing = false;
        orientation = Configuration.ORIENTATION_PORTRAIT;
        foundCount = 0;

        String key = "YOUR_EASYPLAYER_LICENSE_KEY";
        // The EasyPlayerClient renders into texturePlayer and reports through a ResultReceiver
        // whose Handler uses the calling thread's looper.
        player = new EasyPlayerClient(activity, key,
                texturePlayer, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // 结果码为2时刷新码流信息并隐藏加载进度
                if (resultCode == 2) {
                    uiHandler.sendEmptyMessage(11);
                }
            }
        }, null);
        titleShown = false;

        Log.e(logTag, "initDta: ");
        // The singletons take their render surfaces here, so those surfaces must come from this
        // fragment's layout.
        dahuaCamera = com.mirotix.app.siegetreasure.fragmentipc.player.DahuaCamera.getInstance(dahuaPlayer);
        hikvisionCamera = com.mirotix.app.siegetreasure.fragmentipc.camera.HikDeviceManager.getInstance(hikvisionPlayer);
        topseeCamera = com.mirotix.app.siegetreasure.fragmentipc.t.IpcDeviceManager.getInstance();
        deviceSearcher = DeviceRegistry.getInstance();
        onvifDevice = OnvifDevice.getInstance();
    }

    @Override
    public void onPause() {
        // Leaving the screen stops the preview and clears device state; the receiver stays
        // registered.
        stopTest();
        super.onPause();
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onResume() {
        super.onResume();
        //Android6.0以上，获取粗略定位权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            // On Android 6.0 and later without coarse location, a dialog requests it and returns
            // early, so the receiver and service are not started on this resume.
            new AlertDialog.Builder(activity)
                    .setTitle("位置信息已关闭")
                    .setMessage("从 Android 6.0 之后，在某些情况下软件无法在位置信息关闭的状态下扫描Wi-Fi。")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 7);
                        }
                    }).show();
            return;
        }
        // A hidden fragment registers nothing; onHiddenChanged registers when it is shown.
        if (!isHidden()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            registerStatusReceiver();
        }
        updateAppIcons();
    }

    /**
     * 注册状态接收器
     */
    private void registerStatusReceiver() {
        // Registers only once. connected is reset to false so the buttons wait for a fresh
        // connected broadcast.
        if (receiverCount == 0) {
            connected = false;
            IntentFilter filter = new IntentFilter();
            filter.addAction(TesterService.locationAction);
            filter.addAction(TesterService.connectedAction);
            filter.addAction(TesterService.disconnectAction);
            filter.addAction(TesterService.connectingAction);
            filter.addAction(VCService.vcAction);
            activity.registerReceiver(statusReceiver, filter);
            receiverCount++;
        }
        // The service is started only when it is not already running.
        if (TesterService.isRunning) {
            return;
        }
        activity.startService(new Intent(activity, TesterService.class));
    }

    /**
     * 恢复屏幕方向
     */
    private void restoreOrientation() {
        // Stops the preview, then requests portrait when the stored value is Configuration
        // landscape (2). A stored 1 already means portrait in both constant sets.
        stopPreview();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        activity.setRequestedOrientation(orientation);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initDevices creates the executor and managers that the listeners use.
        initDevices();
        bindListeners();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        super.onAttach(context);
        // From API 23 the framework calls this overload, and super.onAttach(context) also calls
        // onAttach(Activity). The version check there prevents a second markAttached.
        markAttached(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before API 23 only this overload runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            markAttached(activity);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver if needed and stops the service when the fragment is destroyed.
        shutdownTester();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, clearDeviceInfo stops touching views.
        attached = false;
    }

    protected void markAttached(Context context) {
        attached = true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding unregisters the receiver, stops the service and resets the screen. Showing
        // registers again and starts the service if it is not running.
        if (hidden) {
            shutdownTester();
            stopTest();
        } else {
            registerStatusReceiver();
        }
    }

    /**
     * 读取密码
     */
    final void loadPasswords() {
        // Reads pd0, pd1 and pd2 in order and stops at the first missing key, so the list has no
        // gaps. For example, if only pd0 and pd2 exist, only pd0 is loaded.
        passwords.clear();
        prefs = activity.getSharedPreferences("ipc_password", Context.MODE_PRIVATE);
        if (prefs.contains("pd0")) {
            passwords.add(prefs.getString("pd0", null));
            if (prefs.contains("pd1")) {
                passwords.add(prefs.getString("pd1", null));
                if (prefs.contains("pd2")) {
                    passwords.add(prefs.getString("pd2", null));
                }
            }
        }
    }

    /**
     * 提示设备正在重启
     */
    private void rebootDevice() throws InterruptedException {
        // Runs on the worker: waits 2 s, then runs stopTest through message 8, then shows the
        // reboot toast.
        Thread.sleep(2000);
        uiHandler.sendEmptyMessage(8);
        showToast("正在重启设备，初始化需要较长时间，请等待");
    }

    /**
     * 保存密码
     */
    private void savePasswords() {
        // Keeps the last three passwords, most recent in pd0. An index of 0 writes nothing. A
        // larger index moves that password to the front and keeps the others in order: [a, b, c]
        // with c gives c, a, b. A new password d gives d, a, b and drops c.
        int index = passwords.indexOf(password);
        if (prefs == null) {
            prefs = activity.getSharedPreferences("ipc_password", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        int size = passwords.size();
        // With two stored, the second moves first: [a, b] with b gives b, a.
        if (index > 0) {
            if (size == 2) {
                editor.putString("pd0", passwords.get(1));
                editor.putString("pd1", passwords.get(0));
            } else if (size == 3) {
                editor.putString("pd0", passwords.get(index));
                if (index == 1) {
                    editor.putString("pd1", passwords.get(0));
                    editor.putString("pd2", passwords.get(2));
                } else {
                    editor.putString("pd1", passwords.get(0));
                    editor.putString("pd2", passwords.get(1));
                }
            }
        } else if (index == -1) {
            // A new password goes to pd0 and shifts up to two older ones down one slot.
            editor.putString("pd0", password);
            if (size != 0) {
                editor.putString("pd1", passwords.get(0));
                if (size != 1) {
                    editor.putString("pd2", passwords.get(1));
                }
            }
        }
        // apply writes asynchronously; the in-memory list is reloaded only by loadPasswords.
        editor.apply();
    }

}
