/*
 * Drives the personal centre through the app's own screens: the profile pages, field editing,
 * avatar and cover pictures, the referrer, identity and anchor verification, level, sign-in,
 * tasks, promotion, live time and fans. It then checks the JSON that the StandInServer keeps.
 * JUnit gives each test a new server in setUp and stops it in tearDown. A Host starts activities,
 * clicks ids, taps text and runs the looper, or waits for a given activity with runUntil. Tests
 * reach the personal page from the home's personalLL after startLoggedIn, or through openPersonal,
 * which starts the MainActivity shell and waits for PersonalActivity. Gallery and camera requests
 * are read from host.external and answered with the shadow's receiveResult. Shared helpers find a
 * list row by its text and click a view inside it.
 */
package com.bratetix.onetwo.module.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.home.HomeActivity;
import com.bratetix.onetwo.module.home.ZhuaWaWaActivity;
import com.bratetix.onetwo.module.identity.IdentingActivity;
import com.bratetix.onetwo.module.identity.IdentityActivity;
import com.bratetix.onetwo.module.identity.PIdentityActivity;
import com.bratetix.onetwo.module.main.MainActivity;
import com.bratetix.onetwo.module.personal.edit.EditInfoActivity;
import com.bratetix.onetwo.module.personal.edit.EditLiveCoverActivity;
import com.bratetix.onetwo.module.personal.edit.EditRecommendActivity;
import com.bratetix.onetwo.module.personal.level.MyLevelActivity;
import com.bratetix.onetwo.module.personal.livetime.HistoryLiveTimeActivity;
import com.bratetix.onetwo.module.personal.livetime.MyLiveTimeActivity;
import com.bratetix.onetwo.module.personal.sign.MySignActivity;
import com.bratetix.onetwo.module.personal.sign.SignActivity;
import com.bratetix.onetwo.module.personal.task.MyTaskActivity;
import com.bratetix.onetwo.module.task.WaWaTaskActivity;
import com.bratetix.onetwo.module.user.friend.FriendListActivity;
import com.bratetix.onetwo.widget.activity.ImageCropActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import standin.Host;
import standin.StandInServer;

/**
 * Jobs 51 to 63, the personal centre: from the launcher to Main2's "me" tab, or from the
 * MainActivity shell as the host starts it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {
    /**
     * Recreated for each test. Its data is the state that every assertion reads.
     */
    private StandInServer server;
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.PORT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the live first user, so properties added here change what the server answers.
     */
    private JsonObject me() {
        return server.data.getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /**
     * Returns null when the key is absent, which lets a test assert that a field was never saved.
     */
    private String field(String key) {
        return me().has(key) ? me().get(key).getAsString() : null;
    }

    /** Home, then the seed user saved as logged in (the login job has its own test). */
    private void startLoggedIn() throws Exception {
        // Saves only the userid and token. Every name and figure on the pages must therefore come
        // from the server.
        host.startToHome();
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.token = "seedtoken10001";
        App.getApp().saveUserInfo(user);
    }

    /** The MainActivity shell as the host starts it, then its "me" tab: PersonalActivity. */
    private PersonalActivity openPersonal() throws Exception {
        startLoggedIn();
        return openShell();
    }

    private PersonalActivity openShell() throws Exception {
        // Starts the shell explicitly, waits up to 5 s for its home, then up to 3 s for
        // PersonalActivity, which runUntil returns.
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.runUntil(HomeActivity.class, 5000);
        host.click(R.id.personalLL);
        return host.runUntil(PersonalActivity.class, 3000);
    }

    /**
     * Sets the text directly, without key events.
     */
    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    /** Answers the last picture request of caller as the gallery does: a file Uri of a PNG. */
    private void pickPicture(Activity caller) throws Exception {
        // The newest external intent is taken as the picture request. The caller must be the
        // activity that sent it, so the result reaches that activity.
        Intent request = host.external.get(host.external.size() - 1);
        // The nanoTime in the name gives each pick its own file, so the two identity pictures in
        // one test do not overwrite each other.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + System.nanoTime() + ".png");
        Files.copy(Paths.get("src/main/res/drawable-xhdpi/badge.png"), png.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Delivers RESULT_OK with a file Uri, as a gallery would. The run that follows lets the
        // caller handle it and open the crop screen.
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        host.run(1000);
    }

    /** The crop screen that the picture led to: confirm it. */
    private void confirmCrop() throws Exception {
        // Waits up to 3 s for the crop screen, confirms it, then allows 2 s for the upload.
        host.runUntil(ImageCropActivity.class, 3000);
        host.click(R.id.tv_confirm);
        host.run(2000);
    }

    /** The last text sent to a toast. */
    private static String toast() {
        // String.valueOf turns the toast's CharSequence into a String, so assertEquals against a
        // String literal compares text. A missing toast gives "null".
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Job 51: Main2's "me" tab fetches the user; the shells' page adds fans, follows, the coins spent and the top three contributors. */
    @Test
    public void profilePagesShowTheUserFromTheServer() throws Exception {
        // The nickname is changed only on the server, so finding it proves Personal2Activity
        // fetched the user.
        me().addProperty("nickname", "小明同学");
        startLoggedIn();
        host.click(R.id.personalLL);
        host.run(1500);
        assertTrue(host.describe(), host.top() instanceof Personal2Activity);
        assertNotNull(host.describe(), host.findText("小明同学"));
        assertNotNull(host.describe(), host.findText("10001"));
        // 3 comes from the server's seed data for this user.
        assertEquals("3", ((android.widget.TextView) host.top().findViewById(R.id.tv_wawa)).getText().toString());

        JsonArray follows = server.data.getAsJsonArray("follows");
        JsonObject fan = new JsonObject();
        fan.addProperty("from", "10002");
        fan.addProperty("to", "10001");
        follows.add(fan);
        int givers = 0;
        for (com.google.gson.JsonElement u : server.data.getAsJsonArray("users")) {
            String id = u.getAsJsonObject().get("userid").getAsString();
            // givers is incremented for each user other than 10001, and the test compares its old
            // value. The first four others give 10, 20, 30 and 40, and the rest give nothing.
            if (!id.equals("10001") && givers++ < 4) {
                JsonObject gift = new JsonObject();
                gift.addProperty("consumer_id", id);
                gift.addProperty("receiver_id", "10001");
                gift.addProperty("item_all_balance", String.valueOf(givers * 10));
                gift.addProperty("created_at", "2020-01-01 00:00:00");
                server.data.getAsJsonArray("giftlog").add(gift);
            }
        }
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.runUntil(HomeActivity.class, 5000);
        host.click(R.id.personalLL);
        assertTrue(host.describe(), host.runUntil(PersonalActivity.class, 3000) != null);
        host.run(1000);
        assertEquals("1", ((android.widget.TextView) host.top().findViewById(R.id.tv_fannum)).getText().toString());
        // Four contributors are seeded, yet only three rows show, because the page keeps the top
        // three.
        assertEquals(3, ((android.view.ViewGroup) host.top().findViewById(R.id.rv_contribution)).getChildCount());
        assertEquals("20", ((android.widget.TextView) host.top().findViewById(R.id.tv_cost)).getText().toString());

        // The Main1Activity shell's personal page must show the same fan count, three contributors
        // and cost as the MainActivity shell's page.
        host.start(new Intent(RuntimeEnvironment.getApplication(), com.bratetix.onetwo.module.main.Main1Activity.class), -1);
        host.runUntil(com.bratetix.onetwo.module.home.Home1Activity.class, 5000);
        host.click(R.id.personalLL);
        assertTrue(host.describe(), host.runUntil(Personal1Activity.class, 3000) != null);
        host.run(1000);
        assertEquals("1", ((android.widget.TextView) host.top().findViewById(R.id.tv_fannum)).getText().toString());
        assertEquals(3, ((android.view.ViewGroup) host.top().findViewById(R.id.rv_contribution)).getChildCount());
        assertEquals("20", ((android.widget.TextView) host.top().findViewById(R.id.tv_cost)).getText().toString());
    }

    /** Job 52: nick, summary, job, emotion, gender, birthday and city edited on their screens and dialogs reach the server and the page. */
    @Test
    public void editedProfileFieldsAreSavedAndShown() throws Exception {
        startLoggedIn();
        host.click(R.id.personalLL);
        host.click(R.id.iv_edit);
        assertTrue(host.describe(), host.top() instanceof EditInfoActivity);

        host.click(R.id.nickLL);
        type(R.id.et_what, "新昵称");
        // Each submit returns to EditInfoActivity. The server then holds the new value, and the
        // page shows it.
        host.click(R.id.tv_submit);
        assertTrue(host.describe(), host.top() instanceof EditInfoActivity);
        assertEquals("新昵称", field("nickname"));
        assertNotNull(host.describe(), host.findText("新昵称"));

        host.click(R.id.summaryLL);
        type(R.id.et_what, "爱抓娃娃");
        host.click(R.id.tv_submit);
        host.click(R.id.jobLL);
        type(R.id.et_what, "主播");
        host.click(R.id.tv_submit);
        host.click(R.id.emotionLL);
        // The emotion and gender dialogs save as soon as a choice is clicked, so one run after the
        // click is enough to check the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_love).performClick();
        host.run(1000);
        assertEquals("爱抓娃娃", field("summary"));
        assertEquals("主播", field("job"));
        assertEquals("恋爱中", field("emotion"));
        assertNotNull(host.describe(), host.findText("爱抓娃娃"));
        assertNotNull(host.describe(), host.findText("主播"));
        assertNotNull(host.describe(), host.findText("恋爱中"));

        host.click(R.id.genderLL);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_girl).performClick();
        host.run(1000);
        // Choosing the girl option is stored as "0", and the page shows 女.
        assertEquals("0", field("gender"));
        assertNotNull(host.describe(), host.findText("女"));

        host.click(R.id.birthLL);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        host.run(1000);
        // Confirming the birthday dialog untouched saves its default date, today minus 20 years.
        // LocalDate.now uses the default zone.
        assertEquals(java.time.LocalDate.now().minusYears(20).toString(), field("birthday"));

        host.click(R.id.addressLL);
        // Confirming the city dialog untouched saves its default province and city. The page shows
        // them joined by a space.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        host.run(1000);
        assertEquals("浙江省", field("hometown_province"));
        assertEquals("杭州市", field("hometown_city"));
        assertNotNull(host.describe(), host.findText("浙江省 杭州市"));
    }

    /** Job 53: a picture from the album, cropped, is uploaded as the avatar. */
    @Test
    public void albumPictureBecomesTheAvatar() throws Exception {
        startLoggedIn();
        host.click(R.id.personalLL);
        host.click(R.id.iv_edit);
        // host.click returns the activity now on top. That is EditInfoActivity, which later
        // receives the picked picture.
        Activity edit = host.click(R.id.avatarLL);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dcim).performClick();
        host.run(500);
        Intent pick = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The album request is ACTION_PICK on the external images collection.
        assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        pickPicture(edit);
        confirmCrop();
        assertTrue(host.describe(), host.top() instanceof EditInfoActivity);
        // The uploaded path starts with the user id and an underscore, both on the server and in
        // the locally saved user.
        assertTrue(field("avatar"), field("avatar").startsWith("upload/avatar/10001_"));
        assertTrue(App.getApp().getUserInfo().avatar.startsWith("upload/avatar/10001_"));
        android.widget.TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.tv_tip);
        // The upload dialog's last progress text reads 100.0%.
        assertEquals("正在上传头像 100.0%", tip.getText().toString());
    }

    /** Job 53: a photo from the camera, written where the app asked, is cropped and uploaded as the avatar. */
    @Test
    public void cameraPhotoBecomesTheAvatar() throws Exception {
        startLoggedIn();
        host.click(R.id.personalLL);
        host.click(R.id.iv_edit);
        Activity edit = host.click(R.id.avatarLL);
        // StoragePaths and FileProvider keep the storage of this JVM's first test: this test gets the same.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.TEMP_DIR).getParent().getParent());
        // FileProvider keeps its roots in the static sCache, so a provider built in an earlier
        // test would keep its old paths. Clearing it makes the next lookup rebuild them.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_camera).performClick();
        host.run(500);
        Intent request = host.external.get(host.external.size() - 1);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // The app names the camera's output file in EXTRA_OUTPUT. Its last path segment is the
        // file name under StoragePaths.TEMP_DIR.
        Uri out = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The camera writes the file that the Uri names (content://…/onetwo/temp/NAME).
        Files.copy(Paths.get("src/main/res/drawable-xhdpi/badge.png"), Paths.get(StoragePaths.TEMP_DIR, out.getLastPathSegment()));
        // The camera returns no data Intent. The app is expected to read the file it asked for.
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, null);
        host.run(500);
        confirmCrop();
        assertTrue(host.describe(), host.top() instanceof EditInfoActivity);
        assertTrue(field("avatar"), field("avatar").startsWith("upload/avatar/10001_"));
    }

    /** Job 54: the live cover, picked from the album and cropped, is uploaded on submit. */
    @Test
    public void albumPictureBecomesTheLiveCover() throws Exception {
        startLoggedIn();
        host.click(R.id.personalLL);
        host.click(R.id.iv_edit);
        host.click(R.id.coverLL);
        // The album dialog belongs to the cover screen, which is returned here as the caller for
        // pickPicture.
        Activity cover = host.click(R.id.iv_cover);
        assertTrue(host.describe(), cover instanceof EditLiveCoverActivity);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dcim).performClick();
        host.run(500);
        pickPicture(cover);
        confirmCrop();
        assertTrue(host.describe(), host.top() instanceof EditLiveCoverActivity);
        // The cover is uploaded only on submit, so live_banner is checked after tv_submit.
        host.click(R.id.tv_submit);
        host.run(1000);
        assertTrue(field("live_banner"), field("live_banner").startsWith("upload/cover/10001_"));
    }

    /** Job 55: the referrer from the task screen must be a user; from the profile editor it is saved once. */
    @Test
    public void referrerMustBeAUserAndIsSavedOnce() throws Exception {
        startLoggedIn();
        host.click(R.id.iv_task);
        assertTrue(host.describe(), host.runUntil(WaWaTaskActivity.class, 3000) != null);
        host.run(1000);
        clickInRow("填写推荐人", R.id.tv_btn);
        assertTrue(host.describe(), host.top() instanceof com.bratetix.onetwo.module.task.tuiguang.EditRecommendActivity);
        // 99999 names no user, so the task screen's referrer form refuses it with a toast and
        // saves nothing.
        type(R.id.et_what, "99999");
        host.click(R.id.iv_submit);
        assertEquals("推荐人不存在", toast());
        assertEquals(null, field("tuijianren"));
        host.back();

        // The second back leaves the task screen, so personalLL is clicked on the home.
        host.back();
        host.click(R.id.personalLL);
        host.click(R.id.iv_edit);
        host.click(R.id.recommendLL);
        assertTrue(host.describe(), host.top() instanceof EditRecommendActivity);
        type(R.id.et_what, "10002");
        host.click(R.id.tv_submit);
        assertTrue(host.describe(), host.top() instanceof EditInfoActivity);
        assertEquals("10002", field("tuijianren"));
        assertNotNull(host.describe(), host.findText("10002"));
        // With a referrer saved, recommendLL no longer opens the editor, so the referrer can be
        // set only once.
        host.click(R.id.recommendLL);
        assertTrue(host.describe(), host.top() instanceof EditInfoActivity);
    }

    /** Job 56: the identity form with the code, two pictures, a bank and an agent goes under review. */
    @Test
    public void identityFormGoesUnderReview() throws Exception {
        openPersonal();
        host.tap("实名认证");
        Activity form = host.top();
        assertTrue(host.describe(), form instanceof IdentityActivity);
        type(R.id.et_name, "张三");
        type(R.id.et_mobile, "13800000001");
        host.click(R.id.tv_sendcode);
        // The sent code is read from the server's sms map, keyed by the mobile number.
        type(R.id.et_code, server.data.getAsJsonObject("sms").get("13800000001").getAsString());
        type(R.id.et_identify, "330102199001011234");
        type(R.id.et_job, "主播");
        type(R.id.et_count, "6222000011112222");
        host.click(R.id.bankLL);
        host.tap("中国银行");
        host.click(R.id.agentLL);
        host.run(1000);
        // The agent list is loaded over a second, and each agent is shown as a name with its id in
        // brackets. Picking one saves 20002 as verify_agentid.
        host.tap("月亮经纪(20002)");
        // Both pickers have returned to the same form instance, so its typed fields are still
        // there.
        assertTrue(host.describe(), host.top() == form);
        host.click(R.id.iv_id_1);
        pickPicture(form);
        host.click(R.id.iv_id_2);
        pickPicture(form);
        // The submit button is enabled once every field and both pictures are set.
        assertTrue(host.top().findViewById(R.id.tv_submit).isEnabled());
        host.click(R.id.tv_submit);
        host.run(1000);
        // Submitting sets person_verify to "2". After that, the same entry opens IdentingActivity
        // instead of the form.
        assertEquals("2", field("person_verify"));
        assertEquals("BOC", field("verify_banktype"));
        assertEquals("20002", field("verify_agentid"));
        assertTrue(host.describe(), host.top() instanceof PersonalActivity);
        host.tap("实名认证");
        assertTrue(host.describe(), host.top() instanceof IdentingActivity);
    }

    /** Job 57: anchor verification needs the real-name one, then goes under review with its tags. */
    @Test
    public void anchorVerificationNeedsTheRealNameOne() throws Exception {
        openPersonal();
        host.tap("达人认证");
        // Without the real-name verification, the entry shows a toast and the page stays put.
        assertEquals("请先完成实名认证", toast());
        assertTrue(host.describe(), host.top() instanceof PersonalActivity);

        me().addProperty("person_verify", "3");
        // Switching to home and back reopens the personal page, so it fetches the user's new
        // person_verify.
        host.click(R.id.homeLL);
        host.runUntil(HomeActivity.class, 3000);
        host.click(R.id.personalLL);
        host.runUntil(PersonalActivity.class, 3000);
        host.run(1000);
        host.tap("达人认证");
        assertTrue(host.describe(), host.top() instanceof PIdentityActivity);
        host.run(1000);
        type(R.id.et_qq, "12345");
        type(R.id.et_mobile, "13800000001");
        host.click(R.id.tv_sendcode);
        // A wrong code is refused with a toast, and nothing is saved. The right code from the sms
        // map then goes through.
        type(R.id.et_code, "000000");
        host.tap("晒娃娃");
        host.click(R.id.tv_submit);
        assertEquals("验证码错误", toast());
        type(R.id.et_code, server.data.getAsJsonObject("sms").get("13800000001").getAsString());
        host.click(R.id.tv_submit);
        host.run(1000);
        assertEquals("2", field("person_verify2"));
        // The chosen tag is stored as a JSON array of ids.
        assertEquals("[\"2\"]", me().get("verify2_tags").toString());
    }

    /** Job 58: my level from the user's rank and the level list of w11/config. */
    @Test
    public void myLevelShowsRankAndExperience() throws Exception {
        me().addProperty("rank_id", "2");
        me().addProperty("exp", "1500");
        openPersonal();
        host.tap("我的等级");
        assertTrue(host.describe(), host.top() instanceof MyLevelActivity);
        // The rank appears in two styles, and the experience shows as 500/999 against the config's
        // level list.
        assertNotNull(host.describe(), host.findText("LV 2"));
        assertNotNull(host.describe(), host.findText("Lv2"));
        assertNotNull(host.describe(), host.findText("500/999"));
    }

    /** Job 59: the task screen's sign task pays the day's reward; the calendar then shows it, once a day. */
    @Test
    public void signInPaysOncePerDay() throws Exception {
        startLoggedIn();
        host.click(R.id.iv_task);
        host.runUntil(WaWaTaskActivity.class, 3000);
        host.run(1000);
        clickInRow("每日签到", R.id.tv_btn);
        // Signing from the task row adds 5 to the seed balance of 1000.
        assertEquals("1005", field("balance"));
        assertNotNull(host.describe(), host.findText("已签到"));

        openShell();
        host.tap("我的签到");
        assertTrue(host.describe(), host.top() instanceof MySignActivity);
        host.run(1000);
        assertNotNull(host.describe(), host.findText("已签到"));
        assertNotNull(host.describe(), host.findText("已连续签到1天"));
        // Tapping the status again on the calendar pays nothing, so the balance stays at 1005.
        host.click(R.id.tv_status);
        assertEquals("1005", field("balance"));
    }

    /** Job 59: logging in at the home brings up the sign screen: the week so far, then the day's reward. */
    @Test
    public void signScreenAfterLoginShowsTheWeekAndPaysTheDay() throws Exception {
        // Sign-ins one and two days back make today the third day of the run.
        signedDaysAgo(1);
        signedDaysAgo(2);
        host.startToHome();
        host.click(R.id.personalLL);
        type(R.id.et_mobile, "13800000001");
        type(R.id.et_pwd, "123456");
        host.click(R.id.tv_login);
        SignActivity sign = host.runUntil(SignActivity.class, 3000);
        // Day 3's reward is +15. Days 1 and 2 are lit and day 3 is not until it is signed.
        assertEquals("+15", text(R.id.tv_3));
        assertEquals("未签到", text(R.id.tv_status));
        assertTrue(lit(sign, R.id.iv_2) && !lit(sign, R.id.iv_3));
        host.click(R.id.tv_status);
        assertEquals("已签到", text(R.id.tv_status));
        assertTrue(lit(sign, R.id.iv_3) && !lit(sign, R.id.iv_4));
        // 1000 plus the 15 for day 3 gives 1015. Closing the sign screen leads to
        // ZhuaWaWaActivity.
        assertEquals("1015", field("balance"));
        host.click(R.id.iv_back);
        assertTrue(host.describe(), host.top() instanceof ZhuaWaWaActivity);
    }

    /** The home of a logged-in user asks to sign until today is signed, and not after. */
    @Test
    public void homeAsksToSignOnlyWhileTodayIsNotSigned() throws Exception {
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.token = "seedtoken10001";
        // The user is saved before the home starts, so the home opens SignActivity at once.
        App.getApp().saveUserInfo(user);
        host.startToHome();
        assertTrue(host.describe(), host.top() instanceof SignActivity);
        host.click(R.id.tv_status);
        host.back();
        assertEquals("1005", field("balance"));

        // A second Host starts the home again on the same server. Today is signed now, so it lands
        // on ZhuaWaWaActivity.
        Host again = new Host();
        again.startToHome();
        assertTrue(again.describe(), again.top() instanceof ZhuaWaWaActivity);
    }

    /** Adds a sign-in of the seed user, days before today, to the server's state. */
    private void signedDaysAgo(int days) {
        JsonObject sign = new JsonObject();
        sign.addProperty("userid", "10001");
        // Time is in seconds. days * 86400L is long arithmetic, so two days back is 172800 seconds
        // earlier.
        sign.addProperty("time", System.currentTimeMillis() / 1000 - days * 86400L);
        server.data.getAsJsonArray("signins").add(sign);
    }

    private String text(int id) {
        return ((android.widget.TextView) host.top().findViewById(id)).getText().toString();
    }

    /** Whether the day image of id shows the same (lit) picture as day 1, which a run of days always lights. */
    private static boolean lit(SignActivity sign, int id) {
        // Compares Bitmap objects by identity, not by pixels. A day counts as lit when its
        // drawable shares iv_1's bitmap.
        return bitmap(sign, id) == bitmap(sign, R.id.iv_1);
    }

    private static android.graphics.Bitmap bitmap(SignActivity sign, int id) {
        // Assumes each day image holds a BitmapDrawable.
        return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) sign.findViewById(id)).getDrawable()).getBitmap();
    }

    /** Job 60: a done task's reward is claimed once; a task not done opens its screen. */
    @Test
    public void taskRewardIsClaimedOnce() throws Exception {
        openPersonal();
        host.tap("我的任务");
        assertTrue(host.describe(), host.top() instanceof MyTaskActivity);
        host.run(1000);
        clickInRow("首次开播", R.id.tv_status);
        host.run(1000);
        // Claiming the done task adds 50 to 1000, and its row then shows 已完成.
        assertEquals("1050", field("balance"));
        assertNotNull(host.describe(), host.findText("已完成"));
        // A task not yet done opens its own screen, here the profile editor.
        clickInRow("完善个人资料", R.id.tv_status);
        assertTrue(host.describe(), host.top() instanceof EditInfoActivity);
    }

    /** Job 61: both promotion screens show the invite code; sharing goes to the share screen. */
    @Test
    public void promotionShowsTheInviteCodeAndShares() throws Exception {
        openPersonal();
        host.tap("我的推广");
        assertTrue(host.describe(), host.top() instanceof com.bratetix.onetwo.module.personal.tuiguang.MyTuiGuangActivity);
        assertNotNull(host.describe(), host.findText("10001"));
        host.click(R.id.iv_share);
        // The share screen is checked by simple class name only.
        assertEquals("ShareActivity", host.top().getClass().getSimpleName());
        host.back();
        host.back();

        // The task screen is started directly, and its invite row must open the task module's own
        // promotion screen.
        host.start(new Intent(RuntimeEnvironment.getApplication(), WaWaTaskActivity.class), -1);
        host.run(1000);
        clickInRow("邀请好友", R.id.tv_btn);
        assertTrue(host.describe(), host.top() instanceof com.bratetix.onetwo.module.task.tuiguang.MyTuiGuangActivity);
        assertNotNull(host.describe(), host.findText("10001"));
    }

    /** Job 62: live time today, in all, and over a chosen range of days. */
    @Test
    public void liveTimeTodayAllAndOverARange() throws Exception {
        openPersonal();
        host.tap("直播时长");
        assertTrue(host.describe(), host.top() instanceof MyLiveTimeActivity);
        host.run(1000);
        // Today shows as 30 minutes and all time as 3 hours, from the server's seed data.
        assertNotNull(host.describe(), host.findText("30分0秒"));
        assertNotNull(host.describe(), host.findText("3时0分0秒"));
        host.click(R.id.lv_history_time);
        assertTrue(host.describe(), host.top() instanceof HistoryLiveTimeActivity);
        // A range starting 5 days back and ending at the default totals 1 hour 30 minutes.
        pickDate(R.id.start_time_ll, 5);
        host.click(R.id.tv_query);
        host.run(1000);
        assertNotNull(host.describe(), host.findText("直播时长：1时30分0秒"));
    }

    /** Job 62's rules: a range over 30 days, or one that ends before it starts, is refused before any query. */
    @Test
    public void liveTimeRangeRulesRefuseBadRanges() throws Exception {
        openPersonal();
        host.tap("直播时长");
        host.click(R.id.lv_history_time);
        // A start 40 days back is over 30 days, so it is refused by toast.
        pickDate(R.id.start_time_ll, 40);
        host.click(R.id.tv_query);
        assertEquals("查询范围不能超过30天", toast());
        pickDate(R.id.start_time_ll, 5);
        // A start 5 days back with an end 10 days back is refused. Ending today makes the same
        // range valid.
        pickDate(R.id.end_time_ll, 10);
        host.click(R.id.tv_query);
        assertEquals("开始日期不能晚于结束日期", toast());
        pickDate(R.id.end_time_ll, 0);
        host.click(R.id.tv_query);
        assertNotNull(host.describe(), host.findText("直播时长：1时30分0秒"));
    }

    /** Opens the date dialog of the row id and picks the day daysAgo days before today. */
    private void pickDate(int id, int daysAgo) throws Exception {
        host.click(id);
        lib.wheelview.one.TimePickWheelView picker = ShadowDialog.getLatestDialog().findViewById(R.id.tw_date);
        // daysAgo * 86400000L stays in long arithmetic. 40 days is 3456000000 ms, past the int
        // range.
        picker.setSelectedTime(System.currentTimeMillis() - daysAgo * 86400000L);
        // Refreshes the wheel so it shows the set time before the dialog's confirm reads it.
        picker.refresh();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right).performClick();
        host.run(500);
    }

    /** The seed user 10002 made a fan of the user 10001 on the server; returns 10002's account. */
    private JsonObject fan() {
        // Adds the follow 10002 to 10001 and returns 10002's live object, so a test can read its
        // nickname or remove the account.
        JsonObject pair = new JsonObject();
        pair.addProperty("from", "10002");
        pair.addProperty("to", "10001");
        server.data.getAsJsonArray("follows").add(pair);
        for (com.google.gson.JsonElement u : server.data.getAsJsonArray("users")) {
            if ("10002".equals(u.getAsJsonObject().get("userid").getAsString())) {
                return u.getAsJsonObject();
            }
        }
        throw new AssertionError("no user 10002");
    }

    /** Job 63: a fan followed back from the list shows among the follows and is found by search. */
    @Test
    public void fanFollowedBackFromTheListAndFound() throws Exception {
        String nick = fan().get("nickname").getAsString();
        openPersonal();
        host.click(R.id.fansLL);
        assertTrue(host.describe(), host.top() instanceof FriendListActivity);
        host.run(1000);
        assertNotNull(host.describe(), host.findText(nick));
        clickInRow(nick, R.id.iv_status);
        // Following back adds one entry, making two follows with the seeded one.
        assertEquals(2, server.data.getAsJsonArray("follows").size());
        host.click(R.id.tv_fav);
        host.run(1000);
        assertNotNull(host.describe(), host.findText(nick));
        // The search waits 1.5 s, then must hide the fan for 10003 and show it for 10002.
        type(R.id.et_search, "10003");
        host.run(1500);
        assertTrue(host.describe(), !shows(host.top().findViewById(R.id.framelayout), nick));
        type(R.id.et_search, "10002");
        host.run(1500);
        assertTrue(host.describe(), shows(host.top().findViewById(R.id.framelayout), nick));
    }

    /**
     * Job 63: the fan 10002 followed from the fans list (way tv_fan), unfollowed from the follows
     * list (tv_fav), or followed with search from the friend search (et_search); then, before the
     * server answers, the fan's account is closed and the user leaves: the refused follow comes
     * after the list has left, and must not crash the app.
     */
    private void followTheFanThenLeave(int way) throws Exception {
        JsonObject fan = fan();
        openPersonal();
        host.click(R.id.fansLL);
        host.run(1000);
        // For the fans tab, the row starts as the nickname's text view, and the loop below climbs
        // to the row.
        android.view.View row = host.findText(fan.get("nickname").getAsString());
        if (way == R.id.tv_fav) {
            JsonObject pair = new JsonObject();
            pair.addProperty("from", "10001");
            pair.addProperty("to", "10002");
            // The fav way needs 10001 to follow 10002 first, so the follows tab has a row to
            // unfollow.
            server.data.getAsJsonArray("follows").add(pair);
            host.click(R.id.tv_fav);
            host.run(1500);
            for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
                // Takes the first row of the FavListFragment's list. If there are several such
                // fragments, the last one's row is kept.
                row = f instanceof com.bratetix.onetwo.module.user.friend.FavListFragment ? ((android.view.ViewGroup) f.getView().findViewById(R.id.rv_users)).getChildAt(0) : row;
            }
        }
        if (way == R.id.et_search) {
            type(R.id.et_search, "10002");
            host.run(1500);
            row = ((android.view.ViewGroup) host.top().findViewById(R.id.framelayout).findViewById(R.id.rv_users)).getChildAt(0);
        }
        assertTrue(host.describe(), row != null && shows(row, fan.get("nickname").getAsString()));
        // Climbs parents until a view contains iv_status, which gives the whole row with its
        // follow button.
        while (row.findViewById(R.id.iv_status) == null) {
            row = (android.view.View) row.getParent();
        }
        android.view.View follow = row.findViewById(R.id.iv_status);
        // Expects an empty crash list. Inside the block, the follow is clicked, the fan's account
        // is removed so the server refuses it, and back leaves before the reply.
        assertEquals(new ArrayList<>(), host.crashesOnceAnswered(server, () -> {
            host.click(follow);
            server.data.getAsJsonArray("users").remove(fan);
            host.back();
        }));
    }

    @Test
    public void fanFollowRefusedAfterLeavingDoesNotCrash() throws Exception {
        followTheFanThenLeave(R.id.tv_fan);
    }

    @Test
    public void followedFanUnfollowRefusedAfterLeavingDoesNotCrash() throws Exception {
        followTheFanThenLeave(R.id.tv_fav);
    }

    @Test
    public void searchedFriendFollowRefusedAfterLeavingDoesNotCrash() throws Exception {
        followTheFanThenLeave(R.id.et_search);
    }

    /** Whether view or one of its shown children shows text. */
    private static boolean shows(android.view.View view, String text) {
        // An invisible view never counts, and neither does any of its children.
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return false;
        }
        // contentEquals compares the String with any CharSequence, styled text included.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the view of id in the list row that shows text. */
    private void clickInRow(String text, int id) throws Exception {
        // Finds the visible text, then climbs to the nearest ancestor holding a view of id, which
        // is that row's button.
        android.view.View view = host.findText(text);
        assertNotNull(host.describe(), view);
        while (view.findViewById(id) == null) {
            view = (android.view.View) view.getParent();
        }
        host.click(view.findViewById(id));
    }
}
