package com.mirotix.app.siegetreasure.fragmentforum;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the forum (conf get_credit) for the user's title and credits and hands the answer to the
 * screen's handler. It starts before onCreate has read the settings, so a failed try is repeated
 * a few times.
 */
public class LoadUserInfoRunnable implements Runnable {
    private PersonalCenterActivity activity;

    public LoadUserInfoRunnable(PersonalCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // creditUrl is assigned after uid, so once it is set uid is too.
                HttpURLConnection connection = (HttpURLConnection) new URL(activity.creditUrl + "?uid=" + activity.uid).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                JSONObject answer = new JSONObject(reader.readLine());
                reader.close();
                if (answer.getInt("errcode") == 0) {
                    activity.handler.obtainMessage(PersonalCenterHandler.USER_INFO, answer).sendToTarget();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (++activity.retryCount > 3) {
                activity.handler.sendEmptyMessage(PersonalCenterHandler.USER_INFO_FAILED);
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
