/*
 * Runs a filtered user search and lists the results. The SearchParams carried in the "searchkey"
 * extra become query fields for a GET to w11/filter, with page and num selecting a slice. A
 * successful page either replaces mUsers (refresh) or is appended to it (load more). The
 * MAIN-thread handler for SearchResultListData then stops the pull indicators, hides progress and
 * sets haveListData, which tells UserAdapter whether to draw user rows or one full-size empty
 * view. Row clicks open a profile or toggle following, and follow results go out as FollowEvent,
 * which onFollowChanged applies back to matching rows.
 */
package com.bratetix.onetwo.module.user.search;

import android.content.Context;
import android.content.Intent;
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
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.user.FollowEvent;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.user.UserListResponse;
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
 * Shows users matching the passed SearchParams, fetched pageNum at a time. Every path that changes
 * mUsers ends by posting searchResultListData, so onListDataChange redraws the list on the main
 * thread.
 */
public class SearchResultActivity extends BaseActivity {


    /**
     * Chooses in onSuccess whether a fetched page replaces mUsers (refresh) or is appended to it
     * (load more).
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private ImageView iv_back;
    private UserAdapter mUserAdapter;
    /**
     * Backing list shared with UserAdapter; after an empty result it holds a single null entry
     * that stands for the empty view.
     */
    private ArrayList<User> mUsers;
    /**
     * One click listener per userid, created lazily by addItemListener and emptied whenever mUsers
     * is cleared for a refresh or the activity is destroyed.
     */
    private HashMap<String, UserClickListener> mUserInfoListeners;
    /**
     * Shown in place of a user's summary when that summary is empty.
     */
    private String defaultSumary;

    /**
     * Page index sent as "page": reset to 0 on refresh and recomputed from the number of loaded
     * rows on load more.
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num"; also used to judge whether the last response was a full page, which
     * is what keeps load more available.
     */
    private int pageNum = 15;
    private int currentMode = MODE_REFRESH;
    private SearchResultListData searchResultListData = new SearchResultListData();
    /**
     * False while the list shows the empty placeholder; UserAdapter picks view type, layout and
     * binding from it instead of from the item.
     */
    private boolean haveListData = true;
    private SearchParams mParams;

    /**
     * Reuses the caller's intent and its extras, only retargeting it at this activity; a null
     * intent is replaced by a fresh one with no search extra.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, SearchResultActivity.class);
        } else {
            intent.setClass(context, SearchResultActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * Puts params under "searchkey", the key onGetIntent reads back.
     */
    public static void startFrom(Context context, SearchParams params) {
        Intent intent = new Intent(context, SearchResultActivity.class);
        intent.putExtra("searchkey", params);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_search_user_result);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // getSerializableExtra yields null when the intent lacks "searchkey", and getUserList
        // reads mParams.time and mParams.gender without a check, so every launch needs this extra
        // with a non-null gender.
        mParams = (SearchParams) intent.getSerializableExtra("searchkey");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering before the base creation runs means any list event posted while the activity
        // is being set up already finds this subscriber.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        // initList must run before getUserList, because the request callbacks read mUsers and
        // onListDataChange notifies the adapter.
        initList();

        // The indicator is dismissed in onListDataChange, which is reached on failure as well as
        // success because both callbacks post the list event.
        showProgress();
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
                                     @Override
                                     public void onRefresh(PullLayout pullLayout) {
                                         // Restarts from the first page; MODE_REFRESH makes
                                         // onSuccess clear the old rows before adding the new
                                         // ones.
                                         pageNo = 0;
                                         currentMode = MODE_REFRESH;
                                         getUserList();
                                     }

                                     @Override
                                     public void onLoadMore(PullLayout pullLayout) {
                                         // Derives the next page from the rows already loaded:
                                         // with pageNum 15 and 30 users, pageNo becomes 2. Load
                                         // more is only enabled when the count is a nonzero
                                         // multiple of pageNum, so this division is exact.
                                         pageNo = mUsers.size() / pageNum;
                                         currentMode = MODE_LOADMORE;
                                         getUserList();
                                     }
                                 }

        );
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Drops the cached listeners, which hold User references, before the activity stops
        // receiving events.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(this, mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(this));
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        // Builds the query from mParams. time_type is always added, and age_type, constellation
        // and city_id are added only when their values are non-empty.
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("time_type", mParams.time);
        // A gender of "-1" leaves the gender filter out entirely.
        if (!mParams.gender.equals("-1")) {
            actionParam.put("gender", mParams.gender);
        }
        if (!TextUtils.isEmpty(mParams.age)) {
            actionParam.put("age_type", mParams.age);
        }
        if (!TextUtils.isEmpty(mParams.star)) {
            actionParam.put("constellation", mParams.star);
        }
        if (!TextUtils.isEmpty(mParams.city)) {
            actionParam.put("city_id", mParams.city);
        }

        actionParam.put("page", String.valueOf(pageNo));
        actionParam.put("num", String.valueOf(pageNum));
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/filter?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // The list is left as it was. The footer stays pullable only if the row count is a
                // nonzero multiple of pageNum (30 with pageNum 15 keeps it, 22 or 0 closes it), so
                // a short last page counts as the end.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posted even on failure, so that onListDataChange stops the pull indicators and
                // hides the progress indicator.
                EventBus.getDefault().post(searchResultListData);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    UserListResponse response = gson.fromJson(s, UserListResponse.class);
                    // Only an api_code of "200" touches the list. Any other code, or a parse error
                    // or missing api_code caught below, leaves mUsers unchanged but still reaches
                    // the footer check and the post.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<User> users = response.data;
                        // Outside load more, the old rows and their cached listeners are dropped,
                        // so a refresh shows only the new page; an empty or null page then leaves
                        // mUsers empty, and onListDataChange turns that into the empty view.
                        if (currentMode != MODE_LOADMORE) {
                            mUsers.clear();
                            clearItemListener();
                        }
                        if (users == null || users.size() == 0) {
                        } else {
                            mUsers.addAll(users);
                        }
                    }
                } catch (Exception e) {

                }
                // Same rule as in onFailure, applied to the updated count: a full page of 15
                // bringing the total to 45 keeps load more open, while a page of 7 ending at 22
                // closes it.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(searchResultListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(SearchResultListData event) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Removes the first null, which is the placeholder added by an earlier pass, so an
        // appended page isn't preceded by a stray empty row and the test below sees only real
        // rows.
        mUsers.remove(null);
        // With no real rows, haveListData goes false, which switches the view type, layout and
        // binding of every row in UserAdapter.
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            // a null placeholder item lets the adapter show the empty view
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        // Redraws every row, which also picks up follow states changed on User objects in place by
        // the follow callbacks and onFollowChanged.
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Routes a row's clicks by view id. The profile opens only when the clicked view's id is
     * userRL, since the same listener is set on holder.itemView. The status icon toggles
     * following.
     */
    private class UserClickListener implements View.OnClickListener {

        private User user;

        public UserClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(SearchResultActivity.this, user.userid);
                    break;
                case R.id.iv_status:
                    // is_follow is read at click time from the shared User, so once a follow
                    // succeeds, the next click on the same icon unfollows.
                    if ("1".equals(user.is_follow)) {
                        unfollowUser(user);
                    } else {
                        followUser(user);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Renders either user rows or one empty view, chosen from haveListData rather than from the
     * item at the position.
     */
    private class UserAdapter extends BaseAdapter {
        public UserAdapter(Context context, ArrayList<User> mDatas) {
            super(context, mDatas);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 for user rows and 1 for the empty layout keeps RecyclerView from recycling
            // one layout as the other.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            if (haveListData) {
                View inflate = LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_summary, parent, false);
                return inflate;
            } else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int type) {
            return createHolder(parent, itemView, type);
        }

        /**
         * Both layouts get a UserViewHolder. In the empty layout its findViewById lookups find
         * nothing, which bindHolder never touches because it only reads those fields while
         * haveListData is true.
         */
        protected UserViewHolder createHolder(ViewGroup parent, View itemView, int type) {
            return new UserViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            UserViewHolder userViewHolder = (UserViewHolder) holder;
            bindHolder(userViewHolder, position);
        }

        protected void bindHolder(UserViewHolder holder, int position) {
            if (haveListData) {
                User user = (User) getItem(position);
                // Skips a null entry.
                if (user != null) {
                    holder.avatar.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
                    holder.avatar.setVipTime(user.vip_util);

                    holder.info.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                    holder.info.setNick(user.nickname);
                    holder.info.setGender(user.gender);
                    holder.info.setLevel(user.rank_id);

                    if (TextUtils.isEmpty(user.summary)) {
                        holder.summary.setText(defaultSumary);
                    } else {
                        holder.summary.setText(user.summary);
                    }

                    if ("1".equals(user.is_follow)) {
                        holder.statusIcon.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
                    } else {
                        holder.statusIcon.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
                    }
                    // Both views get the listener cached for this userid, so rebinding during
                    // scrolls or redraws reuses one object per user.
                    holder.statusIcon.setOnClickListener(addItemListener(user.userid, user));
                    holder.itemView.setOnClickListener(addItemListener(user.userid, user));
                }
            } else {
                // the empty view fills the whole list area
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }

    /**
     * Looks up the user-row child views once, when the holder is created.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatar;
        public InfoView info;
        public ImageView statusIcon;
        public AutofitTextView summary;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.avatarView);
            info = (InfoView) itemView.findViewById(R.id.infoView);
            statusIcon = (ImageView) itemView.findViewById(R.id.iv_status);
            summary = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
        }

    }

    /**
     * Returns the listener cached under key, creating it on first use. A later call with the same
     * key but a different User keeps the first User, which is why the cache is cleared whenever
     * mUsers is replaced.
     */
    private UserClickListener addItemListener(String key, User user) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        UserClickListener userClickListener = mUserInfoListeners.get(key);
        if (userClickListener == null) {
            userClickListener = new UserClickListener(user);
            mUserInfoListeners.put(key, userClickListener);
        }
        return userClickListener;
    }

    /**
     * Does nothing if no listener has been cached yet.
     */
    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Rejects following yourself by comparing with the logged-in user's id before any request;
     * only an api_code of "200" changes any state.
     */
    private void followUser(final User user) {
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    ResponseResult result = gson.fromJson(s, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        // Updates the row's User in place and broadcasts FollowEvent. That event
                        // also reaches onFollowChanged here, which sets the same value on matching
                        // rows and posts another redraw.
                        user.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchResultListData);
                        UserInfo userInfo = App.getApp().getUserInfo();
                        // The follow count is rewritten from getFavNumInt() plus one, e.g. 12
                        // becomes "13", and the same UserInfo object is reposted.
                        userInfo.follow_num = String.valueOf(userInfo.getFavNumInt() + 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.User_tip_1)));
                    }

                } catch (Exception e) {
                    // Reached when the body doesn't parse or lacks api_code, since equals on a
                    // null code throws inside the try.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Mirrors followUser without the self check: on "200" it sets is_follow to "0" and lowers the
     * follow count by one, e.g. 13 becomes "12".
     */
    private void unfollowUser(final User user) {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/unfollow/" + user.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    ResponseResult result = gson.fromJson(s, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchResultListData);
                        UserInfo userInfo = App.getApp().getUserInfo();
                        userInfo.follow_num = String.valueOf(userInfo.getFavNumInt() - 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.User_tip_1)));
                    }

                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }


    /**
     * Runs on the main thread, like every other change to mUsers, and only updates the data: every
     * row with the matching userid gets the new state, and the posted list event does the redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        for (User user : mUsers) {
            // The null check skips the empty-view placeholder.
            if (user != null && user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(searchResultListData);
    }
}
