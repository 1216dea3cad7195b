/*
 * Starts or stops a ping of the typed host. A start sets running, host and command on PingActivity
 * and launches a thread that runs the ping process. That thread reads the process output line by
 * line and posts a rolling window of the last ten lines to the activity's handler. running and
 * pingProcess are shared between the UI thread and that thread; a stop click destroys the process
 * and clears running. The thread's closing message then restores the button.
 */
package com.mirotix.app.siegetreasure.fragmentmore;

import android.view.View;

import com.mirotix.app.siegetreasure.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * PingActivity's clicks: the toolbar's back button (View.NO_ID) closes the screen, bt_ping starts
 * a ping of the typed host or stops the running one.
 */
class PingClickListener implements View.OnClickListener {
    private final PingActivity activity;

    PingClickListener(PingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case View.NO_ID:
                activity.finish();
                break;

            case R.id.bt_ping:
                if (!activity.running) {
                    activity.host = activity.pingInput.getText().toString().trim();
                    // Without a count option the ping keeps running until its process is destroyed
                    // by the stop branch.
                    activity.command = new String[] {"ping", activity.host};
                    activity.pingButton.setText("停止");
                    activity.resultText.setText("");
                    activity.running = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Ten slots, empty to begin with, so the joined text holds only the
                            // lines read so far.
                            String[] lastLines = {"", "", "", "", "", "", "", "", "", ""};
                            try {
                                // If exec throws, the catch prints it and the finally still sends
                                // message 1, which resets the button and running.
                                activity.pingProcess = Runtime.getRuntime().exec(activity.command);
                                // stopped before the process was there
                                if (!activity.running)
                                    activity.pingProcess.destroy();
                                BufferedReader in = new BufferedReader(
                                        new InputStreamReader(activity.pingProcess.getInputStream()));
                                String line;
                                int lines = 0;
                                while ((line = in.readLine()) != null) {
                                    // 只保留最近的十行输出
                                    if (lines < 10)
                                        lastLines[lines] = line + "\n";
                                    else {
                                        System.arraycopy(lastLines, 1, lastLines, 0, 9);
                                        lastLines[9] = line + "\n";
                                    }
                                    StringBuilder text = new StringBuilder();
                                    for (String last : lastLines)
                                        text.append(last);
                                    // The whole window is sent as message 0 after every line,
                                    // replacing the shown text.
                                    activity.handler.obtainMessage(0, text.toString()).sendToTarget();
                                    lines++;
                                }
                                in.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Sent however the read ends, so PingHandler always re-enables the
                                // button and clears running.
                                activity.handler.sendEmptyMessage(1);
                            }
                        }
                    }).start();
                } else {
                    // pingProcess can still be null if the thread has not run exec yet; clearing
                    // running then makes that thread destroy the process as soon as it exists.
                    if (activity.pingProcess != null)
                        activity.pingProcess.destroy();
                    activity.pingButton.setText("开始");
                    activity.resultText.setText("");
                    activity.running = false;
                }
                break;
        }
    }
}
