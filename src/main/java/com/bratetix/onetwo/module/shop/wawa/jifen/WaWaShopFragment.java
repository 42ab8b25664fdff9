/*
 * Shows a two-column grid of shop goods under an ad banner, with pull-to-refresh available while
 * the app bar is fully expanded. afterOnCreate builds the grid and starts the goods and banner
 * requests, and a pull repeats both. Each HTTP callback, on success, parse error or network
 * failure, may update shared state (mLives or mAdvs) and then posts a ListDataChange or
 * AdvDataChange event. The main-thread subscribers read that state to stop the progress and
 * refresh indicators and to rebuild the grid or banner. The fragment registers with EventBus in
 * onCreate and unregisters in onDestroy. Tapping a good opens its detail screen through listeners
 * cached per id, and tapping a banner opens a web page.
 */
package com.bratetix.onetwo.module.shop.wawa.jifen;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.bratetix.onetwo.module.shop.wawa.detail.WaWaDetailActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.home.AdvItem;
import com.bratetix.onetwo.pojo.home.AdvResponse;
import com.bratetix.onetwo.pojo.shop.wawa.WaWaItem;
import com.bratetix.onetwo.pojo.shop.wawa.WaWaShopListResponse;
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

public class WaWaShopFragment extends BaseFragment {


    private MyRecyclerView rv_livelist;

    private LiveAdapter mLiveAdapter;
    /**
     * Column count of the grid; it also divides the screen width for the cover size and picks the
     * left or right padding in bindItem.
     */
    private int spanSize = 2;

    private ArrayList<WaWaItem> mLives;
    private PullLayout pullView;
    private AppBarLayout appbar;
    /**
     * One event instance is reused for every post because it carries no data; the subscriber reads
     * mLives directly.
     */
    private ListDataChange listDataChange = new ListDataChange();
    private ConvenientBanner cb_adv;

    private ArrayList<AdvItem> mAdvs;
    private BannerAdapter mAdvAdapter;
    private RelativeLayout advRL;
    private AdvDataChange advDataChange = new AdvDataChange();

    /**
     * Suffix appended to each item's price text in showItemUserInfo.
     */
    private String pricetail;
    private String defaultLocation;

    private String balanceName;
    /**
     * False while mLives holds only the null placeholder; the adapter reads it to choose the empty
     * layout and to stretch that row over the list.
     */
    private boolean haveListData = true;

    /**
     * Click listeners keyed by goods id, created lazily and emptied when a new list arrives or the
     * fragment is destroyed.
     */
    private HashMap<String, ItemClickListener> mGoodsListeners;
    private int itemSpace;
    private int mCoverSize;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_wawashop);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered so the two @Subscribe methods receive the events posted by the request
        // callbacks; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pricetail = getResources().getString(R.string.WaWaShop_txt_3);
        defaultLocation = getResources().getString(R.string.Location_failure_default);
        balanceName = App.getApp().getAppConfig().balance_name;
        itemSpace = DisplayUtils.dpToPx(5f, getContext());

        // Square cover edge: for a 1080 px wide screen with itemSpace 15 px, 1080 / 2 - 15 * 3 =
        // 540 - 45 = 495 px.
        mCoverSize = DisplayUtils.getDisplayMetrics(getActivity()).widthPixels / spanSize - itemSpace * 3;

        pullView.setPullableView(rv_livelist);
        pullView.setDelayDist(150.0f);
        // Only the header pull is used, so load-more from the bottom is turned off.
        pullView.setCanPullFoot(false);
        initLiveList();
        // The requests start only after initLiveList, because their callbacks and the subscriber
        // use mLives and mLiveAdapter.
        initData();
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
    }


    private void initData() {
        // The progress indicator is dismissed only in onListDataChange, so it stays up until the
        // goods request ends, whatever the banner request does.
        showProgress();
        getAdvList();
        getLiveList();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached listeners, which hold references to the items.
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
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Pulling to refresh is allowed only when the app bar is fully expanded, so a pull
                // does not fight the collapsing header.
                pullView.setCanPullHead(verticalOffset == 0);
            }
        });
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullToRefreshLayout) {
                // A refresh reruns both requests; the refresh indicator is finished only when the
                // goods list event arrives.
                getAdvList();
                getLiveList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    //=================直播列表=======================//
    private void initLiveList() {
        mLives = new ArrayList<>();
        mLiveAdapter = new LiveAdapter(getActivity(), mLives);
        rv_livelist.setLayoutManager(new GridLayoutManager(getActivity(), spanSize));
        rv_livelist.setAdapter(mLiveAdapter);
    }

    private void getLiveList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("category", "ww");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/goods_list?", param, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    WaWaShopListResponse shopListResponse = gson.fromJson(result, WaWaShopListResponse.class);
                    // Any code other than "200" leaves mLives and the listener cache as they were;
                    // a parse error or a null response throws here and is swallowed.
                    if (shopListResponse.getApi_code().equals("200")) {
                        ArrayList<WaWaItem> list = shopListResponse.data;
                        mLives.clear();
                        // Cached listeners hold the old item objects, so they are cleared together
                        // with the list to keep taps pointing at fresh data.
                        clearItemListener();
                        if (list != null && list.size() != 0) {
                            mLives.addAll(list);
                        }
                    }
                } catch (Exception e) {
                }
                // Posted outside the try so that the subscriber runs, and the indicators stop,
                // even when parsing fails.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onFailure(Throwable exception) {
                // On network failure mLives is left unchanged and the subscriber redraws the
                // current contents.
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange change) {
        // Drops an earlier empty-view placeholder before the list is checked.
        mLives.remove(null);
        // Both indicators are finished for every outcome, whether it comes from a first load or a
        // pull.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Example: an empty response leaves mLives empty, so haveListData becomes false and the
        // list becomes [null], which is one row drawn with the empty layout.
        if (mLives != null && mLives.size() != 0) {
            haveListData = true;
        } else {
            haveListData = false;
            // 无数据时放入占位项，用于显示空视图
            mLives.add(null);
        }
        // Every row is rebound, because a change of haveListData switches the view type of every
        // position at once.
        mLiveAdapter.notifyDataSetChanged();
    }

    //===============================================广告横幅===============================================================
    private void getAdvList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("type", "gzh_market");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/adbanner?", param, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    AdvResponse shopListResponse = gson.fromJson(result, AdvResponse.class);
                    if (shopListResponse.getApi_code().equals("200")) {
                        // mAdvs takes the response's list itself, so a null or empty data field
                        // makes the subscriber hide the banner.
                        mAdvs = shopListResponse.data;
                    }
                } catch (Exception e) {
                }
                // If the request fails or the code is not "200", mAdvs keeps its previous value;
                // an existing banner then stays as it is.
                EventBus.getDefault().post(advDataChange);
            }

            @Override
            public void onFailure(Throwable exception) {
                EventBus.getDefault().post(advDataChange);
            }
        });


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvDataChange(AdvDataChange change) {
        if (mAdvs != null && mAdvs.size() != 0) {
            // The banner is built on the first non-empty result after it was created or hidden.
            // When mAdvAdapter already exists, later results leave the banner as it is.
            if (mAdvAdapter == null) {
                advRL.setVisibility(View.VISIBLE);
                // The banner is 3.75 times wider than tall: for a 1080 px screen the height is
                // 1080 / 3.75 = 288 px.
                advRL.getLayoutParams().height = (int) (DisplayUtils.getDisplayMetrics(getActivity()).widthPixels / 3.75);
                mAdvAdapter = new BannerAdapter(getActivity(), mAdvs);
                cb_adv.setAdapter(mAdvAdapter);
                // With a single ad, the indicator is hidden and neither looping nor automatic
                // turning is set up.
                if (mAdvs.size() == 1) {
                    cb_adv.setIndicatorVisible(false);
                } else {
                    cb_adv.setIndicatorOrientation(ConvenientBanner.PageIndicatorOrientation.HORIZONTAL);
                    cb_adv.setIndicatorAlign(ConvenientBanner.PageIndicatorAlign.BOTTOM, ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
                    cb_adv.setIndicatorVisible(true);// 启用页卡指示器
                    cb_adv.setIndicatorDrawables(new int[]{R.drawable.shape_indicator_no, R.drawable.shape_indicator_on}, mAdvs.size());// 设置指示器
                    cb_adv.setCanLoop(true);// 设置开启轮播
                    // Pages turn automatically every 5000 ms.
                    cb_adv.startTurning(5000L);
                }
            }
        } else {
            advRL.setVisibility(View.GONE);
            // Clearing the adapter lets the next non-empty result build the banner again.
            mAdvAdapter = null;
        }
    }

    //=====================================================直播列表适配器=======================================================
    private class LiveAdapter extends BaseAdapter {

        public LiveAdapter(Context context, ArrayList<WaWaItem> arrayList) {
            super(context, arrayList);
        }

        @Override
        public int getItemViewType(int position) {
            // Every position gets the same type, 0 for goods and 1 for the placeholder, because
            // the list never mixes the two.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The layout choice follows haveListData at creation time, matching the view type
            // returned above.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_wawa_shop, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newItemHolder(parent, itemView, viewType);
        }

        protected ItemViewHolder newItemHolder(ViewGroup parent, View itemView, int viewType) {
            return new ItemViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        protected void bindItem(ItemViewHolder holder, int position) {
            if (haveListData) {
                // Example with two columns: position 4 is in the left column and gets a double
                // left margin, and position 5 is in the right column and gets a double right
                // margin, so the outer edges are wider than the gap between the columns.
                if (position % spanSize == 0) {
                    holder.itemView.setPadding(itemSpace * 2, itemSpace, itemSpace, itemSpace);
                } else if (position % spanSize == 1) {
                    holder.itemView.setPadding(itemSpace, itemSpace, itemSpace * 2, itemSpace);
                }
                final WaWaItem item = (WaWaItem) getItem(position);
                // Items are cast from the adapter's list; a null entry gets padding but no
                // content.
                if (item != null) {
                    showItemUserInfo(holder, item);
                }
            } else {
                // The single placeholder row takes the full size of the list, so the empty view
                // fills it.
                holder.itemView.getLayoutParams().height = rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width = rv_livelist.getWidth();
            }
        }
    }

    private void showItemUserInfo(ItemViewHolder holder, WaWaItem item) {
        holder.titleView.setText(item.title);
        // The price is shown as the item's price value followed by the string resource suffix.
        holder.priceView.setText(item.price + pricetail);
        holder.coverView.getLayoutParams().width = mCoverSize;
        holder.coverView.getLayoutParams().height = mCoverSize;
        ImageLoader.loadSource(getContext(), holder.coverView, ApiEndpoints.resolveImageUrl(item.cover));
        // A listener is reused across rebinds of the same id instead of a new one being created on
        // every scroll.
        ItemClickListener listener = addItemListener(item.id, item);
        holder.itemView.setOnClickListener(listener);
    }

    /**
     * Looks up the listener by id and creates it on a miss. Two items with the same id share the
     * first one, which opens the detail page for that same id.
     */
    private ItemClickListener addItemListener(String id, WaWaItem item) {
        if (mGoodsListeners == null) {
            mGoodsListeners = new HashMap<String, ItemClickListener>();
        }
        ItemClickListener listener = mGoodsListeners.get(id);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mGoodsListeners.put(id, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mGoodsListeners == null) {
            return;
        }
        mGoodsListeners.clear();
    }

    /**
     * True only when the URL's host matches the host of API_BASE_URL, ignoring case, and the
     * scheme is http or https. A relative URL has no host and gives false.
     */
    private boolean isApiHost(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String apiHost = Uri.parse(ApiEndpoints.API_BASE_URL).getHost();
        return host != null && apiHost != null && host.equalsIgnoreCase(apiHost)
                && ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme));
    }

    //===========================================直播列表视图holder=======================================
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView priceView;
        public XfermodeImageView coverView;


        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_name);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            coverView = (XfermodeImageView) itemView.findViewById(R.id.iv_cover);
        }
    }

    //===========================================广告横幅===========================================
    private class BannerAdapter extends BaseBannerAdapter {

        public BannerAdapter(Context context, ArrayList<AdvItem> arrayList) {
            super(context, arrayList);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_banner_adv, parent, false);
        }

        @Override
        public BannerViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newBannerHolder(parent, itemView, viewType);
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, int position) {
            bindBannerItem((AdvViewHolder) holder, position);
        }

        public AdvViewHolder newBannerHolder(ViewGroup parent, View itemView, int viewType) {
            return new AdvViewHolder(itemView);
        }

        public void bindBannerItem(AdvViewHolder holder, int position) {
            final AdvItem advItem = (AdvItem) getItem(position);
            // The banner image path is resolved through ApiEndpoints the same way the goods covers
            // are.
            ImageLoader.loadSource(getContext(), holder.advImage, ApiEndpoints.resolveImageUrl(advItem.banner));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 跳转网页：
                    if (!TextUtils.isEmpty(advItem.url)) {
                        Intent intent = new Intent();
                        // The session token is appended only for a logged-in user and an API-host
                        // link; for example "…/page?a=1" becomes "…/page?a=1&token=…", while
                        // "…/page" becomes "…/page?token=…".
                        if (App.getApp().getUserInfo() != null && isApiHost(advItem.url)) {
                            intent.putExtra("url", advItem.url + (advItem.url.contains("?") ? "&" : "?")
                                    + "token=" + App.getApp().getUserInfo().token);
                        } else {
                            intent.putExtra("url", advItem.url);
                        }
                        intent.putExtra("title", advItem.title);
                        intent.putExtra("sharepic", ApiEndpoints.resolveImageUrl(advItem.banner));
                        // The share URL is the raw link without the token, even when the loaded
                        // URL carries one.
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

    /**
     * Opens the detail screen for the item it was created with; addItemListener keeps one per id.
     */
    private class ItemClickListener implements View.OnClickListener {
        private WaWaItem item;

        public ItemClickListener(WaWaItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            // Only the item's id is passed, and the detail screen works from that id alone.
            WaWaDetailActivity.startFrom(getContext(), item.id);
        }
    }

}
