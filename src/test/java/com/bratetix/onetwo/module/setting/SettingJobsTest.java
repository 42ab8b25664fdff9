/*
 * Drives the app's settings screens under Robolectric with the Host helper, against a
 * StandInServer whose JSON data each test edits to set up a case and reads to check the result.
 * Each test signs in the first seeded user and walks from home to the settings screen through
 * openSettings. It then clicks through one feature and checks both what the screen shows and what
 * the server stored. setUp creates a new server before each test, and tearDown finishes the
 * screens above the shell before stopping that server.
 */
package com.bratetix.onetwo.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.home.ZhuaWaWaActivity;
import com.bratetix.onetwo.module.launcher.ApkUpdateDialog;
import com.bratetix.onetwo.module.main.XmppService;
import com.bratetix.onetwo.module.personal.Personal2Activity;
import com.bratetix.onetwo.module.setting.about.AboutActivity;
import com.bratetix.onetwo.module.setting.blacklist.BlackLiskActivity;
import com.bratetix.onetwo.module.setting.cache.ClearCacheActivity;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.Host;
import standin.StandInServer;

/**
 * Jobs 8 and 93: the settings of the signed-in seed user, opened from the "me" tab of the claw
 * home, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
    /**
     * Recreated in setUp for each test; tests reach into its data field both to arrange cases and
     * to assert on what the app sent.
     */
    private StandInServer server;
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // The fixed port is the one this server listens on, so tearDown must stop it before the
        // next test builds another instance.
        server = new StandInServer(StandInServer.PORT);
    }

    @After
    public void tearDown() throws Exception {
        // The finally block stops the server even when closing the screens throws, so a failed
        // test does not leave the port held.
        try {
            // Closes the screens above the shell, so their countdowns end with them.
            for (Activity screen : App.getApp().getActivityStack().subList(1, App.getApp().getActivityStack().size())) {
                // subList starts at index 1, so index 0, the shell, stays open and only the
                // screens stacked above it are finished.
                screen.finish();
            }
            // Gives the host time to process the finish calls before the server goes away.
            host.run(200);
        } finally {
            server.stop();
        }
    }

    /**
     * Returns the live element of the users array rather than a copy, so addProperty on the result
     * changes the server's data directly.
     */
    private JsonObject seedUser() {
        return server.data.getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /**
     * The saved id and token match the seed user, so the app starts signed in as that user. The
     * back press must come before the personalLL click, because the sign screen is on top after
     * start. Each assert passes host.describe() so that a failure shows which screen was reached
     * instead.
     */
    private void openSettings() throws Exception {
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.token = "seedtoken10001";
        App.getApp().saveUserInfo(user);
        host.startToHome();
        host.back(); // the day's sign screen
        host.click(R.id.personalLL);
        assertTrue(host.describe(), host.top() instanceof Personal2Activity);
        host.click(R.id.iv_setting);
        assertTrue(host.describe(), host.top() instanceof SettingActivity);
    }

    /**
     * Sets the text directly on the current top screen's field without keystrokes, and fails with
     * ClassCastException if the id is not an EditText.
     */
    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    /**
     * With a null form this sends a plain GET; with a form, setDoOutput turns the request into a
     * POST whose body is the UTF-8 form bytes. getInputStream throws IOException on an error
     * status, so a refused request fails the test.
     */
    private static String fetch(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Job 8: log out; the shell goes back to the claw home, signed out, and its chat stops. */
    @Test
    public void logOutReturnsHomeSignedOut() throws Exception {
        openSettings();
        // Signing out must both clear the saved user and stop the chat service; the assertions
        // below check each of these.
        host.click(R.id.tv_loginout);
        assertTrue(host.describe(), host.top() instanceof ZhuaWaWaActivity);
        assertNull(App.getApp().getUserInfo());
        // getNextStoppedService yields the oldest recorded stop, or null, in which case the next
        // line fails with a NullPointerException.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(XmppService.class.getName(), stopped.getComponent().getClassName());
    }

    /** Job 93: the push switch is kept by the server. */
    @Test
    public void pushSwitchIsKeptByTheServer() throws Exception {
        openSettings();
        SwitchButton push = host.top().findViewById(R.id.sb_push);
        assertTrue(push.isChecked());
        // One click turns push off; the server then stores the string "0" and the local user's
        // ispushon becomes false.
        host.click(push);
        assertEquals("0", seedUser().getAsJsonObject("switchs").get("push_on").getAsString());
        assertFalse(App.getApp().getUserInfo().ispushon);
    }

    /** When the server refuses the switch (here: the session ended), it flips back. */
    @Test
    public void pushSwitchFlipsBackWhenRefused() throws Exception {
        openSettings();
        // The app still sends seedtoken10001, so once the server's token differs the switch
        // request is refused, the switch returns to checked and push_on keeps "1".
        seedUser().addProperty("token", "elsewhere");
        SwitchButton push = host.top().findViewById(R.id.sb_push);
        host.click(push);
        assertTrue(push.isChecked());
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("1", seedUser().getAsJsonObject("switchs").get("push_on").getAsString());
    }

    /** Job 93: bind another mobile with its SMS code; the settings then show it. */
    @Test
    public void bindMobileWithSmsCode() throws Exception {
        openSettings();
        // Before binding, the settings show the seeded mobile.
        assertEquals("13800000001", ((TextView) host.top().findViewById(R.id.tv_mobile)).getText().toString());
        host.click(R.id.bindLL);
        type(R.id.et_mobile, "13900000005");
        host.click(R.id.tv_sendcode);
        // The code is read back from the server's sms map, keyed by mobile, which the tv_sendcode
        // click fills.
        type(R.id.et_code, server.data.getAsJsonObject("sms").get("13900000005").getAsString());
        host.click(R.id.tv_submit);
        assertTrue(host.describe(), host.top() instanceof SettingActivity);
        assertEquals("13900000005", ((TextView) host.top().findViewById(R.id.tv_mobile)).getText().toString());
        assertEquals("13900000005", seedUser().get("mobile").getAsString());
    }

    /** A mobile that another account has, or a wrong code, is not bound. */
    @Test
    public void bindMobileRefusesATakenNumberAndAWrongCode() throws Exception {
        // deepCopy keeps the new user from sharing nested objects with the seed. Its id, mobile
        // and token are changed, so only the mobile collides with the number the seed then tries
        // to bind.
        JsonObject other = seedUser().deepCopy();
        other.addProperty("userid", "19999");
        other.addProperty("mobile", "13900000009");
        other.addProperty("token", "othertoken");
        server.data.getAsJsonArray("users").add(other);
        openSettings();
        host.click(R.id.bindLL);
        type(R.id.et_mobile, "13900000009");
        host.click(R.id.tv_sendcode);
        type(R.id.et_code, server.data.getAsJsonObject("sms").get("13900000009").getAsString());
        host.click(R.id.tv_submit);
        assertEquals("该账号已绑定其他用户", ShadowToast.getTextOfLatestToast());

        // The second half reuses the same bind screen: the server holds 123456 for this number,
        // but 654321 is typed, so only the code is wrong. Neither attempt changes the seed's
        // mobile.
        server.data.getAsJsonObject("sms").addProperty("13900000005", "123456");
        type(R.id.et_mobile, "13900000005");
        type(R.id.et_code, "654321");
        host.click(R.id.tv_submit);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000001", seedUser().get("mobile").getAsString());
    }

    /** Job 93: bind WeChat through the sign-in stand-in; that WeChat then signs in to this account. */
    @Test
    public void bindWeChatThenSignInWithIt() throws Exception {
        openSettings();
        host.click(R.id.wxLL);
        // Gives the WeChat bind flow time to finish before the result text is looked for.
        host.run(1000);
        assertNotNull(host.describe(), host.findText("绑定成功"));
        host.back();
        assertEquals("微信用户", ((TextView) host.top().findViewById(R.id.tv_wx)).getText().toString());

        // The user count is recorded first, so the equal count after the WeChat sign-in shows it
        // matched the bound account and created no new user.
        int users = server.data.getAsJsonArray("users").size();
        host.click(R.id.tv_loginout);
        host.click(R.id.personalLL);
        host.click(R.id.login_iv_weichat);
        host.run(1000);
        assertEquals("10001", App.getApp().getUserInfo().userid);
        assertEquals(users, server.data.getAsJsonArray("users").size());
    }

    /** Job 93: the blacklist shows the blocked user; removing them empties it on the server too. */
    @Test
    public void blacklistRemoval() throws Exception {
        JsonObject other = seedUser().deepCopy();
        other.addProperty("userid", "19998");
        other.addProperty("nickname", "小黑");
        other.addProperty("mobile", "13900000009");
        other.addProperty("token", "othertoken");
        server.data.getAsJsonArray("users").add(other);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", "1");
        entry.addProperty("user_id", "10001");
        entry.addProperty("target_id", "19998");
        // The entry blocks user 19998 for the seed user 10001; removing it in the app must empty
        // this array.
        server.data.getAsJsonArray("blacklist").add(entry);
        openSettings();
        host.click(R.id.blackLL);
        assertTrue(host.describe(), host.top() instanceof BlackLiskActivity);
        assertNotNull(host.describe(), host.findText("小黑"));
        // The blacklist holds a single entry, so the first iv_status found belongs to that user.
        host.click(R.id.iv_status);
        assertNull(host.describe(), host.findText("小黑"));
        assertEquals(0, server.data.getAsJsonArray("blacklist").size());
    }

    /** Job 93: help and feedback open the server's web pages; the feedback page keeps what is sent. */
    @Test
    public void helpAndFeedbackPages() throws Exception {
        openSettings();
        host.click(R.id.helpLL);
        assertTrue(host.describe(), host.top() instanceof WebActivity);
        String help = host.top().getIntent().getStringExtra("url");
        assertTrue(fetch(help, null).contains("怎么抓娃娃？"));

        host.back();
        host.back();
        // The feedback entry is reached by its visible label rather than by an id.
        host.tap("问题反馈");
        assertTrue(host.describe(), host.top() instanceof WebActivity);
        String feedback = host.top().getIntent().getStringExtra("url");
        assertTrue(fetch(feedback, null).contains("<textarea"));
        // Posts the field named textarea, URL-encoded as UTF-8. The checks read index 0, so they
        // rely on the feedback array being empty before this post.
        fetch(feedback, "textarea=" + java.net.URLEncoder.encode("娃娃机卡住了", "UTF-8"));
        JsonArray kept = server.data.getAsJsonArray("feedback");
        assertEquals("10001", kept.get(0).getAsJsonObject().get("userid").getAsString());
        assertEquals("娃娃机卡住了", kept.get(0).getAsJsonObject().get("content").getAsString());
    }

    /** Job 93: about checks for updates: none at first, then the update dialog for a newer version. */
    @Test
    public void aboutChecksForUpdates() throws Exception {
        openSettings();
        host.click(R.id.aboutLL);
        assertTrue(host.describe(), host.top() instanceof AboutActivity);
        host.click(R.id.updateLL);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
        // Passes both when no dialog was ever shown and when the latest one is closed.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Once the server reports version 2.0, the same click finds a newer version and opens the
        // update dialog instead of the toast.
        server.data.getAsJsonObject("app_version").addProperty("version", "2.0");
        host.click(R.id.updateLL);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ApkUpdateDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 93: the settings count the cache; clearing the temp files empties it. */
    @Test
    public void clearCache() throws Exception {
        // StoragePaths keeps the folders of this JVM's first test, where earlier tests may have left files.
        for (String dir : new String[]{StoragePaths.TEMP_DIR, StoragePaths.ROOM_DIR, StoragePaths.GLIDE_DIR}) {
            // The walk lists a folder before its contents; sorting in reverse deletes files before
            // their folders, since File.delete does not remove a folder that still has entries.
            if (new File(dir).exists()) {
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(new File(dir).toPath())) {
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
                }
            }
        }
        // 2048 bytes is 2 × 1024, which the screens below show as "2.0K".
        File temp = new File(StoragePaths.TEMP_DIR, "a.jpg");
        temp.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(new byte[2048]);
        }
        openSettings();
        // Lets the host run so the cache total is shown before it is read.
        host.run(500);
        assertEquals("2.0K", ((TextView) host.top().findViewById(R.id.tv_cache)).getText().toString());
        host.click(R.id.clearcacheLL);
        assertTrue(host.describe(), host.top() instanceof ClearCacheActivity);
        assertEquals("2.0K", ((TextView) host.top().findViewById(R.id.tv_temp)).getText().toString());
        host.click(R.id.tempLL);
        // Clearing the temp entry deletes the file and resets its count to "0.0K". Going back, the
        // settings total also reads "0.0K", since the other folders were emptied at the start.
        assertFalse(temp.exists());
        assertEquals("0.0K", ((TextView) host.top().findViewById(R.id.tv_temp)).getText().toString());
        host.back();
        assertEquals("0.0K", ((TextView) host.top().findViewById(R.id.tv_cache)).getText().toString());
    }
}
