/*
 * Shows a platform ranking of senders for day, week or all time, fetched over HTTP into a
 * RecyclerView with pull-to-refresh and a follow button on each row. Every change to the list is
 * announced by posting the shared SendListData instance on EventBus: a fetch finishing, a fetch
 * failing or a follow state changing. onListDataChange receives that event on the main thread,
 * stops the refresh and progress indicators and redraws the adapter. The list and adapter are
 * built only on first visibility, so until then mUsers is null. An empty result becomes a single
 * null row with haveListData false, which switches the adapter to an empty-data layout.
 */
package com.bratetix.onetwo.module.rank.send;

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
import lib.recyclerview.LinearLayoutManager;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SendRankFragment extends BaseFragment {
    /**
     * Tab codes stored in currentTag; getUserList sends "day" for DAY, "week" for WEEK and "all"
     * for anything else.
     */
    private final int DAY = 0;
    private final int WEEK = 1;
    private final int TOTAL = 2;

    /**
     * Starts at DAY; selectDayList sets it again on first display.
     */
    private int currentTag = DAY;
    private TextView tv_day, tv_week, tv_total;
    /**
     * Text colors for the selected tab and for the two others, read in afterOnCreate.
     */
    private int txtColorOn, txtColorNo;
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private RankAdapter mUserAdapter;
    private ArrayList<RankItem> mUsers;

    /**
     * One instance is reused as the redraw request on EventBus; its type alone routes it to
     * onListDataChange.
     */
    private SendListData sendListData = new SendListData();

    /**
     * Click listeners cached by user id so rebinding a row reuses the same listener; emptied
     * whenever the list is reloaded and when the fragment is destroyed.
     */
    private HashMap<String, UserClickListener> mUserInfoListeners;
    /**
     * Shared with RankAdapter: true renders ranking rows, false renders the one full-size empty
     * placeholder.
     */
    private boolean haveListData = true;
    /**
     * Label put into each row's type field.
     */
    private String typesend;
    /**
     * Currency name shown as each row's unit, taken from the app config.
     */
    private String balanceName;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_sendrank);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so the subscribers below
        // can fire at any point in between, even before the list exists.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // pullView is only assigned in onFindView, so this method relies on the view lookup having
        // already run.
        balanceName = App.getApp().getAppConfig().balance_name;
        typesend = getResources().getString(R.string.Rank_txt_7);
        pullView.setDelayDist(150.0F);
        txtColorOn = getResources().getColor(R.color.rank_top2_txt_on);
        txtColorNo = getResources().getColor(R.color.rank_top2_txt_no);
        // Only pull-down refresh is used; paging is off, matching the single request for 100
        // entries.
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // Loading is deferred to the first time the fragment becomes visible.
        initData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_day = (TextView) findViewById(R.id.tv_day);
        tv_week = (TextView) findViewById(R.id.tv_week);
        tv_total = (TextView) findViewById(R.id.tv_total);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_day.setOnClickListener(this);
        tv_week.setOnClickListener(this);
        tv_total.setOnClickListener(this);

        // A pull reloads the current tab without the progress dialog; the pull indicator is closed
        // in onListDataChange.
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
            case R.id.tv_day:
                selectDayList();
                break;
            case R.id.tv_week:
                selectWeekList();
                break;
            case R.id.tv_total:
                selectTotalList();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Drops the cached listeners, each holding a User, before unsubscribing.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Highlights the chosen tab, jumps back to the top row and fetches that ranking; the progress
     * shown here is dismissed when onListDataChange runs. The week and total variants below work
     * the same way.
     */
    private void selectDayList() {
        tv_day.setTextColor(txtColorOn);
        tv_week.setTextColor(txtColorNo);
        tv_total.setTextColor(txtColorNo);
        currentTag = DAY;
        rv_users.scrollToPositionWithOffset(0, 0);
        showProgress();
        getUserList();
    }

    private void selectWeekList() {
        tv_day.setTextColor(txtColorNo);
        tv_week.setTextColor(txtColorOn);
        tv_total.setTextColor(txtColorNo);
        currentTag = WEEK;
        rv_users.scrollToPositionWithOffset(0, 0);
        showProgress();
        getUserList();
    }

    private void selectTotalList() {
        tv_day.setTextColor(txtColorNo);
        tv_week.setTextColor(txtColorNo);
        tv_total.setTextColor(txtColorOn);
        currentTag = TOTAL;
        rv_users.scrollToPositionWithOffset(0, 0);
        showProgress();
        getUserList();
    }

    private void initData() {
        // The adapter must exist before the first fetch can post a redraw.
        initList();
        selectDayList();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        // The adapter is given mUsers itself, so later clear and addAll calls on that list are
        // what it renders.
        mUserAdapter = new RankAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }


    /**
     * Fetches the first 100 entries of the ranking selected by currentTag.
     */
    private void getUserList() {
        HttpClient.ActionParam ap = new HttpClient.ActionParam();
        if (currentTag == DAY) {
            ap.put("type", "day");
        } else if (currentTag == WEEK) {
            ap.put("type", "week");
        } else {
            ap.put("type", "all");
        }
        ap.put("page", "0");
        ap.put("num", "100");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/rankinglist/platform?", ap, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // On a network failure the previous entries stay in mUsers and are shown again.
                EventBus.getDefault().post(sendListData);
            }

            @Override
            public void onSuccess(String t) {
                try {
                    RankListResponse response = new Gson().fromJson(t, RankListResponse.class);
                    // Only a "200" api code replaces the list; any other code keeps the old rows.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<RankItem> datas = response.data;
                        mUsers.clear();
                        // The cached listeners hold the previous User objects, so they are dropped
                        // and rebuilt on the next bind.
                        clearItemListener();
                        // A null or empty data array leaves the list empty, which onListDataChange
                        // turns into the empty view.
                        if (!(datas == null || datas.size() == 0)) {
                            mUsers.addAll(datas);
                        }
                    }
                } catch (Exception e) {

                }
                // Also reached when parsing throws, since the exception is swallowed above, so the
                // indicators always stop.
                EventBus.getDefault().post(sendListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(SendListData data) {
        // Both finish calls run whatever started the redraw: a tab click, a pull or a follow
        // change.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mUsers != null) {
            // Removes a placeholder left by an earlier empty result; ArrayList.remove(Object)
            // drops only the first null.
            mUsers.remove(null);
        }
        // Example: a fetch with 3 entries leaves size 3 and haveListData true; an empty fetch
        // leaves size 0, so a null is appended and haveListData becomes false, giving exactly one
        // row.
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            // a single null item makes the adapter show the empty view
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        // A full refresh is needed because the view type of every row changes together with
        // haveListData.
        mUserAdapter.notifyDataSetChanged();
    }

    private class RankAdapter extends BaseAdapter {

        public RankAdapter(Context context, ArrayList<RankItem> datas) {
            super(context, datas);
        }

        /**
         * Every row has the same type, 0 for ranking rows or 1 for the empty view, so flipping
         * haveListData makes the RecyclerView inflate fresh views instead of reusing the other
         * layout.
         */
        @Override
        public int getItemViewType(int position) {
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View view;
            if (haveListData) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false);
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }

            return view;
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            // Both layouts get a RankItemHolder; for the empty layout bindItem uses only its
            // itemView.
            return buildHolder(parent, itemView, viewType);
        }

        protected RankItemHolder buildHolder(ViewGroup parent, View itemView, int viewType) {
            return new RankItemHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((RankItemHolder) holder, position);
        }

        protected void bindItem(RankItemHolder holder, int position) {
            if (haveListData) {
                RankItem item = (RankItem) getItem(position);
                // Skips null rows so a placeholder never reaches showConsumer.
                if (item == null) {
                    return;
                }
                showConsumer(holder, position, item);
            } else {
                // Stretches the empty view to the RecyclerView's current size so it fills the
                // whole list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }

        }
    }

    private class RankItemHolder extends RecyclerView.ViewHolder {
        public AvatarView avatar;
        public InfoView info;
        public ImageView status;

        public AutofitTextView summary;
        public ImageView icon;
        public TextView type;
        public TextView num;
        public TextView unit;

        public RankItemHolder(View itemView) {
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
     * Fills the parts of a row that depend on the ranked user: the medal, the avatar, the nickname
     * line and the follow button.
     */
    private void showCommon(RankItemHolder holder, int position, User consumer) {
        // Positions 0 to 2 get the first, second and third place images. From position 3 on the
        // icon is hidden, which also clears rows recycled from the top three.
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

        holder.avatar.setAvatarUrl(ApiEndpoints.buildAvatarUrl(consumer.userid, consumer.update_avatar_time));
        holder.avatar.setVipTime(consumer.vip_util);
        holder.info.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
        holder.info.setNick(consumer.nickname);
        holder.info.setGender(consumer.gender);
        holder.info.setLevel(consumer.rank_id);
        // An is_follow of "1" means already followed; any other value, null included, shows the
        // not-followed image.
        if ("1".equals(consumer.is_follow)) {
            holder.status.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
        } else {
            holder.status.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
        }

        // The follow button and the whole row share one cached listener per user, which tells the
        // two apart by the clicked view's id.
        holder.status.setOnClickListener(addItemListener(consumer.userid, consumer));
        holder.itemView.setOnClickListener(addItemListener(consumer.userid, consumer));
    }

    private void showConsumer(RankItemHolder holder, int position, RankItem item) {
        showCommon(holder, position, item.consumer);
        holder.type.setText(typesend);
        holder.unit.setText(balanceName);
        // The total is shown as sent by the server, with the balance name as its unit.
        holder.num.setText(item.total);
    }

    /**
     * Returns the listener cached for userid, creating one bound to user on first use. A later
     * call with a different User object for the same id still gets that first listener until
     * clearItemListener runs.
     */
    private UserClickListener addItemListener(String userid, User user) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        UserClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new UserClickListener(user);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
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
                    UserInfoActivity.startFrom(SendRankFragment.this.getContext(), user.userid);
                    break;
                case R.id.iv_status:
                    // Chooses the request from this listener's User, whose is_follow the success
                    // callbacks and onFollowChanged keep current.
                    if ("1".equals(user.is_follow)) {
                        unfollowUser(user);
                    } else {
                        followUser(user);
                    }
                    break;
            }
        }
    }

    private void followUser(User user) {
        // Following oneself is refused locally with a toast and no request.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // The fragment may have been detached while the request ran, and getResources
                // needs it attached.
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String t) {
                try {
                    ResponseResult result = new Gson().fromJson(t, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        // Updates the cached User and tells other screens through FollowEvent. It
                        // then redraws this list, raises the logged-in user's follow count by one
                        // and republishes that user.
                        user.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(sendListData);
                        UserInfo info = App.getApp().getUserInfo();
                        // Example: getFavNumInt returning 5 stores "6".
                        info.follow_num = String.valueOf(info.getFavNumInt() + 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        // Shows the message from getApi_msg, passing a fallback string.
                        showToastShort(result.getApi_msg(getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    if (!isAdded()) {
                        return;
                    }
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Mirrors followUser without the self check; on success is_follow becomes "0" and the follow
     * count drops by one, e.g. 6 becomes "5".
     */
    private void unfollowUser(User user) {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/unfollow/" + user.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String t) {
                try {
                    ResponseResult result = new Gson().fromJson(t, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(sendListData);
                        UserInfo info = App.getApp().getUserInfo();
                        info.follow_num = String.valueOf(info.getFavNumInt() - 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(result.getApi_msg(getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    if (!isAdded()) {
                        return;
                    }
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent e) {
        // The list does not exist until the fragment is first shown.
        if (mUsers == null) {
            return;
        }
        for (RankItem ri : mUsers) {
            if (ri == null) {
                continue;
            }
            User rankuser = ri.consumer;
            if (rankuser != null && rankuser.userid.equals(e.userid)) {
                rankuser.is_follow = e.isfollow;
            }
        }
        EventBus.getDefault().post(sendListData);
    }


}
