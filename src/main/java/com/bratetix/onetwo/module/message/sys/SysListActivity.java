/*
 * Shows the system notice list: a paged request fetches 15 notices per page, fills a shared list
 * and adapter, then posts a SysListListData event whose subscriber ends the pull animations, hides
 * progress and picks between notice rows and a single empty-state row. Pull-to-refresh resets to
 * page 0 and replaces the list, while load-more derives the next page from the list size and
 * appends. Tapping a row opens the notice address in WebActivity, adding the user token when the
 * address is on the API host. Row click listeners are cached by position and dropped on refresh
 * and on destroy.
 */
package com.bratetix.onetwo.module.message.sys;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.message.SysNewItem;
import com.bratetix.onetwo.pojo.message.SysNewsListResponse;
import com.bratetix.onetwo.widget.activity.WebActivity;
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

public class SysListActivity extends BaseActivity {

    private ImageView iv_back;
    private MyRecyclerView rv_list;
    /**
     * Zero-based page index sent as the "page" parameter; it is recomputed before each request.
     */
    private int pageNo = 0;
    /**
     * Page size; a list whose size is a non-zero multiple of it is taken to have more pages.
     */
    private int pageNum = 15;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Tells onSuccess whether to replace the list (refresh) or append to it (load more).
     */
    private int currentMode = MODE_REFRESH;
    /**
     * One event instance is posted after every request, success or failure; it carries no data and
     * only signals that the list changed.
     */
    private SysListListData sysListListData = new SysListListData();

    private PullLayout pullView;

    private SysListAdapter mAdapter;
    /**
     * Backing list shared with the adapter; while there are no notices it holds one null entry as
     * the empty-state placeholder.
     */
    private ArrayList<SysNewItem> mList;
    /**
     * Click listeners cached by adapter position, so rebinding a row reuses its listener.
     */
    private HashMap<Integer, ItemClickListener> mNewsListeners;

    /**
     * Decides every row's view type at once: true shows notice rows, false shows the single
     * empty-data row.
     */
    private boolean haveListData = true;

    /**
     * Reuses the caller's intent when one is given, so its extras reach this activity; otherwise
     * builds a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, SysListActivity.class);
        } else {
            intent.setClass(context, SysListActivity.class);
        }
        context.startActivity(intent);
    }


    /**
     * Holds the title and time views of a notice row; the empty-data layout is also wrapped in
     * this holder.
     */
    private class SysListViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView timeView;

        public SysListViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_txt);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }


    /**
     * Switches the whole list between notice rows and the empty-data layout according to
     * haveListData.
     */
    private class SysListAdapter extends BaseAdapter {

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((SysListViewHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return buildHolder(parent, view, viewType);
        }

        public SysListAdapter(Context context, ArrayList<SysNewItem> list) {
            super(context, list);
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 is a notice row and 1 the empty-data row; all rows share one type at a
            // time.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_syslist, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        protected SysListViewHolder buildHolder(ViewGroup parent, View view, int viewType) {
            return new SysListViewHolder(view);
        }

        protected void bindItem(SysListViewHolder holder, int position) {
            if (haveListData) {
                // A null item is skipped, which covers the placeholder entry.
                SysNewItem data = (SysNewItem) getItem(position);
                if (data != null) {
                    holder.titleView.setText(data.title);
                    // Parses the server's timestamp text into milliseconds, then formats it
                    // relative to the current time.
                    holder.timeView.setText(DateUtils.formatRelativeTime(DateUtils.parseToMillis(data.date, "yyyy-MM-dd HH:mm:ss"), "MM-dd HH时"));
                    // The listener comes from the position cache, so a row keeps the item it was
                    // first bound with until the cache is cleared.
                    holder.itemView.setOnClickListener(addItemListener(position, data));
                }

            } else {
                // The empty-data view fills the whole list area
                holder.itemView.getLayoutParams().height = rv_list.getHeight();
                holder.itemView.getLayoutParams().width = rv_list.getWidth();
            }

        }
    }


    /**
     * Opens a notice's web address in WebActivity, passing the address and title as the "url" and
     * "title" extras.
     */
    private class ItemClickListener implements View.OnClickListener {

        private SysNewItem newsItem;

        public ItemClickListener(SysNewItem item) {
            newsItem = item;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            String url = newsItem.http_address;
            // The token is appended only for addresses on the API host, joined with & when a query
            // already exists, so "/n?id=3" becomes "/n?id=3&token=" plus the token.
            if (isApiHost(url)) {
                url = url + (url.contains("?") ? "&" : "?") + "token=" + App.getApp().getUserInfo().token;
            }
            intent.putExtra("url", url);
            intent.putExtra("title", newsItem.title);
            WebActivity.startFrom(SysListActivity.this,intent);
        }

    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_syslist);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers before super.onCreate so the subscriber is in place before base-class setup,
        // which may start the first request.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The list and adapter must exist before the first request returns, since both callbacks
        // use mList and the adapter.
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
            public void onRefresh(PullLayout layout) {
                //刷新
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getNoticeList();
            }

            @Override
            public void onLoadMore(PullLayout layout) {
                //加载更多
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
        // Drops cached listeners along with the notice items they hold.
        clearItemListener();
        super.onDestroy();
    }

    private void initList() {
        mList = new ArrayList<>();
        mAdapter = new SysListAdapter(this, mList);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        rv_list.setAdapter(mAdapter);
    }

    /**
     * 获取消息列表
     */
    private void getNoticeList() {
        // Requests one page; both callbacks update the footer pull state and post sysListListData,
        // so the UI settles either way.
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("page", String.valueOf(pageNo));
        actionParam.put("num", "15");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/system/notice?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable arg0) {
                // Footer pull stays enabled only when the list holds a non-zero multiple of the
                // page size: 30 items allows loading more, 22 or 0 does not.
                if (mList.size() % pageNum == 0 && mList.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(sysListListData);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    SysNewsListResponse sysNewsListResponse = new Gson().fromJson(s, SysNewsListResponse.class);
                    // Any other api_code leaves the list untouched; parse errors are swallowed
                    // below, and the footer update and event still follow.
                    if (sysNewsListResponse.getApi_code().equals("200")) {
                        ArrayList<SysNewItem> noticeList = sysNewsListResponse.data;
                        // Refresh replaces the list, so the position-keyed listeners go too;
                        // otherwise new rows would open old notices.
                        if (currentMode != MODE_LOADMORE) {
                            mList.clear();
                            clearItemListener();
                        }
                        if (noticeList != null && noticeList.size() != 0) {
                            mList.addAll(noticeList);
                        }
                        mAdapter.notifyDataSetChangedHandler();
                    }
                } catch (Exception e) {
                }

                // Same rule as in onFailure, applied to the updated list.
                if (mList.size() % pageNum == 0 && mList.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(sysListListData);
            }
        });
    }

    /**
     * Runs on the main thread after each request: finishes both pull states, hides progress and
     * rebuilds the empty-state placeholder.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSysListChange(SysListListData listData) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mList != null) {
            // Removes the placeholder null before counting, so it never counts as a notice and is
            // not left behind after an append.
            mList.remove(null);
        }
        if (mList == null || mList.size() == 0) {
            haveListData = false;
            // One null entry gives the adapter a single row in which to show the empty-data
            // layout.
            mList.add(null);
        } else {
            haveListData = true;
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the cached listener for a position, creating and storing it on first use; the map
     * itself is created lazily.
     */
    private ItemClickListener addItemListener(int pos, SysNewItem data) {
        ItemClickListener listener;
        if (mNewsListeners == null) {
            mNewsListeners = new HashMap<>();
        }
        listener = mNewsListeners.get(pos);
        if (listener == null) {
            listener = new ItemClickListener(data);
            mNewsListeners.put(pos, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mNewsListeners != null) {
            mNewsListeners.clear();
        }
    }

    /**
     * Compares the URL's host with the API base URL's host, ignoring case; an address with no host
     * gives false.
     */
    private boolean isApiHost(String url) {
        String host = Uri.parse(url).getHost();
        String apiHost = Uri.parse(ApiEndpoints.API_BASE_URL).getHost();
        return host != null && host.equalsIgnoreCase(apiHost);
    }
}
