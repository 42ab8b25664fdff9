/*
 * Shows the current user's fans page by page from w11/fans in a RecyclerView with pull-to-refresh
 * and load-more, and lets the user follow or unfollow each listed user. Network callbacks edit
 * mUsers and the footer flag, then post the shared fanListData instance. onListDataChange, on the
 * main thread, ends the pull animations, puts a single null placeholder in an empty list and
 * redraws. haveListData, set there, makes every row either a user item or one full-size empty
 * view. Follow changes update the row's User and broadcast a FollowEvent plus the cached UserInfo
 * with its adjusted follow_num. onFollowChanged applies any FollowEvent to rows with that userid.
 */
package com.bratetix.onetwo.module.user.friend;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
import com.bratetix.onetwo.pojo.user.FanFavItem;
import com.bratetix.onetwo.pojo.user.FanFavListResponse;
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

public class FanListFragment extends BaseFragment {

    private PullLayout pullView;
    private MyRecyclerView rv_users;
    /**
     * Zero-based page index sent as page; refresh resets it and load-more derives it from the row
     * count.
     */
    private int pageNo = 0;
    /**
     * Page size sent as num; also used to judge whether another page exists.
     */
    private int pageNum = 15;
    private final static int MODE_REFRESH = 0;
    private final static int MODE_LOADMORE = 1;
    /**
     * Decides whether a successful reply replaces mUsers or appends to it.
     */
    private int currentMode = MODE_REFRESH;

    /**
     * One instance serves as the redraw signal; onListDataChange never reads its contents.
     */
    private FanListData fanListData = new FanListData();
    private ArrayList<FanFavItem> mUsers;
    private FanListAdapter mUserAdapter;
    private boolean haveListData = true;
    /**
     * Listeners are keyed by userid so rebinding a row reuses one listener; they are cleared
     * whenever the rows they were built for are dropped.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    private String defaultSumary; // 默认介绍

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_friendlist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with unregister in onDestroy. Events can arrive before initList creates mUsers,
        // which is why onFollowChanged checks for null.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        pullView.setDelayDist(150);
    }

    /**
     * The list, the adapter and the first request are set up only on first visibility, not at
     * creation; the progress shown here is dismissed in onListDataChange.
     */
    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        initList();
        showProgress();
        getUserList();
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
                // A refresh restarts at page 0, and a successful reply then replaces every row.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onLoadMore(PullLayout pullToRefreshLayout) {
                // The next page comes from the rows already loaded: 30 rows with pageNum 15 gives
                // page 2, the third page. The footer is enabled only on whole pages, so the count
                // divides evenly here.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });
    }


    @Override
    public void onDestroy() {
        // Drops cached listeners and the User objects they hold before the fragment goes away.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        // Created here rather than at field init, so mUsers stays null until the fragment is first
        // visible.
        mUsers = new ArrayList<>();
        mUserAdapter = new FanListAdapter(getActivity(), mUsers);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        rv_users.setLayoutManager(linearLayoutManager);
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        // target_id is the viewer's own userid from the cached UserInfo.
        params.put("target_id", App.getApp().getUserInfo().userid);
        params.put("page", String.valueOf(pageNo));
        params.put("num", String.valueOf(pageNum));

        // Both outcomes end by posting fanListData. View work then runs in onListDataChange
        // on the main thread.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/fans?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // A failed request leaves mUsers as it was and recomputes the footer with the same
                // rule as a success.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(fanListData);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    FanFavListResponse response = gson.fromJson(result, FanFavListResponse.class);
                    // Any other api code leaves the rows untouched and shows no message.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<FanFavItem> users = response.data;
                        // Rows are cleared only once a refresh reply succeeds, so a failed refresh
                        // keeps the old list on screen.
                        if (currentMode != MODE_LOADMORE) {
                            mUsers.clear();
                            clearItemListener();
                        }
                        // A null or empty page adds nothing. On refresh that leaves mUsers empty
                        // and the placeholder appears; on load-more the list is unchanged.
                        if (users != null && users.size() != 0) {
                            mUsers.addAll(users);
                        }

                    }
                } catch (Exception e) {
                    // a malformed response leaves the current list unchanged
                }
                // Footer pull is allowed only for a non-empty whole number of pages. 30 rows gives
                // 30 % 15 == 0, so it is enabled; 22 rows or 0 rows disable it. A lone placeholder
                // counts as 1 and also disables it.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(fanListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(FanListData list) {
        // Both pull animations are ended because the signal does not say which pull started the
        // request.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();

        if (mUsers != null) {
            // Removes the placeholder left by a previous pass so it is not counted as a row or
            // added again.
            mUsers.remove(null);
        }
        // An empty list gets one null row so the adapter shows exactly one item, the empty view.
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            mUsers.add(null);
        } else {
            haveListData = true;
        }

        // A full notify is needed because the view type of every row can flip with haveListData.
        mUserAdapter.notifyDataSetChanged();
    }

    private class FanListAdapter extends BaseAdapter {

        public FanListAdapter(Context context, ArrayList<FanFavItem> list) {
            super(context, list);
        }


        /**
         * Every position shares one view type taken from haveListData, so flipping it makes the
         * RecyclerView create views of the other layout.
         */
        @Override
        public int getItemViewType(int position) {
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View view = null;
            if (haveListData) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_summary, parent, false);
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
            return view;
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createHolder(parent, itemView, viewType);
        }

        /**
         * The same holder wraps the empty view; its fields are used only while haveListData is
         * true.
         */
        protected FanViewHolder createHolder(ViewGroup parent, View itemView, int viewType) {
            return new FanViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((FanViewHolder) holder, position);
        }

        protected void bindHolder(FanViewHolder holder, int position) {
            if (haveListData) {
                // The null check skips the placeholder.
                FanFavItem fanItem = (FanFavItem) getItem(position);
                if (fanItem != null) {
                    User user = fanItem.getUser();
                    holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
                    holder.avatarView.setVipTime(user.vip_util);
                    holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                    holder.infoView.setNick(user.nickname);
                    holder.infoView.setGender(user.gender);
                    holder.infoView.setLevel(user.rank_id);
                    if (TextUtils.isEmpty(user.summary)) {
                        holder.summaryView.setText(defaultSumary);
                    } else {
                        holder.summaryView.setText(user.summary);
                    }
                    // Only "1" shows the followed icon; any other value, null included, shows
                    // follow_no.
                    if ("1".equals(user.is_follow)) {
                        holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
                    } else {
                        holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
                    }
                    // One cached listener serves both views and tells them apart by id: iv_status
                    // toggles follow, userRL opens the profile.
                    holder.statusView.setOnClickListener(addItemListener(user.userid, user));
                    holder.itemView.setOnClickListener(addItemListener(user.userid, user));
                }
            } else {
                // The empty row takes the RecyclerView's current size so it fills the list; before
                // layout both read as 0.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }


    }

    private class FanViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView statusView;
        public AutofitTextView summaryView;

        public FanViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            statusView = (ImageView) itemView.findViewById(R.id.iv_status);
            summaryView = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
        }
    }

    /**
     * The first listener made for a userid is kept, along with the User it captured, until
     * clearItemListener runs.
     */
    private ItemClickListener addItemListener(String key, User user) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener userInfoClickListener = mUserInfoListeners.get(key);
        if (userInfoClickListener == null) {
            userInfoClickListener = new ItemClickListener(user);
            mUserInfoListeners.put(key, userInfoClickListener);
        }
        return userInfoClickListener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class ItemClickListener implements View.OnClickListener {

        private User user;

        public ItemClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), user.userid);
                    break;
                case R.id.iv_status:
                    // Decides from the captured User's is_follow, which the follow calls set in
                    // place before redrawing.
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
        // Following oneself is refused locally with a toast and no request; unfollow has no such
        // check.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // A reply that comes after the user left has no screen to show on.
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult response = gson.fromJson(result, ResponseResult.class);
                    if (response.getApi_code().equals("200")) {
                        // The local User is changed before the posts so the redraw and other
                        // subscribers see the new state.
                        user.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(fanListData);
                        UserInfo info = App.getApp().getUserInfo();
                        // The cached follow count moves by one locally instead of being fetched
                        // again, then the cached UserInfo is posted for other screens.
                        info.follow_num = String.valueOf(info.getFavNumInt() + 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());

                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(response.getApi_msg(getResources().getString(R.string.User_tip_1)));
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

    private void unfollowUser(final User user) {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/unfollow/" + user.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult response = gson.fromJson(result, ResponseResult.class);
                    if (response.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(fanListData);
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        UserInfo info = App.getApp().getUserInfo();
                        // Mirror of the follow path, with the flag set to "0" and the cached
                        // follow count lowered by one.
                        info.follow_num = String.valueOf(info.getFavNumInt() - 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(response.getApi_msg(getResources().getString(R.string.User_tip_1)));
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
     * Runs on the main thread, so this edits data and then posts the redraw signal. It also
     * receives this fragment's own events, which just re-apply the same flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        if (mUsers == null) {
            return;
        }
        // Every row with the event's userid is updated; null rows are skipped.
        for (FanFavItem item : mUsers) {
            if (item == null) {
                continue;
            }
            User user = item.getUser();
            if (user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        // Redraws even when no row matched.
        EventBus.getDefault().post(fanListData);
    }
}
