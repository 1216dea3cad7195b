/*
 * Handles the set-IP dialog's OK button. It stores the entered credentials on the fragment, checks
 * the start address and a last octet between 1 and 254, and then shows progress and runs
 * SetIpRunnable on the fragment's executor; bad input shows a toast and leaves the dialog open.
 */
package com.mirotix.app.siegetreasure.fragmentipc;

import android.view.View;

class SetIpClickListener implements View.OnClickListener {
    final SetIpDialogShowListener outer;

    SetIpClickListener(SetIpDialogShowListener setIpDialogShowListener) {
        outer = setIpDialogShowListener;
    }

    @Override
    public void onClick(View view) {
        // The credentials are stored before validation, so they are kept even when the input is
        // rejected.
        outer.fragment.username = outer.usernameInput.getText().toString();
        outer.fragment.password = outer.passwordInput.getText().toString();
        String startIP = outer.startIpInput.getText().toString();
        String lastOctet = outer.lastOctetInput.getText().toString();
        if (lastOctet.isEmpty()) {
            outer.fragment.showToast("信息有误");
        } else {
            int i = Integer.parseInt(lastOctet);
            if (outer.fragment.isInvalidIp(startIP) || 0 >= i || i > 254) {
                outer.fragment.showToast("信息有误");
            } else {
                outer.fragment.showProgress("正在设置，请等待...");
                outer.fragment.executor.execute(new SetIpRunnable(this, startIP, i));
            }
        }

    }
}
