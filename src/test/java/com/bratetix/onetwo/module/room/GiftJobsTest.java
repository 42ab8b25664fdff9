package com.bratetix.onetwo.module.room;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.room.viewer.FullScreenPullActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
    private StandInServer server;
    private RoomSocketServer socket;
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.PORT);
        socket = new RoomSocketServer(RoomSocketServer.PORT, server);
        GiftRoutes.socket(socket, server);
    }

    @After
    public void tearDown() {
        socket.stop();
        server.stop();
    }

    private JsonObject user(String userid) {
        for (JsonElement e : server.data.getAsJsonArray("users")) {
            if (userid.equals(e.getAsJsonObject().get("userid").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no user " + userid);
    }

    /** Signs the seed user in and opens room as a user does from a notice of it going live. */
    private FullScreenPullActivity enter(String room) throws Exception {
        host.startToHome();
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.usernumber = "10001";
        user.nickname = "小明";
        user.token = "seedtoken10001";
        user.balance = "1000";
        App.getApp().saveUserInfo(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WatchLiveActivity.class);
        intent.putExtra("extraMap", "{\"roomnumber\":\"" + room + "\"}");
        host.start(intent, -1);
        FullScreenPullActivity pull = host.runUntil(FullScreenPullActivity.class, 5000);
        host.run(1500);
        return pull;
    }

    /** Job 34: the gift panel sends five lollipops; the balance pays, the anchor earns, both shown. */
    @Test
    public void viewerSendsAGiftPaidFromTheBalance() throws Exception {
        enter("10002");
        host.click(R.id.iv_gift);
        host.tap("棒棒糖");
        host.click(R.id.countLL);
        host.click(R.id.tv_count_5);
        host.click(R.id.tv_sendgift);
        host.run(1500);
        assertEquals("975", user("10001").get("balance").getAsString());
        assertEquals("975", App.getApp().getUserInfo().balance);
        assertEquals("2025", user("10002").get("point").getAsString());
        JsonObject last = server.data.getAsJsonArray("giftlog").get(server.data.getAsJsonArray("giftlog").size() - 1).getAsJsonObject();
        assertEquals("10001", last.get("consumer_id").getAsString());
        assertEquals("25", last.get("item_all_balance").getAsString());
    }

    /** Job 34: a gift the balance can't pay is refused: nothing is taken, given or logged. */
    @Test
    public void giftBeyondTheBalanceIsRefused() throws Exception {
        user("10001").addProperty("balance", "3");
        int logged = server.data.getAsJsonArray("giftlog").size();
        enter("10002");
        host.click(R.id.iv_gift);
        host.tap("棒棒糖");
        host.click(R.id.tv_sendgift);
        host.run(1500);
        assertEquals("3", user("10001").get("balance").getAsString());
        assertEquals("2000", user("10002").get("point").getAsString());
        assertEquals(logged, server.data.getAsJsonArray("giftlog").size());
    }
}
