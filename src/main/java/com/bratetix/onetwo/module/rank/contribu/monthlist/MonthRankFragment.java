/*
 * Shows a month ranking of users for one user id, either the id passed to the constructor or the
 * logged-in user's id, with pull-down refresh and follow/unfollow on each row. Loading starts the
 * first time the page is visible: the list and adapter are built, a single request for the first
 * 100 entries fills the shared list, and a MonthListData object is then posted on EventBus.
 * onListDataChange receives that post on the main thread, stops the refresh and progress
 * indicators, and redraws. An empty result becomes one null placeholder row that switches the
 * adapter to a full-size empty layout. Follow changes, whether made here or elsewhere, arrive as
 * FollowEvent, update the cached User objects, and post the same redraw signal.
 */
package com.bratetix.onetwo.module.rank.contribu.monthlist;

import android.annotation.SuppressLint;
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

/**
 * When the fragment is recreated through the no-argument constructor, mUserId stays null, and
 * getUserList then falls back to the logged-in user's id.
 */
@SuppressLint("ValidFragment")
public class MonthRankFragment extends BaseFragment {
    private PullLayout pullView;
    private MyRecyclerView rv_users;

    /**
     * Rows are shared by reference with the adapter. The list is null until the page is first
     * visible, and it holds a single null entry when there is nothing to show.
     */
    private ArrayList<RankItem> mUsers;
    private RankAdapter mUserAdapter;
    /**
     * One empty instance is reused as a redraw signal. Subscribers react to its type, not to its
     * content.
     */
    private MonthListData monthListData = new MonthListData();
    /**
     * Click listeners are cached per userid. The map is created lazily and emptied on every
     * successful reload and in onDestroy.
     */
    private HashMap<String, UserClickListener> mUserInfoListeners;
    private String pointName;
    private String mUserId;

    /**
     * A null or empty userId means the ranking of the logged-in user is requested.
     */
    public MonthRankFragment(String userId) {
        mUserId = userId;
    }

    public MonthRankFragment() {
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_contribution_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration here is paired with unregister in onDestroy. Events can arrive before the
        // list exists, which is why both subscribers check mUsers for null.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // These labels are read once here and reused for every bound row.
        pointName = App.getApp().getAppConfig().point_name;
        typesend = getResources().getString(R.string.Contribu_txt_4);
        pullView.setDelayDist(150.0F);
        // Pull-up is disabled to match the empty onLoadMore, since only one page is ever
        // requested.
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // Data is fetched only once the page is first visible, not when it is created.
        initData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullToRefreshLayout) {
                // A refresh repeats the same first-page request and replaces the list.
                getUserList();
            }

            @Override
            public void onLoadMore(PullLayout pullToRefreshLayout) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The list and adapter must exist before the request, because onSuccess writes into mUsers and
     * onListDataChange notifies mUserAdapter.
     */
    private void initData() {
        initList();
        // The progress indicator is closed in onListDataChange, which runs after both success and
        // failure.
        showProgress();
        getUserList();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new RankAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    /**
     * For example, with mUserId "" the query carries the logged-in user's userid, type "month",
     * page "0" and num "100". Only the first 100 entries are ever shown.
     */
    private void getUserList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        if (!TextUtils.isEmpty(mUserId)) {
            param.put("userid", mUserId);
        } else {
            param.put("userid", App.getApp().getUserInfo().userid);
        }
        param.put("type", "month");
        param.put("page", "0");
        param.put("num", "100");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/rankinglist/person?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // On failure the list keeps its previous rows, but the signal still stops the
                // spinner and the pull animation.
                EventBus.getDefault().post(monthListData);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    RankListResponse response = new Gson().fromJson(s, RankListResponse.class);
                    // Only api_code "200" replaces the rows. Any other code leaves them unchanged.
                    // A null code throws inside the try and is reported as a parse error.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<RankItem> datas = response.data;
                        // Rows and listeners are cleared together. A cached listener holds the
                        // User object from the old response, so keeping it would bind clicks to
                        // stale data for the same userid.
                        mUsers.clear();
                        clearItemListener();
                        // Null or empty data leaves the list empty, and onListDataChange then
                        // inserts the placeholder.
                        if (datas != null && datas.size() != 0) {
                            mUsers.addAll(datas);
                        }
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Posted whether parsing succeeded or threw, so the indicators always stop.
                EventBus.getDefault().post(monthListData);
            }
        });
    }

    /**
     * Decides the view type of every position at once, not per item.
     */
    private boolean haveListData = true;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(MonthListData listData) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // A page not yet shown has no list; another instance's post reaches it too.
        if (mUsers == null) {
            return;
        }
        // Removes the first null only. The placeholder is added only when the list is empty, so
        // there is at most one. For example, a follow signal on an empty list removes it and adds
        // it back, keeping exactly one.
        mUsers.remove(null);
        if (mUsers.size() != 0) {
            haveListData = true;
        } else {
            haveListData = false;
            mUsers.add(null);
        }
        // A full rebind, because the view type of every row may have flipped along with
        // haveListData.
        mUserAdapter.notifyDataSetChanged();
    }

    //显示通用信息
    private void showCommon(ItemViewHolder holder, int position, User consumer) {
        // Positions 0 to 2 get medal images. Other positions must set GONE, because a recycled
        // holder may still show a medal from an earlier row.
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

        holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(consumer.userid, consumer.update_avatar_time));
        holder.avatarView.setVipTime(consumer.vip_util);
        holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
        holder.infoView.setNick(consumer.nickname);
        holder.infoView.setGender(consumer.gender);
        holder.infoView.setLevel(consumer.rank_id);

        //status
        if ("1".equals(consumer.is_follow)) {
            holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
        } else {
            holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
        }

        // One listener per userid serves both views. Its onClick tells them apart by view id.
        holder.statusView.setOnClickListener(addItemListener(consumer.userid, consumer));
        holder.itemView.setOnClickListener(addItemListener(consumer.userid, consumer));

    }

    private String typesend;

    //显示消费信息
    private void showConsumer(ItemViewHolder holder, int position, RankItem item) {
        //user
        showCommon(holder, position, item.consumer);
        // Each row shows the type label, the amount from item.total, and the point unit from the
        // app config.
        holder.typeView.setText(typesend);
        holder.unitView.setText(pointName);
        holder.numView.setText(item.total);
    }

    // type:user
    private UserClickListener addItemListener(String key, User user) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        UserClickListener listener = mUserInfoListeners.get(key);
        if (listener == null) {
            listener = new UserClickListener(user);
            mUserInfoListeners.put(key, listener);
        }
        return listener;
    }


    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    // type:user
    private class UserClickListener implements View.OnClickListener {
        private User user;

        public UserClickListener(User u) {
            user = u;
        }

        @Override
        public void onClick(View v) {
            // Only the follow icon and a view with id userRL react. Clicks from views with other
            // ids are ignored.
            switch (v.getId()) {
                case R.id.iv_status:
                    // The action toggles based on the flag as it is now, so a second tap after
                    // success reverses the first.
                    if ("1".equals(user.is_follow)) {
                        unfollowUser(user);
                    } else {
                        followUser(user);
                    }
                    break;
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(),user.userid);
                    break;
            }
        }
    }

    private void followUser(User user) {
        // Following oneself is stopped locally with a toast, and no request is sent.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
        } else {
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?", null, new HttpCallback() {
                @Override
                public void onFailure(Throwable e) {
                    // Network callbacks can arrive after the fragment is detached, when
                    // getResources would throw. The toast is skipped in that case.
                    if (!isAdded()) {
                        return;
                    }
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String s) {
                    try {
                        ResponseResult responseResult = new Gson().fromJson(s, ResponseResult.class);
                        if (responseResult.getApi_code().equals("200")) {
                            // The flag is changed on the same User object the row renders. The
                            // FollowEvent also reaches this fragment's onFollowChanged, and the
                            // signal triggers the redraw.
                            user.is_follow = "1";
                            EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                            EventBus.getDefault().post(monthListData);
                            // The app-wide follow count is adjusted locally, for example "5"
                            // becomes "6". The UserInfo is then posted so its subscribers can
                            // refresh.
                            UserInfo ui = App.getApp().getUserInfo();
                            int fav = ui.getFavNumInt();
                            fav++;
                            ui.follow_num = String.valueOf(fav);
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        } else {
                            if (!isAdded()) {
                                return;
                            }
                            showToastShort(responseResult.getApi_msg(getResources().getString(R.string.User_tip_1)));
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
    }

    /**
     * Mirrors followUser, except there is no self check and the count is decremented.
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
            public void onSuccess(String s) {
                try {
                    ResponseResult responseResult = new Gson().fromJson(s, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(monthListData);
                        UserInfo ui = App.getApp().getUserInfo();
                        int fav = ui.getFavNumInt();
                        // For example, a follow_num of "5" becomes "4".
                        fav--;
                        ui.follow_num = String.valueOf(fav);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.User_tip_1)));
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

    //处理关注变更 type:user
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        if (mUsers == null) {
            return;
        }
        // This runs on the main thread and only updates model fields, then posts the signal so the
        // views refresh. It also receives the FollowEvent this fragment posts itself.
        for (RankItem rankItem : mUsers) {
            // the empty-list placeholder is a null item
            if (rankItem == null) {
                continue;
            }
            User user = rankItem.consumer;
            // Matches by userid, so every row of the same user is updated. The placeholder and
            // items without a consumer are skipped.
            if (user != null && user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(monthListData);
    }


    /**
     * With the empty layout these lookups find nothing, so bindHolder touches only itemView in
     * that case.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView statusView;
        public AutofitTextView summaryView;
        public ImageView iconView;
        public TextView typeView;
        public TextView numView;
        public TextView unitView;

        public ItemViewHolder(View itemView) {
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
     * Binds the mUsers list it was built with, so changes made in the fragment show after
     * notifyDataSetChanged.
     */
    private class RankAdapter extends BaseAdapter {

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ItemViewHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newHolder(parent, itemView, viewType);
        }

        public RankAdapter(Context context, ArrayList<RankItem> data) {
            super(context, data);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type, 0 for rank rows and 1 for the empty layout, so
            // the two kinds of holder are never mixed.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        protected ItemViewHolder newHolder(ViewGroup parent, View itemView, int viewType) {
            return new ItemViewHolder(itemView);
        }

        protected void bindHolder(ItemViewHolder holder, int position) {
            if (haveListData) {
                // A null item (the placeholder) is skipped, leaving the row unbound.
                RankItem item = (RankItem) getItem(position);
                if (item != null) {
                    showConsumer(holder, position, item);
                }
            } else {
                // The placeholder row is stretched to the RecyclerView's current size, so the
                // empty layout fills the visible area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }
}
