/*
 * Runs as a started, unbound Android service that keeps one XMPP connection for the logged-in user
 * and turns incoming chat stanzas into stored messages and notifications. onCreate builds the
 * connection from the user's id and token, logs in on a background thread that retries until it
 * succeeds or the service is destroyed, and attaches a chat listener plus automatic reconnection.
 * Each incoming message is routed by the local part of its sender: admin sends JSON pushes, pubsub
 * sends XML pushes, and anything else is a peer chat. Peer chats are written to the conversation
 * and chat tables, announced over EventBus and, when the app is in the background, shown as a
 * notification. onDestroy stops the retry loop and detaches the listeners.
 */
package com.bratetix.onetwo.module.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.db.message.ChatTable;
import com.bratetix.onetwo.db.message.Conversation;
import com.bratetix.onetwo.db.message.ConversationDao;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.message.event.FileReceiveEvent;
import com.bratetix.onetwo.module.message.event.NewXmppMessageEvent;
import com.bratetix.onetwo.module.message.extension.FileInfoExtension;
import com.bratetix.onetwo.module.message.extension.UserInfoExtension;
import com.bratetix.onetwo.net.HttpClient;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.okhttp.simple.HttpCallback;
import lib.util.DateUtils;
import lib.util.SystemUtils;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class XmppService extends Service {

    private static final String TAG = "XMPPConnection";
    /** The notification channel of chats and pushes (Android 8 shows no notification without one). */
    private static final String CHANNEL = "xmpp";
    /**
     * Created once in initConnection; the login thread, the chat manager and the reconnection
     * manager all work on this one instance.
     */
    private XMPPTCPConnection connection;
    private ChatManager chatManager;
    private ReconnectionManager reconnectionManager;
    /** The pause in ms before a failed first connect or login is tried again. */
    private static final long RETRY_DELAY = 5000;
    /**
     * Set by onDestroy on the main thread and read by the login thread, hence volatile; it ends
     * the retry loop between attempts.
     */
    private volatile boolean destroyed;
    /**
     * Every chat, whether opened by a peer or locally, gets the same chatMessageListener, so all
     * incoming messages pass through one router.
     */
    private ChatManagerListener chatManagerListener = new ChatManagerListener() {
        @Override
        public void chatCreated(Chat chat, boolean createdLocally) {
            // Chats opened here (ChatActivity) get the replies to them too.
            chat.addMessageListener(chatMessageListener);
        }
    };

    private ChatMessageListener chatMessageListener = new ChatMessageListener() {
        @Override
        public void processMessage(Chat chat, Message message) {
            // The part of the sender JID before the first @ picks the route. For example,
            // admin@host/android yields admin, while 12345@host yields 12345, which then serves as
            // the remote id for the chat tables and the notification.
            String from = message.getFrom();
            String[] strs = from.split("@");
            String user = strs[0];
            Log.d(TAG, user);
            // Both push kinds are dropped silently when the user's push setting is off; peer chats
            // are never filtered by that setting.
            if (user.equals("admin")) {
                //服管发送的推送消息
                boolean isPush = App.getApp().getUserInfo().ispushon;
                if (isPush) {
                    handleJsonPush(message);
                }

            } else if (user.equals("pubsub")) {
                //发布订阅推送消息
                boolean isPush = App.getApp().getUserInfo().ispushon;
                if (isPush) {
                    handlePubsubPush(message);
                }
            } else {
                receiveChatMessage(user, message);
            }

        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from API 26; on older versions the builders below ignore the channel
        // id.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.Xmpp_txt_1), NotificationManager.IMPORTANCE_DEFAULT));
        }
        initConnection();
    }

    /**
     * 初始化连接
     */

    private void initConnection() {
        // The connection authenticates with the user id as username and the session token as
        // password, so the App must already hold the user's info when the service starts.
        UserInfo userInfo = App.getApp().getUserInfo();
        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder();
        // The IM host doubles as the XMPP service name. Because TLS is required, a server that
        // does not offer it fails the connect, and the loop below keeps retrying.
        builder.setUsernameAndPassword(userInfo.userid, userInfo.token)
                .setHost(ApiEndpoints.IM_BASE_HOST).setServiceName(ApiEndpoints.IM_BASE_HOST)
                .setResource("android").setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        XMPPTCPConnectionConfiguration configuration = builder.setCompressionEnabled(false).build();
        connection = new XMPPTCPConnection(configuration);
        // The listener only logs state changes; recovery after a dropped session is left to the
        // reconnection manager set up below.
        connection.addConnectionListener(new ConnectionListener() {
            @Override
            public void connected(XMPPConnection xmppConnection) {
                Log.d(TAG, "connected");
            }

            @Override
            public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
                Log.d(TAG, "authenticated");
            }

            @Override
            public void connectionClosed() {
                Log.d(TAG, "connectionClosed");
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                Log.d(TAG, "connectionClosedOnError");
            }

            @Override
            public void reconnectionSuccessful() {
                Log.d(TAG, "reconnectionSuccessful");
            }

            @Override
            public void reconnectingIn(int seconds) {
                Log.d(TAG, "reconnectingIn");
            }

            @Override
            public void reconnectionFailed(Exception e) {
                Log.d(TAG, "reconnectionFailed");
            }
        });
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Smack's reconnection covers only a connection that was up: a first connect or
                // login that fails (no network when the service starts) is tried again after a
                // pause, until the service is destroyed.
                while (!destroyed && !connection.isAuthenticated()) {
                    try {
                        connection.connect();
                        connection.login();

                        // Runs once per service instance, after the first successful login, and
                        // hands the live connection to the application object.
                        App.getApp().initXmpp(connection);

                    } catch (SmackException e) {
                        Log.e(TAG, e.toString(), e);
                    } catch (IOException e) {
                        Log.e(TAG, e.toString(), e);
                    } catch (XMPPException e) {
                        Log.e(TAG, e.toString(), e);
                    }
                    // A failed attempt can leave the socket connected without a login, so it is
                    // disconnected before the next connect. An interrupt during the pause ends the
                    // thread with no further tries.
                    if (!connection.isAuthenticated()) {
                        connection.disconnect();
                        try {
                            Thread.sleep(RETRY_DELAY);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        });
        thread.start();

        // These lines run right after the thread starts, usually before login finishes. The
        // managers attach to the connection object itself, so they take effect once it is up.
        chatManager = ChatManager.getInstanceFor(connection);
        chatManager.addChatListener(chatManagerListener);
        reconnectionManager = ReconnectionManager.getInstanceFor(connection);
        reconnectionManager.enableAutomaticReconnection();


    }

    @Override
    public void onDestroy() {
        // Setting the flag first lets the login thread stop at its next check, even when no
        // connection was ever made.
        destroyed = true;
        if (connection != null && connection.isConnected()) {
            connection.disconnect();
        }
        // Removing the chat listener and disabling reconnection keep the destroyed service's
        // connection from coming back and delivering chats to it.
        if (chatManager != null) {
            chatManager.removeChatListener(chatManagerListener);
            chatManager = null;
        }
        if (reconnectionManager != null) {
            reconnectionManager.disableAutomaticReconnection();
            reconnectionManager = null;
        }
        super.onDestroy();
    }


    /**
     * 处理服管发送的推送消息
     *
     * @param message
     */
    private void handleJsonPush(Message message) {
        // The fields default to empty strings, so a body that is not valid JSON still produces a
        // notification, with empty title and text.
        String title = "";
        String content = "";
        String roomnumber = "";
        String type = "";

        try {
            String body = message.getBody();
            JSONObject object = new JSONObject(body);
            title = object.optString("title");
            content = object.optString("content");
            type = object.optString("type");
            // Only type 1 carries a room number; for any other type the room number stays empty
            // and showNotification routes the tap to the notice list.
            if(type.equals("1")){
                roomnumber = object.optString("roomnumber");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString(), e);
        }
        showNotification(title, content, type,roomnumber);
    }

    /**
     * 处理发布订阅推送消息
     *
     * @param message
     */
    private void handlePubsubPush(Message message) {
        String title = "";
        String content = "";
        String type = "";
        String roomnumber="";
        // The fields are pulled from the stanza's serialized XML with regular expressions rather
        // than a parser. Each pattern needs at least one character after the tag name, such as an
        // attribute, before the closing bracket.
        XmlStringBuilder builder = message.toXML();
        String regEx = "<title.+>(.+)</title>";
        Matcher m = Pattern.compile(regEx).matcher(builder);
        // Each loop keeps its last match, so if a tag occurs more than once the final occurrence
        // wins; a missing tag leaves the empty default.
        while (m.find()) {
            title = m.group(1);
        }
        // The type capture is a single digit. A two-digit type such as 12 does not match and
        // leaves type empty.
        String typeEx = "<type.+>([0-9])</type>";
        Matcher mtype = Pattern.compile(typeEx).matcher(builder);
        while (mtype.find()) {
            type = mtype.group(1);
        }
        String contentEx = "<content.+>(.+)</content>";
        Matcher mcontent = Pattern.compile(contentEx).matcher(builder);
        while (mcontent.find()) {
            content = mcontent.group(1);
        }
        String roomnumberEx = "<roomnumber.+>([0-9]+)</roomnumber>";
        Matcher mroomnumber = Pattern.compile(roomnumberEx).matcher(builder);
        while (mroomnumber.find()) {
            roomnumber = mroomnumber.group(1);
        }
        showNotification(title, content, type,roomnumber);
    }

    /**
     * 显示通知栏
     *
     * @param title
     * @param content
     */
    private void showNotification(String title, String content, String type,String roomnumber) {
        // Notifications use the xmpp channel and cancel themselves on tap; the tap sends a
        // broadcast rather than opening a screen directly.
        NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext(), CHANNEL);
        nb.setAutoCancel(true);
        nb.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher));
        nb.setSmallIcon(R.mipmap.ic_launcher);
        // The fallback id is the current time of day, formatted to seconds and parsed back. Two
        // pushes within the same second therefore share an id, and the later one replaces the
        // earlier.
        String f = DateUtils.formatMillis(DateUtils.now(), "HH:mm:ss");
        nb.setTicker(getResources().getString(R.string.Xmpp_txt_1));
        nb.setContentTitle(title);
        nb.setDefaults(Notification.DEFAULT_SOUND);// 设置这个标志当通知出现时便播放声音
        nb.setContentText(content);
        int id = (int) DateUtils.parseToMillis(f, "HH:mm:ss");
        Intent in = new Intent("com.bratetix.onetwo.XmppReceiver_action");
        XmppEvent event =new XmppEvent();
        // For a live-room push, the room number becomes the notification id and the PendingIntent
        // request code, so repeat pushes for one room replace each other. If the room number is
        // not a number, parseInt throws before the event is filled in, and the time-based id
        // stays.
        if(type.equals("1")){
            try {
                id = Integer.parseInt(roomnumber);
                event.roomnumber =roomnumber;
                event.type=XmppEvent.WATCHLIVE;
            } catch (Exception e) {
            }
        }else{
            event.type=XmppEvent.NOTICELIST;
        }

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a tapped notification carries the newest event.
        in.putExtra("xmppevent", event);
        nb.setContentIntent(PendingIntent.getBroadcast(getApplicationContext(),
                id, in, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // 第一个参数为通知的ID
        nm.notify(id, nb.build());
    }

    /**
     * 接收到一条聊天消息
     *
     * @param remoteId
     * @param message
     */
    private void receiveChatMessage(String remoteId, Message message) {
        String remoteName = "";
        String remoteAvatar = "";
        int type = 0;
        String filePath = null;
        long filetime = 0;
        UserInfoExtension userInfoExtension = null;
        FileInfoExtension fileInfoExtension = null;
        String body = null;

        // Extensions are scanned in order: userinfo supplies the sender's name and avatar, and
        // fileinfo describes a remote file to download.
        List<ExtensionElement> extensionElements = message.getExtensions();
        try {
            for (ExtensionElement extension : extensionElements) {
                if (!(extension instanceof DefaultExtensionElement)) {
                    continue;
                }
                DefaultExtensionElement e = (DefaultExtensionElement) extension;
                if (e.getElementName().equals("userinfo")) {
                    userInfoExtension = new UserInfoExtension();
                    String avatar = e.getValue("avatar");
                    String name = e.getValue("name");
                    userInfoExtension.setAvatarUrl(avatar);
                    userInfoExtension.setUserName(name);
                } else if (e.getElementName().equals("fileinfo")) {
                    fileInfoExtension = new FileInfoExtension();
                    String filename = e.getValue("filename");
                    fileInfoExtension.setFileName(filename);
                    // The type value must parse as an integer. Otherwise the outer catch ends the
                    // scan, but any extensions already parsed are still used below.
                    int filetype = Integer.valueOf(e.getValue("type"));
                    fileInfoExtension.setFileType(filetype);
                    try {
                        filetime = Long.valueOf(e.getValue("time"));
                        fileInfoExtension.setFileTime(filetime);
                    } catch (Exception e1) {
                        fileInfoExtension.setFileTime(0);
                    }

                    // The received file name is the download URL. It is replaced by a local path
                    // under the chat directory, named after the current time. The download runs
                    // asynchronously, so the stored message points to the file before it exists,
                    // and FileReceiveEvent signals when it has arrived.
                    String url = fileInfoExtension.getFileName();
                    File f = new File(buildFilePath("" + DateUtils.now()));
                    fileInfoExtension.setFileName(f.getPath());
                    HttpClient.getInstance().downloadFile(url, f.getAbsolutePath(), new HttpCallback() {
                        @Override
                        public void onSuccess(String result) {
                            super.onSuccess(result);
                            FileReceiveEvent event=new FileReceiveEvent();
                            event.userid =remoteId;
                            EventBus.getDefault().post(event);
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        // Without a userinfo extension, the name and avatar stay empty and overwrite whatever the
        // conversation held before.
        if (userInfoExtension != null) {
            remoteName = userInfoExtension.getUserName();
            remoteAvatar = ApiEndpoints.buildAvatarUrl(remoteId, userInfoExtension.getAvatarUrl());
        }

        long time = DateUtils.now();

        if (fileInfoExtension != null) {
            type = fileInfoExtension.getFileType();
            filePath = fileInfoExtension.getFileName();
            filetime = fileInfoExtension.getFileTime();
            // File types 1 and 2 get a fixed placeholder string as the conversation preview; any
            // other file type leaves the body null.
            switch (type) {
                case 1:
                    body = getResources().getString(R.string.Xmpp_txt_2);
                    break;
                case 2:
                    body = getResources().getString(R.string.Xmpp_txt_3);
                    break;
            }
        } else {
            body = message.getBody();
            type = 0;
            // A message with neither file info nor a body is dropped before any database write.
            if (body == null) {
                return;
            }
        }


        ConversationDao conversationDao = App.getApp().getUserDB().conversationDao();
        Conversation conversation = conversationDao.findByRemoteId(remoteId);
        // A new conversation is inserted first only to obtain its id, which the chat row below
        // needs; the update that follows fills in its fields. An existing conversation instead has
        // its unread count raised by one.
        if (conversation == null) {
            conversation = new Conversation();
            conversation.unreadcount = 1;
            conversation.id = conversationDao.insert(conversation);
        } else {
            conversation.unreadcount += 1;
        }

        conversation.remoteavatar = remoteAvatar;
        conversation.remoteid = remoteId;
        conversation.remotename = remoteName;
        conversation.time = time;
        conversation.type = type;
        conversation.file = filePath;
        conversation.text = body;

        conversationDao.update(conversation);


        ChatTable remotemsg = new ChatTable();
        remotemsg.remotename = remoteName;
        remotemsg.conversation_id = conversation.id;
        remotemsg.remoteavatar = remoteAvatar;
        remotemsg.remoteid = remoteId;
        remotemsg.time = time;
        remotemsg.issend = false;
        remotemsg.success = true;
        remotemsg.type = type;
        remotemsg.file = filePath;
        // The fileinfo time value is stored in interval; text messages keep 0.
        remotemsg.interval = filetime;
        remotemsg.text = body;
        App.getApp().getUserDB().chatDao().insert(remotemsg);

        // Posted after both writes, so subscribers that reload from the database see the new row.
        EventBus.getDefault().post(new NewXmppMessageEvent(remoteId));

        showChatNotification(conversation);
    }

    private void showChatNotification(Conversation conversation) {
        // Chat notifications appear only while the app is in the background; in the foreground,
        // the EventBus post is the only signal.
        boolean isForeground = SystemUtils.isAppForeground(getApplicationContext());

        if (isForeground) {
            return;
        } else {
            NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext(), CHANNEL);
            nb.setAutoCancel(true);
            nb.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher));
            nb.setSmallIcon(R.mipmap.ic_launcher);
            nb.setTicker(getResources().getString(R.string.Xmpp_txt_1));
            nb.setContentTitle(conversation.remotename);
            nb.setDefaults(Notification.DEFAULT_SOUND);// 设置这个标志当通知出现时便播放声音
            nb.setContentText(conversation.text);
            // The peer's numeric id serves as both the notification id and the request code, so
            // each peer has a single notification that newer messages replace. The remote id must
            // therefore parse as an int.
            int id = Integer.valueOf(conversation.remoteid);
            Intent in = new Intent("com.bratetix.onetwo.XmppReceiver_action");
            XmppEvent event = new XmppEvent();
            event.type = XmppEvent.CHAT;
            event.userid = conversation.remoteid;
            event.username = conversation.remotename;
            in.putExtra("xmppevent", event);
            nb.setContentIntent(PendingIntent.getBroadcast(getApplicationContext(),
                    id, in, PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // 第一个参数为通知的ID
            nm.notify(id, nb.build());
        }

    }
    // 构建接收文件的本地路径。
    private String buildFilePath(String filename) {
        return StoragePaths.CHAT_DIR + filename;
    }

}
