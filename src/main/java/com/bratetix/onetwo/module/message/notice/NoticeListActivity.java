/*
 * Shows a paged list of notices fetched over HTTP, with pull-to-refresh and pull-up load-more.
 * Each request sends page and num parameters, and its callback updates mList and then posts a
 * NoticeListData event. onSysListChange receives that event on the main thread, ends the pull
 * animations, hides progress and inserts a null placeholder when the list is empty. The adapter
 * picks one of three row layouts from each item's type, or an empty-data layout when haveListData
 * is false. Row click listeners are cached per position and dropped whenever the list is reloaded.
 */
package com.bratetix.onetwo.module.message.notice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.message.NoticeItem;
import com.bratetix.onetwo.pojo.message.NoticeListResponse;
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

public class NoticeListActivity extends BaseActivity {


    private PullLayout pullView;
    private MyRecyclerView rv_list;
    private ImageView iv_back;

    private ArrayList<NoticeItem> mList;//数据
    private NoticeListAdapter mAdapter;

    // 判断当前上拉下拉状态
    private int pageNo = 0;
    /**
     * Page size used to compute the load-more page number and to decide whether pull-up stays
     * enabled.
     */
    private int pageNum = 15;
    /**
     * On success, refresh mode replaces the list contents and load-more mode appends to them.
     */
    private int currentMode = MODE_REFRESH;
    private final static int MODE_REFRESH = 0;
    private final static int MODE_LOADMORE = 1;


    //请求结束后通过 EventBus 发送，用于刷新列表
    private NoticeListData noticeListData = new NoticeListData();

    /**
     * Click listeners keyed by adapter position. addItemListener creates them lazily, and they are
     * cleared on refresh and in onDestroy.
     */
    private HashMap<Integer, ItemClickListener> mNoticeListeners;
    /**
     * False while the list holds only the null empty-data placeholder; it decides the view type
     * and how rows are bound.
     */
    private boolean haveListData = true;

    /**
     * Reuses a caller's Intent so its extras travel along, and only retargets its component. A
     * null Intent is replaced by a fresh one.
     */
    public static void startFrom(Context context, Intent in) {
        if (in == null) {
            in = new Intent(context, NoticeListActivity.class);
        } else {
            in.setClass(context, NoticeListActivity.class);
        }
        context.startActivity(in);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_noticelist);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so the EventBus
        // subscription spans the activity's lifetime.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The list and adapter must exist before the first request, because its callbacks read and
        // fill mList.
        initList();
        showProgress();
        getNoticeList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout who) {
                // 更新数据
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getNoticeList();
            }

            @Override
            public void onLoadMore(PullLayout who) {
                //加载数据
                pageNo = mList.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getNoticeList();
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
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    private void initList() {
        mList = new ArrayList<>();
        mAdapter = new NoticeListAdapter(this, mList);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        rv_list.setAdapter(mAdapter);
    }

    /**
     * Requests one page using pageNo. Both callbacks set whether pull-up is allowed and post the
     * completion event, leaving the UI cleanup to onSysListChange.
     */
    private void getNoticeList() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("page", String.valueOf(pageNo));
        params.put("num", "15");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/notice/list?", params, new HttpCallback() {

            @Override
            public void onFailure(Throwable t) {
                // Pull-up stays enabled only when the list is a non-empty exact multiple of
                // pageNum. For example, 30 items enable it, while 22 or 0 disable it.
                if ((mList.size() % pageNum) == 0 && mList.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // The event is posted on failure too, so the pull animations and the progress
                // indicator are still dismissed.
                EventBus.getDefault().post(noticeListData);
            }

            @Override
            public void onSuccess(String bodyStr) {

                try {
                    NoticeListResponse response = new Gson().fromJson(bodyStr, NoticeListResponse.class);
                    // Only a response whose api_code is 200 changes the list; any other code
                    // leaves the rows as they were.
                    if ("200".equals(response.getApi_code())) {
                        ArrayList<NoticeItem> items = response.data;
                        // A refresh drops the old rows and their cached listeners, so each
                        // position is bound again to the new items.
                        if (currentMode != MODE_LOADMORE) {
                            mList.clear();
                            clearItemListener();
                        }
                        if (items != null && items.size() != 0) {
                            mList.addAll(items);
                        }
                        mAdapter.notifyDataSetChangedHandler();
                    }
                } catch (Exception e) {

                }
                // Any exception from parsing or updating is caught above, so this footer check and
                // the event still run.
                if ((mList.size() % pageNum) == 0 && mList.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(noticeListData);
            }
        });
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread, so the view work here runs on the UI
     * thread whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSysListChange(NoticeListData noticeListData) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mList != null) {
            // 去掉上次留下的无数据占位
            mList.remove(null);
        }
        // An empty result becomes a single null row, which getItemViewType maps to view type 0 and
        // the empty layout.
        if (mList == null || mList.size() == 0) {
            haveListData = false;
            mList.add(null);
        } else {
            haveListData = true;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the avatar, VIP time, relative timestamp and nickname from the user tied to the
     * notice. created_at is multiplied by 1000L, so the product is computed as a long.
     */
    private void showCommon(NoticeViewHolder holder, int position, NoticeItem item, User u) {
        holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(u.userid, u.update_avatar_time));
        holder.avatarView.setVipTime(u.vip_util);
        holder.timeText.setText(DateUtils.formatRelativeTime(item.created_at * 1000L, "yyyy-MM-dd HH:mm:ss"));
        holder.whoText.setText(u.nickname);
    }

    private void showComment(NoticeViewHolder holder, int position, NoticeItem item) {
        // Loads the post's first image at 150 by 150 pixels into the row's photo view.
        ImageLoader.loadResized(this, holder.photoView, 150, 150, ApiEndpoints.resolveImageUrl(item.post.imgs.get(0)));
    }

    private void showFollow(NoticeViewHolder holder, int position, NoticeItem item) {

    }

    /**
     * Uses the same image loading as showComment.
     */
    private void showLike(NoticeViewHolder holder, int position, NoticeItem item) {
        ImageLoader.loadResized(this, holder.photoView, 150, 150, ApiEndpoints.resolveImageUrl(item.post.imgs.get(0)));
    }

    private class NoticeListAdapter extends BaseAdapter {
        public NoticeListAdapter(Context context, ArrayList<NoticeItem> list) {
            super(context, list);
        }

        @Override
        public int getItemViewType(int position) {
            if (haveListData) {
                NoticeItem item = (NoticeItem) getItem(position);
                // Types 1, 2 and 3 keep their own view type, and any other type falls back to 1,
                // the attention layout. For example, type 5 gives 1.
                return item.type==1?1:item.type==2?2:item.type==3?3:1;
            } else {
                // View type 0 marks the single empty-data placeholder row.
                return 0;
            }
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newViewHolder(parent, itemView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((NoticeViewHolder) holder, position);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // View type 1 and unknown types inflate the attention row, type 2 the comment row and
            // type 3 the like row. With no data, the empty-data layout is inflated.
            return haveListData ?
                    viewType == 1 ?
                            LayoutInflater.from(getContext()).inflate(R.layout.item_notice_list_attention, parent, false) :
                            viewType == 2 ?
                                    LayoutInflater.from(getContext()).inflate(R.layout.item_notice_list_comment, parent, false) :
                                    viewType == 3 ?
                                            LayoutInflater.from(getContext()).inflate(R.layout.item_notice_list_like, parent, false) :
                                            LayoutInflater.from(getContext()).inflate(R.layout.item_notice_list_attention, parent, false)
                    :
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        protected NoticeViewHolder newViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new NoticeViewHolder(itemView);
        }

        protected void bindItem(NoticeViewHolder holder, int position) {
            if (haveListData) {
                NoticeItem item = (NoticeItem) getItem(position);
                // Types other than 1 to 3 get no content bound, but they still get a click
                // listener, which does nothing for them.
                if (item != null) {
                    if (item.type == 1) {
                        User u = item.follow_user;
                        showCommon(holder, position, item, u);
                        showFollow(holder, position, item);
                    } else if (item.type == 2) {
                        User u = item.comment_user;
                        showCommon(holder, position, item, u);
                        showComment(holder, position, item);
                    } else if (item.type == 3) {
                        User u = item.like_user;
                        showCommon(holder, position, item, u);
                        showLike(holder, position, item);
                    }
                    // A row bound again at the same position gets back the listener already cached
                    // for that position.
                    holder.itemView.setOnClickListener(addItemListener(position, item));
                }
            } else {
                // 让列表无数据布局的 item 宽高充满 RecyclerView
                holder.itemView.getLayoutParams().height = rv_list.getHeight();
                holder.itemView.getLayoutParams().width = rv_list.getWidth();
            }
        }
    }

    /**
     * Opens the follower's profile for type 1, or the post detail for types 2 and 3.
     */
    private class ItemClickListener implements View.OnClickListener {

        private NoticeItem item;

        public ItemClickListener(NoticeItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (item.type == 1) {
                User u = item.follow_user;
                UserInfoActivity.startFrom(NoticeListActivity.this,u.userid);
            } else if (item.type == 2) {
                DynamicDetailActivity.startFrom(NoticeListActivity.this,item.post.id);
            } else if (item.type == 3) {
                DynamicDetailActivity.startFrom(NoticeListActivity.this,item.post.id);
            }
        }
    }

    /**
     * Returns the listener already stored for a position, creating one with the given item only
     * the first time. A later bind at the same position therefore keeps the first item until
     * clearItemListener runs.
     */
    private ItemClickListener addItemListener(int position, NoticeItem item) {
        if (mNoticeListeners == null) {
            mNoticeListeners = new HashMap<>();
        }

        ItemClickListener mListener = mNoticeListeners.get(position);

        if (mListener == null) {
            mListener = new ItemClickListener(item);
            mNoticeListeners.put(position, mListener);
        }

        return mListener;
    }

    private void clearItemListener() {
        if (mNoticeListeners != null) {
            mNoticeListeners.clear();
        }
    }

    /**
     * The views are looked up by id in whichever row layout was inflated. An id missing from that
     * layout leaves its field null, as findViewById returns null for it.
     */
    private class NoticeViewHolder extends RecyclerView.ViewHolder {
        public ImageView photoView;
        public AvatarView avatarView;
        public TextView timeText;
        public TextView whoText;

        public NoticeViewHolder(View view) {
            super(view);
            whoText = (TextView) view.findViewById(R.id.tv_who);
            timeText = (TextView) view.findViewById(R.id.tv_time);
            avatarView = (AvatarView) view.findViewById(R.id.avatarView);
            photoView = (ImageView) view.findViewById(R.id.iv_photo);
        }
    }
}
