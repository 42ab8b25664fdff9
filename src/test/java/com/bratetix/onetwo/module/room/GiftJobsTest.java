/*
 * Robolectric tests that drive the app through gifts, red packets, nobles, guards, contribution
 * lists, paid play offers and sharing, against a local data server and a room socket server built
 * fresh in each setUp. Helpers read and edit the server's data JSON, log the seed user in, open a
 * room or go live, join other users over the socket as peers, and poll with waitFor while the
 * clock runs. Each test seeds data first, then acts through the screen or a peer's frames, and
 * checks both the server's data and what the app shows. tearDown closes every peer before it stops
 * the two servers.
 */
package com.bratetix.onetwo.module.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.main.MainActivity;
import com.bratetix.onetwo.module.room.anchor.AgoraStreamerHolder;
import com.bratetix.onetwo.module.room.anchor.FullScreenPushActivity;
import com.bratetix.onetwo.module.room.extra.GiftDialog;
import com.bratetix.onetwo.module.room.extra.KickOutDialog;
import com.bratetix.onetwo.module.room.extra.WanRefuseDialog;
import com.bratetix.onetwo.module.room.guibin.KaiGuiZuActivity;
import com.bratetix.onetwo.module.room.pwdshare.RoomPwdShareActivity;
import com.bratetix.onetwo.module.room.shouhu.kaitong.KaiShouHu2Activity;
import com.bratetix.onetwo.module.room.viewer.FullScreenPullActivity;
import com.bratetix.onetwo.module.room.viewer.WanApplyDialog;
import com.bratetix.onetwo.widget.activity.ShareActivity;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.pay.PayTypeDialog;
import com.google.gson.JsonArray;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.GiftRoutes;
import standin.Host;
import standin.RoomSocketServer;
import standin.StandInServer;

/**
 * Jobs 34 to 42: gifts and room extras, in a room entered from the app, against the server and
 * room-socket stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GiftJobsTest {
    /**
     * Built anew in setUp for each test; tests seed its data JSON before entering a room and read
     * it back afterwards to check balances, points and logs.
     */
    private StandInServer server;
    /**
     * Built on server, so room frames and the data they change come from the same store; both the
     * app and the peers connect to it.
     */
    private RoomSocketServer socket;
    private final Host host = new Host();
    /**
     * Every peer joined during a test, kept so tearDown can close each one.
     */
    private final List<RoomJobsTest.Peer> peers = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Both servers listen on fixed ports, so each test must stop them in tearDown before the
        // next setUp binds the same ports again.
        server = new StandInServer(StandInServer.PORT);
        socket = new RoomSocketServer(RoomSocketServer.PORT, server);
    }

    @After
    public void tearDown() throws Exception {
        // Peers are closed first, while the socket server still runs; closeBlocking waits for each
        // close to finish.
        for (RoomJobsTest.Peer p : peers) {
            p.closeBlocking();
        }
        // The socket server stops before the data server it was built on.
        socket.stop();
        server.stop();
    }

    /**
     * Linear search by userid string; an unknown id throws AssertionError at once. The object
     * returned is the live entry, so addProperty on it changes what the server serves.
     */
    private JsonObject user(String userid) {
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            if (userid.equals(e.getAsJsonObject().get("userid").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no user " + userid);
    }

    /**
     * Same search over rooms by roomnumber, also returning the live entry that tests edit before
     * entering.
     */
    private JsonObject room(String number) {
        for (JsonElement r : server.data.getAsJsonArray("rooms")) {
            if (number.equals(r.getAsJsonObject().get("roomnumber").getAsString())) {
                return r.getAsJsonObject();
            }
        }
        throw new AssertionError("no room " + number);
    }

    /**
     * Balances are kept as strings and compared as strings: a seed of 1000 less five lollipops at
     * 5 each reads "975".
     */
    private String balance(String userid) {
        return user(userid).get("balance").getAsString();
    }

    private String point(String userid) {
        return user(userid).get("point").getAsString();
    }

    /**
     * Newest entry of a data list; on an empty list the index is -1 and Gson's get throws.
     */
    private JsonObject last(String list) {
        JsonArray a = server.data.getAsJsonArray(list);
        return a.get(a.size() - 1).getAsJsonObject();
    }

    /** Saves the seed user as a login does. */
    private void logIn() throws Exception {
        host.startToHome();
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.usernumber = "10001";
        user.nickname = "小明";
        user.token = "seedtoken10001";
        // Copies the server's current balance into the app's saved user, so a test that sets a
        // balance before enter (3 in giftBeyondTheBalanceIsRefused) starts with both sides
        // agreeing.
        user.balance = balance("10001");
        App.getApp().saveUserInfo(user);
    }

    /** Signs the seed user in and opens room as a user does from a notice of it going live. */
    private FullScreenPullActivity enter(String room) throws Exception {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchLiveActivity.class);
        // The room number travels as a JSON string in extraMap; WatchLiveActivity then moves on to
        // FullScreenPullActivity.
        intent.putExtra("extraMap", "{\"roomnumber\":\"" + room + "\"}");
        host.start(intent, -1);
        // Waits up to 5 s for the pull screen, then 1.5 s more so the room's first loads finish
        // before tests click.
        FullScreenPullActivity pull = host.runUntil(FullScreenPullActivity.class, 5000);
        host.run(1500);
        return pull;
    }

    /** Another user's app in room. */
    private RoomJobsTest.Peer join(String room, String userid, String nickname) throws Exception {
        // The token follows the seed format, giving seedtoken10003 for user 10003.
        RoomJobsTest.Peer p = new RoomJobsTest.Peer(room, userid, nickname, "seedtoken" + userid);
        p.connectBlocking();
        peers.add(p);
        // Runs the clock for 500 ms so the app handles the join before the test goes on.
        host.run(500);
        return p;
    }

    private static List<JsonObject> got(RoomJobsTest.Peer peer, String action2) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : peer.got) {
            // A frame matches when its action2, or its action if present, equals the name; packet
            // frames are looked up as "HBF" and grab answers as "HBQ".
            if (action2.equals(f.get("action2").getAsString()) || (f.has("action") && action2.equals(f.get("action").getAsString()))) {
                out.add(f);
            }
        }
        return out;
    }

    private static void send(RoomJobsTest.Peer peer, String action2, String... kv) {
        JsonObject f = new JsonObject();
        f.addProperty("action2", action2);
        // kv holds alternating keys and values, all added as strings; an odd length makes kv[i +
        // 1] throw.
        for (int i = 0; i < kv.length; i += 2) {
            f.addProperty(kv[i], kv[i + 1]);
        }
        peer.send(f.toString());
    }

    /** Lets time pass until done holds, for at most 5 s. */
    private boolean waitFor(BooleanSupplier done) throws Exception {
        // At most 20 steps of 250 ms; the condition is checked once more after the loop, so one
        // that turns true on the last step still passes.
        for (int t = 0; t < 5000 && !done.getAsBoolean(); t += 250) {
            host.run(250);
        }
        return done.getAsBoolean();
    }

    private boolean shows(String part) {
        // Substring match over the host's description of the current screen.
        return host.describe().contains(part);
    }

    private static <T extends Dialog> T dialog(Class<T> type) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Asserts that the most recent dialog has the given type and is showing; the failure
        // message is that dialog's string form, "null" when none was shown.
        assertTrue(String.valueOf(d), type.isInstance(d) && d.isShowing());
        return type.cast(d);
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** Opens the gift panel and sends the gift named name once. */
    private void sendGift(String name) throws Exception {
        host.click(R.id.iv_gift);
        // Keeps the panel's default count; viewerSendsAGiftPaidFromTheBalance picks 5 through
        // countLL instead.
        host.tap(name);
        host.click(R.id.tv_sendgift);
    }

    /** Opens the gift panel and taps its red-packet cell (which shows only its picture). */
    private void openRedPackForm(FullScreenPullActivity pull) throws Exception {
        host.click(R.id.iv_gift);
        RecyclerView gifts = pull.findViewById(R.id.roomgiftRL).findViewById(R.id.rv_gifts);
        for (int i = 0; i < gifts.getChildCount(); i++) {
            View cell = gifts.getChildAt(i);
            // Adapter view type 0 marks the red-packet cell. Only laid-out children are scanned,
            // so the cell must be on screen when the panel opens.
            if (gifts.getAdapter().getItemViewType(gifts.getChildAdapterPosition(cell)) == 0) {
                host.click(cell);
                return;
            }
        }
        // No such cell: fails with the screen description.
        throw new AssertionError(host.describe());
    }

    private static boolean has(View view, String text) {
        // Depth-first search, matching any TextView (EditText included) whose text contains the
        // string.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        // The ViewGroup check sits in the loop condition, so a view with no children ends the
        // search there.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (has(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Job 34: the gift panel sends five lollipops; the balance pays, the anchor earns, both shown. */
    @Test
    public void viewerSendsAGiftPaidFromTheBalance() throws Exception {
        enter("10002");
        host.click(R.id.iv_gift);
        // 棒棒糖 costs 5 each, so five of them cost 25.
        host.tap("棒棒糖");
        host.click(R.id.countLL);
        host.click(R.id.tv_count_5);
        host.click(R.id.tv_sendgift);
        host.run(1500);
        // 1000 − 25 = 975 on the server and in the app's saved user; the anchor's point goes 2000
        // + 25 = 2025.
        assertEquals("975", balance("10001"));
        assertEquals("975", App.getApp().getUserInfo().balance);
        assertEquals("2025", point("10002"));
        JsonObject last = last("giftlog");
        assertEquals("10001", last.get("consumer_id").getAsString());
        // The log entry's item_all_balance holds the total for all five, not the unit price.
        assertEquals("25", last.get("item_all_balance").getAsString());
    }

    /** Job 34: a gift the balance can't pay is refused: nothing is taken, given or logged. */
    @Test
    public void giftBeyondTheBalanceIsRefused() throws Exception {
        // Set before enter so logIn copies 3 into the app; one lollipop at 5 is more than that.
        user("10001").addProperty("balance", "3");
        // Log size taken beforehand, so the last check proves no entry was added.
        int logged = server.data.getAsJsonArray("giftlog").size();
        enter("10002");
        sendGift("棒棒糖");
        host.run(1500);
        assertEquals("3", balance("10001"));
        // The anchor keeps the seed point of 2000.
        assertEquals("2000", point("10002"));
        assertEquals(logged, server.data.getAsJsonArray("giftlog").size());
    }

    /** The scenes the luxury-gift view is playing. */
    private static int scenes(FullScreenPullActivity pull) throws Exception {
        ViewGroup lux = pull.findViewById(R.id.luxGiftView);
        // Reads FlashGLView's private scenes list on luxGiftView's first child: size 0 means
        // nothing plays, 1 means one animation runs.
        java.lang.reflect.Field f = lib.flashsupport.FlashGLView.class.getDeclaredField("scenes");
        f.setAccessible(true);
        return ((List<?>) f.get(lux.getChildAt(0))).size();
    }

    /** Job 34: a gift whose giftflash names a plist brings its files from the server and plays to its end; a plain one doesn't. */
    @Test
    public void luxuryGiftFetchesItsFilesAndPlaysItsAnimation() throws Exception {
        FullScreenPullActivity pull = enter("10002");
        // A plain gift first: balance 995, and still no scene after 1 s.
        sendGift("棒棒糖");
        assertTrue(waitFor(() -> "995".equals(balance("10001"))));
        host.run(1000);
        assertEquals(0, scenes(pull));

        host.click(R.id.iv_gift);
        // 火箭 under the 豪华 tab costs 100: 995 → 895.
        host.tap("豪华");
        host.tap("火箭");
        host.click(R.id.tv_sendgift);
        assertTrue(waitFor(() -> "895".equals(balance("10001"))));
        // Its files land under GIFT_DIR/11 and ROOM_DIR/11; the scene starts only once both are
        // there.
        assertTrue(host.describe(), waitFor(() -> new File(StoragePaths.GIFT_DIR + "11/config.ini").exists()));
        assertTrue(waitFor(() -> new File(StoragePaths.ROOM_DIR + "11/11.plist").exists()));
        assertTrue(waitFor(() -> {
            try {
                return scenes(pull) == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
        // The screen draws the playing frames, as the display does, until the animation ends.
        View lux = pull.findViewById(R.id.luxGiftView);
        Canvas screen = new Canvas(Bitmap.createBitmap(lux.getWidth(), lux.getHeight(), Bitmap.Config.ARGB_8888));
        // Up to 10 s in 100 ms steps, stopping as soon as the scene list empties.
        for (int t = 0; t < 10000 && scenes(pull) == 1; t += 100) {
            lux.draw(screen);
            host.run(100);
        }
        // Zero here means the animation reached its end and was removed, not that it never
        // started.
        assertEquals(0, scenes(pull));
    }

    /** Job 35: a money gift goes through the pay type: an unpaid order for it, nothing sent or taken. */
    @Test
    public void moneyGiftMakesAnUnpaidOrder() throws Exception {
        int logged = server.data.getAsJsonArray("giftlog").size();
        enter("10002");
        // 爱心 is a money gift: sending it opens PayTypeDialog instead of charging the balance.
        sendGift("爱心");
        host.click(dialog(PayTypeDialog.class).findViewById(R.id.aliRL));
        host.run(1000);
        // The ali row makes order pay_type gift_21, amount 6, platform zfb, status 0 (unpaid).
        JsonObject order = last("charges");
        assertEquals("gift_21", order.get("pay_type").getAsString());
        assertEquals("6", order.get("amount").getAsString());
        assertEquals("zfb", order.get("pay_platform").getAsString());
        assertEquals(0, order.get("status").getAsInt());
        // Choosing a pay type leaves the room screen on top.
        assertTrue(host.describe(), host.top() instanceof FullScreenPullActivity);

        // A second try through the wx row adds another unpaid order; balance 1000, point 2000 and
        // the gift log stay unchanged.
        host.click(R.id.tv_sendgift);
        host.click(dialog(PayTypeDialog.class).findViewById(R.id.wxRL));
        host.run(1000);
        assertEquals("wx", last("charges").get("pay_platform").getAsString());
        assertEquals("gift_21", last("charges").get("pay_type").getAsString());
        assertEquals(0, last("charges").get("status").getAsInt());
        assertEquals("1000", balance("10001"));
        assertEquals("2000", point("10002"));
        assertEquals(logged, server.data.getAsJsonArray("giftlog").size());
    }

    /** Job 36: after a game win the winner is offered a tip gift; sending it pays the anchor. */
    @Test
    public void gameWinOffersATipGift() throws Exception {
        enter("10002");
        // The server side announces a game win in room 10002 for winner 10001, which makes the app
        // offer the tip gift.
        GiftRoutes.gameWin(socket, server, "10002", "10001", 12);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof GiftDialog && ShadowDialog.getLatestDialog().isShowing()));
        GiftDialog tip = dialog(GiftDialog.class);
        // The tip's price reads from 5: paying it takes 1000 → 995 and gives the anchor 2005,
        // logged with item_id 2.
        assertTrue(((TextView) tip.findViewById(R.id.tv_price)).getText().toString().startsWith("5"));
        host.click(tip.findViewById(R.id.iv_ok));
        assertTrue(waitFor(() -> "995".equals(balance("10001"))));
        assertEquals("2005", point("10002"));
        assertEquals("2", last("giftlog").get("item_id").getAsString());
    }

    /** Job 37: a red packet to the room: paid by the sender, shown to the room, grabbed into balances. */
    @Test
    public void redPacketToTheRoomIsShownAndGrabbed() throws Exception {
        FullScreenPullActivity pull = enter("10002");
        // A second viewer in the same room, so the packet's HBF frame can be seen from outside the
        // app.
        RoomJobsTest.Peer other = join("10002", "10003", "路人甲");
        int before = Integer.parseInt(balance("10003"));
        openRedPackForm(pull);
        View form = pull.findViewById(R.id.extraFL);
        type(form, R.id.et_count, "2");
        type(form, R.id.et_total, "20");
        type(form, R.id.et_msg, "恭喜发财");
        host.click(form.findViewById(R.id.tv_confirm));
        // Two packets worth 20 in all: 1000 → 980.
        assertTrue(waitFor(() -> "980".equals(balance("10001"))));
        assertTrue(waitFor(() -> got(other, "HBF").size() == 1));
        // Room packets appear in redpackFL, each as one child.
        ViewGroup packs = pull.findViewById(R.id.redpackFL);
        assertTrue(host.describe(), waitFor(() -> packs.getChildCount() == 1));
        assertTrue(shows("恭喜发财"));

        host.click(packs.getChildAt(0).findViewById(R.id.tv_open));
        assertTrue(waitFor(() -> Integer.parseInt(balance("10001")) > 980));
        // mine is the share the app grabbed, read from the server's balance.
        int mine = Integer.parseInt(balance("10001")) - 980;
        assertTrue(waitFor(() -> String.valueOf(980 + mine).equals(App.getApp().getUserInfo().balance)));
        String data = got(other, "HBF").get(0).get("data").getAsString();
        // HBF data holds a prefix, then ",|", then JSON; the uuid is parsed from the JSON after
        // that separator.
        String uuid = new com.google.gson.JsonParser().parse(data.substring(data.indexOf(",|") + 2)).getAsJsonObject().get("uuid").getAsString();
        // The other viewer grabs over the socket with action qiang and the uuid in par1.
        send(other, "hongbao", "action", "qiang", "par1", uuid);
        assertTrue(waitFor(() -> got(other, "HBQ").size() == 1));
        // The two shares add up to 20, so the other gets 20 − mine: if mine is 7, they gain 13.
        assertEquals(before + 20 - mine, Integer.parseInt(balance("10003")));
    }

    /** Job 37: a packet to all rooms costs a fee, counts down before it opens; grabbing twice, or an empty one, gives nothing; short balances are refused. */
    @Test
    public void redPacketRules() throws Exception {
        // The packet's banner slides for its stay time, which Robolectric's clock passes at once: keep it shorter than the countdown.
        server.data.getAsJsonObject("config").getAsJsonObject("flymsg_style").addProperty("staytime", "500");
        FullScreenPullActivity pull = enter("10002");
        // The peer sits in room 10004, not the anchor's, and still gets HBF because this packet
        // goes to all rooms.
        RoomJobsTest.Peer elsewhere = join("10004", "10003", "路人甲");
        openRedPackForm(pull);
        View form = pull.findViewById(R.id.extraFL);
        type(form, R.id.et_count, "1");
        type(form, R.id.et_total, "10");
        // serviceLL switches the form to the all-rooms packet.
        host.click(form.findViewById(R.id.serviceLL));
        host.click(form.findViewById(R.id.tv_confirm));
        // 1000 → 890: 10 in the packet plus a fee of 100.
        assertTrue(waitFor(() -> "890".equals(balance("10001"))));
        assertTrue(waitFor(() -> got(elsewhere, "HBF").size() == 1));
        // All-rooms packets show in serviceredpackFL, not redpackFL.
        ViewGroup packs = pull.findViewById(R.id.serviceredpackFL);
        assertTrue(host.describe(), waitFor(() -> packs.getChildCount() == 1));
        View open = packs.getChildAt(0).findViewById(R.id.tv_open);
        // Disabled while its countdown runs; waitFor lets the clock pass until it turns enabled.
        assertFalse(open.isEnabled());
        assertTrue(waitFor(open::isEnabled));
        host.click(open);
        // One packet holding all 10, so the grab gives 890 → 900.
        assertTrue(waitFor(() -> "900".equals(balance("10001"))));

        String data = got(elsewhere, "HBF").get(0).get("data").getAsString();
        String uuid = new com.google.gson.JsonParser().parse(data.substring(data.indexOf(",|") + 2)).getAsJsonObject().get("uuid").getAsString();
        String theirs = balance("10003");
        send(elsewhere, "hongbao", "action", "qiang", "par1", uuid);
        assertTrue(waitFor(() -> got(elsewhere, "HBQ").size() == 1));
        // The second field of the HBQ data is "0": the emptied packet gives nothing, and their
        // balance stays as it was.
        assertEquals("0", got(elsewhere, "HBQ").get(0).get("data").getAsString().split(",\\|")[1]);
        assertEquals(theirs, balance("10003"));

        user("10001").addProperty("balance", "15");
        // Reuses the same extraFL form view found earlier.
        openRedPackForm(pull);
        type(form, R.id.et_count, "1");
        type(form, R.id.et_total, "20");
        host.click(form.findViewById(R.id.tv_confirm));
        host.run(1000);
        // 20 is more than 15: nothing is taken and 余额不足 shows.
        assertEquals("15", balance("10001"));
        assertTrue(host.describe(), waitFor(() -> shows("余额不足")));
    }

    /** Job 38: the room's nobles are listed; opening one leads to the web pay page, which answers unpaid. */
    @Test
    public void noblesListedAndOpeningOneAnswersUnpaid() throws Exception {
        // guizhu on 10003 makes them count as a noble once they join.
        user("10003").addProperty("guizhu", "2");
        FullScreenPullActivity pull = enter("10002");
        join("10002", "10003", "路人甲");
        TextView nobles = pull.findViewById(R.id.roomUserListRL).findViewById(R.id.guibinLL).findViewById(R.id.tv_count);
        // The noble count in guibinLL's tv_count reaches 1 after the join.
        assertTrue(waitFor(() -> "1".equals(nobles.getText().toString())));
        host.click(pull.findViewById(R.id.roomUserListRL).findViewById(R.id.guibinLL));
        assertTrue(host.describe(), waitFor(() -> shows("路人甲")));
        // tv_kaitong in the noble list opens KaiGuiZuActivity for this room.
        host.click(pull.findViewById(R.id.extraFL).findViewById(R.id.tv_kaitong));
        KaiGuiZuActivity open = host.runUntil(KaiGuiZuActivity.class, 3000);
        assertEquals("10002", open.getIntent().getStringExtra("roomnumber"));
        host.run(1000);
        host.click(R.id.tv_kaitong);
        // The wx row opens WebActivity on a pay URL served by the local server.
        host.click(dialog(PayTypeDialog.class).findViewById(R.id.wxRL));
        assertTrue(host.describe(), host.top() instanceof WebActivity);
        String url = host.top().getIntent().getStringExtra("url");
        String page;
        // The page is fetched over HTTP directly rather than rendered, and must contain 未支付.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("未支付"));
        // An unpaid order of 100, and the buyer gains no guizhu.
        assertEquals("100", last("charges").get("amount").getAsString());
        assertEquals(0, last("charges").get("status").getAsInt());
        assertFalse(user("10001").has("guizhu"));
    }

    /** Job 38: a room for nobles only puts a viewer without one out, offering nobility for that room. */
    @Test
    public void nobleOnlyRoomOffersNobilityForItself() throws Exception {
        // Room marked nobles-only before entering; 10001 has no guizhu.
        room("10002").addProperty("guizu_only", "1");
        enter("10002");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof KickOutDialog && ShadowDialog.getLatestDialog().isShowing()));
        // The server has taken the viewer out of the room's socket members.
        assertTrue(socket.members("10002").isEmpty());
        // Confirming the KickOutDialog opens KaiGuiZuActivity for the same room.
        host.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        KaiGuiZuActivity open = host.runUntil(KaiGuiZuActivity.class, 3000);
        assertEquals("10002", open.getIntent().getStringExtra("roomnumber"));
    }

    /** Job 39: a guard bought from the balance: the anchor earns, the buyer joins the room's guard list. */
    @Test
    public void guardBoughtFromTheBalanceJoinsTheList() throws Exception {
        FullScreenPullActivity pull = enter("10002");
        host.click(R.id.iv_shouhu);
        host.run(1000);
        host.click(pull.findViewById(R.id.extraFL).findViewById(R.id.tv_kaitong));
        KaiShouHu2Activity buy = host.runUntil(KaiShouHu2Activity.class, 3000);
        // Buying waits until the 守护一个月 option has loaded.
        assertTrue(host.describe(), waitFor(() -> shows("守护一个月")));
        host.click(R.id.tv_kaitong);
        // The guard costs 300: 1000 → 700, and the anchor gets 2000 → 2300.
        assertTrue(waitFor(() -> "700".equals(balance("10001"))));
        assertEquals("2300", point("10002"));
        assertTrue(room("10002").getAsJsonArray("guards").toString().contains("10001"));
        assertTrue(waitFor(() -> "开通成功".equals(ShadowToast.getTextOfLatestToast())));
        // Back in the room, the reopened guard list shows the buyer's nickname and 剩余30天.
        host.click(R.id.iv_back);
        host.run(500);
        host.click(R.id.iv_shouhu);
        assertTrue(host.describe(), waitFor(() -> shows("小明")));
        assertTrue(host.describe(), waitFor(() -> shows("剩余30天")));
    }

    /** Job 39: a guard beyond the balance is refused; nothing is taken or given. */
    @Test
    public void guardBeyondTheBalanceIsRefused() throws Exception {
        // 100 is less than the guard's 300.
        user("10001").addProperty("balance", "100");
        FullScreenPullActivity pull = enter("10002");
        host.click(R.id.iv_shouhu);
        host.run(1000);
        host.click(pull.findViewById(R.id.extraFL).findViewById(R.id.tv_kaitong));
        host.runUntil(KaiShouHu2Activity.class, 3000);
        assertTrue(waitFor(() -> shows("守护一个月")));
        host.click(R.id.tv_kaitong);
        assertTrue(waitFor(() -> "余额不足".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("100", balance("10001"));
        assertEquals("2000", point("10002"));
        // Passes whether the guards array is absent or simply lacks 10001.
        assertFalse(room("10002").has("guards") && room("10002").getAsJsonArray("guards").toString().contains("10001"));
    }

    private void logGift(String from, String to, int amount, String when) {
        JsonObject g = new JsonObject();
        // Appends straight to the server's gift log; id is size + 1, and item_num and
        // item_all_balance both hold amount.
        g.addProperty("id", String.valueOf(server.data.getAsJsonArray("giftlog").size() + 1));
        g.addProperty("item_id", "1");
        g.addProperty("item_num", String.valueOf(amount));
        g.addProperty("item_all_balance", String.valueOf(amount));
        g.addProperty("consumer_id", from);
        g.addProperty("receiver_id", to);
        g.addProperty("created_at", when);
        server.data.getAsJsonArray("giftlog").add(g);
    }

    /** Job 40: the room's contribution list: today's givers, and over all time those of before too. */
    @Test
    public void contributionListRanksTheAnchorsGivers() throws Exception {
        // 50 from 10004 under an old timestamp: it counts in the total list but not today's.
        logGift("10004", "10002", 50, "2020-01-01 10:00:00");
        FullScreenPullActivity pull = enter("10002");
        sendGift("棒棒糖");
        assertTrue(waitFor(() -> "995".equals(balance("10001"))));
        host.click(R.id.totalpointLL);
        Fragment lists = null;
        // Keeps the last ContributionFragment found; with none, lists stays null and the next line
        // throws.
        for (Fragment f : pull.getSupportFragmentManager().getFragments()) {
            lists = f instanceof com.bratetix.onetwo.module.room.contribution.ContributionFragment ? f : lists;
        }
        List<Fragment> pages = lists.getChildFragmentManager().getFragments();
        assertEquals(3, pages.size());
        // The pages are day, month and total; each loads when first shown.
        View day = pages.get(0).getView();
        View total = pages.get(2).getView();
        assertTrue(host.describe(), waitFor(() -> has(day, "小明")));
        // The giver of the old gift appears on the day page as 主播阿强 and must be missing from it.
        assertFalse(has(day, "主播阿强"));
        // tv_total switches to the third page, which loads then.
        host.click(lists.getView().findViewById(R.id.tv_total));
        assertTrue(host.describe(), waitFor(() -> has(total, "主播阿强") && has(total, "小明")));
    }

    /** Job 41: a viewer applies for a paid play offer; the anchor accepts (paid), then refuses (told). */
    @Test
    public void paidPlayOfferAppliedAcceptedAndRefused() throws Exception {
        JsonObject wan = new JsonObject();
        wan.addProperty("id", "100");
        wan.addProperty("anchor", "10002");
        wan.addProperty("title", "唱一首歌");
        wan.addProperty("introduce", "点歌");
        wan.addProperty("money", "50");
        // A paid play offer, id 100, for anchor 10002 at 50.
        server.data.getAsJsonArray("wans").add(wan);
        FullScreenPullActivity pull = enter("10002");
        // Joins as the anchor's user id so the test can read applies and answer them.
        RoomJobsTest.Peer anchor = join("10002", "10002", "主播小红");
        host.click(pull.findViewById(R.id.roombottomiconView).findViewById(R.id.iv_wan));
        assertTrue(host.describe(), waitFor(() -> shows("唱一首歌")));
        host.tap("唱一首歌");
        host.click(dialog(WanApplyDialog.class).findViewById(R.id.tv_ok));
        // The apply reaches the anchor as a wan_toshow frame carrying the offer id and the
        // viewer's id.
        assertTrue(waitFor(() -> got(anchor, "wan_toshow").size() == 1));
        JsonObject apply = got(anchor, "wan_toshow").get(0);
        assertEquals("100", apply.get("id").getAsString());
        assertEquals("10001", apply.get("userid").getAsString());

        // An answer with the offer id accepts: 50 moves, 1000 → 950 and 2000 → 2050.
        send(anchor, "wan_fromshow", "id", "100", "userid", "10001", "title", "唱一首歌", "money", "50");
        assertTrue(waitFor(() -> "950".equals(balance("10001"))));
        assertEquals("2050", point("10002"));

        // An answer with id "0" refuses: WanRefuseDialog shows and the balance stays at 950.
        send(anchor, "wan_fromshow", "id", "0", "userid", "10001", "title", "唱一首歌", "money", "50");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof WanRefuseDialog && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("950", balance("10001"));
    }

    /** Job 42: sharing the room through the share sheet carries the server's templates, and is reported and counted. */
    @Test
    public void sharingTheRoomIsCounted() throws Exception {
        // a returning user: the app's next start refreshes them from the server
        logIn();
        // enter runs logIn again on top of the one above.
        enter("10002");
        host.click(R.id.iv_share);
        ShareActivity share = host.runUntil(ShareActivity.class, 3000);
        assertEquals("10002", share.getIntent().getStringExtra("roomnumber"));
        host.click(R.id.wxLL);
        // shareTitle is private, so it is read by reflection.
        java.lang.reflect.Field title = ShareActivity.class.getDeclaredField("shareTitle");
        title.setAccessible(true);
        assertTrue(String.valueOf(title.get(share)), String.valueOf(title.get(share)).startsWith("主播小红正在直播："));
        // The server counts the share in share_num, which reads "1" after one share.
        assertTrue(waitFor(() -> user("10001").has("share_num")));
        assertEquals("1", user("10001").get("share_num").getAsString());
        assertTrue(host.describe(), host.top() instanceof FullScreenPullActivity);
    }

    /** Goes live as the seed user from the publish menu (job 44), with a password when pwd. */
    private FullScreenPushActivity goLive(boolean pwd) throws Exception {
        // Stops any stream left running so going live starts fresh.
        AgoraStreamerHolder.getStreamer(RuntimeEnvironment.getApplication()).stopStream();
        logIn();
        UserInfo me = App.getApp().getUserInfo();
        // Verification and push address are saved before MainActivity starts.
        me.person_verify = "3";
        me.push_video_add = "rtmp://127.0.0.1/live/10001";
        App.getApp().saveUserInfo(me);
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.run(2000);
        host.click(R.id.iv_plus);
        host.click(R.id.liveLL);
        // The title field is filled in the top activity's window.
        type(host.top().getWindow().getDecorView(), R.id.et_title, "一起来");
        if (pwd) {
            // tv_pwd makes the room password-protected.
            host.click(R.id.tv_pwd);
        }
        host.click(R.id.tv_beginlive);
        FullScreenPushActivity push = host.runUntil(FullScreenPushActivity.class, 5000);
        host.click(R.id.tv_ready);
        // Waits until the server marks room 10001 as showing.
        assertTrue(host.describe(), waitFor(() -> "1".equals(room("10001").get("isshowing").getAsString())));
        return push;
    }

    /**
     * Jobs 37 and 41 from the anchor's side: a viewer's apply for a paid play offer refused, then
     * accepted (paid); a viewer's packet to all rooms shows its banner and is grabbed by the anchor
     * after its countdown.
     */
    @Test
    public void anchorAnswersPlayAppliesAndGrabsAGlobalPacket() throws Exception {
        JsonObject wan = new JsonObject();
        wan.addProperty("id", "101");
        wan.addProperty("anchor", "10001");
        wan.addProperty("title", "连麦聊天");
        wan.addProperty("introduce", "");
        wan.addProperty("money", "30");
        // Offer 101 for anchor 10001 at 30; the viewer is given 500 to pay with.
        server.data.getAsJsonArray("wans").add(wan);
        user("10003").addProperty("balance", "500");
        FullScreenPushActivity push = goLive(false);
        RoomJobsTest.Peer viewer = join("10001", "10003", "路人甲");
        // The apply carries the offer id in the "userid" field.
        send(viewer, "wan_fromuser", "userid", "101");
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.bratetix.onetwo.module.room.extra.WanApplyDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        // A refusal sends wan_jujue to the viewer and takes nothing.
        host.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_refuse));
        assertTrue(waitFor(() -> got(viewer, "wan_jujue").size() == 1));
        assertEquals("500", balance("10003"));
        send(viewer, "wan_fromuser", "userid", "101");
        // The second apply shows the dialog again; accepting takes 30: 500 → 470, and the anchor's
        // point reads 30.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing()));
        host.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok));
        assertTrue(waitFor(() -> "470".equals(balance("10003"))));
        assertEquals("30", point("10001"));

        // Banners taken before the packet is sent; the check below searches them for the packet's
        // message.
        List<View> banners = RoomJobsTest.banners(push);
        send(viewer, "hongbao", "action", "fa", "par1", "20", "par2", "1", "par3", "1", "par4", "大吉");
        // 470 → 350: 120 taken for a packet whose par1 is 20.
        assertTrue(waitFor(() -> "350".equals(balance("10003"))));
        assertTrue(waitFor(() -> banners.stream().anyMatch(b -> has(b, "大吉"))));
        ViewGroup packs = push.findViewById(R.id.serviceredpackFL);
        assertTrue(host.describe(), waitFor(() -> packs.getChildCount() == 1));
        View open = packs.getChildAt(0).findViewById(R.id.tv_open);
        assertTrue(waitFor(open::isEnabled));
        host.click(open);
        // The anchor grabs all 20: 1000 → 1020.
        assertTrue(waitFor(() -> "1020".equals(balance("10001"))));
    }

    /** Job 42: the anchor of a password room copies and shares its password. */
    @Test
    public void anchorSharesTheRoomPassword() throws Exception {
        goLive(true);
        // The server gives the room a non-empty pwd.
        assertTrue(waitFor(() -> room("10001").has("pwd") && !room("10001").get("pwd").getAsString().isEmpty()));
        String pwd = room("10001").get("pwd").getAsString();
        assertTrue(host.describe(), waitFor(() -> host.top().findViewById(R.id.pwdLL).isShown()));
        // Closes any dialog still showing so the click reaches pwdLL.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().dismiss();
        }
        host.click(R.id.pwdLL);
        RoomPwdShareActivity share = host.runUntil(RoomPwdShareActivity.class, 3000);
        // fzLL puts the room's password on the clipboard.
        host.click(R.id.fzLL);
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pwd, String.valueOf(clip.getText()));
        // wxLL shares, after which the share screen finishes.
        host.click(R.id.wxLL);
        host.run(500);
        assertTrue(share.isFinishing() || share.isDestroyed());
    }
}
