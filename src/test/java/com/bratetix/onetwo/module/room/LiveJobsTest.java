package com.bratetix.onetwo.module.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.main.MainActivity;
import com.bratetix.onetwo.module.main.start.PlusFunctionActivity;
import com.bratetix.onetwo.module.room.anchor.FullScreenPushActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GiftRoutes;
import standin.Host;
import standin.RoomSocketServer;
import standin.StandInServer;

/**
 * Jobs 44 to 50 (going live): from the publish menu of the MainActivity shell, as the host starts
 * it, against the server and room-socket stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
    private StandInServer server;
    private RoomSocketServer socket;
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.PORT);
        socket = new RoomSocketServer(RoomSocketServer.PORT, server);
        GiftRoutes.socket(socket, server);
        // The streamer lives as long as the process: a new process starts with it idle.
        com.bratetix.onetwo.module.room.anchor.AgoraStreamerHolder.getStreamer(RuntimeEnvironment.getApplication()).stopStream();
    }

    @After
    public void tearDown() {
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
}
