/*
 * Shows a paged list of blocked users loaded from the server and lets the user open a profile or
 * remove an entry from the list. Each request sends a page index and a page size. A successful
 * reply either replaces the rows (refresh) or appends them without duplicate user ids (load more).
 * Success and failure both post the shared userListData event. Its main-thread subscriber ends the
 * pull animations, chooses between real rows and the empty view, and redraws the adapter. An empty
 * list holds one null row, so the adapter draws a single full-size empty layout. Click listeners
 * are cached per user id and cleared whenever the rows are reset.
 */
package com.bratetix.onetwo.module.setting.blacklist;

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
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.blacklist.BlackListItem;
import com.bratetix.onetwo.pojo.blacklist.BlackListResponse;
import com.bratetix.onetwo.pojo.login.User;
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

/**
 *
 * 黑名单界面
 */

public class BlackLiskActivity extends BaseActivity {

    /**
     * Read in onSuccess to decide whether the old rows are dropped before the new page is merged
     * in.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    /**
     * Zero-based page index, sent as "page".
     */
    private int pageNo = 0;
    /**
     * Page size, sent as "num". It is also the divisor that decides whether another page may
     * exist.
     */
    private int pageNum = 15;
    /**
     * Set by the pull listener before each request. The first load from afterOnCreate keeps this
     * default, so it replaces the rows.
     */
    private int currentMode = MODE_REFRESH;

    private ImageView iv_back;
    private MyRecyclerView rv_users;
    private PullLayout pullView;
    private BlackListAdapter mUserAdapter;
    /**
     * Shown for users whose summary is empty; loaded in afterOnCreate before the first bind.
     */
    private String defaultSumary;
    /**
     * This same list object is handed to the adapter in initList. Every later change is made to it
     * in place and followed by notifyDataSetChanged.
     */
    private ArrayList<BlackListItem> mUsers;
    /**
     * One shared instance with no data. Posting it only triggers onListDataChange.
     */
    private UserListData userListData = new UserListData();

    /**
     * Set only in onListDataChange. Read by getItemViewType, createItemView and bindItem to switch
     * between user rows and the empty layout.
     */
    private boolean haveListData = true;// 用来作为显示是否有数据的标志

    /**
     * Keyed by user id. Created lazily in addItemListener and emptied by clearItemListener.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, BlackLiskActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_blacklist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before any request can post. The registration is removed in onDestroy, so
        // onListDataChange only runs while the activity lives.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        // initList must run before getUserList, because both callbacks use mUsers and the
        // subscriber redraws mUserAdapter. The progress shown next is dismissed in
        // onListDataChange.
        initList();
        showProgress();
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                // A pull-down always restarts from page 0.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getUserList();
            }

            @Override
            public void onLoadMore(PullLayout pullLayout) {
                // The page index comes from the rows already held. For example, 30 rows with
                // pageNum 15 gives page 2, the third page. With 20 rows the division gives 1, so
                // page 1 is asked for again and containsUser drops the rows already present.
                pageNo = mUsers.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getUserList();
            }
        });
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
        // Cached listeners are released before unregistering from the event bus.
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<BlackListItem>();
        mUserAdapter = new BlackListAdapter(this, mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(this));
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpClient.ActionParam ap = new HttpClient.ActionParam();

        ap.put("page", String.valueOf(pageNo));
        ap.put("num", String.valueOf(pageNum));

        // The page parameters from ap are passed with this address to HttpClient.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/blacklist/list?", ap, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {

                // The list is unchanged on failure. Footer pulling stays on only when the row
                // count is a nonzero multiple of pageNum: 15 or 30 rows enable it, while 0 or 17
                // disable it. The event is still posted so the spinners stop.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(userListData);
            }

            @Override
            public void onSuccess(String args) {
                try {
                    BlackListResponse response = new Gson().fromJson(args, BlackListResponse.class);

                    // The code is compared as a string. Any other code leaves the rows untouched.
                    // A missing code throws inside the try and ends in the parse-error toast.
                    if (response.getApi_code().equals("200")) {

                        ArrayList<BlackListItem> list = response.data;

                        // On refresh, the old rows and listener cache are dropped only after the
                        // server reports success, so a failed refresh keeps what was shown.
                        if (currentMode != MODE_LOADMORE) {
                            mUsers.clear();
                            clearItemListener();
                        }
                        if (list != null && list.size() != 0) {
                            for (BlackListItem newItem : list) {
                                // Rows are matched by target.userid, so a repeated user is skipped
                                // even within the same page.
                                if (!containsUser(newItem)) {
                                    mUsers.add(newItem);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception in parsing or merging lands here. The footer check and the
                    // event below still run.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // This is the same rule as on failure, applied after the merge. For example, 15
                // held rows plus 15 new rows makes 30, which enables the footer; 15 plus 7 makes
                // 22, which disables it.
                if (mUsers.size() % pageNum == 0 && mUsers.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(userListData);
            }
        });
    }

    /**
     * EventBus delivers on the main thread, so the views can be touched here whichever thread
     * posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(UserListData pd) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();

        // Drops the placeholder left by an earlier empty state before counting. At most one null
        // is ever added, so removing the first one is enough.
        mUsers.remove(null);
        if (mUsers != null && mUsers.size() != 0) {
            haveListData = true;
        } else {
            // The single null row gives the adapter exactly one position, which is drawn with the
            // empty layout.
            haveListData = false;
            mUsers.add(null);
        }
        mUserAdapter.notifyDataSetChanged();
    }



    private class BlackListAdapter extends BaseAdapter {
        public BlackListAdapter(Context context, ArrayList<BlackListItem> list) {
            super(context, list);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newItemHolder(parent, itemView, viewType);
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on the flag, not on the position, so all rows share one type
            // at any moment.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext())
                    .inflate(R.layout.item_userlist_blacklist, parent, false) :
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from newItemHolder, so the cast to ItemViewHolder holds for both
            // layouts.
            bindItem((ItemViewHolder) holder, position);
        }

        protected ItemViewHolder newItemHolder(ViewGroup parent, View itemView, int viewType) {
            return new ItemViewHolder(itemView);
        }

        protected void bindItem(ItemViewHolder holder, int position) {

            if (haveListData) {
                BlackListItem item = (BlackListItem) getItem(position);
                // This guards the null placeholder row.
                if (item != null) {

                    User user = item.target;
                    // The avatar address is built from the user id and its avatar update time.
                    holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
                    holder.avatarView.setVipTime(user.vip_util);
                    holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_userlist_name_txt));
                    holder.infoView.setNick(user.nickname);
                    holder.infoView.setGender(user.gender);
                    holder.infoView.setLevel(user.rank_id);

                    // An empty or null summary falls back to defaultSumary.
                    if (TextUtils.isEmpty(user.summary)) {
                        holder.summaryView.setText(defaultSumary);
                    } else {
                        holder.summaryView.setText(user.summary);
                    }

                    holder.statusView.setImageBitmap(
                            BitmapCache.get(
                                    R.drawable.black_delete));

                    // Both views share one listener. Its onClick branches on the view id:
                    // iv_status removes the user, and userRL opens the profile.
                    holder.statusView.setOnClickListener(addItemListener(user.userid, item));
                    holder.itemView.setOnClickListener(addItemListener(user.userid, item));
                }
            } else {
                // The empty layout is stretched to the RecyclerView's current size so it fills the
                // list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView statusView;
        public AutofitTextView summaryView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            statusView = (ImageView) itemView.findViewById(R.id.iv_status);
            summaryView = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);
        }
    }


    /**
     * Returns the cached listener for this user id, or creates one. The first item seen for an id
     * stays bound until clearItemListener runs.
     */
    private ItemClickListener addItemListener(String userid, BlackListItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<String, ItemClickListener>();
        }
        ItemClickListener itemClickListener = mUserInfoListeners.get(userid);
        if (itemClickListener == null) {
            itemClickListener = new ItemClickListener(item);
            mUserInfoListeners.put(userid, itemClickListener);
        }
        return itemClickListener;
    }

    private boolean containsUser(BlackListItem newItem) {
        for (BlackListItem old : mUsers) {
            // The null placeholder is skipped so it never counts as a match.
            if (old != null && TextUtils.equals(old.target.userid, newItem.target.userid)) {
                return true;
            }
        }
        return false;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private User user;
        private BlackListItem item;

        public ItemClickListener(BlackListItem item) {
            this.item = item;
            // The user is taken once from item.target and used for the profile launch.
            this.user = item.target;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(BlackLiskActivity.this, user.userid);
                    break;
                case R.id.iv_status:
                    removeBlack(item);
                    break;
            }
        }
    }

    private void removeBlack(BlackListItem item) {
        // The user id is placed in the request path, and no query parameters are sent.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/blacklist/delete/" + item.target.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                // A network failure only shows a toast; the list is unchanged.
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String args) {
                try {
                    ResponseResult result = new Gson().fromJson(args, ResponseResult.class); // 判断是否成功
                    if (result.getApi_code().equals("200")) {
                        // Removes the item this listener was built with, then posts the event so
                        // the adapter redraws. If that was the last row, the empty view appears.
                        mUsers.remove(item);
                        EventBus.getDefault().post(userListData);
                    } else {
                        // The toast text comes from result.getApi_msg, which is given a resource
                        // string as its argument.
                        showToastShort(result.getApi_msg(getResources().getString(R.string.BlackList_txt_1)));

                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }
}
