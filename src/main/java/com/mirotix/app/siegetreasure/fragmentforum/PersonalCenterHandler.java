/*
 * Takes the personal centre's loader results as messages and applies them to the activity's views
 * on the handler's thread: an avatar load, the title and credit text, or a failure toast.
 */
package com.mirotix.app.siegetreasure.fragmentforum;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.mirotix.app.siegetreasure.R;

import org.json.JSONObject;

import app.gallery.AvatarLoader;

/** Shows on the personal centre what its loading threads bring. */
public class PersonalCenterHandler extends Handler {
    static final int LOAD_HEAD = 1;
    static final int USER_INFO = 2;
    static final int USER_INFO_FAILED = 3;
    private PersonalCenterActivity activity;

    public PersonalCenterHandler(PersonalCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case LOAD_HEAD:
                // Hands the activity's uid and the "big" kind to AvatarLoader, with the avatar
                // view as the target.
                AvatarLoader.load(activity.uid, "big", activity.findViewById(R.id.sivbw_big_head));
                break;
            case USER_INFO:
                // obj is the reply's JSONObject. optString and optInt give an empty title or 0
                // credits when a key is missing, instead of throwing.
                JSONObject answer = (JSONObject) msg.obj;
                activity.titleText.setText(activity.getString(R.string.forum_title, answer.optString("title")));
                activity.goldText.setText(activity.getString(R.string.forum_credit, answer.optInt("credit")));
                break;
            case USER_INFO_FAILED:
                Toast.makeText(activity, R.string.forum_user_info_failed, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
