/*
 * Shows a room's ban and kick lists in one pull-to-refresh list and lets the user lift either kind
 * of entry. getUserList fetches both lists in a single request and rebuilds mUsers, tagging each
 * entry BAN or KICK. Success or failure, it then posts the shared BlackListData event, whose
 * main-thread handler stops the refresh and progress indicators, inserts a null placeholder when
 * the list is empty and redraws the list. Tapping an entry's status button calls removeBlack: a
 * ban is handed to the host's BanKickListener, while a kick is lifted through a server call.
 */
package com.bratetix.onetwo.module.room.guanli.black;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.blacklist.BlackListResponse;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.InfoView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BlackListFragment extends BaseFragment {

    /**
     * Callbacks to the host screen; onUserRemove is only called for BAN entries, and the fragment
     * makes no server call for bans itself.
     */
    public interface BanKickListener {
        void onBackClick();

        void onUserRemove(String userid);
    }

    /**
     * Tag values stored in UserItem.type; they also form part of the click-listener cache key.
     */
    public static final int BAN = 0;
    public static final int KICK = 1;
    private MyRecyclerView rv_users;
    /**
     * The same list instance backs the adapter; when there is no data it holds a single null
     * placeholder.
     */
    private ArrayList<UserItem> mUsers;
    private UserListAdapter mUserAdapter;
    private ImageView iv_back;

    private BanKickListener listener;
    /**
     * Keyed by userid + "-" + type, so a user present in both lists gets a separate listener for
     * each entry.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    private String defaultSumary;

    private String mRoomNumber;
    /**
     * One reused event instance, posted after every list request whatever the outcome.
     */
    private BlackListData userListData = new BlackListData();
    /**
     * Drives both the view type and the layout choice in the adapter; it is updated only in
     * onListDataChange.
     */
    private boolean haveListData = true;
    private PullLayout pullView;

    private class UserItem implements Serializable {
        public User user;
        public int type;
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_ban_kick_list);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        mRoomNumber = bundle.getString("roomnumber");
    }

    /**
     * Paired with unregister in onDestroy so EventBus stops delivering to this fragment once it is
     * destroyed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Load-more is disabled because one request fetches up to 1000 entries from page 0.
        pullView.setCanPullFoot(false);
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        initList();

        // Dismissed in onListDataChange, which runs after both success and failure.
        showProgress();
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullToRefreshLayout) {
                getUserList();
            }
        });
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
        }
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<UserItem>();
        // The adapter wraps mUsers itself, so later clear/add calls on mUsers are what it shows
        // after a notify.
        mUserAdapter = new UserListAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("page", "0");
        param.put("num", "1000");
        String url = ApiEndpoints.API_BASE_URL + "w11/live/" + mRoomNumber + "/ban/kick/list?";
        HttpClient.getInstance().get(url, param, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    BlackListResponse response = gson.fromJson(result, BlackListResponse.class);
                    // Only a "200" code replaces the list; on any other code the old entries stay.
                    // If parsing throws, the list keeps whatever it holds at that point.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<User> bans = response.bans;
                        ArrayList<User> kicks = response.kicks;

                        mUsers.clear();
                        // Cached listeners hold the old UserItem objects, so they are dropped
                        // along with the entries.
                        clearItemListener();

                        // Bans are added before kicks, which fixes their display order.
                        if (bans != null && bans.size() != 0) {
                            for (User u : bans) {
                                UserItem item = new UserItem();
                                item.user = u;
                                item.type = BAN;
                                mUsers.add(item);
                            }
                        }

                        if (kicks != null && kicks.size() != 0) {
                            for (User u : kicks) {
                                UserItem item = new UserItem();
                                item.user = u;
                                item.type = KICK;
                                mUsers.add(item);
                            }
                        }

                    }
                } catch (Exception e) {

                }
                // Posted outside the try so the indicators stop even when parsing fails.
                EventBus.getDefault().post(userListData);
            }

            @Override
            public void onFailure(Throwable error) {
                EventBus.getDefault().post(userListData);
            }
        });
    }

    /**
     * Example: a load with no bans and no kicks leaves [] → placeholder added → [null],
     * haveListData false, so one empty-layout row is shown. A load with 2 bans gives remove(null)
     * no effect, size 2, haveListData true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(BlackListData userListData) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();

        // Drops an earlier placeholder so it is not counted as data.
        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            //没有用户列表数据
            haveListData = false;
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the cached listener for the key if present, so rebinding a row reuses it instead of
     * allocating a new one; the userid parameter actually receives the composite id-type key.
     */
    private ItemClickListener addItemListener(String userid, UserItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private void removeBlack(UserItem item) {
        // A ban is removed from the list only when a listener is set, and the removal happens
        // right after the host is notified.
        if (item.type == BAN) {
            if (listener != null) {
                listener.onUserRemove(item.user.userid);
                mUsers.remove(item);
                mUserAdapter.notifyDataSetChanged();
            }
        } else if (item.type == KICK) {
            //需要调用解除接口，告诉服务器
            String url = ApiEndpoints.API_BASE_URL + "w11/live/unkickout/" + mRoomNumber + "/" + item.user.userid + "?";
            HttpClient.getInstance().get(url, null, new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult responseResult = gson.fromJson(result, ResponseResult.class);
                        // The kick entry leaves the list only after the server confirms with
                        // "200"; otherwise a toast is shown and the entry stays.
                        if (responseResult.getApi_code().equals("200")) {
                            mUsers.remove(item);
                            mUserAdapter.notifyDataSetChangedHandler();
                        } else {
                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.BlackList_txt_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }
            });
        }
    }

    private class UserListAdapter extends BaseAdapter {
        public UserListAdapter(Context context, ArrayList<UserItem> data) {
            super(context, data);
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends on the global flag, not on position, so every row shares one type
            // at any time.
            if (haveListData) {
                //有数据
                return 0;
            } else {
                //空布局
                return 1;
            }
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View ret = null;
            // The layout is chosen from the same flag rather than from viewType.
            if (haveListData) {
                ret = LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_ban_kick_list, parent, false);
            } else {
                ret = LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
            return ret;
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return newViewHolder(parent, view, viewType);
        }

        protected ItemViewHolder newViewHolder(ViewGroup parent, View view, int viewType) {
            return new ItemViewHolder(view);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItemView((ItemViewHolder) viewHolder, position);
        }

        protected void bindItemView(ItemViewHolder viewHolder, int position) {
            if (haveListData) {
                UserItem item = (UserItem) getItem(position);
                // A null placeholder entry is skipped here.
                if (item != null) {
                    User user = item.user;
                    viewHolder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
                    viewHolder.avatarView.setVipTime(user.vip_util);
                    viewHolder.infoView.setNickStyle(140, BlackListFragment.this.getResources().getColor(R.color.item_userlist_name_txt));
                    viewHolder.infoView.setNick(user.nickname);
                    viewHolder.infoView.setGender(user.gender);
                    viewHolder.infoView.setLevel(user.rank_id);
                    if (TextUtils.isEmpty(user.summary)) {
                        viewHolder.summaryView.setText(defaultSumary);
                    } else {
                        viewHolder.summaryView.setText(user.summary);
                    }
                    if (item.type == BAN) {
                        viewHolder.statusView.setText(getResources().getString(R.string.GuanLi_txt_6));
                    } else {
                        viewHolder.statusView.setText(getResources().getString(R.string.GuanLi_txt_12));
                    }
                    // The key includes the type, so a user's ban and kick rows each get their own
                    // listener.
                    viewHolder.statusView.setOnClickListener(addItemListener(user.userid + "-" + item.type, item));
                }
            } else {
                // Stretches the single empty row to the RecyclerView's size so the empty layout
                // fills the list area.
                int parentWidth = rv_users.getWidth();
                int parentHeight = rv_users.getHeight();
                viewHolder.itemView.getLayoutParams().width = parentWidth;
                viewHolder.itemView.getLayoutParams().height = parentHeight;
            }
        }
    }

    /**
     * Holds the entry it was created for and only reacts to clicks on the tv_status view.
     */
    private class ItemClickListener implements View.OnClickListener {
        private User user;
        private UserItem item;

        public ItemClickListener(UserItem item) {
            this.item = item;
            this.user = item.user;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_status:
                    removeBlack(item);
                    break;
            }
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public TextView statusView;
        public AutofitTextView summaryView;

        /**
         * The views are looked up once per holder; bindItemView only reads them when haveListData
         * is true.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            statusView = (TextView) itemView.findViewById(R.id.tv_status);
            summaryView = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
        }
    }

    /**
     * Without a listener, the back button and ban removal do nothing.
     */
    public void setListener(BanKickListener listener) {
        this.listener = listener;
    }
}
