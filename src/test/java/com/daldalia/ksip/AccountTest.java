/*
 * Drives the account screens (login, register, forgot password, bind mobile, change password) end
 * to end, with AppDriver launching screens, pumping the main looper and following the activities
 * they start, while a BackendServer started before each test answers their requests. Each step
 * types into fields, clicks a button and waits for the toast the screen shows. The picture captcha
 * is read back from CaptchaImageProvider and the SMS code from SMSSDK.lastCode for the phone it
 * was sent to. Every test that logs in or changes an account relies on the backend knowing the
 * user test with password test123 and a bound phone.
 */
package com.daldalia.ksip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.daldalia.ksip.activity.Agreement2Activity;
import com.daldalia.ksip.activity.AgreementActivity;
import com.daldalia.ksip.activity.ForgotActivity;
import com.daldalia.ksip.activity.LoginActivity;
import com.daldalia.ksip.activity.MymobileActivity;
import com.daldalia.ksip.activity.MypassinfoActivity;
import com.daldalia.ksip.activity.RegisterActivity;
import com.daldalia.ksip.util.CaptchaImageProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import cn.smssdk.SMSSDK;
import server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private BackendServer server;
    /**
     * JUnit builds a new test object for each test, so each test gets a new AppDriver, whose
     * constructor resets the cached preferences and installs the crash handler again.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Used to read back the password the app keeps after a change.
     */
    private final AppController app = (AppController) RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Each test starts its own server here and stops it in stopServer, so every request the
        // screens make in a test has a backend to reach.
        server = BackendServer.start();
    }

    @After
    public void stopServer() {
        // Close the screens, so their SMS handlers do not answer in the next test.
        driver.closeAll();
        server.stop();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Returns the code of the most recently drawn picture, so it is only meaningful after the
     * screen has drawn its captcha.
     */
    private static String captcha() {
        return CaptchaImageProvider.getInstance().getCode();
    }

    /** Clicks and waits for the given toast. */
    private void expect(Activity a, int id, String toast) {
        // Cleared first, so a toast with the same text left over from an earlier click cannot
        // satisfy the wait.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        // runUntil keeps the looper running for up to 20 seconds, which lets the background
        // request reach the backend and its toast get posted.
        assertTrue("waiting for " + toast + ", saw " + ShadowToast.getTextOfLatestToast(),
                driver.runUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    /** Types the captcha, asks for the SMS code for the phone and types it. */
    private void smsCode(Activity a, int captchaId, int phoneId, int getId, int codeId, String phone) {
        // Typed upper-cased while the drawn code mixes cases, so these flows only pass if the
        // captcha check ignores case.
        type(a, captchaId, captcha().toUpperCase());
        type(a, phoneId, phone);
        // The toast confirms that the code was sent; only after it does SMSSDK.lastCode hold the
        // code for this phone.
        expect(a, getId, "短信验证码已经发送");
        type(a, codeId, SMSSDK.lastCode(phone));
    }

    /** Logs in through the login screen; true when the backend accepted the password. */
    private boolean logIn(String user, String password) {
        LoginActivity login = driver.launch(LoginActivity.class);
        // A consent dialog may be showing when the login screen opens; agreeing closes it before
        // the form is filled.
        if (AppDriver.dialog() != null) {
            AppDriver.dialog().findViewById(R.id.agreeButton).performClick();
        }
        // A click toggles a check box, so each box is clicked only when unticked; ticking
        // remember-password is what lets the login form show the saved password later in the
        // change-password test.
        if (!((android.widget.CheckBox) login.findViewById(R.id.lagreementcheck)).isChecked()) {
            login.findViewById(R.id.lagreementcheck).performClick();
        }
        if (!((android.widget.CheckBox) login.findViewById(R.id.rememberpwd)).isChecked()) {
            login.findViewById(R.id.rememberpwd).performClick();
        }
        type(login, R.id.uname, user);
        type(login, R.id.upass, password);
        ShadowToast.reset();
        login.findViewById(R.id.btnlogin).performClick();
        // Stops on either outcome: the screen finishing means the login was accepted, the toast
        // means a wrong password. Anything else waits the full 20 seconds and the method returns
        // false.
        driver.runUntil(() -> login.isFinishing() || "密码错误".equals(ShadowToast.getTextOfLatestToast()), 20000);
        return login.isFinishing();
    }

    @Test
    public void newUserRegistersFromTheLoginScreenAndLogsIn() {
        LoginActivity login = driver.launch(LoginActivity.class);
        login.findViewById(R.id.btnreg).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof RegisterActivity, 5000));
        RegisterActivity reg = (RegisterActivity) driver.top();
        assertTrue(AppDriver.texts(reg).contains(reg.getString(R.string.app_name) + " 用户注册"));

        String first = captcha();
        reg.findViewById(R.id.reg_yzmimg).performClick();
        // Clicking the picture draws a new code; with 55 characters in four places, a repeat of
        // the old code has a chance of 1 in 55^4.
        assertFalse(first.equals(captcha()) && first.equals(captcha()));
        reg.findViewById(R.id.agreementcheck).performClick();
        type(reg, R.id.reg_username, "alice");
        type(reg, R.id.reg_pass, "secret1");
        type(reg, R.id.reg_pass2, "secret1");
        smsCode(reg, R.id.reg_yzmstr, R.id.reg_mobile, R.id.reg_mobileyzmget, R.id.reg_mobileyzmstr, "13912345678");
        Button get = reg.findViewById(R.id.reg_mobileyzmget);
        // While the countdown runs the button is disabled and shows the seconds left; idling 61
        // seconds of looper time runs it out without waiting in real time.
        assertFalse(get.isEnabled());
        assertTrue(get.getText().toString().endsWith("秒后可重新发送"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(get.isEnabled());
        assertEquals("重新获取验证码", get.getText().toString());

        reg.findViewById(R.id.reg_submit).performClick();
        // A successful registration closes the register screen, leaving the login screen on top.
        assertTrue(driver.runUntil(() -> reg.isFinishing() && driver.top() instanceof LoginActivity, 20000));
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertTrue(logIn("alice", "secret1"));
    }

    @Test
    public void registerChecksEachFieldBeforeAskingTheBackend() {
        RegisterActivity reg = driver.launch(RegisterActivity.class);
        expect(reg, R.id.reg_mobileyzmget, "需要阅读并同意用户协议和隐私政策");
        expect(reg, R.id.reg_submit, "需要阅读并同意用户协议和隐私政策");
        // Clicking the agreement text ticks the agreement too: the next submit gets past the
        // agreement check to the username check.
        reg.findViewById(R.id.agreementtxt).performClick();
        expect(reg, R.id.reg_submit, "用户名不能为空");
        type(reg, R.id.reg_username, "bob");
        type(reg, R.id.reg_pass, "12345");
        // Five and twenty-one characters are both refused and six is accepted, which brackets the
        // allowed password length.
        expect(reg, R.id.reg_submit, "密码位数错误");
        type(reg, R.id.reg_pass, "123456789012345678901");
        expect(reg, R.id.reg_submit, "密码位数错误");
        type(reg, R.id.reg_pass, "123456");
        type(reg, R.id.reg_pass2, "1234567");
        expect(reg, R.id.reg_submit, "两次密码不一样");
        type(reg, R.id.reg_pass2, "123456");
        type(reg, R.id.reg_yzmstr, "xxxx");
        expect(reg, R.id.reg_submit, "验证码输入错误");
        // With a wrong captcha the SMS button is refused as well, before any phone number is
        // typed.
        expect(reg, R.id.reg_mobileyzmget, "验证码错误");
        type(reg, R.id.reg_yzmstr, captcha());
        type(reg, R.id.reg_mobile, "12345678901");
        expect(reg, R.id.reg_mobileyzmget, "手机号码格式错误！");
        // The badly formed number stops only the SMS button here; submit instead reports the empty
        // SMS code.
        expect(reg, R.id.reg_submit, "短信验证码不能为空");
        type(reg, R.id.reg_mobileyzmstr, "0000");
        type(reg, R.id.reg_mobile, "13912345678");
        // No code was requested for this phone, so 0000 cannot match.
        expect(reg, R.id.reg_submit, "短信验证码错误");
    }

    @Test
    public void registerShowsTheBackendRefusals() {
        RegisterActivity reg = driver.launch(RegisterActivity.class);
        reg.findViewById(R.id.agreementcheck).performClick();
        type(reg, R.id.reg_username, "test");
        type(reg, R.id.reg_pass, "123456");
        type(reg, R.id.reg_pass2, "123456");
        smsCode(reg, R.id.reg_yzmstr, R.id.reg_mobile, R.id.reg_mobileyzmget, R.id.reg_mobileyzmstr, "13912345678");
        // The username test already exists on the backend, so only the name changes before the
        // next submit.
        expect(reg, R.id.reg_submit, "已经存在此用户");
        type(reg, R.id.reg_username, "用户");
        expect(reg, R.id.reg_submit, "用户名不能包含中文");
    }

    @Test
    public void agreementPagesOpenFromRegister() {
        RegisterActivity reg = driver.launch(RegisterActivity.class);
        reg.findViewById(R.id.agreementtxt2).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof AgreementActivity, 5000));
        reg.findViewById(R.id.agreementtxt3).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof Agreement2Activity, 5000));
    }

    @Test
    public void forgotPasswordSetsTheNewPasswordForTheBoundMobile() {
        LoginActivity login = driver.launch(LoginActivity.class);
        login.findViewById(R.id.btnpass).performClick();
        assertTrue(driver.runUntil(() -> driver.top() instanceof ForgotActivity, 5000));
        ForgotActivity forgot = (ForgotActivity) driver.top();
        type(forgot, R.id.for_username, "test");
        type(forgot, R.id.for_pass, "newpass1");
        type(forgot, R.id.for_pass2, "newpass1");
        // The phone must be the one bound to the user test; the refusal test below uses another
        // number and gets the bound-phone error.
        smsCode(forgot, R.id.for_yzmstr, R.id.for_mobile, R.id.for_mobileyzmget, R.id.for_mobileyzmstr, "13800138000");
        expect(forgot, R.id.for_submit, "修改成功");
        assertTrue(forgot.isFinishing());
        // After the reset the old password is refused and only the new one logs in.
        assertFalse(logIn("test", "test123"));
        assertTrue(logIn("test", "newpass1"));
    }

    @Test
    public void forgotPasswordShowsTheBackendRefusals() {
        ForgotActivity forgot = driver.launch(ForgotActivity.class);
        type(forgot, R.id.for_username, "test");
        type(forgot, R.id.for_pass, "newpass1");
        type(forgot, R.id.for_pass2, "newpass2");
        expect(forgot, R.id.for_submit, "两次密码不一样");
        type(forgot, R.id.for_pass2, "newpass1");
        smsCode(forgot, R.id.for_yzmstr, R.id.for_mobile, R.id.for_mobileyzmget, R.id.for_mobileyzmstr, "13912345678");
        // Same SMS flow as above, but this number is not the one bound to test.
        expect(forgot, R.id.for_submit, "绑定手机错误");
        type(forgot, R.id.for_username, "nobody");
        expect(forgot, R.id.for_submit, "用户不存在");
        // None of the refused attempts changed the password.
        assertTrue(logIn("test", "test123"));
    }

    @Test
    public void bindMobileStoresTheNewNumber() {
        assertTrue(logIn("test", "test123"));
        MymobileActivity mobile = driver.launch(MymobileActivity.class);
        // The screen shows the currently bound number; after binding, a new screen must show the
        // new one.
        assertTrue(AppDriver.texts(mobile).contains("已绑定手机为:  13800138000"));
        smsCode(mobile, R.id.mobile_yzmstr, R.id.mobile_mobile, R.id.mobile_mobileyzmget, R.id.mobile_mobileyzmstr, "13912345678");
        expect(mobile, R.id.mobile_submit, "绑定成功");
        assertTrue(mobile.isFinishing());
        MymobileActivity again = driver.launch(MymobileActivity.class);
        assertTrue(AppDriver.texts(again).contains("已绑定手机为:  13912345678"));
        // The up (home) button in the action bar closes the screen.
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertTrue(again.isFinishing());
    }

    @Test
    public void changePasswordChecksAndKeepsTheNewPassword() {
        assertTrue(logIn("test", "test123"));
        MypassinfoActivity pass = driver.launch(MypassinfoActivity.class);
        expect(pass, R.id.pass_submit, "原密码不能为空");
        type(pass, R.id.pass_Upassword, "wrong1");
        type(pass, R.id.pass_Upassword1, "12345");
        expect(pass, R.id.pass_submit, "新密码位数错误");
        type(pass, R.id.pass_Upassword1, "newpass1");
        type(pass, R.id.pass_Upassword2, "newpass2");
        expect(pass, R.id.pass_submit, "两次新密码不一样");
        type(pass, R.id.pass_Upassword2, "newpass1");
        // Every local check passes here, so this refusal comes from comparing the old password.
        expect(pass, R.id.pass_submit, "原密码错误");
        type(pass, R.id.pass_Upassword, "test123");
        expect(pass, R.id.pass_submit, "修改成功");
        assertTrue(pass.isFinishing());
        // The new password is kept by the app and, since logIn ticked remember-password, refilled
        // into a new login form.
        assertEquals("newpass1", app.getPassword());
        LoginActivity login = driver.launch(LoginActivity.class);
        assertEquals("newpass1", ((TextView) login.findViewById(R.id.upass)).getText().toString());
        assertTrue(logIn("test", "newpass1"));
    }
}
