/*
 * Lists the gifts the user has sent, fetched page by page from the server into a pull-to-refresh
 * list, and shows the response's bullet_count in tv_flymsg. The first visit or a pull down
 * requests page 0 and replaces the rows, while a pull up derives the next page from the number of
 * rows held and appends to them. Each request callback recomputes whether the footer may pull and
 * then posts a SendListData event. onListDataChange handles that event on the main thread: it
 * stops the animations, updates the count text, inserts a null placeholder when nothing is held,
 * and refreshes the adapter. The haveListData flag set there makes the adapter draw either record
 * rows or one full-size empty view.
 */
package com.bratetix.onetwo.module.personal.record.send;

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
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.record.SendDetail;
import com.bratetix.onetwo.pojo.record.SendGiftRecordResponse;
import com.bratetix.onetwo.pojo.record.SendRecordItem;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("ValidFragment")
public class SendListFragment extends BaseFragment {

    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * currentMode tells the response handler whether to replace the list and the count (refresh)
     * or only append rows (load more).
     */
    private int currentMode = MODE_REFRESH;

    /**
     * pageNo is the zero-based page index sent as "page". pageNum is the page size sent as "num"
     * and the divisor behind the next page and the footer state.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private ArrayList<SendRecordItem> mUsers;
    private SendRecordAdapter mUserAdapter;
    /**
     * Holds one click listener per user id, so rows for the same receiver share a listener. The
     * cache is cleared on a successful refresh and on destroy.
     */
    private HashMap<String, SendUserClickListener> mUserInfoListeners;
    private TextView tv_flymsg;
    /**
     * Taken only from the first-load or refresh response, so load-more pages never change the
     * shown count. It stays null until such a response arrives.
     */
    private String bulletNum;
    /**
     * A single reused event instance; only its type routes it to onListDataChange.
     */
    private SendListData listDataChange=new SendListData();
    /**
     * False only while the list holds nothing but the empty placeholder. The adapter reads it for
     * every position.
     */
    private boolean haveListData=true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_sendrecord);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册 EventBus
        EventBus.getDefault().register(this);
        // Registration here is undone in onDestroy. EventBus.getDefault() is shared, so every
        // registered instance of this class receives every SendListData post.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pullView.setPullableView(rv_users);
        pullView.setDelayDist(150);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The list and the first request are set up when the fragment is first shown, not when it
        // is created.
        initData();
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
        tv_flymsg = (TextView) findViewById(R.id.tv_flymsg);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullToRefreshLayout) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onLoadMore(PullLayout pullToRefreshLayout) {
                // Example: with 45 rows held, 45 / 15 gives page 3, the fourth page. The footer is
                // disabled whenever the count is not a multiple of 15, so a short last page does
                // not lead here.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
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
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The list and adapter must exist before getUserList, because its callbacks read and change
     * mUsers.
     */
    private void initData() {
        initList();
        showProgress();
        getUserList();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new SendRecordAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("page", String.valueOf(pageNo));
        actionParam.put("num", String.valueOf(pageNum));
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/user/gift/send/list?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                // On failure the rows and the count stay as they are, but the event is still
                // posted so the progress and pull animations stop.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String data) {
                try {
                    SendGiftRecordResponse response = new Gson().fromJson(data, SendGiftRecordResponse.class);
                    // Any other API code leaves the rows and the count unchanged.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<SendRecordItem> userList = response.items;
                        // On a refresh the old rows, their listeners and the count are all
                        // replaced, and only after a successful response.
                        if (currentMode != MODE_LOADMORE) {
                            bulletNum=response.bullet_count;
                            mUsers.clear();
                            clearItemListener();
                        }
                        if (userList != null && userList.size() != 0) {
                            for (int i = 0; i < userList.size(); i++) {
                                mUsers.add(userList.get(i));
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // The footer stays pullable only for a non-zero multiple of the page size. For
                // example, 15 rows enable it, while 14 or 0 rows disable it.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // The event hands the view updates to onListDataChange on the main thread.
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(SendListData getListData) {

        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();

        // Shows "0" while bulletNum is null or empty, for example before any refresh has
        // succeeded.
        if (TextUtils.isEmpty(bulletNum)){
            tv_flymsg.setText("0");
        }else {
            tv_flymsg.setText(bulletNum);
        }

        if (mUsers == null) {
            return;
        }
        // Removes a placeholder left from an earlier empty state before the real rows are counted;
        // remove(null) drops only the first null.
        mUsers.remove(null);
        if (mUsers.size() == 0){
            haveListData=false;
            // The null entry gives the adapter one position on which to draw the empty view.
            mUsers.add(null);
        }else {
            haveListData=true;
        }

        mUserAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the cached listener for this id, or creates one for the given user. The first User
     * stored for an id is kept until the cache is cleared.
     */
    private SendUserClickListener addItemListener(String id, User user) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        SendUserClickListener listener = mUserInfoListeners.get(id);
        if (listener == null) {

            listener = new SendUserClickListener(user);
            mUserInfoListeners.put(id, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class SendUserClickListener implements View.OnClickListener {
        private User user;

        public SendUserClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            // Opens the profile of the receiver this listener was created with.
            UserInfoActivity.startFrom(getContext(), user.userid);
        }

    }

    private class SendRecordAdapter extends BaseAdapter {

        public SendRecordAdapter(Context context, ArrayList<SendRecordItem> beans) {
            super(context, beans);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type from the fragment-wide flag, so all rows switch
            // between data and the empty state together.
            return haveListData?0:1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return  haveListData?LayoutInflater.from(getContext()).inflate(R.layout.item_sendrecord, parent, false):LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newViewHolder(parent, itemView, viewType);
        }

        protected SendItemHolder newViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new SendItemHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((SendItemHolder) holder, position);
        }

        protected void bindItem(SendItemHolder holder, int position) {
            if (haveListData){
                SendRecordItem item = (SendRecordItem) getItem(position);
                if (item != null) {
                    User user = item.receiver;
                    // created_at holds seconds as a string; multiplying by 1000 gives
                    // milliseconds, so "60" becomes 60000.
                    holder.time.setText(DateUtils.formatMillis(Long.parseLong(item.created_at) * 1000, "yyyy-MM-dd HH:mm:ss"));
                    SendDetail gift = item.item;
                    ImageLoader.loadResized(getContext(), holder.icon, 150, 150, ApiEndpoints.resolveImageUrl(gift.icon));
                    // The avatar and VIP time come from the logged-in user held by App, while the
                    // nickname and the click target below belong to the receiver.
                    holder.avatar.setAvatarUrl(ApiEndpoints.buildAvatarUrl(App.getApp().getUserInfo().userid, App.getApp().getUserInfo().update_avatar_time));
                    holder.avatar.setVipTime(App.getApp().getUserInfo().vip_util);
                    holder.goodsName.setText(gift.name);
                    holder.nickname.setText(user.nickname);
                    holder.itemView.setOnClickListener(addItemListener(user.userid, user));
                }
            }else{
                // Sizes the empty view to the RecyclerView's current width and height so it fills
                // the whole list area.
                holder.itemView.getLayoutParams().height=rv_users.getHeight();
                holder.itemView.getLayoutParams().width=rv_users.getWidth();
            }
        }
    }

    private class SendItemHolder extends RecyclerView.ViewHolder {
        public AvatarView avatar;
        public TextView nickname;
        public TextView count;
        public TextView goodsName;
        public TextView time;
        public ImageView icon;

        public SendItemHolder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.avatarView);
            nickname = (TextView) itemView.findViewById(R.id.tv_who);
            count = (TextView) itemView.findViewById(R.id.tv_count);
            goodsName = (TextView) itemView.findViewById(R.id.tv_what);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            icon = (ImageView) itemView.findViewById(R.id.iv_what);
        }
    }

}
