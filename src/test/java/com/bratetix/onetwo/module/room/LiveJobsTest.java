package com.bratetix.onetwo.module.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.home.HomeActivity;
import com.bratetix.onetwo.module.main.MainActivity;
import com.bratetix.onetwo.module.main.start.PlusFunctionActivity;
import com.bratetix.onetwo.module.room.anchor.AgoraStreamerHolder;
import com.bratetix.onetwo.module.room.anchor.AnchorFunctionDialog;
import com.bratetix.onetwo.module.room.anchor.BeautyOptionDialog;
import com.bratetix.onetwo.module.room.anchor.FullScreenPushActivity;
import com.bratetix.onetwo.module.room.anchor.finish.FinishActivity;
import com.bratetix.onetwo.module.room.extra.LianMaiRequestDialog;
import com.bratetix.onetwo.module.room.extra.PkApplyDialog;
import com.bratetix.onetwo.module.room.extra.PkInviteDialog;
import com.bratetix.onetwo.module.room.extra.RtmpErrorDialog;
import com.bratetix.onetwo.module.room.viewer.FullScreenPullActivity;
import com.bratetix.onetwo.widget.pay.ConfirmDialog;
import com.google.gson.JsonObject;
import com.ksyun.media.diversity.agorastreamer.agora.kit.KSYAgoraStreamer;
import com.ksyun.media.player.KSYTextureView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.GiftRoutes;
import standin.Host;
import standin.RoomSocketServer;
import standin.StandInServer;

/**
 * Jobs 44 to 50 (going live): from the publish menu of the MainActivity shell, as the host starts
 * it, against the server and room-socket stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LiveJobsTest {
    private StandInServer server;
    private RoomSocketServer socket;
    private final Host host = new Host();
    private final List<Peer> peers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.PORT);
        socket = new RoomSocketServer(RoomSocketServer.PORT, server);
        GiftRoutes.socket(socket, server);
        // The streamer lives as long as the process: a new process starts with it idle.
        com.bratetix.onetwo.module.room.anchor.AgoraStreamerHolder.getStreamer(RuntimeEnvironment.getApplication()).stopStream();
    }

    @After
    public void tearDown() throws Exception {
        for (Peer p : peers) {
            p.closeBlocking();
        }
        socket.stop();
        server.stop();
    }

    /** Signs the seed user in (verified as personVerify says) and opens the MainActivity shell. */
    private void signInToShell(String personVerify) throws Exception {
        host.startToHome();
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.usernumber = "10001";
        user.nickname = "小明";
        user.token = "seedtoken10001";
        user.person_verify = personVerify;
        user.push_video_add = "rtmp://127.0.0.1/live/10001";
        App.getApp().saveUserInfo(user);
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.run(2000);
    }

    private JsonObject room(String number) {
        for (com.google.gson.JsonElement e : server.data.getAsJsonArray("rooms")) {
            if (number.equals(e.getAsJsonObject().get("roomnumber").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no room " + number + " on " + host.describe());
    }

    /** Another user's app (an anchor in their own room, or a viewer): joins with "into", keeps the frames it gets. */
    static class Peer extends RoomJobsTest.Peer {
        Peer(String room, String userid, String nickname) throws Exception {
            super(room, userid, nickname, "seedtoken" + userid);
        }

        /** Sends the frame action2 with the given key/value pairs. */
        void say(String action2, String... pairs) {
            JsonObject f = new JsonObject();
            f.addProperty("action2", action2);
            for (int i = 0; i < pairs.length; i += 2) {
                f.addProperty(pairs[i], pairs[i + 1]);
            }
            send(f.toString());
        }

        /** The frames of action2 (or of userInfoUpdate's action) it got. */
        List<JsonObject> got(String action2) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject f : got) {
                if (action2.equals(f.get("action2").getAsString())
                        || (f.has("action") && action2.equals(f.get("action").getAsString()))) {
                    out.add(f);
                }
            }
            return out;
        }
    }

    private Peer join(String room, String userid, String nickname) throws Exception {
        Peer p = new Peer(room, userid, nickname);
        p.connectBlocking();
        peers.add(p);
        host.run(500);
        return p;
    }

    /** Lets time pass until done holds, for at most 5 s of the app's clock (half of it real time). */
    private boolean waitFor(BooleanSupplier done) throws Exception {
        return waitFor(done, 5000);
    }

    private boolean waitFor(BooleanSupplier done, int millis) throws Exception {
        for (int t = 0; t < millis && !done.getAsBoolean(); t += 250) {
            host.run(250);
        }
        return done.getAsBoolean();
    }

    /** Opens the push room as the seed user 10001 from the publish menu, with no title; the show is not started yet. */
    private FullScreenPushActivity openPushRoom() throws Exception {
        signInToShell("3");
        host.click(R.id.iv_plus);
        host.click(R.id.liveLL);
        host.click(R.id.tv_beginlive);
        return host.runUntil(FullScreenPushActivity.class, 5000);
    }

    /** Goes live as the seed user 10001 from the publish menu, as job 44 does; the push room after "ready". */
    private FullScreenPushActivity goLive() throws Exception {
        signInToShell("3");
        host.click(R.id.iv_plus);
        host.click(R.id.liveLL);
        ((EditText) host.top().findViewById(R.id.et_title)).setText("一起来");
        host.click(R.id.tv_beginlive);
        FullScreenPushActivity push = host.runUntil(FullScreenPushActivity.class, 5000);
        host.click(R.id.tv_ready);
        assertTrue(host.describe(), waitFor(() -> "1".equals(room("10001").get("isshowing").getAsString())));
        return push;
    }

    /** Signs in as the seed user 10001 and opens the room of the anchor nickname from the shell's hot list. */
    private FullScreenPullActivity watch(String nickname) throws Exception {
        host.startToHome();
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.usernumber = "10001";
        user.nickname = "小明";
        user.token = "seedtoken10001";
        App.getApp().saveUserInfo(user);
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.runUntil(HomeActivity.class, 5000);
        RecyclerView list = host.top().findViewById(R.id.rv_livelist);
        assertTrue(host.describe(), waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), nickname)) {
                host.click(list.getChildAt(i).findViewById(R.id.iv_cover));
                break;
            }
        }
        FullScreenPullActivity pull = host.runUntil(FullScreenPullActivity.class, 5000);
        host.run(1500);
        return pull;
    }

    private static boolean has(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (has(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The anchor's paid play offers on the server, as "title/introduce/money". */
    private List<String> wans() {
        List<String> out = new ArrayList<>();
        for (com.google.gson.JsonElement e : server.data.getAsJsonArray("wans")) {
            JsonObject w = e.getAsJsonObject();
            if ("10001".equals(w.get("anchor").getAsString())) {
                out.add(w.get("title").getAsString() + "/" + w.get("introduce").getAsString() + "/" + w.get("money").getAsString());
            }
        }
        return out;
    }

    private void type(int id, String text) {
        ((EditText) host.top().findViewById(id)).setText(text);
    }

    /** The dialog on top, as type. */
    private static <T extends Dialog> T dialog(Class<T> type) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(d), type.isInstance(d) && d.isShowing());
        return type.cast(d);
    }

    private static KSYAgoraStreamer streamer() {
        return AgoraStreamerHolder.getStreamer(RuntimeEnvironment.getApplication());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Job 44: publish menu, title, begin; the push room opens, "ready" starts the show on the server. */
    @Test
    public void anchorStartsAShowFromThePublishMenu() throws Exception {
        signInToShell("3");
        host.click(R.id.iv_plus);
        assertTrue(host.describe(), host.top() instanceof PlusFunctionActivity);
        host.click(R.id.liveLL);
        assertTrue(host.describe(), host.top() instanceof StartShowActivity);
        ((EditText) host.top().findViewById(R.id.et_title)).setText("今晚唱歌");
        host.click(R.id.tv_beginlive);
        FullScreenPushActivity push = host.runUntil(FullScreenPushActivity.class, 5000);
        host.click(R.id.tv_ready);
        host.run(3000);
        JsonObject room = room("10001");
        assertEquals("1", room.get("isshowing").getAsString());
        assertEquals("今晚唱歌", room.get("showtitle").getAsString());
        assertEquals(1, socket.members("10001").size());
    }

    /** Job 44: with the server away, "ready" tries again after a pause, and no more once the anchor leaves. */
    @Test
    public void showThatCannotStartStopsTryingWhenTheAnchorLeaves() throws Exception {
        FullScreenPushActivity push = openPushRoom();
        server.stop();
        host.click(R.id.tv_ready);
        host.run(500);
        push.finish();
        host.run(500);
        server = new StandInServer(StandInServer.PORT);
        host.run(4000);
        // No startshow reached the server that came back: it holds no room of 10001.
        String rooms = server.data.getAsJsonArray("rooms").toString();
        assertFalse(rooms, rooms.contains("10001"));
    }

    /** The texts the push room's message list shows. */
    private boolean shows(String part) {
        return host.describe().contains(part);
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Job 45: the anchor's controls: pay mode on for the viewers, the beauty sliders into the camera's filter. */
    @Test
    public void anchorTurnsOnPayModeAndSetsBeauty() throws Exception {
        goLive();
        room("10001").addProperty("room_price", "10"); // the price the site keeps for the anchor's room
        Peer viewer = join("10001", "10003", "路人甲");
        host.click(R.id.iv_more);
        AnchorFunctionDialog controls = dialog(AnchorFunctionDialog.class);
        host.click(controls.findViewById(R.id.paymodeLL));
        assertTrue(waitFor(() -> viewer.got("beginPayMode").size() == 1));
        assertEquals("10", viewer.got("beginPayMode").get(0).get("money").getAsString());
        assertEquals("1", room("10001").get("isPayMode").getAsString());

        host.click(controls.findViewById(R.id.beautyopLL));
        BeautyOptionDialog beauty = dialog(BeautyOptionDialog.class);
        ((SeekBar) beauty.findViewById(R.id.sb_grind)).setProgress(40);
        assertEquals(0.4f, streamer().getImgTexFilterMgt().getFilter().get(0).getGrindRatio(), 0.001f);
    }

    /** Job 46: PK with the anchor of room 10002: invite, their agreement, the gifts' values, the end with its winner. */
    @Test
    public void anchorsPkAndTheGiftsDecide() throws Exception {
        FullScreenPushActivity push = goLive();
        Peer other = join("10002", "10002", "主播小红");
        Peer fan = join("10001", "10003", "路人甲");
        host.click(R.id.iv_more);
        host.click(dialog(AnchorFunctionDialog.class).findViewById(R.id.pkLL));
        PkInviteDialog invite = dialog(PkInviteDialog.class);
        ((EditText) invite.findViewById(R.id.et_number)).setText("10002");
        ((EditText) invite.findViewById(R.id.et_time)).setText("2");
        host.click(invite.findViewById(R.id.tv_ok));
        assertTrue(waitFor(() -> other.got("pk_fromzhubo").size() == 1));
        JsonObject apply = other.got("pk_fromzhubo").get(0);
        assertEquals("10001", apply.get("faqiren").getAsString());
        assertEquals("10002", apply.get("jieshouren").getAsString());
        assertEquals("2", apply.get("time").getAsString());

        other.say("pk_agree", "faqiren", "10001", "jieshouren", "10002", "time", "2");
        View pkvv = push.findViewById(R.id.pkvv);
        assertTrue(waitFor(() -> pkvv.getVisibility() == View.VISIBLE));
        assertEquals("小明", text(pkvv, R.id.tv_fqr));
        assertEquals("主播小红", text(pkvv, R.id.tv_jsr));
        assertTrue(push.findViewById(R.id.tv_lianmai_close) != null);

        fan.say("sendGift", "giftid", "2", "giftnum", "1", "giftwords", "", "touserid", "10001", "tousername", "小明",
                "fromuserid", "10003", "fromusername", "路人甲", "showid", "", "sofaid", "0");
        assertTrue(waitFor(() -> "5".equals(text(pkvv, R.id.tv_fqrv))));
        assertEquals("0", text(pkvv, R.id.tv_jsrv));

        // The server ends the PK when its two seconds are up.
        assertTrue(other.got.toString(), waitFor(() -> other.got("pk_end").size() == 1, 8000));
        assertEquals("10001", other.got("pk_end").get(0).get("win_usernumber").getAsString());
        ImageView status = pkvv.findViewById(R.id.iv_status);
        assertTrue(waitFor(() -> status.getVisibility() == View.VISIBLE));
        assertEquals(R.drawable.vector, shadowOf(((BitmapDrawable) status.getDrawable()).getBitmap()).getCreatedFromResId());
        // Three seconds after the end the PK view goes and the anchor's picture is whole again.
        assertTrue(waitFor(() -> pkvv.getVisibility() != View.VISIBLE && push.findViewById(R.id.tv_lianmai_close) == null));
    }

    /** Job 47: the anchor invites this viewer to the mic; agreeing puts the viewer on the RTC call, the anchor's end takes it back to the pull. */
    @Test
    public void viewerLinksMicWithTheAnchor() throws Exception {
        FullScreenPullActivity pull = watch("主播小红");
        Peer anchor = join("10002", "10002", "主播小红");
        host.run(2500); // the room plays the anchor again two seconds after they come back
        KSYTextureView video = pull.findViewById(R.id.vv_live);
        assertTrue(waitFor(video::isPlaying));
        anchor.say("micOpt", "action", "lianmai_apply", "usernumber", "10001");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof LianMaiRequestDialog && ShadowDialog.getLatestDialog().isShowing()));
        host.click(dialog(LianMaiRequestDialog.class).findViewById(R.id.tv_cancel));
        assertTrue(anchor.got.toString(), waitFor(() -> anchor.got.toString().contains("小明拒绝了连麦")));
        anchor.say("micOpt", "action", "lianmai_apply", "usernumber", "10001");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing()));
        host.click(dialog(LianMaiRequestDialog.class).findViewById(R.id.tv_confirm));
        assertTrue(anchor.got.toString(), waitFor(() -> anchor.got("lianmai_user").size() == 1));
        assertTrue(anchor.got("lianmai_user").get(0).get("data").getAsString().startsWith("10001,|"));
        assertTrue(waitFor(() -> pull.findViewById(R.id.tv_lianmai_close) != null));
        assertTrue(!video.isPlaying());

        anchor.say("micOpt", "action", "lianmai_end");
        assertTrue(waitFor(() -> pull.findViewById(R.id.tv_lianmai_close) == null && video.isPlaying()));
    }

    /** Job 48: the anchor adds a paid play offer, changes its price and deletes it, from the room's wan icon. */
    @Test
    public void anchorManagesPaidPlayOffers() throws Exception {
        goLive();
        host.click(host.top().findViewById(R.id.roombottomiconView).findViewById(R.id.iv_wan));
        host.click(R.id.tv_add);
        type(R.id.et_name, "唱首歌");
        type(R.id.et_balance, "20");
        type(R.id.et_desc, "点什么唱什么");
        host.click(R.id.tv_save);
        assertEquals(java.util.Arrays.asList("唱首歌/点什么唱什么/20"), wans());
        assertTrue(host.describe(), waitFor(() -> host.findText("唱首歌") != null));

        host.tap("唱首歌");
        assertEquals("唱首歌", ((EditText) host.top().findViewById(R.id.et_name)).getText().toString());
        type(R.id.et_balance, "30");
        host.click(R.id.tv_save);
        assertEquals(java.util.Arrays.asList("唱首歌/点什么唱什么/30"), wans());

        assertTrue(host.describe(), waitFor(() -> host.findText("30") != null));
        host.tap("唱首歌");
        host.click(R.id.tv_delete);
        host.click(dialog(ConfirmDialog.class).findViewById(R.id.tv_confirm));
        assertEquals(0, wans().size());
        assertTrue(host.describe(), waitFor(() -> host.findText("唱首歌") == null && host.top().findViewById(R.id.tv_add) != null));
    }

    /** Job 49: the anchor ends the show; the finish screen shows what this show brought: points of the gifts, new fans, viewers. */
    @Test
    public void finishScreenShowsTheGainsOfTheShow() throws Exception {
        JsonObject me = server.data.getAsJsonArray("users").get(0).getAsJsonObject();
        me.addProperty("totalpoint", "100"); // earned in earlier shows
        goLive();
        Peer fan = join("10001", "10003", "路人甲");
        fan.say("clientAction", "action", "add_fav");
        fan.say("sendGift", "giftid", "2", "giftnum", "1", "giftwords", "", "touserid", "10001", "tousername", "小明",
                "fromuserid", "10003", "fromusername", "路人甲", "showid", "", "sofaid", "0");
        assertTrue(waitFor(() -> "105".equals(me.get("totalpoint").getAsString())));
        host.click(R.id.iv_exit);
        FinishActivity finish = host.runUntil(FinishActivity.class, 3000);
        assertTrue(text(finish.getWindow().getDecorView(), R.id.tv_point), waitFor(() -> "5".equals(text(finish.getWindow().getDecorView(), R.id.tv_point))));
        assertEquals("1", text(finish.getWindow().getDecorView(), R.id.tv_fans));
        assertEquals("2", text(finish.getWindow().getDecorView(), R.id.tv_viewercount));
        assertEquals("0", room("10001").get("isshowing").getAsString());
    }

    /** Opens WebStartShowActivity as the host starts it, over the MainActivity shell; its page's web view. */
    private android.webkit.WebView openWebStart() throws Exception {
        signInToShell("3");
        host.start(new Intent(RuntimeEnvironment.getApplication(), WebStartShowActivity.class), -1);
        host.run(1500);
        assertTrue(host.describe(), host.top() instanceof WebStartShowActivity);
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) host.top().findViewById(R.id.webView)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(ApiEndpoints.API_BASE_URL + "game/select_game0915/?locationName="));
        return web;
    }

    /** Job 50: the web start page asks for a game room with a password and no location; the show starts so. */
    @Test
    public void webStartPageCreatesAGameRoom() throws Exception {
        android.webkit.WebView web = openWebStart();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ApiEndpoints.API_BASE_URL + "game/select_game0915/jscall_createRoom_7_1_0"));
        FullScreenPushActivity push = host.runUntil(FullScreenPushActivity.class, 5000);
        assertTrue(host.describe(), host.top() == push);
        host.click(R.id.tv_ready);
        assertTrue(waitFor(() -> "1".equals(room("10001").get("isshowing").getAsString())));
        JsonObject room = room("10001");
        assertEquals("7", room.get("gameid").getAsString());
        assertEquals("", room.get("city").getAsString());
        assertTrue(room.get("pwd").getAsString(), room.get("pwd").getAsString().matches("\\d{6}"));
    }

    /** Job 45's rules: pay mode only once the show is on, and off again; light only for the back camera; beauty off and on keeps the sliders. */
    @Test
    public void controlsFollowTheShowAndTheCamera() throws Exception {
        FullScreenPushActivity push = openPushRoom();
        host.click(R.id.iv_more);
        AnchorFunctionDialog controls = dialog(AnchorFunctionDialog.class);
        host.click(controls.findViewById(R.id.paymodeLL));
        assertEquals(R.drawable.function_paymode_off, shadowOf(((ImageView) controls.findViewById(R.id.iv_paymode)).getDrawable()).getCreatedFromResId());

        controls.dismiss();
        host.click(R.id.tv_ready);
        assertTrue(waitFor(() -> "1".equals(room("10001").get("isshowing").getAsString())));
        room("10001").addProperty("room_price", "10");
        Peer viewer = join("10001", "10003", "路人甲");
        host.click(R.id.iv_more);
        host.click(controls.findViewById(R.id.paymodeLL));
        host.click(controls.findViewById(R.id.paymodeLL));
        assertTrue(waitFor(() -> viewer.got("endPayMode").size() == 1));
        assertEquals(1, viewer.got("beginPayMode").size());
        assertEquals("0", room("10001").get("isPayMode").getAsString());
        assertEquals(R.drawable.function_paymode_off, shadowOf(((ImageView) controls.findViewById(R.id.iv_paymode)).getDrawable()).getCreatedFromResId());

        // The front camera has no torch: its row is off until the back camera is on.
        View light = controls.findViewById(R.id.lightLL);
        assertTrue(streamer().isFrontCamera() && !light.isEnabled());
        host.click(controls.findViewById(R.id.cameraLL));
        host.click(R.id.iv_more);
        assertTrue(!streamer().isFrontCamera() && light.isEnabled());
        host.click(light);
        assertEquals(R.drawable.function_light_on, shadowOf(((ImageView) controls.findViewById(R.id.iv_light)).getDrawable()).getCreatedFromResId());

        host.click(controls.findViewById(R.id.beautyopLL));
        ((SeekBar) dialog(BeautyOptionDialog.class).findViewById(R.id.sb_white)).setProgress(30);
        dialog(BeautyOptionDialog.class).dismiss();
        host.click(controls.findViewById(R.id.beautyLL));
        assertEquals(0, streamer().getImgTexFilterMgt().getFilter().size());
        host.click(controls.findViewById(R.id.beautyLL));
        assertEquals(0.3f, streamer().getImgTexFilterMgt().getFilter().get(0).getWhitenRatio(), 0.001f);
    }

    /** Job 46's rules: the invite form's checks, an anchor not live, the other anchor's invitation refused and then agreed (who invited whom kept). */
    @Test
    public void pkInvitationsAreCheckedRefusedAndAgreed() throws Exception {
        FullScreenPushActivity push = goLive();
        host.click(R.id.iv_more);
        host.click(dialog(AnchorFunctionDialog.class).findViewById(R.id.pkLL));
        PkInviteDialog invite = dialog(PkInviteDialog.class);
        host.click(invite.findViewById(R.id.tv_ok));
        assertEquals(string(R.string.PK_txt_1), ShadowToast.getTextOfLatestToast());
        ((EditText) invite.findViewById(R.id.et_number)).setText("10002");
        host.click(invite.findViewById(R.id.tv_ok));
        assertEquals(string(R.string.PK_tip_1), ShadowToast.getTextOfLatestToast());
        ((EditText) invite.findViewById(R.id.et_time)).setText("60");
        host.click(invite.findViewById(R.id.tv_ok));
        assertTrue(host.describe(), waitFor(() -> shows("对方不在直播")));

        Peer other = join("10002", "10002", "主播小红");
        other.say("pk_tozhubo", "faqiren", "10002", "jieshouren", "10001", "time", "60");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof PkApplyDialog && ShadowDialog.getLatestDialog().isShowing()));
        PkApplyDialog apply = dialog(PkApplyDialog.class);
        assertEquals("10002", text(apply.getWindow().getDecorView(), R.id.tv_number));
        assertEquals("60", text(apply.getWindow().getDecorView(), R.id.tv_time));
        host.click(apply.findViewById(R.id.tv_refuse));
        assertTrue(other.got.toString(), waitFor(() -> other.got.toString().contains("\"msg\":\"对方拒绝了PK\"")));

        other.say("pk_tozhubo", "faqiren", "10002", "jieshouren", "10001", "time", "60");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing()));
        host.click(apply.findViewById(R.id.tv_ok));
        JsonObject agree = null;
        for (JsonObject f : socket.frames("10001")) {
            if ("pk_agree".equals(f.get("action2").getAsString())) {
                agree = f;
            }
        }
        assertEquals("10002", agree.get("faqiren").getAsString());
        assertEquals("10001", agree.get("jieshouren").getAsString());
        assertEquals("60", agree.get("time").getAsString());
        View pkvv = push.findViewById(R.id.pkvv);
        assertTrue(waitFor(() -> pkvv.getVisibility() == View.VISIBLE));
        // Each anchor sees their own side on the left.
        assertEquals("小明", text(pkvv, R.id.tv_fqr));
        assertEquals("主播小红", text(pkvv, R.id.tv_jsr));
        assertEquals(1, other.got("pk_start").size());
        // Either anchor may end it early.
        other.say("pk_finish");
        assertTrue(waitFor(() -> other.got("pk_end").size() == 1));
        assertEquals("0", other.got("pk_end").get(0).get("win_usernumber").getAsString());
    }

    /** Job 47 from the anchor's side: the viewer's card asks them to the mic; a refusal is told, an agreement links them, the close button ends it. */
    @Test
    public void anchorAsksAViewerToTheMic() throws Exception {
        FullScreenPushActivity push = goLive();
        Peer viewer = join("10001", "10003", "路人甲");
        RecyclerView strip = push.findViewById(R.id.roomUserListRL).findViewById(R.id.rv_users);
        waitFor(() -> strip.getAdapter().getItemCount() == 2);
        for (int i = 0; i < strip.getChildCount() && host.findText("路人甲") == null; i++) {
            host.click(strip.getChildAt(i));
            host.run(500);
        }
        assertTrue(host.describe(), waitFor(() -> host.findText("路人甲") != null && host.top().findViewById(R.id.tv_contact).isShown()));
        host.click(R.id.tv_contact);
        assertTrue(waitFor(() -> viewer.got("lianmai_message").size() == 1));
        assertEquals("10001,|10001,|小明", viewer.got("lianmai_message").get(0).get("data").getAsString());
        viewer.say("micOpt", "action", "lianmai_info", "usernumber", "10001", "position", "dissent");
        assertTrue(host.describe(), waitFor(() -> shows("路人甲拒绝了连麦")));

        viewer.say("micOpt", "action", "lianmai_info", "usernumber", "10001", "position", "agree");
        assertTrue(waitFor(() -> viewer.got("lianmai_success").size() == 1));
        viewer.say("micOpt", "action", "lianmai_ann");
        assertTrue(waitFor(() -> push.findViewById(R.id.tv_lianmai_close) != null));
        host.click(R.id.tv_lianmai_close);
        assertTrue(waitFor(() -> viewer.got("lianmai_user").size() == 2));
        assertEquals("", viewer.got("lianmai_user").get(1).get("data").getAsString());
        assertTrue(waitFor(() -> push.findViewById(R.id.tv_lianmai_close) == null));
    }

    /** Job 50's rules: other addresses load in the page; a game room without a password; leaving before the show opens no finish screen; the page's close. */
    @Test
    public void webStartPageCommands() throws Exception {
        android.webkit.WebView web = openWebStart();
        String list = ApiEndpoints.API_BASE_URL + "game/select_game0915/list.html";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, list));
        assertEquals(list, shadowOf(web).getLastLoadedUrl());
        assertTrue(host.top() instanceof WebStartShowActivity);

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ApiEndpoints.API_BASE_URL + "game/select_game0915/jscall_createGameRoom_9");
        FullScreenPushActivity push = host.runUntil(FullScreenPushActivity.class, 5000);
        assertEquals("9", push.getIntent().getStringExtra("gameid"));
        assertEquals("", push.getIntent().getStringExtra("roompwd"));
        assertTrue(push.getIntent().getBooleanExtra("enablelocation", false));
        host.click(R.id.iv_exit);
        assertTrue(host.describe(), host.top() instanceof HomeActivity);

        host.start(new Intent(RuntimeEnvironment.getApplication(), WebStartShowActivity.class), -1);
        host.run(1000);
        web = (android.webkit.WebView) ((ViewGroup) host.top().findViewById(R.id.webView)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ApiEndpoints.API_BASE_URL + "game/select_game0915/jscall_close");
        host.run(500);
        assertTrue(host.describe(), host.top() instanceof HomeActivity);
    }

    /** The push address can't be reached: the anchor is told, the show doesn't start, and giving up leaves with no finish screen. */
    @Test
    public void streamThatCannotOpenIsToldAndStartsNoShow() throws Exception {
        server.data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("push_video_add", "rtmp://nohost.invalid/live/10001");
        openPushRoom();
        host.click(R.id.tv_ready);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof RtmpErrorDialog && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("0", room("10001").get("isshowing").getAsString());
        host.click(dialog(RtmpErrorDialog.class).findViewById(R.id.tv_cancel));
        assertTrue(host.describe(), host.top() instanceof HomeActivity);
    }
}
