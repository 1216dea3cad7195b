/*
 * Signs a user in by username and password, and also lets them request a password reset, both
 * through the configured server URL on worker threads. One listener dispatches by view id: the
 * login branch checks the agreement checkbox and input lengths, the reset branch checks the
 * username length, and each then starts a thread that sends a JSON request and turns the reply's
 * errcode into a message code. messageHandler runs those codes on the UI thread to show or dismiss
 * the progress dialog, toast statusMessage, re-enable the reset button, or move to the main screen
 * or InfoActivity. On success the session and account are saved in the "userinfo" preferences.
 */
package com.mirotix.app.siegetreasure.guide;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import app.gallery.HashUtil;
import app.gallery.ConfigLoader;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.customview.MyEditText;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set from the inputs on each click; after a successful login the worker replaces username
     * with the name the server returns.
     */
    private String username = "null";
    private String password = "null";

    /**
     * Text for the next progress dialog (code 9) or toast (code 10); each path sets it before
     * sending that code.
     */
    private String statusMessage;

    private MyEditText usernameInput;
    private MyEditText passwordInput;
    /**
     * Kept as a field because the handler re-enables and recolors it once a reset request
     * finishes.
     */
    private Button forgetPasswordButton;
    private CheckBox agreementCheckBox;

    /**
     * Opened once in onCreate and used by the login worker to store the session, account and
     * mobile number.
     */
    private SharedPreferences userPrefs;

    private ProgressDialog progressDialog;

    @Override
    public void finish() {
        // Every normal finish, including the toolbar's up arrow, plays a slide-to-the-right exit;
        // code 6 bypasses this by calling super.finish() directly.
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    //使用默认配置，使界面不受系统字体大小等设置影响
    @Override
    public Resources getResources() {
        // Called again for every resource lookup, including the getColor calls that recolor the
        // reset button, and reapplies the default settings each time.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled by the navigation listener below, which calls finish() and so
        // gets the slide animation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        usernameInput = findViewById(R.id.et_login_username);
        passwordInput = findViewById(R.id.et_login_password);
        forgetPasswordButton = findViewById(R.id.bt_find_password);
        Button loginButton = findViewById(R.id.bt_login);
        agreementCheckBox = findViewById(R.id.login_checkbox);

        userPrefs = getSharedPreferences("userinfo", MODE_PRIVATE);

        // One listener serves both buttons and tells them apart by view id.
        forgetPasswordButton.setOnClickListener(buttonListener);
        loginButton.setOnClickListener(buttonListener);
    }

    private View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_login:
                    // The agreement box must be checked before any login attempt; nothing is sent
                    // otherwise.
                    if (!agreementCheckBox.isChecked()) {
                        statusMessage = "请先同意服务协议和隐私政策";
                        messageHandler.sendEmptyMessage(10);
                    } else {
                        username = usernameInput.getText().toString();
                        password = passwordInput.getText().toString();
                        // Lengths are bytes in the default charset: a 3-character ASCII name or a
                        // 5-character ASCII password is rejected here without contacting the
                        // server.
                        if (username.getBytes().length < 4 || password.getBytes().length < 6) {
                            statusMessage = "输入信息有误";
                            messageHandler.sendEmptyMessage(10);
                        } else {
                            statusMessage = "正在登录，请稍后...";
                            // The dialog opened by code 9 stays up until code 10 or 11 dismisses
                            // it; every branch of the worker ends in code 5, 6 or 10, and each of
                            // those sends 11.
                            messageHandler.sendEmptyMessage(9);
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        //获得网址
                                        String targetUrl = ConfigLoader.getInstance().getConfig("app_url").replace("ACTION","login");
                                        //构建发送数据
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("username", username);
                                        // The request carries the username and the output of
                                        // HashUtil.sign on the password, not a password field.
                                        jsonObject.put("check", HashUtil.sign(password, false));
                                        targetUrl = targetUrl.replace("JSONSTRING", URLEncoder.encode(jsonObject.toString(), "UTF-8"));
                                        //发送接口获得结果
                                        URL url = new URL(targetUrl);
                                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                        // 5000 ms to connect and 4000 ms per read; a timeout
                                        // throws into the catch and shows the connection-failure
                                        // toast.
                                        connection.setConnectTimeout(5000);
                                        connection.setReadTimeout(4000);
                                        connection.connect();
                                        InputStream in = connection.getInputStream();
                                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                                        // The reply is read as a single line and parsed as a JSON
                                        // object with an integer errcode.
                                        String inputLine = reader.readLine();
                                        reader.close();
                                        in.close();
                                        connection.disconnect();
                                        //开始解析获得的信息
                                        JSONObject userResponse = new JSONObject(inputLine);
                                        switch (userResponse.getInt("errcode")) {
                                            case 0:
                                                //获得并存储返回的sessionid，并进入主页面，结束本Activity
                                                String sessionid = userResponse.getString("sessionid");
                                                username = userResponse.getString("username");
                                                SharedPreferences.Editor userEditor = userPrefs.edit();
                                                userEditor.putBoolean("autologin", true);
                                                userEditor.putString("sessionid", sessionid);
                                                userEditor.putString("username", username);
                                                // Stored as the MD5 hex digest, the same form
                                                // InfoActivity stores.
                                                userEditor.putString("password", HashUtil.md5Hex(password));
                                                userEditor.apply();
                                                messageHandler.sendEmptyMessage(5);
                                                break;
                                            // 40002 means the account needs completing: the
                                            // server's mobile number is saved so InfoActivity can
                                            // send it with its request.
                                            case 40002:
                                                //需要补全信息
                                                String mobileNumber = userResponse.getString("mobile");
                                                SharedPreferences.Editor mobileEditor = userPrefs.edit();
                                                mobileEditor.putString("mobile", mobileNumber);
                                                mobileEditor.apply();
                                                messageHandler.sendEmptyMessage(6);
                                                break;
                                            // 40008 unknown user, 40009 wrong password and 40007 a
                                            // failure the message blames on an outdated app; each
                                            // only toasts through code 10, which also dismisses
                                            // the dialog.
                                            case 40008:
                                                statusMessage = "用户不存在";
                                                messageHandler.sendEmptyMessage(10);
                                                break;
                                            case 40009:
                                                statusMessage = "密码错误";
                                                messageHandler.sendEmptyMessage(10);
                                                break;
                                            case 40007:
                                                statusMessage = "登录失败，请尝试更新APP后重试！";
                                                messageHandler.sendEmptyMessage(10);
                                                break;
                                            default:
                                                statusMessage = "登录失败";
                                                messageHandler.sendEmptyMessage(10);
                                                break;
                                        }
                                    } catch (Exception e) {
                                        statusMessage = "服务器连接失败，请稍后重试";
                                        messageHandler.sendEmptyMessage(10);
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                    break;
                case R.id.bt_find_password:
                    username = usernameInput.getText().toString();
                    // A name under 4 bytes is reported as a nonexistent user without asking the
                    // server.
                    if (username.getBytes().length < 4) {
                        statusMessage = "用户不存在";
                        messageHandler.sendEmptyMessage(10);
                    } else {
                        statusMessage = "正在重置您的密码，请稍后...";
                        messageHandler.sendEmptyMessage(9);
                        // Disabling the button blocks repeat reset requests while this one runs;
                        // every outcome of the thread (codes 0, 1, 2 or 12) re-enables it and
                        // restores its color.
                        forgetPasswordButton.setEnabled(false);
                        forgetPasswordButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    //获得网址
                                    String targetUrl = ConfigLoader.getInstance().getConfig("app_url").replace("ACTION","forgetpassword");
                                    //构建发送数据
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("username", username);
                                    // Unlike login, the check value here comes from
                                    // HashUtil.generateSignedToken() and does not involve the
                                    // password.
                                    jsonObject.put("check", HashUtil.generateSignedToken());
                                    targetUrl = targetUrl.replace("JSONSTRING", URLEncoder.encode(jsonObject.toString(), "UTF-8"));
                                    //发送接口获得结果
                                    URL url = new URL(targetUrl);
                                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                    connection.setConnectTimeout(5000);
                                    connection.setReadTimeout(4000);
                                    connection.connect();
                                    InputStream in = connection.getInputStream();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                                    String inputLine = reader.readLine();
                                    reader.close();
                                    in.close();
                                    connection.disconnect();
                                    //开始解析获得的信息
                                    JSONObject userResponse = new JSONObject(inputLine);
                                    // errcode 0 means the new password was sent and 40008 means an
                                    // unknown user; these map to handler codes 0, 1 and 2 rather
                                    // than straight to toasts, so the handler can also restore the
                                    // button.
                                    switch (userResponse.getInt("errcode")) {
                                        case 0:
                                            messageHandler.sendEmptyMessage(0);
                                            break;
                                        case 40008:
                                            messageHandler.sendEmptyMessage(1);
                                            break;
                                        default:
                                            messageHandler.sendEmptyMessage(2);
                                            break;
                                    }
                                } catch (Exception e) {
                                    // Code 12 rather than 10, so the reset button is re-enabled
                                    // along with the failure toast.
                                    messageHandler.sendEmptyMessage(12);
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    break;
            }
        }
    };

    /**
     * Bound to the looper of the thread constructing the activity; codes 0 to 2 and 12 finish a
     * reset request, 5 and 6 finish a login, 9 shows the progress dialog, 10 toasts and 11
     * dismisses it.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://新密码已发送至注册的手机号码，请注意查收
                    // Each reset outcome dismisses the dialog, re-enables the button, then toasts
                    // its own text through code 10.
                    messageHandler.sendEmptyMessage(11);
                    forgetPasswordButton.setEnabled(true);
                    forgetPasswordButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    statusMessage = "新密码已发送至您注册的手机号码，请注意查收";
                    messageHandler.sendEmptyMessage(10);
                    break;
                case 1://找回密码：用户不存在
                    messageHandler.sendEmptyMessage(11);
                    forgetPasswordButton.setEnabled(true);
                    forgetPasswordButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    statusMessage = "用户不存在";
                    messageHandler.sendEmptyMessage(10);
                    break;
                case 2://找回密码：失败
                    messageHandler.sendEmptyMessage(11);
                    forgetPasswordButton.setEnabled(true);
                    forgetPasswordButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    statusMessage = "找回密码失败，请稍后重试";
                    messageHandler.sendEmptyMessage(10);
                    break;
                case 5://登录成功后进入主界面
                    messageHandler.sendEmptyMessage(11);
                    // CLEAR_TASK with NEW_TASK clears the current task, so this screen and any
                    // before it leave the back stack.
                    Intent mainIntent = new Intent("com.mirotix.app.siegetreasure.main.MainActivity");
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    break;
                case 6://进入完善信息Activity，结束本Activity
                    messageHandler.sendEmptyMessage(11);
                    statusMessage = "用户信息不完整，请完善基本信息";
                    messageHandler.sendEmptyMessage(10);
                    // The toast is queued before the switch; this activity then ends through
                    // super.finish() so the slide-left transition just set is not replaced by the
                    // override's slide-right one.
                    Intent infoIntent = new Intent("com.mirotix.app.siegetreasure.guide.InfoActivity");
                    startActivity(infoIntent);
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    LoginActivity.super.finish();
                    break;
                case 9://加载动画
                    // Tied to this activity with an empty title; statusMessage supplies the
                    // message text.
                    progressDialog = ProgressDialog.show(LoginActivity.this, "", statusMessage);
                    break;
                case 10://Toast提示
                    // Every toast also dismisses the progress dialog, so failure paths only need
                    // to send code 10.
                    messageHandler.sendEmptyMessage(11);
                    Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();
                    break;
                case 11://加载完成
                    // The null check matters because code 10, and so code 11, also follows
                    // validation failures that come before any dialog was shown.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case 12://找回密码：连接失败
                    messageHandler.sendEmptyMessage(11);
                    forgetPasswordButton.setEnabled(true);
                    forgetPasswordButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    statusMessage = "服务器连接失败，请稍后重试";
                    messageHandler.sendEmptyMessage(10);
                    break;
            }
        }
    };

    /**
     * Public with a single View parameter, the form Android requires of a method named in a
     * layout's android:onClick; opens the license screen with a slide-left transition.
     */
    public void showLicense(View view) {
        Intent licenseIntent = new Intent("com.mirotix.app.siegetreasure.guide.LicenseActivity");
        startActivity(licenseIntent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
    }

    /**
     * Same pattern as showLicense, for the privacy screen.
     */
    public void showPrivacy(View view) {
        Intent privacyIntent = new Intent("com.mirotix.app.siegetreasure.guide.PrivacyActivity");
        startActivity(privacyIntent);
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
    }

}
