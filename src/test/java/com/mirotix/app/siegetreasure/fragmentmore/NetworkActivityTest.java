/*
 * Checks the network calculator reached from the More tab. Each of its four groups takes its own
 * input, runs on its own button and fills its own result fields. Masks that are malformed and
 * inputs that are too long are refused. A fresh screen is opened before each test and kept in a
 * field that the typing and reading helpers share.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.app.Activity;
import android.widget.EditText;

import com.mirotix.app.siegetreasure.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkActivityTest {

    private Activity network;

    @Before
    public void openFromMoreTab() {
        network = MoreTab.open(R.id.bt_network_calculation);
    }

    /**
     * Gives the field focus both in the view and in the activity's shadow before setting its text,
     * as typing would, so any code that acts on the focused field sees this one.
     */
    private void type(int id, String text) {
        EditText field = network.findViewById(id);
        field.requestFocus();
        shadowOf(network).setCurrentFocus(field);
        field.setText(text);
    }

    private String text(int... ids) {
        StringBuilder joined = new StringBuilder();
        for (int id : ids) {
            joined.append(joined.length() == 0 ? "" : ".").append(((EditText) network.findViewById(id)).getText());
        }
        return joined.toString();
    }

    @Test
    public void addressAndPrefixGiveTheSubnet() {
        type(R.id.et_ip0, "192");
        type(R.id.et_ip1, "168");
        type(R.id.et_ip2, "1");
        type(R.id.et_ip3, "10");
        // Prefix 24 leaves 8 host bits, so 256 addresses minus the network and broadcast addresses
        // gives 254. Clearing the host part of .10 gives .0, so the first usable address is .1,
        // the last is .254 and the broadcast is .255.
        type(R.id.et_mask_bit0, "24");
        network.findViewById(R.id.bt_calculation0).performClick();

        assertEquals("254", text(R.id.et_enabled_count0));
        assertEquals("255.255.255.0", text(R.id.et_mask_00, R.id.et_mask_01, R.id.et_mask_02, R.id.et_mask_03));
        assertEquals("192.168.1.0", text(R.id.et_network_0, R.id.et_network_1, R.id.et_network_2, R.id.et_network_3));
        assertEquals("192.168.1.1", text(R.id.et_start_0, R.id.et_start_1, R.id.et_start_2, R.id.et_start_3));
        assertEquals("192.168.1.254", text(R.id.et_end_0, R.id.et_end_1, R.id.et_end_2, R.id.et_end_3));
        assertEquals("192.168.1.255",
                text(R.id.et_broadcast_0, R.id.et_broadcast_1, R.id.et_broadcast_2, R.id.et_broadcast_3));
    }

    @Test
    public void maskPrefixAndHostCountGroups() {
        // Mask to prefix: three 255 octets and a 0 make 24 ones, which leaves 2^8 = 256 addresses
        // and 254 usable ones.
        type(R.id.et_mask_10, "255");
        type(R.id.et_mask_11, "255");
        type(R.id.et_mask_12, "255");
        type(R.id.et_mask_13, "0");
        network.findViewById(R.id.bt_calculation1).performClick();
        assertEquals("24/256/254", text(R.id.et_mask_bit1) + "/" + text(R.id.et_count0) + "/" + text(R.id.et_enabled_count1));

        // Prefix to mask: 20 ones end with 1111 0000 in the third octet, which is 240. That leaves
        // 12 host bits, so 4096 addresses and 4094 usable ones.
        type(R.id.et_mask_bit2, "20");
        network.findViewById(R.id.bt_calculation2).performClick();
        assertEquals("255.255.240.0", text(R.id.et_mask_20, R.id.et_mask_21, R.id.et_mask_22, R.id.et_mask_23));
        assertEquals("4096/4094", text(R.id.et_count1) + "/" + text(R.id.et_enabled_count2));

        // Host count to prefix: 100 hosts need 7 host bits, since 2^7 − 2 = 126 covers them and
        // 2^6 − 2 = 62 does not. The prefix is then 32 − 7 = 25 and the last octet is 128.
        type(R.id.et_need_count, "100");
        network.findViewById(R.id.bt_calculation3).performClick();
        assertEquals("25", text(R.id.et_mask_bit3));
        assertEquals("255.255.255.128", text(R.id.et_mask_30, R.id.et_mask_31, R.id.et_mask_32, R.id.et_mask_33));
        assertEquals("128/126", text(R.id.et_count2) + "/" + text(R.id.et_enabled_count3));
    }

    @Test
    public void masksWithAGapOrOver30BitsAreRejected() {
        type(R.id.et_mask_10, "255");
        type(R.id.et_mask_11, "0");
        type(R.id.et_mask_12, "255");
        type(R.id.et_mask_13, "0");
        network.findViewById(R.id.bt_calculation1).performClick();
        assertEquals("掩码输入错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.et_mask_bit1));

        // The toast is cleared, so the next assertion can pass only on a new toast.
        ShadowToast.reset();
        type(R.id.et_mask_11, "255");
        type(R.id.et_mask_12, "255");
        type(R.id.et_mask_13, "254");
        network.findViewById(R.id.bt_calculation1).performClick();
        assertEquals("掩码输入错误", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prefixAndHostCountInputsAreCapped() {
        // The second digit of 31 is dropped, leaving 3, and the ten digits of 4294967295 are cut
        // to the first nine.
        type(R.id.et_mask_bit0, "31");
        assertEquals("3", text(R.id.et_mask_bit0));
        type(R.id.et_need_count, "4294967295");
        assertEquals("429496729", text(R.id.et_need_count));
    }
}
