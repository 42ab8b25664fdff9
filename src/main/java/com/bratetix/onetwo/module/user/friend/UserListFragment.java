/*
 * Searches users by a key over HTTP and shows them page by page in a RecyclerView with
 * pull-to-refresh and pull-to-load-more, where each row can open a profile or follow/unfollow that
 * user. setSearchKey or a pull gesture sets pageNo and currentMode, then getUserList fetches; its
 * reply fills mUsers in place. Every path ends by posting searchKeyListData on EventBus, which
 * comes back to onListDataChange on the main thread to stop the pull indicators, insert the
 * empty-list placeholder and redraw. Follow changes arrive as FollowEvent and update the matching
 * rows. The adapter shares mUsers and reads haveListData to pick its layout.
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
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class UserListFragment extends BaseFragment {
    /**
     * Same list object the adapter shows; when empty it holds a single null placeholder row added
     * by onListDataChange.
     */
    private ArrayList<User> mUsers;
    private UserListAdapter mUserAdapter;
    /**
     * Shown in place of an empty user summary; loaded in afterOnCreate.
     */
    private String defaultSumary;
    /**
     * One click listener per userid, created lazily by addItemListener and emptied whenever the
     * list is replaced.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    private MyRecyclerView rv_users;
    private PullLayout pullView;

    /**
     * pageNo is the page index sent as "page", pageNum the page size sent as "num"; currentMode
     * decides whether a reply replaces or extends mUsers.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    private int currentMode = MODE_REFRESH;
    private String searchKey;
    private int searchCount = 0;


    /**
     * One shared instance posted as a bare signal; onListDataChange does not read its contents.
     */
    private SearchKeyListData searchKeyListData = new SearchKeyListData();

    /**
     * False while mUsers has no real users; every row then uses the empty-data layout.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_friendlist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration is undone in onDestroy, so events only reach this fragment while it exists.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        initList();
        // A key set through setSearchKey before the views existed is only stored; its first fetch
        // starts here.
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
            public void onRefresh(PullLayout layout) {//refresh
                // A refresh always restarts from the first page and replaces the list.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onLoadMore(PullLayout layout) {//load
                // The next page index follows from how many users are loaded, e.g. 30 users with
                // pageNum 15 gives page 2, the third page.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });
    }


    @Override
    public void onDestroy() {
        // Drops cached listeners and stops event delivery before the fragment goes away.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        // The adapter holds this same list, so later changes to mUsers appear after
        // notifyDataSetChanged.
        mUsers = new ArrayList<>();
        mUserAdapter = new UserListAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    public void setSearchKey(String keyString) {
        searchKey = keyString;
        // rv_users is null until onFindView has run; then the key is only stored for
        // afterOnCreate.
        if (rv_users != null) {
            mUsers.clear();
            clearItemListener();
            // Calling the handler directly shows the empty layout at once while the new search is
            // in flight; its argument is not used.
            onListDataChange(null);
            pageNo = 0;
            currentMode = MODE_REFRESH;
            getUserList();
        }
    }

    private void getUserList() {
        // searchCount numbers the requests. A response is applied only when it answers the last
        // one sent, so when searches overlap, an older reply is ignored even if it comes last.
        searchCount = searchCount + 1;
        final int search = searchCount;
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // The key is sent as "condition", with page index and page size as strings.
        param.put("condition", searchKey);
        param.put("page", String.valueOf(pageNo));
        param.put("num", String.valueOf(pageNum));

        String url = ApiEndpoints.API_BASE_URL + "w11/search-friend?";
        HttpClient.getInstance().get(url, param, new HttpCallback() {
            @Override
            public void onFailure(Throwable exception) {
                // On failure the list is left unchanged and this reply is not checked against
                // searchCount; the footer is recomputed the same way as on success.
                int mod = mUsers.size() % pageNum;
                if (mod == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(searchKeyListData);
            }

            @Override
            public void onSuccess(String result) {
                // A reply to an older request is discarded. Its footer state is not recomputed
                // either; the reply to the last request does that.
                if (search == searchCount) {
                    try {
                        UserListResponse response = new Gson().fromJson(result, UserListResponse.class);
                        // Only api_code "200" touches the list; any other code keeps the current
                        // rows.
                        if (response.getApi_code().equals("200")) {
                            ArrayList<User> users = response.data;
                            // Refresh replaces the rows and drops their cached listeners;
                            // load-more appends to what is there.
                            if (currentMode != MODE_LOADMORE) {
                                mUsers.clear();
                                clearItemListener();
                            }
                            // Null or empty data after a refresh leaves mUsers empty, which
                            // onListDataChange turns into the placeholder.
                            if (users != null && users.size() != 0) {
                                mUsers.addAll(users);
                            }
                        }
                    } catch (Exception e) {

                    }
                    // Load-more is allowed only when the list is a non-empty multiple of the page
                    // size: 15 users gives true, 22 gives false, 0 gives false. A JSON error also
                    // ends here with the list as it stood.
                    int mod = mUsers.size() % pageNum;
                    if (mod == 0 && mUsers.size() != 0) {
                        pullView.setCanPullFoot(true);
                    } else {
                        pullView.setCanPullFoot(false);
                    }
                    // Routes to onListDataChange on the main thread, which stops the indicators
                    // and redraws.
                    EventBus.getDefault().post(searchKeyListData);
                }
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(SearchKeyListData data) {
        // Both indicators are stopped because either gesture may have started this load.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        // An empty list gets a single null row so the adapter has one item to render as the
        // empty-data layout. The row left by an earlier change is taken out first.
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
     * Returns the cached listener for a userid, creating it on first use; while cached, it keeps
     * the User object it was first made with.
     */
    private ItemClickListener addItemListener(String userid, User mUser) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener userInfoListener = mUserInfoListeners.get(userid);
        if (userInfoListener == null) {
            userInfoListener = new ItemClickListener(mUser);
            mUserInfoListeners.put(userid, userInfoListener);
        }
        return userInfoListener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners == null) {
            return;
        }
        mUserInfoListeners.clear();
    }

    /**
     * Bound to both the row and its follow icon; onClick tells them apart by the clicked view's
     * id.
     */
    private class ItemClickListener implements View.OnClickListener {
        private User user;

        public ItemClickListener(User itemUser) {
            this.user = itemUser;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), user.userid);
                    break;
                case R.id.iv_status:
                    // Only the string "1" means followed; any other value, null included, leads to
                    // a follow request.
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
        // Following oneself is refused locally with a toast and sends no request.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
        } else {
            String url = ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?";
            HttpClient.getInstance().get(url, null, new HttpCallback() {
                @Override
                public void onFailure(Throwable exception) {
                    // A reply that comes after the user left has no screen to show on.
                    if (!isAdded()) {
                        return;
                    }
                    // Network errors only show a toast; is_follow stays unchanged.
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        ResponseResult response = new Gson().fromJson(result, ResponseResult.class);
                        if (response.getApi_code().equals("200")) {
                            // The row's User is updated first, then FollowEvent is broadcast,
                            // which this fragment also receives in onFollowChanged.
                            user.is_follow = "1";
                            EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                            EventBus.getDefault().post(searchKeyListData);

                            UserInfo userInfo = App.getApp().getUserInfo();
                            // The logged-in user's follow count moves by one, e.g. getFavNumInt 4
                            // becomes "5", and the updated UserInfo is posted for other listeners.
                            userInfo.follow_num = String.valueOf(userInfo.getFavNumInt() + 1);
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        } else {
                            // getResources needs the fragment attached, so a late reply that finds
                            // it detached shows nothing.
                            if (!isAdded()) {
                                return;
                            }
                            // The server message is shown, with the User_tip_1 text passed to
                            // getApi_msg.
                            String errormsg = response.getApi_msg(getResources().getString(R.string.User_tip_1));
                            showToastShort(errormsg);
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
     * Unlike followUser there is no self check; the request is sent for any user.
     */
    private void unfollowUser(User user) {
        String url = ApiEndpoints.API_BASE_URL + "w11/unfollow/" + user.userid + "?";
        HttpClient.getInstance().get(url, null, new HttpCallback() {
            @Override
            public void onFailure(Throwable exception) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String result) {
                try {
                    ResponseResult response = new Gson().fromJson(result, ResponseResult.class);
                    if (response.getApi_code().equals("200")) {
                        // Mirrors followUser: marks "0", broadcasts the change and lowers the
                        // follow count by one, e.g. 5 becomes "4".
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(searchKeyListData);

                        UserInfo userInfo = App.getApp().getUserInfo();
                        userInfo.follow_num = String.valueOf(userInfo.getFavNumInt() - 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());

                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        String errormsg = response.getApi_msg(getResources().getString(R.string.User_tip_1));
                        showToastShort(errormsg);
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
     * This runs on the main thread. Null entries are the empty-list placeholder and are
     * skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        for (User user : mUsers) {
            if (user != null && user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;//设置是否关注
            }
        }
        // Redraws so each follow icon matches the new state.
        EventBus.getDefault().post(searchKeyListData);
    }

    /**
     * Holder 定义
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views of one user row, looked up once per holder from item_userlist_summary.
         */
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

    /**
     * 用户列表Adapter 定义
     */
    private class UserListAdapter extends BaseAdapter {

        public UserListAdapter(Context context, ArrayList<User> list) {
            super(context, list);
        }

        /**
         * Every position gets the same type: 0 for user rows, 1 for the empty-data row.
         */
        @Override
        public int getItemViewType(int position) {
            //检查是否有数据
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The layout follows haveListData, which onListDataChange sets before notifying the
            // adapter.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_summary, parent, false)
                    : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newUserViewHolder(parent, itemView, viewType);
        }


        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindUserItem((UserViewHolder) holder, position);
        }


        protected void bindUserItem(UserViewHolder holder, final int position) {
            // With no data the only row is the null placeholder, so it is stretched to fill the
            // list instead of bound.
            if (haveListData) {
                User mUser = (User) getItem(position);
                // A null row can still reach here, so it is skipped.
                if (mUser != null) {
                    holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(mUser.userid, mUser.update_avatar_time));
                    holder.avatarView.setVipTime(mUser.vip_util);

                    holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                    holder.infoView.setNick(mUser.nickname);
                    holder.infoView.setGender(mUser.gender);
                    holder.infoView.setLevel(mUser.rank_id);
                    if (TextUtils.isEmpty(mUser.summary)) {
                        holder.summaryView.setText(defaultSumary);
                    } else {
                        holder.summaryView.setText(mUser.summary);
                    }
                    // The icon shows "followed" only for is_follow "1".
                    if ("1".equals(mUser.is_follow)) {
                        holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
                    } else {
                        holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
                    }

                    // Both views share the cached listener for this userid, so rebinding does not
                    // create new listener objects.
                    holder.statusView.setOnClickListener(addItemListener(mUser.userid,mUser));
                    holder.itemView.setOnClickListener(addItemListener(mUser.userid,mUser));
                }
            } else {
                //设置撑满高度
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }

        protected UserViewHolder newUserViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new UserViewHolder(itemView);
        }
    }
}
