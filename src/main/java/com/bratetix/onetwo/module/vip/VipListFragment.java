/*
 * Shows purchasable VIP plans in a two-column grid, plus the number of whole days left on the
 * user's membership. On first visibility it shows a progress indicator, builds the adapter over
 * the shared mVips list and requests the plan list. The HTTP callback refills mVips and posts
 * vipListData on the bus, whether or not parsing succeeded. The main-thread subscriber then
 * dismisses the progress indicator and refreshes the grid. UserInfo events drive the days counter,
 * and tapping a plan opens VipBuyActivity for that plan.
 */
package com.bratetix.onetwo.module.vip;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.shop.Vip;
import com.bratetix.onetwo.pojo.shop.VipListResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipListFragment extends BaseFragment {
    private TextView tv_viptime;
    private MyRecyclerView rv_viplist;
    private VipAdapter mAdapter;
    private ArrayList<Vip> mVips;
    /**
     * A reused marker event whose type alone routes it to onVipListChange; the same instance is
     * posted after every list query.
     */
    private VipListData vipListData = new VipListData();
    private LinearLayout viptimeLL;
    /**
     * Click listeners cached per plan id, so rebinding a row reuses its listener; the map is
     * created lazily and emptied whenever a new list arrives.
     */
    private HashMap<String, VipClickListener> mVipListeners;

    private ImageView iv_top;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_viplist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so the bus drops its
        // reference to the fragment when it is destroyed.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        showProgress();
        getSelfUserInfo();
        // initVipList must run before queryVipList: the response callback fills mVips, and the
        // resulting event calls mAdapter.notifyDataSetChanged, so both the list and the adapter
        // must already exist.
        initVipList();
        queryVipList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        viptimeLL = (LinearLayout) findViewById(R.id.viptimeLL);
        tv_viptime = (TextView) findViewById(R.id.tv_viptime);
        rv_viplist = (MyRecyclerView) findViewById(R.id.rv_viplist);
        iv_top = (ImageView) findViewById(R.id.iv_top);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(getActivity());
        // Keeps the banner at a 2.62:1 width-to-height ratio; on a 1080 px wide screen the height
        // becomes (int)(1080 / 2.62) = 412 px.
        iv_top.getLayoutParams().height = (int) (displayMetrics.widthPixels / 2.62f);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume as well as on first visibility, so user info is requested again
        // each time the fragment returns to the foreground.
        getSelfUserInfo();
    }

    @Override
    public void onDestroy() {
        // Drops the cached listeners, which hold Vip objects, before the fragment goes away.
        clearVipListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initVipList() {
        mVips = new ArrayList<>();
        mAdapter = new VipAdapter(getActivity(), mVips);
        // Two columns; bindItem also sets each item to half the screen width to match.
        rv_viplist.setLayoutManager(new AutoMeasureGrideLayoutManager(getActivity(), 2));
        rv_viplist.setAdapter(mAdapter);
    }

    private void queryVipList() {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/vip/list?", null, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    VipListResponse vipListResponse = new Gson().fromJson(result, VipListResponse.class);
                    // Only code "200" replaces the list. Any other code, or an exception while
                    // parsing, leaves mVips unchanged and still reaches the post below.
                    if (vipListResponse.getApi_code().equals("200")) {
                        ArrayList<Vip> data = vipListResponse.data;
                        // The old plans and their cached listeners are discarded together, so no
                        // listener keeps pointing at a plan from an earlier response; a null or
                        // empty data array yields an empty grid.
                        VipListFragment.this.mVips.clear();
                        clearVipListener();
                        if (data != null && data.size() != 0) {
                            VipListFragment.this.mVips.addAll(data);
                        }
                    }
                } catch (Exception e) {
                }
                // Posted outside the try, so the progress indicator is dismissed even when the
                // body could not be used.
                EventBus.getDefault().post(vipListData);
            }

            @Override
            public void onFailure(Throwable error) {
                // A network failure also posts the event, which clears the progress indicator and
                // redraws the unchanged list.
                EventBus.getDefault().post(vipListData);
            }
        });
    }

    private void chekVip() {
        // 会员到期时间（秒）转为毫秒，计算剩余天数
        long vipLong = App.getApp().getUserInfo().getVipTimeUtilLong() * 1000;
        // A non-positive value means no expiry time is set, so the row is hidden.
        if (vipLong > 0) {
            long delta = vipLong - DateUtils.now();
            if (delta > 0) {
                viptimeLL.setVisibility(View.VISIBLE);
                // Integer division truncates to whole days. With 36 hours left, delta is
                // 129,600,000 ms and the label shows 1; with under 24 hours it shows 0 while the
                // row stays visible.
                int day = (int) (delta / (1000 * 60 * 60 * 24));
                tv_viptime.setText(String.valueOf(day));
            } else {
                viptimeLL.setVisibility(View.GONE);
            }
        } else {
            viptimeLL.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo u) {
        chekVip();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipListChange(VipListData data) {
        dismissProgress();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the listener already stored for id, creating and storing one only on the first
     * request. With duplicate ids, the first Vip bound wins until the map is cleared.
     */
    private VipClickListener addVipListener(String id, Vip vip) {
        if (mVipListeners == null) {
            mVipListeners = new HashMap<>();
        }
        VipClickListener vipClickListener = mVipListeners.get(id);
        if (vipClickListener == null) {
            vipClickListener = new VipClickListener(vip);
            mVipListeners.put(id, vipClickListener);
        }
        return vipClickListener;
    }

    private void clearVipListener() {
        if (mVipListeners != null) {
            mVipListeners.clear();
        }
    }

    /**
     * Opens the purchase screen for the plan captured at construction.
     */
    private class VipClickListener implements View.OnClickListener {
        private Vip vip;

        public VipClickListener(Vip vip) {
            this.vip = vip;
        }

        @Override
        public void onClick(View v) {
            VipBuyActivity.startFrom(getContext(), vip);
        }
    }

    private class VipAdapter extends BaseAdapter {
        public VipAdapter(Context cxt, ArrayList<Vip> datas) {
            super(cxt, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_viplist, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return createVipViewHolder(parent, view, viewType);
        }

        protected VipViewHolder createVipViewHolder(ViewGroup parent, View view, int viewType) {
            return new VipViewHolder(view);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((VipViewHolder) holder, position);
        }

        protected void bindItem(VipViewHolder viewHolder, int position) {
            DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(getContext());
            int screenWidth = displayMetrics.widthPixels;
            // Each cell is forced to half the screen width, for example 540 px on a 1080 px
            // screen, matching the two grid columns.
            viewHolder.itemView.getLayoutParams().width = screenWidth / 2;
            Vip vip = (Vip) getItem(position);
            viewHolder.tvPrice.setText(vip.price);
            viewHolder.tvVip.setText(vip.name);
            // The unit label comes from the app config's balance_name and is the same for every
            // plan.
            viewHolder.tvUnit.setText(App.getApp().getAppConfig().balance_name);
            // Uses the cached listener for this plan id instead of allocating a new one on each
            // bind.
            viewHolder.itemView.setOnClickListener(addVipListener(vip.id, vip));
        }

    }

    /**
     * Holds the three text views of an item row so binding does not look them up again.
     */
    private class VipViewHolder extends RecyclerView.ViewHolder {
        public TextView tvPrice;
        public TextView tvVip;
        public TextView tvUnit;

        public VipViewHolder(View itemView) {
            super(itemView);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
            tvVip = (TextView) itemView.findViewById(R.id.tv_vip);
            tvUnit = (TextView) itemView.findViewById(R.id.tv_unit);
        }
    }
}
