/*
 * Runs a paged people search for the current key and shows the results in a pull-to-refresh list.
 * When nothing is found, the list shows a single full-size empty placeholder row. setSearchKey
 * resets the list and fetches page zero, and the pull gestures either fetch the first page again
 * or append the next one. getUserList merges each response into the shared mUsers list. Its
 * callbacks never touch the adapter: they post searchKeyListData on EventBus, and
 * onListDataChange, on the main thread, ends the pull animations, manages the null placeholder and
 * notifies the adapter. Follow taps go through cached per-user listeners and are broadcast as
 * FollowEvent so rows stay in sync.
 */
package com.bratetix.onetwo.module.user.search;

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

public class UserListFragment extends BaseFragment {

    /**
     * getUserList reads currentMode when the response arrives. MODE_REFRESH replaces the rows with
     * the response, and MODE_LOADMORE appends the response to them.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    private PullLayout pullView;
    private MyRecyclerView rv_users;

    /**
     * The same list instance is handed to the adapter in initList, so whatever it holds is what
     * the list shows. A single null entry in it stands for the empty-state placeholder.
     */
    private ArrayList<User> mUsers;
    private UserListAdapter mUserAdapter;
    private String defaultSumary;
    /**
     * Maps user id to that user's listener so rebinding a row reuses it. The map is cleared
     * whenever the rows are replaced.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;//内部类实现的OnClick列表

    private String searchKey;

    /**
     * pageNo is the zero-based page index sent to the server. pageNum is the page size, and it
     * also decides whether another page may exist.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    private int currentMode = MODE_REFRESH;
    private int searchCount = 0;


    /**
     * Used only as an EventBus signal to redraw; onListDataChange never reads its contents.
     */
    private SearchKeyListData searchKeyListData = new SearchKeyListData();

    /**
     * Decides the layout of every row: false makes the adapter inflate the empty-data layout. Only
     * onListDataChange sets it.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_userlist_search);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with unregister in onDestroy. While registered, onListDataChange and
        // onFollowChanged receive the events that the callbacks below post.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        // initList must run before any fetch, because the request callbacks and onListDataChange
        // use mUsers and the adapter.
        initList();

        // setSearchKey only stores the key while rv_users is still null, so a key set before the
        // views existed is fetched here.
        if (!TextUtils.isEmpty(searchKey)) {
            getUserList();
        }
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
            public void onRefresh(PullLayout view) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onLoadMore(PullLayout view) {
                // Example: 30 rows with pageNum 15 give pageNo 2, the third page. Load more is
                // only enabled when the row count is a multiple of pageNum, so this division is
                // exact.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });

    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserListAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        // Until onFindView has run the list is not built. The key is only stored then, and
        // afterOnCreate fetches it.
        if (rv_users != null) {
            mUsers.clear();
            clearItemListener();
            // Called directly with null: this ends any pull animation, puts the empty placeholder
            // in and redraws, so the old results disappear before the new request returns.
            onListDataChange(null);

            pageNo = 0;
            currentMode = MODE_REFRESH;
            getUserList();
        }
    }

    private void getUserList() {
        // Numbers each search request. A success is applied only when it belongs to the latest
        // search, so results of a superseded key are dropped.
        searchCount++;
        final int requestNo = searchCount;

        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // Asks the search endpoint for people matching searchKey, one page of pageNum rows at
        // index pageNo.
        param.put("type", "person");
        param.put("condition", searchKey);
        param.put("page", String.valueOf(pageNo));
        param.put("num", String.valueOf(pageNum));
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/search?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                // A failed request leaves the rows unchanged and only recomputes the footer and
                // redraws.
                // Load more stays possible only after a full, non-empty last page. For example, 30
                // rows give true and 22 give false. The single empty placeholder also counts as
                // one row, so it gives false.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onSuccess(String content) {
                // A stale response is ignored completely: no merge, no footer update and no
                // redraw.
                if (requestNo == searchCount) {
                    try {
                        Gson gson = new Gson();
                        UserListResponse response = gson.fromJson(content, UserListResponse.class);
                        // With any other code the rows stay as they are. A parse failure is
                        // swallowed by the catch below, and the footer update and redraw still
                        // run.
                        if (response.getApi_code().equals("200")) //请求成功
                        {
                            ArrayList<User> responseData = response.data;
                            // On refresh the cached listeners are cleared together with the rows,
                            // so they are rebuilt for the new users. On load more the response is
                            // appended.
                            if (currentMode != MODE_LOADMORE) {
                                mUsers.clear();
                                clearItemListener();
                            }
                            if (responseData != null && responseData.size() != 0) {
                                mUsers.addAll(responseData);
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Same footer rule as in onFailure, applied to the merged rows.
                    if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                        pullView.setCanPullFoot(true);
                    } else {
                        pullView.setCanPullFoot(false);
                    }

                    // Posting instead of calling onListDataChange directly moves the redraw onto
                    // the main thread through its MAIN thread mode.
                    EventBus.getDefault().post(searchKeyListData);
                }
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(SearchKeyListData data) {
        // Both are finished because either gesture may be the one in progress.
        pullView.finishRefresh();
        pullView.finishLoadMore();

        // The placeholder is taken out first so it is not counted as a user, then put back if no
        // users remain. Example: [null] becomes [], which is empty, so it is back to [null] with
        // haveListData false.
        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            mUsers.add(null);
        } else {
            haveListData = true;
        }

        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Bound to one User. A tap on the row opens that user's profile, and a tap on the status icon
     * follows or unfollows depending on whether is_follow is "1".
     */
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
                case R.id.iv_status://关注／取消关注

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
     * Returns the cached listener for this id, creating it on first use. If the same id appears
     * twice, both rows share the listener built for the first User object.
     */
    private ItemClickListener addItemListener(String id, User user) {

        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(id);
        if (listener == null) {
            listener = new ItemClickListener(user);
            mUserInfoListeners.put(id, listener);
        }
        return listener;
    }

    private void clearItemListener() {

        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }


    private void followUser(final User user) {
        // Following yourself is refused here with a toast, and no request is sent.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                // The fragment may be detached when the callback arrives. Its resources and toasts
                // need a host, so the callback stops here.
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String content) {

                try {
                    Gson gson = new Gson();
                    ResponseResult result = gson.fromJson(content, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        // Changes the shared User object in place. The FollowEvent lets
                        // onFollowChanged sync other rows with the same id, and searchKeyListData
                        // triggers the redraw.
                        user.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(user.userid,user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);

                        /* 增加关注数 */
                        UserInfo userInfo = App.getApp().getUserInfo();
                        // Example: if getFavNumInt returns 5, follow_num becomes "6". The updated
                        // UserInfo is then posted itself.
                        userInfo.follow_num = String.valueOf(userInfo.getFavNumInt() + 1);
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


    private void unfollowUser(final User user) {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/unfollow/" + user.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String content) {

                try {
                    Gson gson = new Gson();
                    ResponseResult result = gson.fromJson(content, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        // Mirrors followUser: the user object is updated in place, then the follow
                        // state is broadcast and a redraw is posted.
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid,user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);
                        /* 降低关注数 */
                        UserInfo userInfo = App.getApp().getUserInfo();
                        // Example: if getFavNumInt returns 6, follow_num becomes "5".
                        userInfo.follow_num = String.valueOf(userInfo.getFavNumInt() - 1);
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

    //更新关注状态
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // Runs on the main thread. It updates every row with the same user id, including
        // repeats across pages, then asks the main thread to redraw.
        for (User user : mUsers) {
            // The null check skips the empty placeholder entry.
            if (user != null && user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(searchKeyListData);
    }

    private class UserListAdapter extends BaseAdapter {

        public UserListAdapter(Context application, ArrayList<User> list) {
            super(application, list);
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one view type. In the empty state the only row is the placeholder.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {

            // The layout depends on haveListData rather than viewType, and the two always agree
            // because getItemViewType is derived from the same flag.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_summary, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int layoutType) {
            return createUserViewHolder(parent, view, layoutType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast always holds because createViewHolder only builds UserViewHolder. On the
            // empty layout its lookups are null, but binding never touches them there.
            bindUserViewHolder((UserViewHolder) viewHolder, position);
        }

        protected UserViewHolder createUserViewHolder(ViewGroup parent, View view, int layoutType) {
            return new UserViewHolder(view);
        }

        protected void bindUserViewHolder(UserViewHolder viewHolder, int position) {

            if (haveListData) {
                User user = (User) getItem(position);
                if (user != null) {
                    viewHolder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
                    viewHolder.avatarView.setVipTime(user.vip_util);

                    viewHolder.infoView.setNickStyle(140, UserListFragment.this.getResources().getColor(R.color.item_userlist_name_txt));
                    viewHolder.infoView.setNick(user.nickname);
                    viewHolder.infoView.setGender(user.gender);
                    viewHolder.infoView.setLevel(user.rank_id);

                    // An empty or null summary falls back to the default text loaded in
                    // afterOnCreate.
                    if (TextUtils.isEmpty(user.summary)) {
                        viewHolder.summaryView.setText(defaultSumary);
                    } else {
                        viewHolder.summaryView.setText(user.summary);
                    }
                    if ("1".equals(user.is_follow)) {
                        viewHolder.statusView.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
                    } else {
                        viewHolder.statusView.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
                    }
                    // The icon and the whole row share one listener, which branches on the id of
                    // the clicked view.
                    viewHolder.statusView.setOnClickListener(addItemListener(user.userid, user));
                    viewHolder.itemView.setOnClickListener(addItemListener(user.userid, user));
                }
            } else {
                // Stretches the single placeholder row to the size of the RecyclerView.
                viewHolder.itemView.getLayoutParams().height = rv_users.getHeight();
                viewHolder.itemView.getLayoutParams().width = rv_users.getWidth();
            }

        }
    }


    /**
     * Holds the row's child views. Any that the inflated layout lacks, such as in the empty-data
     * layout, stay null.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView statusView;
        public AutofitTextView summaryView;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            statusView = (ImageView) itemView.findViewById(R.id.iv_status);
            summaryView = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
        }
    }
}
