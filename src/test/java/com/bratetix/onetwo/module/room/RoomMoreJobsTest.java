/*
 * More Robolectric room tests: the resting room, the recording room, the web game and claw rooms
 * with their page commands, anchor tags, the viewer's more dialog with its game list and floating
 * ad, and a muted member's card. Setup and teardown match RoomJobsTest, and other members enter as
 * RoomJobsTest.Peer through join. Tests first edit server.data (rooms, posts, games) to shape the
 * case, then log in by saving a UserInfo and navigate as a user. They check views, server data, or
 * the last URL and headers a WebView was given, read through Robolectric's shadows. Several tests
 * act as the page by calling a WebViewClient's shouldOverrideUrlLoading directly.
 */
package com.bratetix.onetwo.module.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.home.HomeActivity;
import com.bratetix.onetwo.module.home.Home1Activity;
import com.bratetix.onetwo.module.main.Main1Activity;
import com.bratetix.onetwo.module.main.MainActivity;
import com.bratetix.onetwo.module.room.extra.GameListDialog;
import com.bratetix.onetwo.module.room.userinfo.AddZhuBoTagActivity;
import com.bratetix.onetwo.module.room.viewer.FullScreenPullActivity;
import com.bratetix.onetwo.module.room.viewer.RestRoomActivity;
import com.bratetix.onetwo.module.room.viewer.VideoRoomActivity;
import com.bratetix.onetwo.module.room.viewer.ViewFunctionDialog;
import com.bratetix.onetwo.module.room.viewer.WebGameRoomActivity;
import com.bratetix.onetwo.module.room.viewer.ZhuaWaWaWebActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Host;
import standin.RoomSocketServer;
import standin.StandInServer;

/**
 * Jobs 22 to 25, 30 and 33: the rest, video, web game and claw rooms, the anchor tags, the "more"
 * dialog and the floating ads, against the server and room socket stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RoomMoreJobsTest {
    /**
     * Rebuilt in setUp; tests edit its data JSON before acting and read it afterwards.
     */
    private StandInServer server;
    private RoomSocketServer socket;
    private final Host host = new Host();
    /**
     * Peers opened by join, closed in tearDown.
     */
    private final List<RoomJobsTest.Peer> peers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.PORT);
        socket = new RoomSocketServer(RoomSocketServer.PORT, server);
    }

    @After
    public void tearDown() throws Exception {
        // Same order as in RoomJobsTest: peers, then the socket server, a second of host time,
        // then StandInServer.
        for (RoomJobsTest.Peer p : peers) {
            p.closeBlocking();
        }
        socket.stop();
        host.run(1000);
        server.stop();
    }

    /** Another user's app joining the room with "into". */
    private void join(String room, String userid, String nickname) throws Exception {
        RoomJobsTest.Peer p = new RoomJobsTest.Peer(room, userid, nickname, "seedtoken" + userid);
        p.connectBlocking();
        peers.add(p);
        host.run(500);
    }

    private static void logIn(String userid, String nickname) {
        UserInfo user = new UserInfo();
        user.userid = userid;
        user.usernumber = userid;
        user.nickname = nickname;
        user.token = "seedtoken" + userid;
        user.balance = "1000";
        // The local balance is 1000 whatever server.data holds.
        App.getApp().saveUserInfo(user);
    }

    /** Opens the MainActivity shell, as the host starts it, on its hot list. */
    private RecyclerView openShell() throws Exception {
        host.startToHome();
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.runUntil(HomeActivity.class, 5000);
        RecyclerView list = host.top().findViewById(R.id.rv_livelist);
        // At least two rows must be laid out before callers search them.
        assertTrue(host.describe(), waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1));
        return list;
    }

    /** Taps the cover of the anchor nickname's room in the hot list. */
    private void tapRoom(String nickname) throws Exception {
        RecyclerView list = openShell();
        // If no row shows the nickname, nothing is tapped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), nickname)) {
                host.click(list.getChildAt(i).findViewById(R.id.iv_cover));
                break;
            }
        }
    }

    private static boolean has(View view, String text) {
        // Exact text match, depth-first over all descendants.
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

    private boolean shows(String part) {
        return host.describe().contains(part);
    }

    /** Lets time pass until done holds, for at most 5 s. */
    private boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 20 checks 250 ms apart, plus one more after the loop.
        for (int t = 0; t < 5000 && !done.getAsBoolean(); t += 250) {
            host.run(250);
        }
        return done.getAsBoolean();
    }

    /**
     * Live object in server.data, null if absent; edits change what the server serves.
     */
    private JsonObject user(String userid) {
        for (JsonElement u : server.data.getAsJsonArray("users")) {
            if (userid.equals(u.getAsJsonObject().get("userid").getAsString())) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Same live lookup, keyed by roomnumber.
     */
    private JsonObject room(String number) {
        for (JsonElement r : server.data.getAsJsonArray("rooms")) {
            if (number.equals(r.getAsJsonObject().get("roomnumber").getAsString())) {
                return r.getAsJsonObject();
            }
        }
        return null;
    }

    /** Job 22: from the resting anchor's page, the room shows its cover and tip; the anchor coming back opens the live room. */
    @Test
    public void restingRoomWaitsForTheAnchor() throws Exception {
        // With isshowing at 0, tapping the room opens the anchor's user page, and tv_enter there
        // opens RestRoomActivity.
        room("10002").addProperty("isshowing", "0");
        logIn("10001", "小明");
        tapRoom("主播小红");
        host.runUntil(com.bratetix.onetwo.module.user.UserInfoActivity.class, 5000);
        host.run(1000);
        host.click(R.id.tv_enter);
        RestRoomActivity rest = host.runUntil(RestRoomActivity.class, 5000);
        // The resting room still joins the socket, so the viewer is room 10002's one member.
        assertTrue(waitFor(() -> socket.members("10002").size() == 1));
        assertTrue(host.describe(), shows(rest.getString(R.string.ROOM_tip_17)));

        // isshowing must be 1 again before the anchor joins; the anchor's arrival then swaps the
        // resting screen for the live room and destroys it.
        room("10002").addProperty("isshowing", "1");
        join("10002", "10002", "主播小红");
        FullScreenPullActivity pull = host.runUntil(FullScreenPullActivity.class, 5000);
        assertEquals("10002", pull.getIntent().getStringExtra("roomnumber"));
        assertTrue(rest.isDestroyed());
    }

    /**
     * Job 23: a video post opens the video room, without the room's password or price, which plays
     * the recording; the seek bar moves it.
     */
    @Test
    public void videoPostPlaysInTheVideoRoomAndSeeks() throws Exception {
        // A video post by anchor 10002, with created_at in seconds and vod_id pointing at a file
        // on StandInServer's port.
        JsonObject post = new JsonObject();
        post.addProperty("id", "9");
        post.addProperty("user_id", "10002");
        post.addProperty("cateid", "1");
        post.addProperty("photo_type", "video_upload");
        post.addProperty("content", "昨晚的直播回放");
        post.addProperty("view_num", "3");
        post.addProperty("like_num", "0");
        post.addProperty("comment_num", "0");
        post.addProperty("created_at", System.currentTimeMillis() / 1000);
        post.addProperty("vod_id", "http://127.0.0.1:" + StandInServer.PORT + "/vod/1.mp4");
        post.add("imgs", new com.google.gson.JsonArray());
        post.add("imgs_thumb", new com.google.gson.JsonArray());
        server.data.getAsJsonArray("posts").add(post);
        // A recording is watched without the room's password or price.
        room("10002").addProperty("pwd", "1234");
        room("10002").addProperty("isPayMode", "1");
        logIn("10001", "小明");
        host.startToHome();
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.run(1500);
        // The found tab, then the post by its text, then its video.
        host.click(R.id.foundLL);
        host.run(1500);
        host.tap("昨晚的直播回放");
        host.run(1000);
        host.click(R.id.iv_video);
        VideoRoomActivity video = host.runUntil(VideoRoomActivity.class, 5000);
        SeekBar bar = video.findViewById(R.id.sb_progress);
        // 95000 ms of recording; the label ends with the duration as minutes and seconds, and 95 s
        // is 01:35.
        assertTrue(host.describe(), waitFor(() -> bar.getMax() == 95000 && bar.isEnabled()));
        // The video room still joins room 10002's socket.
        assertTrue(waitFor(() -> socket.members("10002").size() == 1));
        TextView time = video.findViewById(R.id.tv_progress);
        assertTrue(time.getText().toString(), waitFor(() -> time.getText().toString().endsWith("/01:35")));

        // The user drags the bar to its middle: the recording goes on from there.
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        // x is the middle of the track: screen left plus left padding plus half the width between
        // the paddings; y is the middle of the height.
        float x = at[0] + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        float y = at[1] + bar.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        // Subtracting the bar's screen position turns the point back into the bar's own
        // coordinates, since the events go straight to the bar; a down and an up 50 ms apart tap
        // there.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x - at[0], y - at[1], 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x - at[0], y - at[1], 0));
        host.run(500);
        // The middle of 95000 is 47500, which is 00:47. The range 47000 to 50000 and labels from
        // 00:4 or 00:5 leave room for padding rounding and half a second of playback.
        assertTrue(time.getText().toString(), time.getText().toString().startsWith("00:4") || time.getText().toString().startsWith("00:5"));
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() >= 47000 && bar.getProgress() < 50000);
    }

    /** The system web view inside the X5 stand-in of the view of id in parent. */
    private static android.webkit.WebView web(View parent, int id) {
        // Takes the first child of the view with that id and casts it to a WebView.
        return (android.webkit.WebView) ((ViewGroup) parent.findViewById(id)).getChildAt(0);
    }

    /**
     * Job 24: a game of the game tab opens its web game room on the game's page for this user; the
     * page's commands refresh the balance and open the balance screen.
     */
    @Test
    public void gameTabOpensTheWebGameRoomAndItsPageCommands() throws Exception {
        // Room 10004's password is cleared so the game room opens without the password screen that
        // the hot-list test meets.
        room("10004").addProperty("pwd", "");
        logIn("10001", "小明");
        host.startToHome();
        host.start(new Intent(RuntimeEnvironment.getApplication(), Main1Activity.class), -1);
        host.runUntil(Home1Activity.class, 5000);
        host.click(R.id.shopLL);
        host.run(1500);
        RecyclerView games = host.top().findViewById(R.id.rv_games);
        // The first game row's play button is clicked directly; its room is 10004, as the URL
        // below shows.
        games.getChildAt(0).findViewById(R.id.tv_play).performClick();
        WebGameRoomActivity game = host.runUntil(WebGameRoomActivity.class, 5000);
        assertTrue(waitFor(() -> socket.members("10004").size() == 1));
        android.webkit.WebView page = web(game.getWindow().getDecorView(), R.id.wv_game);
        // Polls until the page view has been given any URL.
        assertTrue(waitFor(() -> shadowOf(page).getLastLoadedUrl() != null));
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL carries the game id, the room number, the platform and this user's token and id.
        assertTrue(url, url.contains("/v2/goto_game_page?gameid=1&roomnumber=10004&platform=android&token=seedtoken10001&userid=10001"));
        // Fetched from StandInServer to check that the page names the game and embeds the
        // refresh-balance command with the server's current balance.
        String html = get(url);
        assertTrue(html, html.contains("欢乐斗地主") && html.contains("jscallnative_refresh_balance-" + user("10001").get("balance").getAsString()));

        // Acting as the page, the client must consume the command URL and return true; the 880.0
        // in it becomes 880 in both the saved user info and the room's money label.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://x/jscallnative_refresh_balance-880.0"));
        host.run(300);
        assertEquals("880", App.getApp().getUserInfo().balance);
        assertEquals("880", ((TextView) game.findViewById(R.id.roomgiftRL).findViewById(R.id.tv_money)).getText().toString());
        // The pay command opens MyBalanceActivity above the game room.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://x/jscallnative_pay");
        host.run(500);
        assertTrue(host.describe(), host.top() instanceof com.bratetix.onetwo.module.personal.balance.MyBalanceActivity);
    }

    /**
     * Job 25: a claw machine opens its web room on the machine's page; the page's bridge reaches
     * the room, its links carry the room as referer, its pay links go to the pay app, and its
     * commands open the balance and the user's dolls.
     */
    @Test
    public void clawMachineWebRoomBridgeAndCommands() throws Exception {
        // The claw category opens before login; login only has to be in place when the machine is
        // tapped.
        host.startToHome();
        host.tap("萌宠专区");
        host.run(1000);
        logIn("10001", "小明");
        host.tap("小熊娃娃机");
        ZhuaWaWaWebActivity claw = host.runUntil(ZhuaWaWaWebActivity.class, 3000);
        android.webkit.WebView page = web(claw.getWindow().getDecorView(), R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        String html = get(url);
        // The machine's page shows its name and the user's balance as held on the server.
        assertTrue(html, html.contains("小熊娃娃机") && html.contains("余额 " + user("10001").get("balance").getAsString()));

        // The bridge is registered on the page under the name zwwapp.
        Object bridge = shadowOf(page).getJavascriptInterface("zwwapp");
        assertTrue(String.valueOf(bridge), bridge instanceof com.bratetix.onetwo.module.room.viewer.jsbridge.JsBridge);
        // The private media player field is read by reflection, to check that the bridge's play
        // call created it.
        java.lang.reflect.Field button = ZhuaWaWaWebActivity.class.getDeclaredField("mMediaPlayerBtn");
        button.setAccessible(true);
        // The sandbox's media player plays whatever it is given (the button's sound is an asset).
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
        ((com.bratetix.onetwo.module.room.viewer.jsbridge.JsBridge) bridge).jsCallNativePlayBtn();
        assertNotNull(button.get(claw));

        // A page on the same host, rule.php in place of room.php.
        String next = url.replace("room.php", "rule.php");
        // The client consumes the link and loads it itself, sending the current page's URL as
        // Referer.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, next));
        assertEquals(next, shadowOf(page).getLastLoadedUrl());
        assertEquals(url, shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));
        // A page of another host goes to the browser, not into the view that holds the bridge.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/ad.html"));
        // The WebView's last URL stays unchanged, and the last intent sent outside the app carries
        // the other host's link.
        host.run(300);
        assertEquals(next, shadowOf(page).getLastLoadedUrl());
        assertEquals("http://other.example/ad.html", String.valueOf(host.external.get(host.external.size() - 1).getData()));
        // Here the pay command opens MyBalance2Activity, not the MyBalanceActivity of the game
        // room; back returns to the claw room.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://x/jscallnative_pay");
        host.run(500);
        assertTrue(host.describe(), host.top() instanceof com.bratetix.onetwo.module.personal.balance.MyBalance2Activity);
        host.back();
        host.run(500);
        // A pay link of the page goes to the pay app.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://wap/pay?prepayid=wx1"));
        host.run(300);
        assertEquals("weixin://wap/pay?prepayid=wx1", String.valueOf(host.external.get(host.external.size() - 1).getData()));
        // mydolls.php on the same base path opens MyWaWaActivity and finishes the claw room.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url.substring(0, url.indexOf("room.php")) + "mydolls.php");
        host.run(1000);
        assertTrue(host.describe(), host.top() instanceof com.bratetix.onetwo.module.personal.wawa.MyWaWaActivity);
        assertTrue(claw.isFinishing() || claw.isDestroyed());
    }

    /** Job 30: from the anchor's card a viewer picks tags for the anchor; the anchor's card then shows them. */
    @Test
    public void anchorCardTagsArePickedAndShown() throws Exception {
        logIn("10001", "小明");
        tapRoom("主播小红");
        FullScreenPullActivity pull = host.runUntil(FullScreenPullActivity.class, 5000);
        host.run(1500);
        // The avatar in the anchor bar opens the anchor's card in extraFL.
        View avatar = pull.findViewById(R.id.anchorInfoRL).findViewById(R.id.avatarView);
        host.click(avatar);
        host.run(1000);
        View card = pull.findViewById(R.id.extraFL);
        // Before any tag is picked, the add button shows and the tag row is hidden.
        assertTrue(host.describe(), card.findViewById(R.id.iv_addtag).isShown());
        assertTrue(!card.findViewById(R.id.tagsLL).isShown());
        host.click(card.findViewById(R.id.iv_addtag));
        host.runUntil(AddZhuBoTagActivity.class, 3000);
        host.run(1000);
        // Two tags tapped by their text; the server stores their ids under the viewer's userid,
        // joined by a comma, here 1,3.
        host.tap("唱歌好听");
        host.tap("幽默");
        host.click(R.id.tv_ok);
        assertTrue(waitFor(() -> room("10002").getAsJsonObject("tags").has("10001")));
        assertEquals("1,3", room("10002").getAsJsonObject("tags").get("10001").getAsString());
        // The tag screen closes back to the room before the card is opened again.
        host.runUntil(FullScreenPullActivity.class, 3000);

        host.click(avatar);
        host.run(1000);
        assertTrue(host.describe(), card.findViewById(R.id.tagsLL).isShown());
        assertTrue(has(card.findViewById(R.id.bqview), "唱歌好听") && has(card.findViewById(R.id.bqview), "幽默"));
    }

    /**
     * Jobs 33 and 24: the viewer's "more" dialog turns the video off and on and picks a game, whose
     * page opens in the room for this viewer; the room's floating ad opens its page.
     */
    @Test
    public void moreDialogTogglesVideoPicksAGameAndTheAdOpensItsPage() throws Exception {
        // The server gives the third game no height for its page.
        server.data.getAsJsonArray("games").get(2).getAsJsonObject().addProperty("height", "");
        logIn("10001", "小明");
        tapRoom("主播小红");
        FullScreenPullActivity pull = host.runUntil(FullScreenPullActivity.class, 5000);
        host.run(1500);
        // A label over the video, shown while the video is off.
        TextView above = pull.findViewById(R.id.tv_video_above);
        host.click(R.id.iv_more);
        Dialog more = ShadowDialog.getLatestDialog();
        assertTrue(more instanceof ViewFunctionDialog && more.isShowing());
        // Choosing the video item closes the dialog, turns the video off and shows ROOM_tip_16.
        host.click(more.findViewById(R.id.videoLL));
        assertTrue(!more.isShowing());
        assertTrue(above.isShown());
        assertEquals(pull.getString(R.string.ROOM_tip_16), above.getText().toString());
        // iv_more shows the same dialog instance again, now with the video-off icon; choosing the
        // item a second time turns the video back on.
        host.click(R.id.iv_more);
        assertEquals(R.drawable.function_video_off, shadowOf(((android.widget.ImageView) more.findViewById(R.id.iv_video)).getDrawable()).getCreatedFromResId());
        host.click(more.findViewById(R.id.videoLL));
        assertTrue(!above.isShown());

        host.click(R.id.iv_more);
        // The game item opens a GameListDialog whose rows load asynchronously, hence the wait
        // below.
        host.click(more.findViewById(R.id.gameLL));
        Dialog games = ShadowDialog.getLatestDialog();
        assertTrue(games instanceof GameListDialog && games.isShowing());
        RecyclerView list = games.findViewById(R.id.rv_gamelist);
        assertTrue(waitFor(() -> list.getChildCount() > 0 && has(list, "百人牛牛")));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), "百人牛牛")) {
                host.click(list.getChildAt(i));
                break;
            }
        }
        assertTrue(!games.isShowing());
        android.webkit.WebView page = web(pull.findViewById(R.id.roomwebRL), R.id.wv_game);
        String url = shadowOf(page).getLastLoadedUrl();
        // The query of game 2 carries the token, userid, usernumber, room number and platform in
        // this order.
        assertTrue(url, url.endsWith("/v2/goto_game_page?gameid=2&token=seedtoken10001&userid=10001&usernumber=10001&roomnumber=10002&platform=android"));
        assertTrue(get(url).contains("<h3>百人牛牛</h3>"));
        // That game's page can't be laid out: the room stays open and shows no game.
        host.click(R.id.iv_more);
        host.click(more.findViewById(R.id.gameLL));
        assertTrue(waitFor(() -> has(list, "欢乐捕鱼")));
        for (int i = 0; i < list.getChildCount(); i++) {
            // Among rows showing the name, only one that takes clicks is tapped.
            if (has(list.getChildAt(i), "欢乐捕鱼") && list.getChildAt(i).hasOnClickListeners()) {
                host.click(list.getChildAt(i));
                break;
            }
        }
        assertTrue(!games.isShowing());
        // The game page stays hidden and the room remains the top screen, since that game has no
        // height.
        assertTrue(!page.isShown());
        assertTrue(host.describe(), host.top() == pull);

        ViewGroup ads = pull.findViewById(R.id.floadAdvFL);
        // Exactly one floating ad; tapping it opens WebActivity with the ad's page on
        // StandInServer as the url extra.
        assertEquals(1, ads.getChildCount());
        host.click(ads.getChildAt(0));
        host.run(500);
        assertTrue(host.describe(), host.top() instanceof com.bratetix.onetwo.widget.activity.WebActivity);
        assertEquals("http://127.0.0.1:" + StandInServer.PORT + "/web/room_event", host.top().getIntent().getStringExtra("url"));
    }

    /** Job 30: a room admin sees on a member's card that the member is muted, and unmutes them from it. */
    @Test
    public void cardTellsTheAdminTheMemberIsMuted() throws Exception {
        // Viewer 10001 is made admin and member 10003 muted on the server before the viewer
        // enters.
        room("10002").getAsJsonArray("admins").add("10001");
        room("10002").getAsJsonArray("bans").add("10003");
        logIn("10001", "小明");
        tapRoom("主播小红");
        FullScreenPullActivity pull = host.runUntil(FullScreenPullActivity.class, 5000);
        host.run(1500);
        join("10002", "10003", "路人甲");
        RecyclerView strip = pull.findViewById(R.id.roomUserListRL).findViewById(R.id.rv_users);
        assertTrue(waitFor(() -> strip.getAdapter().getItemCount() == 2));
        // Taps avatars until a card showing the member's id 10003 appears.
        for (int i = 0; i < strip.getChildCount() && host.findText("10003") == null; i++) {
            host.click(strip.getChildAt(i));
            host.run(500);
        }
        host.click(R.id.tv_guanli);
        TextView mute = pull.findViewById(R.id.extraFL).findViewById(R.id.tv_switchchat);
        // For a muted member the mute button reads GuanLi_txt_6; tapping it empties bans.
        assertEquals(pull.getString(R.string.GuanLi_txt_6), mute.getText().toString());
        host.click(mute);
        assertTrue(waitFor(() -> room("10002").getAsJsonArray("bans").size() == 0));
    }

    /** The page at url, as the web view would fetch it. */
    private static String get(String url) throws Exception {
        // Opens the URL through the JDK's own connection and decodes the whole body as UTF-8;
        // readAllBytes needs Java 9 or later.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
