/*
 * Shows the logged-in user's forum profile and lets them replace their avatar. onCreate binds the
 * views and reads the uid (stored under "sessionid") and the username from the "userinfo"
 * preferences. It starts one background thread for user info and another for the head image, then
 * shows the big avatar from a cached file or through AvatarLoader. An avatar change runs as a
 * chain of results in onActivityResult: a chooser result starts the camera or the gallery, the
 * chosen image goes to SetHeadActivity, and success there reloads the avatar and sets RESULT_OK,
 * which finish passes back to the caller.
 */
package com.mirotix.app.siegetreasure.fragmentforum;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mirotix.app.siegetreasure.R;
import app.gallery.AvatarLoader;
import app.gallery.ConfigLoader;
import app.gallery.FileUtils;
import com.mirotix.app.siegetreasure.customview.SquareImageViewByWidth;

import java.io.File;

/**
 * 个人中心
 * 集成在论坛
 */

public class PersonalCenterActivity extends AppCompatActivity {
    SharedPreferences userInfo;
    String uid;
    String token;
    int retryCount;
    TextView titleText;
    TextView goldText;
    String creditUrl;
    private ConfigLoader config;
    String domain;
    Intent intent;
    private Toolbar toolbar;
    private SquareImageViewByWidth bigHeadView;
    private TextView idText;
    private Button collectionButton;
    private Button themeButton;
    private Button replyButton;
    private Button changePasswordButton;
    private Button logoutButton;
    /**
     * Result reported to the caller by finish. onCreate sets it to RESULT_CANCELED, and it becomes
     * RESULT_OK only after SetHeadActivity returns RESULT_OK.
     */
    private int resultCode;
    /**
     * Camera output file. It must outlive the camera round trip, because the request-2 branch
     * reads its path when the camera returns.
     */
    private File photoFile;
    private Uri imageUri;
    private View.OnClickListener clickListener = new PersonalCenterClickListener(this);
    /**
     * Built along with the field initialisers but started only in onCreate. A Thread object can be
     * started only once, so starting it a second time throws.
     */
    private Thread loadThread = new Thread(new LoadHeadRunnable(this));
    Handler handler = new PersonalCenterHandler(this);

    @Override
    public void finish() {
        // The result has to be set before super.finish, or it does not reach the calling activity.
        setResult(resultCode);
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    public Resources getResources() {
        // Resets the configuration to defaults on every lookup, so settings such as the system
        // font scale do not change this screen's resources.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes 2 and 3 act as choices returned by another activity, whatever the
        // requestCode: 2 opens the camera and 3 opens the gallery picker.
        if (resultCode == 2) {
            File path = new File(FileUtils.PICTURES_DIR);
            if (!path.exists())
                path.mkdirs();
            // The file is named by the current time in milliseconds, so each capture gets a new
            // file in PICTURES_DIR. Its Uri is passed as EXTRA_OUTPUT so the camera writes the
            // full image there, and read permission on the Uri is granted.
            photoFile = new File(path.getPath() + File.separator + System.currentTimeMillis() + ".jpg");
            imageUri = FileUtils.toUri(getApplicationContext(), photoFile);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, 2);
        } else if (resultCode == 3) {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, 3);
        } else if (resultCode == RESULT_OK)
            switch (requestCode) {
                // Camera finished: the image is already at photoFile, so its path goes to
                // SetHeadActivity under request 4.
                case 2:
                    intent = new Intent("com.mirotix.app.siegetreasure.fragmentforum.SetHeadActivity");
                    intent.putExtra("path", photoFile.getPath());
                    startActivityForResult(intent, 4);
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;
                case 3:
                    // Gallery finished: the returned content Uri is turned into a file path,
                    // because SetHeadActivity takes a "path" extra.
                    imageUri = data.getData();
                    intent = new Intent("com.mirotix.app.siegetreasure.fragmentforum.SetHeadActivity");
                    intent.putExtra("path", FileUtils.getPathFromUri(this, imageUri));
                    startActivityForResult(intent, 4);
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    break;
                case 4:
                    // SetHeadActivity succeeded, so the big avatar is reloaded and the caller will
                    // receive RESULT_OK.
                    AvatarLoader.load(uid, "big", bigHeadView);
                    this.resultCode = RESULT_OK;
                    break;
            }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);
        // Clears Glide's memory cache so the avatar loads below are not answered from images still
        // held in memory.
        Glide.get(this).clearMemory();
        new Thread(new LoadUserInfoRunnable(this)).start();
        domain = ConfigLoader.getInstance().getConfig("domain");
        toolbar = findViewById(R.id.toolbar_personal_center);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(clickListener);
        bigHeadView = findViewById(R.id.sivbw_big_head);
        idText = findViewById(R.id.tv_id);
        titleText = findViewById(R.id.tv_title);
        goldText = findViewById(R.id.tv_gold);
        collectionButton = findViewById(R.id.bt_collection);
        themeButton = findViewById(R.id.bt_theme);
        replyButton = findViewById(R.id.bt_reply);
        changePasswordButton = findViewById(R.id.bt_change_password);
        logoutButton = findViewById(R.id.bt_logout);
        userInfo = getSharedPreferences("userinfo", MODE_PRIVATE);
        // Falls back to "-1" when no session is stored, and that value is then used as the uid for
        // avatar loads.
        uid = userInfo.getString("sessionid", "-1");
        idText.setText(userInfo.getString("username", "null"));
        config = ConfigLoader.getInstance();
        creditUrl = config.getConfig("get_credit");
        resultCode = RESULT_CANCELED;
        loadThread.start();

        //加载大头像
        File avatarPath = new File(FileUtils.CACHE_DIR);
        if (!avatarPath.exists()) {
            avatarPath.mkdirs();
        }
        // A cached "big.temp" in CACHE_DIR is decoded directly. Only when it is absent is the
        // avatar fetched through AvatarLoader.
        File bitmapFile = new File(avatarPath, "big.temp");
        if (bitmapFile.exists()) {
            bigHeadView.setImageBitmap(BitmapFactory.decodeFile(bitmapFile.getPath()));
        } else {
            AvatarLoader.load(uid, "big", bigHeadView);
        }
        bigHeadView.setOnClickListener(clickListener);
        collectionButton.setOnClickListener(clickListener);
        themeButton.setOnClickListener(clickListener);
        replyButton.setOnClickListener(clickListener);
        changePasswordButton.setOnClickListener(clickListener);
        logoutButton.setOnClickListener(clickListener);
    }
}
