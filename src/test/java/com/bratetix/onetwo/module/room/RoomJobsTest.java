/*
 * Robolectric tests that take a logged-in viewer through a live room while StandInServer holds the
 * data and RoomSocketServer relays room frames. setUp builds fresh servers for every test. Each
 * test saves a UserInfo to log in, reaches the room through MainActivity's hot list, and lets
 * other users enter as Peer clients. A Peer sends an into frame and records every frame it gets.
 * Checks read the app's views through host, the frames peers collected, and server.data, where
 * balances, follows, reports, kicks, bans and room flags live. Frames and app work arrive on other
 * threads, so assertions poll through waitFor instead of reading once.
 */
package com.bratetix.onetwo.module.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.home.HomeActivity;
import com.bratetix.onetwo.module.main.MainActivity;
import com.bratetix.onetwo.module.room.extra.CutoffDialog;
import com.bratetix.onetwo.module.room.extra.ForceCloseDialog;
import com.bratetix.onetwo.module.room.extra.KickOutDialog;
import com.bratetix.onetwo.module.room.extra.PaymodeTipDialog;
import com.bratetix.onetwo.module.room.extra.SocketErrorDialog;
import com.bratetix.onetwo.module.room.viewer.FullScreenPullActivity;
import com.bratetix.onetwo.module.room.viewer.finished.FinishedFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Host;
import standin.RoomSocketServer;
import standin.StandInServer;

/**
 * Jobs 19 to 33: watching a live room, against the server and room socket stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class RoomJobsTest {
    /**
     * Rebuilt in setUp for every test; tests edit its data JSON beforehand and inspect it
     * afterwards.
     */
    private StandInServer server;
    /**
     * Not final: the dropped-socket test replaces it with a new server on the same port, and
     * tearDown stops whichever instance the field then holds.
     */
    private RoomSocketServer socket;
    private final Host host = new Host();
    /**
     * Every Peer opened by join, kept so tearDown can close them all before the socket server
     * stops.
     */
    private final List<Peer> peers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.PORT);
        socket = new RoomSocketServer(RoomSocketServer.PORT, server);
    }

    @After
    public void tearDown() throws Exception {
        // Peers are closed first, so the socket server sees each one leave while it is still
        // running.
        for (Peer p : peers) {
            p.closeBlocking();
        }
        socket.stop();
        // One second of host time for the app to react to the socket going down while
        // StandInServer still answers; the server stops last.
        host.run(1000);
        server.stop();
    }

    /** Another user's app in the room: it joins with "into" and keeps the frames it gets. */
    static class Peer extends WebSocketClient {
        /**
         * Filled from the client's own thread in onMessage and read by the test thread, hence the
         * copy-on-write list; frames stay in arrival order.
         */
        final List<JsonObject> got = new CopyOnWriteArrayList<>();
        /**
         * Built once in the constructor and sent on every open; usernumber and userid carry the
         * same id.
         */
        private final JsonObject into = new JsonObject();

        Peer(String room, String userid, String nickname, String token) throws Exception {
            super(new URI("ws://127.0.0.1:" + RoomSocketServer.PORT + "/"));
            into.addProperty("action2", "into");
            into.addProperty("roomnumber", room);
            into.addProperty("nickname", nickname);
            into.addProperty("token", token);
            into.addProperty("usernumber", userid);
            into.addProperty("userid", userid);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // Sends the prepared into frame as soon as the handshake completes, so a Peer enters
            // the room without any further call.
            send(into.toString());
        }

        @Override
        public void onMessage(String message) {
            // Each frame must parse as a JSON object; one that does not throws here, on the
            // client's thread.
            got.add(new JsonParser().parse(message).getAsJsonObject());
        }

        /**
         * Closing and errors are ignored; tests judge a peer only by the frames in got.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    private Peer join(String room, String userid, String nickname) throws Exception {
        // The token is built the same way as in logIn, so a peer and an app logged in with the
        // same id carry equal tokens.
        Peer p = new Peer(room, userid, nickname, "seedtoken" + userid);
        // Blocks until the connection opens, then half a second of host time lets the app receive
        // the room's frames about the newcomer.
        p.connectBlocking();
        peers.add(p);
        host.run(500);
        return p;
    }

    private static void logIn(String userid, String nickname) {
        // Writes the account straight into App's saved user info, without the login screen; the
        // local balance is always 1000 whatever the server holds, which the refused fly message
        // test relies on.
        UserInfo user = new UserInfo();
        user.userid = userid;
        user.usernumber = userid;
        user.nickname = nickname;
        user.token = "seedtoken" + userid;
        user.balance = "1000";
        App.getApp().saveUserInfo(user);
    }

    /** Taps the cover of the anchor nickname's room in the MainActivity shell's hot list, as a user does. */
    private void tapRoom(String nickname) throws Exception {
        // Every call starts from home and opens a new MainActivity, so a second tapRoom in the
        // same test goes through the hot list again.
        host.startToHome();
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.runUntil(HomeActivity.class, 5000);
        RecyclerView list = host.top().findViewById(R.id.rv_livelist);
        // More than one laid-out row is required before searching; if no row shows the nickname,
        // nothing is tapped.
        assertTrue(host.describe(), waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (has(list.getChildAt(i), nickname)) {
                host.click(list.getChildAt(i).findViewById(R.id.iv_cover));
                break;
            }
        }
    }

    /** Opens the room of the anchor nickname from the hot list. */
    private FullScreenPullActivity enter(String nickname) throws Exception {
        tapRoom(nickname);
        // Waits up to 5 s for the room screen, then 1.5 s more so the room can finish starting
        // before the caller asserts.
        FullScreenPullActivity pull = host.runUntil(FullScreenPullActivity.class, 5000);
        host.run(1500);
        return pull;
    }

    private static boolean has(View view, String text) {
        // Compares the whole text exactly through contentEquals, not a substring; the search goes
        // depth-first through every ViewGroup descendant and stops at the first match.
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

    /** Whether from follows to on the server. */
    private boolean follows(String from, String to) {
        // Linear scan of the follows pairs in server.data; any record with the same from and to
        // counts.
        for (com.google.gson.JsonElement f : server.data.getAsJsonArray("follows")) {
            if (from.equals(f.getAsJsonObject().get("from").getAsString()) && to.equals(f.getAsJsonObject().get("to").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private boolean shows(String part) {
        return host.describe().contains(part);
    }

    /** Lets time pass until done holds (the socket and the app's workers run on their own threads), for at most 5 s. */
    private boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Checks every 250 ms of host time, at most 20 times. The final check after the loop lets
        // a condition that became true on the last step still pass, so false means the full 5 s
        // went by.
        for (int t = 0; t < 5000 && !done.getAsBoolean(); t += 250) {
            host.run(250);
        }
        return done.getAsBoolean();
    }

    /** The frames of action2 that peer got. */
    private static List<JsonObject> got(Peer peer, String action2) {
        // Keeps arrival order, so get(0) in the tests is the first such frame.
        List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonObject f : peer.got) {
            if (action2.equals(f.get("action2").getAsString())) {
                out.add(f);
            }
        }
        return out;
    }

    /**
     * Returns the live object inside server.data, so editing it changes what the server holds;
     * null when no user matches.
     */
    private JsonObject user(String userid) {
        for (com.google.gson.JsonElement u : server.data.getAsJsonArray("users")) {
            if (userid.equals(u.getAsJsonObject().get("userid").getAsString())) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Same live lookup as user, keyed by roomnumber.
     */
    private JsonObject room(String number) {
        for (com.google.gson.JsonElement r : server.data.getAsJsonArray("rooms")) {
            if (number.equals(r.getAsJsonObject().get("roomnumber").getAsString())) {
                return r.getAsJsonObject();
            }
        }
        return null;
    }

    /** Taps the avatars of the room's user strip until the card of nickname shows. */
    private void openCard(FullScreenPullActivity pull, String nickname) throws Exception {
        RecyclerView strip = pull.findViewById(R.id.roomUserListRL).findViewById(R.id.rv_users);
        // The strip must list every socket member of room 10002 before tapping, so the wanted card
        // is among its children; this wait is not asserted, the final assertNotNull decides.
        waitFor(() -> strip.getAdapter().getItemCount() == socket.members("10002").size());
        // Stops as soon as the nickname shows anywhere on screen; each tap may bring up a
        // different member's card, with half a second to load it.
        for (int i = 0; i < strip.getChildCount() && host.findText(nickname) == null; i++) {
            host.click(strip.getChildAt(i));
            host.run(500);
        }
        assertNotNull(host.describe(), host.findText(nickname));
    }

    /** Job 19: the viewer joins, the video plays, others come and go and the counts follow. */
    @Test
    public void viewerJoinsSeesVideoAndMembersComeAndGo() throws Exception {
        logIn("10001", "小明");
        FullScreenPullActivity pull = enter("主播小红");
        View anchorInfo = pull.findViewById(R.id.anchorInfoRL);
        // At first only the logged-in viewer is in room 10002, so the count reads 1.
        assertEquals(1, socket.members("10002").size());
        // The cover over the player becomes invisible once playback has started.
        assertTrue(waitFor(() -> pull.findViewById(R.id.iv_cover).getVisibility() == View.INVISIBLE));
        assertEquals("主播小红", text(anchorInfo, R.id.tv_nick));
        assertEquals("1", text(anchorInfo, R.id.tv_count));

        // A second member raises the count and the strip to 2 and brings a welcome line with the
        // newcomer's nickname.
        Peer other = join("10002", "10003", "路人甲");
        assertTrue(waitFor(() -> "2".equals(text(anchorInfo, R.id.tv_count))));
        assertTrue(host.describe(), waitFor(() -> shows("欢迎 路人甲 进入房间")));
        RecyclerView strip = pull.findViewById(R.id.roomUserListRL).findViewById(R.id.rv_users);
        assertTrue(waitFor(() -> strip.getAdapter().getItemCount() == 2));
        // Closing the peer removes it, so the count and the strip drop back to 1.
        other.closeBlocking();
        assertTrue(waitFor(() -> "1".equals(text(anchorInfo, R.id.tv_count))));
        assertTrue(waitFor(() -> strip.getAdapter().getItemCount() == 1));
    }

    /** Job 19: the room's claw control: grab, then ready again at once, counts down from 60 once a second. */
    @Test
    public void clawCountdownRestartedAtOnceKeepsItsPace() throws Exception {
        logIn("10001", "小明");
        FullScreenPullActivity pull = enter("主播小红");
        View control = pull.findViewById(R.id.wawaControlRL);
        // performClick calls the listeners directly: ready, grab, then ready again, with no time
        // between them.
        control.findViewById(R.id.redayRL).performClick();
        control.findViewById(R.id.iv_zhua).performClick();
        control.findViewById(R.id.redayRL).performClick();
        // Real time passes here rather than host time, because the expected value follows the wall
        // clock; host.run(50) then lets pending updates reach the view. Two whole seconds have
        // gone, so 60 has ticked to 58, unaffected by the restart.
        Thread.sleep(2500);
        host.run(50);
        assertEquals("58\"", text(control, R.id.tv_time));
    }

    /**
     * The banners the room's fly-message layer will show. Under Robolectric a banner's slide runs
     * to its end within one step of the clock: each is caught as it is added.
     */
    static List<View> banners(Activity room) {
        // Only additions are recorded, so a banner that has already slid away and been removed is
        // still in the list.
        List<View> banners = new CopyOnWriteArrayList<>();
        ((ViewGroup) room.findViewById(R.id.roomFlyMsgFL)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                banners.add(child);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return banners;
    }

    /** Job 26: a chat line reaches the others; a fly message is paid at AppConfig's price. */
    @Test
    public void chatReachesTheRoomAndFlyMessageIsPaid() throws Exception {
        logIn("10001", "小明");
        FullScreenPullActivity pull = enter("主播小红");
        Peer other = join("10002", "10003", "路人甲");
        ((EditText) pull.findViewById(R.id.et_content)).setText("大家好");
        host.click(R.id.tv_send);
        assertTrue(waitFor(() -> !got(other, "getMessage").isEmpty()));
        JsonObject line = got(other, "getMessage").get(0);
        // chatuserinfo joins the sender's userid and nickname with dashes, plus a trailing field.
        assertEquals("10001-小明-1", line.get("chatuserinfo").getAsString());
        assertEquals("大家好", line.get("msg").getAsString());
        assertTrue(host.describe(), waitFor(() -> shows("大家好")));

        // Registered before the fly message is sent, since only banners added afterwards are
        // caught.
        List<View> banners = banners(pull);
        // Switches the message type to the fly message before typing; the same send button then
        // pays for it.
        host.click(R.id.tv_msgtype);
        host.click(R.id.tv_danmu);
        ((EditText) pull.findViewById(R.id.et_content)).setText("飞屏来了");
        host.click(R.id.tv_send);
        assertTrue(waitFor(() -> !got(other, "sendGiftResult").isEmpty()));
        // From a starting balance of 1000 on the server, 990 left means a charge of 10.
        assertEquals("990", user("10001").get("balance").getAsString());
        // The broadcast r field starts with SFM and the room number, then the text, with fields
        // split by ,|.
        assertTrue(got(other, "sendGiftResult").get(0).get("r").getAsString().startsWith("SFM10002,|飞屏来了,|"));
        assertTrue(waitFor(() -> banners.stream().anyMatch(b -> has(b, "飞屏来了"))));
    }

    /** Job 26: a fly message the sender can't pay is refused and reaches nobody. */
    @Test
    public void flyMessageWithoutBalanceIsRefused() throws Exception {
        // The server balance is cut to 5 before login while logIn still stores 1000 locally, so
        // only the server can refuse the charge.
        user("10001").addProperty("balance", "5");
        logIn("10001", "小明");
        FullScreenPullActivity pull = enter("主播小红");
        Peer other = join("10002", "10003", "路人甲");
        host.click(R.id.tv_msgtype);
        host.click(R.id.tv_danmu);
        ((EditText) pull.findViewById(R.id.et_content)).setText("飞屏来了");
        host.click(R.id.tv_send);
        // A fixed second instead of waitFor, since the check is that nothing happens.
        host.run(1000);
        assertEquals("5", user("10001").get("balance").getAsString());
        assertTrue(got(other, "sendGiftResult").isEmpty());
        // The refusal shows up as the app's generic failure text.
        assertTrue(host.describe(), waitFor(() -> shows(pull.getString(R.string.BASECONNECT_INFO_FAILURE))));
    }

    /** Job 27: a tap on the video sends a heart that the room sees. */
    @Test
    public void tapSendsAHeart() throws Exception {
        logIn("10001", "小明");
        FullScreenPullActivity pull = enter("主播小红");
        Peer other = join("10002", "10003", "路人甲");
        View touch = pull.findViewById(R.id.touchView);
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point, 80 ms apart, make one tap on the touch layer.
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 100, 200, 0));
        assertTrue(waitFor(() -> !got(other, "kickbackResult").isEmpty()));
        // Fields split by ,|: SKK with the room number, then the sender's userid and nickname,
        // then 1.
        assertEquals("SKK10002,|10001,|小明,|1", got(other, "kickbackResult").get(0).get("r").getAsString());
        assertTrue(host.describe(), waitFor(() -> shows("小明" + pull.getString(R.string.ROOM_tip_23))));
    }

    /** Job 28: following the anchor from the room makes the user a fan. */
    @Test
    public void followTheAnchorFromTheRoom() throws Exception {
        logIn("10001", "小明");
        FullScreenPullActivity pull = enter("主播小红");
        View follow = pull.findViewById(R.id.anchorInfoRL).findViewById(R.id.tv_follow);
        // Visible before following and hidden once the server has recorded the follow.
        assertTrue(follow.isShown());
        host.click(follow);
        assertTrue(waitFor(() -> follows("10001", "10002")));
        assertTrue(!follow.isShown());
    }

    /** Jobs 29 and 30: a member's card from the user strip: follow, report and "@". */
    @Test
    public void userCardFollowsReportsAndMentions() throws Exception {
        logIn("10001", "小明");
        FullScreenPullActivity pull = enter("主播小红");
        join("10002", "10003", "路人甲");
        openCard(pull, "路人甲");
        // This follow button is the card's, inside extraFL, not the anchor bar's button with the
        // same id.
        host.click(pull.findViewById(R.id.extraFL).findViewById(R.id.tv_follow));
        assertTrue(waitFor(() -> follows("10001", "10003")));
        assertNotNull(host.describe(), host.findText(pull.getString(R.string.UserCard_txt_1)));
        // The report lands in the reports array of server.data, with the reported member as to.
        host.click(R.id.tv_jubao);
        assertTrue(waitFor(() -> server.data.getAsJsonArray("reports").size() == 1));
        assertEquals("10003", server.data.getAsJsonArray("reports").get(0).getAsJsonObject().get("to").getAsString());
        // The @ button fills the chat box with @, the nickname and a trailing space.
        host.click(R.id.tv_atta);
        assertEquals("@路人甲 ", ((EditText) pull.findViewById(R.id.et_content)).getText().toString());
    }

    /**
     * Job 29: the cards of the strip's members opened and closed before their details come; the
     * server does not know one member (10009), so his card's late answer is a refusal: it comes
     * after the card has left, and must not crash the app.
     */
    @Test
    public void userCardClosedBeforeItsDetailsComeDoesNotCrash() throws Exception {
        logIn("10001", "小明");
        FullScreenPullActivity pull = enter("主播小红");
        // The server does not know member 10009, so the detail request for that member's card is
        // refused.
        join("10002", "10009", "路人乙");
        RecyclerView strip = pull.findViewById(R.id.roomUserListRL).findViewById(R.id.rv_users);
        assertTrue(waitFor(() -> strip.getAdapter().getItemCount() == socket.members("10002").size()));
        // Expects an empty list from crashesOnceAnswered around the clicks; any entry it returns
        // fails the test.
        assertEquals(new ArrayList<>(), host.crashesOnceAnswered(server, () -> {
            // Each avatar opens its member's card in place of the one before.
            for (int i = 0; i < strip.getChildCount(); i++) {
                host.click(strip.getChildAt(i));
            }
            host.click(pull.findViewById(R.id.extraFL).findViewById(R.id.iv_close));
        }));
    }

    /** Job 31: made admin by the anchor, a viewer mutes and kicks a member, sees and undoes it in the lists. */
    @Test
    public void adminMutesKicksAndUnkicks() throws Exception {
        logIn("10001", "小明");
        FullScreenPullActivity pull = enter("主播小红");
        // The anchor takes part as a Peer with its own id, so the setadmin and later frames come
        // from it.
        Peer anchor = join("10002", "10002", "主播小红");
        Peer other = join("10002", "10003", "路人甲");
        JsonObject setadmin = new JsonObject();
        setadmin.addProperty("action2", "setadmin");
        setadmin.addProperty("action", "setadmin");
        // currentOptUid names the viewer who is made admin.
        setadmin.addProperty("currentOptUid", "10001");
        anchor.send(setadmin.toString());
        // A second so the admin rights reach the app before the card's management menu is opened.
        host.run(1000);

        openCard(pull, "路人甲");
        // tv_guanli opens the management menu; it is tapped again before every action below.
        host.click(R.id.tv_guanli);
        host.click(R.id.tv_switchchat);
        assertTrue(waitFor(() -> got(other, "switchChat").size() == 1));
        JsonObject chat = new JsonObject();
        chat.addProperty("action2", "sendMessage");
        chat.addProperty("to", "ALL");
        chat.addProperty("msg", "我被禁言了吗");
        other.send(chat.toString());
        host.run(500);
        // Half a second on, the muted member's chat must not have appeared in the viewer's room.
        assertTrue(!shows("我被禁言了吗"));

        host.click(R.id.tv_guanli);
        host.click(R.id.tv_kick);
        assertTrue(waitFor(() -> !got(other, "kickOut").isEmpty()));
        assertEquals("kick", got(other, "kickOut").get(0).get("code").getAsString());
        // The viewer, the anchor and the member made 3; with the member kicked the count reads 2.
        assertTrue(waitFor(() -> "2".equals(text(pull.findViewById(R.id.anchorInfoRL), R.id.tv_count))));

        host.click(R.id.tv_guanli);
        host.click(R.id.tv_blocklist);
        // The rows of the list are counted through rv_users inside extraFL, and two are expected.
        assertTrue(waitFor(() -> ((ViewGroup) pull.findViewById(R.id.extraFL).findViewById(R.id.rv_users)).getChildCount() == 2));
        ViewGroup rows = pull.findViewById(R.id.extraFL).findViewById(R.id.rv_users);
        assertEquals(host.describe(), 2, rows.getChildCount());
        // Undoing the second row's status lifts only the kick: kicks empties while the mute in
        // bans stays.
        host.click(rows.getChildAt(1).findViewById(R.id.tv_status));
        assertTrue(waitFor(() -> room("10002").getAsJsonArray("kicks").size() == 0));
        assertEquals(1, room("10002").getAsJsonArray("bans").size());
    }

    /** Job 20: a password room asks for its password; a wrong one is refused, the right one lets the viewer in. */
    @Test
    public void passwordRoomLetsInOnlyWithItsPassword() throws Exception {
        logIn("10001", "小明");
        // Room 10004 has a password, so tapping it brings a password screen instead of the room.
        tapRoom("主播阿强");
        PasswordEntryActivity entry = host.runUntil(PasswordEntryActivity.class, 5000);
        // Four taps of 1 give a wrong code and the ROOM_tip_8 toast; four taps of 8 after that let
        // the viewer into room 10004.
        for (int i = 0; i < 4; i++) {
            host.click(R.id.tv_1);
        }
        host.click(R.id.tv_ok);
        assertEquals(entry.getString(R.string.ROOM_tip_8), ShadowToast.getTextOfLatestToast());
        host.click(R.id.backRL);
        for (int i = 0; i < 4; i++) {
            host.click(R.id.tv_8);
        }
        host.click(R.id.tv_ok);
        FullScreenPullActivity pull = host.runUntil(FullScreenPullActivity.class, 5000);
        assertEquals("10004", pull.getIntent().getStringExtra("roomnumber"));
        assertTrue(waitFor(() -> socket.members("10004").size() == 1));
    }

    /** Job 32: a viewer put out by a room admin sees why, leaves, and can't come back. */
    @Test
    public void kickedViewerLeavesAndIsRefusedAfterwards() throws Exception {
        logIn("10001", "小明");
        FullScreenPullActivity pull = enter("主播小红");
        Peer anchor = join("10002", "10002", "主播小红");
        JsonObject kick = new JsonObject();
        kick.addProperty("action2", "kickOut");
        kick.addProperty("userid", "10001");
        anchor.send(kick.toString());
        // The anchor's kickOut frame names the viewer by userid, and the app answers with a
        // KickOutDialog.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof KickOutDialog && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        host.run(1000);
        // Confirming closes the room screen and leaves the anchor as the only member.
        assertTrue(pull.isDestroyed());
        assertTrue(socket.members("10002").size() == 1);

        // Coming back through WatchLiveActivity directly, not through the hot list, must end in
        // the ROOM_tip_5 toast with no room screen.
        Intent again = new Intent(RuntimeEnvironment.getApplication(), WatchLiveActivity.class);
        again.putExtra("roomnumber", "10002");
        host.start(again, -1);
        host.run(2000);
        assertEquals(pull.getString(R.string.ROOM_tip_5), ShadowToast.getTextOfLatestToast());
        assertTrue(!(host.top() instanceof FullScreenPullActivity));
    }

    /** Job 32: the account joining from another device cuts the viewer off; a dropped socket offers to reconnect; the room closed by a super admin ends the visit. */
    @Test
    public void droppedSocketReconnectsAndClosedRoomShowsItsDialog() throws Exception {
        logIn("10001", "小明");
        enter("主播小红");
        // A peer with the viewer's own userid joining the same room cuts the app off with a
        // CutoffDialog.
        join("10002", "10001", "小明");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof CutoffDialog && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(has(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您的账号已在其他设备登录，直播间已关闭"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        // After cancelling, the viewer enters again through the hot list before the socket is
        // dropped.
        enter("主播小红");
        socket.stop();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof SocketErrorDialog && ShadowDialog.getLatestDialog().isShowing()));
        // A new server on the same port takes the stopped one's place before confirming, so the
        // reconnect has somewhere to go; reassigning the field makes tearDown stop this one.
        socket = new RoomSocketServer(RoomSocketServer.PORT, server);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(waitFor(() -> socket.members("10002").size() == 1));

        // User 10000 sending END as a message closes the room: the app shows a ForceCloseDialog
        // and the server marks the room as not showing.
        Peer root = join("10002", "10000", "超管");
        JsonObject end = new JsonObject();
        end.addProperty("action2", "sendMessage");
        end.addProperty("msg", "END");
        root.send(end.toString());
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof ForceCloseDialog && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(has(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "直播已被管理员切断"));
        assertEquals("0", room("10002").get("isshowing").getAsString());
    }

    /** Job 33: the anchor leaving ends the show: the viewer's finish screen comes up. */
    @Test
    public void anchorLeavingShowsTheFinishScreen() throws Exception {
        logIn("10001", "小明");
        FullScreenPullActivity pull = enter("主播小红");
        Peer anchor = join("10002", "10002", "主播小红");
        // Closing the anchor's peer is the only action; the finish screen must then become visible
        // in the room.
        anchor.closeBlocking();
        assertTrue(waitFor(() -> pull.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FinishedFragment && f.isVisible())));
    }

    /** Job 21: a pay-per-time room tells its price before entry and charges it; a viewer short of it is put out. */
    @Test
    public void payModeRoomTellsItsPriceAndChargesOnEntry() throws Exception {
        // Set on the server before the hot list loads, so tapping the room shows the pay tip
        // dialog first.
        room("10002").addProperty("isPayMode", "1");
        logIn("10001", "小明");
        tapRoom("主播小红");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof PaymodeTipDialog && ShadowDialog.getLatestDialog().isShowing()));
        TextView tip = ShadowDialog.getLatestDialog().findViewById(R.id.tv_tip);
        // The tip must name the price 10, the same amount later taken: 1000 becomes 990.
        assertTrue(tip.getText().toString(), tip.getText().toString().contains("10"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        host.runUntil(FullScreenPullActivity.class, 5000);
        assertTrue(waitFor(() -> socket.members("10002").size() == 1));
        assertEquals("990", user("10001").get("balance").getAsString());

        // The second member is put out with code sfm_user_no_money, and the member count stays at
        // the viewer's 1.
        Peer poor = join("10002", "10003", "路人甲");
        assertTrue(waitFor(() -> !got(poor, "kickOut").isEmpty()));
        assertEquals("sfm_user_no_money", got(poor, "kickOut").get(0).get("code").getAsString());
        assertEquals(1, socket.members("10002").size());
    }
}
