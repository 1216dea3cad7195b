/*
 * Collects a username and password for an account that lacks them, checks the input locally, then
 * sends it to the server's "info" action on a worker thread. The click listener validates the
 * fields and, on valid input, shows a progress dialog and starts the request. Results come back to
 * the UI thread as message codes on messageHandler, which shows toasts, dismisses the dialog or
 * opens the main screen. The shared statusMessage field carries the text for each toast or dialog,
 * so it is written before the matching code is sent. The mobile number sent is read from the
 * "userinfo" preferences, where LoginActivity stores it on a 40002 reply.
 */
package com.mirotix.app.siegetreasure.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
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

public class InfoActivity extends Activity {

    /**
     * Filled from the input fields on each submit click, and read by the worker thread when it
     * builds the request and saves the account.
     */
    private String username = "null";
    private String password = "null";

    /**
     * Text shown by the next code 3 toast or code 4 dialog; each path assigns it before sending
     * that code.
     */
    private String statusMessage;

    private MyEditText usernameInput;
    private MyEditText passwordInput;
    private MyEditText confirmPasswordInput;

    private ProgressDialog progressDialog;

    //使用默认配置，使界面不受系统字体大小等设置影响
    @Override
    public Resources getResources() {
        // Runs on every call, so the default configuration is reapplied each time any code looks
        // up a resource, not just once.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        usernameInput = findViewById(R.id.et_info_username);
        passwordInput = findViewById(R.id.et_info_password);
        confirmPasswordInput = findViewById(R.id.et_info_confirm_password);
        Button buttonSubmit = findViewById(R.id.bt_info_sure);
        buttonSubmit.setOnClickListener(submitListener);
    }

    private View.OnClickListener submitListener = new View.OnClickListener() {
        public void onClick(View v) {
            username = usernameInput.getText().toString();
            password = passwordInput.getText().toString();
            String confirmPwd = confirmPasswordInput.getText().toString();
            // A space anywhere in either field rejects the input; an empty field passes this check
            // and is caught by the length checks below.
            if (username == null || username.contains(" ") || password == null || password.contains(" ")) {
                statusMessage = "输入信息不能为空且不能包含空格";
            } else if (username.matches("^[0-9]\\d{10}$") || username.getBytes().length < 4 || username.getBytes().length > 20) {
                statusMessage = "用户名不合法（密码应为4-20个字符，且不能为11位的纯数字）";
            } else if (password.getBytes().length < 6) {
                statusMessage = "密码长度至少为6位";
            } else if (!password.equals(confirmPwd)) {
                statusMessage = "两次密码不一致";
            } else {
                statusMessage = "处理中，请稍后...";
                // Code 4 opens the progress dialog showing the text just set.
                messageHandler.sendEmptyMessage(4);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            //获得系统中存储的用户手机号
                            SharedPreferences userPrefs = getSharedPreferences("userinfo", MODE_PRIVATE);
                            //获得网址
                            String targetUrl = ConfigLoader.getInstance().getConfig("app_url").replace("ACTION","info");
                            //构建发送数据
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("username", username);
                            // The password is sent, and later stored, as its MD5 hex digest.
                            jsonObject.put("password", HashUtil.md5Hex(password));
                            // Falls back to the literal string "null" when no mobile number has
                            // been saved.
                            jsonObject.put("mobile", userPrefs.getString("mobile", "null"));
                            jsonObject.put("check", HashUtil.generateSignedToken());
                            targetUrl = targetUrl.replace("JSONSTRING", URLEncoder.encode(jsonObject.toString(), "UTF-8"));
                            //发送接口获得结果
                            URL url = new URL(targetUrl);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            // Connecting may wait 5000 ms and each read 4000 ms; a timeout throws
                            // and lands in the catch below.
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(4000);
                            connection.connect();
                            InputStream in = connection.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                            // Only the first line of the body is read, so the JSON reply must
                            // arrive on one line.
                            String inputLine = reader.readLine();
                            reader.close();
                            in.close();
                            connection.disconnect();
                            //开始解析获得的信息
                            JSONObject userResponse = new JSONObject(inputLine);
                            // errcode 0 means success and 40006 means the name is taken; any other
                            // value gets a generic failure toast.
                            switch (userResponse.getInt("errcode")) {
                                case 0:
                                    //获得并存储返回的sessionid，并进入主页面，结束本Activity
                                    SharedPreferences.Editor userEditor = userPrefs.edit();
                                    // The session, username and password digest are saved before
                                    // code 1 opens the main screen.
                                    userEditor.putBoolean("autologin", true);
                                    userEditor.putString("sessionid", userResponse.getString("sessionid"));
                                    userEditor.putString("username", username);
                                    userEditor.putString("password", HashUtil.md5Hex(password));
                                    userEditor.apply();
                                    messageHandler.sendEmptyMessage(1);
                                    break;
                                case 40006:
                                    //用户名已被使用，提示用户重新输入
                                    messageHandler.sendEmptyMessage(5);
                                    statusMessage = "用户名已被使用";
                                    messageHandler.sendEmptyMessage(3);
                                    break;
                                default:
                                    messageHandler.sendEmptyMessage(5);
                                    statusMessage = "完善信息失败";
                                    messageHandler.sendEmptyMessage(3);
                            }
                        } catch (Exception e) {
                            messageHandler.sendEmptyMessage(5);
                            statusMessage = "服务器连接失败，请稍后重试";
                            messageHandler.sendEmptyMessage(3);
                            e.printStackTrace();
                        }
                    }
                }).start();
                // Returning here skips the code 3 toast below, which only the validation failures
                // should reach.
                return;
            }
            messageHandler.sendEmptyMessage(3);
        }
    };

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread
     * constructing the activity; codes are 1 success, 3 toast, 4 show dialog, 5 hide dialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://完善信息成功，进入主页面
                    messageHandler.sendEmptyMessage(5);
                    // CLEAR_TASK with NEW_TASK empties the current task, so this screen and any
                    // earlier ones leave the back stack.
                    Intent mainIntent = new Intent("com.mirotix.app.siegetreasure.main.MainActivity");
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mainIntent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    break;
                case 3://Toast提示
                    Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();
                    break;
                case 4://加载动画
                    progressDialog = ProgressDialog.show(InfoActivity.this, "", statusMessage);
                    break;
                case 5://加载完成
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true and only a toast is shown, so the user leaves this
        // screen only by completing the info.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            statusMessage = "该界面无法返回";
            messageHandler.sendEmptyMessage(3);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
