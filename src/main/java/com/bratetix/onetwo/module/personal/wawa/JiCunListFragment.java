/*
 * Shows the user's held dolls in a pull-to-refresh list and handles exchanging a doll and asking
 * for delivery. getDollList fetches the list, stores the delivery flags, fills mDolls and then
 * posts listDataChange. onListDataChange runs on the main thread: it ends the refresh and
 * progress, inserts a null placeholder when the list is empty and redraws the adapter. An item's
 * exchange button calls duihuan; success reloads the list and posts DuiHuanDoneData, which opens a
 * dialog whose confirm posts JiCunToShopData. The submit button picks a dialog or the delivery
 * screen from the flags the last successful load stored.
 */
package com.bratetix.onetwo.module.personal.wawa;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.personal.wawa.extra.DuiHuanDoneData;
import com.bratetix.onetwo.module.personal.wawa.extra.JiCunToShopData;
import com.bratetix.onetwo.module.personal.wawa.extra.ReplaceTextDialog;
import com.bratetix.onetwo.module.personal.wawa.jump.FaHuoJumActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.wawa.fahuojicun.FaJiItem;
import com.bratetix.onetwo.pojo.wawa.fahuojicun.FaJiListResponse;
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

public class JiCunListFragment extends BaseFragment {
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private ArrayList<FaJiItem> mDolls;
    private DollListAdapter mDollAdapter;
    /**
     * One shared event object, posted after every load attempt that is sent, on success or
     * failure, so onListDataChange runs each time.
     */
    private JiCunListData listDataChange = new JiCunListData();
    /**
     * Time of the last request sent by getDollList, measured with DateUtils.now and compared
     * against the 500 throttle.
     */
    private long lastGetTime = 0;

    private TextView tv_submit;
    private TextView tv_tip;
    private String defaultSumary;
    private String pointstring;

    /**
     * Per-item exchange listeners keyed by item id. addItemListener builds them lazily, and they
     * are emptied before each list refill and on destroy, so a reused id gets a listener for its
     * new item.
     */
    private HashMap<String, ExchangeClickListener> mExchangeClickListeners;
    private WawaBaoyouquanDialog mWaWaQuanTip;
    private WawaCountDialog mWaWaCountTip;
    private ReplaceTextDialog mDuiHuanOkTip;
    private WaQuanCountDialog mWaQuanCountTip;

    /**
     * Name and point of the doll being exchanged, saved at click time and shown by the success
     * dialog.
     */
    private String mNowName;
    private String mNowPoint;

    /**
     * Set from each load that returns code 200; together they choose onClick's path and goFaHuo's
     * amount.
     */
    private boolean isBaoYou = false;
    private boolean isNoMoneyUser = false;
    private boolean isPayed = false;
    /**
     * Amount from the response's youfei field, which goFaHuo passes on for users flagged
     * isNoMoneyUser.
     */
    private String mPayRmb;

    /**
     * Decides which view type the adapter builds. False means mDolls holds only the null
     * empty-state placeholder.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_wawa_jicun);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Paired with unregister in onDestroy, so events reach the fragment between create and
        // destroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultSumary = getResources().getString(R.string.UserItem_txt_1);
        pointstring = getResources().getString((R.string.WaWaShop_txt_5));
        // Only the head can be pulled; the foot pull is off because the list comes from one
        // request with no paging.
        pullView.setDelayDist(150);
        pullView.setCanPullFoot(false);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // initList must run before the first load, because getDollList returns early while mDolls
        // is null.
        initList();
        showProgress();
        getDollList();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume. The 500 ms throttle in getDollList drops the duplicate when
        // this closely follows first visibility.
        getDollList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The tip text comes from app config; empty or null hides the view instead of showing a
        // blank line.
        String zww_noexpress_words = App.getApp().getAppConfig().zww_express_explain;
        if (TextUtils.isEmpty(zww_noexpress_words)) {
            tv_tip.setVisibility(View.GONE);
        } else {
            tv_tip.setText(zww_noexpress_words);
            tv_tip.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_submit.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                // Pulling down reloads through the same throttled path as resume.
                getDollList();
            }


        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_submit:
                // mDolls can hold the single null placeholder, so haveListData is checked as well
                // as the size.
                if (haveListData && mDolls.size() > 0) {
                    // Paths: a no-money user who has not paid gets the coupon dialog, which leads
                    // to FaHuoJumActivity; a paid no-money user gets the count dialog and then
                    // delivery; a free-shipping user goes straight to delivery; everyone else gets
                    // the count dialog and then delivery.
                    if (isNoMoneyUser) {
                        if (isPayed) {
                            showQuanCountTip();
                        } else {
                            showQuanTip();
                        }
                    } else if (isBaoYou) {//包邮用户
                        goFaHuo();
                    } else {
                        showCountTip();
                    }
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void goQuanActivity() {
        FaHuoJumActivity.startFromResult(this);
    }

    private void showQuanTip() {
        // Each dialog is built once on first use and reused on later clicks, and its listener is
        // set only at that time.
        if (mWaWaQuanTip == null) {
            mWaWaQuanTip = new WawaBaoyouquanDialog(getActivity());
            mWaWaQuanTip.setListener(new WawaBaoyouquanDialog.BaoyouquanDialogListener() {
                @Override
                public void onConfirm() {
                    goQuanActivity();
                }

                @Override
                public void onCancel() {

                }
            });
        }
        mWaWaQuanTip.show();
    }

    private void showCountTip() {
        if (mWaWaCountTip == null) {
            mWaWaCountTip = new WawaCountDialog(getActivity());
            mWaWaCountTip.setListener(new WawaCountDialog.ConfirmDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    goFaHuo();
                }
            });
        }
        mWaWaCountTip.show();
    }

    private void showQuanCountTip() {
        if (mWaQuanCountTip == null) {
            mWaQuanCountTip = new WaQuanCountDialog(getActivity());
            mWaQuanCountTip.setOnResultListener(new WaQuanCountDialog.WaQuanCountDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    goFaHuo();
                }
            });
        }
        mWaQuanCountTip.show();
    }

    private void showDuiHuanOkTip() {
        if (mDuiHuanOkTip == null) {
            mDuiHuanOkTip = new ReplaceTextDialog(getActivity());
            mDuiHuanOkTip.setListener(new ReplaceTextDialog.ReplaceTextListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfirm() {
                    // MYWAWA makes MyWaWaActivity finish and post PERSONAL after 250 ms.
                    EventBus.getDefault().post(new JiCunToShopData(JiCunToShopData.MYWAWA));
                }
            });
        }
        // Values are set on every show because the dialog is reused across exchanges.
        mDuiHuanOkTip.setValues(mNowName, mNowPoint);
        mDuiHuanOkTip.show();
    }

    private void goFaHuo() {
        // Amount passed to FaHuoActivity: mPayRmb for no-money users, "0" for free-shipping users,
        // otherwise the config's zww_express_money. For example, isNoMoneyUser false and isBaoYou
        // false gives the config value.
        String rmb = "0";
        if (isNoMoneyUser) {
            rmb = mPayRmb;
        } else if (!isBaoYou) {
            rmb = App.getApp().getAppConfig().zww_express_money;
        }
        FaHuoActivity.startFrom(getActivity(), rmb);
    }

    private void initList() {
        // The adapter keeps this same list, so later clear and addAll calls on mDolls change what
        // it shows after notifyDataSetChanged.
        mDolls = new ArrayList<>();
        mDollAdapter = new DollListAdapter(getActivity(), mDolls);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mDollAdapter);
    }

    private void getDollList() {
        if (mDolls == null) {
            return;
        }
        // Throttle example: with lastGetTime 1000, a call at 1300 returns early, while one at 1600
        // goes ahead and sets lastGetTime to 1600.
        long now = DateUtils.now();
        if (now - lastGetTime < 500) {
            return;
        }
        lastGetTime = now;

        HttpClient.ActionParam param = new HttpClient.ActionParam();

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/mydolls?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // Posted on failure too, so the refresh indicator and progress close and the empty
                // state can show.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    FaJiListResponse response = gson.fromJson(result, FaJiListResponse.class);
                    // Only a 200 code replaces the flags and the list. Any other code, or a parse
                    // error, leaves mDolls as it was, and the event below still fires.
                    if (response.getApi_code().equals("200")) {
                        isBaoYou = response.isBaoYou();
                        isNoMoneyUser = response.isNoMoneyUser();
                        isPayed = response.isPayed();
                        mPayRmb = response.youfei;

                        ArrayList<FaJiItem> data_hold = response.data_hold;
                        mDolls.clear();
                        // Old listeners are dropped along with the old items, so addItemListener
                        // rebuilds them for the new data.
                        clearItemListener();
                        if (data_hold != null && data_hold.size() != 0) {
                            mDolls.addAll(data_hold);
                        }
                    }
                } catch (Exception e) {

                }

                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(JiCunListData data) {
        // ThreadMode.MAIN delivers this on the main thread, where the views can be touched.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // An empty list gets one null entry, so the adapter draws a single empty-state row. A list
        // that holds only that placeholder from before keeps haveListData false.
        if (mDolls == null || mDolls.size() == 0) {
            haveListData = false;
            mDolls.add(null);
        } else {
            haveListData = true;
            if (mDolls.size() == 1 && mDolls.get(0) == null) {
                haveListData = false;
            }
        }
        mDollAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDuiHuanDone(DuiHuanDoneData data) {
        showDuiHuanOkTip();
    }

    //item的监听器，用于点击兑换
    private class ExchangeClickListener implements View.OnClickListener {
        private FaJiItem item;

        public ExchangeClickListener(FaJiItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_duihuan:
                    //兑换娃娃
                    mNowName = item.name;
                    mNowPoint = item.point;
                    duihuan(item.id);
                    break;
            }
        }
    }

    /**
     * 获取指定列表项的监听器
     *
     * @param id 列表项的id
     */
    private ExchangeClickListener addItemListener(String id, FaJiItem item) {
        // The map is created lazily. An existing listener for the id is reused rather than
        // replaced, so it holds the item seen when it was created after the last clear.
        if (mExchangeClickListeners == null) {
            mExchangeClickListeners = new HashMap<>();
        }
        ExchangeClickListener l = mExchangeClickListeners.get(id);
        if (l == null) {
            l = new ExchangeClickListener(item);
            mExchangeClickListeners.put(id, l);
        }
        return l;
    }

    /**
     * 清理掉所有列表项的点击监听器
     */
    private void clearItemListener() {
        if (mExchangeClickListeners != null) {
            mExchangeClickListeners.clear();
        }
    }

    /**
     * 兑换娃娃
     *
     * @param id 抓到的娃娃的记录id
     */
    private void duihuan(String id) {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("id", id);
        // Sends the record id. On code 200 the list reloads and DuiHuanDoneData is posted, which
        // onDuiHuanDone turns into the success dialog. Other codes show the response message from
        // getApi_msg, with WaWa_tip_5 passed as the default.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/mydolls_exchange?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // A reply that comes after the user left has no screen to show on.
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String result) {
                if (!isAdded()) {
                    return;
                }
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(result, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        getDollList();
                        EventBus.getDefault().post(new DuiHuanDoneData());
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.WaWa_tip_5)));
                    }
                } catch (Exception e) {
                    // JSON that cannot be parsed shows a parse-error toast.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private class DollListAdapter extends BaseAdapter {

        public DollListAdapter(Context context, ArrayList<FaJiItem> list) {
            super(context, list);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row shares one view type chosen by haveListData: 0 for dolls, 1 for the empty
            // state.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {

            // The layout follows haveListData rather than the viewType argument; both come from
            // the same flag.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_wawa_jicun, parent, false) :
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        protected DollViewHolder createHolder(ViewGroup parent, View itemView, int viewType) {
            return new DollViewHolder(itemView);
        }

        protected void bindItem(DollViewHolder holder, int position) {
            if (haveListData) {

                // Null entries are skipped and left unbound.
                FaJiItem item = (FaJiItem) getItem(position);
                if (item == null) {
                    return;
                }
                ImageLoader.load(getContext(), holder.image, ApiEndpoints.resolveImageUrl(item.img));
                holder.name.setText(item.name);
                holder.time.setText(item.time);
                // Every "n" in the pointstring template is replaced by the item's point value.
                holder.point.setText(pointstring.replace("n", item.point));
                // The exchange button gets the cached listener for this item's id, so rebinding
                // does not create a new one.
                holder.exchange.setOnClickListener(addItemListener(item.id, item));
            } else {
                // The empty-state row is sized to the RecyclerView so it fills the visible area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }


        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Passes BaseAdapter's bind hook on to the typed holder.
            bindItem((DollViewHolder) holder, position);

        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup group, View itemView, int viewType) {
            return createHolder(group, itemView, viewType);
        }
    }

    private class DollViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView name;
        public TextView time;
        public TextView point;
        public TextView exchange;

        public DollViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_wawa);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            point = (TextView) itemView.findViewById(R.id.tv_jifen);
            exchange = (TextView) itemView.findViewById(R.id.tv_duihuan);
        }
    }


}
