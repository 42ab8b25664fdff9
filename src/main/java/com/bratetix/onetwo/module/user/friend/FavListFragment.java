/*
 * Shows the signed-in user's paged "follows" list from the server, with pull-to-refresh, load-more
 * and a follow toggle on each row. getUserList requests one page, and its callbacks fill or
 * replace mUsers and then post the shared favListData object on EventBus. onListDataChange
 * receives that post on the main thread. It stops the pull animations and the progress indicator,
 * swaps in a null placeholder when the list is empty, sets haveListData and redraws the adapter.
 * Follow taps go through cached UserClickListeners to followUser or unfollowUser, and a successful
 * call posts a FollowEvent that onFollowChanged applies to matching rows. The fragment registers
 * with EventBus in onCreate and unregisters in onDestroy.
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
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class FavListFragment extends BaseFragment {

    /**
     * Shown for any row whose user has an empty summary; loaded in afterOnCreate.
     */
    private String defaultSumary;
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    /**
     * One listener per user id, reused across rebinds; cleared when a refresh replaces the list so
     * new User objects get new listeners.
     */
    private HashMap<String, UserClickListener> mUserInfoListeners;
    /**
     * Backs the adapter. It is null until initList runs on first visibility and can hold a single
     * null placeholder when empty.
     */
    private ArrayList<FanFavItem> mUsers;
    private UserListAdapter mUserAdapter;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    /**
     * Zero-based page index sent as "page".
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num"; also used to judge whether a further page may exist.
     */
    private int pageNum = 15;
    /**
     * Decides whether a successful response replaces mUsers or is appended to it.
     */
    private int currentMode = MODE_REFRESH;

    /**
     * Posted only as a signal that the list changed; onListDataChange does not read its contents.
     */
    private FavListData favListData = new FavListData();
    /**
     * Drives the adapter's choice between the user row layout and the empty layout; set only in
     * onListDataChange.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_friendlist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Events that arrive before initList has created mUsers are dropped by the null checks in
        // both handlers.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary=getResources().getString(R.string.UserItem_txt_1);
        pullView.setDelayDist(150);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The list and adapter must exist before the request, because both callbacks touch mUsers;
        // showProgress is undone by dismissProgress in onListDataChange.
        initList();
        showProgress();
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView=(PullLayout)findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullToRefreshLayout) {
                // A refresh restarts at page 0 and replaces the list on success.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onLoadMore(PullLayout pullToRefreshLayout) {
                // next page index derived from the number of items already loaded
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

    /**
     * Both callbacks end by posting favListData, so the pull animations and progress indicator are
     * always finished, whatever the outcome.
     */
    private void getUserList() {
        HttpClient.ActionParam ap = new HttpClient.ActionParam();
        ap.put("user_id", App.getApp().getUserInfo().userid);
        ap.put("page", String.valueOf(pageNo));
        ap.put("num", String.valueOf(pageNum));
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follows?", ap, new HttpCallback() {
            @Override
            public void onFailure(Throwable exception) {
                // A failure keeps the current rows; load-more stays enabled only for a positive
                // multiple of pageNum (15 or 30 items yes, 14, 1 or 0 no).
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(favListData);
            }

            @Override
            public void onSuccess(String t) {
                try {
                    Gson gson = new Gson();
                    FanFavListResponse object = gson.fromJson(t, FanFavListResponse.class);
                    // Any other api_code, or an exception while parsing, leaves mUsers untouched
                    // and falls through to the paging check below.
                    if (object.getApi_code().equals("200")) {
                        ArrayList<FanFavItem> data = object.data;
                        // A refresh also drops any null placeholder and the listener cache;
                        // load-more only appends.
                        if (currentMode != MODE_LOADMORE) {
                            mUsers.clear();
                            clearItemListener();
                        }
                        // An empty or null page after a refresh leaves mUsers empty, which
                        // onListDataChange turns into the empty layout.
                        if (data != null && data.size() != 0) {
                            mUsers.addAll(data);
                        }

                    }
                } catch (Exception e) {

                }
                // a full last page means more may follow
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(favListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(FavListData temp) {
        // Both are finished because either pull gesture may have started the request.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mUsers == null) {
            return;
        }
        // An earlier placeholder is dropped first, so a failed refresh of an empty list still
        // shows the empty layout. Its size of 1 keeps load more disabled.
        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            // placeholder row so the adapter shows the empty layout
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        // A full redraw is used because rows may have been replaced or appended, or may have
        // switched between the two layouts.
        mUserAdapter.notifyDataSetChanged();
    }


    /**
     * The view type applies to the whole list, not to each position: the list holds either only
     * users or one null placeholder.
     */
    private class UserListAdapter extends BaseAdapter {

        public UserListAdapter(Context context, ArrayList<FanFavItem> list) {
            super(context, list);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a user row and type 1 the empty layout; the value is taken from the flag,
            // so every position gets the same type.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The layout follows haveListData rather than viewType; the two agree because
            // getItemViewType reads the same flag.
            View view = haveListData ? LayoutInflater.from(getContext()).inflate(
                    R.layout.item_userlist_summary, parent, false) : LayoutInflater.from(getContext()).inflate(
                    R.layout.layout_emptydata, parent, false);
            return view;
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createUserHolder(parent, itemView, viewType);
        }

        protected UserViewHolder createUserHolder(ViewGroup parent, View itemView, int viewType) {
            // The empty layout also gets a UserViewHolder; its view fields are read only when
            // haveListData is true.
            return new UserViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindUserItem((UserViewHolder) holder, position);
        }

        protected void bindUserItem(UserViewHolder holder, int position) {
            if (haveListData) {
                FanFavItem c_item = (FanFavItem) getItem(position);
                if (c_item != null) {
                    User userinfo = c_item.getUser();
                    holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(userinfo.userid, userinfo.update_avatar_time));
                    holder.avatarView.setVipTime(userinfo.vip_util);
                    holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                    holder.infoView.setNick(userinfo.nickname);
                    holder.infoView.setGender(userinfo.gender);
                    holder.infoView.setLevel(userinfo.rank_id);
                    if (TextUtils.isEmpty(userinfo.summary)) {
                        holder.summaryText.setText(defaultSumary);
                    } else {
                        holder.summaryText.setText(userinfo.summary);
                    }
                    // A value of "1" means followed; any other value, including null, shows the
                    // not-followed icon.
                    if ("1".equals(userinfo.is_follow)) {
                        holder.statusIcon.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
                    } else {
                        holder.statusIcon.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
                    }
                    // The icon and the row share one listener, and onClick tells them apart by
                    // view id.
                    holder.statusIcon.setOnClickListener(addItemListener(userinfo.userid, userinfo));
                    holder.itemView.setOnClickListener(addItemListener(userinfo.userid, userinfo));
                }
            } else {
                // empty view fills the whole list area
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }

    /**
     * Lazily creates the map. A user id that appears twice shares the listener built from the
     * first User seen, until the cache is cleared.
     */
    private UserClickListener addItemListener(String key, User userinfo) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        UserClickListener temp = mUserInfoListeners.get(key);
        if (temp == null) {
            temp = new UserClickListener(userinfo);
            mUserInfoListeners.put(key, temp);
        }
        return temp;
    }

    /**
     * Called on a successful refresh and in onDestroy.
     */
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
            // Row clicks act only if the row's root view has id userRL; views with any other id
            // are ignored.
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), user.userid);
                    break;

                case R.id.iv_status:
                    // Toggles according to the is_follow value currently stored on the shared User
                    // object.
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
     * Following oneself is refused with a toast and sends no request. On api_code "200" it updates
     * the User and posts a FollowEvent, which this fragment's onFollowChanged also receives. It
     * then posts a redraw and posts the updated app user info.
     */
    private void followUser(final User userinfo) {
        if (userinfo.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + userinfo.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable exception) {
                // getResources needs the fragment to be attached, so the toast is skipped once it
                // is detached.
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String t) {
                try {
                    Gson gson = new Gson();
                    ResponseResult rr = gson.fromJson(t, ResponseResult.class);
                    if (rr.getApi_code().equals("200")) {
                        userinfo.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(userinfo.userid, userinfo.is_follow));
                        EventBus.getDefault().post(favListData);
                        UserInfo ui = App.getApp().getUserInfo();
                        // The count is rebuilt from getFavNumInt, for example "4" becomes "5".
                        ui.follow_num = String.valueOf(ui.getFavNumInt() + 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(rr.getApi_msg(getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    // Covers malformed JSON and a missing api_code alike.
                    if (!isAdded()) {
                        return;
                    }
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Mirrors followUser with no self check: on success it stores "0" and lowers follow_num by
     * one, for example "5" becomes "4".
     */
    private void unfollowUser(final User userinfo) {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/unfollow/" + userinfo.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable exception) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String t) {
                try {
                    Gson gson = new Gson();
                    ResponseResult rr = gson.fromJson(t, ResponseResult.class);
                    if (rr.getApi_code().equals("200")) {
                        userinfo.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(userinfo.userid, userinfo.is_follow));
                        EventBus.getDefault().post(favListData);
                        UserInfo ui = App.getApp().getUserInfo();
                        ui.follow_num = String.valueOf(ui.getFavNumInt() - 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(rr.getApi_msg(getResources().getString(R.string.User_tip_1)));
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
     * Looks up the row's child views once, so binding does not search the view tree again.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public ImageView statusIcon;
        public AutofitTextView summaryText;
        public InfoView infoView;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            statusIcon = (ImageView) itemView.findViewById(R.id.iv_status);
            summaryText = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);

        }
    }

    /**
     * Runs on the main thread. It updates matching rows in place, skipping the null
     * placeholder, then posts a redraw so the adapter refresh happens on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        if (mUsers == null) {
            return;
        }
        for (FanFavItem c_info : mUsers) {
            if (c_info == null) {
                continue;
            }
            User c_user = c_info.getUser();
            // Every row with the matching id is updated, not just the first.
            if (c_user.userid.equals(event.userid)) {
                c_user.is_follow = event.isfollow;
            }
        }
        EventBus.getDefault().post(favListData);
    }

}
