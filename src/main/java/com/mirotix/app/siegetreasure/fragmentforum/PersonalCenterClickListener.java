package com.mirotix.app.siegetreasure.fragmentforum;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.mirotix.app.siegetreasure.R;

/**
 * Clicks of the personal centre: the toolbar's back, the avatar and logout. Collection, theme,
 * reply and change password are pages of the forum, which is not in this version.
 */
public class PersonalCenterClickListener implements View.OnClickListener {
    private PersonalCenterActivity activity;

    public PersonalCenterClickListener(PersonalCenterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sivbw_big_head:
                // The choice reaches onActivityResult as result code 2 (camera) or 3 (gallery).
                new AlertDialog.Builder(activity)
                        .setItems(new String[]{activity.getString(R.string.photo_camera),
                                activity.getString(R.string.photo_gallery)}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                activity.onActivityResult(1, which == 0 ? 2 : 3, null);
                            }
                        })
                        .show();
                break;
            case R.id.bt_logout:
                SharedPreferences.Editor editor = activity.userInfo.edit();
                editor.putBoolean("autologin", false);
                editor.remove("sessionid");
                editor.remove("password");
                editor.apply();
                activity.intent = new Intent("com.mirotix.app.siegetreasure.guide.LoginActivity");
                activity.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(activity.intent);
                activity.finish();
                break;
            case R.id.bt_collection:
            case R.id.bt_theme:
            case R.id.bt_reply:
            case R.id.bt_change_password:
                break;
            default:
                // The toolbar's navigation button has no id.
                activity.finish();
                break;
        }
    }
}
