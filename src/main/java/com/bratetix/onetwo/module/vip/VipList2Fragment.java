/*
 * Shows the server's VIP plans as three tabs keyed by type id "1", "2" and "3", lists the active
 * tab's plans in a two-column grid, and opens VipBuyActivity for the selected plan. On first
 * visibility the grid is set up and queryVipList runs. Its callback sorts plans into mHuangS, mZiS
 * and mHeiS and posts vipListData, and onVipListChange then hides the progress and opens the first
 * tab on the main thread. mVips is the single list the adapter holds, so each tab switch refills
 * it in place, and select keeps one plan flagged and its price shown. UserInfo events refresh the
 * remaining VIP days.
 */
package com.bratetix.onetwo.module.vip;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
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
import com.bratetix.onetwo.pojo.shop.VipType;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipList2Fragment extends BaseFragment {

    private ImageView iv_top;
    private TextView tv_tqmsg;
    private LinearLayout tqLL;
    private ImageView iv_arrow;
    private TextView tv_huangse;
    private TextView tv_zise;
    private TextView tv_heise;
    private TextView tv_kaitong;
    private TextView tv_price;
    private TextView tv_unit;
    private LinearLayout viptimeLL;
    private TextView tv_viptime;
    private MyRecyclerView rv_viplist;

    /**
     * Type ids compared against both VipType.id and Vip.typeid when a list is loaded.
     */
    private static String HUANGSE = "1";
    private static String ZISE = "2";
    private static String HEISE = "3";

    /**
     * Tab types from the last successful load; they stay null until a load includes their id,
     * which makes the tab clicks do nothing.
     */
    private VipType mHuangS;
    private VipType mZiS;
    private VipType mHeiS;
    /**
     * Shared with mAdapter after initVipList, so its contents are replaced in place rather than
     * the field being reassigned.
     */
    private ArrayList<Vip> mVips;
    private VipAdapter mAdapter;
    /**
     * Starts true, matching the expanded state; changeTqMseeage flips it on each tap.
     */
    private boolean tqmsgExpand = true;
    private int normalColor;
    private int selectColor;
    /**
     * Header images decoded on a tab's first display and reused after that; onDestroy recycles
     * them.
     */
    private Bitmap huangseBMLogo;
    private Bitmap ziseBMLogo;
    private Bitmap heiseBMLogo;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_viplist2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy, so both subscribers receive events only while
        // the fragment is alive.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Tab text colours are read once here and applied by the three tab methods.
        normalColor = getResources().getColor(R.color.vip2_top_txt_no);
        selectColor = getResources().getColor(R.color.vip2_top_txt_on);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The progress shown here is dismissed in onVipListChange, which runs whatever
        // queryVipList's outcome, because each of its paths posts vipListData.
        showProgress();
        getSelfUserInfo();

        // Must come before the query, since the handler its result triggers fills mVips and
        // notifies mAdapter.
        initVipList();
        queryVipList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_unit = findViewById(R.id.tv_unit);
        iv_top = findViewById(R.id.iv_top);
        tv_tqmsg = findViewById(R.id.tv_tqmsg);
        iv_arrow = findViewById(R.id.iv_arrow);
        tqLL = findViewById(R.id.tqLL);
        tv_huangse = findViewById(R.id.tv_huangse);
        tv_zise = findViewById(R.id.tv_zise);
        tv_heise = findViewById(R.id.tv_heise);
        tv_kaitong = findViewById(R.id.tv_kaitong);
        tv_price = findViewById(R.id.tv_price);
        viptimeLL = findViewById(R.id.viptimeLL);
        tv_viptime = findViewById(R.id.tv_viptime);
        rv_viplist = findViewById(R.id.rv_viplist);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_kaitong.setOnClickListener(this);
        tv_huangse.setOnClickListener(this);
        tv_zise.setOnClickListener(this);
        tv_heise.setOnClickListener(this);
        tqLL.setOnClickListener(this);
        iv_arrow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.tqLL:
            case R.id.iv_arrow:
                changeTqMseeage();
                break;
            case R.id.tv_kaitong:
                kaitong();
                break;
            case R.id.tv_huangse:
                showHuangSe();
                break;
            case R.id.tv_zise:
                showZiSe();
                break;
            case R.id.tv_heise:
                showHeiSe();
                break;
        }
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);

        // The header height follows the screen width at a 2.62 ratio, e.g. 1080px wide gives (int)
        // 412.2 = 412px.
        iv_top.getLayoutParams().height = (int) (DisplayUtils.getDisplayMetrics(getActivity()).widthPixels / 2.62f);
        tv_unit.setText(App.getApp().getAppConfig().balance_name);
    }

    @Override
    public void onResume() {
        super.onResume();
        getSelfUserInfo();
    }

    @Override
    public void onDestroy() {
        // Cached row listeners are dropped, events stop, and each logo is recycled only if still
        // live before its field is nulled.
        clearVipListener();
        EventBus.getDefault().unregister(this);
        if (huangseBMLogo != null) {
            if (!huangseBMLogo.isRecycled()) {
                huangseBMLogo.recycle();
            }
            huangseBMLogo = null;
        }

        if (ziseBMLogo != null) {
            if (!ziseBMLogo.isRecycled()) {
                ziseBMLogo.recycle();
            }
            ziseBMLogo = null;
        }

        if (heiseBMLogo != null) {
            if (!heiseBMLogo.isRecycled()) {
                heiseBMLogo.recycle();
            }
            heiseBMLogo = null;
        }
        super.onDestroy();
    }

    private void initVipList() {
        mVips = new ArrayList<>();
        mAdapter = new VipAdapter(getActivity(), mVips);
        // Two columns, matching bindItem's half-width rows.
        rv_viplist.setLayoutManager(new AutoMeasureGrideLayoutManager(getActivity(), 2));
        rv_viplist.setAdapter(mAdapter);
    }

    private void queryVipList() {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/vip/list?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // A failed request leaves any earlier tab data untouched; the post still dismisses
                // the progress and reshows the first tab.
                EventBus.getDefault().post(vipListData);
            }

            @Override
            public void onSuccess(String responseString) {
                try {
                    VipListResponse vipListResponse = new Gson().fromJson(responseString, VipListResponse.class);
                    if (vipListResponse.getApi_code().equals("200")) {
                        // Row listeners are reset only on a "200" response, before the new list is
                        // parsed.
                        clearVipListener();
                        ArrayList<VipType> vipTypes = vipListResponse.type;
                        ArrayList<Vip> vips = vipListResponse.data;
                        // Missing or empty types or plans end the load here, leaving earlier tab
                        // types as they were.
                        if (vipTypes == null || vipTypes.size() == 0 || vips == null || vips.size() == 0) {
                            EventBus.getDefault().post(vipListData);
                            return;
                        }
                        ArrayList<Vip> mHuangSVips = new ArrayList<>();
                        ArrayList<Vip> mZiSVips = new ArrayList<>();
                        ArrayList<Vip> mHeiSVips = new ArrayList<>();

                        // Types with any other id are ignored; if an id repeats, the last one
                        // wins.
                        for (VipType vt : vipTypes) {
                            if (vt.id.equals(HUANGSE)) {
                                mHuangS = vt;
                            } else if (vt.id.equals(ZISE)) {
                                mZiS = vt;
                            } else if (vt.id.equals(HEISE)) {
                                mHeiS = vt;
                            }
                        }
                        // Plans whose typeid is not one of the three are dropped; each tab keeps
                        // the response's order.
                        for (Vip vip : vips) {
                            if (vip.typeid.equals(HUANGSE)) {
                                mHuangSVips.add(vip);
                            } else if (vip.typeid.equals(ZISE)) {
                                mZiSVips.add(vip);
                            } else if (vip.typeid.equals(HEISE)) {
                                mHeiSVips.add(vip);
                            }
                        }
                        // Plans are attached only to types present in the response, and a tab's
                        // data list may be empty.
                        if (mHuangS != null) {
                            mHuangS.data = mHuangSVips;
                        }
                        if (mZiS != null) {
                            mZiS.data = mZiSVips;
                        }
                        if (mHeiS != null) {
                            mHeiS.data = mHeiSVips;
                        }
                    }

                } catch (Exception e) {
                }
                EventBus.getDefault().post(vipListData);
            }
        });

    }

    /**
     * Shows the whole days left before VIP expiry: the stored value is multiplied by 1000 and
     * compared with DateUtils.now(), e.g. 2.5 days left is 216,000,000 ms, which integer division
     * turns into 2. A value of zero or less, or an expiry already passed, hides the row.
     */
    private void chekVip() {
        long sec = App.getApp().getUserInfo().getVipTimeUtilLong();
        long expiryMillis = sec * 1000;
        if (expiryMillis > 0) {
            long now = DateUtils.now();
            long dis = expiryMillis - now;
            if (dis > 0) {
                viptimeLL.setVisibility(View.VISIBLE);
                int day = (int) (dis / 1000 / 60 / 60 / 24);
                tv_viptime.setText(String.valueOf(day));
            } else {
                viptimeLL.setVisibility(View.GONE);
            }
        } else {
            viptimeLL.setVisibility(View.GONE);
        }
    }

    private void changeTqMseeage() {
        // From the initial expanded state, the first tap collapses the text to 3 lines with the
        // arrow at 180°, and the next expands it back to 10.
        tqmsgExpand = !tqmsgExpand;
        if (tqmsgExpand) {
            iv_arrow.setRotation(0);
            tv_tqmsg.setMaxLines(10);
        } else {
            iv_arrow.setRotation(180);
            tv_tqmsg.setMaxLines(3);
        }
    }

    private void showHuangSe() {
        // the list may not have loaded
        if (mHuangS == null || mHuangS.data == null) {
            return;
        }
        // Decoded only once per fragment life; later tab switches reuse the same bitmap.
        if (huangseBMLogo == null) {
            huangseBMLogo = BitmapUtil.decodeResource(getResources(), R.drawable.vipshow1);
        }
        iv_top.setImageBitmap(huangseBMLogo);
        tv_huangse.setTextColor(selectColor);
        tv_zise.setTextColor(normalColor);
        tv_heise.setTextColor(normalColor);
        tv_tqmsg.setText(mHuangS.intr);

        // Refilled in place because the adapter holds this same list object.
        mVips.clear();
        mVips.addAll(mHuangS.data);
        // Preselects the first plan and shows its price; on an empty tab select returns early,
        // leaving the previous price on screen.
        select(0);
        mAdapter.notifyDataSetChanged();
    }

    private void showZiSe() {
        // Same steps as showHuangSe, for type "2" and the vipshow2 header.
        if (mZiS == null || mZiS.data == null) {
            return;
        }
        if (ziseBMLogo == null) {
            ziseBMLogo = BitmapUtil.decodeResource(getResources(), R.drawable.vipshow2);
        }
        iv_top.setImageBitmap(ziseBMLogo);
        tv_huangse.setTextColor(normalColor);
        tv_zise.setTextColor(selectColor);
        tv_heise.setTextColor(normalColor);
        tv_tqmsg.setText(mZiS.intr);

        mVips.clear();
        mVips.addAll(mZiS.data);
        select(0);
        mAdapter.notifyDataSetChanged();
    }


    private void showHeiSe() {
        // Same steps as showHuangSe, for type "3" and the vipshow3 header.
        if (mHeiS == null || mHeiS.data == null) {
            return;
        }
        if (heiseBMLogo == null) {
            heiseBMLogo = BitmapUtil.decodeResource(getResources(), R.drawable.vipshow3);
        }
        iv_top.setImageBitmap(heiseBMLogo);
        tv_huangse.setTextColor(normalColor);
        tv_zise.setTextColor(normalColor);
        tv_heise.setTextColor(selectColor);
        tv_tqmsg.setText(mHeiS.intr);

        mVips.clear();
        mVips.addAll(mHeiS.data);
        select(0);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Clears every flag and then sets only the one at position, so a single plan ends up selected;
     * positions past the end are ignored, which happens for select(0) on an empty tab.
     */
    private void select(int position) {
        if (position >= mVips.size()) {
            return;
        }
        for (Vip vip : mVips) {
            vip.selected = false;
        }
        mVips.get(position).selected = true;
        mAdapter.notifyDataSetChanged();
        tv_price.setText(mVips.get(position).price);
    }

    private void kaitong() {
        // Takes the first flagged plan; if none is flagged, vip stays null and VipBuyActivity
        // finishes as soon as it finds no plan.
        Vip vip = null;
        for (Vip v : mVips) {
            if (v.selected == true) {
                vip = v;
                break;
            }
        }
        VipBuyActivity.startFrom(getContext(), vip);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo userInfo) {
        chekVip();
    }

    /**
     * One empty event object reused for every post; it only signals that the list request ended.
     */
    private VipListData vipListData = new VipListData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipListChange(VipListData vipListData) {
        dismissProgress();
        // Each finished load, successful or not, reopens the first tab and preselects its first
        // plan.
        showHuangSe();
    }

    private class VipAdapter extends BaseAdapter {
        public VipAdapter(Context context, ArrayList<Vip> list) {
            super(context, list);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_viplist2, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newItemHolder(parent, itemView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        protected ItemViewHolder newItemHolder(ViewGroup parent, View itemView, int viewType) {
            return new ItemViewHolder(itemView);
        }

        protected void bindItem(ItemViewHolder viewHolder, int position) {
            // Each row takes half of the screen width minus a 30dp margin, e.g. a 1080px screen
            // with a 90px margin gives (1080 − 90) / 2 = 495px.
            int margin = DisplayUtils.dpToPx(30.0F, getContext());
            int wid = DisplayUtils.getDisplayMetrics(getContext()).widthPixels - margin;
            int w = wid / 2;
            viewHolder.itemView.getLayoutParams().width = w;

            Vip vip = (Vip) getItem(position);
            viewHolder.nameView.setText(vip.name);
            viewHolder.nameView.setSelected(vip.selected);
            // The listener comes from the per-position cache, so rebinding a row does not create a
            // new one.
            viewHolder.itemView.setOnClickListener(addVipListener(position));
        }
    }


    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
        }
    }

    /**
     * One listener per adapter position, created lazily by addVipListener; it stays null until the
     * first row is bound.
     */
    private HashMap<Integer, PositionClickListener> mVipListeners;

    /**
     * Reuses the cached listener for a position; because listeners hold only an index and select
     * reads the current mVips, one listener serves that row in any tab.
     */
    private PositionClickListener addVipListener(int position) {
        if (mVipListeners == null) {
            mVipListeners = new HashMap<>();
        }
        PositionClickListener listener = mVipListeners.get(position);
        if (listener == null) {
            listener = new PositionClickListener(position);
            mVipListeners.put(position, listener);
        }
        return listener;
    }

    private class PositionClickListener implements View.OnClickListener {
        private int position;

        public PositionClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The stored index points into whatever mVips holds when the tap happens.
            select(position);
        }
    }


    /**
     * Emptied on each "200" list load and in onDestroy; skipped while no row has been bound yet.
     */
    private void clearVipListener() {
        if (mVipListeners != null) {
            mVipListeners.clear();
        }
    }
}
