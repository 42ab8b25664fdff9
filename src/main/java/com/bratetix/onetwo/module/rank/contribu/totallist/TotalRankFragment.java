/*
 * Shows a ranking list of up to 100 users fetched in one request. Each row has a place icon for
 * the first three, an avatar, profile details, a total amount and a follow toggle. Loading starts
 * on first visibility and again on pull-to-refresh. The network callbacks only fill mUsers and
 * then post the shared TotalListData object; the main-thread subscriber onListDataChange ends the
 * indicators, chooses between rows and an empty placeholder, and redraws. Follow and unfollow
 * requests update the clicked User, post a FollowEvent and the signed-in user's changed count, and
 * onFollowChanged applies any FollowEvent to the listed users.
 */
package com.bratetix.onetwo.module.rank.contribu.totallist;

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
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * The lint check is suppressed because of the one-argument constructor; if the system recreates
 * the fragment it uses the no-argument one, leaving mUserId null so the request falls back to the
 * signed-in user.
 */
@SuppressLint("ValidFragment")
public class TotalRankFragment extends BaseFragment {


    private PullLayout pullView;
    private MyRecyclerView rv_users;
    /**
     * Backing list shared with mUserAdapter; it may hold a single null entry as the empty-state
     * placeholder, so every reader must skip nulls.
     */
    private ArrayList<RankItem> mUsers;
    private RankAdapter mUserAdapter;
    private String pointName;
    /**
     * Label read from resources and shown as each row's type text.
     */
    private String typesend;


    /**
     * One instance reused for every refresh event; the subscriber acts on its type only, never its
     * contents.
     */
    private TotalListData totalListData = new TotalListData();
    /**
     * Decides the layout for every position: true means ranked rows, false means mUsers holds only
     * the null placeholder and one full-size empty view is shown.
     */
    private boolean haveListData = true;

    /**
     * Click listeners keyed by user id, created lazily and cleared whenever a new list arrives or
     * the fragment is destroyed.
     */
    private HashMap<String, UserClickListener> mUserInfoListeners;

    /**
     * User whose ranking is requested; when null or empty the signed-in user's id is sent instead.
     */
    private String mUserId;

    public TotalRankFragment(String userId) {
        mUserId = userId;
    }

    public TotalRankFragment() {
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_contribution_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so events posted by the request callbacks
        // reach the subscribers for the fragment's whole lifetime.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pointName = App.getApp().getAppConfig().point_name;
        typesend = getResources().getString(R.string.Contribu_txt_4);
        // Only the header pull is enabled, matching the empty onLoadMore, since a single page is
        // ever requested.
        pullView.setDelayDist(150f);
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // Loading is deferred until the fragment is first shown rather than done at creation.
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
            public void onRefresh(PullLayout pullLayout) {
                // A pull-down reloads the whole list from page 0.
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
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * initList must run before getUserList, because the callback writes into mUsers and the
     * subscriber notifies mUserAdapter; the progress shown here is dismissed in onListDataChange.
     */
    private void initData() {
        initList();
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
     * 获取总榜列表
     */
    private void getUserList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        if (TextUtils.isEmpty(mUserId)) {
            param.put("userid", App.getApp().getUserInfo().userid);
        } else {
            param.put("userid", mUserId);
        }
        param.put("type", "total");
        // Requests page 0 with 100 entries; no later page is ever asked for.
        param.put("page", "0");
        param.put("num", "100");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/rankinglist/person?", param, new HttpCallback() {
            // On failure mUsers is left unchanged, but the event is still posted so the progress
            // and refresh indicators end.
            @Override
            public void onFailure(Throwable error) {
                //请求数据失败
                EventBus.getDefault().post(totalListData);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    RankListResponse responseResult = gson.fromJson(response, RankListResponse.class);
                    // Only an api code of "200" replaces the list; any other code keeps the
                    // previous rows.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<RankItem> list = responseResult.data;
                        mUsers.clear();
                        // Listeners hold User objects from the previous response, so they are
                        // dropped together with the old rows.
                        clearItemListener();
                        // Null or empty data leaves mUsers empty, which onListDataChange turns
                        // into the placeholder.
                        if (list != null && list.size() != 0) {
                            mUsers.addAll(list);
                        }

                    }
                } catch (Exception e) {
                    // A parse failure shows a toast; the event below is still posted so the
                    // indicators end.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // The view work happens in the MAIN-mode subscriber, which EventBus delivers on
                // the main thread whatever thread this callback runs on.
                EventBus.getDefault().post(totalListData);
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(TotalListData event) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mUsers != null) {
            mUsers.remove(null);
        }
        if (mUsers != null && mUsers.size() != 0) {
            haveListData = true;
        } else {
            haveListData = false;
            mUsers.add(null);
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over mUsers that picks its layout from the fragment's haveListData flag rather than
     * from each item.
     */
    private class RankAdapter extends BaseAdapter {

        public RankAdapter(Context context, ArrayList<RankItem> list) {
            super(context, list);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((RankViewHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return newViewHolder(parent, view, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 marks the empty layout and 0 the rank row; distinct types stop RecyclerView
            // reusing a rank-row holder for the placeholder.
            if (!haveListData) {
                return 1;
            }
            return 0;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View view;
            // Uses haveListData instead of viewType; the two agree because getItemViewType derives
            // from the same flag.
            if (haveListData) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false);
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
            return view;
        }

        /**
         * The same holder class wraps both layouts; its lookups give null for ids missing from the
         * empty layout, which bindHolder never touches in that state.
         */
        protected RankViewHolder newViewHolder(ViewGroup parent, View view, int viewType) {
            return new RankViewHolder(view);
        }

        protected void bindHolder(RankViewHolder holder, int position) {
            if (haveListData) {
                RankItem item = (RankItem) getItem(position);
                // Skips the null placeholder should it be bound while haveListData is true.
                if (item != null) {
                    showConsumer(holder, position, item);
                }
            } else {
                // Stretches the placeholder to the RecyclerView's current size so the empty
                // message fills the visible area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }

        }
    }

    //获取view
    private class RankViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatar;
        public InfoView info;

        public ImageView status;
        public AutofitTextView summary;

        public ImageView icon;
        public TextView typeText;
        public TextView numText;
        public TextView unitText;

        public RankViewHolder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.avatarView);
            info = (InfoView) itemView.findViewById(R.id.infoView);
            status = (ImageView) itemView.findViewById(R.id.iv_status);
            summary = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);

            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            typeText = (TextView) itemView.findViewById(R.id.tv_type);
            numText = (TextView) itemView.findViewById(R.id.tv_num);
            unitText = (TextView) itemView.findViewById(R.id.tv_unit);

        }
    }

    //显示共同数据
    private void showCommon(RankViewHolder holder, int position, User user) {

        // Positions 0, 1 and 2 get the first, second and third place icons; other rows must set
        // GONE explicitly because holders are recycled.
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
        holder.info.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
        holder.info.setNick(user.nickname);
        holder.info.setGender(user.gender);
        holder.info.setLevel(user.rank_id);

        // Only the string "1" counts as followed; anything else, including null, shows the
        // not-followed icon.
        if ("1".equals(user.is_follow)) {
            holder.status.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
        } else {
            holder.status.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
        }
        // Both views share one listener, and UserClickListener.onClick tells them apart by view
        // id; a click on a view whose id matches neither case does nothing.
        holder.status.setOnClickListener(addItemListener(user.userid, user));
        holder.itemView.setOnClickListener(addItemListener(user.userid, user));
    }

    //显示消费数据
    private void showConsumer(RankViewHolder holder, int position, RankItem item) {
        // The row's user data comes from the item's consumer.
        showCommon(holder, position, item.consumer);
        holder.typeText.setText(typesend);
        holder.unitText.setText(pointName);
        // The total is shown as received, with pointName as its unit.
        holder.numText.setText(item.total);
    }

    /**
     * Returns the cached listener for userid, creating the map and the listener on first use. The
     * cached listener keeps the User from its first call until clearItemListener runs, so a rebind
     * with another User object for the same id still acts on the first.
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
                case R.id.userRL://用户信息
                    UserInfoActivity.startFrom(getContext(), user.userid);
                    break;
                case R.id.iv_status://关注
                    // Follow state is read at click time from the User, which the request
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

    /**
     * 关注用户
     */
    private void followUser(final User user) {
        UserInfo userinfo = App.getApp().getUserInfo();
        // Following oneself is rejected locally with a toast and no request.
        if (user.userid.equals(userinfo.userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                // getResources needs an attached fragment, so the toast is skipped once the
                // fragment is detached.
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(response, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        // The User is updated in place, so the redraw posted next shows the new
                        // icon; the FollowEvent also reaches onFollowChanged here and any other
                        // subscribers.
                        user.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(totalListData);
                        UserInfo info = App.getApp().getUserInfo();//关注成功
                        // The value from getFavNumInt plus one is stored back as a string, so 5
                        // gives "6".
                        info.follow_num = String.valueOf(info.getFavNumInt() + 1);
                        // Posts the shared UserInfo object itself so its subscribers see the
                        // changed count.
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        // Shows the server's message, with the resource string as fallback.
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

    /**
     * 取消关注用户
     */
    private void unfollowUser(final User user) {
        // Mirrors followUser without the self check.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/unfollow/" + user.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(response, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(totalListData);
                        UserInfo info = App.getApp().getUserInfo(); //去除关注用户个数
                        // The value from getFavNumInt minus one is stored back as a string, so 5
                        // gives "4".
                        info.follow_num = String.valueOf(info.getFavNumInt() - 1);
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        if (mUsers == null) {
            return;
        }
        for (RankItem item : mUsers) {
            // the empty-list placeholder is a null entry
            if (item == null) {
                continue;
            }
            User user = item.consumer;
            // Entries with no consumer are skipped.
            if (user != null && user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(totalListData);
    }
}
