/*
 * Shows the app version, links to other screens, and runs a self-update check. checkUpdate reads
 * an XML description on a worker thread, storing the name, versionCode and url tags in fields.
 * messageHandler, on the UI thread, turns a differing version into a download prompt; downloadApk
 * then streams the file into the external cache and passes it to installApk. Worker threads and
 * the handler share state through fields such as toastMessage and apkFile. onCreate must set
 * versionCode before any check runs, and a check must finish before downloadApk can use apkName
 * and apkUrl.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.gallery.ConfigLoader;
import app.gallery.FileUtils;

import com.mirotix.app.siegetreasure.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class AboutActivity extends AppCompatActivity {

    /**
     * remoteVersionCode stays null until a versionCode tag is read; versionCode holds the
     * installed version code as text so the two can be compared as strings.
     */
    private String remoteVersionCode = null, versionCode;
    private String apkName = null, apkUrl = null;
    private InputStream updateStream;
    private File apkFile;
    private ProgressDialog progressDialog;
    private String toastMessage;

    /**
     * One listener serves the toolbar navigation and all four buttons, and dispatches on the
     * clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // A click from a view with no id closes the screen; onCreate also attaches this
                // listener to the toolbar navigation.
                case View.NO_ID:
                    finish();
                    break;
                case R.id.bt_check_update:
                    checkUpdate();
                    break;
                case R.id.bt_sweep:
                    // Screens are opened through implicit action strings, and each opening slides
                    // in from the right.
                    startActivity(new Intent("com.mirotix.app.siegetreasure.fragmentmore.SweepActivity"));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;
                case R.id.bt_license:
                    startActivity(new Intent("com.mirotix.app.siegetreasure.guide.LicenseActivity"));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;
                case R.id.bt_privacy:
                    startActivity(new Intent("com.mirotix.app.siegetreasure.guide.PrivacyActivity"));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * UI 处理函数
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        @SuppressWarnings("deprecation")
        public void handleMessage(Message message) {
            // Worker threads post what 2 to ask about downloading and what 3 to show toastMessage.
            // The text is read when the message is handled, not when it is sent.
            switch (message.what) {
                case 2: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                    builder.setTitle("检测到新版本，是否自动下载");
                    builder.setCancelable(false);
                    // The dialog cannot be cancelled, so the user must pick one of the two
                    // buttons.
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            toastMessage = "即将开始自动下载";
                            // The toast is queued and appears after this click returns, while
                            // downloadApk is already showing its progress dialog on this thread.
                            messageHandler.sendEmptyMessage(3);
                            downloadApk();
                        }

                    });
                    // A null listener just dismisses the dialog, and no download starts.
                    builder.setNegativeButton("取消", null);
                    builder.create().show();
                }
                break;
                case 3: {
                    Toast.makeText(AboutActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
                }
                break;
                default:
                    break;
            }
        }
    };

    private void checkUpdate() {

        // On Android 8.0 and later, without permission to install packages, no check runs at all.
        // The user is sent to settings and must press the button again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            Toast.makeText(getApplicationContext(), "Android 8.0 及以上系统需要授予权限才能安装应用！", Toast.LENGTH_LONG).show();
            requestInstallPermission();
        } else {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The XML address comes from the "apk_xml" config entry; the
                            // connection attempt gives up after 5000 ms.
                            URL url = new URL(ConfigLoader.getInstance().getConfig("apk_xml")); //检测版本信息
                            /** HttpURLConnection */
                            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                            httpURLConnection.setRequestMethod("GET");
                            httpURLConnection.setConnectTimeout(5000);
                            httpURLConnection.connect();
                            updateStream = httpURLConnection.getInputStream();

                            /** 获取xml对象 */
                            XmlPullParser xmlPullParser = Xml.newPullParser();
                            xmlPullParser.setInput(updateStream, "utf-8");
                            int type = xmlPullParser.getEventType();
                            // Every start tag in the document is matched by name alone, whatever
                            // its nesting, and nextText reads its text. If a tag appears twice,
                            // the later value overwrites the earlier one.
                            while (type != XmlPullParser.END_DOCUMENT) {
                                switch (type) {
                                    case XmlPullParser.START_TAG:
                                        if ("name".equals(xmlPullParser.getName())) {
                                            apkName = xmlPullParser.nextText();
                                        } else if ("versionCode".equals(xmlPullParser.getName())) {
                                            remoteVersionCode = xmlPullParser.nextText();
                                        } else if ("url".equals(xmlPullParser.getName())) {
                                            apkUrl = xmlPullParser.nextText();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                type = xmlPullParser.next();
                            }
                            updateStream.close();

                            // Any string difference counts as a new version, even an older one.
                            // For example, installed "12" against remote "11" still prompts. If
                            // the versionCode tag is missing, the null value leads to "no new
                            // version".
                            if (null != remoteVersionCode && !versionCode.equals(remoteVersionCode)) {
                                messageHandler.sendEmptyMessage(2);
                            } else {
                                toastMessage = "未发现新版本";
                                messageHandler.sendEmptyMessage(3);
                            }
                        } catch (Exception e) {
                            toastMessage = "获取更新失败，请稍后重试";
                            messageHandler.sendEmptyMessage(3);
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void installApk() {
        /**
         * 跳转至系统安装页面
         */
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addCategory(Intent.CATEGORY_DEFAULT);
        // The installer runs in its own task and gets read access to the URI that FileUtils.toUri
        // builds for apkFile.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setDataAndType(FileUtils.toUri(getApplicationContext(), apkFile),
                "application/vnd.android.package-archive");
        startActivity(install);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void requestInstallPermission() {
        Intent install = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
    }

    public void downloadApk() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIcon(R.mipmap.ic_launcher_108px);
        progressDialog.setTitle("正在下载");
        progressDialog.setMessage(apkName);
        // The maximum is 100 because the loop below reports progress as a whole percentage.
        progressDialog.setMax(100);
        progressDialog.show();

        new Thread(new Runnable() {
            public void run() {
                /** 判断Apk文件是否存在 */
                apkFile = new File(getExternalCacheDir() + File.separator + apkName);
                if (!isInsideCacheDir(apkFile)) {
                    progressDialog.dismiss();
                    toastMessage = "获取更新失败，请稍后重试";
                    messageHandler.sendEmptyMessage(3);
                    return;
                }
                // The stream below opens in append mode, so an old file must be removed first, or
                // new bytes would be added after the old content.
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                try {

                    HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(apkUrl).openConnection();
                    httpURLConnection.setConnectTimeout(4000);
                    // Asking for an uncompressed transfer keeps Content-Length equal to the bytes
                    // actually read, which the percentage depends on.
                    httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
                    httpURLConnection.connect();

                    /** 获取文件大小 */
                    int length = httpURLConnection.getContentLength();
                    InputStream inputStream = httpURLConnection.getInputStream();

                    /** 创建一个Apk缓存文件 */
                    FileOutputStream fileOutputStream = new FileOutputStream(apkFile, true);
                    int count = 0;
                    byte[] bs = new byte[8192];
                    int len;
                    int lastProgress = 0;

                    /** Loop */
                    while ((len = inputStream.read(bs)) > 0) {
                        count += len;
                        // For example, 4096 bytes read of 8192 gives 50. If the length is unknown
                        // (-1), the result is negative, never exceeds lastProgress, and the bar
                        // stays at 0.
                        int progress = (int) ((float) count / length * 100);
                        // 每下载1%更新一次进度条
                        if (progress > lastProgress) {
                            progressDialog.setProgress(progress);
                            lastProgress = progress;
                        }
                        fileOutputStream.write(bs, 0, len);
                        fileOutputStream.flush();
                    }

                    /** 下载完成 */
                    progressDialog.dismiss();
                    // The loop ends when read returns -1 at end of stream; then the dialog closes
                    // and the installer opens.
                    installApk();

                    fileOutputStream.flush();
                    fileOutputStream.close();
                    inputStream.close();

                } catch (Exception e) {
                    progressDialog.dismiss();
                    toastMessage = "获取更新失败，请稍后重试";
                    messageHandler.sendEmptyMessage(3);
                    Log.e("下载位置", String.valueOf(e));
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Appending the separator
     * means a sibling directory whose name starts with the cache name does not match, and neither
     * does the cache directory itself. If a path cannot be resolved, the file is refused.
     */
    private boolean isInsideCacheDir(File file) {
        try {
            String base = new File(String.valueOf(getExternalCacheDir())).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Closing plays the reverse slide of the one used when opening the linked screens.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @SuppressWarnings("all")
    @Override
    public Resources getResources() {
        // 禁止字体跟随系统变化而变化
        Resources res = super.getResources();
        // Each call merges a default configuration into the resources, which puts fontScale back
        // to 1 whatever the system font size is.
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        res.updateConfiguration(configuration, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbarAbout = findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbarAbout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation click reaches clickListener and closes the screen.
        toolbarAbout.setNavigationOnClickListener(clickListener);

        TextView versionText = findViewById(R.id.tv_version);
        Button btnCheckUpdate = findViewById(R.id.bt_check_update);
        Button btnSweep = findViewById(R.id.bt_sweep);
        Button btnLicense = findViewById(R.id.bt_license);
        Button btnPrivacy = findViewById(R.id.bt_privacy);

        btnCheckUpdate.setOnClickListener(clickListener);
        btnSweep.setOnClickListener(clickListener);
        btnLicense.setOnClickListener(clickListener);
        btnPrivacy.setOnClickListener(clickListener);

        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Reads this app's own package info. The version code and name shown below come from
            // it.
            packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The int code becomes text, for example 12 becomes "12", which checkUpdate compares with
        // the versionCode tag's text.
        versionCode = String.valueOf(packageInfo.versionCode);
        versionText.setText("攻城宝 V" + packageInfo.versionName);
    }
}
