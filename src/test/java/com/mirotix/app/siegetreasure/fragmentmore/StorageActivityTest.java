/*
 * Checks the storage calculator from the More tab. Choosing a coding presets the bitrate, and
 * channels, days and bitrate together give the space shown. When an input is left empty, the space
 * shown stays as it was.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirotix.app.siegetreasure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {

    @Test
    public void h265FourChannelsThirtyDaysGivesTheGigabytesOfTheChosenBitrate() {
        Activity storage = MoreTab.open(R.id.bt_storage_calculation);
        Spinner code = storage.findViewById(R.id.spinner_code);
        Spinner stream = storage.findViewById(R.id.spinner_stream);
        TextView space = storage.findViewById(R.id.text_space);

        code.setSelection(1);
        // Idling delivers the coding selection, so the bitrate spinner is preset before it is
        // read.
        MoreTab.idle();
        // H.265 at its first resolution presets the bitrate to 2048K.
        assertEquals("2048Kbps", stream.getSelectedItem());
        ((EditText) storage.findViewById(R.id.edit_channels)).setText("4");
        ((EditText) storage.findViewById(R.id.edit_days)).setText("30");
        storage.findViewById(R.id.bt_calculation).performClick();
        // 2048 kbit/s is 256 KB/s. Over 86,400 s, 4 channels and 30 days that makes 2,654,208,000
        // KB, which divided by 1024 × 1024 is 2531.25, shown as 2531.
        assertEquals("2531", space.getText().toString());

        // 4096 kbit/s * 4 * 30 days = 5062.5 GB, shown whole.
        stream.setSelection(8);
        MoreTab.idle();
        // Doubling the rate doubles the result to 5062.5, which is again cut to its whole part.
        storage.findViewById(R.id.bt_calculation).performClick();
        assertEquals("5062", space.getText().toString());

        ((EditText) storage.findViewById(R.id.edit_days)).setText("");
        storage.findViewById(R.id.bt_calculation).performClick();
        // An empty days field gives a toast and leaves the last result in place.
        assertEquals("输入的信息不能有空！", ShadowToast.getTextOfLatestToast());
        assertEquals("5062", space.getText().toString());
    }
}
