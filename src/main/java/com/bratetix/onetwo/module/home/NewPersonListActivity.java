/*
 * Shows a two-column grid of items fetched page by page from the wwj_list endpoint, filtered by
 * the parentid taken from the launching intent's "tag" extra. Pull-to-refresh reloads page 0, and
 * pull-up loads the page after the items already held. Each request, whether it succeeds or fails,
 * ends by posting this screen's own ListDataChange instance on EventBus. onListDataChange then
 * runs on the main thread, stops the indicators and refreshes the adapter. mLives is shared by the
 * request callbacks, the adapter and the paging math; when it is empty, one null placeholder makes
 * the adapter draw a single full-size empty-data view.
 */
package com.bratetix.onetwo.module.home;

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
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.home.newperson.ListDataChange;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.room.viewer.ZhuaWaWaWebActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.home.WaWaLiveItem;
import com.bratetix.onetwo.pojo.home.ZhuaWaWaListResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.shapeview.xfer.XfermodeImageView;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NewPersonListActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_title;
    private PullLayout pullView;
    private MyRecyclerView rv_livelist;

    private String mTag;
    private String mName;

    /**
     * Base gap in pixels, 5dp converted for this display. The grid padding and the cover size are
     * multiples of it.
     */
    private int itemSpace;

    /**
     * Column count used by the grid layout manager, by the cover width and by the left/right
     * padding choice in bindItem, so all three stay in step.
     */
    private int spanSize = 2;

    /**
     * A null intent gets a fresh one. A supplied intent is retargeted at this class, so its tag
     * and name extras carry over as the list's parentid and title.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, NewPersonListActivity.class);
        } else {
            intent.setClass(context, NewPersonListActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_newperson_list);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // tag is sent as parentid on every request and name becomes the title. Both stay null when
        // the extras are absent.
        mTag = intent.getStringExtra("tag");
        mName = intent.getStringExtra("name");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the subscriber is already in place when the base
        // class runs its creation steps and a list result can be posted.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultLocation = getResources().getString(R.string.Location_failure_default);
        itemSpace = DisplayUtils.dpToPx(5.0F, this);
        // Example: a 1080 px wide screen with itemSpace at 15 px gives 1080 / 2 - 45 = 495 px for
        // the cover width. showItemUserInfo makes the height 0.88 of that, 435 px after
        // truncation.
        mCoverSize = DisplayUtils.getDisplayMetrics(this).widthPixels / spanSize - itemSpace * 3;
        initLiveList();
        // The progress shown here is dismissed in onListDataChange, which both request outcomes
        // reach.
        showProgress();
        getLiveList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_title.setText(mName);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                // Page 0 in refresh mode makes a successful response replace the whole list and
                // drop the cached click listeners.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getLiveList();
            }

            @Override
            public void onLoadMore(PullLayout pullLayout) {
                // Computes the next zero-based page from the items held: 28 items / 14 per page
                // gives page 2. Load-more mode keeps the current items and appends the new ones.
                pageNo = (mLives.size()) / pageNum;
                currentMode = MODE_LOADMORE;
                getLiveList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;

        }
    }

    private ArrayList<WaWaLiveItem> mLives;
    private LiveAdapter mLiveAdapter;

    private void initLiveList() {
        mLives = new ArrayList<>();
        mLiveAdapter = new LiveAdapter(this, mLives);
        rv_livelist.setLayoutManager(new GridLayoutManager(this, spanSize));
        rv_livelist.setAdapter(mLiveAdapter);
    }

    private int pageNum = 14;//每页包含的数量
    private int pageNo = 0;
    private String balanceName;
    private String defaultLocation;

    /**
     * Set by the pull listener just before each request and read in onSuccess to choose between
     * replacing and appending.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    private int currentMode = MODE_REFRESH;

    private void getLiveList() {

        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("parentid", mTag);
        params.put("page", String.valueOf(pageNo));
        params.put("num", String.valueOf(pageNum));
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL+"w11/wwj_list?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {

                // Pull-up is allowed only when the list holds a nonzero multiple of pageNum, which
                // means the last page came back full. For example, 28 items enable it, while 30 or
                // 0 disable it. On failure the list itself is left as it was.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posting this field's instance, not a new one, lets onListDataChange tell this
                // screen's posts apart from any others.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String st) {
                try {
                    Gson gson = new Gson();
                    ZhuaWaWaListResponse response = gson.fromJson(st, ZhuaWaWaListResponse.class);
                    // Only code "200" changes the list. Any other code, or an exception from
                    // parsing or a null field, leaves mLives untouched and falls through to the
                    // footer update and the post below.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<WaWaLiveItem> newlives = response.data;
                        if (currentMode != MODE_LOADMORE) {
                            mLives.clear();
                            // Listeners hold their item, so they are dropped together with the
                            // items they refer to.
                            clearItemListener();
                        }
                        if (newlives != null && newlives.size() != 0) {
                            mLives.addAll(newlives);
                        }

                    }
                } catch (Exception e) {

                }
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    private ListDataChange listDataChange = new ListDataChange();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange listDataChange) {
        // Compared by identity: ListDataChange events posted by other screens are ignored here.
        if (listDataChange != this.listDataChange) {
            return;
        }
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Removes the empty-data placeholder left by an earlier call before the list is measured,
        // so the placeholder is never counted as an item.
        mLives.remove(null);
        if (mLives == null || mLives.size() == 0) {
            haveListData = false;
            // One null row gives the adapter a single position on which to draw the empty-data
            // view.
            mLives.add(null);
        } else {
            haveListData = true;
        }
        mLiveAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached listeners and the items they hold once the screen goes away.
        clearItemListener();
        super.onDestroy();
    }

    private int mCoverSize;

    private class LiveAdapter extends BaseAdapter {

        public LiveAdapter(Context mContext, ArrayList<WaWaLiveItem> lists) {
            super(mContext, lists);
        }

        @Override
        public int getItemViewType(int position) {
            if (haveListData) {
                return 0;
            }
            return 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The layout is chosen from haveListData rather than viewType; both follow the same
            // flag, so they always agree.
            if (haveListData) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_home_zhuawawa, parent, false);
            }
            return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createItemHolder(parent, itemView, viewType);
        }

        protected ItemViewHolder createItemHolder(ViewGroup parent, View itemView, int viewType) {
            return new ItemViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            bindItem(itemHolder, position);
        }

        protected void bindItem(final ItemViewHolder holder, int position) {
            if (haveListData) {
                // The outer edge gets double padding. With itemSpace at 15, the left column gets
                // 30,15,15,15 and the right column gets 15,15,30,15, so the outer margins match
                // the 30 px gap between columns.
                if (position % spanSize == 0) {
                    holder.itemView.setPadding(itemSpace * 2, itemSpace, itemSpace, itemSpace);
                } else if (position % spanSize == 1) {
                    holder.itemView.setPadding(itemSpace, itemSpace, itemSpace * 2, itemSpace);
                }
                WaWaLiveItem item = (WaWaLiveItem) getItem(position);
                // Null entries are skipped without binding any text, image or listener.
                if (item != null) {
                    showItemUserInfo(holder, item);
                    showItemStatus(position, holder, item);

                }
            } else {
                // The empty-data row is stretched to the grid's current size so that it fills the
                // visible area.
                holder.itemView.getLayoutParams().height = rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width = rv_livelist.getWidth();
            }
        }

    }

    /**
     * Holds one click listener per item id, created lazily and reused when a row is bound again.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;

    private void showItemStatus(int position, ItemViewHolder holder, WaWaLiveItem item) {
        holder.coverView.setOnClickListener(addItemListener(item.id, item));
    }

    private void showItemUserInfo(ItemViewHolder holder, WaWaLiveItem item) {
        holder.nameView.setText(item.name);
        holder.priceView.setText(item.sub_name);
        holder.coverView.getLayoutParams().width = mCoverSize;
        holder.coverView.getLayoutParams().height = (int) (mCoverSize * 0.88F);
        ImageLoader.loadSource(this, holder.coverView, ApiEndpoints.resolveImageUrl(item.img));
    }

    /**
     * Returns the cached listener for channelid, and creates and stores one for item on first use.
     * An existing entry keeps the item it was created with until clearItemListener runs.
     */
    private ItemClickListener addItemListener(String channelid, WaWaLiveItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener itemListener = mUserInfoListeners.get(channelid);
        if (itemListener == null) {
            itemListener = new ItemClickListener(item);
            mUserInfoListeners.put(channelid, itemListener);
        }

        return itemListener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }


    private class ItemClickListener implements View.OnClickListener {
        private WaWaLiveItem item;

        public ItemClickListener(WaWaLiveItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            int vId = v.getId();
            switch (vId) {
                case R.id.iv_cover:
                    // A device_id of "0" opens another instance of this screen, listing the items
                    // whose parentid is this item's id and titled with its name.
                    if ("0".equals(item.device_id)) {
                        Intent intent = new Intent();
                        intent.putExtra("tag", item.id);
                        intent.putExtra("name", item.name);
                        NewPersonListActivity.startFrom(NewPersonListActivity.this, intent);

                    } else {
                        // Guests are sent to login instead, because the web page needs the user's
                        // token.
                        if (App.getApp().getUserInfo() == null) {
                            LoginActivity.startFrom(NewPersonListActivity.this, null);
                        } else {
                            HttpClient.ActionParam params = new HttpClient.ActionParam();
                            params.put("testwx", "1");
                            params.put("from", "android");
                            params.put("token", App.getApp().getUserInfo().token);
                            Intent intent = new Intent();
                            // The parameters are joined with "&", so they extend a query string
                            // that item.url is expected to carry already.
                            intent.putExtra("url", item.url + "&" + params.toQueryString());
                            ZhuaWaWaWebActivity.startFrom(NewPersonListActivity.this, intent);
                        }
                    }

                    break;
            }
        }
    }

    private boolean haveListData = true;

    /**
     * bindItem reads these fields only when haveListData is true, so an empty-data row is only
     * sized and never filled.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public XfermodeImageView coverView;
        public TextView nameView;
        public TextView priceView;
        public ImageView statusView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            coverView = (XfermodeImageView) itemView.findViewById(R.id.iv_cover);
            statusView = (ImageView) itemView.findViewById(R.id.iv_status);

        }

    }
}
