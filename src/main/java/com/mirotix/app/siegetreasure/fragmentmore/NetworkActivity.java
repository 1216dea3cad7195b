/*
 * An Android screen with four separate IPv4 subnet calculators, each with its own calculate and
 * clear button, all handled by one shared click listener. Group 0 takes an address and a prefix
 * length and fills in the mask, network, first and last usable host, broadcast and usable count.
 * Group 1 turns a dotted mask into a prefix length and host counts, group 2 turns a prefix length
 * into a dotted mask and counts, and group 3 finds the smallest subnet that holds a requested
 * number of hosts. onCreate must run first: it binds every field and installs text watchers that
 * cap numeric input and move focus between octet boxes. The calculations work on 32-character
 * strings of binary digits built octet by octet.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mirotix.app.siegetreasure.R;

public class NetworkActivity extends AppCompatActivity {

    private Toolbar toolbar;

//    0
    private Button calculateButton0, clearButton0;
    /**
     * Group 0: the four address octets and the prefix length are inputs; every other field in this
     * group is output, written only by the calculate branch and emptied by clearGroup0.
     */
    private EditText ipOctet0, ipOctet1, ipOctet2, ipOctet3;
    private EditText maskBitInput0, enabledCount0;
    private EditText maskOctet00, maskOctet01, maskOctet02, maskOctet03;
    private EditText networkOctet0, networkOctet1, networkOctet2, networkOctet3;
    private EditText startOctet0, startOctet1, startOctet2, startOctet3;
    private EditText endOctet0, endOctet1, endOctet2, endOctet3;
    private EditText broadcastOctet0, broadcastOctet1, broadcastOctet2, broadcastOctet3;

//    1
    private Button calculateButton1, clearButton1;
    /**
     * Group 1: the dotted mask octets are the input; the prefix length, usable count and total
     * count are outputs.
     */
    private EditText maskOctet10, maskOctet11, maskOctet12, maskOctet13;
    private EditText maskBitInput1, enabledCount1, countResult0;

//    2
    private Button calculateButton2, clearButton2;
    /**
     * Group 2: the prefix length is the input; the mask octets and both counts are outputs.
     */
    private EditText maskBitInput2, enabledCount2, countResult1;
    private EditText maskOctet20, maskOctet21, maskOctet22, maskOctet23;

//    3
    private Button calculateButton3, clearButton3;
    /**
     * Group 3: needCount is the input; the prefix, mask octets and both counts are outputs.
     */
    private EditText needCount, maskBitInput3, enabledCount3, countResult2;
    private EditText maskOctet30, maskOctet31, maskOctet32, maskOctet33;


    @Override
    public void finish() {
        super.finish();
        // Plays a slide-out animation whenever the screen closes, whether from the toolbar's up
        // button or the system back action.
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }
    /**
     * Resets the configuration to defaults, such as a font scale of 1, on every call, so resources
     * load with default settings rather than the device's own.
     */
    @Override
    public Resources getResources() {
        final Resources res = super.getResources();
        final Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Binds every view, then wires watchers and listeners; the click listener's ids and the
     * watchers below rely on all of these fields being set here first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);

        toolbar = findViewById(R.id.toolbar_network);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation view has no id, so a tap on it reaches the shared listener as View.NO_ID
        // and closes the screen.
        toolbar.setNavigationOnClickListener(buttonClickListener);

//        0
        ipOctet0 = findViewById(R.id.et_ip0);
        ipOctet1 = findViewById(R.id.et_ip1);
        ipOctet2 = findViewById(R.id.et_ip2);
        ipOctet3 = findViewById(R.id.et_ip3);
        maskBitInput0 = findViewById(R.id.et_mask_bit0);
        calculateButton0 = findViewById(R.id.bt_calculation0);
        clearButton0 = findViewById(R.id.bt_clear0);
        enabledCount0 = findViewById(R.id.et_enabled_count0);
        maskOctet00 = findViewById(R.id.et_mask_00);
        maskOctet01 = findViewById(R.id.et_mask_01);
        maskOctet02 = findViewById(R.id.et_mask_02);
        maskOctet03 = findViewById(R.id.et_mask_03);
        networkOctet0 = findViewById(R.id.et_network_0);
        networkOctet1 = findViewById(R.id.et_network_1);
        networkOctet2 = findViewById(R.id.et_network_2);
        networkOctet3 = findViewById(R.id.et_network_3);
        startOctet0 = findViewById(R.id.et_start_0);
        startOctet1 = findViewById(R.id.et_start_1);
        startOctet2 = findViewById(R.id.et_start_2);
        startOctet3 = findViewById(R.id.et_start_3);
        endOctet0 = findViewById(R.id.et_end_0);
        endOctet1 = findViewById(R.id.et_end_1);
        endOctet2 = findViewById(R.id.et_end_2);
        endOctet3 = findViewById(R.id.et_end_3);
        broadcastOctet0 = findViewById(R.id.et_broadcast_0);
        broadcastOctet1 = findViewById(R.id.et_broadcast_1);
        broadcastOctet2 = findViewById(R.id.et_broadcast_2);
        broadcastOctet3 = findViewById(R.id.et_broadcast_3);

//        1
        maskOctet10 = findViewById(R.id.et_mask_10);
        maskOctet11 = findViewById(R.id.et_mask_11);
        maskOctet12 = findViewById(R.id.et_mask_12);
        maskOctet13 = findViewById(R.id.et_mask_13);
        calculateButton1 = findViewById(R.id.bt_calculation1);
        clearButton1 = findViewById(R.id.bt_clear1);
        maskBitInput1 = findViewById(R.id.et_mask_bit1);
        enabledCount1 = findViewById(R.id.et_enabled_count1);
        countResult0 = findViewById(R.id.et_count0);

//        2
        maskBitInput2 = findViewById(R.id.et_mask_bit2);
        calculateButton2 = findViewById(R.id.bt_calculation2);
        clearButton2 = findViewById(R.id.bt_clear2);
        maskOctet20 = findViewById(R.id.et_mask_20);
        maskOctet21 = findViewById(R.id.et_mask_21);
        maskOctet22 = findViewById(R.id.et_mask_22);
        maskOctet23 = findViewById(R.id.et_mask_23);
        enabledCount2 = findViewById(R.id.et_enabled_count2);
        countResult1 = findViewById(R.id.et_count1);

//        3
        needCount = findViewById(R.id.et_need_count);
        calculateButton3 = findViewById(R.id.bt_calculation3);
        clearButton3 = findViewById(R.id.bt_clear3);
        maskBitInput3 = findViewById(R.id.et_mask_bit3);
        maskOctet30 = findViewById(R.id.et_mask_30);
        maskOctet31 = findViewById(R.id.et_mask_31);
        maskOctet32 = findViewById(R.id.et_mask_32);
        maskOctet33 = findViewById(R.id.et_mask_33);
        enabledCount3 = findViewById(R.id.et_enabled_count3);
        countResult2 = findViewById(R.id.et_count2);


        // Chains the address boxes so that focus moves 0→1→2→3 and then on to the prefix field,
        // and back again when a box is emptied; the first box has no previous box, so clearing it
        // leaves focus where it is.
        linkOctetInputs(ipOctet0,null, ipOctet1);
        linkOctetInputs(ipOctet1, ipOctet0, ipOctet2);
        linkOctetInputs(ipOctet2, ipOctet1, ipOctet3);
        linkOctetInputs(ipOctet3, ipOctet2, maskBitInput0);
        // Keeps the prefix at 30 or less, which leaves at least two host addresses, so the
        // network+1 and broadcast−1 outputs still have room.
        maskBitInput0.addTextChangedListener(maxValueWatcher(30));
        calculateButton0.setOnClickListener(buttonClickListener);
        clearButton0.setOnClickListener(buttonClickListener);

        linkOctetInputs(maskOctet10,null, maskOctet11);
        linkOctetInputs(maskOctet11, maskOctet10, maskOctet12);
        linkOctetInputs(maskOctet12, maskOctet11, maskOctet13);
        // The last mask octet has no next field, so it keeps focus after three digits or a ".".
        linkOctetInputs(maskOctet13, maskOctet12, null);
        calculateButton1.setOnClickListener(buttonClickListener);
        clearButton1.setOnClickListener(buttonClickListener);

        maskBitInput2.addTextChangedListener(maxValueWatcher(30));
        calculateButton2.setOnClickListener(buttonClickListener);
        clearButton2.setOnClickListener(buttonClickListener);

        calculateButton3.setOnClickListener(buttonClickListener);
        clearButton3.setOnClickListener(buttonClickListener);
        // 4294967294 is hostCountForPrefix(0) − 2, the largest usable count any prefix gives, so
        // the search in group 3 always finds a prefix for any accepted value.
        needCount.addTextChangedListener(maxValueWatcher(4294967294L));
    }


    /**
     * Number of addresses in a block with this prefix, 2^(32−prefix); for example, 24 gives 256.
     * The double from Math.pow is exact for these powers of two, so the cast loses nothing.
     */
    private long hostCountForPrefix(int prefix) {
        return (long) Math.pow(2, 32 - prefix);
    }

    /**
     * Builds a watcher that drops the last typed character whenever the text goes over max.
     */
    private TextWatcher maxValueWatcher(final long max) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // The 18-character limit keeps the text short enough that Long.parseLong cannot
                // overflow. Deleting inside afterTextChanged fires the watcher again, so trimming
                // repeats until the value fits; with max 30, typing "3" then "5" gives "35", which
                // is cut back to "3".
                if (length > 0 && (length > 18 || Long.parseLong(String.valueOf(s)) > max)) {
                    s.delete(length - 1, length);
                }
            }
        };
    }

    /**
     * Builds the mask as maskBits ones followed by zeros, 32 characters in all, then reads each
     * 8-character slice as a base-2 octet; for example, 20 gives 255.255.240.0.
     */
    private void fillMaskOctets(int maskBits, EditText o0, EditText o1, EditText o2, EditText o3) {
        String mask = "";
        for (int j = 0; j < maskBits; j++) mask += "1";
        for (int j = 0; j < 32 - maskBits; j++) mask += "0";
        o0.setText(String.valueOf(Integer.valueOf(mask.substring(0, 8), 2)));
        o1.setText(String.valueOf(Integer.valueOf(mask.substring(8, 16), 2)));
        o2.setText(String.valueOf(Integer.valueOf(mask.substring(16, 24), 2)));
        o3.setText(String.valueOf(Integer.valueOf(mask.substring(24), 2)));
    }
    /**
     * Empties only group 0's outputs, so a new calculation never leaves stale results next to an
     * error toast; the inputs are kept.
     */
    private void clearGroup0() {
        enabledCount0.setText("");
        maskOctet00.setText("");
        maskOctet01.setText("");
        maskOctet02.setText("");
        maskOctet03.setText("");
        networkOctet0.setText("");
        networkOctet1.setText("");
        networkOctet2.setText("");
        networkOctet3.setText("");
        startOctet0.setText("");
        startOctet1.setText("");
        startOctet2.setText("");
        startOctet3.setText("");
        endOctet0.setText("");
        endOctet1.setText("");
        endOctet2.setText("");
        endOctet3.setText("");
        broadcastOctet0.setText("");
        broadcastOctet1.setText("");
        broadcastOctet2.setText("");
        broadcastOctet3.setText("");
    }
    /**
     * Empties group 1's outputs; unlike group 2, the prefix field here is an output.
     */
    private void clearGroup1() {
        maskBitInput1.setText("");
        enabledCount1.setText("");
        countResult0.setText("");
    }
    /**
     * Empties group 2's outputs, leaving the prefix input in place.
     */
    private void clearGroup2() {
        maskOctet20.setText("");
        maskOctet21.setText("");
        maskOctet22.setText("");
        maskOctet23.setText("");
        enabledCount2.setText("");
        countResult1.setText("");
    }
    /**
     * Empties group 3's outputs, leaving needCount in place.
     */
    private void clearGroup3() {
        maskBitInput3.setText("");
        maskOctet30.setText("");
        maskOctet31.setText("");
        maskOctet32.setText("");
        maskOctet33.setText("");
        enabledCount3.setText("");
        countResult2.setText("");
    }

    // Moves focus between octet fields: back when emptied, forward on "." or after three digits.
    private void linkOctetInputs(EditText current, final EditText last, final EditText next) {

        // Each box gets its own watcher instance, so the flag below belongs to one field.
        current.addTextChangedListener(new TextWatcher() {
            // Records, before each edit, whether the old text ended in "."; the watcher's own
            // removal of a typed dot leaves old text ending in ".", so emptying a box that way
            // does not send focus backwards.
            private boolean lastWasNotDot;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs before both user edits and the watcher's own clear or delete, which is what
                // lets afterTextChanged tell the two apart.
                lastWasNotDot = !String.valueOf(s).endsWith(".");
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                String str = String.valueOf(s);
                int length = s.length();

                // A box emptied by the user, with old text that did not end in a dot, sends focus
                // to the previous box so backspacing can continue across octets.
                if (length == 0 && last != null && lastWasNotDot) {
                    last.requestFocus();
                    return;
                }
                // A lone "." is just dropped and focus stays, since the box has no octet value
                // yet.
                if (str.equals(".")) {
                    s.clear();
                    return;
                }
                // Typing "." after digits ends the octet: the dot is removed and focus moves on,
                // as when typing a dotted address.
                if (str.endsWith(".")) {
                    s.delete(length - 1, length);
                    if (next != null) next.requestFocus();
                    return;
                }
                // Only a full three-digit entry is checked and moves focus; one or two digits wait
                // for more input or a dot.
                if (length != 3) return;
                int num = Integer.parseInt(str);
                // Values above 255 lose their last digit and focus stays; for example, "256"
                // becomes "25".
                if (num > 255) {
                    s.delete(length - 1, length);
                    return;
                }
                if (next != null) next.requestFocus();
            }
        });
    }

    /**
     * Left-pads the binary form with zeros to 8 characters, so four octets join into one
     * 32-character string; for example, 5 gives "00000101".
     */
    private String toBinary8(int value) {
        String bits = Integer.toBinaryString(value);
        int padding = 8 - bits.length();
        String padded = "";
        for (int i = 0; i < padding; i++) padded += "0";
        return padded + bits;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the focused view's window token to hide the soft keyboard, so the results stay
        // visible once a calculation is accepted.
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    /**
     * The generic error toast for empty or out-of-range input; group 1 uses its own message for a
     * bad mask.
     */
    private void showInputError() {
        Toast.makeText(getApplicationContext(),"输入信息有误", Toast.LENGTH_SHORT).show();
    }

    /**
     * Dispatches on view id. Each calculate branch clears its own outputs, checks its inputs, then
     * writes results; each clear branch empties the inputs as well.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shared by the three count-producing branches; each assigns it before reading it.
            long totalHosts;
            switch (v.getId()) {
                case R.id.bt_calculation0:
                    clearGroup0();
                    String ip0 = String.valueOf(ipOctet0.getText());
                    String ip1 = String.valueOf(ipOctet1.getText());
                    String ip2 = String.valueOf(ipOctet2.getText());
                    String ip3 = String.valueOf(ipOctet3.getText());
                    String maskLength0 = String.valueOf(maskBitInput0.getText());
                    
                    // Every octet and the prefix must be present; no partial address is computed.
                    if (!ip0.isEmpty() && !ip1.isEmpty() && !ip2.isEmpty() && !ip3.isEmpty() && !maskLength0.isEmpty()) {
                        hideKeyboard();
                        int o0 = Integer.parseInt(ip0);
                        int o1 = Integer.parseInt(ip1);
                        int o2 = Integer.parseInt(ip2);
                        int o3 = Integer.parseInt(ip3);
                        int maskBits = Integer.parseInt(maskLength0);
                       
                        // Usable hosts are the block size minus the network and broadcast
                        // addresses; a /26 gives 64 − 2 = 62.
                        enabledCount0.setText(String.valueOf(hostCountForPrefix(maskBits) - 2));
                        fillMaskOctets(maskBits, maskOctet00, maskOctet01, maskOctet02, maskOctet03);

                        String ipBinary = toBinary8(o0) + toBinary8(o1) + toBinary8(o2) + toBinary8(o3);
                        String networkBinary = ipBinary.substring(0, maskBits);
                        for (int j = 0; j < 32 - maskBits; j++) networkBinary += "0";
                       
                        String net0 = String.valueOf(Integer.valueOf(networkBinary.substring(0, 8), 2));
                        String net1 = String.valueOf(Integer.valueOf(networkBinary.substring(8, 16), 2));
                        String net2 = String.valueOf(Integer.valueOf(networkBinary.substring(16, 24), 2));
                        int net3 = Integer.valueOf(networkBinary.substring(24), 2);
                        networkOctet0.setText(net0);
                        networkOctet1.setText(net1);
                        networkOctet2.setText(net2);
                        networkOctet3.setText(String.valueOf(net3));
                        startOctet0.setText(net0);
                        startOctet1.setText(net1);
                        startOctet2.setText(net2);
                        startOctet3.setText(String.valueOf(net3 + 1));
                        
                        String broadcastBinary = ipBinary.substring(0, maskBits);
                        for (int j = 0; j < 32 - maskBits; j++) broadcastBinary += "1";
                       
                        String bc0 = String.valueOf(Integer.valueOf(broadcastBinary.substring(0, 8), 2));
                        String bc1 = String.valueOf(Integer.valueOf(broadcastBinary.substring(8, 16), 2));
                        String bc2 = String.valueOf(Integer.valueOf(broadcastBinary.substring(16, 24), 2));
                        int bc3 = Integer.valueOf(broadcastBinary.substring(24), 2);
                       
                        endOctet0.setText(bc0);
                        endOctet1.setText(bc1);
                        endOctet2.setText(bc2);
                        endOctet3.setText(String.valueOf(bc3 - 1));
                        broadcastOctet0.setText(bc0);
                        broadcastOctet1.setText(bc1);
                        broadcastOctet2.setText(bc2);
                        broadcastOctet3.setText(String.valueOf(bc3));
                    } else {
                        showInputError();
                    }
                    break;

                case R.id.bt_calculation1:
                    clearGroup1();
                    String mask10 = String.valueOf(maskOctet10.getText());
                    String mask11 = String.valueOf(maskOctet11.getText());
                    String mask12 = String.valueOf(maskOctet12.getText());
                    String mask13 = String.valueOf(maskOctet13.getText());
                    if (mask10.isEmpty() || mask11.isEmpty() || mask12.isEmpty() || mask13.isEmpty()) {
                        showInputError();
                        break;
                    }
                    // Each octet is non-empty here, and the octet watchers keep three-digit
                    // entries at 255 or below.
                    int m0 = Integer.parseInt(String.valueOf(maskOctet10.getText()));
                    int m1 = Integer.parseInt(String.valueOf(maskOctet11.getText()));
                    int m2 = Integer.parseInt(String.valueOf(maskOctet12.getText()));
                    int m3 = Integer.parseInt(String.valueOf(maskOctet13.getText()));

                    String maskBinary = toBinary8(m0) + toBinary8(m1) + toBinary8(m2) + toBinary8(m3);
                    int maskBits;
                    // A valid mask has no 0 followed by a 1.
                    if (maskBinary.contains("01") || (maskBits = maskBinary.length() - maskBinary.replaceAll("1","").length()) > 30) {
                        Toast.makeText(getApplicationContext(), "掩码输入错误", Toast.LENGTH_SHORT).show();
                        break;
                    } 
                    hideKeyboard();
                    maskBitInput1.setText(String.valueOf(maskBits));
                    totalHosts = hostCountForPrefix(maskBits);
                    countResult0.setText(String.valueOf(totalHosts));
                   
                    enabledCount1.setText(String.valueOf(totalHosts - 2));
                    break;

                case R.id.bt_calculation2:
                    clearGroup2();
                    String maskInput2 = String.valueOf(maskBitInput2.getText());
                    if (maskInput2.isEmpty()) {
                        showInputError();
                        break;
                    }
                    // Reuses the maskBits local declared in the group 1 case, since switch cases
                    // share one scope; it is assigned here before use, and the watcher keeps it at
                    // 30 or less.
                    maskBits = Integer.parseInt(maskInput2);
                    fillMaskOctets(maskBits, maskOctet20, maskOctet21, maskOctet22, maskOctet23);
                    totalHosts = hostCountForPrefix(maskBits);
                    enabledCount2.setText(String.valueOf(totalHosts - 2));
                    countResult1.setText(String.valueOf(totalHosts));
                    break;

                case R.id.bt_calculation3:
                    clearGroup3();
                    String neededHosts = String.valueOf(needCount.getText());
                    if (neededHosts.isEmpty()) {
                        showInputError();
                        break;
                    }
                    long hostsNeeded = Long.parseLong(neededHosts);
                    // Zero and negative counts are rejected, since even a /30 already provides two
                    // usable hosts.
                    if (hostsNeeded <= 0) {
                        showInputError();
                        break;
                    }
                   
                    for (int s = 30; s >= 0; s--) {
                        if (hostCountForPrefix(s) - 2 >= hostsNeeded) {
                            maskBitInput3.setText(String.valueOf(s));
                            fillMaskOctets(s, maskOctet30, maskOctet31, maskOctet32, maskOctet33);
                            totalHosts = hostCountForPrefix(s);
                            enabledCount3.setText(String.valueOf(totalHosts - 2));
                            countResult2.setText(String.valueOf(totalHosts));
                            break;
                        }
                    }
                    break;

                case R.id.bt_clear0:
                    // Clearing each box fires its octet watcher, which may move focus back along
                    // the chain, so the explicit request afterwards is what leaves the cursor on
                    // the first octet.
                    ipOctet0.setText("");
                    ipOctet1.setText("");
                    ipOctet2.setText("");
                    ipOctet3.setText("");
                    maskBitInput0.setText("");
                    ipOctet0.requestFocus();
                    clearGroup0();
                    break;

                case R.id.bt_clear1:
                    // As with group 0, emptying the chained mask octets can shift focus, so focus
                    // is set on the first octet after all of them are cleared.
                    maskOctet10.setText("");
                    maskOctet11.setText("");
                    maskOctet12.setText("");
                    maskOctet13.setText("");
                    maskOctet10.requestFocus();
                    clearGroup1();
                    break;
                    
                case R.id.bt_clear2:
                    // This field has only the max-value watcher, so emptying it does not move
                    // focus.
                    maskBitInput2.setText("");
                    maskBitInput2.requestFocus();
                    clearGroup2();
                    break;

                case R.id.bt_clear3:
                    needCount.setText("");
                    needCount.requestFocus();
                    clearGroup3();
                    break;

                // Toolbar navigation button has no id
                case View.NO_ID:
                    // Runs the overridden finish, so the exit animation plays.
                    finish();
                    break;
            }
        }
    };
}
