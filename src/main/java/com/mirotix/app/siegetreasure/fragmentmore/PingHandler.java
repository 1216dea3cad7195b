package com.mirotix.app.siegetreasure.fragmentmore;

import android.os.Handler;
import android.os.Message;

/**
 * PingActivity's UI handler: message 0 shows the latest output lines (obj), message 1 marks the
 * end of the ping process.
 */
class PingHandler extends Handler {
    private final PingActivity activity;

    PingHandler(PingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0:
                activity.resultText.setText((String) msg.obj);
                break;

            case 1:
                activity.pingButton.setText("开始");
                activity.pingButton.setEnabled(true);
                activity.running = false;
                break;
        }
    }
}
