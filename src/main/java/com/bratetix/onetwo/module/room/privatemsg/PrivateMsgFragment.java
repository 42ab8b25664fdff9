/*
 * Shows two switchable lists: friends fetched over HTTP and conversations read from the local
 * database, toggled by two tab labels. Each load ends by posting a marker event (FriendListData or
 * ConversationListData) that this same fragment subscribes to on the main thread, where the
 * adapters are refreshed. A new XMPP message event re-runs the conversation query on a worker
 * pool. Row clicks from both lists go through per-user cached UserClickListeners to the
 * PrivateMsgListener set by the host. EventBus registration in onCreate is paired with
 * unregistration in onDestroy.
 */
package com.bratetix.onetwo.module.room.privatemsg;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.db.message.Conversation;
import com.bratetix.onetwo.module.message.event.NewXmppMessageEvent;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.user.FanFavItem;
import com.bratetix.onetwo.pojo.user.FanFavListResponse;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.InfoView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.LinearLayoutManager;
import lib.shapeview.xfer.XfermodeImageView;
import lib.util.DateUtils;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PrivateMsgFragment extends BaseFragment {

    private ImageView iv_back;
    private TextView tv_msg;
    private TextView tv_friend;
    private MyRecyclerView rv_conversation;
    private PrivateMsgListener listener;
    private MyRecyclerView rv_friend;
    private ArrayList<Conversation> mConversations;
    private ConversationAdapter mAdapter;
    /**
     * One click listener per user id, shared by friend and conversation rows. It is emptied
     * whenever either list's data is replaced.
     */
    private HashMap<String, UserClickListener> mUserInfoListeners;

    private FriendListData friendListData = new FriendListData();
    private String defaultSumary;
    private int tColorOn;
    private int tColorNo;
    private FriendAdapter mUserAdapter;
    private ArrayList<FanFavItem> mUsers;
    /**
     * Chooses the friend list's view type for every row at once. It is false only while the list
     * holds the single null placeholder.
     */
    private boolean haveListData = true;
    private ExecutorService mExecutorService;
    /**
     * Both marker instances carry no data and are reused for every post; only their type routes
     * them to a subscriber.
     */
    private ConversationListData conversationListData = new ConversationListData();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_privatemsg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The loads started in afterOnCreate report back only through these subscriptions, so the
        // fragment must already be registered when they finish.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        tColorOn = getResources().getColor(R.color.privatemsg_top_txt_on);
        tColorNo = getResources().getColor(R.color.privatemsg_top_txt_no);
        // initList must run before the loads below, because their callbacks fill mUsers and
        // mConversations, which it creates.
        initList();
        showFriend();
        getUserList();
        queryAllConversationFromDB();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        tv_friend = (TextView) findViewById(R.id.tv_friend);
        rv_conversation = (MyRecyclerView) findViewById(R.id.rv_conversation);
        rv_friend = (MyRecyclerView) findViewById(R.id.rv_friend);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_msg.setOnClickListener(this);
        tv_friend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                if (listener != null) {
                    listener.onBackClick();
                }
                break;
            case R.id.tv_friend:
                showFriend();
                break;
            case R.id.tv_msg:
                showMsg();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // shutdownNow also drops queued database queries and interrupts running ones, so no result
        // is posted back after teardown starts.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void showFriend() {
        tv_friend.setTextColor(tColorOn);
        tv_msg.setTextColor(tColorNo);
        rv_friend.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps both lists laid out, so rv_friend keeps a real size
        // even while hidden, and the empty-data row copies that size.
        rv_conversation.setVisibility(View.INVISIBLE);
    }

    private void showMsg() {
        tv_friend.setTextColor(tColorNo);
        tv_msg.setTextColor(tColorOn);
        rv_friend.setVisibility(View.INVISIBLE);
        rv_conversation.setVisibility(View.VISIBLE);
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new FriendAdapter(getActivity(), mUsers);
        rv_friend.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_friend.setAdapter(mUserAdapter);

        mConversations = new ArrayList<>();
        mAdapter = new ConversationAdapter(getActivity(), mConversations);
        rv_conversation.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_conversation.setAdapter(mAdapter);
    }

    /**
     * Asks for page 0 with up to 1000 friends, so the whole list arrives in one response. The
     * marker event is posted on failure, on a non-200 code and on parse errors alike, so the list
     * is refreshed or shows its empty view in every case.
     */
    private void getUserList() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("user_id", App.getApp().getUserInfo().userid);
        params.put("page", "0");
        params.put("num", "1000");

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/friends?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                EventBus.getDefault().post(friendListData);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    FanFavListResponse response = new Gson().fromJson(content, FanFavListResponse.class);
                    // Only a "200" api code replaces the list. Any other code keeps the old
                    // contents.
                    if (response.getApi_code().equals("200")) {
                        final ArrayList<FanFavItem> data = response.data;
                        // mUsers is the adapter's backing list, so it is changed on the main
                        // thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mUsers.clear();
                                clearItemListener();
                                // A null or empty data field leaves the list cleared, which the
                                // subscriber then turns into the empty view.
                                if (data != null && data.size() != 0) {
                                    mUsers.addAll(data);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }

                EventBus.getDefault().post(friendListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(FriendListData friendListData) {
        // Example: zero friends gives mUsers = [null] and one row of view type 1, the empty
        // layout. A later successful load calls mUsers.clear(), which also removes this
        // placeholder.
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            // placeholder item so the empty-data view gets shown
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    private void queryAllConversationFromDB() {
        // The pool is created on first use and then reused by every later query, including those
        // triggered by new messages.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // The database read runs on the pool thread to stay off the main thread. Only the
                // result is handed to the main looper.
                final ArrayList<Conversation> data = (ArrayList<Conversation>) App.getApp().getUserDB().conversationDao().getAll();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Unlike the friend list, a null or empty result keeps the conversations
                        // already shown. The marker is posted either way.
                        if (data != null && data.size() != 0) {
                            mConversations.clear();
                            clearItemListener();
                            mConversations.addAll(data);
                        }
                        EventBus.getDefault().post(conversationListData);
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationChanged(ConversationListData data) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * It only submits a new query to the pool, so it does no database work on the delivering
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        queryAllConversationFromDB();
    }

    private class FriendAdapter extends BaseAdapter {
        public FriendAdapter(Context context, ArrayList<FanFavItem> dataList) {
            super(context, dataList);
        }

        @Override
        public int getItemViewType(int position) {
            // The type is the same for every position, so the list is either all friend rows or
            // one empty-data row.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The choice is based on haveListData rather than viewType; both come from the same
            // flag, so they agree.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_summary, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createFriendHolder(parent, itemView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFriend((FriendViewHolder) holder, position);
        }

        protected FriendViewHolder createFriendHolder(ViewGroup parent, View itemView, int viewType) {
            return new FriendViewHolder(itemView);
        }

        /**
         * Expects haveListData to match the current list: with real data each item is a
         * FanFavItem, otherwise the only item is the null placeholder.
         */
        protected void bindFriend(FriendViewHolder viewHolder, int position) {
            if (haveListData) {
                FanFavItem item = (FanFavItem) getItem(position);
                User user = item.getUser();
                if (user == null) {
                    return;
                }
                viewHolder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
                viewHolder.avatarView.setVipTime(user.vip_util);
                viewHolder.infoView.setNickStyle(140, PrivateMsgFragment.this.getResources().getColor(R.color.item_userlist_name_txt));
                viewHolder.infoView.setNick(user.nickname);
                viewHolder.infoView.setGender(user.gender);
                viewHolder.infoView.setLevel(user.rank_id);
                // An empty or null summary falls back to the default text loaded in afterOnCreate.
                if (TextUtils.isEmpty(user.summary)) {
                    viewHolder.summaryView.setText(defaultSumary);
                } else {
                    viewHolder.summaryView.setText(user.summary);
                }
                // The listener comes from the per-user cache, so rebinding the same user does not
                // create a new one.
                viewHolder.itemView.setOnClickListener(addItemListener(user.userid, user.nickname));
            } else {
                // empty-data view fills the whole list
                viewHolder.itemView.getLayoutParams().height = rv_friend.getHeight();
                viewHolder.itemView.getLayoutParams().width = rv_friend.getWidth();
            }
        }

    }

    private class FriendViewHolder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView statusView;
        public AutofitTextView summaryView;

        public FriendViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            statusView = (ImageView) itemView.findViewById(R.id.iv_status);
            summaryView = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
        }
    }


    private class ConversationAdapter extends BaseAdapter {

        public ConversationAdapter(Context context, ArrayList<Conversation> dataList) {
            super(context, dataList);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_messge_conversation, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createConversationHolder(parent, itemView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindConversation((ConversationViewHolder) holder, position);
        }

        protected ConversationViewHolder createConversationHolder(ViewGroup parent, View itemView, int viewType) {
            return new ConversationViewHolder(itemView);
        }

        /**
         * Null items are skipped, so a null entry leaves the row's previous contents in place.
         */
        protected void bindConversation(ConversationViewHolder viewHolder, int position) {
            Conversation item = (Conversation) getItem(position);
            if (item == null) {
                return;
            }
            showConversation(viewHolder, position, item);
        }
    }

    private class ConversationViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView contentView;
        public TextView timeView;
        public TextView unreadView;
        public XfermodeImageView avatarView;
        public TextView nickView;

        public ConversationViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            unreadView = (TextView) itemView.findViewById(R.id.tv_unread);
            avatarView = (XfermodeImageView) itemView.findViewById(R.id.iv_avatar);
            nickView = (TextView) itemView.findViewById(R.id.tv_nick);
        }
    }

    private void showConversation(ConversationViewHolder viewHolder, int position, Conversation conversation) {
        ImageLoader.loadResized(this, viewHolder.avatarView, 100, 100, conversation.remoteavatar);
        viewHolder.nickView.setText(conversation.remotename);
        viewHolder.contentView.setText(conversation.text);
        viewHolder.timeView.setText(DateUtils.formatRelativeTime(conversation.time, "MM-dd HH时"));
        // Zero or negative counts hide the badge. INVISIBLE keeps its space, so the row layout
        // does not shift. Example: 3 unread shows "3".
        if (conversation.unreadcount <= 0) {
            viewHolder.unreadView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.unreadView.setVisibility(View.VISIBLE);
            viewHolder.unreadView.setText(String.valueOf(conversation.unreadcount));
        }
        // Conversations use remoteid as the user id, so a conversation and a friend row for the
        // same user share one cached listener.
        viewHolder.itemView.setOnClickListener(addItemListener(conversation.remoteid, conversation.remotename));
    }

    /**
     * Returns the cached listener for userId or creates and stores one. The first nickname stored
     * for an id is kept until the cache is cleared. Example: if id 7 was first bound as "Ann",
     * later rows for id 7 report "Ann" even when given another name.
     */
    private UserClickListener addItemListener(String userId, String nickname) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        UserClickListener listener = mUserInfoListeners.get(userId);
        if (listener == null) {
            listener = new UserClickListener(userId, nickname);
            mUserInfoListeners.put(userId, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Implemented by the host to handle the back button and row clicks.
     */
    public interface PrivateMsgListener {

        void onBackClick();

        void onUserClick(String userId, String nickname);
    }

    public void setListener(PrivateMsgListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the outer listener at click time, so a listener set after rows were bound still
     * receives clicks. If none is set, clicks are ignored.
     */
    private class UserClickListener implements View.OnClickListener {

        private String userId;
        private String nickname;


        public UserClickListener(String userId, String nickname) {
            this.userId = userId;
            this.nickname = nickname;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onUserClick(userId, nickname);
            }
        }
    }
}
