/*
 * Runs the launch screen. A chain of animations plays the logo and then three text lines in turn,
 * and then either shows a one-time privacy consent dialog or tries automatic login. Login runs on
 * a worker thread that sends the stored username and a signed password to a configured URL. The
 * thread reports back through the Handler with message codes that toggle the progress bar, open
 * the main screen or fall back to the login/register buttons. Flags in the "userinfo"
 * SharedPreferences ("isfirst", "autologin") pick the branch, and the permission-result handler
 * and onResume both re-enter the same login path.
 */
package com.mirotix.app.siegetreasure.guide;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.gallery.HashUtil;
import app.gallery.WifiChecker;
import app.gallery.ConfigLoader;

import com.mirotix.app.siegetreasure.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class GuideActivity extends Activity {

    /**
     * Made visible only when the logo animation ends.
     */
    private View centerView;
    private TextView startText1View;
    private TextView startText2View;
    private TextView startText3View;
    private RelativeLayout startLayout;
    private RelativeLayout loginOrRegisterLayout;
    private ProgressBar progressBar;
    /**
     * Created by showPrivacyDialog on its first call and reused on later calls; handler message 8
     * dismisses it.
     */
    private AlertDialog dialog;

    private Animation imageAnimation;
    private Animation startText1Animation;
    private Animation startText2Animation;
    private Animation startText3Animation;
    private Animation centerLayoutAnimation;
    private Animation bottomLayoutAnimation;

    /**
     * Opened in onCreate from the "userinfo" file; this class reads isfirst, autologin, username
     * and password and writes sessionid after a successful login.
     */
    private SharedPreferences preferences;

    /**
     * Set when the user is sent to the app settings page from the permission dialog, so the next
     * onResume retries login once.
     */
    private boolean returnedFromSettings = false;

    /**
     * All six animations share this one listener, which tells them apart by comparing references
     * with the fields, so each field must hold the exact instance that was started. The order is
     * logo, text 1, text 2, text 3, and then the consent or login branch.
     */
    private Animation.AnimationListener animationListener=new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

            // Starting the center layout animation also starts the bottom one, so both layouts
            // move in together.
            if(animation==centerLayoutAnimation){
                loginOrRegisterLayout.startAnimation(bottomLayoutAnimation);
            }

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            if(animation==imageAnimation) {
                centerView.setVisibility(View.VISIBLE);
                startText1View.startAnimation(startText1Animation);
            }else if(animation==startText1Animation){
                startText2View.startAnimation(startText2Animation);
            }else if(animation==startText2Animation){
                startText3View.startAnimation(startText3Animation);
            }else if(animation==startText3Animation){

                // isfirst defaults to true, so a fresh install always gets the consent dialog;
                // autoLogin runs directly only after agreement has stored false.
                if(preferences.getBoolean("isfirst", true)) {
                    showPrivacyDialog();
                }else{
                    autoLogin();
                }

            }else if(animation==bottomLayoutAnimation){
                // The login/register buttons appear only when their slide-in ends.
                loginOrRegisterLayout.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Called by the consent agree button and by onResume; it behaves exactly like autoLogin.
     */
    private void retryAutoLogin(){
        autoLogin();
    }

    private void autoLogin(){
        // With autologin unset or false, no network call is made: the center layout animation
        // plays, and it in turn reveals the login/register buttons.
        if (preferences.getBoolean("autologin", false) == false) {
            startLayout.startAnimation(centerLayoutAnimation);
        } else {
            // Message 5 shows the progress bar before the thread starts; each path through the
            // thread sends 6 to hide it again.
            handler.sendEmptyMessage(5);
            // Network I/O runs off the main thread, so every view change goes back through handler
            // messages instead of touching views here.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        // Any exception from here to the end of the block lands in the catch,
                        // which is handled as an unreachable server (message 4).
                        WifiChecker.checkConnection(getApplicationContext());

                        // Missing credentials fall back to the literal text "null" rather than
                        // Java null, so a request is still sent.
                        String userName = preferences.getString("username", "null");
                        String password = preferences.getString("password", "null");

                        // app_url is a template: ACTION becomes login and JSONSTRING becomes the
                        // URL-encoded JSON, so the credentials travel inside the URL itself.
                        String dataString = ConfigLoader.getInstance().getConfig("app_url").replace("ACTION", "login");

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("username", userName);
                        // The check field carries the value HashUtil.sign returns for the stored
                        // password, not the password as stored.
                        jsonObject.put("check", HashUtil.sign(password, true));

                        dataString = dataString.replace("JSONSTRING", URLEncoder.encode(jsonObject.toString(), "UTF-8"));

                        URL url = new URL(dataString);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        // Connect and read are each capped at 4000 ms; a timeout throws and ends
                        // in message 4.
                        connection.setConnectTimeout(4000);
                        connection.setReadTimeout(4000);

                        connection.connect();

                        InputStream inputStream = connection.getInputStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                        // Only the first line of the reply is read, so the JSON must fit on it; an
                        // empty body gives null, which fails parsing and goes to the catch.
                        dataString = bufferedReader.readLine();
                        bufferedReader.close();
                        inputStream.close();
                        connection.disconnect();

                        jsonObject = new JSONObject(dataString);
                        // errcode 0 means accepted: the session id is saved and the main screen
                        // opens. Any other code is a rejection (message 3), and a missing errcode
                        // throws into the catch.
                        if (jsonObject.getInt("errcode") == 0) {
                            String sessionid = jsonObject.getString("sessionid");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("sessionid", sessionid);
                            editor.apply();
                            // 6 is queued before 2, so the progress bar is hidden before the main
                            // screen starts.
                            handler.sendEmptyMessage(6);
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.sendEmptyMessage(6);
                            handler.sendEmptyMessage(3);
                        }

                    }catch (Exception e){
                        handler.sendEmptyMessage(6);
                        handler.sendEmptyMessage(4);
                        e.printStackTrace();
                    }

                }
            }).start();
        }
    }

    /**
     * Both buttons start activities by action string and slide the new screen in from the right;
     * this activity is not finished, so it stays in the back stack.
     */
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()){
                case R.id.bt_login:
                    intent=new Intent("com.mirotix.app.siegetreasure.guide.LoginActivity");
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_left);
                    break;
                case R.id.bt_register:
                    intent=new Intent("com.mirotix.app.siegetreasure.guide.RegisterActivity");
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_left);
                    break;
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs where
     * views may be changed.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what){
                case 2: // open the main screen
                    // Drops any further queued 2 messages, so the main screen starts only once
                    // even if two were posted.
                    handler.removeMessages(2);
                    Intent intent = new Intent("com.mirotix.app.siegetreasure.main.MainActivity");
                    // NEW_TASK with CLEAR_TASK clears the task, this activity included, so back
                    // does not return to the guide screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
                    break;
                case 3: // auto login rejected
                    Toast.makeText(getApplicationContext(),"自动登录失败，请手动登录！",Toast.LENGTH_SHORT).show();
                    // After a rejected login the user gets the same login/register layout as when
                    // auto login is off.
                    startLayout.startAnimation(centerLayoutAnimation);
                    break;
                case 5: // show progress
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case 6: // hide progress
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
                case 8: // close the privacy dialog
                    dialog.dismiss();
                    break;
                case 4: // server unreachable
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(),"服务器连接失败，无法完成自动登录，您可以继续使用其它功能！",Toast.LENGTH_SHORT).show();
                    // An unreachable server still lets the user in: message 2 follows the toast,
                    // so the main screen opens without a new session id being stored.
                    handler.sendEmptyMessage(2);
                    break;
            }

        }
    };

    private void showPrivacyDialog(){

        if(dialog==null){
            dialog = new AlertDialog.Builder(this).create();
        }
        // The window content is replaced after show(), so the custom layout below takes the place
        // of the default alert content.
        if(!dialog.isShowing()){
            dialog.show();
        }
        // The dialog cannot be cancelled, so back presses and outside taps are ignored and only
        // the two buttons close it.
        dialog.setCancelable(false);
        Window win = dialog.getWindow();

        if (win != null) {

            win.setContentView(R.layout.layout_privacy);
            win.setGravity(Gravity.CENTER);
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = win.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Assigning flags replaces every existing window flag with FLAG_DIM_BEHIND alone, and
            // dimAmount 0.5 darkens the screen behind by half.
            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.5f;
            win.setAttributes(params);

            TextView privacyText=win.findViewById(R.id.tv_1);
            TextView cancel=win.findViewById(R.id.tv_cancel);
            TextView agree=win.findViewById(R.id.tv_agree);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining ends the whole process with System.exit(0); isfirst stays true, so
                    // the dialog comes back on the next launch.
                    handler.sendEmptyMessage(8);
                    System.exit(0);
                }
            });
            agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.sendEmptyMessage(8);
                    // Agreeing records consent and forces autologin off, so retryAutoLogin takes
                    // the no-network branch and plays the login/register layout animation.
                    SharedPreferences.Editor editor=preferences.edit();
                    editor.putBoolean("isfirst",false);
                    editor.putBoolean("autologin",false);
                    editor.apply();
                    retryAutoLogin();
                }
            });

            // The span offsets below (50–58 and 59–70) are fixed character indexes into the joined
            // text, so any change to the length of text1 or text2 moves the links off the titles
            // they cover.
            SpannableStringBuilder span=new SpannableStringBuilder("");

            String text1="我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《";
            text1+="隐私政策说明》";
            String text2="和《";
            text2+="软件许可及服务协议》";
            String text3="内的所有条款。除此以外，还有几点说明如下:1.我们只收集用户提供的相关信息，并已做好充分的保护且不会无故向第三方提供; 2.申请位置权限是系统原因，需要开启位置权限才能扫描WIFI，进而实现wifi自动扫描自动搜索的功能；如有疑问可通过人工客服与我们联系。您点击\"同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。";
            String text=text1+text2+text3;
            privacyText.setText(text);
            span.append(text);
            // link over the privacy policy title
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent=new Intent("com.mirotix.app.siegetreasure.guide.PrivacyActivity");
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_left);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // Each link is drawn blue with no underline.
                    ds.setColor(Color.BLUE);
                    ds.setUnderlineText(false);
                }
            },50,58,0);
            // link over the license agreement title
            span.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent=new Intent("com.mirotix.app.siegetreasure.guide.LicenseActivity");
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_slide_in_right,R.anim.anim_slide_out_left);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.BLUE);
                    ds.setUnderlineText(false);
                }
            },59,70,0);

            // LinkMovementMethod is needed for the ClickableSpan onClick callbacks to fire; the
            // spannable text then replaces the plain text set earlier.
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
            privacyText.setText(span, TextView.BufferType.SPANNABLE);

        }

    }

    /**
     * Each call resets the configuration to defaults before returning the resources, so user
     * settings such as font scale (set back to 1) do not change sizes on this screen.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics());
        return res;
    }

    /**
     * preferences must be assigned here before the animation chain reaches the end of text 3,
     * where it is first read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        ImageView startImageView = findViewById(R.id.iv_start);
        centerView = findViewById(R.id.view_center);
        startText1View =  findViewById(R.id.tv_start1);
        startText2View =  findViewById(R.id.tv_start2);
        startText3View =  findViewById(R.id.tv_start3);
        startLayout = findViewById(R.id.rl_start);
        loginOrRegisterLayout = findViewById(R.id.rl_login_or_register);
        Button loginButton = findViewById(R.id.bt_login);
        Button registerButton = findViewById(R.id.bt_register);
        progressBar = findViewById(R.id.pb_guide);
        loginButton.setOnClickListener(clickListener);
        registerButton.setOnClickListener(clickListener);
        preferences = getSharedPreferences("userinfo", Context.MODE_PRIVATE);

        imageAnimation= AnimationUtils.loadAnimation(this,R.anim.anim_start_imageview);
        imageAnimation.setAnimationListener(animationListener);

        startText1Animation= AnimationUtils.loadAnimation(this,R.anim.anim_start_textview_1);
        startText1Animation.setAnimationListener(animationListener);

        startText2Animation= AnimationUtils.loadAnimation(this,R.anim.anim_start_textview_2);
        startText2Animation.setAnimationListener(animationListener);

        startText3Animation= AnimationUtils.loadAnimation(this,R.anim.anim_start_textview_3);
        startText3Animation.setAnimationListener(animationListener);

        centerLayoutAnimation=AnimationUtils.loadAnimation(this,R.anim.anim_start_relativelayout_center);
        centerLayoutAnimation.setAnimationListener(animationListener);

        bottomLayoutAnimation=AnimationUtils.loadAnimation(this,R.anim.anim_start_relativelayout_buttom);
        bottomLayoutAnimation.setAnimationListener(animationListener);

        // Only this animation is started directly; each later one is triggered from
        // animationListener.
        startImageView.startAnimation(imageAnimation);

    }

    /**
     * Handles request code 7 only. what is 0 when everything was granted, 1 when a denied
     * permission may still be asked again, and 2 when the system will no longer prompt. Each
     * denied entry overwrites it, so the last denial decides: A denied for good and then B denied
     * with a rationale leaves what at 1.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 7) {

            StringBuilder permissionName=new StringBuilder();
            int what=0;

            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        switch (permissions[i]) {
                            case Manifest.permission.READ_PHONE_STATE:
                                // Only READ_PHONE_STATE gets a readable name; each name starts
                                // with a separator, which deleteCharAt(0) strips from the first
                                // one below.
                                permissionName.append("、获取手机信息");
                                break;
                        }
                        what=2;
                    } else {
                        what=1;
                    }
                }
            }

            AlertDialog.Builder builder;

            switch (what){
                case 0:
                    // Everything granted, so the normal login branch runs.
                    autoLogin();
                    break;
                case 1:
                    builder = new AlertDialog.Builder(this).setTitle("权限未授予")
                            .setMessage("未授予所必需权限，将无法享受到完整的服务，是否重新授予？")
                            .setNegativeButton("直接进入", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    autoLogin();
                                }
                            }).setPositiveButton("重新授予", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Asks for the same permissions again with code 7, so the
                                    // answer returns to this method.
                                    ActivityCompat.requestPermissions(GuideActivity.this, permissions, 7);
                                }
                            });
                    builder.show();
                    break;
                case 2:
                    builder = new AlertDialog.Builder(this).setTitle("权限未授予")
                            .setMessage("需要到应用设置界面授予以下权限：" + permissionName.deleteCharAt(0))
                            .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens this app's system details page; when the user comes
                                    // back, onResume retries login because returnedFromSettings is
                                    // set.
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                    dialog.dismiss();
                                    returnedFromSettings = true;
                                }
                            }).setNegativeButton("直接进入", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Skipping goes on to autoLogin without the permissions.
                                    autoLogin();
                                }
                            });
                    builder.show();
                    break;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (returnedFromSettings) {
            // Cleared before retrying, so the retry happens once per trip to settings and not on
            // every resume.
            returnedFromSettings = false;
            retryAutoLogin();
        }
    }

}
