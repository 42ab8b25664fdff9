package com.bratetix.onetwo.application.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;

import com.bratetix.onetwo.db.city.CityAllTable;
import com.bratetix.onetwo.db.message.ChatTable;
import com.bratetix.onetwo.db.message.Conversation;
import com.bratetix.onetwo.entity.AppConfig;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.pojo.launcher.Level;

import com.sun.net.httpserver.HttpServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * The application's state: what it keeps across a restart, and its two databases.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** A second App over the same files, as after the process is started again. */
    private static App restart() throws Exception {
        App app = new App();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, App.getApp().getBaseContext());
        app.onCreate();
        return app;
    }

    @Test
    public void userConfigAndLevelsSurviveARestart() throws Exception {
        UserInfo user = new UserInfo();
        user.userid = "42";
        user.token = "t42";
        App.getApp().saveUserInfo(user);
        AppConfig config = new AppConfig();
        config.U = "9";
        App.getApp().saveAppConfig(config);
        Level level = new Level();
        level.id = "3";
        level.name = "Lv3";
        ArrayList<Level> levels = new ArrayList<>();
        levels.add(level);
        App.getApp().saveLevelListToPreference(levels);

        App again = restart();
        assertEquals("t42", again.getUserInfo().token);
        assertEquals("9", again.getAppConfig().U);
        assertEquals("Lv3", again.getLevel("3").name);
        assertNull(again.getLevel("4"));

        again.cancelAccount();
        assertNull(restart().getUserInfo());
    }

    /** The app reaches its databases off the main thread, as Room requires. */
    private static void offMainThread(Runnable work) throws Exception {
        java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<>(work, null);
        new Thread(task).start();
        task.get();
    }

    @Test
    public void databasesRoundTripAndChatIsPerUser() throws Exception {
        offMainThread(AppTest::roundTrips);
    }

    private static void roundTrips() {
        CityAllTable city = new CityAllTable();
        city.name = "杭州";
        city.cityid = "330100";
        App.getApp().getAppDB().cityAllDao().insert(city);
        assertEquals("杭州", App.getApp().getAppDB().cityAllDao().getAll().get(0).name);

        assertNull(App.getApp().getUserDB());
        UserInfo user = new UserInfo();
        user.userid = "1";
        App.getApp().saveUserInfo(user);
        Conversation conversation = new Conversation();
        conversation.remoteid = "2";
        long conversationId = App.getApp().getUserDB().conversationDao().insert(conversation);
        for (int i = 0; i < 3; i++) {
            ChatTable chat = new ChatTable();
            chat.conversation_id = conversationId;
            chat.remoteid = "2";
            chat.text = "m" + i;
            App.getApp().getUserDB().chatDao().insert(chat);
        }
        List<ChatTable> before = App.getApp().getUserDB().chatDao().getMessagesBefore("2", 3, 10);
        assertEquals("m1", before.get(0).text);
        assertEquals(2, before.size());

        user.userid = "5";
        App.getApp().saveUserInfo(user);
        assertEquals(0, App.getApp().getUserDB().conversationDao().getAll().size());
    }

    private final BlockingQueue<UserInfo> posted = new ArrayBlockingQueue<>(2);

    @Subscribe
    public void onUserInfo(UserInfo info) {
        posted.add(info);
    }

    /**
     * getSelfUserInfo against the server of the manifest's API_BASE_URL: a "200" reply replaces the
     * saved user (keeping the session's token) and is posted; any other code leaves it.
     */
    @Test
    public void selfUserInfoIsSavedOnlyOnSuccess() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/w11/users", exchange -> {
            boolean known = exchange.getRequestURI().getQuery().contains("token=good");
            byte[] reply = (known ? "{\"api_code\":\"200\",\"userid\":\"8\",\"nickname\":\"Ann\","
                    + "\"oauths\":[{\"type\":\"4\",\"external_name\":\"wx\",\"force\":\"0\"}],\"switchs\":{\"push_on\":\"1\"}}"
                    : "{\"api_code\":\"401\",\"api_msg\":\"token\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        EventBus.getDefault().register(this);
        try {
            UserInfo user = new UserInfo();
            user.token = "good";
            App.getApp().saveUserInfo(user);
            UserInfoSync.fetch();
            UserInfo saved = posted.poll(10, TimeUnit.SECONDS);
            assertEquals("Ann", saved.nickname);
            assertEquals("good", saved.token);
            assertEquals("wx", saved.wxOAuth.nick);
            assertEquals(true, saved.ispushon);

            saved.token = "stale";
            UserInfoSync.fetch();
            assertNull(posted.poll(2, TimeUnit.SECONDS));
            assertEquals("Ann", App.getApp().getUserInfo().nickname);
        } finally {
            EventBus.getDefault().unregister(this);
            server.stop(0);
        }
    }
}
