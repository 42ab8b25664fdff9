/*
 * Lists the gifts the user has received, fetched page by page from the server into a
 * pull-to-refresh list. The first visit or a pull down requests page 0 and replaces the rows,
 * while a pull up works out the next page from the number of rows held and appends to them. Each
 * request callback, on success or failure, recomputes whether the footer may pull and then posts a
 * ReceiveListData event. onListDataChange handles that event on the main thread: it stops the
 * animations, inserts a null placeholder when nothing is held, and refreshes the adapter. The
 * haveListData flag set there makes the adapter draw either record rows or one full-size empty
 * view.
 */
package com.bratetix.onetwo.module.personal.record.receive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.record.ReceiveDetail;
import com.bratetix.onetwo.pojo.record.ReceiveGiftRecordResponse;
import com.bratetix.onetwo.pojo.record.ReceiveRecordItem;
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
public class ReceiveListFragment extends BaseFragment {

    /**
     * currentMode tells the response handler whether to replace the list (refresh) or append to it
     * (load more).
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    private int currentMode = MODE_REFRESH;

    /**
     * pageNo is the zero-based page index sent as "page". pageNum is the page size sent as "num",
     * and it is also the divisor used to derive the next page and the footer state.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private ArrayList<ReceiveRecordItem> mUsers;
    private ReceiveRecordAdapter mUserAdapter;
    /**
     * Holds one click listener per user id, so rows for the same user share a listener. The cache
     * is cleared on a successful refresh and on destroy.
     */
    private HashMap<String, ReceiveUserClickListener> mUserInfoListeners;

    /**
     * A single reused event instance; only its type matters, because that type routes it to
     * onListDataChange.
     */
    private ReceiveListData listDataChange=new ReceiveListData();
    /**
     * False only while the list holds nothing but the empty placeholder. The adapter reads it for
     * every position.
     */
    private boolean haveListData=true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_receiverecord);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 注册 EventBus
        EventBus.getDefault().register(this);
        // Registration here is undone in onDestroy. EventBus.getDefault() is shared, so every
        // registered instance of this class receives every ReceiveListData post.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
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
                // Example: with 30 rows held, 30 / 15 gives page 2, the third page. The callbacks
                // disable the footer whenever the count is not a multiple of 15, so a short last
                // page does not lead here.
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
     * Order matters: the list and adapter must exist before getUserList, because its callbacks
     * read and change mUsers.
     */
    private void initData() {
        initList();
        showProgress();
        getUserList();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new ReceiveRecordAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("page", String.valueOf(pageNo));
        actionParam.put("num", String.valueOf(pageNum));
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/user/gift/receive/list?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                // On failure the rows stay as they are, but the footer state is still recomputed
                // and the event still posted, so the progress and pull animations stop.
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
                    ReceiveGiftRecordResponse response = new Gson().fromJson(data, ReceiveGiftRecordResponse.class);
                    // Any other API code leaves the list unchanged; only the footer check and the
                    // event below still run.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<ReceiveRecordItem> userList = response.items;
                        // A refresh clears the old rows and their cached listeners only after a
                        // successful response, so a failed refresh keeps the previous list.
                        if (currentMode != MODE_LOADMORE) {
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
                // The footer stays pullable only when the count is a non-zero multiple of the page
                // size. For example, 30 rows enable it, while 37 or 0 rows disable it.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // The event hands the view updates to onListDataChange, which runs on the main
                // thread.
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ReceiveListData getListData) {

        // Both finish calls run whatever started the request, so any active pull animation stops.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();

        if (mUsers == null) {
            return;
        }
        // Removes a placeholder left from an earlier empty state before the real rows are counted.
        // ArrayList.remove(null) removes only the first null.
        mUsers.remove(null);
        if (mUsers.size() == 0){
            haveListData=false;
            // The null entry gives the adapter one position on which to draw the empty view;
            // bindItem does not read it as a record.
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
    private ReceiveUserClickListener addItemListener(String id, User user) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ReceiveUserClickListener listener = mUserInfoListeners.get(id);
        if (listener == null) {

            listener = new ReceiveUserClickListener(user);
            mUserInfoListeners.put(id, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class ReceiveUserClickListener implements View.OnClickListener {
        private User user;

        public ReceiveUserClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View view) {
            // Opens the profile of the user this listener was created with.
            UserInfoActivity.startFrom(getContext(), user.userid);
        }

    }

    private class ReceiveRecordAdapter extends BaseAdapter {

        public ReceiveRecordAdapter(Context context, ArrayList<ReceiveRecordItem> beans) {
            super(context, beans);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type from the fragment-wide flag, so a switch between
            // data and the empty state changes all rows together.
            return haveListData?0:1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return  haveListData?LayoutInflater.from(getContext()).inflate(R.layout.item_receiverecord, parent, false):LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newViewHolder(parent, itemView, viewType);
        }

        protected ReceiveItemHolder newViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new ReceiveItemHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ReceiveItemHolder) holder, position);
        }

        protected void bindItem(ReceiveItemHolder holder, int position) {
            if (haveListData){
                ReceiveRecordItem item = (ReceiveRecordItem) getItem(position);
                if (item != null) {
                    User user = item.consumer;
                    // created_at holds seconds as a string, and multiplying by 1000 gives
                    // milliseconds; for example, "60" becomes 60000.
                    holder.time.setText(DateUtils.formatMillis(Long.parseLong(item.created_at) * 1000, "yyyy-MM-dd HH:mm:ss"));
                    ReceiveDetail gift = item.item;
                    ImageLoader.loadResized(getContext(), holder.icon, 150, 150, ApiEndpoints.resolveImageUrl(gift.icon));
                    holder.avatar.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
                    holder.avatar.setVipTime(user.vip_util);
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

    private class ReceiveItemHolder extends RecyclerView.ViewHolder {
        public AvatarView avatar;
        public TextView nickname;
        public TextView count;
        public TextView goodsName;
        public TextView time;
        public ImageView icon;

        public ReceiveItemHolder(View itemView) {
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
