/*
 * Runs one Wi-Fi scan when the screen opens and fills the list with a row per access point once
 * results arrive. The receiver unregisters itself on the first results broadcast, so later scans
 * by the system do not change the list. onDestroy only unregisters when that broadcast never came.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirotix.app.siegetreasure.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the access points in range from one Wi-Fi scan: SSID, BSSID, channel and level.
 */
public class APActivity extends AppCompatActivity {
    private WifiManager wifiManager;
    private ArrayAdapter<String> apAdapter;

    /**
     * Set to null after unregistering itself so onDestroy does not unregister it a second time,
     * which Android rejects with an exception.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceiver(this);
            scanReceiver = null;
            List<String> rows = new ArrayList<>();
            for (ScanResult result : wifiManager.getScanResults()) {
                // 2.4 GHz: channel 1 at 2412 MHz, 14 at 2484 MHz; 5 GHz: channel n at 5000 + 5n MHz
                int channel = result.frequency == 2484 ? 14
                        : result.frequency < 5000 ? (result.frequency - 2407) / 5 : (result.frequency - 5000) / 5;
                // For example, 2437 MHz gives (2437-2407)/5 = 6 and 5180 MHz gives (5180-5000)/5 =
                // 36.
                rows.add(getString(R.string.ap_item, result.SSID, result.BSSID, channel, result.level));
            }
            // Clearing first makes the list show only this scan's rows.
            apAdapter.clear();
            apAdapter.addAll(rows);
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide transition applies to this screen closing,
        // whichever way it is closed.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap);

        Toolbar toolbar = findViewById(R.id.toolbar_ap);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        apAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView apList = findViewById(R.id.lv_ap);
        apList.setAdapter(apAdapter);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Registered before startScan so the results broadcast cannot arrive unheard.
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }
    }
}
