/*
 * Checks that the access-point screen, opened from the More tab, lists one row per Wi-Fi scan
 * result in the order given, each showing the SSID, then the BSSID, channel and signal level.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.mirotix.app.siegetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class APActivityTest {

    /**
     * Builds a scan result holding only the fields the rows show: frequency in MHz, level in dBm.
     */
    private static ScanResult ap(String ssid, String bssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = frequency;
        result.level = level;
        return result;
    }

    @Test
    public void listsTheAccessPointsOfOneScan() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The shadowed WifiManager reports these three results as the latest scan before the
        // screen opens.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ap("office", "00:11:22:33:44:55", 2437, -48),
                ap("lab-5g", "00:11:22:33:44:66", 5745, -71),
                ap("old", "00:11:22:33:44:77", 2484, -90)));

        Activity ap = MoreTab.open(R.id.bt_ap);
        ListView list = ap.findViewById(R.id.lv_ap);
        assertEquals(3, list.getAdapter().getCount());
        // The channel comes from the frequency: 2437 MHz is (2437−2407)/5 = 6 and 5745 MHz is
        // (5745−5000)/5 = 149. 2484 MHz is channel 14, which falls outside the 5 MHz steps of the
        // 2.4 GHz band.
        assertEquals("office\n00:11:22:33:44:55 · 信道 6 · -48 dBm", list.getAdapter().getItem(0));
        assertEquals("lab-5g\n00:11:22:33:44:66 · 信道 149 · -71 dBm", list.getAdapter().getItem(1));
        assertEquals("old\n00:11:22:33:44:77 · 信道 14 · -90 dBm", list.getAdapter().getItem(2));
    }
}
