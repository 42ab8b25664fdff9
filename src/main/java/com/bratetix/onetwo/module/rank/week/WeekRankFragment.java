/*
 * Shows a weekly ranking of up to 100 users in two tabs: a send list, where each row shows the
 * consumer with the balance unit, and a receive list, where each row shows the receiver with the
 * point unit. A tab click or a pull-to-refresh calls getUserList. Its HTTP callback refills the
 * shared mUsers list and then posts the shared weekListData instance on EventBus. onListDataChange
 * handles that post on the main thread: it stops the spinners, swaps in a single null placeholder
 * row when the list is empty, sets haveListData and redraws the adapter. Follow and unfollow taps
 * call the server, change the row's User in place and post a FollowEvent, which onFollowChanged
 * applies before posting weekListData again. The fragment registers with EventBus in onCreate and
 * unregisters in onDestroy, and builds the list only on first visibility.
 */
package com.bratetix.onetwo.module.rank.week;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.user.FollowEvent;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.rank.RankItem;
import com.bratetix.onetwo.pojo.rank.RankListResponse;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.InfoView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WeekRankFragment extends BaseFragment {

    /**
     * Values of currentTag. It starts at SEND, the default tab.
     */
    private final int SEND = 0;
    private final int RECEIVE = 1;

    private TextView tv_send;
    private TextView tv_receive;
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    /**
     * Backing list shared with the adapter. It is created once in initList and then cleared and
     * refilled in place, so the adapter keeps the same reference. When the ranking is empty it
     * holds a single null entry as the placeholder row.
     */
    private ArrayList<RankItem> mUsers;
    private UserRankAdapter mUserAdapter;

    /**
     * Click listeners keyed by user id. Rebinding a row for the same user reuses one listener
     * instead of allocating a new one on each bind. The map is created lazily and emptied when a
     * new list arrives.
     */
    private HashMap<String, UserClickListener> mUserInfoListeners;
    /**
     * Picks both the endpoint in getUserList and whether a row reads rankItem.consumer or
     * rankItem.receiver.
     */
    private int currentTag = SEND;

    private int txtColorOn;
    private int txtColorNo;
    /**
     * Unit labels: pointName is used on receive rows and balanceName on send rows.
     */
    private String pointName;
    private String balanceName;
    private String typesend;
    private String typereceive;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_weekrank);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pointName = App.getApp().getAppConfig().point_name;
        balanceName = App.getApp().getAppConfig().balance_name;
        typesend = this.getResources().getString(R.string.Rank_txt_7);
        typereceive = this.getResources().getString(R.string.Rank_txt_8);
        pullView.setDelayDist(150);
        txtColorOn = getResources().getColor(R.color.rank_top2_txt_on);
        txtColorNo = getResources().getColor(R.color.rank_top2_txt_no);
        // Only pull-to-refresh is used, because the list is fetched as one fixed page.
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The list and the first fetch wait until first visibility, so mUsers and mUserAdapter are
        // null before then.
        initData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_receive = (TextView) findViewById(R.id.tv_receive);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_send.setOnClickListener(this);
        tv_receive.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                getUserList();
            }

            @Override
            public void onLoadMore(PullLayout pullLayout) {
            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_send:
                selectSendList();
                break;
            case R.id.tv_receive:
                selectReceiveList();
                break;
        }
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        // Pairs with the register call in onCreate, so bus posts from late HTTP callbacks no
        // longer reach this fragment once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Switches to the send tab and reloads it. Rows are cleared at once so the previous tab's
     * roles are never rendered under this tab.
     */
    private void selectSendList() {
        tv_send.setTextColor(txtColorOn);
        tv_receive.setTextColor(txtColorNo);
        currentTag = SEND;
        // The other tab's rows have no user in this tab's role, so they go before it loads.
        mUsers.clear();
        mUserAdapter.notifyDataSetChanged();
        // Jumps back to the top so the new list starts at rank one.
        rv_users.scrollToPositionWithOffset(0, 0);
        // Paired with dismissProgress in onListDataChange, which runs after both success and
        // failure.
        showProgress();
        getUserList();
    }

    /**
     * Mirror of selectSendList for the receive tab.
     */
    private void selectReceiveList() {
        tv_send.setTextColor(txtColorNo);
        tv_receive.setTextColor(txtColorOn);
        currentTag = RECEIVE;
        mUsers.clear();
        mUserAdapter.notifyDataSetChanged();
        rv_users.scrollToPositionWithOffset(0, 0);
        showProgress();
        getUserList();
    }

    private void initData() {
        initList();
        // The first load always shows the send tab.
        selectSendList();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserRankAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new lib.recyclerview.LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    /**
     * Fetches one page of weekly entries for the current tab. The result is not drawn here: the
     * callback only mutates mUsers and then posts weekListData, so the adapter update happens in
     * onListDataChange on the main thread.
     */
    private void getUserList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        String strurl = ApiEndpoints.API_BASE_URL + "w11/";
        if (currentTag == SEND) {
            strurl += "rankinglist/platform" + "?";
        } else {
            strurl += "rankinglist/plateformreceive" + "?";
        }
        param.put("type", "week");
        // A single fixed page (page 0, 100 entries), which is why load-more is disabled.
        param.put("page", "0");
        param.put("num", "100");
        HttpClient.getInstance().get(strurl, param, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // On a network failure the old rows stay, but the post still stops the refresh
                // spinner and hides the progress.
                EventBus.getDefault().post(weekListData);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    RankListResponse response = gson.fromJson(result, RankListResponse.class);
                    // A non-200 code leaves mUsers untouched, so the previous rows remain.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<RankItem> list = response.data;
                        mUsers.clear();
                        // Cached listeners hold User objects from the old response. Clearing them
                        // makes the next bind create listeners around the new objects, so follow
                        // toggles read current flags.
                        clearItemListener();
                        // A null or empty list leaves mUsers empty, which onListDataChange then
                        // turns into the placeholder.
                        if (list != null && list.size() != 0) {
                            mUsers.addAll(list);
                        }
                    }
                } catch (Exception e) {
                }
                // Posted after the try/catch, so a parse error or a non-200 code still ends the
                // spinner.
                EventBus.getDefault().post(weekListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(WeekListData weekListData) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mUsers != null) {
            // remove(Object) drops only the first null, which is enough because at most one
            // placeholder is ever added.
            mUsers.remove(null);
        }
        if (mUsers == null || mUsers.size() == 0) { //显示空
            haveListData = false;
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Read by the adapter for view type, layout and binding; it is written only in
     * onListDataChange.
     */
    private boolean haveListData = true;
    /**
     * One shared instance that is posted as a bare signal; it carries no data.
     */
    private WeekListData weekListData = new WeekListData();

    private class UserRankAdapter extends BaseAdapter {

        public UserRankAdapter(Context context, ArrayList<RankItem> mDatas) {
            super(context, mDatas);
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one type at a time, because the list is either all real rows or the
            // single placeholder. Type 1 means the empty view.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Chooses the layout from the same flag as getItemViewType rather than from viewType,
            // so the two stay consistent.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false)
                    : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createHolder(parent, itemView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRankItem((RankViewHolder) holder, position);
        }

        /**
         * The same holder class wraps both layouts. bindRankItem touches its child views only when
         * haveListData is true.
         */
        protected RankViewHolder createHolder(ViewGroup parent, View itemView, int viewType) {
            return new RankViewHolder(itemView);
        }

        protected void bindRankItem(RankViewHolder holder, int position) {
            if (haveListData) {
                RankItem rankItem = (RankItem) getItem(position);
                // Skips the null placeholder if it is bound while haveListData is true.
                if (rankItem != null) {
                    if(currentTag == SEND){
                        showConsumer(holder, position, rankItem);
                    }else{
                        showReceiver(holder, position, rankItem);
                    }
                }
            } else {
                // Stretches the placeholder to the RecyclerView's current size so the empty view
                // fills the visible area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }

    }

    private class RankViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatar;
        public InfoView info;
        public ImageView status;
        public AutofitTextView summary;
        public ImageView icon;
        public TextView type;
        public TextView num;
        public TextView unit;

        public RankViewHolder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.avatarView);
            info = (InfoView) itemView.findViewById(R.id.infoView);
            status = (ImageView) itemView.findViewById(R.id.iv_status);
            summary = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            type = (TextView) itemView.findViewById(R.id.tv_type);
            num = (TextView) itemView.findViewById(R.id.tv_num);
            unit = (TextView) itemView.findViewById(R.id.tv_unit);
        }
    }

    /**
     * Shows a medal for the top three: position 0 gets list_one, 1 gets list_two, 2 gets
     * list_three. Position 3 and later hides the icon. The icon must be set on every bind because
     * holders are recycled, so a holder that showed a medal at position 0 would keep it at
     * position 5 otherwise.
     */
    private void showCommon(RankViewHolder holder, int position, User user) {
        if (position == 0) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageBitmap(BitmapCache.get(R.drawable.list_one));
        } else if (position == 1) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageBitmap(BitmapCache.get(R.drawable.list_two));
        } else if (position == 2) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageBitmap(BitmapCache.get(R.drawable.list_three));
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.avatar.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
        holder.avatar.setVipTime(user.vip_util);
        holder.info.setNickStyle(140, this.getResources().getColor(R.color.item_userlist_name_txt));
        holder.info.setNick(user.nickname);
        holder.info.setGender(user.gender);
        holder.info.setLevel(user.rank_id);
        // Only the string "1" counts as followed. Any other value, including null, shows the
        // not-followed icon.
        if ("1".equals(user.is_follow)) {
            holder.status.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
        } else {
            holder.status.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
        }
        // The same listener serves both the status icon and the whole row, and tells them apart by
        // view id. A click from a view whose id is neither userRL nor iv_status does nothing.
        holder.status.setOnClickListener(addItemListener(user.userid, user));
        holder.itemView.setOnClickListener(addItemListener(user.userid, user));
    }

    /**
     * Send-tab row: the consumer, the send label and the balance unit.
     */
    private void showConsumer(RankViewHolder holder, int position, RankItem rankItem) {
        User user = rankItem.consumer;
        showCommon(holder, position, user);
        holder.type.setText(typesend);
        holder.unit.setText(balanceName);
        holder.num.setText(rankItem.total);
    }

    /**
     * Receive-tab row: the receiver, the receive label and the point unit.
     */
    private void showReceiver(RankViewHolder holder, int position, RankItem rankItem) {
        User user = rankItem.receiver;
        showCommon(holder, position, user);
        holder.type.setText(typereceive);
        holder.unit.setText(pointName);
        holder.num.setText(rankItem.total);
    }

    /**
     * Returns the cached listener for this user id, or creates one. The User object from the first
     * bind is kept until clearItemListener runs, so rows that repeat an id share that one User.
     */
    private UserClickListener addItemListener(String userid, User userSimple) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        UserClickListener userClickListener = mUserInfoListeners.get(userid);
        if (userClickListener == null) {
            userClickListener = new UserClickListener(userSimple);
            mUserInfoListeners.put(userid, userClickListener);
        }
        return userClickListener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class UserClickListener implements View.OnClickListener {
        private User user;

        public UserClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(WeekRankFragment.this.getContext(), user.userid);
                    break;
                case R.id.iv_status:
                    // Reads the follow state from this listener's User. Follow callbacks and
                    // onFollowChanged update that object in place, so repeated taps toggle back
                    // and forth.
                    if ("1".equals(user.is_follow)) {
                        unfollowUser(user);
                    } else {
                        followUser(user);
                    }
                    break;
            }
        }
    }

    private void followUser(final User user) {
        // A follow of the signed-in user is refused locally with a toast, and no request is sent.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }
        String strURL = ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?";
        HttpClient.getInstance().get(strURL, null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // The callback may arrive after the fragment is detached, when getResources would
                // throw, so the toast is skipped then.
                if (!isAdded()) {
                    return;
                }
                showToastShort(WeekRankFragment.this.getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(result, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // Updates the shared User first, then broadcasts a FollowEvent so
                        // onFollowChanged and other subscribers sync. weekListData is then posted
                        // to redraw the list.
                        user.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(weekListData);

                        UserInfo userInfo = App.getApp().getUserInfo();
                        // Adjusts the signed-in user's follow count locally, for example "4"
                        // becomes "5", and posts the updated UserInfo.
                        userInfo.follow_num = String.valueOf(userInfo.getFavNumInt() + 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        // Shows the server's message, falling back to User_tip_1.
                        showToastShort(responseResult.getApi_msg(WeekRankFragment.this.getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    if (!isAdded()) {
                        return;
                    }
                    // Reached when the response cannot be parsed or its fields throw.
                    showToastShort(WeekRankFragment.this.getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Mirror of followUser without the self check. On success it sets is_follow to "0".
     */
    private void unfollowUser(final User user) {
        String strURL = ApiEndpoints.API_BASE_URL + "w11/unfollow/" + user.userid + "?";
        HttpClient.getInstance().get(strURL, null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(WeekRankFragment.this.getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(result, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(weekListData);

                        UserInfo userInfo = App.getApp().getUserInfo();
                        // Lowers the local follow count, for example "5" becomes "4".
                        userInfo.follow_num = String.valueOf(userInfo.getFavNumInt() - 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(responseResult.getApi_msg(WeekRankFragment.this.getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    if (!isAdded()) {
                        return;
                    }
                    showToastShort(WeekRankFragment.this.getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Runs on the main thread and only updates flags. The redraw is left to onListDataChange.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // The list exists only after first visibility.
        if (mUsers == null) {
            return;
        }
        User user;
        for (RankItem rankItem : mUsers) {
            // the empty-list placeholder is a null entry
            if (rankItem == null) {
                continue;
            }
            // The role follows the current tab. Switching tabs clears mUsers, so every entry
            // belongs to this tab.
            if (currentTag == SEND) {
                user = rankItem.consumer;
            } else {
                user = rankItem.receiver;
            }
            if (user != null) {
                // Every row with a matching id is updated, not just the first.
                if (user.userid.equals(event.userid)) {
                    user.is_follow = event.isfollow;
                }
            }
        }
        // Reposting makes onListDataChange redraw the rows with the new flags.
        EventBus.getDefault().post(weekListData);
    }
}
