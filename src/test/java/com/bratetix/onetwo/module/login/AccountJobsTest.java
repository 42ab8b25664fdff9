package com.bratetix.onetwo.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.module.home.BalanceTipActivity;
import com.bratetix.onetwo.module.home.ZhuaWaWaActivity;
import com.bratetix.onetwo.module.personal.sign.SignActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandInServer;

/**
 * Jobs 4 to 7: log in with phone and password or through a platform, register, reset the
 * password; from the claw home's "me" tab, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private StandInServer server;
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.PORT);
    }

    @After
    public void tearDown() throws Exception {
        try {
            // Closes the screens above the shell, so their countdowns end with them.
            for (Activity screen : App.getApp().getActivityStack().subList(1, App.getApp().getActivityStack().size())) {
                screen.finish();
            }
            host.run(200);
        } finally {
            server.stop();
        }
    }

    private void openLogin() throws Exception {
        host.startToHome();
        host.click(R.id.personalLL);
        assertTrue(host.describe(), host.top() instanceof LoginActivity);
    }

    /** Closes the day's sign screen that a login brings up on top, when today is not signed. */
    private void closeSign() throws Exception {
        if (host.top() instanceof SignActivity) {
            host.back();
        }
    }

    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    private JsonObject serverUser(String key, String value) {
        for (JsonElement u : server.data.getAsJsonArray("users")) {
            if (value.equals(u.getAsJsonObject().get(key).getAsString())) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    /** Asks the server for a code for mobile from the screen on top, and reads it as the user reads the SMS. */
    private String sendCode(String mobile) throws Exception {
        type(R.id.et_mobile, mobile);
        host.click(R.id.tv_sendcode);
        assertNotNull(ShadowToast.getTextOfLatestToast(), server.data.getAsJsonObject("sms").get(mobile));
        return server.data.getAsJsonObject("sms").get(mobile).getAsString();
    }

    /** Job 4: phone and password; the shell then binds push with the new token. */
    @Test
    public void phoneLoginSignsInAndTheShellBindsPush() throws Exception {
        openLogin();
        type(R.id.et_mobile, "13800000001");
        type(R.id.et_pwd, "123456");
        host.click(R.id.tv_login);
        host.run(1000);
        closeSign();
        assertTrue(host.describe(), host.top() instanceof ZhuaWaWaActivity);
        JsonObject user = serverUser("userid", "10001");
        assertEquals("10001", App.getApp().getUserInfo().userid);
        assertEquals(user.get("token").getAsString(), App.getApp().getUserInfo().token);
        assertFalse("seedtoken10001".equals(App.getApp().getUserInfo().token));
        assertEquals("YOUR_ALIYUN_APP_KEY", user.get("push_appkey").getAsString());
    }

    /** A wrong password shows the server's reason and nobody is signed in. */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        openLogin();
        type(R.id.et_mobile, "13800000001");
        type(R.id.et_pwd, "654321");
        host.click(R.id.tv_login);
        assertTrue(host.describe(), host.top() instanceof LoginActivity);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(App.getApp().getUserInfo());
    }

    /** Job 5: WeChat sign-in makes an account for a new identity, then greets it with the balance tip. */
    @Test
    public void weChatLoginMakesANewAccountAndShowsTheBalanceTip() throws Exception {
        openLogin();
        host.click(R.id.login_iv_weichat);
        host.run(1000);
        closeSign();
        JsonObject user = serverUser("nickname", "微信用户");
        assertNotNull(user);
        assertEquals(user.get("userid").getAsString(), App.getApp().getUserInfo().userid);
        assertTrue(host.describe(), host.top() instanceof BalanceTipActivity);

        // The same identity signs in to the same account next time, with no tip.
        host.click(R.id.iv_back);
        closeSign();
        App.getApp().cancelAccount();
        int before = server.data.getAsJsonArray("users").size();
        host.click(R.id.personalLL);
        host.click(R.id.login_iv_weichat);
        host.run(1000);
        assertEquals(before, server.data.getAsJsonArray("users").size());
        assertEquals(user.get("userid").getAsString(), App.getApp().getUserInfo().userid);
        closeSign();
        assertTrue(host.describe(), host.top() instanceof ZhuaWaWaActivity);
    }

    /** Job 6: register with the SMS code; the new user is signed in and sees the balance tip. */
    @Test
    public void registerWithSmsCodeSignsInAndShowsTheBalanceTip() throws Exception {
        openLogin();
        host.click(R.id.tv_regist);
        assertTrue(host.describe(), host.top() instanceof RegistActivity);
        String code = sendCode("13900000002");
        type(R.id.et_code, code);
        type(R.id.et_pwd, "abc123");
        type(R.id.et_pwd_confirm, "abc123");
        host.click(R.id.tv_submit);
        host.run(1000);
        closeSign();
        assertTrue(host.describe(), host.top() instanceof BalanceTipActivity);
        assertNotNull(host.findText("金币+新用户注册即送100金币"));
        JsonObject user = serverUser("mobile", "13900000002");
        assertEquals("abc123", user.get("password").getAsString());
        assertEquals("100", user.get("balance").getAsString());
        assertEquals(user.get("userid").getAsString(), App.getApp().getUserInfo().userid);
        // The shell bound push for this userid.
        assertEquals("YOUR_ALIYUN_APP_KEY", user.get("push_appkey").getAsString());
    }

    /** Registration is refused with a wrong code, and for a mobile that already has an account. */
    @Test
    public void registrationChecksTheCodeAndTheMobile() throws Exception {
        openLogin();
        host.click(R.id.tv_regist);
        type(R.id.et_mobile, "13800000001");
        host.click(R.id.tv_sendcode);
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());

        String code = sendCode("13900000002");
        type(R.id.et_code, code.equals("000000") ? "111111" : "000000");
        type(R.id.et_pwd, "abc123");
        type(R.id.et_pwd_confirm, "abc123");
        host.click(R.id.tv_submit);
        assertTrue(host.describe(), host.top() instanceof RegistActivity);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertNull(serverUser("mobile", "13900000002"));
    }

    /** Job 7: reset the password with the SMS code; the new password then signs in. */
    @Test
    public void resetPasswordThenLogInWithTheNewOne() throws Exception {
        openLogin();
        host.click(R.id.tv_forget);
        assertTrue(host.describe(), host.top() instanceof PwdActivity);
        String code = sendCode("13800000001");
        type(R.id.et_code, code);
        type(R.id.et_pwd, "newpass");
        type(R.id.et_pwd_confirm, "newpass");
        host.click(R.id.tv_submit);
        assertTrue(host.describe(), host.top() instanceof LoginActivity);
        type(R.id.et_mobile, "13800000001");
        type(R.id.et_pwd, "newpass");
        host.click(R.id.tv_login);
        host.run(1000);
        assertEquals("10001", App.getApp().getUserInfo().userid);
    }

    /** A code serves once, and only for the mobile it was sent to. */
    @Test
    public void resetPasswordRefusesAUsedCode() throws Exception {
        openLogin();
        host.click(R.id.tv_forget);
        String code = sendCode("13800000001");
        type(R.id.et_code, code);
        type(R.id.et_pwd, "newpass");
        type(R.id.et_pwd_confirm, "newpass");
        host.click(R.id.tv_submit);
        host.click(R.id.tv_forget);
        type(R.id.et_mobile, "13800000001");
        type(R.id.et_code, code);
        type(R.id.et_pwd, "other1");
        type(R.id.et_pwd_confirm, "other1");
        host.click(R.id.tv_submit);
        assertTrue(host.describe(), host.top() instanceof PwdActivity);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("newpass", serverUser("userid", "10001").get("password").getAsString());
    }
}
