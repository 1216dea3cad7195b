/*
 * Estimates how many gigabytes of storage recorded video needs over a number of days. Three
 * spinners cascade: choosing a codec swaps the resolution list, choosing a resolution picks a
 * default bitrate entry, and choosing a bitrate entry parses its number into the bitrate field.
 * The calculate button multiplies that bitrate by the channel and day counts and shows the size.
 * The toolbar's back arrow goes through finish(), which plays the reverse slide transition.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mirotix.app.siegetreasure.R;

import java.math.BigDecimal;

/**
 * Function: 视频存储空间计算
 */

public class StorageActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Spinner codecSpinner;
    private Spinner resolutionSpinner;
    private Spinner streamSpinner;
    private EditText channelsEdit;
    private EditText daysEdit;
    private Button calculateButton;
    private TextView resultText;

    private ArrayAdapter<String> resolutionAdapter;
    /**
     * Bitrate in Kbps parsed from the selected stream entry; it stays 0 until the stream spinner
     * reports a selection, so calculating before then gives 0.
     */
    private int bitrate = 0;
    /**
     * Read from string arrays in onCreate and used by the codec callback to rebuild the resolution
     * list.
     */
    private String[] h264Resolutions, h265Resolutions;

    private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A new adapter puts the resolution spinner back on its first entry, and that
            // selection's callback sets the default bitrate. The setSelection calls here set the
            // same default at once.
            if (parent == codecSpinner){
                if (position == 0){ // 选择编码类型为H264
                    resolutionAdapter = new ArrayAdapter<>(StorageActivity.this,
                            android.R.layout.simple_spinner_dropdown_item, h264Resolutions);
                    resolutionSpinner.setAdapter(resolutionAdapter);
                    // Stream index 4 matches the default that the resolution branch below gives
                    // the first H264 resolution.
                    streamSpinner.setSelection(4);
                } else {    // 选择编码类型为H265
                    resolutionAdapter = new ArrayAdapter<>(StorageActivity.this,
                            android.R.layout.simple_spinner_dropdown_item, h265Resolutions);
                    resolutionSpinner.setAdapter(resolutionAdapter);
                    // Index 5 likewise matches the first H265 resolution's default below.
                    streamSpinner.setSelection(5);
                }
            } else if (parent == resolutionSpinner){
                // 根据编码类型和分辨率选择默认码流
                if (codecSpinner.getSelectedItemPosition() == 0){
                    // Resolution positions with no case (past 2 for H264, past 3 for H265) leave
                    // the current stream selection unchanged.
                    switch (position){
                        case 0:
                            streamSpinner.setSelection(4);
                            break;
                        case 1:
                            streamSpinner.setSelection(5);
                            break;
                        case 2:
                            streamSpinner.setSelection(8);
                            break;
                    }
                } else {
                    switch (position){
                        case 0:
                            streamSpinner.setSelection(5);
                            break;
                        case 1:
                            streamSpinner.setSelection(7);
                            break;
                        case 2:
                            streamSpinner.setSelection(8);
                            break;
                        case 3:
                            streamSpinner.setSelection(9);
                            break;
                    }
                }

            } else if (parent == streamSpinner){
                // The entry must start with digits followed by "K": "2048Kbps" parses to 2048.
                // Without a "K", indexOf returns -1 and subSequence throws.
                String stream = parent.getSelectedItem().toString();
                bitrate = Integer.parseInt((String) stream.subSequence(0, stream.indexOf("K")));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                // The toolbar's navigation arrow has no id, so NO_ID identifies it; onCreate wires
                // it to this listener.
                case View.NO_ID:    // 工具栏上的返回按钮被按下
                    finish();
                    break;

                case R.id.bt_calculation:
                    String channels = channelsEdit.getText().toString();
                    String days = daysEdit.getText().toString();
                    // Only emptiness is checked here; parseInt still needs plain digits that fit
                    // in an int.
                    if (!channels.isEmpty() && !days.isEmpty()){
                        int channelsNum = Integer.parseInt(channels);
                        int daysNum = Integer.parseInt(days);
                        BigDecimal channelBigDecimal = new BigDecimal(channelsNum);
                        BigDecimal day = new BigDecimal(daysNum);
                        BigDecimal kbps = new BigDecimal(bitrate);
                        BigDecimal size = kbps.multiply(day).multiply(channelBigDecimal).multiply(new BigDecimal(3600)).multiply(new BigDecimal(24));  // 码流kbps * (day * channels * 3600 * 24)
                        // Kbit 换算为 GB：除以 8 * 1024 * 1024
                        BigDecimal divisor = new BigDecimal(1024 * 1024 * 8);
                        // The divisor is 2^23, so the division always terminates and
                        // BigDecimal.divide without a scale cannot throw. For example, 4096 Kbps,
                        // 1 channel and 1 day gives 353894400 Kbit, and dividing by 8388608 gives
                        // 42.1875.
                        size = size.divide(divisor);
                        // intValue drops the fraction, so 42.1875 shows as 42 and any result under
                        // 1 GB shows as 0.
                        resultText.setText("" + size.intValue());
                    } else {
                        Toast.makeText(StorageActivity.this, "输入的信息不能有空！", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the closing screen slides out to the right, the reverse of
        // how it opened.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    public Resources getResources() {
        // Resets the configuration to defaults on every lookup, which among other things pins the
        // font scale to 1. The system font-size setting therefore does not change text sizes on
        // this screen.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_calculation);

        toolbar = findViewById(R.id.toolbar_storage);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The navigation arrow shares clickListener; its NO_ID case ends the screen.
        toolbar.setNavigationOnClickListener(clickListener);

        codecSpinner = findViewById(R.id.spinner_code);
        codecSpinner.setOnItemSelectedListener(spinnerListener);

        resolutionSpinner = findViewById(R.id.spinner_resolution);
        resolutionSpinner.setOnItemSelectedListener(spinnerListener);

        streamSpinner = findViewById(R.id.spinner_stream);
        streamSpinner.setOnItemSelectedListener(spinnerListener);

        channelsEdit = findViewById(R.id.edit_channels);
        daysEdit = findViewById(R.id.edit_days);

        calculateButton = findViewById(R.id.bt_calculation);
        calculateButton.setOnClickListener(clickListener);

        resultText = findViewById(R.id.text_space);

        h264Resolutions = getResources().getStringArray(R.array.h264_pixel_list);
        h265Resolutions = getResources().getStringArray(R.array.h265_pixel_list);
    }
}
