/*
 * Shows an activity gift ranking. The list of gift tags is fetched first, its first tag is
 * selected, and then the top senders or receivers for that gift are fetched and listed. The tag
 * and ranking callbacks never touch views: they fill mTags or mUsers and post ActionTagData or
 * ActionListData on EventBus. Main-thread handlers then end the refresh, hide progress and redraw.
 * Two drop-down popups switch between send and receive and between tags, and each re-requests
 * rows. Row taps open a profile or toggle following, and FollowEvent keeps the follow flags in
 * step.
 */
package com.bratetix.onetwo.module.rank.action;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.rank.SendReceivePopup;
import com.bratetix.onetwo.module.rank.TagPopup;
import com.bratetix.onetwo.module.user.FollowEvent;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.rank.RankItem;
import com.bratetix.onetwo.pojo.rank.RankListResponse;
import com.bratetix.onetwo.pojo.rank.Tag;
import com.bratetix.onetwo.pojo.rank.TagListResponse;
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

public class ActionRankFragment extends BaseFragment {
    private TextView tv_send;
    private SendReceivePopup mSendReceivePop;
    private LinearLayout tagLL;
    private LinearLayout typeLL;
    private TextView tv_tag;
    private TagPopup mTagListPop;
    private PullLayout pullView;
    private MyRecyclerView rv_users;

    private UserAdapter mUserAdapter;
    private ArrayList<RankItem> mUsers;

    /**
     * This chooses both the type sent to the server and the side of each RankItem that is shown:
     * SEND means "sender" and consumer, RECEIVE means "receiver" and receiver.
     */
    private final int SEND = 0;
    private final int RECEIVE = 1;
    private int currentTag = SEND;

    private String pointName;
    private String balanceName;
    /**
     * 消费榜
     **/
    private String typesend;
    /** 获得榜 **/
    private String typereceive;

    /**
     * getTagList replaces this with a new list on every call. mSelectedTag points into it and
     * stays null until a non-empty tag list arrives.
     */
    private ArrayList<Tag> mTags;
    private Tag mSelectedTag;
    private ActionListData actionListData = new ActionListData();
    private ActionTagData actionTagData = new ActionTagData();

    /**
     * Click listeners are keyed by user id, and each holds the User it was first created for.
     */
    private HashMap<String, UserClickListener> mUserInfoListeners;
    /**
     * UserAdapter reads this for every row. When it is false, the list holds only the null
     * placeholder and the empty-data layout is shown.
     */
    private boolean haveListData=true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_actionrank);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This pairs with unregister in onDestroy; the subscriber methods below receive every
        // fetch result and follow change.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pointName = App.getApp().getAppConfig().point_name;
        balanceName = App.getApp().getAppConfig().balance_name;
        typesend = getResources().getString(R.string.Rank_txt_7);
        typereceive = getResources().getString(R.string.Rank_txt_8);
        pullView.setDelayDist(150.0f);
        // Pulling at the foot is turned off, so only pull-to-refresh is used, and getUserList
        // always asks for page 0.
        pullView.setCanPullFoot(false);

    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        initData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_tag = (TextView) findViewById(R.id.tv_tag);
        tagLL = (LinearLayout) findViewById(R.id.tagLL);
        typeLL = (LinearLayout) findViewById(R.id.typeLL);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        typeLL.setOnClickListener(this);
        tagLL.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                // With no tag selected yet, the rows, possibly just the null placeholder, are
                // dropped and the tags are fetched again. Otherwise only the ranking for the
                // current tag is reloaded.
                if (mSelectedTag == null) {
                    mUsers.clear();
                    getTagList();
                } else {
                    getUserList();
                }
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
            case R.id.typeLL:
                showSendReceivePop();
                break;
            case R.id.tagLL:
                showTagListPop();
                break;
        }
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initData() {
        // initList has to come first because both event handlers write into mUsers and
        // mUserAdapter.
        initList();
        currentTag = SEND;
        showProgress();

        getTagList();
    }

    private void refreshList() {
        // This does nothing until a tag exists, because getUserList reads mSelectedTag.gift_id.
        // The progress shown here is dismissed by the ActionListData handler.
        if (mSelectedTag != null) {
            rv_users.scrollToPositionWithOffset(0, 0);
            showProgress();
            getUserList();
        }
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new UserAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    /** 获取礼物排行列表 **/
    private void getUserList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        if (currentTag == SEND) {
            param.put("type", "sender");
        } else {
            param.put("type", "receiver");
        }
        param.put("gid", mSelectedTag.gift_id);
        // This always fetches the first page, with up to 100 rows.
        param.put("page", "0");
        param.put("num", "100");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/rankinglist/activitygiftrank?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                /** 重新刷新页面 **/
                EventBus.getDefault().post(actionListData);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    RankListResponse r = new Gson().fromJson(s, RankListResponse.class);
                    // Rows are replaced only when the code is "200". A missing or empty data array
                    // leaves the list empty, and the handler then turns it into the placeholder.
                    if (r.getApi_code().equals("200")) {
                        ArrayList<RankItem> data = r.data;
                        mUsers.clear();
                        // The cached listeners hold User objects from the old rows, so they are
                        // dropped along with those rows.
                        clearItemListener();
                        if (data != null && data.size() != 0) {
                            mUsers.addAll(data);
                        }
                    }
                } catch (Exception e) {

                }
                /** 重新刷新页面 **/
                EventBus.getDefault().post(actionListData);
            }

        });
    }

    private void showSendReceivePop() {
        // The popup is created once. Its listener updates currentTag and the label, then
        // re-requests rows for the same tag.
        if (mSendReceivePop == null) {
            mSendReceivePop = new SendReceivePopup(getActivity());
            mSendReceivePop.setListener(new SendReceivePopup.SelectListener() {
                @Override
                public void onSelect(int type, String name) {
                    // SEND_TYPE is the send list; any other type is the receive list.
                    if (type == SendReceivePopup.SEND_TYPE) {
                        currentTag = SEND;
                    } else {
                        currentTag = RECEIVE;
                    }
                    tv_send.setText(name);
                    refreshList();
                }
            });
        }
        mSendReceivePop.showDropDown(tv_send);
    }

    private void getTagList() {
        // A new list is made on every call, and showTagListPop copies it into the popup each time
        // the popup opens.
        mTags = new ArrayList<>();
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/rankinglist/activitygiftlist?", null, new HttpCallback() {

            @Override
            public void onFailure(Throwable e) {
                /** 重新刷新页面 **/
                EventBus.getDefault().post(actionTagData);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    TagListResponse r = new Gson().fromJson(s, TagListResponse.class);
                    if (r.getApi_code().equals("200")) {
                        ArrayList<Tag> data = r.data;
                        // The first tag is selected by default; when no tags arrive, mSelectedTag
                        // keeps its previous value.
                        if (data != null && data.size() != 0) {
                            mTags.addAll(data);
                            mSelectedTag = mTags.get(0);
                        }
                    }
                } catch (Exception e) {

                }
                /** 重新刷新页面 **/
                EventBus.getDefault().post(actionTagData);
            }

        });
    }

    /**
     * This either ends loading with the placeholder when no tag is selected, or chains into
     * getUserList, whose result arrives as ActionListData. Example: tags [A, B] make A the
     * selected tag and its label, and the ranking request is sent with A's gift_id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagDataChange(ActionTagData actionTagData) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mSelectedTag == null) {
            if(mUsers == null||mUsers.size()==0){
                haveListData=false;
                // A null row makes the adapter show one empty-data item, and onListDataChange
                // removes it again before counting.
                mUsers.add(null);
            }else {
                haveListData=true;
            }
            //用户情况提示
            mUserAdapter.notifyDataSetChanged();
        } else {
            tv_tag.setText(mSelectedTag.gift_name);
            refreshList();
        }
    }

    private void showTagListPop() {
        if (mTagListPop == null) {
            mTagListPop = new TagPopup(getActivity());
            // The first call can hand mTags itself to the popup, and later calls copy the current
            // mTags into it. Either way, a popup position indexes the same Tag in
            // mTags.get(position) below.
            mTagListPop.setTags(mTags);
            mTagListPop.setOnTagSelectListener(new TagPopup.TagSelectListener() {
                @Override
                public void onTagSelected(int position) {
                    mSelectedTag = mTags.get(position);
                    tv_tag.setText(mSelectedTag.gift_name);
                    refreshList();
                }
            });
        } else {
            mTagListPop.setTags(mTags);
        }
        // Both popups drop down from tv_send.
        mTagListPop.showDropDown(tv_send);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ActionListData actionListData) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mUsers != null) {
            // The placeholder is removed before counting and re-added if nothing is left. Example:
            // after a failed fetch with rows [null], the remove leaves [], haveListData turns
            // false and [null] is restored.
            mUsers.remove(null);
        }
        if(mUsers==null||mUsers.size()==0){
            haveListData=false;
            mUsers.add(null);
        }else{
            haveListData=true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    private class UserAdapter extends BaseAdapter {

        public UserAdapter(Context context, ArrayList<RankItem> dlist) {
            super(context, dlist);
        }

        @Override
        public int getItemViewType(int position) {
            // The type follows the shared flag, not the position. When the flag flips,
            // RecyclerView inflates the other layout instead of reusing a row of the wrong kind.
            return haveListData?0:1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData?LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false):LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View item, int viewType) {
            return createUserHolder(parent, item, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindUser((UserViewHolder) holder, position);
        }

        protected UserViewHolder createUserHolder(ViewGroup parent, View item, int viewType) {
            return new UserViewHolder(item);
        }

        protected void bindUser(UserViewHolder holder, int position) {
            if(haveListData) {
                RankItem item = (RankItem) getItem(position);
                if (item != null) {
                    // currentTag picks consumer or receiver, matching the type that getUserList
                    // sent.
                    if (currentTag == SEND) {
                        showConsumer(holder, position, item);
                    } else {
                        showReceiver(holder, position, item);
                    }
                }
            }else{
                // The single empty-data row is stretched to the list's current size, so the empty
                // layout fills the visible area.
                holder.itemView.getLayoutParams().height=rv_users.getHeight();
                holder.itemView.getLayoutParams().width=rv_users.getWidth();
            }

        }
    }

    private class UserViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatar;
        public InfoView info;
        public ImageView followIcon;
        public AutofitTextView summary;
        public ImageView levelIcon;
        public TextView typeText;
        public TextView totalText;
        public TextView unitText;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.avatarView);
            info = (InfoView) itemView.findViewById(R.id.infoView);
            followIcon = (ImageView) itemView.findViewById(R.id.iv_status);
            summary = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
            levelIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            typeText = (TextView) itemView.findViewById(R.id.tv_type);
            totalText = (TextView) itemView.findViewById(R.id.tv_num);
            unitText = (TextView) itemView.findViewById(R.id.tv_unit);
        }
    }

    private void showCommon(UserViewHolder holder, int position, User user) {
        // Positions 0, 1 and 2 get the list_one, list_two and list_three images. Every other
        // position has to hide the icon explicitly, because a recycled holder keeps its last
        // image.
        if (position == 0) {
            holder.levelIcon.setVisibility(View.VISIBLE);
            holder.levelIcon.setImageBitmap(BitmapCache.get(R.drawable.list_one));
        } else if (position == 1) {
            holder.levelIcon.setVisibility(View.VISIBLE);
            holder.levelIcon.setImageBitmap(BitmapCache.get(R.drawable.list_two));
        } else if (position == 2) {
            holder.levelIcon.setVisibility(View.VISIBLE);
            holder.levelIcon.setImageBitmap(BitmapCache.get(R.drawable.list_three));
        } else {
            holder.levelIcon.setVisibility(View.GONE);
        }

        holder.avatar.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
        holder.avatar.setVipTime(user.vip_util);


        holder.info.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
        holder.info.setNick(user.nickname);
        holder.info.setGender(user.gender);
        holder.info.setLevel(user.rank_id);

        // is_follow is compared with the string "1", and any other value, including null, shows
        // the not-followed icon.
        if ("1".equals(user.is_follow)) {
            holder.followIcon.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
        } else {
            holder.followIcon.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
        }
        // The same cached listener goes on both the icon and the row, and it tells them apart by
        // view id.
        holder.followIcon.setOnClickListener(addItemListener(user.userid, user));
        holder.itemView.setOnClickListener(addItemListener(user.userid, user));
    }

    private void showConsumer(UserViewHolder holder, int position, RankItem item) {

        User user = item.consumer;


        showCommon(holder, position, user);

        holder.typeText.setText(typesend);
        holder.unitText.setText(balanceName);
        holder.totalText.setText(item.total);

    }

    private void showReceiver(UserViewHolder holder, int position, RankItem item) {
        User user = item.receiver;


        showCommon(holder, position, user);

        holder.typeText.setText(typereceive);
        holder.unitText.setText(pointName);
        holder.totalText.setText(item.total);
    }

    /**
     * The first User seen for an id is kept until clearItemListener runs, which is why a reload of
     * rows clears this cache.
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
            // Only these two ids act: userRL opens the profile, and iv_status toggles following
            // based on the stored User's current flag.
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), user.userid);
                    break;
                case R.id.iv_status:
                    if ("1".equals(user.is_follow)) {
                        unfollowUser(user);
                    } else {
                        followUser(user);
                    }

                    break;
            }
        }
    }

    /** 关注他人 **/
    private void followUser(User user) {
        // Following oneself is refused locally with a toast, before any request is sent.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // Fragment.getResources needs the fragment attached, and the reply can arrive
                // after it has been detached, so toasts are skipped then.
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String s) {
                try {
                    ResponseResult r = new Gson().fromJson(s, ResponseResult.class);
                    if (r.getApi_code().equals("200")) {
                        // This updates the local User, announces the change with FollowEvent
                        // (which onFollowChanged here also receives), redraws, and raises the
                        // signed-in user's follow count. Example: a getFavNumInt of 5 stores "6"
                        // and posts the updated UserInfo.
                        user.is_follow = "1";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(actionListData);
                        UserInfo info = App.getApp().getUserInfo();
                        info.follow_num = String.valueOf(info.getFavNumInt() + 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(r.getApi_msg(getResources().getString(R.string.User_tip_1)));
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


    private void unfollowUser(User user) {
        // Unlike followUser there is no self check here. On success it sets is_follow to "0" and
        // lowers the follow count by one.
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
                    ResponseResult r = new Gson().fromJson(s, ResponseResult.class);
                    if (r.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(actionListData);
                        UserInfo info = App.getApp().getUserInfo();
                        info.follow_num = String.valueOf(info.getFavNumInt() - 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(r.getApi_msg(getResources().getString(R.string.User_tip_1)));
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
     * Runs on the main thread, where the rows are edited. It only changes follow flags and posts
     * the redraw event, which is handled on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent followEvent) {
        if (mUsers == null) {
            return;
        }
        for (RankItem item : mUsers) {
            // 空列表时会放入 null 占位
            if (item == null) {
                continue;
            }
            User user;
            // Rows are matched on the side currently shown, the same choice bindUser makes.
            if (currentTag == SEND) {
                user = item.consumer;
            } else {
                user = item.receiver;
            }
            if (user != null && user.userid.equals(followEvent.userid)) {
                user.is_follow = followEvent.isfollow;
            }
        }
        EventBus.getDefault().post(actionListData);
    }
}
