/*
 * A home tab that shows an ad banner above a two-column grid of items loaded from the server, with
 * pull-to-refresh and pull-to-load-more. The HTTP callbacks only update mAdvs or mLives and then
 * post an empty marker event on EventBus. The main-thread subscribers stop the pull indicators,
 * hide progress and rebuild the views. A refresh resets the page to 0 and replaces the list, while
 * load-more works out the next page from the current size and appends to it. An empty list is
 * shown as one null placeholder row using an empty-data layout.
 */
package com.bratetix.onetwo.module.home.zhuawawa;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseBannerAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.home.NewPersonListActivity;
import com.bratetix.onetwo.module.home.hot.HotScrollEvent;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.room.viewer.ZhuaWaWaWebActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.HttpClient.ActionParam;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.home.AdvItem;
import com.bratetix.onetwo.pojo.home.AdvResponse;
import com.bratetix.onetwo.pojo.home.WaWaLiveItem;
import com.bratetix.onetwo.pojo.home.ZhuaWaWaListResponse;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.shapeview.xfer.XfermodeImageView;
import lib.util.DisplayUtils;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.banner.adapter.BannerViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class ZhuaWaWaFragment extends BaseFragment {
    private RelativeLayout advRL;
    private ConvenientBanner cb_adv;
    private MyRecyclerView rv_livelist;
    private PullLayout pullView;
    private AppBarLayout appbar;

    /**
     * Loaded in afterOnCreate along with balanceName, but nothing else in this class reads either
     * one.
     */
    private String defaultLocation;
    private String balanceName;

    private ArrayList<AdvItem> mAdvs;
    private AdvBannerAdapter mAdvAdapter;

    private ArrayList<WaWaLiveItem> mLives;
    private LiveAdapter mLiveAdapter;

    /**
     * Grid column count, used both by the layout manager and by the column padding math in
     * bindLiveItem.
     */
    private int spanSize = 2;
    private int mCoverSize;
    private int itemSpace;

    /**
     * Decides whether a successful list response replaces mLives (refresh) or appends to it
     * (load-more).
     */
    private int currentMode = MODE_REFRESH;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    /**
     * pageNum is the number of items asked for per request, and pageNo is the zero-based page sent
     * with the next request.
     */
    private int pageNo = 0;
    private int pageNum = 100;

    /**
     * One event instance is reused for every post. haveListData is false while mLives holds only
     * the null placeholder row, and it switches the adapter to the empty layout.
     */
    private ListDataChange listDataChange = new ListDataChange();
    private boolean haveListData = true;

    private AdvDataChange advDataChange = new AdvDataChange();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_zhuawawa);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with unregister in onDestroy. Events posted outside that window do not reach this
        // fragment's subscribers.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultLocation = getResources().getString(R.string.Location_failure_default);
        balanceName = App.getApp().getAppConfig().balance_name;
        itemSpace = DisplayUtils.dpToPx(5, getContext());
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getActivity());
        int totalWidth = dm.widthPixels;
        // Each column gets itemSpace*3 of horizontal padding (2s outer plus s inner), so the cover
        // fills the rest of its cell. For example, on a 1080px screen where 5dp is 15px, the cover
        // is 540 - 45 = 495px.
        mCoverSize = totalWidth / spanSize - itemSpace * 3;
        pullView.setPullableView(rv_livelist);
        pullView.setDelayDist(150);
        initLiveList();
        initData();
    }


    private void initData() {
        showProgress();
        getAdvList();
        getLiveList();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        advRL = (RelativeLayout) findViewById(R.id.advRL);
        cb_adv = (ConvenientBanner) findViewById(R.id.cb_adv);
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
        pullView = (PullLayout) findViewById(R.id.pullView);
        appbar = (AppBarLayout) findViewById(R.id.appbar);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // Head pull is only allowed when the app bar is fully expanded (offset 0), so
                // pulling down first expands the header instead of starting a refresh.
                pullView.setCanPullHead(i == 0);
            }
        });
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout layout) {
                // A refresh also reloads the banner, but onAdvDataChange only builds a banner when
                // none exists yet.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getAdvList();
                getLiveList();
            }

            @Override
            public void onLoadMore(PullLayout layout) {
                // Load-more is only enabled when the size is a nonzero multiple of pageNum, so
                // this division is exact. For example, 200 items requests page 2.
                pageNo = mLives.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getLiveList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    private void initLiveList() {
        mLives = new ArrayList<>();
        mLiveAdapter = new LiveAdapter(getActivity(), mLives);
        rv_livelist.setLayoutManager(new GridLayoutManager(getActivity(), spanSize));
        rv_livelist.setAdapter(mLiveAdapter);
    }

    private void getLiveList() {
        ActionParam params = new ActionParam();
        params.put("parentid", "0");
        params.put("page", String.valueOf(pageNo));
        params.put("num", String.valueOf(pageNum));
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/wwj_list?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // Footer pull stays enabled only if the last page came back full. For example, 100
                // or 200 items allow load-more, while 0, 150 or the single placeholder row do not.
                // The event is still posted on failure so the indicators stop.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    ZhuaWaWaListResponse response = new Gson().fromJson(result, ZhuaWaWaListResponse.class);
                    // The list changes only on api code "200". Any other code leaves mLives
                    // untouched, even during a refresh. Parse errors or a null code throw, are
                    // swallowed by the catch, and fall through to the same footer check and event
                    // post.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<WaWaLiveItem> datas = response.data;
                        // Clearing the listener cache along with the list makes the next bind
                        // create listeners that capture the new item objects.
                        if (currentMode != MODE_LOADMORE) { // 清空数据
                            mLives.clear();
                            clearItemListener();
                        }
                        if (datas != null && datas.size() != 0) {
                            mLives.addAll(datas);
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

    /**
     * Both finish calls run whatever triggered the load, because this one event type serves
     * refresh, load-more and the first load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange d) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();

        // Drops an old placeholder before recounting. Without this, a failed refresh would leave
        // the null row counted as real data and flip haveListData to true.
        if (!haveListData && mLives.size() == 1 && mLives.get(0) == null) {
            mLives.clear();
        }
        if (mLives == null || mLives.size() == 0) {
            haveListData = false;
            // A single null row gives the adapter one position to show the empty layout in.
            mLives.add(null);
        } else {
            haveListData = true;
        }
        // A full notify is needed because the view type of every row flips when haveListData
        // changes.
        mLiveAdapter.notifyDataSetChanged();
    }

    /**
     * On failure or a non-200 code, mAdvs keeps its previous value. The event is posted either
     * way, so onAdvDataChange re-checks whatever mAdvs holds.
     */
    private void getAdvList() {
        ActionParam params = new ActionParam();
        params.put("type", "gzh_home");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/adbanner?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                EventBus.getDefault().post(advDataChange);
            }

            @Override
            public void onSuccess(String result) {

                try {
                    AdvResponse response = new Gson().fromJson(result, AdvResponse.class);
                    if (response.getApi_code().equals("200")) {
                        mAdvs = response.data;
                    }
                } catch (Exception e) {
                }

                EventBus.getDefault().post(advDataChange);
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvDataChange(AdvDataChange d) {
        // The banner is built on a nonempty result when none is built yet. An empty result hides
        // the area and drops the built banner.
        if (mAdvs != null && mAdvs.size() != 0) {
            if (mAdvAdapter == null) {
                advRL.setVisibility(View.VISIBLE);
                DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getActivity());
                int totalWidth = dm.widthPixels;
                // The banner area is kept at a 3.75:1 aspect ratio. For example, a 1080px width
                // gives a height of 288px.
                advRL.getLayoutParams().height = (int) (totalWidth / 3.75);

                mAdvAdapter = new AdvBannerAdapter(getActivity(), mAdvs);
                cb_adv.setAdapter(mAdvAdapter);

                // With a single ad there is no indicator, no looping and no automatic paging.
                if (mAdvs.size() == 1) {
                    cb_adv.setIndicatorVisible(false);
                } else {
                    cb_adv.setIndicatorOrientation(ConvenientBanner.PageIndicatorOrientation.HORIZONTAL);
                    cb_adv.setIndicatorAlign(ConvenientBanner.PageIndicatorAlign.BOTTOM, ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
                    cb_adv.setIndicatorVisible(true);
                    cb_adv.setIndicatorDrawables(new int[]{R.drawable.shape_indicator_no, R.drawable.shape_indicator_on}, mAdvs.size());
                    cb_adv.setCanLoop(true);
                    cb_adv.startTurning(5000);
                }

            }
        } else {
            advRL.setVisibility(View.GONE);
            mAdvAdapter = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallToScrollTop(HotScrollEvent e) {
        // Jumps the grid straight to the first row whenever a HotScrollEvent is posted.
        rv_livelist.scrollToPositionWithOffset(0, 0);
    }


    /**
     * Only the cover image is clickable, and it uses the listener cached for the item's id.
     */
    private void showItemStatus(int position, LiveViewHolder holder, WaWaLiveItem item) {
        holder.coverImage.setOnClickListener(addItemListener(item.id, item));
    }

    private void showItemUserInfo(LiveViewHolder holder, WaWaLiveItem item) {
        holder.nameText.setText(item.name);
        holder.priceText.setText(item.sub_name);
        holder.coverImage.getLayoutParams().width = mCoverSize;
        // The cover height is 0.88 of its width, truncated. For example, 495px wide gives 435px
        // tall.
        holder.coverImage.getLayoutParams().height = (int) (mCoverSize * 0.88f);
        ImageLoader.loadSource(getContext(), holder.coverImage, ApiEndpoints.resolveImageUrl(item.img));
    }

    /**
     * Item id to click listener. Listeners are reused across rebinds while scrolling and are
     * cleared on refresh and in onDestroy. Items with the same id share the first listener, which
     * keeps the first item it captured.
     */
    private HashMap<String, ItemClickListener> mWaWaListeners;

    private ItemClickListener addItemListener(String id, WaWaLiveItem item) {
        if (mWaWaListeners == null) {
            mWaWaListeners = new HashMap<>();
        }
        ItemClickListener listener = mWaWaListeners.get(id);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mWaWaListeners.put(id, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mWaWaListeners != null) {
            mWaWaListeners.clear();
        }
    }

    /**
     * Returns true only when the URL's host matches the API base URL's host, ignoring case. An
     * empty URL, or one that parses with no host, returns false. This decides whether the user
     * token is attached.
     */
    private static boolean isApiHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String apiHost = Uri.parse(ApiEndpoints.API_BASE_URL).getHost();
        return host != null && host.equalsIgnoreCase(apiHost);
    }

    private class ItemClickListener implements View.OnClickListener {
        private WaWaLiveItem item;

        public ItemClickListener(WaWaLiveItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_cover:
                    // A device_id of "0" opens a list screen keyed by the item id. Any other value
                    // needs a logged-in user before the web page opens.
                    if ("0".equals(item.device_id)) {
                        Intent intent = new Intent();
                        intent.putExtra("tag", item.id);
                        intent.putExtra("name", item.name);
                        NewPersonListActivity.startFrom(getActivity(), intent);
                    } else {
                        if (App.getApp().getUserInfo() == null) {
                            LoginActivity.startFrom(getActivity(), null);
                        } else {
                            ActionParam params = new ActionParam();
                            params.put("from", "android");
                            params.put("testwx", "1");
                            // The token is added only for URLs on the API host, so it is not sent
                            // to other hosts.
                            if (isApiHost(item.url)) {
                                params.put("token", App.getApp().getUserInfo().token);
                            }
                            Intent intent = new Intent();
                            // The parameters are always joined with '&', so item.url is expected
                            // to already contain a query string.
                            intent.putExtra("url", item.url + "&" + params.toQueryString());
                            ZhuaWaWaWebActivity.startFrom(getActivity(), intent);
                        }
                    }
                    break;
            }
        }
    }

    private class LiveAdapter extends BaseAdapter {

        public LiveAdapter(Context context, ArrayList<WaWaLiveItem> list) {
            super(context, list);
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one view type, and it switches to 1 (empty layout) while only the
            // placeholder row is present.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Chooses the layout from haveListData rather than viewType. This matches because
            // getItemViewType returns a value based on the same flag.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_home_zhuawawa, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return newHolder(parent, view, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindLiveItem((LiveViewHolder) holder, position);
        }

        protected LiveViewHolder newHolder(ViewGroup parent, View view, int viewType) {
            return new LiveViewHolder(view);
        }

        protected void bindLiveItem(LiveViewHolder holder, int position) {
            if (haveListData) {
                // Left-column cells get 2s of left padding and s of right padding, and
                // right-column cells get the mirror image. This gives 2s outer margins and a 2s
                // gap between columns (s + s).
                if (position % spanSize == 0) {
                    holder.itemView.setPadding(itemSpace * 2, itemSpace, itemSpace, itemSpace);
                } else if (position % spanSize == 1) {
                    holder.itemView.setPadding(itemSpace, itemSpace, itemSpace * 2, itemSpace);
                }
                WaWaLiveItem item = (WaWaLiveItem) getItem(position);
                if (item != null) {
                    showItemUserInfo(holder, item);
                    showItemStatus(position, holder, item);
                }
            } else {
                // Stretches the placeholder row to fill the whole list so the empty-data layout
                // covers the visible area.
                holder.itemView.getLayoutParams().height = rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width = rv_livelist.getWidth();

            }

        }
    }


    /**
     * Used for both the item layout and the empty-data layout. bindLiveItem only touches these
     * views when haveListData is true.
     */
    private class LiveViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public TextView priceText;
        public XfermodeImageView coverImage;
        public ImageView statusImage;

        public LiveViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            priceText = (TextView) itemView.findViewById(R.id.tv_price);
            coverImage = (XfermodeImageView) itemView.findViewById(R.id.iv_cover);
            statusImage = (ImageView) itemView.findViewById(R.id.iv_status);
        }
    }

    private class AdvBannerAdapter extends BaseBannerAdapter {
        public AdvBannerAdapter(Context context, ArrayList<AdvItem> list) {
            super(context, list);
        }

        @Override
        public View createItemView(ViewGroup container, int position) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_banner_adv, container, false);
        }

        @Override
        public BannerViewHolder createViewHolder(ViewGroup parent, View view, int type) {
            return createHolder(parent, view, type);
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, final int position) {
            bindAdvItem((AdvViewHolder) holder, position);
        }

        public AdvViewHolder createHolder(ViewGroup parent, View view, int type) {
            return new AdvViewHolder(view);
        }

        public void bindAdvItem(AdvViewHolder holder, int position) {
            final AdvItem advItem = (AdvItem) getItem(position);
            ImageLoader.loadSource(getContext(), holder.advImage, ApiEndpoints.resolveImageUrl(advItem.banner));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An ad with an empty URL does nothing when tapped.
                    if (!TextUtils.isEmpty(advItem.url)) {
                        Intent intent = new Intent();
                        if (App.getApp().getUserInfo() != null && isApiHost(advItem.url)) {
                            // The separator depends on whether the URL already has a query. For
                            // example, ".../a" becomes ".../a?token=..." and ".../a?x=1" becomes
                            // ".../a?x=1&token=...".
                            intent.putExtra("url", advItem.url + (advItem.url.contains("?") ? "&" : "?") + "token=" + App.getApp().getUserInfo().token);
                        } else {
                            intent.putExtra("url", advItem.url);
                        }
                        intent.putExtra("title", advItem.title);
                        intent.putExtra("sharepic", ApiEndpoints.resolveImageUrl(advItem.banner));
                        // The share URL is the raw ad URL, so the token appended above is not part
                        // of what gets shared.
                        intent.putExtra("shareurl", advItem.url);
                        WebActivity.startFrom(getContext(), intent);
                    }

                }
            });

        }
    }

    private class AdvViewHolder extends BannerViewHolder {
        public ImageView advImage;

        public AdvViewHolder(View itemView) {
            super(itemView);
            advImage = (ImageView) itemView.findViewById(R.id.iv_adv);
        }
    }
}
