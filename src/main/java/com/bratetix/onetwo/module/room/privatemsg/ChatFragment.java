/*
 * Shows a one-to-one chat with a single remote user. It loads that user's profile over HTTP, pages
 * stored messages out of the local database on a background executor, and sends text, picture and
 * voice messages through a Smack XMPP Chat. Start-up is event-driven: newChat calls getUserInfo,
 * whose reply posts UserInfoData; onUserInfoChange then loads the first page, and that load posts
 * ChatListData to refresh the list. Every send and every incoming message ends in a
 * ChatNewListData post, which redraws the list and may scroll it. mMessages is the adapter's
 * backing list and is changed on the main thread through mMainHandler. firstId and lastId bound
 * the ids already loaded, and the send fields are set and read inside synchronized blocks on the
 * fragment.
 */
package com.bratetix.onetwo.module.room.privatemsg;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.db.message.ChatDao;
import com.bratetix.onetwo.db.message.ChatTable;
import com.bratetix.onetwo.db.message.Conversation;
import com.bratetix.onetwo.db.message.ConversationDao;
import com.bratetix.onetwo.module.message.chat.ChatListData;
import com.bratetix.onetwo.module.message.chat.ChatNewListData;
import com.bratetix.onetwo.module.message.chat.UserInfoData;
import com.bratetix.onetwo.module.message.event.FileReceiveEvent;
import com.bratetix.onetwo.module.message.event.NewXmppMessageEvent;
import com.bratetix.onetwo.module.message.extension.FileInfoExtension;
import com.bratetix.onetwo.module.message.extension.UserInfoExtension;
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
import lib.util.AudioPlayer;
import lib.util.DateUtils;
import lib.util.DisplayUtils;
import lib.util.KeyboardUtils;
import lib.util.PhotoUtil;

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
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;
import permissions.dispatcher.OnShowRationale;

@RuntimePermissions
public class ChatFragment extends BaseFragment implements ViewTreeObserver.OnGlobalLayoutListener {

    private ImageView iv_back;
    private TextView tv_name;
    private TextView tv_send;
    private TextView tv_voice;
    private EditText et_input;
    private ImageView iv_voice;
    private ImageView iv_input;
    private ImageView iv_more;
    private ImageView iv_choose;
    private ImageView iv_take;
    private LinearLayout moreLL;
    private VoiceRecordView recordview;
    private PullLayout pullView;
    private MyRecyclerView rv_list;
    private LinearLayout parentLL;
    private TextView tv_input;
    private LinearLayout editLL;
    /**
     * Starts true, so the first layout pass with no keyboard runs hideEdit. Each branch of
     * onGlobalLayout acts only when this flag disagrees with what it detected, so the layout
     * params are not reset on every pass.
     */
    private boolean isEditShow = true;
    /**
     * Reused on every layout pass to receive the window's visible frame, so no new Rect is made
     * each time.
     */
    private Rect inputRect = new Rect();

    /**
     * The layout params of parentLL, read on the first onGlobalLayout and then changed in place to
     * lift the panel above the keyboard.
     */
    private RelativeLayout.LayoutParams lPLL;

    /**
     * This is the same list instance that ChatAdapter was built with, so it must be changed in
     * place and never replaced. Rows are kept oldest first: pages are prepended and new rows are
     * appended.
     */
    private ArrayList<ChatTable> mMessages;
    private ChatAdapter mAdapter;

    private ChatListener listener;

    /**
     * The avatar update time from the profile reply; it goes into buildAvatarUrl with the user id.
     */
    private String mAvatarUpdate = "";
    /**
     * Stays empty until the profile reply arrives or getRemoteAvatar() fills it in.
     * getRemoteAvatar(ChatTable) uses the row's stored avatar while this is empty.
     */
    private String mRemoteAvatar = "";
    /**
     * The posted instance carries no data of its own. onUserInfoChange reads the updated name from
     * this fragment's fields.
     */
    private UserInfoData userInfoData = new UserInfoData();
    private Conversation mConversation;

    private String txtPic;
    private String txtAudio;
    private String holdToTalkTip;
    private String releaseToSendTip;
    private String slideUpToCancelTip;
    private String releaseToCancelTip;
    private String tooShortTip;

    /**
     * The number of rows requested per older-history page from getMessagesBefore.
     */
    private int pageNum = 15;

    /**
     * The list index to scroll to after a page of older rows is prepended. It is set to the page
     * size minus one, which is the last of the new rows; -1 means no scroll.
     */
    private int scrollPosition = -1;
    /**
     * These two event instances are reused for every post. Their different types choose which
     * onChatListChange overload runs.
     */
    private ChatListData chatListData = new ChatListData();
    private ChatNewListData chatNewListData = new ChatNewListData();

    private ChatDao mChatDao;
    private ConversationDao mConversationDao;
    private ExecutorService mExecutorService;
    /**
     * Bound to the main looper so worker threads can hand list changes to the thread where the
     * adapter reads mMessages.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * The smallest id loaded so far, used as the cursor for fetching older pages.
     */
    private long firstId;
    /**
     * The largest id loaded or sent so far. queryNewFromDB fetches only rows above it.
     */
    private long lastId;

    /**
     * The Y position of the press on the voice button; upward travel from it decides whether the
     * recording is cancelled.
     */
    private float downY;
    private ChatManager mChatManager;
    private Chat mChat;
    /**
     * Keeps only chats whose created-locally flag is true, such as the one opened in createChat.
     * Chats started from the remote side are not stored here.
     */
    private ChatManagerListener mChatManagerListener = new ChatManagerListener() {
        @Override
        public void chatCreated(Chat chat, boolean b) {
            if (b) {
                mChat = chat;
            }
        }
    };

    /**
     * The row most recently passed to resendMessage.
     */
    private ChatTable mOperateChat;
    /**
     * The file path handed to the camera. onActivityResult reads it back for request code 6,
     * because that result carries no path.
     */
    private String mTakePhoto;

    /**
     * The frame animation of the voice bubble that is playing now. It is shared between
     * BubbleClickListener and the AudioPlayer listener.
     */
    private AnimationDrawable animationDrawable;
    /**
     * The holder whose icons were swapped for playback, so they can be swapped back when playback
     * stops or moves to another bubble.
     */
    private MessageViewHolder animationHolder;

    /**
     * The host receives onBack when the back icon is tapped.
     */
    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSetContentView(Bundle bundle) {
        setContentView(R.layout.fragment_chat);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means the subscribers are already in place for any
        // event posted during the base class's create work.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // The remote user id is read from the "userid" key. It is used directly in the database
        // queries, the XMPP address and mUserId.equals in onNewXmppMessage, so the bundle must
        // carry it.
        mUserId = bundle.getString("userid");
        mUserName = bundle.getString("nickname");
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // UI strings are read once here, so worker threads building rows in sendFile do not touch
        // resources.
        txtPic = getResources().getString(R.string.Xmpp_txt_2);
        txtAudio = getResources().getString(R.string.Xmpp_txt_3);
        holdToTalkTip = getResources().getString(R.string.Chat_txt_2);
        releaseToSendTip = getResources().getString(R.string.Chat_txt_3);
        slideUpToCancelTip = getResources().getString(R.string.Chat_txt_4);
        releaseToCancelTip = getResources().getString(R.string.Chat_txt_5);
        tooShortTip = getResources().getString(R.string.Chat_txt_6);

        // Turns off both the header and the footer of the pull layout.
        pullView.setNeedFooter(false);
        pullView.setNeedHeader(false);
        // initList must run before newChat, because newChat clears mMessages and notifies
        // mAdapter.
        initList();
        newChat();
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // A bottom margin of twice the content height pushes the edit bar out of view.
        // onGlobalLayout later sets it to the keyboard height.
        setEditLLBottom(DisplayUtils.getContentHeight(getContext()) * 2);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_voice = (TextView) findViewById(R.id.tv_voice);
        et_input = (EditText) findViewById(R.id.et_input);
        iv_voice = (ImageView) findViewById(R.id.iv_voice);
        iv_input = (ImageView) findViewById(R.id.iv_input);
        iv_more = (ImageView) findViewById(R.id.iv_more);
        iv_choose = (ImageView) findViewById(R.id.iv_choose);
        iv_take = (ImageView) findViewById(R.id.iv_take);
        moreLL = (LinearLayout) findViewById(R.id.moreLL);
        recordview = (VoiceRecordView) findViewById(R.id.recordview);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        tv_input = (TextView) findViewById(R.id.tv_input);
        editLL = (LinearLayout) findViewById(R.id.editLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_voice.setOnClickListener(this);
        iv_input.setOnClickListener(this);
        tv_send.setOnClickListener(this);
        iv_take.setOnClickListener(this);
        iv_choose.setOnClickListener(this);
        iv_more.setOnClickListener(this);
        tv_input.setOnClickListener(this);

        // When parentLL's bottom edge moves up, for example when it is lifted above the keyboard,
        // the list jumps to the newest row so it stays in view.
        parentLL.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if(bottom<oldBottom){
                    rv_list.scrollToPositionWithOffset(mMessages.size() - 1, 0);
                }
            }
        });

        // A pull requests the next older page through the firstId cursor.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                queryChatFromDB();
            }

        });

        // Keeps the button label in step with the recorder. In onStop, a recording shorter than
        // 500 ms is rejected: 400 ms shows the too-short toast, while 800 ms goes to sendVoice.
        recordview.setListener(new VoiceRecordView.RecordListener() {
            @Override
            public void onStart() {
                tv_voice.setText(releaseToSendTip);
            }

            @Override
            public void onError() {
                showToastShort(getResources().getString(R.string.Chat_tip_1));
                tv_voice.setText(holdToTalkTip);
            }

            @Override
            public void onCancel() {
                tv_voice.setText(holdToTalkTip);
            }

            @Override
            public void onStop(String filePath, long interval) {
                tv_voice.setText(holdToTalkTip);
                if (interval < 500) {
                    showToastShort(tooShortTip);
                } else {
                    sendVoice(filePath, interval);
                }
            }
        });

        // Press starts recording to a file in the chat directory named by the current time. Moving
        // more than 150 px above the press point shows the release-to-cancel tip. On release, the
        // recording is cancelled if the finger is more than 150 px above the press: downY 600 and
        // upY 420 give 180, so it cancels; otherwise stopRecording leads to onStop. Returning true
        // keeps the rest of the gesture coming to this view.
        tv_voice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getY();
                        recordview.startRecording(StoragePaths.CHAT_DIR + DateUtils.now() + ".mp3");
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveY = event.getY();
                        if (downY - moveY > 150) {
                            recordview.setTip(releaseToCancelTip);
                        } else {
                            recordview.setTip(slideUpToCancelTip);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        recordview.cancelRecording();
                        break;
                    case MotionEvent.ACTION_UP:
                        float upY = event.getY();
                        if (downY - upY > 150) {
                            recordview.cancelRecording();
                        } else {
                            recordview.stopRecording();
                        }
                        break;
                }
                return true;
            }
        });

        // AudioPlayer is a singleton, so this listener serves every voice bubble. onStart shows
        // the animated icon and starts the frames. onStop and onComplete rewind to frame 0, drop
        // the drawable reference and restore the static icon.
        AudioPlayer.getInstance().setListener(new AudioPlayer.PlayerListener() {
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
        });
        // Adds the global-layout listener that drives keyboard detection in onGlobalLayout.
        parentLL.getViewTreeObserver().addOnGlobalLayoutListener(this);

        et_input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tv_input.setText(et_input.getText().toString());
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                if (listener != null) {
                    listener.onBack();
                }
                break;
            case R.id.tv_send:
                // sendText reads and clears et_input before the keyboard is dismissed.
                sendText();
                KeyboardUtils.hideSoftInput(et_input);
                et_input.clearFocus();
                break;
            case R.id.iv_voice:
                // Asks for RECORD_AUDIO through ChatPermissionHelper; voiceMode carries
                // @NeedsPermission for that permission.
                ChatPermissionHelper.requestAudioPermission(this);
                break;
            case R.id.iv_input:
                inputMode();
                break;
            case R.id.iv_more:
                if (moreLL.getVisibility() == View.VISIBLE) {
                    moreLL.setVisibility(View.GONE);
                } else {
                    moreLL.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.iv_choose:
                // Request code 5 is matched in onActivityResult, which then reads the picked
                // image's path.
                PhotoUtil.pickImage(this, 5);
                break;
            case R.id.iv_take:
                // Asks for the camera permission; takeCamera, which carries @NeedsPermission for
                // CAMERA, uses request code 6.
                ChatPermissionHelper.requestCameraPermission(this);
                break;
            case R.id.tv_input:
                et_input.requestFocus();
                KeyboardUtils.showSoftInput(et_input);
                break;
        }
    }

    /**
     * Repositions the edit bar by changing only its bottom margin inside the RelativeLayout.
     */
    private void setEditLLBottom(int bottom) {
        RelativeLayout.LayoutParams lpEDT = (RelativeLayout.LayoutParams) editLL.getLayoutParams();
        lpEDT.bottomMargin = bottom;
        editLL.setLayoutParams(lpEDT);
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space in the layout.
     */
    private void hideEdit() {
        editLL.setVisibility(View.INVISIBLE);
        isEditShow = false;
    }

    /**
     * Showing the edit bar also collapses the attachment panel, so the two are not open together.
     */
    private void showEdit() {
        editLL.setVisibility(View.VISIBLE);
        isEditShow = true;
        if (moreLL.getVisibility() == View.VISIBLE) {
            moreLL.setVisibility(View.GONE);
        }
    }

    /**
     * keyHeight is the screen height minus the bottom of the visible frame. With a height of 1920
     * and a visible bottom of 1100, it is 820, which is above 1920/5 = 384, so the keyboard counts
     * as open: the edit bar and parentLL are both raised by 820. With the keyboard closed the
     * value is near 0, which hides the bar and drops the margin. Math.abs keeps a negative
     * difference from passing the threshold. Exceptions, such as getContext returning null after
     * detach, are swallowed.
     */
    @Override
    public void onGlobalLayout() {
        try {
            parentLL.getWindowVisibleDisplayFrame(inputRect);
            int height = DisplayUtils.getDisplayMetrics(getContext()).heightPixels;
            int keyHeight = height - inputRect.bottom;
            if (lPLL == null) {
                lPLL = (RelativeLayout.LayoutParams) parentLL.getLayoutParams();
            }
            if (Math.abs(keyHeight) > height / 5) {
                if (!isEditShow) {
                    setEditLLBottom(keyHeight);
                    showEdit();
                    lPLL.bottomMargin = keyHeight;
                    parentLL.setLayoutParams(lPLL);
                }
            } else {
                if (isEditShow) {
                    hideEdit();
                    lPLL.bottomMargin = 0;
                    parentLL.setLayoutParams(lPLL);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        // Stops playback when the fragment leaves the foreground; the player's onStop callback
        // resets the bubble icons.
        AudioPlayer.getInstance().stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The singleton player would otherwise keep calling into this fragment. The steps below
        // also remove the event subscriptions, the cached listeners, the worker pool and the XMPP
        // chat.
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
     * Sets the id cursors so the first query returns the newest page and any stored id counts as
     * new. The progress indicator stays up until the profile reply reaches onUserInfoChange, which
     * triggers the first page load.
     */
    private void newChat() {
        firstId = Long.MAX_VALUE;
        lastId = Long.MIN_VALUE;
        tv_name.setText(mUserName);
        inputMode();
        showProgress();
        getUserInfo();
        createChat();
        mMessages.clear();
        mAdapter.notifyDataSetChanged();
    }

    private void inputMode() {
        iv_voice.setVisibility(View.VISIBLE);
        iv_input.setVisibility(View.INVISIBLE);

        tv_input.setVisibility(View.VISIBLE);
        tv_voice.setVisibility(View.INVISIBLE);
    }

    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    public void voiceMode() {
        iv_voice.setVisibility(View.INVISIBLE);
        iv_input.setVisibility(View.VISIBLE);

        tv_input.setVisibility(View.INVISIBLE);
        tv_voice.setVisibility(View.VISIBLE);
    }

    /**
     * The path is kept in mTakePhoto so that onActivityResult can send the same file.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    public void takeCamera() {
        mTakePhoto = StoragePaths.CHAT_DIR + DateUtils.now() + ".jpg";
        PhotoUtil.takePhoto(this, new File(mTakePhoto), 6);
    }

    private String mUserId;
    private String mUserName;

    /**
     * Requests the remote user's details. Both success and failure post userInfoData, so the
     * progress indicator is dismissed and history is loaded even if the profile cannot be read.
     * When api_code is not "200", or parsing throws, the name and avatar keep their current
     * values.
     */
    private void getUserInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(ApiEndpoints.API_BASE_URL);
        sb.append("w11/users/detail/");
        sb.append(mUserId);
        sb.append("?");
        HttpClient.getInstance().get(sb.toString(), null, new HttpCallback() {


            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                EventBus.getDefault().post(userInfoData);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    User response = gson.fromJson(result, User.class);
                    if (response.getApi_code().equals("200")) {
                        mUserName = response.nickname;
                        mAvatarUpdate = response.update_avatar_time;
                        mRemoteAvatar = ApiEndpoints.buildAvatarUrl(mUserId, mAvatarUpdate);
                    }
                } catch (Exception e) {

                }
                EventBus.getDefault().post(userInfoData);
            }

        });
    }

    /**
     * The adapter keeps a reference to mMessages, so later code adds to and clears this same list.
     */
    private void initList() {
        mMessages = new ArrayList<>();
        mAdapter = new ChatAdapter(getActivity(), mMessages);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_list.setAdapter(mAdapter);
    }

    /**
     * Runs on the worker pool. It fetches up to pageNum rows older than firstId and sorts them by
     * time ascending. The first call, with firstId at Long.MAX_VALUE, might return ids 101 to 115;
     * this sets firstId to 101 and lastId to 115, and updates the conversation row. The next pull
     * then fetches rows before 101. An empty result still posts ChatListData so the pull indicator
     * finishes.
     */
    private void queryChatFromDB() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ChatTable> tables = (ArrayList<ChatTable>) getChatDao().getMessagesBefore(mUserId, firstId, pageNum);
                if (tables != null && tables.size() != 0) {
                    sortMessages(tables);
                    firstId = tables.get(0).id;
                    ChatTable chatTable = tables.get(tables.size() - 1);
                    if (chatTable.id > lastId) {
                        lastId = chatTable.id;
                        upDateConversation(chatTable);
                    }
                    // The list changes on the main thread, where the adapter reads it, and the
                    // event is posted there right after.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Prepends the older rows so the list stays in oldest-first order.
                            mMessages.addAll(0, tables);
                            scrollPosition = tables.size() - 1;
                            EventBus.getDefault().post(chatListData);
                        }
                    });
                } else {
                    // Posted from the worker thread; the subscriber runs on the main thread
                    // because of ThreadMode.MAIN.
                    scrollPosition = -1;
                    EventBus.getDefault().post(chatListData);
                }
            }
        });
    }

    /**
     * Sorts in place and returns the same list.
     */
    private ArrayList<ChatTable> sortMessages(ArrayList<ChatTable> tables) {
        Collections.sort(tables, new MessageTimeComparator());
        return tables;
    }

    /**
     * Fetches rows above lastId and appends them as the DAO returns them, unsorted. The last row
     * becomes the new lastId and the conversation summary. Nothing is posted when there are no new
     * rows.
     */
    private void queryNewFromDB() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                final ArrayList<ChatTable> tables = (ArrayList<ChatTable>) getChatDao().getMessagesAfter(mUserId, lastId);
                if (tables != null && tables.size() != 0) {
                    ChatTable chatTable = tables.get(tables.size() - 1);
                    lastId = chatTable.id;
                    upDateConversation(chatTable);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mMessages.addAll(tables);
                            EventBus.getDefault().post(chatNewListData);
                        }
                    });
                }
            }
        });
    }

    /**
     * Finds the conversation row for this remote user, or inserts an empty one to obtain its id.
     * It then copies the given message's summary into the row, resets the unread count to 0 and
     * saves it. Callers run it on worker threads.
     */
    private void upDateConversation(ChatTable chatTable) {
        mConversation = getConversationDao().findByRemoteId(mUserId);
        if (mConversation == null) {
            mConversation = new Conversation();
            mConversation.id = getConversationDao().insert(mConversation);
        }
        mConversation.remoteavatar = getRemoteAvatar(chatTable);
        mConversation.remotename = getRemoteName(chatTable);
        mConversation.remoteid = mUserId;
        mConversation.unreadcount = 0;
        mConversation.type = chatTable.type;
        mConversation.time = chatTable.time;
        mConversation.file = chatTable.file;
        mConversation.latlng = chatTable.latlng;
        mConversation.text = chatTable.text;
        getConversationDao().update(mConversation);
    }

    /**
     * The DAO is looked up once from the user database and then cached.
     */
    private ChatDao getChatDao() {
        if (mChatDao == null) {
            mChatDao = App.getApp().getUserDB().chatDao();
        }
        return mChatDao;
    }

    /**
     * The DAO is looked up once from the user database and then cached.
     */
    private ConversationDao getConversationDao() {
        if (mConversationDao == null) {
            mConversationDao = App.getApp().getUserDB().conversationDao();
        }
        return mConversationDao;
    }

    /**
     * Prefers the avatar URL built from the profile and falls back to the one stored with the row.
     */
    private String getRemoteAvatar(ChatTable chatTable) {
        String remoteAvatar = mRemoteAvatar;
        if (TextUtils.isEmpty(remoteAvatar)) {
            remoteAvatar = chatTable.remoteavatar;
        }
        return remoteAvatar;
    }

    /**
     * If no profile avatar is known yet, builds a URL from the user id alone and caches it in
     * mRemoteAvatar.
     */
    private String getRemoteAvatar() {
        if (TextUtils.isEmpty(mRemoteAvatar)) {
            mRemoteAvatar = ApiEndpoints.buildAvatarUrl(mUserId, null);
        }
        return mRemoteAvatar;
    }

    /**
     * Prefers the current name from the bundle or profile and falls back to the name stored with
     * the row.
     */
    private String getRemoteName(ChatTable chatTable) {
        String remoteName = mUserName;
        if (TextUtils.isEmpty(remoteName)) {
            remoteName = chatTable.remotename;
        }
        return remoteName;
    }

    /**
     * Removes the previous listener and closes any open chat first, so repeated calls do not stack
     * listeners. The address is the user id at IM_BASE_HOST. If there is no connection on the
     * first call, mChat stays null, and sends fail inside the catch blocks of sendXmppTxt and
     * sendXmppFile.
     */
    private void createChat() {
        if (mChatManager != null) {
            mChatManager.removeChatListener(mChatManagerListener);
        }
        if (mChat != null) {
            mChat.close();
        }
        XMPPConnection xmppConnection = App.getApp().getXmppConnection();
        if (xmppConnection != null) {
            mChatManager = ChatManager.getInstanceFor(xmppConnection);
            mChatManager.addChatListener(mChatManagerListener);
            // mChat is assigned by mChatManagerListener once the chat is created locally
            mChatManager.createChat(mUserId + "@" + ApiEndpoints.IM_BASE_HOST);
        }
    }

    /**
     * A blocking multipart POST that carries the action name, the session token and the file, so
     * it must run off the main thread. It returns the parsed response only when api_code is "200".
     * A missing response returns null. A body-read failure leaves body null, Gson then returns
     * null, and the resulting exception is caught, so null is returned.
     */
    private UpLoadFileResponse upLoadFile(String path) {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.setAction("message_upload");
        params.put("token", App.getApp().getUserInfo().token);
        File file = new File(path);
        params.put("file", file);
        Response response = HttpClient.getInstance().postSync(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", params, new HttpCallback());
        if (response == null) {
            return null;
        }
        String body = null;
        try {
            body = response.body().string();
        } catch (IOException e) {
        }
        UpLoadFileResponse upLoadFileResponse = null;
        if (response != null) {
            try {
                Gson gson = new Gson();
                upLoadFileResponse = gson.fromJson(body, UpLoadFileResponse.class);
                if (upLoadFileResponse.getApi_code().equals("200")) {
                    return upLoadFileResponse;
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Runs once the profile request settles either way. It refreshes the title with any updated
     * name and loads the newest page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfoData data) {
        dismissProgress();
        tv_name.setText(mUserName);
        queryChatFromDB();
    }

    /**
     * Ends the pull animation, redraws, and scrolls to scrollPosition when a page was added.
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
     * Auto-scrolls only when the user is within two rows of the bottom. With 20 rows and row 17
     * last visible, 19 - 17 = 2, so it scrolls; with row 10 last visible, the gap is 9 and the
     * view stays put.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChatListChange(ChatNewListData data) {
        mAdapter.notifyDataSetChanged();
        if ((mMessages.size() - 1 - rv_list.getLastVisiblePosition()) <= 2) {
            rv_list.scrollToPositionWithOffset(mMessages.size() - 1, 0);
        }
    }

    /**
     * Delivered on a background thread. Events for other users are ignored, and matching ones
     * re-read the database past lastId.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        if (mUserId.equals(event.remoteid)) {
            queryNewFromDB();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileReceived(FileReceiveEvent event) {
        // Redraws the list when a file arrives for this conversation, so its row shows the
        // received file.
        if (event.userid.equals(mUserId)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Continues straight to the system prompt without showing a rationale.
     */
    @OnShowRationale(Manifest.permission.RECORD_AUDIO)
    public void showAudioPermissionTip(final PermissionRequest request) {
        request.proceed();
    }

    /**
     * Audio permission denied: only a toast is shown, and the screen stays in input mode.
     */
    @OnPermissionDenied(Manifest.permission.RECORD_AUDIO)
    public void onAudioPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    /**
     * Same toast when the user has chosen never to be asked again for audio.
     */
    @OnNeverAskAgain(Manifest.permission.RECORD_AUDIO)
    public void onAudioPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    /**
     * Continues straight to the camera permission prompt.
     */
    @OnShowRationale(Manifest.permission.CAMERA)
    public void showCameraPermissionTip(final PermissionRequest request) {
        request.proceed();
    }

    /**
     * Camera permission denied: a toast is shown and no photo is taken.
     */
    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void onCameraPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    /**
     * Same toast when the user has chosen never to be asked again for the camera.
     */
    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void onCameraPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to ChatPermissionHelper, which decides which annotated method to call.
        ChatPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }


    /**
     * Reads rows from mMessages through BaseAdapter.getItem and hands binding and holder creation
     * back to the fragment.
     */
    private class ChatAdapter extends BaseAdapter {

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MessageViewHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newViewHolder(parent, itemView, viewType);
        }

        public ChatAdapter(Context mContext, ArrayList<ChatTable> mList) {
            super(mContext, mList);
        }

        /**
         * Sent rows map text, picture and voice to 0, 1 and 2; received rows map them to 3, 4 and
         * 5. Unknown types fall back to the text view type for their side. For example, a received
         * voice row (issend false, type 2) gets 5.
         */
        @Override
        public int getItemViewType(int position) {
            ChatTable item = (ChatTable) getItem(position);
            return item.issend ? (item.type == 0 ? 0 : (item.type == 1 ? 1 : (item.type == 2 ? 2 : 0))) : (item.type == 0 ? 3 : (item.type == 1 ? 4 : (item.type == 2 ? 5 : 3)));
        }

        /**
         * View types 0 to 2 use the right-side sent layouts and 3 to 5 the left-side received
         * layouts; any other value returns null.
         */
        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return viewType == 0 ? LayoutInflater.from(getContext()).inflate(R.layout.item_chat_right_txt, parent, false)
                    : viewType == 1 ? LayoutInflater.from(getContext()).inflate(R.layout.item_chat_right_pic, parent, false)
                    : viewType == 2 ? LayoutInflater.from(getContext()).inflate(R.layout.item_chat_right_voice, parent, false)
                    : viewType == 3 ? LayoutInflater.from(getContext()).inflate(R.layout.item_chat_left_txt, parent, false)
                    : viewType == 4 ? LayoutInflater.from(getContext()).inflate(R.layout.item_chat_left_pic, parent, false)
                    : viewType == 5 ? LayoutInflater.from(getContext()).inflate(R.layout.item_chat_left_voice, parent, false)
                    : null;
        }

        /**
         * One holder class serves every layout; views missing from a layout are left null.
         */
        protected MessageViewHolder newViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new MessageViewHolder(itemView);
        }

        /**
         * Common parts are bound first, then the type-specific parts. An unknown type gets only
         * the common parts.
         */
        protected void bindItem(MessageViewHolder holder, int position) {
            ChatTable item = (ChatTable) getItem(position);
            showCommon(holder, position, item);
            if (item.type == 0) {
                showTxt(holder, position, item);
            } else if (item.type == 1) {
                showPic(holder, position, item);
            } else if (item.type == 2) {
                showVoice(holder, position, item);
            }
        }
    }

    /**
     * Sent rows show this user's own avatar; received rows show the remote avatar with its
     * fallback, loaded at 100x100. The time label uses INVISIBLE, which keeps the row height
     * steady. The resend view appears when the stored row has success false.
     */
    private void showCommon(MessageViewHolder holder, int position, ChatTable item) {
        if (item.issend) {
            ImageLoader.loadResized(this, holder.avatarView, 100, 100, ApiEndpoints.buildAvatarUrl(App.getApp().getUserInfo().userid, App.getApp().getUserInfo().update_avatar_time));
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
        holder.resendView.setOnClickListener(addItemListener(item.id, item, holder));
    }

    private void showTxt(MessageViewHolder holder, int position, ChatTable item) {
        // Text rows only need their body copied into the text view.
        holder.textView.setText(item.text);
    }

    /**
     * Tapping the bubble of a picture row opens the large-picture screen with the row's file.
     */
    private void showPic(MessageViewHolder holder, int position, ChatTable item) {
        ImageLoader.load(this, holder.picView, item.file);
        holder.bubbleView.setOnClickListener(addItemListener(item.id, item, holder));
    }

    /**
     * Converts the duration from ms to whole seconds with a double-quote mark, so 3750 is shown as
     * 3".
     */
    private void showVoice(MessageViewHolder holder, int position, ChatTable item) {
        holder.intervalView.setText((int) (item.interval / 1000) + "\"");
        holder.bubbleView.setOnClickListener(addItemListener(item.id, item, holder));
    }

    /**
     * Fields stay null when the inflated layout has no view with that id; for example, picView is
     * null in a text layout.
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
            avatarView = (ImageView) itemView.findViewById(R.id.iv_avatar);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            resendView = itemView.findViewById(R.id.v_resend);
            textView = (TextView) itemView.findViewById(R.id.tv_text);
            picView = (ImageView) itemView.findViewById(R.id.iv_pic);
            intervalView = (TextView) itemView.findViewById(R.id.tv_interval);
            voiceView = (ImageView) itemView.findViewById(R.id.iv_voice);
            animView = (ImageView) itemView.findViewById(R.id.iv_anim);
            bubbleView = itemView.findViewById(R.id.bubbleLL);
        }
    }

    /**
     * Maps a message id to its click listener, so rebinding a recycled row reuses the listener and
     * only updates its holder.
     */
    private HashMap<Long, BubbleClickListener> mUserInfoListeners;

    /**
     * One listener serves both the resend view and the bubble of a row, and tells them apart by
     * view id.
     */
    private class BubbleClickListener implements View.OnClickListener {

        private ChatTable chatTable;
        private MessageViewHolder viewHolder;

        public BubbleClickListener(ChatTable chatTable, MessageViewHolder viewHolder) {
            this.chatTable = chatTable;
            this.viewHolder = viewHolder;
        }

        public void setViewHolder(MessageViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.v_resend:
                    // Resends the stored row in place; its id and time are not changed.
                    resendMessage(chatTable);
                    break;
                case R.id.bubbleLL:
                    // Picture rows open full screen. Voice rows reset the bubble that was playing
                    // before, take this holder's frame drawable and start playback; the player's
                    // onStart then animates it.
                    if (chatTable.type == 1) {
                        LargePicActivity.startFrom(getActivity(), chatTable.file);
                    } else if (chatTable.type == 2) {
                        if (animationDrawable != null) {
                            animationDrawable.stop();
                            animationDrawable.selectDrawable(0);
                        }
                        if (animationHolder != null) {
                            animationHolder.animView.setVisibility(View.GONE);
                            animationHolder.voiceView.setVisibility(View.VISIBLE);
                        }

                        animationDrawable = (AnimationDrawable) viewHolder.animView.getDrawable();
                        animationHolder = viewHolder;

                        AudioPlayer.getInstance().play(chatTable.file);
                    }
                    break;
            }
        }

    }

    /**
     * Creates the listener on the first bind of an id. Later binds only swap in the new holder, so
     * the row object kept is the one from the first bind.
     */
    private BubbleClickListener addItemListener(long id, ChatTable chatTable, MessageViewHolder viewHolder) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<Long, BubbleClickListener>();
        }
        BubbleClickListener listener = mUserInfoListeners.get(id);
        if (listener == null) {
            listener = new BubbleClickListener(chatTable, viewHolder);
            mUserInfoListeners.put(id, listener);
        } else {
            listener.setViewHolder(viewHolder);
        }
        return listener;
    }

    /**
     * Drops every cached listener, and with them their holders and rows.
     */
    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Orders rows by time ascending. Equal times compare as 0, and Collections.sort is stable, so
     * rows with the same time keep the DAO's order.
     */
    private class MessageTimeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            ChatTable leftTable = (ChatTable) lhs;
            ChatTable rightTable = (ChatTable) rhs;
            return compareTime(leftTable, rightTable);
        }

        public int compareTime(ChatTable leftTable, ChatTable rightTable) {
            long leftTime = leftTable.time;
            long rightTime = rightTable.time;
            return leftTime > rightTime ? 1 : leftTime < rightTime ? -1 : 0;
        }
    }

    /**
     * The first row always shows its time. After that, the gap to the previous row is converted to
     * whole minutes by integer division: 15 min 59 s gives 15, so the time is hidden, while 16
     * minutes (960000 ms) gives 16, so it is shown.
     */
    private boolean needShowTime(int position) {
        if (position == 0) {
            return true;
        } else {
            long lastTime = mMessages.get(position - 1).time;
            if (Math.abs((mMessages.get(position).time - lastTime) / 1000 / 60) > 15) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Results other than RESULT_OK are ignored. Code 5 resolves the picked image's URI to a path,
     * and code 6 uses the path saved in takeCamera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 5:
                    sendPic(PhotoUtil.getImagePath(getActivity(), data.getData()));
                    break;
                case 6:
                    sendPic(mTakePhoto);
                    break;
            }
        }
    }

    /**
     * Type 1 marks a picture, with no duration.
     */
    private void sendPic(String localSource) {
        sendFile(1, localSource, 0);
    }

    /**
     * Type 2 marks a voice clip; the duration comes from the recorder's reported interval in ms.
     */
    private void sendVoice(String localSource, long interval) {
        sendFile(2, localSource, interval);
    }

    /**
     * The text read by sendXmppTxt. It is written under the fragment's lock just before each call.
     */
    private String mSendTxt;

    /**
     * Adds a stored sent row to the list on the main thread, where the adapter reads it.
     */
    private void showSent(final ChatTable chatTable) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mMessages.add(chatTable);
                // The new-list event decides whether to scroll to the sent row.
                EventBus.getDefault().post(chatNewListData);
            }
        });
    }

    /**
     * Empty input is ignored. The field is cleared on the main thread before the background work.
     * The worker marks the row as sent in advance and makes sure a conversation exists so
     * conversation_id can be set. It then inserts the row, shows it, sends it under the lock,
     * stores the outcome and refreshes the conversation summary.
     */
    private void sendText() {
        final String text = et_input.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            et_input.setText("");
            if (mExecutorService == null) {
                mExecutorService = Executors.newCachedThreadPool();
            }
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    final ChatTable chatTable = new ChatTable();
                    chatTable.type = 0;
                    chatTable.remotename = mUserName;
                    chatTable.remoteid = mUserId;
                    chatTable.remoteavatar = getRemoteAvatar();
                    chatTable.time = DateUtils.now();
                    chatTable.issend = true;
                    chatTable.text = text;
                    chatTable.success = true;

                    if (mConversation == null) {
                        upDateConversation(chatTable);
                    }

                    chatTable.conversation_id = mConversation.id;
                    chatTable.id = getChatDao().insert(chatTable);
                    // Raising lastId to the inserted id stops queryNewFromDB from appending this
                    // row a second time.
                    lastId = chatTable.id;
                    showSent(chatTable);

                    boolean success;
                    // The pool can run several sends at once, and they share mSendTxt, so the
                    // field write and the send are done under one lock.
                    synchronized (ChatFragment.this) {
                        mSendTxt = text;
                        success = sendXmppTxt();
                    }

                    // A failed send stores success false, which makes the resend view visible
                    // after the refresh below.
                    chatTable.success = success;
                    getChatDao().update(chatTable);
                    // Redraws the row so its resend view matches the stored outcome.
                    EventBus.getDefault().post(chatNewListData);
                    // Runs after the send so the summary keeps the final row.
                    upDateConversation(chatTable);
                }
            });
        }
    }

    /**
     * The body uses an empty language tag. A user-info extension carries this user's avatar update
     * time and nickname. Any exception from sendMessage, including a null mChat, results in false.
     * Callers hold the fragment's lock while mSendTxt is set.
     */
    private boolean sendXmppTxt() {
        boolean success = false;
        Message message = new Message();
        message.addBody("", mSendTxt);
        UserInfoExtension userInfoExtension = new UserInfoExtension();

        userInfoExtension.setAvatarUrl(App.getApp().getUserInfo().update_avatar_time);
        userInfoExtension.setUserName(App.getApp().getUserInfo().nickname);
        message.addExtension(userInfoExtension);

        try {
            mChat.sendMessage(message);
            success = true;
        } catch (Exception e) {

        }
        return success;
    }

    /**
     * The inputs to sendXmppFile; they are written only inside the synchronized blocks.
     */
    private int mType;
    private String mFilePath;
    private long mInterval;

    /**
     * Follows the same steps as sendText. The row's text is the localized picture or voice label,
     * which upDateConversation uses as the conversation preview, and file holds the local path.
     */
    private void sendFile(final int type, final String localSource, final long interval) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // The runnable sets mType, mFilePath and mInterval under the lock right before the send.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                final ChatTable chatTable = new ChatTable();
                chatTable.type = type;
                chatTable.remotename = mUserName;
                chatTable.remoteid = mUserId;
                chatTable.remoteavatar = getRemoteAvatar();
                chatTable.time = DateUtils.now();
                chatTable.issend = true;
                chatTable.interval = interval;
                chatTable.file = localSource;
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
                lastId = chatTable.id;
                showSent(chatTable);

                boolean success;
                synchronized (ChatFragment.this) {
                    mType = type;
                    mFilePath = localSource;
                    mInterval = interval;
                    success = sendXmppFile();
                }

                chatTable.success = success;
                getChatDao().update(chatTable);
                EventBus.getDefault().post(chatNewListData);
                upDateConversation(chatTable);
            }
        });
    }

    /**
     * Uploads the file first; if the upload fails, the result is false and no message is sent. The
     * message has no body, only the user-info extension and a file extension carrying the type,
     * the duration and the uploaded URL. Callers hold the fragment's lock.
     */
    private boolean sendXmppFile() {
        boolean success = false;
        UpLoadFileResponse upLoadFileResponse = upLoadFile(mFilePath);
        if (upLoadFileResponse != null) {
            Message message = new Message();
            UserInfoExtension userInfoExtension = new UserInfoExtension();

            userInfoExtension.setAvatarUrl(App.getApp().getUserInfo().update_avatar_time);
            userInfoExtension.setUserName(App.getApp().getUserInfo().nickname);
            message.addExtension(userInfoExtension);

            FileInfoExtension fileInfoExtension = new FileInfoExtension();
            fileInfoExtension.setFileType(mType);
            fileInfoExtension.setFileTime(mInterval);
            fileInfoExtension.setFileName(upLoadFileResponse.url);
            message.addExtension(fileInfoExtension);

            try {
                mChat.sendMessage(message);
                success = true;
            } catch (Exception e) {

            }
        }
        return success;
    }

    /**
     * Resends from the existing row; no new row is inserted and the list is only redrawn. File
     * rows are uploaded again from their stored local path. Types other than 0, 1 and 2 are
     * ignored.
     */
    private void resendMessage(final ChatTable oldTable) {
        mOperateChat = oldTable;
        switch (mOperateChat.type) {
            case 0:
                if (mExecutorService == null) {
                    mExecutorService = Executors.newCachedThreadPool();
                }
                mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        boolean success;
                        synchronized (ChatFragment.this) {
                            mSendTxt = oldTable.text;
                            success = sendXmppTxt();
                        }
                        oldTable.success = success;
                        getChatDao().update(oldTable);
                        EventBus.getDefault().post(chatNewListData);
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
                        boolean success;
                        synchronized (ChatFragment.this) {
                            mFilePath = oldTable.file;
                            mInterval = oldTable.interval;
                            mType = oldTable.type;
                            success = sendXmppFile();
                        }
                        oldTable.success = success;
                        getChatDao().update(oldTable);
                        EventBus.getDefault().post(chatNewListData);
                    }
                });
                break;
        }
    }

    /**
     * Implemented by the host to handle the back icon.
     */
    public interface ChatListener {
        void onBack();
    }
}
