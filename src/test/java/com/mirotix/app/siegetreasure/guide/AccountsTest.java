/*
 * End-to-end tests of registration, login, password recovery and automatic login, driven through
 * the real account screens against an AppServer started on port 8080 for each test. Messages
 * printed to System.out, such as verification codes and new passwords, are teed into a buffer that
 * the tests search with regular expressions. Requests finish on other threads, so each step that
 * waits on the server goes through waitFor, and next checks which activity was started before
 * building it. Results are also checked in the userinfo shared preferences.
 */
package com.mirotix.app.siegetreasure.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mirotix.app.siegetreasure.R;
import com.mirotix.app.siegetreasure.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.gallery.HashUtil;
import appserver.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs, run through the real screens against the server stand-in on 127.0.0.1:8080. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Everything printed to System.out during the current test; codeFor and the recovery test
     * search it.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * The stream in place before the test, put back in stopServer.
     */
    private PrintStream originalOut;
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // System.out becomes an auto-flushing stream that copies each byte both into console and
        // to the previous output, so printed lines stay visible while the tests can read them.
        originalOut = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                console.write(b);
                originalOut.write(b);
            }
        }, true));
        // Binding is retried every 500 ms while the port is taken, for up to 120 attempts (about a
        // minute), after which the BindException is rethrown; the loop ends as soon as server is
        // set.
        for (int attempt = 1; server == null; attempt++) {
            try {
                server = new AppServer(new File("stubs/appserver/www")).start(8080);
            } catch (BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(500); // another run on this machine holds the port for a while
            }
        }
    }

    @After
    public void stopServer() {
        server.stop();
        // Restoring System.out here undoes the tee before the next test.
        System.setOut(originalOut);
    }

    @Test
    public void firstRunRegistersBySmsCodeAndProfile() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // Virtual time runs before and after agreeing, so the start screen's timed steps complete
        // before its buttons are used.
        runAnimations();
        ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.tv_agree).performClick();
        runAnimations();
        guide.findViewById(R.id.bt_register).performClick();
        RegisterActivity register = next(guide, RegisterActivity.class);

        // Right after the code request, the button shows a 59 s countdown and is disabled; 60 s of
        // looper time bring back its first text and enable it.
        InfoActivity info = verify(register, "13800000001");
        Button getCode = register.findViewById(R.id.bt_get_verification);
        assertEquals("59s重新获取", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isEnabled());

        // On success, the preferences hold autologin, the name, and the HashUtil.md5Hex value of
        // the password rather than the password itself.
        completeProfile(info, "alice", "secret1");
        next(info, MainActivity.class);
        assertTrue(prefs().getBoolean("autologin", false));
        assertEquals("alice", prefs().getString("username", null));
        assertEquals(HashUtil.md5Hex("secret1"), prefs().getString("password", null));
    }

    @Test
    public void loginRefusesBadInputUnknownUserAndWrongPasswordThenOpensMain() {
        register("13800000002", "bob1", "secret1");
        LoginActivity login = fromStart(R.id.bt_login, LoginActivity.class);

        // With the agreement box unticked, the login is refused with a toast; after ticking it, an
        // empty name gives the input-error toast.
        type(login, R.id.et_login_username, "bob1");
        type(login, R.id.et_login_password, "secret1");
        login.findViewById(R.id.bt_login).performClick();
        waitForToast("请先同意服务协议和隐私政策");
        ((CheckBox) login.findViewById(R.id.login_checkbox)).setChecked(true);
        type(login, R.id.et_login_username, "");
        login.findViewById(R.id.bt_login).performClick();
        waitForToast("输入信息有误");

        // An unknown name and a wrong password each end in their own toast, while the right pair
        // ends with no toast and MainActivity started.
        assertEquals("用户不存在", logIn(login, "nobody", "secret1"));
        assertEquals("密码错误", logIn(login, "bob1", "secret2"));
        logIn(login, "bob1", "secret1");
        next(login, MainActivity.class);
        assertTrue(prefs().getBoolean("autologin", false));
        assertEquals(HashUtil.md5Hex("secret1"), prefs().getString("password", null));
    }

    @Test
    public void forgottenPasswordSendsANewOneThatLogsIn() {
        // a name with a character that has a meaning in a URL
        register("13800000003", "carol#3", "secret1");
        LoginActivity login = fromStart(R.id.bt_login, LoginActivity.class);
        type(login, R.id.et_login_username, "carol#3");
        // Asking for a new password needs only the name. The pattern then takes the run of
        // non-space characters printed after the name as the new password.
        login.findViewById(R.id.bt_find_password).performClick();
        waitForToast("新密码已发送至您注册的手机号码，请注意查收");

        Matcher sms = Pattern.compile("new password for carol#3 (\\S+)").matcher(console.toString());
        assertTrue(sms.find());
        ((CheckBox) login.findViewById(R.id.login_checkbox)).setChecked(true);
        logIn(login, "carol#3", sms.group(1));
        next(login, MainActivity.class);
    }

    @Test
    public void nextStartLogsInByItselfAndFallsBackToMainWhenTheServerIsDown() {
        register("13800000004", "dave#4", "secret1");
        String registeredSession = prefs().getString("sessionid", null);
        // With first run marked done and the session dropped, the start screen has to log in with
        // what registration saved, store the same session id and show no toast.
        prefs().edit().putBoolean("isfirst", false).remove("sessionid").apply();
        ShadowToast.reset();

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        runAnimations();
        next(guide, MainActivity.class);
        assertEquals(registeredSession, prefs().getString("sessionid", null));
        assertNull(ShadowToast.getTextOfLatestToast());

        // With the server stopped, the start screen still moves on to MainActivity, with a toast
        // saying the automatic login failed.
        server.stop();
        guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        runAnimations();
        next(guide, MainActivity.class);
        assertEquals("服务器连接失败，无法完成自动登录，您可以继续使用其它功能！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void licenceAndPrivacyLinksOpenTheirScreens() {
        // Both screens carry the licence and privacy links, and each link must start its own
        // screen.
        Activity[] screens = {
                Robolectric.buildActivity(LoginActivity.class).setup().get(),
                Robolectric.buildActivity(RegisterActivity.class).setup().get()};
        for (Activity screen : screens) {
            screen.findViewById(R.id.tv_license).performClick();
            next(screen, LicenseActivity.class);
            screen.findViewById(R.id.tv_privacy).performClick();
            next(screen, PrivacyActivity.class);
        }
    }

    @Test
    public void registrationRefusesAWrongCodeAndATakenName() {
        // erin is registered first so the same name is already taken later on.
        register("13800000005", "erin", "secret1");

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_register_mobile, "13800000006");
        register.findViewById(R.id.bt_get_verification).performClick();
        waitFor(() -> codeFor("13800000006") != null);
        ((CheckBox) register.findViewById(R.id.register_checkbox)).setChecked(true);
        // The wrong code is the real one plus one, wrapped to six digits: 123456 gives 123457 and
        // 999999 gives 000000, so it never equals the right one.
        String wrong = String.format("%06d", (Integer.parseInt(codeFor("13800000006")) + 1) % 1000000);
        type(register, R.id.et_register_verification, wrong);
        register.findViewById(R.id.bt_immediately_regist).performClick();
        waitForToast("验证码错误");
        assertNull(shadowOf(register).getNextStartedActivity());

        // The right code leads on to the profile screen, where the taken name is refused and
        // nothing is started.
        type(register, R.id.et_register_verification, codeFor("13800000006"));
        register.findViewById(R.id.bt_immediately_regist).performClick();
        InfoActivity info = next(register, InfoActivity.class);
        completeProfile(info, "erin", "secret2");
        waitForToast("用户名已被使用");
        assertNull(shadowOf(info).getNextStartedActivity());

        // with the server down the code can be asked for again
        server.stop();
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.et_register_mobile, "13800000007");
        register.findViewById(R.id.bt_get_verification).performClick();
        // The failure toast shows and the code button stays enabled.
        waitForToast("服务器连接失败，请稍后重试");
        assertTrue(register.findViewById(R.id.bt_get_verification).isEnabled());
    }

    /** Registers an account through the Register and profile screens. */
    private void register(String mobile, String username, String password) {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        InfoActivity info = verify(register, mobile);
        completeProfile(info, username, password);
        next(info, MainActivity.class);
    }

    /**
     * Waits until a code for this mobile has been printed, ticks the agreement box, submits that
     * code and returns the profile screen it opens.
     */
    private InfoActivity verify(RegisterActivity register, String mobile) {
        type(register, R.id.et_register_mobile, mobile);
        register.findViewById(R.id.bt_get_verification).performClick();
        waitFor(() -> codeFor(mobile) != null);
        ((CheckBox) register.findViewById(R.id.register_checkbox)).setChecked(true);
        type(register, R.id.et_register_verification, codeFor(mobile));
        register.findViewById(R.id.bt_immediately_regist).performClick();
        return next(register, InfoActivity.class);
    }

    private static void completeProfile(InfoActivity info, String username, String password) {
        type(info, R.id.et_info_username, username);
        type(info, R.id.et_info_password, password);
        type(info, R.id.et_info_confirm_password, password);
        info.findViewById(R.id.bt_info_sure).performClick();
    }

    /** Logs in and returns the toast it ends with (null when it leads on). */
    private static String logIn(LoginActivity login, String username, String password) {
        // Clearing toasts first keeps an earlier toast from ending the wait, and peek leaves the
        // started intent in place for next to take.
        ShadowToast.reset();
        type(login, R.id.et_login_username, username);
        type(login, R.id.et_login_password, password);
        login.findViewById(R.id.bt_login).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(login).peekNextStartedActivity() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the app, consented and logged out, and opens a screen from the start screen's buttons. */
    private static <T extends Activity> T fromStart(int buttonId, Class<T> screen) {
        // Clearing every preference before setting isfirst removes any saved login left by an
        // earlier register call.
        prefs().edit().clear().putBoolean("isfirst", false).apply();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        runAnimations();
        guide.findViewById(buttonId).performClick();
        return next(guide, screen);
    }

    /** Waits for the next screen the activity starts, checks that its action leads to screen, and starts it. */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        // peek only tests for an intent, and get then removes it so it is not taken twice.
        // Resolving the intent through the package manager makes the check cover the manifest
        // entry it reaches, not just the intent's contents.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(screen.getName(), resolved.activityInfo.name);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private String codeFor(String mobile) {
        // The loop keeps the last match, so after a second request for one mobile the newest code
        // is returned; it returns null when none was printed.
        Matcher sms = Pattern.compile("SMS to " + mobile + ": verification code (\\d{6})").matcher(console.toString());
        String code = null;
        while (sms.find()) {
            code = sms.group(1);
        }
        return code;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static SharedPreferences prefs() {
        // The app's private userinfo file, which holds the login state checked here.
        return RuntimeEnvironment.getApplication().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Runs the main looper until done, for at most 10 s of real time (the requests run on threads). */
    private static void waitFor(BooleanSupplier done) {
        // An interrupt during a sleep fails the test, and so does the final assertion when the
        // condition is still false after the last round.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void runAnimations() {
        // Sixty rounds of 100 ms move the looper 6 s of virtual time without real waiting.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
