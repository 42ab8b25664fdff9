package com.bratetix.onetwo.module.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.db.message.ChatTable;
import com.bratetix.onetwo.db.message.Conversation;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.home.HomeActivity;
import com.bratetix.onetwo.module.main.MainActivity;
import com.bratetix.onetwo.module.main.XmppService;
import com.bratetix.onetwo.module.message.chat.ChatActivity;
import com.bratetix.onetwo.module.message.extension.FileInfoExtension;
import com.bratetix.onetwo.module.message.extension.UserInfoExtension;
import com.bratetix.onetwo.module.message.notice.NoticeListActivity;
import com.bratetix.onetwo.module.message.sys.SysListActivity;
import com.bratetix.onetwo.module.room.viewer.FullScreenPullActivity;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.activity.largepic.LargePicActivity;

import com.google.gson.JsonObject;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lib.pulllayout.PullLayout;

import standin.ChatRoutes;
import standin.Host;
import standin.RoomSocketServer;
import standin.StandInServer;

/**
 * Jobs 84 to 86: chat with a second party, a plain XMPP client logged in as user 10002, over
 * the XMPP server (prosody, stubs/xmpp/start.sh) the app connects to after login.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private StandInServer server;
    private final Host host = new Host();
    private XMPPTCPConnection peer;
    /** The room socket, for the tests in a room. */
    private RoomSocketServer socket;
    private ServiceController<XmppService> service;
    /** What the second party receives. */
    private final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(StandInServer.PORT);
        peer = login("10002", "seedtoken10002");
        ChatManager.getInstanceFor(peer).addChatListener((chat, local) -> chat.addMessageListener((c, m) -> inbox.add(m)));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        peer.disconnect();
        if (socket != null) {
            socket.stop();
        }
        server.stop();
    }

    /** A plain XMPP client logged in as user. */
    private static XMPPTCPConnection login(String user, String password) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, password).setServiceName("localhost").setHost("localhost")
                .setPort(5222).setResource("test").setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        c.connect();
        c.login();
        return c;
    }

    /** Taps the notification titled title once it shows: Android sends its content intent. */
    private void tapNotification(String title) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int t = 0; t < 10000; t += 100, host.run(100)) {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (title.equals(shadowOf(n).getContentTitle())) {
                    n.contentIntent.send();
                    return;
                }
            }
        }
        throw new AssertionError("no notification " + title);
    }

    /** The seed user is logged in; the app opens to its home and, as Android does, starts the service it asks for. */
    private void loggedInHome() throws Exception {
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.token = "seedtoken10001";
        user.nickname = "小明";
        user.update_avatar_time = "1";
        App.getApp().saveUserInfo(user);
        host.startToHome();
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the app starts no service", started);
        assertEquals(XmppService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(XmppService.class, started).create().startCommand(0, 1);
        awaitXmppLogin(10000);
    }

    private void awaitXmppLogin(int millis) throws Exception {
        for (int t = 0; t < millis && (App.getApp().getXmppConnection() == null || !App.getApp().getXmppConnection().isAuthenticated()); t += 100) {
            host.run(100);
        }
        assertTrue("the app did not log in to the XMPP server", App.getApp().getXmppConnection() != null && App.getApp().getXmppConnection().isAuthenticated());
    }

    /** Logged in with the XMPP service up, the user enters the room of 主播小红 from the MainActivity shell's hot list. */
    private FullScreenPullActivity enterRoom() throws Exception {
        socket = new RoomSocketServer(RoomSocketServer.PORT, server);
        loggedInHome();
        host.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
        host.runUntil(HomeActivity.class, 5000);
        RecyclerView rooms = host.top().findViewById(R.id.rv_livelist);
        for (int t = 0; t < 5000 && rooms.getChildCount() < 2; t += 250) {
            host.run(250);
        }
        for (int i = 0; i < rooms.getChildCount(); i++) {
            if (has(rooms.getChildAt(i), "主播小红")) {
                host.click(rooms.getChildAt(i).findViewById(R.id.iv_cover));
                break;
            }
        }
        FullScreenPullActivity pull = host.runUntil(FullScreenPullActivity.class, 5000);
        host.run(1000);
        return pull;
    }

    /** The stored conversation with userid, read off the main thread as Room asks. */
    private static Conversation conversation(String userid) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> App.getApp().getUserDB().conversationDao().findByRemoteId(userid)).get();
    }

    /** Job 85: text both ways; the app's message carries who sent it, the reply shows and is kept. */
    @Test
    public void twoUsersChatBothWays() throws Exception {
        loggedInHome();
        host.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("userid", "10002").putExtra("nickname", "小红"), -1);
        host.run(1000);
        ((EditText) host.top().findViewById(R.id.et_input)).setText("你好，小红");
        host.click(R.id.tv_send);

        Message got = inbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("the second party got nothing", got);
        assertEquals("你好，小红", got.getBody());
        assertEquals("小明", ((DefaultExtensionElement) got.getExtension("userinfo", "jabber:client")).getValue("name"));

        Chat back = ChatManager.getInstanceFor(peer).getThreadChat(got.getThread());
        back.sendMessage("你好，小明");
        for (int t = 0; t < 5000 && host.findText("你好，小明") == null; t += 100) {
            host.run(100);
        }
        assertNotNull(host.describe(), host.findText("你好，小明"));
        assertNotNull(host.findText("你好，小红"));
        assertEquals(host.describe(), 2, views(host.top().findViewById(R.id.rv_list), R.id.bubbleLL).size());
        Conversation c = conversation("10002");
        assertEquals("你好，小明", c.text);
        assertEquals(0, c.unreadcount);
    }

    /** Job 85: a chat login that fails when the service starts is tried again, and then succeeds. */
    @Test
    public void chatLoginThatFailsAtTheStartIsTriedAgain() throws Exception {
        // The XMPP account does not take the session's token yet.
        ChatRoutes.account("10001", "older");
        try {
            loggedInHome();
        } catch (AssertionError refused) {
            assertEquals("the app did not log in to the XMPP server", refused.getMessage());
        }
        ChatRoutes.account("10001", "seedtoken10001");
        // The next try, at most five seconds later, logs in.
        awaitXmppLogin(30000);
    }

    /**
     * Job 85: sixteen stored lines open as the newest fifteen; the older one pulled in above them
     * leaves the conversation on the newest, and a reply then adds itself once.
     */
    @Test
    public void olderPageLeavesTheNewestInPlace() throws Exception {
        loggedInHome();
        Executors.newSingleThreadExecutor().submit(() -> {
            Conversation c = new Conversation();
            c.remoteid = "10002";
            long id = App.getApp().getUserDB().conversationDao().insert(c);
            for (int i = 1; i <= 16; i++) {
                ChatTable line = new ChatTable();
                line.conversation_id = id;
                line.remoteid = "10002";
                line.text = "第" + i + "句";
                line.time = i;
                App.getApp().getUserDB().chatDao().insert(line);
            }
            return null;
        }).get();
        host.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("userid", "10002").putExtra("nickname", "小红"), -1);
        host.run(1000);
        PullLayout pull = host.top().findViewById(R.id.pullView);
        Field listener = PullLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((PullLayout.PullListener) listener.get(pull)).onRefresh(pull);
        host.run(1000);
        assertEquals("第16句", conversation("10002").text);

        Message reply = new Message();
        reply.setBody("第17句");
        reply.addExtension(who());
        ChatManager.getInstanceFor(peer).createChat("10001@localhost").sendMessage(reply);
        for (int t = 0; t < 5000 && host.findText("第17句") == null; t += 100) {
            host.run(100);
        }
        host.run(500);
        assertEquals(host.describe(), 17, ((RecyclerView) host.top().findViewById(R.id.rv_list)).getAdapter().getItemCount());
    }

    /**
     * Job 84: while the app is in the background, a user who never chatted with us starts typing,
     * then sends a text and a picture: the two are stored under one conversation with two unread
     * (the typing state is no message), the picture is fetched, and a notification shows; tapping
     * it opens the chat, which shows them and clears the count, and the picture opens large. Job
     * 84's admin pushes: tapped, a notice opens the notices and a room's start opens that room.
     */
    @Test
    public void incomingChatIsStoredAndNotifiedInTheBackground() throws Exception {
        loggedInHome();
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(Collections.singletonList(process));

        Chat chat = ChatManager.getInstanceFor(peer).createChat("10001@localhost");
        Message typing = new Message();
        typing.addExtension(new ChatStateExtension(ChatState.composing));
        chat.sendMessage(typing);
        Message text = new Message();
        text.setBody("在吗");
        text.addExtension(who());
        chat.sendMessage(text);
        Message pic = new Message();
        pic.addExtension(who());
        FileInfoExtension file = new FileInfoExtension();
        file.setFileName("http://127.0.0.1:" + StandInServer.PORT + "/upload/chat/10002_1");
        file.setFileType(1);
        file.setFileTime(0);
        pic.addExtension(file);
        chat.sendMessage(pic);

        Conversation c = null;
        for (int t = 0; t < 10000 && (c == null || !"[图片]".equals(c.text)); t += 100) {
            host.run(100);
            c = conversation("10002");
        }
        assertEquals(2, c.unreadcount);
        assertEquals("小红", c.remotename);
        assertEquals("[图片]", c.text);
        for (int t = 0; t < 5000 && new File(c.file).length() == 0; t += 100) {
            host.run(100);
        }
        assertTrue(c.file, new File(c.file).length() > 0);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(10002);
        assertNotNull("no notification", n);
        assertEquals("小红", shadowOf(n).getContentTitle());

        n.contentIntent.send();
        host.run(1500);
        assertEquals("小红", host.top().getIntent().getStringExtra("nickname"));
        assertEquals(1, host.count(ChatActivity.class));
        assertNotNull(host.describe(), host.findText("在吗"));
        assertEquals(0, conversation("10002").unreadcount);
        List<View> bubbles = views(host.top().findViewById(R.id.rv_list), R.id.bubbleLL);
        host.click(bubbles.get(bubbles.size() - 1));
        assertTrue(host.describe(), host.top() instanceof LargePicActivity);

        socket = new RoomSocketServer(RoomSocketServer.PORT, server);
        ChatRoutes.account("admin", "admintoken");
        XMPPTCPConnection admin = login("admin", "admintoken");
        Chat push = ChatManager.getInstanceFor(admin).createChat("10001@localhost");
        push.sendMessage("{\"title\":\"系统公告\",\"content\":\"周末双倍积分\",\"type\":\"2\"}");
        tapNotification("系统公告");
        host.run(1500);
        assertNotNull(host.describe(), host.findText("评论了你的动态"));
        assertEquals(1, host.count(NoticeListActivity.class));
        push.sendMessage("{\"title\":\"小红开播了\",\"type\":\"1\",\"roomnumber\":\"10002\"}");
        tapNotification("小红开播了");
        assertEquals("10002", host.runUntil(FullScreenPullActivity.class, 5000).getIntent().getStringExtra("roomnumber"));
        host.run(1500);
        assertEquals(1, host.count(FullScreenPullActivity.class));
        admin.disconnect();
    }

    /**
     * Job 43: in a room, a friend writes; the room shows the unread mark, private messages list
     * the friend and the conversation with its count, the chat opened from the friend shows the
     * message and talks both ways over the app's connection, and back in the list the count is gone.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void privateMessagesFromTheRoom() throws Exception {
        for (String[] pair : new String[][]{{"10001", "10002"}, {"10002", "10001"}}) {
            JsonObject follow = new JsonObject();
            follow.addProperty("from", pair[0]);
            follow.addProperty("to", pair[1]);
            server.data.getAsJsonArray("follows").add(follow);
        }
        FullScreenPullActivity pull = enterRoom();
        Message text = new Message();
        text.setBody("在房间吗");
        text.addExtension(who());
        ChatManager.getInstanceFor(peer).createChat("10001@localhost").sendMessage(text);
        View unread = pull.findViewById(R.id.privateRL).findViewById(R.id.tv_unread);
        for (int t = 0; t < 5000 && unread.getVisibility() != View.VISIBLE; t += 250) {
            host.run(250);
        }
        assertEquals(View.VISIBLE, unread.getVisibility());

        // the gift panel waits below its bottom edge, so a finger on the icon reaches the icon
        View gifts = ((ViewGroup) pull.findViewById(R.id.roomgiftRL)).getChildAt(0);
        assertEquals(gifts.getHeight(), gifts.getTranslationY(), 0f);
        host.touch(pull.findViewById(R.id.privateRL));
        View extra = pull.findViewById(R.id.extraFL);
        RecyclerView friends = extra.findViewById(R.id.rv_friend);
        assertTrue(host.describe(), friends.getChildCount() == 1 && has(friends.getChildAt(0), "主播小红"));
        host.click(extra.findViewById(R.id.tv_msg));
        View row = ((RecyclerView) extra.findViewById(R.id.rv_conversation)).getChildAt(0);
        assertTrue(host.describe(), has(row, "在房间吗"));
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_unread)).getText().toString());

        host.click(extra.findViewById(R.id.tv_friend));
        host.click(friends.getChildAt(0));
        RecyclerView messages = extra.findViewById(R.id.rv_list);
        assertTrue(host.describe(), has(messages, "在房间吗"));
        ((EditText) extra.findViewById(R.id.et_input)).setText("我在");
        host.click(extra.findViewById(R.id.tv_send));
        Message got = inbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("the second party got nothing", got);
        assertEquals("我在", got.getBody());
        assertEquals("小明", ((DefaultExtensionElement) got.getExtension("userinfo", "jabber:client")).getValue("name"));
        ChatManager.getInstanceFor(peer).getThreadChat(got.getThread()).sendMessage("好的");
        for (int t = 0; t < 5000 && !has(messages, "好的"); t += 250) {
            host.run(250);
        }
        assertTrue(host.describe(), has(messages, "我在") && has(messages, "好的"));
        assertEquals(3, views(messages, R.id.bubbleLL).size());

        host.click(extra.findViewById(R.id.iv_back));
        host.click(extra.findViewById(R.id.tv_msg));
        row = ((RecyclerView) extra.findViewById(R.id.rv_conversation)).getChildAt(0);
        assertTrue(host.describe(), has(row, "好的"));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tv_unread).getVisibility());
        assertEquals(0, conversation("10002").unreadcount);
    }

    /**
     * Job 43's branches: with no friends the list shows its empty view; a message that comes while
     * the list is open adds its conversation with the count, and the conversation opens the chat.
     */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void privateMessagesWithoutFriendsOpenFromTheConversation() throws Exception {
        FullScreenPullActivity pull = enterRoom();
        host.click(R.id.privateRL);
        View extra = pull.findViewById(R.id.extraFL);
        assertTrue(host.describe(), has(extra.findViewById(R.id.rv_friend), "暂无数据"));
        host.click(extra.findViewById(R.id.tv_msg));
        RecyclerView conversations = extra.findViewById(R.id.rv_conversation);
        assertEquals(0, conversations.getChildCount());

        Message text = new Message();
        text.setBody("路过打个招呼");
        text.addExtension(who());
        ChatManager.getInstanceFor(peer).createChat("10001@localhost").sendMessage(text);
        for (int t = 0; t < 5000 && conversations.getChildCount() == 0; t += 250) {
            host.run(250);
        }
        View row = conversations.getChildAt(0);
        assertTrue(host.describe(), has(row, "路过打个招呼"));
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_unread)).getText().toString());
        host.click(row);
        assertEquals("主播小红", ((TextView) extra.findViewById(R.id.tv_name)).getText().toString());
        assertTrue(host.describe(), has(extra.findViewById(R.id.rv_list), "路过打个招呼"));
    }

    /** Job 85: a picture from the album is uploaded and reaches the other side with its address. */
    @Test
    public void pictureIsUploadedAndSent() throws Exception {
        loggedInHome();
        host.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("userid", "10002").putExtra("nickname", "小红"), -1);
        host.run(1000);
        host.click(R.id.iv_more);
        host.click(R.id.iv_choose);
        Intent pick = host.external.get(host.external.size() - 1);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        }
        shadowOf(host.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        Message got = inbox.poll(10, TimeUnit.SECONDS);
        assertNotNull("the second party got nothing", got);
        DefaultExtensionElement info = (DefaultExtensionElement) got.getExtension("fileinfo", "jabber:client");
        assertEquals("1", info.getValue("type"));
        assertTrue(info.getValue("filename"), info.getValue("filename").matches("http://127.0.0.1:\\d+/upload/chat/10001_\\d+"));
    }

    /** Job 85: with no XMPP connection, a message is kept and shows the resend mark. */
    @Test
    public void unsentMessageShowsTheResendMark() throws Exception {
        saveSeedUser();
        host.start(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("userid", "10002").putExtra("nickname", "小红"), -1);
        host.run(1000);
        ((EditText) host.top().findViewById(R.id.et_input)).setText("发不出去");
        host.click(R.id.tv_send);
        host.run(1000);
        List<View> marks = views(host.top().findViewById(R.id.rv_list), R.id.v_resend);
        assertEquals(1, marks.size());
        assertEquals(View.VISIBLE, marks.get(0).getVisibility());
        assertNull(inbox.poll(1, TimeUnit.SECONDS));
    }

    /** Job 86: the notices of my posts, newest first, a follow opening the follower's page. */
    @Test
    public void noticesListAndOpenTheFollower() throws Exception {
        saveSeedUser();
        host.start(new Intent(RuntimeEnvironment.getApplication(), NoticeListActivity.class), -1);
        host.run(1500);
        assertNotNull(host.describe(), host.findText("评论了你的动态"));
        host.tap("关注了你");
        assertTrue(host.describe(), host.top() instanceof UserInfoActivity);
        assertEquals("10002", host.top().getIntent().getStringExtra("userid"));
    }

    /** Job 86: system messages; one on this server opens with the token, another site without. */
    @Test
    public void systemMessagesOpenTheirPage() throws Exception {
        saveSeedUser();
        host.start(new Intent(RuntimeEnvironment.getApplication(), SysListActivity.class), -1);
        host.run(1500);
        host.tap("欢迎来到一二直播");
        assertTrue(host.describe(), host.top() instanceof WebActivity);
        assertTrue(host.top().getIntent().getStringExtra("url"), host.top().getIntent().getStringExtra("url").endsWith("zww/help.php?token=seedtoken10001"));
        host.back();
        host.tap("抓娃娃周末双倍积分");
        assertEquals("http://example.com/weekend", host.top().getIntent().getStringExtra("url"));
    }

    /** The seed user logged in, the app started far enough to hold the server's config. */
    private void saveSeedUser() throws Exception {
        UserInfo user = new UserInfo();
        user.userid = "10001";
        user.token = "seedtoken10001";
        user.nickname = "小明";
        App.getApp().saveUserInfo(user);
        host.launch();
        host.run(3000);
    }

    /** Who the second party is, as the app writes it. */
    private static UserInfoExtension who() {
        UserInfoExtension ui = new UserInfoExtension();
        ui.setUserName("小红");
        ui.setAvatarUrl("1");
        return ui;
    }

    /** Whether view or one under it shows text. */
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

    /** The views of id under root. */
    private static List<View> views(View root, int id) {
        List<View> found = new ArrayList<>();
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }
}
