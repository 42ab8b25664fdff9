/*
 * Shows a gift ranking in two steps: it fetches the list of gifts (tags), selects the first one,
 * then fetches the ranked users for that gift as senders or receivers, depending on currentTag.
 * Network callbacks only update fields such as mTags, mSelectedTag and mUsers, then post the
 * shared GiftTagData or GiftListData instance on EventBus. The main-thread subscribers stop the
 * pull and progress indicators and redraw. mUsers is the very list the adapter renders, and an
 * empty result is shown as a single null placeholder row with haveListData false. Follow and
 * unfollow calls edit the row's User object and broadcast FollowEvent.
 */
package com.bratetix.onetwo.module.rank.gift;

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

public class GiftRankFragment extends BaseFragment {

    private final int SEND = 0;
    private final int RECEIVE = 1;
    /**
     * Chooses which side of each RankItem is listed: it sets the request's "type" ("sender" or
     * "receiver"), whether rows show item.consumer or item.receiver, and which user
     * onFollowChanged updates.
     */
    private int currentTag = SEND;

    /**
     * Row labels for the two modes, read from string resources in afterOnCreate.
     */
    private String typesend;
    private String typereceive;

    private UserAdapter mUserAdapter;
    private MyRecyclerView rv_users;
    /**
     * Same list object the adapter was built with in initList, so after that it is only changed in
     * place; when nothing is to be shown it holds a null placeholder that the adapter draws as the
     * empty view.
     */
    private ArrayList<RankItem> mUsers;    // users data
    private TextView tv_tag;
    private TextView tv_send;
    private LinearLayout tagLL;
    private LinearLayout typeLL;

    private TagPopup mTagListPop;          // 标签菜单选择框View
    private ArrayList<Tag> mTags;          // 标签数据
    private Tag mSelectedTag;              // 已选标签

    private SendReceivePopup mSendReceivePop;// 送出/领取选择框

    /**
     * One click listener per user id, built lazily by addItemListener and emptied whenever the
     * rows are replaced or the fragment is destroyed.
     */
    private HashMap<String, UserClickListener> mUserInfoListeners;
    private PullLayout pullView;

    /**
     * Unit labels from the app config: balanceName for sender rows, pointName for receiver rows.
     */
    private String pointName;
    private String balanceName;

    /**
     * Shared, field-less event objects; subscribers read the fragment's own fields, so posting one
     * only means that state changed and the view must be redrawn.
     */
    private GiftListData giftListData=new GiftListData();
    private GiftTagData giftTagData = new GiftTagData();
    /**
     * Drives UserAdapter: true draws ranking rows, false draws the empty-data layout; both event
     * subscribers set it.
     */
    private boolean haveListData = true;


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_giftrank);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pairs with unregister in onDestroy; without it the GiftTagData, GiftListData and
        // FollowEvent subscribers below never run.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // pullView must already have been found in onFindView, or the pullView calls below throw
        // NullPointerException.
        pointName = App.getApp().getAppConfig().point_name;
        balanceName = App.getApp().getAppConfig().balance_name;
        typesend = getResources().getString(R.string.Rank_txt_7);
        typereceive = getResources().getString(R.string.Rank_txt_8);
        pullView.setDelayDist(150);
        // Pull-up loading is turned off: onLoadMore is empty and getUserList always requests page
        // 0.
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
                // No gift selected means the tag request failed or came back empty, so the tags
                // are fetched again. mUsers is cleared first to drop the null placeholder;
                // otherwise onTagDataChange would see size 1, set haveListData true and draw a
                // blank ranking row instead of the empty view.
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

    /**
     * initList must run before getTagList, since the request callbacks and the subscribers use
     * mUsers and mUserAdapter.
     */
    private void initData() {
        // 初始化列表
        initList();
        // 当前标签为送出
        currentTag = SEND;
        showProgress();
        getTagList();
    }

    /**
     * Does nothing until a gift is selected, so switching between send and receive before the tags
     * load only changes the label.
     */
    private void refreshList() {
        if (mSelectedTag != null) {
            // 回到列表顶部
            rv_users.scrollToPositionWithOffset(0, 0);
            // 界面显示加载状态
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

    /**
     * Requires mSelectedTag to be non-null, and every caller checks this first. It requests page 0
     * with num 100 for the selected gift's id and for the side given by currentTag.
     */
    private void getUserList() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        if (currentTag == SEND) {
            actionParam.put("type", "sender");
        } else {
            actionParam.put("type", "receiver");
        }
        actionParam.put("gid", mSelectedTag.gift_id);
        actionParam.put("page", "0");
        actionParam.put("num", "100");
        HttpClient.getInstance().get(
                ApiEndpoints.API_BASE_URL + "w11/rankinglist/giftstarrank?",
                actionParam,
                new HttpCallback() {
                    @Override
                    public void onFailure(Throwable error) {
                        EventBus.getDefault().post(giftListData);
                    }

                    @Override
                    public void onSuccess(String json) {
                        try {
                            Gson gson = new Gson();
                            RankListResponse resultBean = gson.fromJson(json, RankListResponse.class);
                            // Only api_code "200" replaces the rows; any other code, unparsable
                            // JSON or a null api_code (a NullPointerException caught below) keeps
                            // the previous rows.
                            if (resultBean.getApi_code().equals("200")) {
                                ArrayList<RankItem> users = resultBean.data;
                                mUsers.clear();
                                // Cached listeners hold the old User objects, so they are dropped
                                // together with the rows they served.
                                clearItemListener();
                                // A "200" response with no data still leaves the list cleared,
                                // which leads to the empty state.
                                if (users != null && users.size() != 0) {
                                    mUsers.addAll(users);
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Posted on every path, onFailure included, so onListDataChange always
                        // stops the refresh and progress indicators.
                        EventBus.getDefault().post(giftListData);
                    }

                }
        );

    }

    /**
     * 显示送出、领取
     */
    private void showSendReceivePop() {
        // Built once and then reused; its listener reads and writes fragment fields, so it stays
        // valid across shows.
        if (mSendReceivePop == null) {
            mSendReceivePop = new SendReceivePopup(getActivity());
            mSendReceivePop.setListener(new SendReceivePopup.SelectListener() {
                @Override
                public void onSelect(int type, String value) {
                    // 设置送出、领取文字及当前标签
                    if (type == SendReceivePopup.SEND_TYPE) {
                        currentTag = SEND;
                    } else {
                        currentTag = RECEIVE;
                    }
                    // The label changes even when refreshList has no gift to load.
                    tv_send.setText(value);
                    refreshList(); // 刷新列表
                }

            });
        }
        mSendReceivePop.showDropDown(tv_send);
    }

    /**
     * 请求标签数据
     */
    private void getTagList() {
        // 标签数据初始化
        mTags = new ArrayList<Tag>();
        HttpClient.getInstance().get(
                ApiEndpoints.API_BASE_URL + "w11/rankinglist/giftstarlist?",
                null,
                new HttpCallback() {
                    @Override
                    public void onFailure(Throwable error) {
                        EventBus.getDefault().post(giftTagData);
                    }

                    @Override
                    public void onSuccess(String json) {
                        try {
                            Gson gson = new Gson();
                            TagListResponse resultBean = gson.fromJson(json, TagListResponse.class);
                            if (resultBean.getApi_code().equals("200")) {
                                ArrayList<Tag> tags = resultBean.data;
                                if (tags != null && tags.size() != 0) {
                                    mTags.addAll(tags);
                                    // The first gift is selected automatically, which makes
                                    // onTagDataChange go on to load its ranking.
                                    mSelectedTag = mTags.get(0);
                                }
                            }
                        } catch (Exception e) {
                        }
                        // Posted on every path, so onTagDataChange always ends the loading state.
                        EventBus.getDefault().post(giftTagData);

                    }

                }
        );
    }
    /**
     * Main-thread end of a tag request. It stops the pull and progress indicators, passes the new
     * mTags to an existing popup, then either shows the empty state (no gift selected) or loads
     * the selected gift's users, which shows progress again. Example: a first load that fails
     * leaves mSelectedTag null and mUsers empty, so mUsers becomes [null], haveListData becomes
     * false, and the adapter draws one empty view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagDataChange(GiftTagData tagData){
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mTagListPop != null) {
            mTagListPop.setTags(mTags);
        }
        if (mSelectedTag==null) {
            if (mUsers == null || mUsers.size() == 0) {
                haveListData=false;
                mUsers.add(null);
            }else {
                haveListData=true;
            }
            mUserAdapter.notifyDataSetChanged();
        } else {
            // 设置已选标签名
            tv_tag.setText(mSelectedTag.gift_name);
            // 根据选择的标签发送请求，获取标签下排名用户列表
            refreshList();
        }

    }

    /**
     * 显示标签列表
     */
    private void showTagListPop() {
        // Created on first use with the current mTags; later tag loads reach it through setTags in
        // onTagDataChange.
        if (mTagListPop == null) {
            mTagListPop = new TagPopup(getActivity());
            mTagListPop.setTags(mTags);
            mTagListPop.setOnTagSelectListener(new TagPopup.TagSelectListener() {

                @Override
                public void onTagSelected(int position) {
                    // 当前标签
                    mSelectedTag = mTags.get(position);
                    // 设置界面标签内容
                    tv_tag.setText(mSelectedTag.gift_name);
                    refreshList(); // 刷新列表
                }

            });
        }
        mTagListPop.showDropDown(tv_send);
    }



    /**
     * Main-thread end of a user request, and also the redraw hook after follow changes.
     * remove(null) drops the placeholder before the emptiness check, so the placeholder is not
     * doubled. Example: [null] becomes [], then [null] again with haveListData false; [A, B] is
     * untouched, haveListData is true, and every row is rebound, which also refreshes the follow
     * icons.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(GiftListData event) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();

        mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            haveListData=false;
            mUsers.add(null);
        }else {
            haveListData=true;
        }
        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Every row gets the same view type, taken from haveListData rather than from position, so
     * flipping the flag makes RecyclerView inflate the other layout. In empty mode mUsers holds
     * just the placeholder, so one empty view is drawn.
     */
    private class UserAdapter extends BaseAdapter {

        public UserAdapter(Context context, ArrayList<RankItem> data) {
            super(context, data);
        }

        @Override
        public int getItemViewType(int position) {
            return haveListData?0:1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Picks the layout from haveListData, which matches viewType because getItemViewType
            // returns it from the same flag.
            if (haveListData) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_rank, parent, false);
            }else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            // One holder type serves both layouts; in empty mode its view fields are not used.
            return new ItemHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ItemHolder holder = (ItemHolder) viewHolder;
            if (haveListData) {
                RankItem item = (RankItem) getItem(position);
                // Skips null entries such as the placeholder.
                if (item != null) {
                    if (currentTag == SEND) {
                        showConsumer(holder, position, item);
                    } else {
                        showReceiver(holder, position, item);
                    }
                }
            }else {
                // The single empty-data row is stretched to the RecyclerView's current size so it
                // fills the visible area.
                holder.itemView.getLayoutParams().height=rv_users.getHeight();
                holder.itemView.getLayoutParams().width=rv_users.getWidth();
            }
        }

    }

    /**
     * Binds the parts shared by both modes. Positions 0, 1 and 2 get the first, second and third
     * medal, and all others hide the icon, which also clears a medal left on a recycled holder.
     * Example: a holder used for position 1 and reused for position 5 is set to GONE.
     */
    private void showCommon(ItemHolder holder, int position, User user) {
        // 设置排名
        if (position == 0) {
            holder.rankIcon.setVisibility(View.VISIBLE);
            holder.rankIcon.setImageBitmap(BitmapCache.get(R.drawable.list_one));
        } else if (position == 1) {
            holder.rankIcon.setVisibility(View.VISIBLE);
            holder.rankIcon.setImageBitmap(BitmapCache.get(R.drawable.list_two));
        } else if (position == 2) {
            holder.rankIcon.setVisibility(View.VISIBLE);
            holder.rankIcon.setImageBitmap(BitmapCache.get(R.drawable.list_three));
        } else {
            holder.rankIcon.setVisibility(View.GONE);
        }
        // 设置头像
        holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
        // 设置VIP时间
        holder.avatarView.setVipTime(user.vip_util);

        // 设置昵称
        holder.infoView.setNickStyle(140,getResources().getColor(R.color.item_userlist_name_txt));
        holder.infoView.setNick(user.nickname);
        // 设置性别
        holder.infoView.setGender(user.gender);
        // 设置等级
        holder.infoView.setLevel(user.rank_id);

        // 根据关注状态来切换相应图标
        if ("1".equals(user.is_follow)) {
            holder.followIcon.setImageBitmap(BitmapCache.get(R.drawable.follow_on));
        } else {
            holder.followIcon.setImageBitmap(BitmapCache.get(R.drawable.follow_no));
        }

        // Both views share one listener, which tells them apart by view id; a row click only acts
        // if the item view's id is userRL.
        holder.followIcon.setOnClickListener(addItemListener(user.userid,user));
        // 点击条目跳转
        holder.itemView.setOnClickListener(addItemListener(user.userid,user));
    }

    /**
     * Sender mode: shows the consumer with the balance unit.
     */
    private void showConsumer(ItemHolder holder, int position, RankItem item) {
        showCommon(holder, position, item.consumer);

        holder.typeText.setText(typesend);
        holder.unitText.setText(balanceName);
        holder.numText.setText(item.total);
    }

    /**
     * Receiver mode: shows the receiver with the point unit.
     */
    private void showReceiver(ItemHolder holder, int position, RankItem item) {
        showCommon(holder, position, item.receiver);
        holder.typeText.setText(typereceive);
        holder.unitText.setText(pointName);
        holder.numText.setText(item.total);
    }


    private class ItemHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView followIcon;
        public AutofitTextView summaryText;
        public ImageView rankIcon;
        public TextView typeText;
        public TextView numText;
        public TextView unitText;

        public ItemHolder(View itemView) {
            super(itemView);
            // 初始化界面UI
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            followIcon = (ImageView) itemView.findViewById(R.id.iv_status);
            summaryText = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
            rankIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
            typeText = (TextView) itemView.findViewById(R.id.tv_type);
            numText = (TextView) itemView.findViewById(R.id.tv_num);
            unitText = (TextView) itemView.findViewById(R.id.tv_unit);
        }

    }

    /**
     * Returns the cached listener for this user id, creating and storing one on first request. The
     * cached listener keeps the User it was first made with, which is why getUserList clears the
     * map before replacing the rows.
     */
    private UserClickListener addItemListener(String useridString, User user) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        UserClickListener userClickListener = mUserInfoListeners.get(useridString);
        if (userClickListener == null) {
            userClickListener = new UserClickListener(user);
            mUserInfoListeners.put(useridString, userClickListener);
        }
        return userClickListener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }


    /**
     * Holds the User taken from the row itself, so follow and unfollow change is_follow directly
     * on the list data.
     */
    private class UserClickListener implements View.OnClickListener {
        private User user;

        public UserClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            // iv_status toggles the follow state according to the current is_follow, and userRL
            // opens that user's profile; clicks on any other id are ignored.
            switch (v.getId()) {
                case R.id.iv_status:
                    if ("1".equals(user.is_follow)) {
                        unfollowUser(user);
                    } else {
                        followUser(user);
                    }
                    break;
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), user.userid);
                    break;
            }
        }

    }

    /**
     * Refuses to follow the logged-in user by comparing with App's user info, which must therefore
     * be non-null.
     */
    private void followUser(User user) {
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?",
                null,
                new HttpCallback() {
                    @Override
                    public void onFailure(Throwable error) {
                        // getResources() throws IllegalStateException on a fragment that is not
                        // attached, so callbacks arriving after detach stop here.
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(getResources().getString(R.string.Tip_Net_E));
                    }

                    @Override
                    public void onSuccess(String json) {
                        try {
                            Gson gson = new Gson();
                            ResponseResult resultBean = gson.fromJson(json, ResponseResult.class);
                            if (resultBean.getApi_code().equals("200")) {
                                // On success the row's User is updated and FollowEvent notifies
                                // subscribers, onFollowChanged here included. The list is then
                                // redrawn, and the logged-in user's follow count is raised and
                                // re-posted. Example: if getFavNumInt returns 5, follow_num
                                // becomes "6".
                                user.is_follow = "1";
                                EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                                EventBus.getDefault().post(giftListData);
                                UserInfo userInfo = App.getApp().getUserInfo();
                                int favNumInt = userInfo.getFavNumInt();
                                userInfo.follow_num = String.valueOf(favNumInt + 1);
                                EventBus.getDefault().post(App.getApp().getUserInfo());
                            } else {
                                if (!isAdded()) {
                                    return;
                                }
                                // Shows the server's message, with the User_tip_1 string handed to
                                // getApi_msg.
                                String api_msg = resultBean.getApi_msg(getResources().getString(R.string.User_tip_1));
                                showToastShort(api_msg);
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
     * Same flow as followUser but without the self check; on success is_follow becomes "0" and the
     * follow count drops by one, for example from 5 to "4".
     */
    private void unfollowUser(User user) {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/unfollow/" + user.userid + "?",
                null,
                new HttpCallback() {
                    @Override
                    public void onFailure(Throwable error) {
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(getResources().getString(R.string.Tip_Net_E));
                    }

                    @Override
                    public void onSuccess(String json) {
                        try {
                            Gson gson = new Gson();
                            ResponseResult resultBean = gson.fromJson(json, ResponseResult.class);
                            if (resultBean.getApi_code().equals("200")) {
                                user.is_follow = "0";
                                EventBus.getDefault().post(new FollowEvent(user.userid, "0"));
                                EventBus.getDefault().post(giftListData);
                                UserInfo userInfo = App.getApp().getUserInfo();
                                int favNumInt = userInfo.getFavNumInt();
                                userInfo.follow_num = String.valueOf(favNumInt - 1);
                                EventBus.getDefault().post(App.getApp().getUserInfo());
                            } else {
                                if (!isAdded()) {
                                    return;
                                }
                                String api_msg = resultBean.getApi_msg(getResources().getString(R.string.User_tip_1));
                                showToastShort(api_msg);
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
     * 当用户关注状态变化后，更新列表项状态
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFollowChanged(FollowEvent event) {
        // Only the displayed side is checked: the consumer in SEND mode, the receiver otherwise.
        // Every row with the event's user id is updated, null entries such as the placeholder are
        // skipped, and the list event is then posted to redraw.
        if (mUsers == null) {
            return;
        }
        for (RankItem item : mUsers) {
            if (item == null) {
                continue;
            }
            User user = null;
            if (currentTag == SEND) {
                user = item.consumer;
            } else {
                user = item.receiver;
            }
            if (user != null) {
                String userid = user.userid;
                if (userid.equals(event.userid)) {
                    user.is_follow = event.isfollow;
                }
            }
        }
        EventBus.getDefault().post(giftListData);
    }
}
