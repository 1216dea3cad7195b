/*
 * Drives a phone-number registration screen: one shared click listener validates the inputs and
 * starts a background thread that sends a JSON request to a configured URL and reads the JSON
 * reply. Each thread turns the reply's errcode into a message number for messageHandler. The
 * handler runs on the main thread and does all the UI work: toasts, the resend countdown on the
 * code button, and moving on to the info or login screen. The two sides share the toastMessage,
 * mobileNumber and countdownSeconds fields. A worker thread always writes these before it sends
 * the message that reads them.
 */
package com.mirotix.app.siegetreasure.guide;

import android.annotation.SuppressLint;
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

import app.gallery.ConfigLoader;
import app.gallery.HashUtil;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.customview.MyEditText;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    /**
     * The text for message 9. Every sender assigns it just before sending 9, and the handler only
     * reads it when showing the toast.
     */
    private String toastMessage;
    /**
     * Captured from the mobile field on each click and read later by the worker thread, so the
     * request uses the number as it was when the button was pressed.
     */
    private String mobileNumber;
    private CheckBox agreementCheckBox;
    private Button getCodeButton;
    private MyEditText mobileEditText, codeEditText;
    /**
     * Shared between the worker thread, which sets it to 60 or 10, and the handler, which counts
     * it down once per second for messages 2 and 3.
     */
    private int countdownSeconds =60;
    /**
     * One listener serves both buttons and branches on the view id, so any new button wired to it
     * needs its own case.
     */
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Thread thread;
            switch (v.getId()) {
                case R.id.bt_get_verification:
                    mobileNumber =mobileEditText.getText().toString();
                    // Only the length is checked, so any 11 characters pass; anything else shows a
                    // toast and sends no request.
                    if (mobileNumber.length()==11){
                        // The button stays disabled until the handler re-enables it on message 0
                        // or 4 or when a countdown ends, which prevents a second request while one
                        // is in flight.
                        getCodeButton.setEnabled(false);
                        getCodeButton.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        thread= new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The configured URL is a template: ACTION picks the server
                                    // operation and JSONSTRING is replaced by the request body.
                                    String api = ConfigLoader.getInstance().getConfig("app_url");
                                    api = api.replace("ACTION", "getcode");
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("mobile", mobileNumber);
                                    jsonObject.put("check", HashUtil.generateSignedToken());
                                    // The JSON is URL-encoded as UTF-8 because it travels inside
                                    // the URL rather than in a request body.
                                    api = api.replace("JSONSTRING", URLEncoder.encode(jsonObject.toString(), "UTF-8"));
                                    URL url = new URL(api);
                                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                                    // Connect and read timeouts bound how long the button stays
                                    // disabled on a dead network; a timeout throws and ends up as
                                    // message 4.
                                    httpURLConnection.setConnectTimeout(5000);
                                    httpURLConnection.setReadTimeout(4000);
                                    httpURLConnection.connect();
                                    InputStream inputStream = httpURLConnection.getInputStream();
                                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                                    // Only the first line of the reply is read, so the server's
                                    // JSON must fit on one line; a null or partial line makes the
                                    // JSONObject constructor throw.
                                    String inputLine = bufferedReader.readLine();
                                    bufferedReader.close();
                                    inputStream.close();
                                    httpURLConnection.disconnect();
                                    JSONObject response = new JSONObject(inputLine);
                                    // A reply without an integer errcode also throws here and is
                                    // handled as a connection failure.
                                    switch(response.getInt("errcode")) {
                                        case 0:
                                            // Resets the counter before the message so the
                                            // handler's first tick shows 59.
                                            countdownSeconds = 60;
                                            messageHandler.sendEmptyMessage(2);
                                            break;
                                        case 40002:
                                            // The number is saved to the userinfo preferences
                                            // before switching screens, so the info screen that
                                            // message 1 opens can find it.
                                            SharedPreferences.Editor editor = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
                                            editor.putString("mobile", mobileNumber);
                                            editor.apply();
                                            messageHandler.sendEmptyMessage(1);
                                            break;
                                        case 40003:
                                            messageHandler.sendEmptyMessage(0);
                                            break;
                                        // Any other code gives a shorter 10-second lockout through
                                        // message 3 instead of the 60-second one.
                                        default:
                                            countdownSeconds = 10;
                                            messageHandler.sendEmptyMessage(3);
                                    }
                                } catch (Exception e) {
                                    // Message 4 re-enables the button at once, with no countdown.
                                    messageHandler.sendEmptyMessage(4);
                                    e.printStackTrace();
                                }
                            }
                        });
                        thread.start();
                    } else {
                        toastMessage = "请输入正确的手机号码";
                        messageHandler.sendEmptyMessage(9);
                    }
                    break;
                case R.id.bt_immediately_regist:
                    // The checks run in a fixed order (agreement box, then mobile length, then
                    // 6-character code), so only the first failing check shows its toast.
                    if (agreementCheckBox.isChecked()) {
                        mobileNumber =mobileEditText.getText().toString();
                        if (mobileNumber.length()==11) {
                            if (codeEditText.getText().length() == 6){
                                thread=new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String api=ConfigLoader.getInstance().getConfig("app_url");
                                            api=api.replace("ACTION","identify");
                                            JSONObject jsonObject=new JSONObject();
                                            jsonObject.put("mobile",mobileNumber);
                                            // The code is read from the field on the worker
                                            // thread, so it reflects the field's content when the
                                            // thread runs.
                                            jsonObject.put("code",codeEditText.getText());
                                            jsonObject.put("check",HashUtil.generateSignedToken());
                                            api=api.replace("JSONSTRING",URLEncoder.encode(jsonObject.toString(), "UTF-8"));
                                            URL url=new URL(api);
                                            HttpURLConnection httpURLConnection=(HttpURLConnection)url.openConnection();
                                            httpURLConnection.setConnectTimeout(5000);
                                            httpURLConnection.setReadTimeout(4000);
                                            httpURLConnection.connect();
                                            InputStream inputStream=httpURLConnection.getInputStream();
                                            BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                                            String inputLine=bufferedReader.readLine();
                                            bufferedReader.close();
                                            inputStream.close();
                                            httpURLConnection.disconnect();
                                            JSONObject response=new JSONObject(inputLine);
                                            // Only errcode 0 counts as success; 40005 and every
                                            // other code give different toasts but leave the user
                                            // on this screen.
                                            switch(response.getInt("errcode")) {
                                                case 0:
                                                    // The mobile is saved to userinfo before message 5
                                                    // opens the info screen.
                                                    SharedPreferences.Editor editor = getSharedPreferences("userinfo", MODE_PRIVATE).edit();
                                                    editor.putString("mobile", mobileNumber);
                                                    editor.apply();
                                                    messageHandler.sendEmptyMessage(5);
                                                    break;
                                                case 40005:
                                                    toastMessage = "验证码错误";
                                                    messageHandler.sendEmptyMessage(9);
                                                    break;
                                                default:
                                                    toastMessage = "验证失败";
                                                    messageHandler.sendEmptyMessage(9);
                                                    break;
                                            }
                                        } catch (Exception e) {
                                            // Network, timeout and parse errors all share this one
                                            // toast.
                                            toastMessage = "服务器连接失败，请稍后重试";
                                            messageHandler.sendEmptyMessage(9);
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread.start();
                            } else {
                                toastMessage = "请输入正确的验证码";
                                messageHandler.sendEmptyMessage(9);
                            }
                        } else {
                            toastMessage = "请输入正确的手机号码";
                            messageHandler.sendEmptyMessage(9);
                        }
                    } else {
                        toastMessage = "请先同意服务协议和隐私政策";
                        messageHandler.sendEmptyMessage(9);
                    }
            }
        }
    };
    // 0: already registered, 1: registered but incomplete, 2/3: resend countdown,
    // 4: connection error, 5: verified, 9: show toastMessage
    @SuppressLint("HandlerLeak")
    private Handler messageHandler=new Handler() {
        @Override
        @SuppressLint("SetTextI18n")
        public void handleMessage(Message message) {
            // The handler was created on the main thread, so these cases touch views safely even
            // though most messages come from worker threads.
            switch (message.what) {
                case 9:
                    // The application context is used so the toast does not depend on this
                    // activity, which message 0, 1 or 5 may finish right after queueing it.
                    Toast.makeText(getApplicationContext(),toastMessage,Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    toastMessage = "验证成功，请完善基本信息";
                    messageHandler.sendEmptyMessage(9);
                    // These are implicit intents resolved by action string, so each target
                    // activity must declare a matching intent filter, or startActivity throws.
                    startActivity(new Intent("com.mirotix.app.siegetreasure.guide.InfoActivity"));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    // Calls the superclass finish directly, which skips this class's finish
                    // override; that way the reverse slide it sets does not replace the forward
                    // slide set on the line above.
                    RegisterActivity.super.finish();
                    break;
                case 4:
                    getCodeButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    getCodeButton.setEnabled(true);
                    toastMessage="服务器连接失败，请稍后重试";
                    messageHandler.sendEmptyMessage(9);
                    break;
                case 0:
                    getCodeButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    getCodeButton.setEnabled(true);
                    toastMessage = "该手机号已注册,请登录";
                    messageHandler.sendEmptyMessage(9);
                    startActivity(new Intent("com.mirotix.app.siegetreasure.guide.LoginActivity"));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    RegisterActivity.super.finish();
                    break;
                case 1:
                    toastMessage = "手机号已注册，用户信息不完整，请完善基本信息";
                    messageHandler.sendEmptyMessage(9);
                    startActivity(new Intent("com.mirotix.app.siegetreasure.guide.InfoActivity"));
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    RegisterActivity.super.finish();
                    break;
                case 2:
                    // Trace: the counter starts at 60, so the first tick shows 59 and schedules
                    // the next one a second later. The tick that brings it to 0 restores the
                    // label, colour and enabled state, about 59 seconds after the reply.
                    countdownSeconds--;
                    if (countdownSeconds > 0) {
                        getCodeButton.setText(countdownSeconds + "s重新获取");
                        messageHandler.sendEmptyMessageDelayed(2, 1000);
                        break;
                    }
                    getCodeButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    getCodeButton.setText("获取验证码");
                    getCodeButton.setEnabled(true);
                    break;
                case 3:
                    // The counter equals 10 only on the first tick after the worker sets it, so
                    // the failure toast appears once. The later ticks then count 9 down to 1
                    // before the button is restored.
                    if (countdownSeconds == 10) {
                        toastMessage = "获取验证码失败，请稍后重试";
                        messageHandler.sendEmptyMessage(9);
                    }
                    countdownSeconds--;
                    if (countdownSeconds > 0) {
                        getCodeButton.setText(countdownSeconds + "s重新获取");
                        messageHandler.sendEmptyMessageDelayed(3, 1000);
                        break;
                    }
                    getCodeButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    getCodeButton.setText("获取验证码");
                    getCodeButton.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * Every normal finish, including the toolbar's up arrow, plays the slide-back animation that
     * reverses the forward slide used when opening screens.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
    }

    @Override
    public Resources getResources() {
        // Resets the shared Resources to Configuration defaults, which include a font scale of 1,
        // on every call, including the getColor calls in the handler. Views laid out from them
        // therefore ignore settings that the default configuration overrides.
        Resources resources = super.getResources();
        Configuration configuration = new Configuration();
        configuration.setToDefaults();
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Toolbar toolbar=findViewById(R.id.toolbar);
        // The toolbar becomes the action bar before getSupportActionBar is used on the next line;
        // without it that call returns null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Up navigation goes through the overridden finish, so it also plays the back animation.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mobileEditText=findViewById(R.id.et_register_mobile);
        codeEditText=findViewById(R.id.et_register_verification);
        getCodeButton=findViewById(R.id.bt_get_verification);
        Button submitButton=findViewById(R.id.bt_immediately_regist);
        agreementCheckBox=findViewById(R.id.register_checkbox);
        // Both buttons get the same listener; the listener tells them apart by id.
        getCodeButton.setOnClickListener(clickListener);
        submitButton.setOnClickListener(clickListener);
    }

    /**
     * Opens the licence screen with the forward slide but does not finish this activity, so going
     * back returns to the form with its inputs intact.
     */
    public void showLicense(View v){
        startActivity(new Intent("com.mirotix.app.siegetreasure.guide.LicenseActivity"));
        overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_left);
    }

    /**
     * Works the same way as showLicense, but for the privacy screen.
     */
    public void showPrivacy(View v){
        startActivity(new Intent("com.mirotix.app.siegetreasure.guide.PrivacyActivity"));
        overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_left);
    }
}
