/*
 * Drives the About screen, reached through the More tab, against a local HTTP server that serves a
 * temporary folder on port 8080. Each update test writes an update.xml naming a version code and
 * its APK's URL, taps the update-check button and follows the dialogs. Because the screen answers
 * only after the server replies, the tests poll with MoreTab.waitFor. The cases are a newer
 * version downloaded and handed to the installer, a missing APK, and the licence, privacy and
 * scan-code screens.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.guide.LicenseActivity;
import com.mirotix.app.siegetreasure.guide.PrivacyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import appserver.AppServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * A fresh folder for each test. Its root is the server's root, so a file at
     * SSCWebApp/download/x is served at /SSCWebApp/download/x.
     */
    @Rule
    public TemporaryFolder www = new TemporaryFolder();

    private AppServer server;
    private File download;

    @Before
    public void startServer() throws Exception {
        download = www.newFolder("SSCWebApp", "download");
        // The port is the one conf.properties names; another build may hold it for a moment.
        for (int i = 0; server == null; i++) {
            try {
                server = new AppServer(www.getRoot()).start(8080);
            } catch (BindException e) {
                // Gives up after the 61st failed bind, having slept 60 × 500 ms = 30 s, and
                // rethrows that BindException.
                if (i == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /**
     * Frees port 8080 so that the next test's startServer can bind it.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Publishes update.xml with the APK name and download URL derived from the version code;
     * offer("2") points at siegetreasure-2.apk in the download folder.
     */
    private void offer(String versionCode) throws IOException {
        String xml = "<update><name>siegetreasure-" + versionCode + ".apk</name><versionCode>" + versionCode
                + "</versionCode><url>http://127.0.0.1:8080/SSCWebApp/download/siegetreasure-" + versionCode
                + ".apk</url></update>";
        Files.write(new File(download, "update.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Filled with a fixed byte so that the saved copy can be compared byte for byte.
        byte[] apk = new byte[50000];
        Arrays.fill(apk, (byte) 7);
        Files.write(new File(download, "siegetreasure-2.apk").toPath(), apk);
        offer("2");
        // Makes the shadowed package manager report that this app may request package installs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);

        final Activity about = MoreTab.open(R.id.bt_about);
        assertEquals("攻城宝 V1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        about.findViewById(R.id.bt_check_update).performClick();
        assertTrue(MoreTab.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog offerDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("检测到新版本，是否自动下载", shadowOf(offerDialog).getTitle().toString());
        offerDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The one-element array lets the lambda store the intent it polls for, since a lambda can
        // capture only effectively final locals.
        final Intent[] install = new Intent[1];
        assertTrue(MoreTab.waitFor(() -> (install[0] = shadowOf(about).getNextStartedActivity()) != null));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.mirotix.app.siegetreasure.FileProvider", install[0].getData().getAuthority());
        // The APK is expected in the external cache directory, under the name that update.xml
        // gives.
        File saved = new File(about.getExternalCacheDir(), "siegetreasure-2.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog is the download's progress dialog, and it must close by itself.
        assertTrue(MoreTab.waitFor(() -> !progress.isShowing()));

        // Version code 1 does not count as newer than the installed app, so the same button now
        // only shows a toast.
        offer("1");
        about.findViewById(R.id.bt_check_update).performClick();
        assertTrue(MoreTab.waitFor(() -> "未发现新版本".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aFailedDownloadClosesItsProgressAndSaysSo() throws Exception {
        offer("3"); // its file is not on the server
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        Activity about = MoreTab.open(R.id.bt_about);
        about.findViewById(R.id.bt_check_update).performClick();
        assertTrue(MoreTab.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Taken right after confirming, this is the progress dialog. The missing file must still
        // close it and end in the failure toast.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(MoreTab.waitFor(() -> !progress.isShowing()));
        assertTrue(MoreTab.waitFor(() -> "获取更新失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void licencePrivacyAndScanCodeScreensOpen() {
        Activity about = MoreTab.open(R.id.bt_about);
        about.findViewById(R.id.bt_license).performClick();
        assertTrue(MoreTab.startNext(about) instanceof LicenseActivity);
        about.findViewById(R.id.bt_privacy).performClick();
        assertTrue(MoreTab.startNext(about) instanceof PrivacyActivity);
        about.findViewById(R.id.bt_sweep).performClick();
        // Only the QR image is checked here, not the screen's class.
        Activity sweep = MoreTab.startNext(about);
        assertNotNull(((ImageView) sweep.findViewById(R.id.iv_qr_code)).getDrawable());
    }
}
