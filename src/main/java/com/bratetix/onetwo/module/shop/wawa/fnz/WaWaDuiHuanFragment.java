/*
 * Shows a banner of adverts above a two-column grid of goods in the "fnz" category. Both lists are
 * fetched on creation and on each pull-to-refresh. The HTTP callbacks only update fields and post
 * a shared marker event on EventBus. The main-thread subscribers then stop the progress and
 * refresh indicators and update the views. An empty goods list is shown as one null placeholder
 * row drawn with an empty-data layout. Item click listeners are cached per goods id and cleared
 * whenever the list is reloaded. Banner clicks open a web page, and a user token is appended only
 * for URLs on the API host.
 */
package com.bratetix.onetwo.module.shop.wawa.fnz;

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
import lib.shapeview.xfer.XfermodeImageView;
import lib.util.DisplayUtils;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.banner.adapter.BannerViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WaWaDuiHuanFragment extends BaseFragment {

    /**
     * Latest banner list from the server; replaced only by a successful response, otherwise the
     * previous value stays.
     */
    private ArrayList<AdvItem> mAdvs;
    private AdvBannerAdapter mAdvAdapter;
    /**
     * The list object the banner adapter was built from, compared by reference to spot a new
     * response.
     */
    private ArrayList<AdvItem> mShownAdvs;
    /**
     * The one list the LiveAdapter reads. It is filled in place and never reassigned after
     * initLiveList, and holds a single null when there is nothing to show.
     */
    private ArrayList<WaWaItem> mLives;
    private LiveAdapter mLiveAdapter;
    private int mCoverSize;

    private int spanSize = 2;
    private int itemSpace;
    /**
     * Created lazily by addItemListener; keyed by goods id.
     */
    private HashMap<String, ItemClickListener> mGoodsListeners;

    private PullLayout pullView;
    private AppBarLayout appbar;
    private RelativeLayout advRL;
    private ConvenientBanner cb_adv;
    private MyRecyclerView rv_livelist;
    /**
     * One shared instance is posted for every list request; it carries no data, since subscribers
     * read mLives.
     */
    private ListDataChange listDataChange = new ListDataChange();
    private boolean haveListData = true;//是否有数据，true：有数据，false：没有数据
    private String pricetail;
    private String defaultLocation;
    private AdvDataChange advDataChange = new AdvDataChange();
    private String balanceName;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_wawashop);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before the superclass setup so the subscriber is in place before any request
        // can post its event; it is undone in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pricetail = getResources().getString(R.string.WaWaShop_txt_4);
        defaultLocation = getResources().getString(R.string.Location_failure_default);
        balanceName = App.getApp().getAppConfig().balance_name;
        itemSpace = DisplayUtils.dpToPx(5, getContext());
        // Integer math: on a 1080 px wide screen where itemSpace is 15 px, the cover is 1080 / 2 -
        // 45 = 495 px square.
        mCoverSize = DisplayUtils.getDisplayMetrics(getActivity()).widthPixels / spanSize - itemSpace * 3;
        pullView.setPullableView(rv_livelist);
        pullView.setDelayDist(150);
        // Only the head can be pulled; there is no load-more at the foot.
        pullView.setCanPullFoot(false);
        initLiveList();
        initData();
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
    }

    private void initData() {
        // The progress view is dismissed only in onListDataChange, so the banner request finishing
        // does not hide it.
        showProgress();
        getAdvList();
        getLiveList();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached listeners together with the WaWaItem objects they hold.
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
                // Head pulling is allowed only when the app bar is fully expanded (offset 0), so a
                // pull-down first expands the bar before refreshing.
                pullView.setCanPullHead(i == 0);
            }
        });
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                // Both requests are rerun; the refresh indicator is stopped only when the list
                // event arrives.
                getAdvList();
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
        this.rv_livelist.setLayoutManager(new lib.recyclerview.GridLayoutManager(getActivity(), spanSize));
        this.rv_livelist.setAdapter(mLiveAdapter);
    }

    private void getLiveList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("category", "fnz");

        // HttpClient adds the params to this URL, which already ends in "?".
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/goods_list?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // A failure still posts the event so the progress and refresh indicators stop;
                // mLives keeps its previous content.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String data) {
                try {
                    WaWaShopListResponse responseInfo = new Gson().fromJson(data, WaWaShopListResponse.class);
                    // Only api_code "200" replaces the list. Other codes, parse errors and a null
                    // code, whose NPE the catch swallows, all leave the old items in place.
                    if (responseInfo.getApi_code().equals("200")) {
                        ArrayList<WaWaItem> array = responseInfo.data;
                        mLives.clear();
                        // The list and listener cache are cleared together so no listener from the
                        // old list outlives it.
                        clearItemListener();
                        // A null or empty array leaves mLives empty, which the subscriber turns
                        // into the placeholder row.
                        if (array != null && array.size() != 0) {
                            mLives.addAll(array);
                        }
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange changeEvent) {//数据变化回调
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Removes the placeholder left by an earlier empty result so it never sits next to real
        // items; at most one null is ever added.
        mLives.remove(null);
        if (mLives == null || mLives.size() == 0) {
            haveListData = false;
            // A single null entry gives the adapter one row, which is drawn as the empty-data view
            // because haveListData is false.
            mLives.add(null);
        } else {
            haveListData = true;
        }
        mLiveAdapter.notifyDataSetChanged();
    }

    private void getAdvList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("type", "gzh_market");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/adbanner?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                EventBus.getDefault().post(advDataChange);
            }

            @Override
            public void onSuccess(String data) {
                try {
                    AdvResponse responseInfo = new Gson().fromJson(data, AdvResponse.class);
                    if (responseInfo.getApi_code().equals("200")) {
                        // Replaces the reference with a new list, or null if the response had no
                        // data. This makes it differ from mShownAdvs and triggers a rebuild.
                        mAdvs = responseInfo.data;
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(advDataChange);

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvDataChange(AdvDataChange changeEvent) {
        if (mAdvs == null || mAdvs.size() == 0) {
            // A null or empty result hides the whole banner area, including after a failed refresh
            // that started with no banners.
            advRL.setVisibility(View.GONE);
        } else {
            advRL.setVisibility(View.VISIBLE);
            // Setup runs while mAdvAdapter is null or a new non-empty result has replaced mAdvs.
            if (mAdvAdapter == null || mShownAdvs != mAdvs) {
                mShownAdvs = mAdvs;
                // Height is width / 3.75, e.g. 1080 px wide gives 288 px.
                advRL.getLayoutParams().height = (int) (DisplayUtils.getDisplayMetrics(getActivity()).widthPixels / 3.75);
                mAdvAdapter = new AdvBannerAdapter(getActivity(), mAdvs);
                this.cb_adv.setAdapter(mAdvAdapter);
                // With one banner the indicator is hidden, and looping and auto-turning are not
                // configured here.
                if (mAdvs.size() == 1) {
                    cb_adv.setIndicatorVisible(false);
                } else {
                    cb_adv.setIndicatorOrientation(ConvenientBanner.PageIndicatorOrientation.HORIZONTAL);
                    cb_adv.setIndicatorAlign(ConvenientBanner.PageIndicatorAlign.BOTTOM, ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
                    cb_adv.setIndicatorVisible(true);
                    // Two drawables for the indicator dots, one per state, repeated for each
                    // banner page.
                    int[] pageIndicator = new int[2];
                    pageIndicator[0] = R.drawable.shape_indicator_no;
                    pageIndicator[1] = R.drawable.shape_indicator_on;
                    cb_adv.setIndicatorDrawables(pageIndicator, mAdvs.size());
                    cb_adv.setCanLoop(true);
                    // Advances to the next page every 5000 ms.
                    cb_adv.startTurning(5000L);
                }
            }
        }
    }

    /**
     * The view type comes from the fragment-wide haveListData flag, not from each position. That
     * works because in empty mode the only row is the null placeholder.
     */
    private class LiveAdapter extends BaseAdapter {

        public LiveAdapter(Context context, ArrayList<WaWaItem> objects) {
            super(context, objects);
        }

        @Override
        public int getItemViewType(int position) {
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_wawa_shop, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return buildViewHolder(parent, itemView, viewType);
        }

        protected LiveItemViewHolder buildViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new LiveItemViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((LiveItemViewHolder) holder, position);
        }

        protected void bindItem(LiveItemViewHolder holder, int position) {
            if (haveListData) {
                // With itemSpace 15, the left column gets padding 30/15/15/15 and the right column
                // 15/15/30/15. The outer edges and the gap between columns are then all 30 px.
                if (position % spanSize == 0) {
                    holder.itemView.setPadding(itemSpace * 2, itemSpace, itemSpace, itemSpace);
                } else if (position % spanSize == 1) {
                    holder.itemView.setPadding(itemSpace, itemSpace, itemSpace * 2, itemSpace);
                }
                WaWaItem item = (WaWaItem) getItem(position);
                // Guards against the null placeholder reaching showItemUserInfo.
                if (item != null) {
                    showItemUserInfo(holder, item);
                }
            } else {
                // Stretches the empty view to the recycler's current size; before the recycler is
                // laid out both values are 0.
                holder.itemView.getLayoutParams().height = rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width = rv_livelist.getWidth();
            }

        }

    }

    private void showItemUserInfo(LiveItemViewHolder holder, WaWaItem item) {
        holder.nameView.setText(item.title);
        holder.priceView.setText(item.price + pricetail);
        holder.coverView.getLayoutParams().width = mCoverSize;
        holder.coverView.getLayoutParams().height = mCoverSize;
        ImageLoader.loadSource(getContext(), holder.coverView, ApiEndpoints.resolveImageUrl(item.cover));
        // The same listener object is reused for a goods id until the cache is cleared on the next
        // successful load.
        holder.itemView.setOnClickListener(addItemListener(item.id, item));
    }

    /**
     * Returns the cached listener for goodsId, creating one on first use. The first item bound for
     * an id is the one kept, so duplicate ids share a listener.
     */
    private ItemClickListener addItemListener(String goodsId, WaWaItem item) {
        if (mGoodsListeners == null) {
            mGoodsListeners = new HashMap<>();
        }

        ItemClickListener listener = mGoodsListeners.get(goodsId);

        if (listener == null) {
            listener = new ItemClickListener(item);
            mGoodsListeners.put(goodsId, listener);
        }

        return listener;
    }

    private void clearItemListener() {
        if (mGoodsListeners != null) {
            mGoodsListeners.clear();
        }
    }

    /**
     * Compares only the hosts, ignoring case. A URL without a host, such as a relative path,
     * yields false.
     */
    private boolean isApiHost(String url) {
        String host = Uri.parse(url).getHost();
        String apiHost = Uri.parse(ApiEndpoints.API_BASE_URL).getHost();
        return host != null && host.equalsIgnoreCase(apiHost);
    }

    private class LiveItemViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public TextView priceView;
        public XfermodeImageView coverView;

        public LiveItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            priceView = (TextView) itemView.findViewById(R.id.tv_price);
            coverView = (XfermodeImageView) itemView.findViewById(R.id.iv_cover);
        }
    }

    private class ItemClickListener implements View.OnClickListener {

        private WaWaItem item;

        public ItemClickListener(WaWaItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Only the goods id is passed on to the detail screen.
            WaWaDetailActivity.startFrom(getContext(), item.id);
        }
    }

    private class AdvBannerAdapter extends BaseBannerAdapter {

        public AdvBannerAdapter(Context context, ArrayList<AdvItem> list) {
            super(context, list);
        }

        @Override
        public BannerViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return buildViewHolder(parent, itemView, viewType);
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, int position) {
            bindAdvItem((AdvViewHolder) holder, position);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_banner_adv, parent, false);
        }

        public AdvViewHolder buildViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new AdvViewHolder(itemView);
        }

        public void bindAdvItem(AdvViewHolder holder, int position) {
            final AdvItem adv = (AdvItem) getItem(position);
            ImageLoader.loadSource(getContext(), holder.image, ApiEndpoints.resolveImageUrl(adv.banner));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A banner with an empty or null url does nothing when clicked.
                    if (!TextUtils.isEmpty(adv.url)) {
                        Intent intent = new Intent();
                        // The token is added only for a logged-in user and a URL on the API host.
                        // "…/page?a=1" becomes "…/page?a=1&token=T", and "…/page" becomes
                        // "…/page?token=T".
                        if (App.getApp().getUserInfo() != null && isApiHost(adv.url)) {
                            intent.putExtra("url", adv.url + ((adv.url.contains("?")) ? "&" : "?") + "token=" + App.getApp().getUserInfo().token);
                        } else {
                            intent.putExtra("url", adv.url);
                        }
                        intent.putExtra("title", adv.title);
                        intent.putExtra("sharepic", ApiEndpoints.resolveImageUrl(adv.banner));
                        // The share URL is always the raw banner url, without any token.
                        intent.putExtra("shareurl", adv.url);
                        WebActivity.startFrom(getContext(), intent);
                    }
                }
            });
        }
    }

    private class AdvViewHolder extends BannerViewHolder {

        public ImageView image;

        public AdvViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_adv);
        }
    }
}
