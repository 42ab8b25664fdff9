/*
 * Shows a day ranking for one user id in a pull-to-refresh list, with rank icons on the first
 * three rows and a follow toggle on each row. The first load is started from
 * afterOnCreateAndFirstVisible, and every pull-refresh calls getUserList. Its reply refills mUsers
 * and then posts the shared dayListData event. onListDataChange gets that event on the main
 * thread, ends the refresh and progress states, and redraws the list, swapping in a one-row empty
 * layout when there is no data. Follow and unfollow replies and FollowEvent posts also end in a
 * dayListData post, so list changes are redrawn through that one path.
 */
package com.bratetix.onetwo.module.rank.contribu.daylist;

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

import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("ValidFragment")
public class DayRankFragment extends BaseFragment {


    private PullLayout pullView;
    private MyRecyclerView rv_users;
    /**
     * Null until initList runs, which the subscribers check for. After a load with no rows, it
     * holds a single null item as the empty-row marker.
     */
    private ArrayList<RankItem> mUsers;
    private UserListAdapter mUserAdapter;
    /**
     * One shared instance posted as an event; it carries no data. Events go by type, so every
     * registered DayRankFragment gets every DayListData post, its own or another instance's.
     */
    private DayListData dayListData = new DayListData();
    /**
     * Chooses between rank rows and the empty layout for all positions. It is set only in
     * onListDataChange, just before notifyDataSetChanged.
     */
    private boolean haveListData = true;
    /**
     * Holds one click listener per user id. It is made lazily in addItemListener and emptied on
     * each load answered with "200" and in onDestroy.
     */
    private HashMap<String, UserInfoClickListener> mUserInfoListeners;


    private String pointName;
    private String typesend;

    private String mUserId;

    /**
     * A fragment made with the empty constructor below leaves mUserId null, which getUserList
     * treats as the signed-in user.
     */
    public DayRankFragment(String userId) {
        mUserId = userId;
    }

    public DayRankFragment() {
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_contribution_list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration lasts until onDestroy. Posts that arrive before the list exists are caught
        // by the mUsers null checks.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pointName = App.getApp().getAppConfig().point_name;
        typesend = getResources().getString(R.string.Contribu_txt_4);

        pullView.setDelayDist(150);
        // Only pull-down refresh is used, which matches the empty onLoadMore below.
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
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
            public void onLoadMore(PullLayout pullLayout) {

            }

            @Override
            public void onRefresh(PullLayout pullLayout) {
                // A refresh reloads the whole list; the pull state is closed in onListDataChange.
                getUserList();
            }
        });
    }

    @Override
    public void onClick(View v) {

        super.onClick(v);
    }

    @Override
    public void onDestroy() {
        // Drops the cached listeners, then stops getting bus events.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Order matters: initList creates mUsers and the adapter before getUserList, whose reply
     * clears and fills mUsers.
     */
    private void initData() {
        initList();
        // Dismissed in onListDataChange, which every reply path reaches through a post.
        showProgress();
        getUserList();
    }

    private void initList() {
        mUsers = new ArrayList<RankItem>();
        mUserAdapter = new UserListAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    /**
     * Asks for one page of up to 100 day entries and replaces the list rather than appending to
     * it.
     */
    private void getUserList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // An empty or null id means the signed-in user's own ranking.
        if (TextUtils.isEmpty(mUserId)) {
            param.put("userid", App.getApp().getUserInfo().userid);
        } else {
            param.put("userid", mUserId);
        }
        param.put("type", "day");
        param.put("page", "0");
        param.put("num", "" + 100);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/rankinglist/person?", param, new lib.okhttp.simple.HttpCallback() {
            @Override
            public void onSuccess(String json) {
                // A reply that comes after the user left has no screen to show on.
                if (!isAdded()) {
                    return;
                }
                try {
                    RankListResponse result = new Gson().fromJson(json, RankListResponse.class);
                    // On any code other than "200", the current rows are kept and only redrawn. A
                    // null result or null code throws into the catch, which shows the parse-error
                    // toast.
                    if (result.getApi_code().equals("200")) {

                        ArrayList<RankItem> tmpList = result.data;
                        // Old listeners are dropped along with the old rows, so addItemListener
                        // makes new ones bound to the new User objects. A cached listener for the
                        // same id would otherwise keep acting on the old User.
                        mUsers.clear();
                        clearItemListener();
                        // A null or empty data array leaves mUsers empty, which onListDataChange
                        // turns into the empty row.
                        if (tmpList != null && tmpList.size() != 0) {
                            mUsers.addAll(tmpList);
                        }
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Posted on every path while the page is there, parse failure included, so progress
                // and pull state always end in onListDataChange.
                EventBus.getDefault().post(dayListData);
            }

            @Override
            public void onFailure(Throwable cause) {
                // A network failure keeps the old rows but still posts, so the refresh and
                // progress states end.
                EventBus.getDefault().post(dayListData);
            }
        });

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(DayListData event) {
        // Every post, including ones from follow changes or from another instance, ends the
        // refresh, load-more and progress states; these calls run before the null check.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // A page not yet shown has no list; another instance's post reaches it too.
        if (mUsers == null) {
            return;
        }
        // Removes the empty-row marker left by an earlier empty load; remove(null) drops only the
        // first null. Example: [null] becomes [], size is 0, so it goes back to [null].
        mUsers.remove(null);
        if (mUsers.size() != 0) {
            haveListData = true;
        } else {
            haveListData = false;
            // a single null item shows the empty-data layout
            mUsers.add(null);
        }
        mUserAdapter.notifyDataSetChanged();
    }

    private class UserListAdapter extends BaseAdapter {


        public UserListAdapter(Context context, ArrayList<RankItem> mDatas) {
            super(context, mDatas);
        }

        @Override
        public int getItemViewType(int position) {
            // A flag change switches the type for all positions, so after notifyDataSetChanged the
            // RecyclerView makes new holders from createItemView instead of reusing ones built for
            // the other layout.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Reads the fragment flag, not viewType; the two agree because getItemViewType is
            // taken from the same flag.
            if (haveListData) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false);
            } else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, View itemView, int viewType) {
            return newRankViewHolder(viewGroup, itemView, viewType);
        }

        /**
         * One holder class serves both layouts; bindRankViewHolder touches the row fields only in
         * data mode.
         */
        protected RankViewHolder newRankViewHolder(ViewGroup viewGroup, View itemView, int viewType) {
            return new RankViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindRankViewHolder((RankViewHolder) viewHolder, position);
        }

        protected void bindRankViewHolder(RankViewHolder viewHolder, int position) {
            if (haveListData) {
                RankItem item = (RankItem) getItem(position);
                // Null items are skipped and their row is left unbound.
                if (item != null) {
                    showConsumer(viewHolder, position, item);
                }
            } else {
                // Stretches the single empty row to the list's current size so the empty layout
                // fills the visible area.
                viewHolder.itemView.getLayoutParams().height = rv_users.getHeight();
                viewHolder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }


    /**
     * Fills the rank icon, avatar, user info and follow button of a row.
     *
     * @param viewHolder
     * @param position
     * @param user
     */
    private void showCommon(RankViewHolder viewHolder, int position, User user) {
        // Positions 0, 1 and 2 get the first three rank icons. Later rows hide the icon with GONE,
        // which also resets a recycled row that showed one.
        if (position == 0) {
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageBitmap(BitmapCache.get(R.drawable.list_one));
        } else if (position == 1) {
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageBitmap(BitmapCache.get(R.drawable.list_two));
        } else if (position == 2) {
            viewHolder.iconView.setVisibility(View.VISIBLE);
            viewHolder.iconView.setImageBitmap(BitmapCache.get(R.drawable.list_three));
        } else {
            viewHolder.iconView.setVisibility(View.GONE);
        }

        viewHolder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
        viewHolder.avatarView.setVipTime(user.vip_util);
        viewHolder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
        viewHolder.infoView.setNick(user.nickname);
        viewHolder.infoView.setGender(user.gender);
        viewHolder.infoView.setLevel(user.rank_id);
        // is_follow "1" means followed; any other value, null included, shows the not-followed
        // image.
        if ("1".equals(user.is_follow)) {
            viewHolder.followButton.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
        } else {
            viewHolder.followButton.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
        }
        // Both views share the one cached listener for this user id, which tells them apart by
        // view id in its onClick.
        viewHolder.followButton.setOnClickListener(addItemListener(user.userid, user));
        viewHolder.itemView.setOnClickListener(addItemListener(user.userid, user));
    }


    /**
     * A row shows its consumer user, with item.total as the number and the point name as the unit.
     */
    private void showConsumer(RankViewHolder viewHolder, int position, RankItem item) {
        showCommon(viewHolder, position, item.consumer);
        viewHolder.typeText.setText(typesend);
        viewHolder.unitText.setText(pointName);
        viewHolder.numText.setText(item.total);
    }


    /**
     * Returns the cached listener for the id, or makes one for item. Until clearItemListener runs,
     * only the first User seen for an id is kept, so a repeated id in one list reuses that first
     * object.
     */
    private UserInfoClickListener addItemListener(String id, User item) {
        UserInfoClickListener listener;
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<String, UserInfoClickListener>();
        }
        listener = mUserInfoListeners.get(id);
        if (listener == null) {
            listener = new UserInfoClickListener(item);
            mUserInfoListeners.put(id, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class UserInfoClickListener implements View.OnClickListener {

        private User user;

        public UserInfoClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            // A click acts only when the view id is userRL or iv_status; any other id does
            // nothing.
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), user.userid);
                    break;
                case R.id.iv_status:
                    // Reads the User's current flag, which follow replies and FollowEvent keep
                    // updated, so the next tap does the opposite action.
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
        // Following oneself is refused with a toast and no request is sent.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
        } else {
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?", null, new lib.okhttp.simple.HttpCallback() {
                @Override
                public void onSuccess(String json) {
                    try {
                        ResponseResult result = new Gson().fromJson(json, ResponseResult.class);
                        if (result.getApi_code().equals("200")) {
                            // These success steps need no fragment resources, so they run even if
                            // the page is gone; only the toasts check isAdded.
                            user.is_follow = "1";
                            EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                            EventBus.getDefault().post(dayListData);
                            UserInfo mSelf = App.getApp().getUserInfo();
                            // Raises the signed-in user's follow count by one from getFavNumInt;
                            // for example, 5 becomes "6".
                            mSelf.follow_num = String.valueOf(mSelf.getFavNumInt() + 1);
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        } else {
                            // Toasts need getResources, which throws on a detached fragment, so
                            // they are skipped then.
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
                public void onFailure(Throwable cause) {
                    if (!isAdded()) {
                        return;
                    }
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }
            });
        }
    }

    /**
     * Same flow as followUser, but sets is_follow to "0" and lowers the follow count by one; there
     * is no self check here.
     */
    private void unfollowUser(User user) {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/unfollow/" + user.userid + "?", null, new lib.okhttp.simple.HttpCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    ResponseResult result = new Gson().fromJson(json, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(dayListData);
                        UserInfo mSelf = App.getApp().getUserInfo();
                        // For example, a count of 6 becomes "5".
                        mSelf.follow_num = String.valueOf(mSelf.getFavNumInt() - 1);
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

            @Override
            public void onFailure(Throwable cause) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    /**
     * Runs on the main thread and only mutates items. The redraw happens through the DayListData
     * post.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // Null before the list is built; FollowEvents from other screens can come earlier.
        if (mUsers == null) {
            return;
        }
        // Updates every row for that user id and skips null items. This fragment's own follow
        // replies also come back here and set the same value again.
        for (RankItem item : mUsers) {
            if (item == null) {
                continue;
            }
            User user = item.consumer;
            if (user != null && user.userid.equals(event.userid)) {
                user.is_follow = event.isfollow;
            }
        }
        // Posts even when no row matched, so each FollowEvent causes a redraw.
        EventBus.getDefault().post(dayListData);
    }


    /**
     * Holds the row views, looked up by id once for each created item view.
     */
    private class RankViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView followButton;
        public AutofitTextView summaryText;

        public TextView typeText;
        public TextView numText;
        public TextView unitText;

        public RankViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            followButton = (ImageView) itemView.findViewById(R.id.iv_status);
            summaryText = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);

            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);

            typeText = (TextView) itemView.findViewById(R.id.tv_type);
            numText = (TextView) itemView.findViewById(R.id.tv_num);
            unitText = (TextView) itemView.findViewById(R.id.tv_unit);
        }


    }

}
