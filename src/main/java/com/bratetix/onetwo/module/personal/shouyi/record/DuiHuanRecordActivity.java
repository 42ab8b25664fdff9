/*
 * Shows the user's point-exchange records as a pull-to-refresh, paged list. queryRecords fetches
 * one page using pageNo and pageNum, then either replaces or extends mRecords depending on
 * currentMode. It allows the footer pull only when the list length is a non-zero multiple of the
 * page size, and then posts listDataChange. onRecordsChange receives that post on the main thread.
 * It ends the pull animations and the progress spinner, swaps a single null placeholder in or out,
 * and refreshes the adapter, whose row layout follows hasRecords.
 */
package com.bratetix.onetwo.module.personal.shouyi.record;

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
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.record.ExchangeRecordItem;
import com.bratetix.onetwo.pojo.record.ExchangeRecordResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 积分兑换记录
 */
public class DuiHuanRecordActivity extends BaseActivity {
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    /**
     * Zero-based page index sent as "page". A refresh resets it to 0, and load-more derives it
     * from the list length.
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num". It is also the divisor that decides whether another page may exist.
     */
    private int pageNum = 15;
    /**
     * Read by the query callback: MODE_REFRESH clears mRecords before adding the new rows, while
     * MODE_LOADMORE appends them.
     */
    private int currentMode = MODE_REFRESH;


    private ImageView iv_back;
    private PullLayout pullView;
    private MyRecyclerView rv_dynamic;
    private DuiHuanRecordActivity.ExchangeRecordAdapter mRecordAdapter;

    private ArrayList<ExchangeRecordItem> mRecords;

    /**
     * A single instance posted after every query. It carries no data; the subscriber reads
     * mRecords directly.
     */
    private DuiHuanListData listDataChange = new DuiHuanListData();
    /**
     * Decides the layout of every row. When false, mRecords holds a single null placeholder.
     */
    private boolean hasRecords = false;

    private String duihuanTxt;
    private String pointName;
    private String balanceName;

    /**
     * An intent supplied by the caller keeps its extras; only its target class is set.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, DuiHuanRecordActivity.class);
        } else {
            intent.setClass(context, DuiHuanRecordActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_duihuanrecord);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered before super.onDestroy, so
        // onRecordsChange is live for the whole activity.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Cached before the list is built because bindHolder uses these strings for every record
        // row.
        duihuanTxt = getResources().getString(R.string.ShouYi_txt_21);
        pointName = App.getApp().getAppConfig().point_name;
        balanceName = App.getApp().getAppConfig().balance_name;
        // The list and adapter must exist before queryRecords, because its callbacks add to
        // mRecords and measure it.
        initRecordList();
        showProgress();
        queryRecords();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_dynamic = (MyRecyclerView) findViewById(R.id.rv_dynamic);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout who) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryRecords();
            }

            @Override
            public void onLoadMore(PullLayout who) {
                // Load-more is only enabled when the length is a multiple of pageNum, so this
                // division is exact; for example, 30 records with pageNum 15 request page 2.
                pageNo = (mRecords.size()) / pageNum;
                currentMode = MODE_LOADMORE;
                queryRecords();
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
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initRecordList() {
        mRecords = new ArrayList<>();
        mRecordAdapter = new DuiHuanRecordActivity.ExchangeRecordAdapter(this, mRecords);
        rv_dynamic.setLayoutManager(new lib.recyclerview.LinearLayoutManager(this));
        rv_dynamic.setAdapter(mRecordAdapter);
    }

    private class ExchangeRecordAdapter extends BaseAdapter {

        public ExchangeRecordAdapter(Context context, ArrayList<ExchangeRecordItem> data) {
            super(context, data);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row shares one type, so switching between record and empty layouts depends
            // only on hasRecords.
            return hasRecords ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Inflating with the parent but without attaching gives each row layout params, which
            // bindHolder resizes for the empty view.
            return hasRecords ? LayoutInflater.from(getContext()).inflate(R.layout.item_exchange_record, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new ExchangeRecordHolder(view);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ExchangeRecordHolder) holder, position);
        }

        private void bindHolder(DuiHuanRecordActivity.ExchangeRecordHolder holder, int position) {
            if (hasRecords) {
                ExchangeRecordItem item = (ExchangeRecordItem) getItem(position);
                if (item == null) {
                    return;
                }
                holder.rmbView.setText(item.exchange_amount);
                holder.statusView.setText(item.receive_amount);
                // created_at holds seconds, so multiplying by 1000 gives the milliseconds that
                // formatMillis expects; for example, 60 becomes 60000.
                String timeStr = DateUtils.formatMillis(Long.parseLong(item.created_at) * 1000L, "yyyy-MM-dd HH:mm:ss");
                holder.timeView.setText(timeStr);
                holder.shellView.setText(item.receive_amount);
                holder.unitView.setText(balanceName);
                holder.unit1View.setText(balanceName);
                holder.tipView.setText(pointName + duihuanTxt);

            } else {
                // The placeholder row is stretched to the RecyclerView's current size so that the
                // empty layout fills the list area.
                holder.itemView.getLayoutParams().height = rv_dynamic.getHeight();
                holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
            }
        }
    }

    /**
     * Serves both row layouts; its views are only read when hasRecords is true, since the lookups
     * run against whichever layout was inflated.
     */
    private class ExchangeRecordHolder extends RecyclerView.ViewHolder {

        public TextView shellView;
        public TextView statusView;
        public TextView timeView;
        public TextView rmbView;
        public TextView unitView;
        public TextView unit1View;
        public TextView tipView;

        public ExchangeRecordHolder(View itemView) {
            super(itemView);
            shellView = (TextView) itemView.findViewById(R.id.tv_shell);
            statusView = (TextView) itemView.findViewById(R.id.tv_status);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            rmbView = (TextView) itemView.findViewById(R.id.tv_rmb);
            unitView = (TextView) itemView.findViewById(R.id.tv_unit);
            unit1View = (TextView) itemView.findViewById(R.id.tv_unit1);
            tipView = (TextView) itemView.findViewById(R.id.tv_tip);
        }
    }

    private void queryRecords() {
        HttpClient.ActionParam p = new HttpClient.ActionParam();
        // The callback uses currentMode as it stands when the response arrives, not as it was when
        // the request was sent.
        p.put("page", String.valueOf(pageNo));
        p.put("num", String.valueOf(pageNum));
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/exchange/list?", p, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // On failure mRecords is left untouched, but the footer check still runs on its
                // current length. That length can include the null placeholder: a length of 1
                // keeps the footer off when pageNum is 15.
                if (mRecords.size() % pageNum == 0 && mRecords.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posting even on failure makes sure onRecordsChange still ends the pull
                // animations and dismisses the progress spinner.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String object) {
                try {

                    // A parse error or a non-200 code leaves mRecords as it was, and the empty
                    // catch skips to the footer check below.
                    ExchangeRecordResponse responseData = new Gson().fromJson(object, ExchangeRecordResponse.class);
                    if (responseData.getApi_code().equals("200")) {
                        ArrayList<ExchangeRecordItem> data = responseData.data;
                        //刷新，就清空之前的缓存
                        if (currentMode != MODE_LOADMORE) {
                            mRecords.clear();
                        }

                        if (data != null && data.size() != 0) {
                            mRecords.addAll(data);
                        }
                    }
                } catch (Exception e) {

                }
                // Example: 15 or 30 rows allow another load-more, while 0, 7 or 22 rows turn it
                // off, because a length that is not a multiple means the last page came back
                // short.
                if (mRecords.size() % pageNum == 0 && mRecords.size() != 0) {//说明可能还有数据
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Delivered through EventBus to onRecordsChange so that the list update runs on
                // the main thread.
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordsChange(DuiHuanListData e) {//刷新数据
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Removes the placeholder left by a previous call before the check, so at most one null is
        // ever in the list.
        mRecords.remove(null);
        if (mRecords == null || mRecords.size() == 0) {
            hasRecords = false;
            mRecords.add(null);//加一个null，用于显示空布局
        } else {
            hasRecords = true;
        }
        // A full refresh is needed because hasRecords changes the view type of every row at once.
        mRecordAdapter.notifyDataSetChanged();
    }
}
