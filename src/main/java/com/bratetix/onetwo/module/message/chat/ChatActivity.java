/*
 * Shows a one-to-one chat with the user whose id comes in the intent: messages are paged from the
 * local chat database on worker threads, listed by a six-layout RecyclerView adapter, and sent as
 * text, picture or voice over an XMPP chat. Opening a user resets the paging bounds, fetches the
 * profile over HTTP, and only when that request ends loads the newest page. A send inserts and
 * shows a row first, then delivers it and stores the outcome, so failed rows show a resend button.
 * EventBus marker objects carry control back to the main thread, where the list is refreshed and
 * scrolled.
 */
package com.bratetix.onetwo.module.message.chat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.db.message.ChatDao;
import com.bratetix.onetwo.db.message.ChatTable;
import com.bratetix.onetwo.db.message.Conversation;
import com.bratetix.onetwo.db.message.ConversationDao;
import com.bratetix.onetwo.module.message.event.FileReceiveEvent;
import com.bratetix.onetwo.module.message.event.NewXmppMessageEvent;
import com.bratetix.onetwo.module.message.extension.FileInfoExtension;
import com.bratetix.onetwo.module.message.extension.UserInfoExtension;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.file.UpLoadFileResponse;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.widget.activity.largepic.LargePicActivity;
import com.bratetix.onetwo.widget.view.MyRecyclerView;
import com.bratetix.onetwo.widget.view.VoiceRecordView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtils;
import lib.util.PhotoUtil;
import lib.util.AudioPlayer;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.packet.Message;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ChatActivity extends BaseActivity {
    private PullLayout pullView;
    private MyRecyclerView rv_list;
    private ImageView iv_back;
    private ImageView iv_detail;
    private TextView tv_name;
    private TextView tv_send;
    private EditText et_input;
    private ImageView iv_voice;
    private TextView tv_voice;
    private ImageView iv_input;
    private ImageView iv_more;
    private VoiceRecordView recordview;
    private ChatAdapter mAdapter;
    private ArrayList<ChatTable> mMessages;
    private LinearLayout moreLL;
    private ImageView iv_choose;
    private ImageView iv_take;
    private int pageNum = 15;//读取数据库一次读取数据的条数
    private String mUserId;//聊天的目标用户id
    private String mUserName;
    /**
     * Marker event posted when the profile request ends, on success or failure; the same instance
     * is reused for every post, so only its type matters, and it selects onUserInfoChange.
     */
    private UserInfoData userInfoData = new UserInfoData();
    /**
     * Avatar update time from the profile response, combined with mUserId to build mRemoteAvatar.
     */
    private String mAvatarUpdate = "";
    /**
     * Empty means no avatar URL is known yet; getRemoteAvatar(table) then falls back to the avatar
     * stored on the message row.
     */
    private String mRemoteAvatar = "";
    private HashMap<Long, BubbleClickListener> mUserInfoListeners;//存放所有拥有用户信息点击的气泡
    private ExecutorService mExecutorService;
    private long firstId;//获取比firstid时间早的信息
    private long lastId;//获取比lastid时间新的信息
    /**
     * Written by the worker in queryChatFromDB and read by the ChatListData handler on the main
     * thread; -1 means leave the scroll position as it is.
     */
    private int scrollPosition = -1;
    /**
     * Reused marker events: ChatListData ends a pull refresh and may scroll to scrollPosition, and
     * ChatNewListData follows the bottom of the list; both only tell the adapter to redraw
     * mMessages.
     */
    private ChatListData chatListData = new ChatListData();
    private ChatNewListData chatNewListData = new ChatNewListData();
    private LinearLayout parentLL;
    private Chat mChat;
    private ChatManager mChatManager;
    /**
     * Smack passes true for chats created on this side, so only the chat opened by createChat
     * becomes mChat; chats begun by the other party do not replace it.
     */
    private ChatManagerListener mChatManagerListener = new ChatManagerListener() {
        @Override
        public void chatCreated(Chat chat, boolean b) {
            if (b) {
                mChat = chat;
            }
        }
    };
    private ConversationDao mConversationDao;
    private ChatDao mChatDao;
    private Conversation mConversation;
    /**
     * Prompts read in afterOnCreate and shown on the hold-to-talk button and the record view as
     * the gesture changes.
     */
    private String holdToTalkTip;
    private String releaseToSendTip;
    private String slideUpToCancelTip;
    private String releaseToCancelTip;
    private String tooShortTip;
    /**
     * Y position of the ACTION_DOWN on the talk button, compared with later positions to detect a
     * slide up.
     */
    private float downY;

    /**
     * Retargets a caller's intent, keeping its extras, to this activity; a null intent gives a
     * fresh one with no userid or nickname extras.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, ChatActivity.class);
        } else {
            intent.setClass(context, ChatActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * Puts the extras under the keys "userid" and "nickname", the same keys onGetIntent and
     * onNewIntent read.
     */
    public static void startFrom(Context context, String userid, String nikename) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("userid", userid);
        intent.putExtra("nickname", nikename);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_chat);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mUserId = intent.getStringExtra("userid");
        mUserName = intent.getStringExtra("nickname");
    }

    /**
     * The running activity is reused for another user: both fields are replaced, then newChat
     * resets paging, the title, the profile request, the XMPP chat and the list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mUserId = intent.getStringExtra("userid");
        mUserName = intent.getStringExtra("nickname");
        newChat();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * The prompt strings are read first because the recording and file-sending paths use them, and
     * initList must run before newChat, which clears mMessages and notifies mAdapter.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        txtPic = getResources().getString(R.string.Xmpp_txt_2);
        txtAudio = getResources().getString(R.string.Xmpp_txt_3);
        holdToTalkTip = getResources().getString(R.string.Chat_txt_2);
        releaseToSendTip = getResources().getString(R.string.Chat_txt_3);
        slideUpToCancelTip = getResources().getString(R.string.Chat_txt_4);
        releaseToCancelTip = getResources().getString(R.string.Chat_txt_5);
        tooShortTip = getResources().getString(R.string.Chat_txt_6);

        pullView.setNeedFooter(false);
        pullView.setNeedHeader(false);
        initList();
        newChat();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        iv_detail = findViewById(R.id.iv_detail);
        tv_name = findViewById(R.id.tv_name);
        tv_send = findViewById(R.id.tv_send);
        tv_voice = findViewById(R.id.tv_voice);
        et_input = findViewById(R.id.et_input);
        iv_voice = findViewById(R.id.iv_voice);
        iv_input = findViewById(R.id.iv_input);
        iv_more = findViewById(R.id.iv_more);
        iv_choose = findViewById(R.id.iv_choose);
        iv_take = findViewById(R.id.iv_take);
        moreLL = findViewById(R.id.moreLL);
        recordview = findViewById(R.id.recordview);
        pullView = findViewById(R.id.pullView);
        rv_list = findViewById(R.id.rv_list);
        parentLL = findViewById(R.id.parentLL);
    }

    /**
     * Every clickable view is routed to onClick, which switches on the view id.
     */
    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_detail.setOnClickListener(this);
        iv_voice.setOnClickListener(this);
        iv_input.setOnClickListener(this);
        tv_send.setOnClickListener(this);
        iv_take.setOnClickListener(this);
        iv_choose.setOnClickListener(this);
        iv_more.setOnClickListener(this);

        parentLL.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The root layout got shorter, as when the soft keyboard opens, so the list jumps
                // to its last message to keep the newest visible.
                if (bottom < oldBottom) {//软键盘弹出
                    rv_list.scrollToPositionWithOffset(mMessages.size() - 1, 0);
                }
            }
        });

        // Each pull reads the next page of messages older than firstId and puts it in front of the
        // list.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                queryChatFromDB();
            }
        });
        recordview.setListener(new VoiceRecordView.RecordListener() {
            @Override
            public void onStart() {
                tv_voice.setText(releaseToSendTip);
            }

            @Override
            public void onError() {
                tv_voice.setText(holdToTalkTip);
            }

            @Override
            public void onCancel() {
                tv_voice.setText(holdToTalkTip);
            }

            @Override
            public void onStop(String path, long durtion) {
                tv_voice.setText(holdToTalkTip);
                // The duration is in milliseconds, so a 400 ms recording is dropped with a toast
                // and never sent, while 500 ms or more goes to sendVoice.
                if (durtion < 500) {
                    showToastShort(tooShortTip);
                    return;
                }
                sendVoice(path, durtion);
            }
        });

        tv_voice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN://开始录音
                        downY = event.getY();
                        // Each recording gets a new file in the chat folder named after the
                        // current time.
                        recordview.startRecording(StoragePaths.CHAT_DIR + DateUtils.now() + ".mp3");
                        break;
                    case MotionEvent.ACTION_MOVE://是否停止录音
                        float moveY = event.getY();
                        // Screen Y grows downward, so this is a slide up of more than 150 px; for
                        // example, down at 900 and now at 700 gives 200, so the release-to-cancel
                        // prompt shows.
                        if (downY - moveY > 150) {
                            recordview.setTip(releaseToCancelTip);
                        } else {
                            recordview.setTip(slideUpToCancelTip);
                        }
                        break;
                    case MotionEvent.ACTION_UP://停止录音
                        float upY = event.getY();
                        // The same 150 px test on release decides between dropping the recording
                        // and stopping it, which ends in onStop with the file path and duration.
                        if (downY - upY > 150) {
                            recordview.cancelRecording();
                        } else {
                            recordview.stopRecording();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        recordview.cancelRecording();
                        break;
                }
                // Consuming every event, including ACTION_DOWN, keeps the move and up events of
                // this gesture coming to this listener.
                return true;
            }
        });

        // AudioPlayer is shared, so this listener is cleared in onDestroy. It animates whichever
        // bubble animationHolder points at.
        AudioPlayer.getInstance().setListener(new AudioPlayer.PlayerListener() {
            // Swaps the row's static voice icon for its animated view and starts the frame
            // animation set by the bubble click.
            @Override
            public void onStart() {
                if (animationHolder != null) {
                    if (animationHolder.animView != null) {
                        animationHolder.animView.setVisibility(View.VISIBLE);
                    }
                    if (animationHolder.voiceView != null) {
                        animationHolder.voiceView.setVisibility(View.GONE);
                    }
                }
                if (animationDrawable != null) {
                    animationDrawable.start();
                }
            }

            // Playback ended: the animation is rewound to its first frame and dropped, and the row
            // shows its static icon again.
            @Override
            public void onComplete() {
                if (animationDrawable != null) {
                    animationDrawable.stop();
                    animationDrawable.selectDrawable(0);
                    animationDrawable = null;
                }
                if (animationHolder != null) {
                    if (animationHolder.animView != null) {
                        animationHolder.animView.setVisibility(View.GONE);
                    }
                    if (animationHolder.voiceView != null) {
                        animationHolder.voiceView.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Same reset as on completion, for playback stopped early.
            @Override
            public void onStop() {
                if (animationDrawable != null) {
                    animationDrawable.stop();
                    animationDrawable.selectDrawable(0);
                    animationDrawable = null;
                }
                if (animationHolder != null) {
                    if (animationHolder.animView != null) {
                        animationHolder.animView.setVisibility(View.GONE);
                    }
                    if (animationHolder.voiceView != null) {
                        animationHolder.voiceView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Voice mode and the camera go through the permission helper, which calls voiceMode or
     * takeCamera once granted; picking a picture uses request code 5, which onActivityResult
     * matches.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_send:
                sendText();
                break;
            case R.id.iv_detail:
                UserInfoActivity.startFrom(this, mUserId);
                break;
            case R.id.iv_voice:
                ChatPermissions.requestAudioPermission(this);
                break;
            case R.id.iv_input:
                inputMode();
                break;
            case R.id.iv_choose:
                PhotoUtil.pickImage(this, 5);
                break;
            case R.id.iv_take:
                ChatPermissions.requestCameraPermission(this);
                break;
            case R.id.iv_more:
                if (moreLL.getVisibility() == View.VISIBLE) {
                    moreLL.setVisibility(View.GONE);
                } else {
                    moreLL.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * The player is shared, so playback stops whenever this page leaves the foreground.
     */
    @Override
    protected void onPause() {
        AudioPlayer.getInstance().stop();
        super.onPause();
    }

    /**
     * Releases the shared player listener, EventBus, the cached bubble listeners, the worker pool
     * and the XMPP chat and its listener.
     */
    @Override
    protected void onDestroy() {
        AudioPlayer.getInstance().setListener(null);
        EventBus.getDefault().unregister(this);
        clearItemListener();
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        if (mChatManager != null) {
            mChatManager.removeChatListener(mChatManagerListener);
        }
        if (mChat != null) {
            mChat.close();
        }
        super.onDestroy();
    }

    /**
     * Resets every per-user state and starts the load chain for the user in mUserId.
     */
    private void newChat() {
        // MAX_VALUE means before everything and MIN_VALUE after nothing, so the first read returns
        // the newest page and its last id always moves lastId.
        firstId = Long.MAX_VALUE;
        lastId = Long.MIN_VALUE;
        // The conversation and avatar of the user shown before are not this user's.
        mConversation = null;
        mRemoteAvatar = "";
        tv_name.setText(mUserName);
        inputMode();
        // The progress indicator stays until onUserInfoChange, which runs when the profile request
        // ends and then reads the first page from the database.
        showProgress();
        getUserInfo();
        createChat();
        mMessages.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Text mode: the edit box replaces the hold-to-talk button; INVISIBLE keeps the hidden view's
     * space in the layout.
     */
    private void inputMode() {
        iv_voice.setVisibility(View.VISIBLE);
        iv_input.setVisibility(View.INVISIBLE);
        et_input.setVisibility(View.VISIBLE);
        tv_voice.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs only once RECORD_AUDIO is granted and swaps the edit box for the hold-to-talk button.
     */
    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    public void voiceMode() {
        iv_voice.setVisibility(View.INVISIBLE);
        iv_input.setVisibility(View.VISIBLE);
        et_input.setVisibility(View.INVISIBLE);
        tv_voice.setVisibility(View.VISIBLE);
    }

    private String mTakePhoto;//相机拍的照片的地址

    /**
     * The target path is kept in mTakePhoto so onActivityResult can send that file for request
     * code 6.
     */
    @NeedsPermission(Manifest.permission.CAMERA)//权限通过后才会执行
    public void takeCamera() {
        mTakePhoto = StoragePaths.CHAT_DIR + DateUtils.now() + ".jpg";
        PhotoUtil.takePhoto(this, new File(mTakePhoto), 6);
    }

    /**
     * Loads the remote user's profile and posts userInfoData on success and on failure, so the
     * page always goes on to read its messages.
     */
    private void getUserInfo() {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/users/detail/" + mUserId + "?", null, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    User user = gson.fromJson(result, User.class);
                    // Only api code "200" updates the name and avatar; another code or a parse
                    // error leaves the previous values and still posts the event.
                    if (user.getApi_code().equals("200")) {
                        mUserName = user.nickname;
                        mAvatarUpdate = user.update_avatar_time;
                        mRemoteAvatar = ApiEndpoints.buildAvatarUrl(mUserId, mAvatarUpdate);
                    }
                } catch (Exception e) {

                }
                EventBus.getDefault().post(userInfoData);
            }

            @Override
            public void onFailure(Throwable ex) {
                super.onFailure(ex);
                EventBus.getDefault().post(userInfoData);
            }
        });
    }

    /**
     * The adapter works on mMessages itself, so rows added to that list appear after the next
     * notify.
     */
    private void initList() {
        mMessages = new ArrayList<>();
        mAdapter = new ChatAdapter(this, mMessages);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        rv_list.setAdapter(mAdapter);
    }

    /**
     * Runs on the worker pool; the page size is pageNum and the bound is firstId, and the result
     * is put in front of the list on the main thread.
     */
    private void queryChatFromDB() {//从数据库中查找本用户发的和别人发给本用户的聊天数据
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChatTable> list = (ArrayList<ChatTable>) getChatDao().getMessagesBefore(mUserId, firstId, pageNum);
                if (list != null && list.size() != 0) {
                    // Sorting by time puts the oldest row at index 0, whose id becomes the bound
                    // for the next, older page.
                    sortMessages(list);
                    firstId = list.get(0).id;
                    ChatTable last = list.get(list.size() - 1);
                    // Only a page newer than what is shown, the first one, moves lastId and
                    // rewrites the conversation row from its last message, zeroing the unread
                    // count; older pages leave both.
                    if (last.id > lastId) {
                        lastId = last.id;
                        upDateConversation(last);
                    }
                    // With a page of 15 rows the scroll goes to index 14, the newest row of the
                    // page just added, which sits right above the rows shown before.
                    scrollPosition = list.size() - 1;
                } else {
                    scrollPosition = -1;
                }
                // The list behind the adapter changes on the main thread, and the event that
                // refreshes the adapter is posted after it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null) {
                            mMessages.addAll(0, list);
                        }
                        EventBus.getDefault().post(chatListData);
                    }
                });
            }
        });
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private ArrayList<ChatTable> sortMessages(ArrayList<ChatTable> list) {
        Collections.sort(list, new MessageTimeComparator());
        return list;
    }

    /**
     * Orders rows by ascending time; Collections.sort is stable, so rows with equal times keep the
     * order the database gave.
     */
    private class MessageTimeComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareTime((ChatTable) lhs, (ChatTable) rhs);
        }

        public int compareTime(ChatTable left, ChatTable right) {
            long l1 = left.time;
            long l2 = right.time;
            if (l1 > l2) {
                return 1;
            } else if (l1 < l2) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Reads rows after lastId for this user and appends them in the order returned, without
     * sorting; an empty result changes nothing and posts no event.
     */
    private void queryNewFromDB() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChatTable> list = (ArrayList<ChatTable>) getChatDao().getMessagesAfter(mUserId, lastId);
                if (list != null && list.size() != 0) {
                    ChatTable last = list.get(list.size() - 1);
                    lastId = last.id;
                    upDateConversation(last);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMessages.addAll(list);
                            EventBus.getDefault().post(chatNewListData);
                        }
                    });
                }
            }
        });
    }

    /**
     * Keeps one conversation row per remote user: if none exists a blank row is inserted to get
     * its id, then every summary field is copied from the given message and saved, with the unread
     * count set to zero.
     */
    private void upDateConversation(ChatTable table) {
        mConversation = getConversationDao().findByRemoteId(mUserId);
        if (mConversation == null) {
            mConversation = new Conversation();
            long id = getConversationDao().insert(mConversation);
            mConversation.id = id;
        }
        mConversation.remoteavatar = getRemoteAvatar(table);
        mConversation.remotename = getRemoteName(table);
        mConversation.remoteid = mUserId;
        mConversation.unreadcount = 0;
        mConversation.type = table.type;
        mConversation.time = table.time;
        mConversation.file = table.file;
        mConversation.latlng = table.latlng;
        mConversation.text = table.text;
        getConversationDao().update(mConversation);
    }

    /**
     * Fetched once from the current user's database and cached for the activity's lifetime.
     */
    private ChatDao getChatDao() {
        if (mChatDao == null) {
            mChatDao = App.getApp().getUserDB().chatDao();
        }
        return mChatDao;
    }

    private ConversationDao getConversationDao() {
        if (mConversationDao == null) {
            mConversationDao = App.getApp().getUserDB().conversationDao();
        }
        return mConversationDao;
    }

    /**
     * Prefers the avatar URL from the profile; with none known, the row's own stored avatar is
     * used.
     */
    private String getRemoteAvatar(ChatTable table) {
        if (TextUtils.isEmpty(mRemoteAvatar)) {
            return table.remoteavatar;
        }
        return mRemoteAvatar;
    }

    /**
     * With no profile avatar, builds a URL with no update time and caches it, so later calls and
     * getRemoteAvatar(table) return that URL.
     */
    private String getRemoteAvatar() {
        if (TextUtils.isEmpty(mRemoteAvatar)) {
            mRemoteAvatar = ApiEndpoints.buildAvatarUrl(mUserId, null);
        }
        return mRemoteAvatar;
    }

    /**
     * Prefers the name from the intent or profile, and falls back to the name stored on the row.
     */
    private String getRemoteName(ChatTable table) {
        if (TextUtils.isEmpty(mUserName)) {
            return table.remotename;
        }
        return mUserName;
    }

    /**
     * Tears down the previous listener and chat first, so switching users through onNewIntent
     * leaves no old listener registered; with no connection no new chat is opened.
     */
    private void createChat() {
        if (mChatManager != null) {
            mChatManager.removeChatListener(mChatManagerListener);
        }
        if (mChat != null) {
            mChat.close();
        }
        XMPPConnection connection = App.getApp().getXmppConnection();
        if (connection != null) {
            mChatManager = ChatManager.getInstanceFor(connection);
            mChatManager.addChatListener(mChatManagerListener);
            // The address is the user id, "@" and the IM host; the new chat reaches mChat through
            // the listener's chatCreated callback.
            mChatManager.createChat(mUserId + "@" + ApiEndpoints.IM_BASE_HOST);
        }
    }

    /**
     * Blocking upload, called from worker tasks. It returns the parsed response only for api code
     * "200", and null when there is no response, the body cannot be read, the JSON does not parse,
     * or another code comes back.
     */
    private UpLoadFileResponse upLoadFile(String filePath) {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.setAction("message_upload");
        params.put("token", App.getApp().getUserInfo().token);
        params.put("file", new File(filePath));

        Response response = HttpClient.getInstance().postSync(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", params, new HttpCallback());
        if (response == null) {
            return null;
        }
        String s = null;
        try {
            s = response.body().string();
        } catch (IOException e) {

        }
        UpLoadFileResponse uploadRes = null;
        if (response != null) {
            try {
                Gson gson = new Gson();
                uploadRes = gson.fromJson(s, UpLoadFileResponse.class);
                if (uploadRes.getApi_code().equals("200")) {//成功
                    return uploadRes;
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Also reached after a failed profile request; it refreshes the title with whatever name is
     * current and loads the first page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfoData data) {
        dismissProgress();
        tv_name.setText(mUserName);
        queryChatFromDB();
    }

    /**
     * Posted after page reads and after sends and resends, so rows redraw with their new success
     * flags.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatListChange(ChatListData data) {
        pullView.finishRefresh();
        mAdapter.notifyDataSetChanged();
        if (scrollPosition >= 0) {
            rv_list.scrollToPositionWithOffset(scrollPosition, 0);
        }
    }

    /**
     * Follows the bottom only if the user is near it: with 20 rows and last visible position 17,
     * 19 - 17 = 2 scrolls; at position 16, 3 does not, so reading older rows is not interrupted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatListChange(ChatNewListData data) {
        mAdapter.notifyDataSetChanged();
        if (mMessages.size() - 1 - rv_list.getLastVisiblePosition() <= 2) {
            rv_list.scrollToPositionWithOffset(mMessages.size() - 1, 0);
        }
    }

    /**
     * Runs off the main thread and only for the user on screen; queryNewFromDB just submits a
     * task.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        if (mUserId.equals(event.remoteid)) {
            queryNewFromDB();
        }
    }

    /**
     * A file for the user on screen has arrived, so visible rows redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileReceived(FileReceiveEvent event) {
        if (event.userid.equals(mUserId)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The request proceeds at once, without showing an explanation first.
     */
    @OnShowRationale(Manifest.permission.RECORD_AUDIO)
    public void showAudioPermissionTip(PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO)
    public void onAudioPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
    public void onAudioPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    public void showCameraPermissionTip(PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void onCameraPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void onCameraPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }


    /**
     * Forwards the result to the helper, which calls the granted, denied or never-ask method for
     * the matching request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ChatPermissions.onPermissionsResult(ChatActivity.this, requestCode, grantResults);
    }

    /**
     * Adapter hooks of BaseAdapter: getItemViewType picks one of six layouts, and the create and
     * bind hooks go to createHolder and bindHolder.
     */
    private class ChatAdapter extends BaseAdapter {

        public ChatAdapter(Context context, ArrayList<ChatTable> list) {
            super(context, list);
        }

        /**
         * Sent rows map types 0, 1 and 2 to view types 0 to 2 and received rows to 3 to 5; for
         * example, a received picture (type 1) is 4, and any unknown type falls back to the text
         * layout of its side.
         */
        @Override
        public int getItemViewType(int position) {
            ChatTable table = (ChatTable) getItem(position);
            if (table.issend) {//true表示自己发的
                if (table.type == 0) {
                    return 0;
                } else if (table.type == 1) {
                    return 1;
                } else if (table.type == 2) {
                    return 2;
                } else {
                    return 0;
                }
            } else {
                if (table.type == 0) {
                    return 3;
                } else if (table.type == 1) {
                    return 4;
                } else if (table.type == 2) {
                    return 5;
                } else {
                    return 3;
                }
            }
        }

        /**
         * View types 0 to 2 inflate right-side layouts and 3 to 5 left-side ones, matching
         * getItemViewType.
         */
        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View v = null;
            if (viewType == 0) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_right_txt, parent, false);
            } else if (viewType == 1) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_right_pic, parent, false);
            } else if (viewType == 2) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_right_voice, parent, false);
            } else if (viewType == 3) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_left_txt, parent, false);
            } else if (viewType == 4) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_left_pic, parent, false);
            } else if (viewType == 5) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.item_chat_left_voice, parent, false);
            }
            return v;
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View v, int viewType) {
            return createHolder(parent, v, viewType);
        }

        protected MessageViewHolder createHolder(ViewGroup parent, View v, int viewType) {
            return new MessageViewHolder(v);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((MessageViewHolder) holder, position);
        }

        /**
         * Every row gets avatar, time and resend state; then text, picture or voice content is
         * filled by type, and an unknown type gets only the common part.
         */
        protected void bindHolder(MessageViewHolder holder, int position) {
            ChatTable table = (ChatTable) getItem(position);
            showCommon(holder, position, table);
            if (table.type == 0) {
                showTxt(holder, position, table);
            } else if (table.type == 1) {
                showPic(holder, position, table);
            } else if (table.type == 2) {
                showVoice(holder, position, table);
            }
        }
    }

    /**
     * Sent rows show the signed-in user's avatar and received rows the remote user's; a row failed
     * to send shows its resend view.
     */
    private void showCommon(MessageViewHolder holder, final int position, final ChatTable item) {
        if (item.issend) {//true表示自己发的
            String avatar = ApiEndpoints.buildAvatarUrl(App.getApp().getUserInfo().userid, App.getApp().getUserInfo().update_avatar_time);
            ImageLoader.loadResized(this, holder.avatarView, 100, 100, avatar);
        } else {
            ImageLoader.loadResized(this, holder.avatarView, 100, 100, getRemoteAvatar(item));
        }
        if (needShowTime(position)) {
            holder.timeView.setText(DateUtils.formatRelativeTime(item.time, "MM-dd HH:mm"));
            holder.timeView.setVisibility(View.VISIBLE);
        } else {
            holder.timeView.setVisibility(View.INVISIBLE);
        }
        if (item.success) {
            holder.resendView.setVisibility(View.INVISIBLE);
        } else {
            holder.resendView.setVisibility(View.VISIBLE);
        }
        // The listener is attached even when the resend view is hidden; the cached listener tells
        // its views apart by id.
        holder.resendView.setOnClickListener(addItemListener(item.id, item, holder));
    }

    /**
     * A time label shows on the first row and wherever the gap to the row above exceeds 15 whole
     * minutes; for example, 10:00 then 10:20 shows it, while 10:00 then 10:15:59 gives 15 after
     * integer division and hides it.
     */
    private boolean needShowTime(int position) {
        if (position == 0) {
            return true;
        } else {
            long lastTime = mMessages.get(position - 1).time;
            long currentTime = mMessages.get(position).time;
            if (Math.abs((currentTime - lastTime) / 1000 / 60) > 15) {
                return true;
            } else {
                return false;
            }
        }
    }

    private void showTxt(MessageViewHolder holder, int position, ChatTable item) {
        holder.textView.setText(item.text);
    }

    /**
     * Tapping the bubble opens the picture full size through the cached listener.
     */
    private void showPic(MessageViewHolder holder, int position, ChatTable item) {
        ImageLoader.load(this, holder.picView, item.file);
        holder.bubbleView.setOnClickListener(addItemListener(item.id, item, holder));
    }

    private void showVoice(MessageViewHolder holder, int position, ChatTable item) {
        // Integer division truncates the milliseconds, so 2900 ms is shown as 2".
        int seconds = (int) (item.interval / 1000);
        holder.intervalView.setText(seconds + "\"");
        holder.bubbleView.setOnClickListener(addItemListener(item.id, item, holder));

    }

    /**
     * One holder type serves all six layouts; an id missing from a layout, such as iv_pic in a
     * text row, leaves that field null.
     */
    private class MessageViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatarView;
        private TextView timeView;
        private View resendView;
        private View bubbleView;

        private TextView textView;

        private ImageView picView;

        private TextView intervalView;
        private ImageView voiceView;
        private ImageView animView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.iv_avatar);
            timeView = itemView.findViewById(R.id.tv_time);
            resendView = itemView.findViewById(R.id.v_resend);
            textView = itemView.findViewById(R.id.tv_text);
            picView = itemView.findViewById(R.id.iv_pic);
            intervalView = itemView.findViewById(R.id.tv_interval);
            voiceView = itemView.findViewById(R.id.iv_voice);
            animView = itemView.findViewById(R.id.iv_anim);
            bubbleView = itemView.findViewById(R.id.bubbleLL);
        }
    }

    /**
     * Listeners are cached per message id, so a rebound row gets the same listener, now pointed at
     * its current holder.
     */
    private BubbleClickListener addItemListener(long id, ChatTable table, MessageViewHolder holder) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        BubbleClickListener listener = mUserInfoListeners.get(id);
        if (listener == null) {
            listener = new BubbleClickListener(table, holder);
            mUserInfoListeners.put(id, listener);
        } else {
            listener.updateViewHolder(holder);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }


    /**
     * Handles taps on the bubble and the resend view of one message; the holder is replaced on
     * each rebind, so voice playback animates the row on screen.
     */
    private class BubbleClickListener implements View.OnClickListener {
        private ChatTable chatTable;
        private MessageViewHolder viewHolder;

        public BubbleClickListener(ChatTable chatTable, MessageViewHolder viewHolder) {
            this.chatTable = chatTable;
            this.viewHolder = viewHolder;
        }

        public void updateViewHolder(MessageViewHolder holder) {
            this.viewHolder = holder;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bubbleLL:
                    if (chatTable.type == 1) {
                        LargePicActivity.startFrom(ChatActivity.this, chatTable.file);
                    } else if (chatTable.type == 2) {
                        // Any previous voice animation is stopped and its row restored first, so
                        // only the newly tapped row animates.
                        if (animationDrawable != null) {
                            animationDrawable.stop();
                            animationDrawable.selectDrawable(0);
                        }
                        if (animationHolder != null) {
                            animationHolder.animView.setVisibility(View.GONE);
                            animationHolder.voiceView.setVisibility(View.VISIBLE);
                        }
                        // The drawable and holder are kept in fields that the shared player's
                        // listener uses to start and stop this row's animation.
                        animationDrawable = (AnimationDrawable) viewHolder.animView.getDrawable();
                        animationHolder = viewHolder;
                        AudioPlayer.getInstance().play(chatTable.file);
                    }
                    break;
                case R.id.v_resend:
                    resendMessage(chatTable);
                    break;
            }
        }
    }

    /**
     * Shared between bubble clicks and the player listener; they point at the voice row playing or
     * last played.
     */
    private AnimationDrawable animationDrawable;
    private MessageViewHolder animationHolder;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 5 is a gallery pick whose path comes from the returned URI; request 6 is the
        // camera, whose file path was stored in mTakePhoto before the capture.
        if (resultCode == RESULT_OK) {
            if (requestCode == 5) {
                String path = PhotoUtil.getImagePath(ChatActivity.this, data.getData());
                sendPic(path);
            } else if (requestCode == 6) {
                sendPic(mTakePhoto);
            }
        }
    }

    /**
     * Summary texts stored on picture and voice rows, read from resources in afterOnCreate.
     */
    private String txtPic;
    private String txtAudio;

    private void sendPic(String path) {
        sendFile(1, path, 0);
    }

    private void sendVoice(String path, long durtion) {
        sendFile(2, path, durtion);
    }

    /**
     * Empty input is ignored; the box is cleared at once, and the row is built, stored, shown and
     * sent on a worker thread.
     */
    private void sendText() {
        // Read on the main thread, and handed to the worker as sendTxt, so a second send cannot
        // change the text of the first.
        final String sendTxt = et_input.getText().toString();
        if (TextUtils.isEmpty(sendTxt)) {//不允许发布空的聊天信息
            return;
        }
        et_input.setText("");
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ChatTable chatTable = new ChatTable();
                chatTable.type = 0;
                chatTable.remotename = mUserName;
                chatTable.remoteid = mUserId;
                chatTable.remoteavatar = getRemoteAvatar();
                chatTable.time = DateUtils.now();
                chatTable.issend = true;
                chatTable.text = sendTxt;
                chatTable.success = true;
                // Only the first send of a new conversation creates its row here, so
                // conversation_id can be set before the insert.
                if (mConversation == null) {
                    upDateConversation(chatTable);
                }
                chatTable.conversation_id = mConversation.id;
                // The insert returns the row id, which becomes the message id and the key of its
                // cached bubble listener.
                chatTable.id = getChatDao().insert(chatTable);
                addSent(chatTable);
                // lastId moves past this row, so a later read of newer rows does not add it a
                // second time.
                lastId = chatTable.id;

                // Delivery happens after the row is on screen; the outcome is saved and the redraw
                // event shows or hides the resend view.
                boolean success = sendXmppTxt(sendTxt);
                chatTable.success = success;
                getChatDao().update(chatTable);
                EventBus.getDefault().post(chatListData);
                // The conversation summary is rewritten from this message, as the newest one.
                upDateConversation(chatTable);
            }
        });
    }

    /**
     * Shows a message being sent: the list behind the adapter changes on the main thread, and the
     * event that refreshes the adapter is posted after it.
     */
    private void addSent(final ChatTable chatTable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMessages.add(chatTable);
                EventBus.getDefault().post(chatNewListData);
            }
        });
    }

    /**
     * The body is sent with an empty language tag and a user extension carrying the sender's
     * avatar update time and nickname; any exception from sending returns false.
     */
    private boolean sendXmppTxt(String text) {
        boolean success = false;
        Message message = new Message();
        message.addBody("", text);
        UserInfoExtension ui = new UserInfoExtension();
        ui.setAvatarUrl(App.getApp().getUserInfo().update_avatar_time);
        ui.setUserName(App.getApp().getUserInfo().nickname);
        message.addExtension(ui);
        try {
            mChat.sendMessage(message);
            success = true;
        } catch (Exception e) {

        }
        return success;
    }

    /**
     * Type 1 is a picture and type 2 is voice. The interval is the voice length in ms, and 0 for
     * pictures. Each task keeps its own values, so two quick sends do not mix their files.
     */
    private void sendFile(final int type, final String path, final long interval) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ChatTable chatTable = new ChatTable();
                chatTable.type = type;
                chatTable.remotename = mUserName;
                chatTable.remoteid = mUserId;
                chatTable.remoteavatar = getRemoteAvatar();
                chatTable.time = DateUtils.now();
                chatTable.issend = true;
                chatTable.interval = interval;
                chatTable.file = path;
                switch (type) {
                    case 1:
                        chatTable.text = txtPic;
                        break;
                    case 2:
                        chatTable.text = txtAudio;
                        break;
                }
                chatTable.success = true;
                if (mConversation == null) {
                    upDateConversation(chatTable);
                }
                chatTable.conversation_id = mConversation.id;
                chatTable.id = getChatDao().insert(chatTable);
                addSent(chatTable);
                lastId = chatTable.id;

                boolean success = sendXmppFile(type, path, interval);
                chatTable.success = success;
                getChatDao().update(chatTable);
                EventBus.getDefault().post(chatListData);
                upDateConversation(chatTable);
            }
        });
    }


    /**
     * The file is uploaded first; the message then has no body, only the user extension and a file
     * extension with type, interval and the uploaded URL. A failed upload returns false without
     * sending.
     */
    private boolean sendXmppFile(int type, String path, long interval) {
        boolean success = false;
        UpLoadFileResponse uploadRes = upLoadFile(path);
        if (uploadRes != null) {
            Message message = new Message();
            UserInfoExtension ui = new UserInfoExtension();
            ui.setAvatarUrl(App.getApp().getUserInfo().update_avatar_time);
            ui.setUserName(App.getApp().getUserInfo().nickname);
            message.addExtension(ui);

            FileInfoExtension fi = new FileInfoExtension();
            fi.setFileType(type);
            fi.setFileTime(interval);
            fi.setFileName(uploadRes.url);
            message.addExtension(fi);
            try {
                mChat.sendMessage(message);
                success = true;
            } catch (Exception e) {

            }
        }
        return success;
    }

    /**
     * Types other than 0, 1 and 2 do nothing.
     */
    private void resendMessage(final ChatTable chatTable) {
        // Resend reuses the existing row and only updates its success flag. The conversation
        // summary is left unchanged. Each task works on its own row.
        switch (chatTable.type) {
            case 0:
                if (mExecutorService == null) {
                    mExecutorService = Executors.newCachedThreadPool();
                }
                mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = sendXmppTxt(chatTable.text);
                        chatTable.success = success;
                        getChatDao().update(chatTable);
                        EventBus.getDefault().post(chatListData);
                    }
                });
                break;
            case 1:
            case 2:
                if (mExecutorService == null) {
                    mExecutorService = Executors.newCachedThreadPool();
                }
                mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = sendXmppFile(chatTable.type, chatTable.file, chatTable.interval);
                        chatTable.success = success;
                        getChatDao().update(chatTable);
                        EventBus.getDefault().post(chatListData);
                    }
                });
                break;
        }
    }
}
