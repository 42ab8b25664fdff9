/*
 * Shows a paged three-column grid of priced items fetched from the server, and opens the purchase
 * screen when a cell is tapped. The size popup, price popup, sort toggle and search box each
 * update the shared filter fields, reset to page 0 in query mode and call queryHaomaList. The
 * footer pull instead works out the next page and switches to load-more mode. Every request,
 * whether it succeeds or fails, ends by posting the shared liangHaoListData object on the
 * EventBus. The subscriber then stops the pull animation, hides progress and refreshes the adapter
 * on the main thread. A search clears size, price and sort, and any filter change clears the
 * search condition, so only one of the two is ever sent.
 */
package com.bratetix.onetwo.module.lianghao;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.shop.LianghaoItem;
import com.bratetix.onetwo.pojo.shop.LianghaoListResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class LiangHaoListFragment extends BaseFragment implements TextView.OnEditorActionListener {

    private LinearLayout sizeLL;
    private LinearLayout priceLL;
    private LinearLayout sortLL;
    private ImageView iv_asc;
    private ImageView iv_des;
    private EditText et_search;
    private MyRecyclerView rv_haoma;
    /**
     * Backing list that the adapter holds by reference. initHaomaList creates it on first
     * visibility, and the request callbacks and load-more assume it already exists.
     */
    private ArrayList<LianghaoItem> mHaomas;
    private HaomaAdapter adapter;
    private PullLayout pullView;
    private static final int MODE_QUERY = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Read in onSuccess: MODE_QUERY replaces the list and MODE_LOADMORE appends to it.
     */
    private int currentMode = MODE_QUERY;//刷新模式，0：刷新，1：加载更多
    /**
     * Sent as the num parameter, and also the divisor that decides whether another page may exist.
     */
    private static final int pageNum = 15;
    /**
     * Zero-based page index sent as the page parameter. Every new query resets it to 0, and
     * load-more derives it from the list size.
     */
    private int pageNo = 0;

    /**
     * Filter value sent as the digit parameter when not empty.
     */
    private String size;
    private String price;
    private String sort;
    /**
     * Search text. While it is non-empty, queryHaomaList ignores size, price and sort.
     */
    private String condition;

    private SizePopup mSizePop;
    private PricePopup mPricePop;

    /**
     * Used only as an EventBus signal. Its contents are never read here, and the same instance is
     * posted after each request.
     */
    private LiangHaoListData liangHaoListData = new LiangHaoListData();
    /**
     * Click listeners keyed by item id. The map is created lazily and emptied when a fresh query
     * replaces the list.
     */
    private HashMap<String, HaomaClickListener> mHaoMaListeners;

    @Override
    protected void onSetContentView(Bundle bundle) {
        setContentView(R.layout.fragment_lianghaolist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy, so the subscriber below receives posts for the
        // fragment's whole life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // No header, so pulling only triggers the footer load-more in onLoadMore.
        pullView.setDelayDist(150.0f);
        pullView.setStayTime(0);
        pullView.setNeedHeader(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The list and adapter must exist before queryHaomaList runs, because its callbacks touch
        // mHaomas and adapter.
        initHaomaList();
        showProgress();
        queryHaomaList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        sizeLL = (LinearLayout) findViewById(R.id.sizeLL);
        priceLL = (LinearLayout) findViewById(R.id.priceLL);
        sortLL = (LinearLayout) findViewById(R.id.sortLL);
        iv_asc = (ImageView) findViewById(R.id.iv_asc);
        iv_des = (ImageView) findViewById(R.id.iv_des);
        pullView = (PullLayout) findViewById(R.id.pullView);
        et_search = (EditText) findViewById(R.id.et_search);
        rv_haoma = (MyRecyclerView) findViewById(R.id.rv_haoma);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        sizeLL.setOnClickListener(this);
        sortLL.setOnClickListener(this);
        priceLL.setOnClickListener(this);
        et_search.setOnEditorActionListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {

            @Override
            public void onLoadMore(PullLayout who) {
                // For example, 30 items / 15 gives page 2, which is the third page counting from
                // 0. The footer is enabled only when the size is a whole multiple of pageNum, so
                // this division is exact.
                pageNo = mHaomas.size() / pageNum;
                currentMode = MODE_LOADMORE;
                queryHaomaList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sizeLL:
                sizeClick();
                break;
            case R.id.priceLL:
                priceClick();
                break;
            case R.id.sortLL:
                sortClick();
                break;
        }
    }

    @Override
    public void onDestroy() {
        clearHaoMaListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The popup is built once and reused. Choosing a size keeps price and sort, clears the search
     * and re-queries from page 0. The tab stays selected until the popup's dismissal callback.
     */
    private void sizeClick() {
        sizeLL.setSelected(true);
        if (mSizePop == null) {
            mSizePop = new SizePopup(getActivity());
            mSizePop.setListener(new SizePopup.OnSizeSelectListener() {
                @Override
                public void onSelected(String ss) {
                    size = ss;
                    condition = null;
                    currentMode = MODE_QUERY;
                    pageNo = 0;
                    showProgress();
                    queryHaomaList();
                }

                @Override
                public void onDismissed() {
                    sizeLL.setSelected(false);
                }
            });
        }
        mSizePop.showDropDown(sizeLL);
    }

    /**
     * Works like sizeClick, but for the price filter and its own popup.
     */
    private void priceClick() {
        priceLL.setSelected(true);
        if (mPricePop == null) {
            mPricePop = new PricePopup(getActivity());
            mPricePop.setListener(new PricePopup.OnPriceSelectListener() {
                @Override
                public void onSelected(String ss) {
                    price = ss;
                    condition = null;
                    currentMode = MODE_QUERY;
                    pageNo = 0;
                    showProgress();
                    queryHaomaList();
                }

                @Override
                public void onDismissed() {
                    priceLL.setSelected(false);
                }
            });
        }
        mPricePop.showDropDown(priceLL);
    }

    /**
     * Cycles sort from null to asc, then desc, then back to asc, updating both arrow icons each
     * time. It clears the search text and condition but keeps the size and price filters.
     */
    private void sortClick() {
        condition = null;
        if (sort == null) {
            sort = "asc";
            iv_asc.setImageResource(R.drawable.up_on);
            iv_des.setImageResource(R.drawable.down_no);

        } else if (sort.equals("asc")) {

            sort = "desc";
            iv_asc.setImageResource(R.drawable.up_no);
            iv_des.setImageResource(R.drawable.down_on);
        } else {
            sort = "asc";
            iv_asc.setImageResource(R.drawable.up_on);
            iv_des.setImageResource(R.drawable.down_no);
        }
        et_search.setText("");
        currentMode = MODE_QUERY;
        pageNo = 0;
        showProgress();
        queryHaomaList();
    }

    /**
     * Runs for any editor action. Empty text only shows a hint toast and leaves the current list
     * in place. Otherwise it resets every filter and both arrows, so only the search condition is
     * sent. Returning false leaves the action unconsumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {//搜索
        condition = et_search.getText().toString();
        if (TextUtils.isEmpty(condition)) {
            showToastShort(getResources().getString(R.string.LiangHao_txt_5));
        } else {
            sizeLL.setSelected(false);
            priceLL.setSelected(false);
            sort = null;
            iv_asc.setImageResource(R.drawable.up_no);
            iv_des.setImageResource(R.drawable.down_no);
            size = null;
            price = null;
            pageNo = 0;
            currentMode = MODE_QUERY;
            showProgress();
            queryHaomaList();
        }

        return false;
    }


    private void initHaomaList() {
        mHaomas = new ArrayList<>();
        adapter = new HaomaAdapter(getActivity(), mHaomas);
        // Three columns here must match bindHolder, which sizes each cell to a third of the screen
        // width.
        rv_haoma.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        rv_haoma.setAdapter(adapter);
    }


    /**
     * Without a condition, the request goes to haoma/list carrying only the non-empty filters.
     * With a condition, it goes to search with condition and type. page and num are added in both
     * cases, and the URL is the base plus "w11/" plus the chosen end point.
     */
    private void queryHaomaList() {

        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        String end_point = "";
        if (TextUtils.isEmpty(condition)) {//非搜索
            end_point = "haoma/list?";
            if (!TextUtils.isEmpty(size)) {
                actionParam.put("digit", size);
            }
            if (!TextUtils.isEmpty(price)) {
                actionParam.put("price", price);
            }
            if (!TextUtils.isEmpty(sort)) {
                actionParam.put("sort", sort);
            }
        } else {
            end_point = "search?";
            actionParam.put("condition", condition);//搜索
            actionParam.put("type", "haoma");//搜索
        }
        actionParam.put("page", String.valueOf(pageNo));
        actionParam.put("num", String.valueOf(pageNum));

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/" + end_point, actionParam, new lib.okhttp.simple.HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // A failure leaves the list unchanged. The footer state is still recomputed from
                // the current size, and the signal is still posted so progress and the pull
                // animation end.
                showToastShort(App.getApp().getResources().getString(R.string.Tip_Net_E));

                if (mHaomas.size() % pageNum == 0 && mHaomas.size() != 0) { // 整数页，才能上啦加载
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(liangHaoListData);
            }

            @Override
            public void onSuccess(String str) {
                try {
                    Gson gs = new Gson();

                    LianghaoListResponse response = gs.fromJson(str, LianghaoListResponse.class);
                    // Only the code "200" counts as success. Any other code shows the server
                    // message, with the string resource passed to getApi_msg.
                    if (response.getApi_code().equals("200")) {
                        // A new query drops the old rows and their cached listeners before adding
                        // the first page. Load-more keeps them and appends.
                        if (currentMode == MODE_QUERY) {
                            mHaomas.clear();
                            clearHaoMaListener();
                        }
                        ArrayList<LianghaoItem> nlist = response.data;
                        // A null or empty page adds nothing, so in query mode the list stays
                        // empty.
                        if (nlist != null && nlist.size() != 0) {//有新的数据
                            mHaomas.addAll(nlist);
                        }
                        adapter.notifyDataSetChangedHandler();
                    } else {
                        showToastShort(response.getApi_msg(App.getApp().getResources().getString(R.string.LiangHao_tip_1)));
                    }
                } catch (Exception e) {
                    // Any exception while parsing or handling the response ends here. The footer
                    // check and the signal below still run afterwards.
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // For example, 15 or 30 items enables the footer pull, 22 disables it because the
                // last page was short, and 0 disables it.
                if (mHaomas.size() % pageNum == 0 && mHaomas.size() != 0) { // 整数页，才能上啦加载
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(liangHaoListData);
            }
        });

    }

    /**
     * Runs on the main thread whichever thread posted, so the view calls below are allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLiangHaoListChange(LiangHaoListData data) {
        pullView.finishRefresh();
        dismissProgress();
        adapter.notifyDataSetChanged();
    }


    private class HaomaAdapter extends BaseAdapter {
        public HaomaAdapter(Context context, ArrayList<LianghaoItem> data) {
            super(context, data);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_shop_lianghao, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return createHolder(parent, view, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((HaomaHolder) holder, position);
        }

        protected HaomaHolder createHolder(ViewGroup parent, View view, int viewType) {
            return new HaomaHolder(view);
        }

        protected void bindHolder(HaomaHolder holder, int position) {
            // Each cell is set to a third of the screen width, for example 360 px on a 1080 px
            // screen.
            int width = DisplayUtils.getDisplayMetrics(getContext()).widthPixels;
            int gridWidth = width / 3;
            holder.itemView.getLayoutParams().width = gridWidth;
            // position % 3 gives the column. Columns 0 and 1 show the right divider, and the last
            // column hides it while keeping its space. For example, position 7 is column 1, so the
            // divider is visible.
            int pos = position % 3;
            if (pos == 0 || pos == 1) {
                holder.rightView.setVisibility(View.VISIBLE);
            } else {
                holder.rightView.setVisibility(View.INVISIBLE);
            }
            LianghaoItem item = (LianghaoItem) getItem(position);
            holder.haomaText.setText(item.haoma);
            holder.priceText.setText(item.price);
            String aging = item.aging;
            // An aging of "3" shows "3" followed by the unit. An empty aging or "1" shows the unit
            // alone.
            if (!TextUtils.isEmpty(aging) && !aging.equals("1")) {
                holder.unitText.setText(aging + item.aging_unit);
            } else {
                holder.unitText.setText(item.aging_unit);
            }
            // The configured balance name followed by "/".
            holder.unit1Text.setText(App.getApp().getAppConfig().balance_name + "/");
            holder.itemView.setOnClickListener(addHaoMaListener(item.id, item));
        }
    }

    private class HaomaHolder extends RecyclerView.ViewHolder {
        private View bottomView;
        private View rightView;
        private TextView unitText;
        private TextView haomaText;
        private TextView priceText;
        private TextView unit1Text;

        public HaomaHolder(View itemView) {
            super(itemView);
            bottomView = itemView.findViewById(R.id.bottom);
            rightView = itemView.findViewById(R.id.right);
            unitText = (TextView) itemView.findViewById(R.id.tv_unit);
            haomaText = (TextView) itemView.findViewById(R.id.tv_haoma);
            priceText = (TextView) itemView.findViewById(R.id.tv_price);
            unit1Text = (TextView) itemView.findViewById(R.id.tv_unit1);
        }
    }

    /**
     * Returns the cached listener for this id, or creates and stores one. A stored listener keeps
     * the item it was created with, so a later item with the same id opens that first item until
     * clearHaoMaListener empties the map.
     */
    private HaomaClickListener addHaoMaListener(String id, LianghaoItem item) {
        if (mHaoMaListeners == null) {
            mHaoMaListeners = new HashMap<>();
        }
        HaomaClickListener orderClickListener = mHaoMaListeners.get(id);
        if (orderClickListener == null) {
            orderClickListener = new HaomaClickListener(item);
            mHaoMaListeners.put(id, orderClickListener);
        }
        return orderClickListener;
    }

    /**
     * Called when a fresh query succeeds and in onDestroy.
     */
    private void clearHaoMaListener() {
        if (mHaoMaListeners != null) {
            mHaoMaListeners.clear();
        }
    }

    private class HaomaClickListener implements View.OnClickListener {
        private LianghaoItem item;

        public HaomaClickListener(LianghaoItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            LiangHaoBuyActivity.startFrom(getContext(), item);
        }
    }
}
