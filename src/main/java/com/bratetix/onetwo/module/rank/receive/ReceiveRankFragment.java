/*
 * Shows a ranking of users by points received, with day, week and all-time tabs, each loaded from
 * the server as a single request of up to 100 entries. Tab clicks and pull-to-refresh both end in
 * getUserList, whose callbacks refill the shared mUsers list and then post the receiveListData
 * marker on EventBus instead of touching views. onListDataChange runs on the main thread. It ends
 * the refresh and progress display and turns an empty list into a single null row that the adapter
 * draws as a full-size empty view. Follow buttons send follow or unfollow requests, update the
 * User flag and the logged-in user's follow count, and post both a FollowEvent and the marker so
 * the rows redraw.
 */
package com.bratetix.onetwo.module.rank.receive;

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
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class ReceiveRankFragment extends BaseFragment {
    private TextView tv_day;
    private TextView tv_week;
    private TextView tv_total;
    private PullLayout pullView;
    private MyRecyclerView rv_users;

    private ReceiveRankAdapter mUserAdapter;
    private ArrayList<RankItem> mUsers;

    private String pointName;
    private String typereceive;

    /**
     * Tab codes kept in currentTag; getUserList maps them to the request type day, week or all,
     * and any value other than DAY or WEEK is sent as all.
     */
    private final int DAY = 0;

    private final int WEEK = 1;
    private final int TOTAL = 2;

    private int currentTag = DAY;
    private int txtColorOn;
    private int txtColorNo;
    /**
     * One listener per user id, reused across rebinds; emptied on every successful reload and in
     * onDestroy.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_receiverank);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered from creation until onDestroy, so list and follow events arrive even while
        // the fragment is not on screen.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Used as the unit label on every row.
        pointName = App.getApp().getAppConfig().point_name;
        typereceive = getResources().getString(R.string.Rank_txt_8);
        pullView.setDelayDist(150);
        txtColorOn = getResources().getColor(R.color.rank_top2_txt_on);
        txtColorNo = getResources().getColor(R.color.rank_top2_txt_no);
        // The list is always a single first page, so only the head pull is used.
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The first request runs only once the fragment is first shown, not when it is created.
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
        // A pull reloads the current tab without the progress display; onLoadMore stays empty
        // because foot pulling is turned off.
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
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_day:
                selectDayList();
                break;
            case R.id.tv_total:
                selectTotalList();
                break;
            case R.id.tv_week:
                selectWeekList();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Listeners hold User objects of the current list, so they are dropped here before
        // unregistering from EventBus.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }

    /**
     * Highlights the tab and sets currentTag before the request so getUserList sends the matching
     * type, then jumps to the top and shows progress until onListDataChange dismisses it.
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

    /**
     * Same steps as selectDayList for the week tab.
     */
    private void selectWeekList() {
        tv_day.setTextColor(txtColorNo);
        tv_week.setTextColor(txtColorOn);
        tv_total.setTextColor(txtColorNo);
        currentTag = WEEK;
        rv_users.scrollToPositionWithOffset(0, 0);
        showProgress();
        getUserList();
    }

    /**
     * Same steps as selectDayList for the all-time tab.
     */
    private void selectTotalList() {
        tv_day.setTextColor(txtColorNo);
        tv_week.setTextColor(txtColorNo);
        tv_total.setTextColor(txtColorOn);
        currentTag = TOTAL;
        rv_users.scrollToPositionWithOffset(0, 0);
        showProgress();
        getUserList();
    }

    /**
     * initList must come first, because the request started by selectDayList writes into mUsers
     * and notifies mUserAdapter.
     */
    private void initData() {
        initList();
        selectDayList();
    }

    private void initList() {
        // Later code only clears and refills this list and never assigns a new one.
        mUsers = new ArrayList<>();
        mUserAdapter = new ReceiveRankAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        if (currentTag == DAY) {
            params.put("type", "day");
        } else if (currentTag == WEEK) {
            params.put("type", "week");
        } else {
            params.put("type", "all");
        }
        // Always the first page of at most 100 entries; nothing here requests further pages.
        params.put("page", "0");
        params.put("num", "100");

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/rankinglist/plateformreceive?", params, new HttpCallback() {
            @Override
            public void onSuccess(String string) {
                try {
                    RankListResponse response = new Gson().fromJson(string, RankListResponse.class);
                    // Only a code of "200" replaces the rows; any other code, or an exception such
                    // as a parse failure or a null code, leaves the old rows in place. The marker
                    // is still posted so the refresh and progress end.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<RankItem> data = response.data;
                        mUsers.clear();
                        clearItemListener();
                        // Null or empty data leaves mUsers empty, and onListDataChange then adds
                        // the null empty-row placeholder.
                        if (!(data == null || data.size() == 0)) {
                            mUsers.addAll(data);

                        }
                    }
                } catch (Exception e) {
                }
                // Posting the marker hands the view work to onListDataChange, which EventBus runs
                // on the main thread whatever thread this callback uses.
                EventBus.getDefault().post(receiveListData);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A network failure keeps the current rows and only ends the loading display.
                EventBus.getDefault().post(receiveListData);
            }

        });
    }

    /**
     * One shared instance that carries no data; every post of it means "redraw the list".
     */
    private ReceiveListData receiveListData = new ReceiveListData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ReceiveListData data) {

        // Both are finished because the marker does not say which kind of load ended.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mUsers != null) {
            // Drops a placeholder left from an earlier empty result; each call removes one null
            // and adds at most one, so at most one exists.
            mUsers.remove(null);
        }
        // Example: a week tab with no entries leaves size 0, so haveListData turns false and the
        // list holds one null, which the adapter draws as one empty view.
        if ((mUsers == null) || (mUsers.size() == 0)) {
            haveListData = false;
            // a single null item stands for the empty-data view
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Read by the adapter to choose the layout and binding, so it must be set before
     * notifyDataSetChanged.
     */
    private boolean haveListData = true;

    private class ReceiveRankAdapter extends BaseAdapter {

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((ReceiveViewHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newViewHolder(parent, itemView, viewType);
        }

        public ReceiveRankAdapter(Context context, ArrayList<RankItem> list) {
            super(context, list);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 for ranking rows and 1 for the empty view; since the flag is fragment-wide,
            // all rows share one type at a time.
            return haveListData == true ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData == true ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        protected ReceiveViewHolder newViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new ReceiveViewHolder(itemView);
        }

        protected void bindViewHolder(ReceiveViewHolder holder, int position) {
            if (haveListData) {
                // A null item can only be the empty placeholder, which is never bound in this
                // branch.
                RankItem item = (RankItem) getItem(position);
                if (item != null) {
                    showReceiver(holder, position, item);
                }
            } else {
                // Stretches the single empty view to the RecyclerView's current size so it fills
                // the list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }

    /**
     * Positions 0, 1 and 2 get the first, second and third place icons. Every other position hides
     * the icon, so a recycled row does not keep a medal; for example, position 3 gets GONE.
     */
    private void showCommon(ReceiveViewHolder holder, int position, User user) {
        if (position == 0) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageBitmap(BitmapCache.get(R.drawable.list_one));
        } else if (position == 1) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageBitmap(BitmapCache.get(R.drawable.list_two));
        } else if (position == 2) {
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setImageBitmap(BitmapCache.get(R.drawable.list_three));
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
        holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);
        holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);
        // Only the string "1" counts as followed; any other value, including null, shows the
        // not-followed icon.
        if ("1".equals(user.is_follow)) {
            holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
        } else {
            holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
        }
        // Both views share one listener; ItemClickListener acts only when the clicked view's id is
        // userRL or iv_status.
        holder.statusView.setOnClickListener(addItemListener(user.userid, user));
        holder.itemView.setOnClickListener(addItemListener(user.userid, user));
    }

    /**
     * Fills the common parts from the receiver, then the type label, the total as the number and
     * the point name as the unit.
     */
    private void showReceiver(ReceiveViewHolder holder, int position, RankItem item) {
        showCommon(holder, position, item.receiver);
        holder.typeView.setText(typereceive);
        holder.unitView.setText(pointName);
        holder.numView.setText(item.total);
    }

    /**
     * Returns the listener already cached for this user id, or creates and caches one. Between
     * reloads that listener holds the same User object that the rows and onFollowChanged edit, so
     * its is_follow stays current.
     */
    private ItemClickListener addItemListener(String userid, User user) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener l = mUserInfoListeners.get(userid);
        if (l == null) {
            l = new ItemClickListener(user);
            mUserInfoListeners.put(userid, l);
        }
        return l;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Holds the row views looked up once by id, so binding does not search the layout again.
     */
    private class ReceiveViewHolder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView statusView;
        public AutofitTextView summaryView;
        public ImageView iconView;
        public TextView typeView;
        public TextView numView;
        public TextView unitView;

        public ReceiveViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            statusView = (ImageView) itemView.findViewById(R.id.iv_status);
            summaryView = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            typeView = (TextView) itemView.findViewById(R.id.tv_type);
            numView = (TextView) itemView.findViewById(R.id.tv_num);
            unitView = (TextView) itemView.findViewById(R.id.tv_unit);
        }

    }

    /**
     * Chooses its action from the clicked view's id: the row opens the user's profile, and the
     * status icon toggles follow.
     */
    private class ItemClickListener implements View.OnClickListener {
        private User user;

        public ItemClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), user.userid);
                    break;
                case R.id.iv_status:
                    // The current flag decides the request; the flag changes only after the server
                    // answers "200".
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
        // Following oneself is refused locally with a toast, and no request is sent.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?", null, new HttpCallback() {

            @Override
            public void onSuccess(String string) {
                try {
                    ResponseResult result = new Gson().fromJson(string, ResponseResult.class);
                    // On success the flag is set first, so the FollowEvent and the redraw
                    // triggered by the marker both see "1".
                    if (result.getApi_code().equals("200")) {
                        user.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(receiveListData);
                        UserInfo info = App.getApp().getUserInfo();
                        // The count is read through getFavNumInt, raised by one and stored back as
                        // a string; for example 5 becomes "6". The updated UserInfo is then posted
                        // for its subscribers.
                        info.follow_num = info.getFavNumInt() + 1 + "";// 关注数+1
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        // getResources needs the fragment to be attached, so a reply arriving
                        // after it is detached is dropped without a toast.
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

            @Override
            public void onFailure(Throwable throwable) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

        });
    }

    private void unfollowUser(final User user) {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/unfollow/" + user.userid + "?", null, new HttpCallback() {

            @Override
            public void onSuccess(String string) {
                try {
                    ResponseResult result = new Gson().fromJson(string, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        // Mirrors followUser: the flag becomes "0", and the count is lowered by
                        // one, for example from "6" to "5".
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(receiveListData);
                        UserInfo info = App.getApp().getUserInfo();
                        info.follow_num = info.getFavNumInt() - 1 + "";// 关注数-1
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(result.getApi_msg(getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    // The same attachment check as in followUser guards the parse-error toast.
                    if (!isAdded()) {
                        return;
                    }
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

        });
    }

    /**
     * Runs on the main thread, like the list reloads, and only edits the follow flags in place;
     * the marker post then redraws the rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // Events can arrive before initList creates the list, because the fragment registers in
        // onCreate.
        if (mUsers == null) {
            return;
        }
        for (RankItem item : mUsers) {
            // Skips the empty-data placeholder.
            if (item == null) {
                continue;
            }
            User user = item.receiver;
            if (user != null) {
                // Every row whose receiver has the event's user id gets the new flag, including
                // the User that triggered the event.
                if (user.userid.equals(event.userid)) {
                    user.is_follow = event.isfollow;
                }
            }
        }
        EventBus.getDefault().post(receiveListData);
    }
}
