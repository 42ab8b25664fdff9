/*
 * Shows the user's withdrawal history as a paged list. afterOnCreate builds the list and requests
 * page 0. Pull-down refresh and pull-up load-more set pageNo and currentMode, then call
 * queryRecords. The HTTP callback merges the page into mRecords, allows a footer pull only when
 * the last page looked full, and posts the shared listDataChange event. onRecordsChange then stops
 * the pull indicators and progress, turns an empty list into a single null placeholder row, sets
 * hasRecords and refreshes the adapter; the adapter's view type, layout and binding all follow
 * that flag.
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
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.record.WithDrawRecordItem;
import com.bratetix.onetwo.pojo.record.WithDrawRecordResponse;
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
 * Withdrawal records, loaded a page at a time with pull-to-refresh and load-more. Every request,
 * whether it succeeds or fails, ends by posting listDataChange, so onRecordsChange always runs
 * on the main thread afterwards.
 */
public class TixianRecordActivity extends BaseActivity {
    private ImageView iv_back;
    private PullLayout pullView;
    private MyRecyclerView rv_dynamic;
    /**
     * Zero-based page index sent as "page". Refresh resets it to 0, and load-more derives it from
     * the number of records already held.
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num". It also decides whether another page may exist: the footer pull is
     * enabled only when the record count is a non-zero multiple of it.
     */
    private int pageNum = 15;
    private ArrayList<WithDrawRecordItem> mRecords;
    private TixianRecordAdapter mRecordAdapter;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Read by onSuccess to choose between replacing mRecords (refresh) and appending to it
     * (load-more). It is set just before each queryRecords call, so it reflects the latest
     * request.
     */
    private int currentMode = MODE_REFRESH;
    /**
     * One reused event object that carries no data; only its type routes it to onRecordsChange.
     */
    private TiXianListData listDataChange;
    /**
     * True only when mRecords holds real records. The adapter picks its row layout from this
     * flag, not from the position.
     */
    private boolean hasRecords;
    /**
     * Status labels, read from resources once in afterOnCreate and used by bindHolder for status
     * 1, status 0 and any other value.
     */
    private String txsuccess;
    private String txing;
    private String txfail;

    /**
     * Reuses the caller's intent, extras included, and retargets it to this activity; a null
     * intent is replaced by a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, TixianRecordActivity.class);
        } else {
            intent.setClass(context, TixianRecordActivity.class);
        }
        context.startActivity(intent);
    }

    public TixianRecordActivity() {
        listDataChange = new TiXianListData();
        hasRecords = false;
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tixianrecord);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate puts the subscriber in place before anything the base
        // class runs during creation; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        txsuccess = getResources().getString(R.string.ShouYi_txt_16);
        txing = getResources().getString(R.string.ShouYi_txt_17);
        txfail = getResources().getString(R.string.ShouYi_txt_18);

        // The list and adapter must exist before the first request, because the callbacks and
        // onRecordsChange read mRecords and mRecordAdapter.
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
            public void onRefresh(PullLayout pullLayout2) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryRecords();
            }

            @Override
            public void onLoadMore(PullLayout pullLayout2) {
                // The next page follows from the count already held; for example, 30 records at 15
                // per page gives page 2, the third page. Load-more is only pullable when the count
                // is an exact multiple of pageNum, so this division has no remainder.
                pageNo = mRecords.size() / pageNum;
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
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initRecordList() {
        mRecords = new ArrayList<>();
        mRecordAdapter = new TixianRecordAdapter(this, mRecords);
        rv_dynamic.setLayoutManager(new LinearLayoutManager(this));
        rv_dynamic.setAdapter(mRecordAdapter);
    }

    /**
     * Sends one page request with the current pageNo and pageNum. Both callbacks end by posting
     * listDataChange, so the UI is updated even when the request fails or the reply is unusable.
     */
    private void queryRecords() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("page", String.valueOf(pageNo));
        param.put("num", String.valueOf(pageNum));

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/withdraw/list?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // A failure leaves mRecords as it is, and the footer follows the records already
                // held: 15 stays pullable, while 7 or 0 does not.
                if (mRecords.size() % pageNum == 0 && mRecords.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    WithDrawRecordResponse responsedata = gson.fromJson(s, WithDrawRecordResponse.class);
                    // Only a "200" api code changes the list. Any other code, or a reply Gson
                    // can't parse, leaves mRecords unchanged and falls through to the footer
                    // update and post below.
                    if (responsedata.getApi_code().equals("200")) {
                        ArrayList<WithDrawRecordItem> records = responsedata.data;
                        // Refresh replaces the list, which also drops a null placeholder left by
                        // an earlier empty result; load-more appends to it.
                        if ( currentMode != MODE_LOADMORE) {
                            mRecords.clear();
                        }
                        if (records != null && records.size() != 0) {
                            mRecords.addAll(records);
                        }
                    }

                } catch (Exception e) {
                }

                // A full page suggests more may follow: 30 records gives true, while 37 gives
                // false because 37 % 15 is 7.
                if (mRecords.size() % pageNum == 0 && mRecords.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }
        });
    }


    /**
     * EventBus calls this on the main thread whatever thread posted the event, so views can be
     * touched here. Both pull states are finished because the event does not say which request
     * ended.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordsChange(TiXianListData data) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Drops the placeholder from a previous empty result, so it is not counted as a real
        // record below.
        mRecords.remove(null);
        // The list is never left empty. An empty result becomes one null row with hasRecords
        // false, so the adapter draws a single view.
        if (mRecords == null || mRecords.size() == 0) {
            hasRecords = false;
            // placeholder row that shows the empty-data layout
            mRecords.add(null);
        } else {
            hasRecords = true;
        }

        mRecordAdapter.notifyDataSetChanged();

    }

    private class TixianRecordAdapter extends BaseAdapter {
        public TixianRecordAdapter(Context context, ArrayList<WithDrawRecordItem> list) {
            super(context, list);
        }

        @Override
        public int getItemViewType(int position) {
            if (hasRecords) {
                return 0;
            }
            return 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {

            // hasRecords is set before notifyDataSetChanged, so the inflated layout matches the
            // view type.
            if (hasRecords) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_withdraw_record, parent, false);
            } else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createHolder(parent, itemView, viewType);
        }

        protected TixianRecordViewHolder createHolder(ViewGroup parent, View itemView, int viewType) {
            return new TixianRecordViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((TixianRecordViewHolder) holder, position);
        }

        protected void bindHolder(TixianRecordViewHolder holder, int position) {
            if (hasRecords) {
                // When hasRecords is true, onRecordsChange found real records and no placeholder,
                // so each position holds a WithDrawRecordItem.
                WithDrawRecordItem data = (WithDrawRecordItem) getItem(position);
                if (data != null) {
                    // Status 1 and status 0 each get their own label; every other value, negative
                    // or above 1, shows txfail.
                    if (data.status == 1) {
                        holder.statusText.setText(txsuccess);
                    } else if (data.status == 0) {
                        holder.statusText.setText(txing);
                    } else {
                        holder.statusText.setText(txfail);
                    }
                    // created_at is a decimal string of seconds. Multiplying by 1000 gives the
                    // milliseconds formatMillis expects, so "1500000000" becomes 1500000000000.
                    holder.timeText.setText(DateUtils.formatMillis(Long.parseLong(data.created_at) * 1000, "yyyy-MM-dd HH:mm:ss"));
                    holder.shellText.setText(data.amount);
                }
            } else {
                // The placeholder row is sized to the list's current width and height, so the
                // empty-data layout fills the whole list area.
                holder.itemView.getLayoutParams().height = rv_dynamic.getHeight();
                holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
            }
        }

    }

    /**
     * Holds the three text views of a record row. findViewById returns null for ids the empty-data
     * layout lacks, and bindHolder only reads these fields when hasRecords is true.
     */
    private class TixianRecordViewHolder extends RecyclerView.ViewHolder {
        public TextView shellText;
        public TextView statusText;
        public TextView timeText;

        public TixianRecordViewHolder(View itemView) {
            super(itemView);
            shellText = (TextView) itemView.findViewById(R.id.tv_shell);
            statusText = (TextView) itemView.findViewById(R.id.tv_status);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }


}
