/*
 * Checks network and Wi-Fi state against a test device whose SSID contains testSsidKeyword.
 * checkConnection reports problems only by throwing. promptWifiSetup instead returns false after
 * showing a dialog that offers the fitting settings step. Both methods reassign the shared static
 * manager fields on every call, and the listener in the Wi-Fi-off dialog reads wifiManager at the
 * moment the button is pressed.
 */
package app.gallery;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;

/**
 * Wi-Fi 相关检查工具，涉及到 WifiManager 连接相关的检查判断方法都在这里面。
 * */
public class WifiChecker {
    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;
    private static NetworkInfo networkInfo;
    private static String testSsidKeyword = "IPCTEST"; // 测试仪相关的 SSID 构成的关键词

    // 检查 Wifi 连接状态
    public static void checkConnection(Context context) throws Exception {
        // Throws a bare Exception with no message when there is no active network or it is
        // unavailable, so callers only learn that some check failed.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();

        if ((networkInfo == null) || !networkInfo.isAvailable()) {
            throw new Exception();
        }

        // 检查连接的 Wifi 网络是否是测试仪
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getSSID may return the name wrapped in quotes, which contains still matches. Unlike
        // promptWifiSetup, being joined to such an SSID makes this method throw.
        String ssid = wifiManager.getConnectionInfo().getSSID();

        if (ssid.contains(testSsidKeyword)) {
            throw new Exception();
        }
    }

    /**
     * Returns true only when Wi-Fi is on and the connected SSID contains testSsidKeyword. Every
     * other case returns false and shows a dialog.
     */
    public static boolean promptWifiSetup(final Context context) {
        Log.e("MyCheck", "checkPermission: ");

        wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        final AlertDialog.Builder dialog;

        // Branches are tried in order: Wi-Fi off, then location access on 6.0 and above, then the
        // SSID. Each dialog therefore names only the first unmet condition.
        if (!wifiManager.isWifiEnabled()) {
            dialog = new AlertDialog.Builder(context)
                    .setTitle("提示")
                    .setMessage("为保证IPC页面正常使用，请关闭移动数据开启WIFI")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Turns Wi-Fi on directly rather than opening settings; nothing
                            // re-checks afterwards, so the caller must call again to learn the
                            // outcome.
                            wifiManager.setWifiEnabled(true);
                        }
                    });

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (!LocationUtils.isLocationEnabled(context) ||
                (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED))) {

            // From Android 6.0 the SSID may not be readable while location is off or coarse
            // location is denied, so this dialog opens the location settings. Below 6.0 the SSID
            // is checked straight away.
            dialog = new AlertDialog.Builder(context)
                    .setTitle("位置信息已关闭")
                    .setMessage("从 Android 6.0 之后，在某些情况下软件无法在位置信息关闭的状态下扫描Wi-Fi。")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    });

        } else if (wifiManager.getConnectionInfo().getSSID().contains(testSsidKeyword)) {
            return true;

        } else {
            // Reached when Wi-Fi is on and the SSID is readable but lacks the keyword. This dialog
            // only informs and offers no action.
            dialog = new AlertDialog.Builder(context)
                    .setTitle("提示")
                    .setMessage("\t\t\t\t测试仪未连接成功，请检查测试仪是否打开。\n\t\t\t\t若已打开未连接成功可手动连接，WIFI信号名称包含" +
                            testSsidKeyword + "的网络，密码：88888888")
                    .setNegativeButton(android.R.string.ok, null);

        }

        // Showing a dialog needs a context that can host one, such as an Activity.
        dialog.show();
        return false;
    }
}
