/*
 * Shows the user's point balance and a fixed list of exchange amounts, and posts a chosen amount
 * to the exchange endpoint. Config values (point name, balance name and rate) are read once after
 * creation, and the adapter uses them when it binds each row. Each row's click goes through a
 * listener cached per position, which calls exchange with the formatted amount. The balance label
 * is filled from App's stored user info at start, and again whenever a UserInfo event arrives on
 * EventBus. That covers the time between registration in onCreate and removal in onDestroy.
 */
package com.bratetix.onetwo.module.personal.shouyi;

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
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.personal.shouyi.record.DuiHuanRecordActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.AutoMeasureLinearLayoutManager;
import lib.util.NumberUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class ExchangeActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_exchangerecord;
    private TextView tv_point;
    private MyRecyclerView rv_list;
    /**
     * Exchange amounts in display order; initList fills it and the adapter binds rows from it.
     */
    private ArrayList<Float> mList;
    private ExchangeValueAdapter mAdapter;
    private String pointName;
    private String balanceName;
    private TextView tv_pointname;
    /**
     * Multiplier from config applied to each amount to get the value shown beside it; stays 1
     * until afterOnCreate reads the config.
     */
    private float rate = 1;

    /**
     * A given Intent is reused, so its extras carry over, and only retargeted at this activity; a
     * null Intent gets a fresh one.
     */
    public static void startFrom(Context context, Intent it) {
        if (it == null) {
            it = new Intent(context, ExchangeActivity.class);
        } else {
            it.setClass(context, ExchangeActivity.class);
        }
        context.startActivity(it);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pointexchange);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, so the subscriber is in place before any
        // base-class setup runs.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Names and rate are read before initList, so rows bound afterwards use them.
        pointName = App.getApp().getAppConfig().point_name;
        balanceName = App.getApp().getAppConfig().balance_name;
        rate = App.getApp().getAppConfig().duihuan_bili;
        initList();
        // Passing null is fine: the handler ignores its argument and shows the balance stored in
        // App right away, before any event arrives.
        onUserInfoChanged(null);
        getSelfUserInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_pointname = (TextView) findViewById(R.id.tv_pointname);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_exchangerecord = (TextView) findViewById(R.id.tv_exchangerecord);
        tv_point = (TextView) findViewById(R.id.tv_point);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
    }


    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The header shows balance_name here, while each row's point label shows point_name.
        tv_pointname.setText(App.getApp().getAppConfig().balance_name);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_exchangerecord.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_exchangerecord:
                DuiHuanRecordActivity.startFrom(this, null);
                break;
        }
    }

    /**
     * Binds each Float amount to a row showing the amount and its rate-scaled value.
     */
    private class ExchangeValueAdapter extends BaseAdapter<Float, ExchangeViewHolder> {


        public ExchangeValueAdapter(Context context, ArrayList<Float> amounts) {
            super(context, amounts);
        }


        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_exchange_value, parent, false);
        }

        @Override
        protected ExchangeViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new ExchangeViewHolder(view);
        }

        @Override
        protected void afterBindViewHolder(ExchangeViewHolder holder, int position) {
            float item = getItem(position);
            holder.pointView.setText(NumberUtil.format(item, "0"));
            // The second figure is rate times the amount, so rate 1.5 and item 200 give 300 before
            // formatting with the "0" pattern.
            holder.shellView.setText(NumberUtil.format(rate * item, "0"));
            holder.unitView.setText(balanceName);
            holder.pointNameView.setText(pointName);
            // Listeners come from a per-position cache, so rebinding a row reuses its listener
            // rather than creating one.
            holder.itemView.setOnClickListener(addItemListener(position, item));
        }
    }

    /**
     * Holds the four text views of an exchange row, looked up once when the holder is created.
     */
    private class ExchangeViewHolder extends RecyclerView.ViewHolder {

        public TextView pointView;
        public TextView shellView;
        public TextView unitView;
        public TextView pointNameView;

        public ExchangeViewHolder(View itemView) {
            super(itemView);
            pointView = (TextView) itemView.findViewById(R.id.tv_point);
            shellView = (TextView) itemView.findViewById(R.id.tv_shell);
            unitView = (TextView) itemView.findViewById(R.id.tv_unit);
            pointNameView = (TextView) itemView.findViewById(R.id.tv_pointname);
        }
    }


    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registration in onCreate; clearing the cache drops the
        // listeners created for rows.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    /**
     * Delivered on the main thread, so the setText call here runs on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo info) {
        tv_point.setText(App.getApp().getUserInfo().point);
    }

    private void initList() {
        // The amounts are fixed in code; adding or reordering entries changes which amount each
        // row position carries.
        mList = new ArrayList<>();
        mList.add(100f);
        mList.add(200f);
        mList.add(300f);
        mList.add(500f);
        mList.add(1000f);
        mAdapter = new ExchangeValueAdapter(this, mList);
        rv_list.setLayoutManager(new AutoMeasureLinearLayoutManager(this));
        rv_list.setAdapter(mAdapter);
    }

    /**
     * Click handler bound to one amount; it sends that amount as a string formatted with the "0"
     * pattern.
     */
    private class ExchangeItemClickListener implements View.OnClickListener {
        private float amount;

        public ExchangeItemClickListener(float amount) {
            this.amount = amount;
        }

        @Override
        public void onClick(View v) {
            exchange(NumberUtil.format(amount, "0"));
        }
    }

    private void exchange(String amount) {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        // The amount arrives already formatted by the clicked row's listener.
        params.put("amount", amount);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/exchange?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable ex) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String result) {
                // An exception from Gson parsing or from reading the parsed result lands in the
                // catch, which shows the parse-error tip.
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(result, ResponseResult.class);
                    String api_Code = responseResult.getApi_code();
                    // Only code "200" counts as success; the message comes from getApi_msg given a
                    // local success string, and user info is requested again so the balance can
                    // update.
                    if (api_Code.equals("200")) {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.ShouYi_tip_2)));
                        getSelfUserInfo();
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.ShouYi_tip_1)));
                    }

                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

            }
        });

    }


    /**
     * Maps adapter position to its click listener; created lazily on first bind and emptied in
     * onDestroy.
     */
    private HashMap<Integer, ExchangeItemClickListener> mItemClickListeners;

    /**
     * Returns the listener cached for index, creating one with amount only on the first call.
     * Later calls for the same index keep that first amount.
     */
    private ExchangeItemClickListener addItemListener(int index, float amount) {
        if (mItemClickListeners == null) {
            mItemClickListeners = new HashMap<>();
        }
        ExchangeItemClickListener listener = mItemClickListeners.get(index);
        if (listener == null) {
            listener = new ExchangeItemClickListener(amount);
            mItemClickListeners.put(index, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mItemClickListeners != null) {
            mItemClickListeners.clear();
        }
    }
}
