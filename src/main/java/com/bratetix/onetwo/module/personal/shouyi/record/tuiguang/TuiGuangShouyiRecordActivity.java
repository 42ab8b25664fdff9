/*
 * Displays a date-filtered, paged list of TuiGuangShouyiRecordItem rows fetched from the server,
 * with pull-down refresh and pull-up paging. afterOnCreate sets a 30-day range and issues the
 * first request. The date pickers, refresh and load-more each set paging state and then call
 * queryRecords. Each response fills mRecords and posts a GameShouyiRecordListData event through
 * EventBus, which this activity receives itself in onRecordsChange on the main thread to stop the
 * pull indicators, hide progress and redraw. The hasRecords flag, shared with RecordAdapter,
 * switches every row between the record layout and one full-size empty view.
 */
package com.bratetix.onetwo.module.personal.shouyi.record.tuiguang;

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
import com.bratetix.onetwo.module.personal.shouyi.record.game.GameShouyiRecordListData;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.record.TuiGuangShouyiRecordItem;
import com.bratetix.onetwo.pojo.record.TuiGuangShouyiRecordResponse;
import com.bratetix.onetwo.widget.pay.DateDialog;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TuiGuangShouyiRecordActivity extends BaseActivity {

    /**
     * Only MODE_LOADMORE appends a response to mRecords; any other mode clears the list first.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * pageNo is the zero-based page sent as "page"; pageNum is the page size sent as "num" and
     * also decides whether another page may exist.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    private int currentMode = MODE_REFRESH;
    /**
     * Incremented by every request so onSuccess can drop a reply that an older page or date range
     * produced after a newer request went out.
     */
    private int mRequestSeq;
    /**
     * Posted as the event that triggers onRecordsChange; the handler ignores its contents.
     */
    private GameShouyiRecordListData listDataChange = new GameShouyiRecordListData();
    private ImageView iv_back;
    private PullLayout pullView;
    private MyRecyclerView rv_record;
    private RecordAdapter mRecordAdapter;
    private ArrayList<TuiGuangShouyiRecordItem> mRecords;
    /**
     * Written only in onRecordsChange and read by RecordAdapter to pick the row layout.
     */
    private boolean hasRecords = false;
    private String mPointName;
    private TextView tv_start;
    private TextView tv_end;

    /**
     * A caller's intent is reused so its extras reach this activity; null builds a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, TuiGuangShouyiRecordActivity.class);
        } else {
            intent.setClass(context, TuiGuangShouyiRecordActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_tuiguangshouyirecord);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) { // 初始化数据，初始化界面参数
        // Label shown on every record row.
        mPointName = App.getApp().getAppConfig().point_name;
        // The range defaults to the last 30 days. selecteStart and selecteEnd must run before
        // queryRecords because the request sends the formatted strings, not these millis.
        startTime = DateUtils.addToNow(Calendar.DATE, -30);
        selecteStart();
        endTime = DateUtils.now();
        selecteEnd();
        pullView.setDelayDist(150);
        initRecordList();
        // Paired with dismissProgress in onRecordsChange, which runs on success and on failure
        // alike.
        showProgress();
        queryRecords();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_record = (MyRecyclerView) findViewById(R.id.rv_record);

        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_end = (TextView) findViewById(R.id.tv_end);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout which) { //下拉刷新
                // Refresh restarts at page 0 and replaces the list.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryRecords();
            }

            @Override
            public void onLoadMore(PullLayout which) { //上拉加载
                // The next page comes from the loaded count: 30 rows with pageNum 15 gives 30 / 15
                // = 2, the third page.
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
            case R.id.tv_start:
                showStart();
                break;
            case R.id.tv_end:
                showEnd();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Millisecond bounds of the range, shown preselected in the dialog; the formatted strings
     * below are what the request sends.
     */
    private long startTime;
    private long endTime;
    private DateDialog mDateDialog;
    /**
     * Records which bound the open dialog edits, 0 for start and 1 for end; the listener reads
     * this field because the dialog instance is reused.
     */
    private int mWitch;
    private String startString;
    private String endString;

    private void showDateDialog(int witch) {
        mWitch = witch;
        // Created once and reused; the listener is replaced on every open.
        if (mDateDialog == null) {
            mDateDialog = new DateDialog(this);
        }
        mDateDialog.setSelectedTime(witch == 0 ? startTime : endTime);
        mDateDialog.setListener(new DateDialog.DateSelectListener() {
            @Override
            public void onDateSelected(long dateTime, String dateName) {
                if (mWitch == 0) {
                    startTime = dateTime;
                    selecteStart();
                } else if (mWitch == 1) {
                    endTime = dateTime;
                    selecteEnd();
                }
                // Any date change reloads from page 0 in refresh mode.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryRecords();
            }
        });
        mDateDialog.show();
    }

    private void showStart() {
        showDateDialog(0);
    }

    private void showEnd() {
        showDateDialog(1);
    }

    /**
     * Must run after every startTime change so startString stays in step with it.
     */
    private void selecteStart() {
        startString = DateUtils.formatMillis(startTime, "yyyy-MM-dd");
        tv_start.setText(startString);
    }

    private void selecteEnd() {
        endString = DateUtils.formatMillis(endTime, "yyyy-MM-dd");
        tv_end.setText(endString);
    }

    private void initRecordList() {
        mRecords = new ArrayList<>();
        mRecordAdapter = new RecordAdapter(TuiGuangShouyiRecordActivity.this, mRecords);
        rv_record.setLayoutManager(new LinearLayoutManager(TuiGuangShouyiRecordActivity.this));
        rv_record.setAdapter(mRecordAdapter);
    }

    private void queryRecords() {
        // Captured locally so the callback can compare it with the latest mRequestSeq.
        final int requestSeq = ++mRequestSeq;
        HttpClient.ActionParam map = new HttpClient.ActionParam();
        map.put("page", String.valueOf(pageNo));
        map.put("num", String.valueOf(pageNum));
        map.put("userid", App.getApp().getUserInfo().userid);

        map.put("start", startString);
        map.put("end", endString);

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/xingtan/tuiguang?", map, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                // Pull-up is allowed only when the list holds a nonzero exact multiple of pageNum:
                // 30 rows allows it, 14 rows means the last page came back short. Failure leaves
                // mRecords unchanged but still posts the event so the indicators stop.
                if (mRecords.size() % pageNum == 0 && mRecords.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }

                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String t) {
                if (requestSeq != mRequestSeq) {
                    return;
                }

                try {
                    TuiGuangShouyiRecordResponse response = new Gson().fromJson(t, TuiGuangShouyiRecordResponse.class);
                    // Only api_code "200" changes the list; in refresh mode a 200 with no data
                    // empties it. A parse error leaves mRecords unchanged.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<TuiGuangShouyiRecordItem> data = response.data;
                        if (currentMode != MODE_LOADMORE) {
                            mRecords.clear();
                        }
                        if (data != null && data.size() != 0) {
                            mRecords.addAll(data);
                        }

                    }
                } catch (Exception e) {
                }

                // Same rule as in onFailure, applied after the new rows are merged.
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
     * MAIN thread mode runs this on the UI thread whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordsChange(GameShouyiRecordListData data) {
        // Both are finished because the event does not say which gesture started the request.
        pullView.finishRefresh();
        pullView.finishLoadMore();

        dismissProgress();

        // Drops the empty-state placeholder a previous empty result added, before emptiness is
        // judged; remove(Object) removes only the first null.
        mRecords.remove(null);
        if (mRecords != null && mRecords.size() != 0) {
            hasRecords = true;
        } else {
            hasRecords = false;
            // An empty result adds one null row, so the adapter renders a single empty-state view.
            // Because it lives in mRecords, the next refresh clears it.
            mRecords.add(null);
        }
        mRecordAdapter.notifyDataSetChanged();
    }

    private class RecordAdapter extends BaseAdapter {

        public RecordAdapter(Context context, ArrayList<TuiGuangShouyiRecordItem> datas) {
            super(context, datas);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row takes the same type from hasRecords. This keeps recycled record views and
            // empty views from being swapped after the flag changes.
            return hasRecords ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Chooses the layout from hasRecords instead of viewType; the two agree because
            // getItemViewType derives from the same flag.
            return hasRecords ? LayoutInflater.from(getContext()).inflate(R.layout.item_tuiguang_shouyi,
                    parent, false) :
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return newViewHolder(parent, view, viewType);
        }

        protected RecordViewHolder newViewHolder(ViewGroup parent, View view, int viewType) {
            return new RecordViewHolder(view);
        }

        /**
         * Every holder is a RecordViewHolder because createViewHolder always returns one.
         */
        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItemView((RecordViewHolder) viewHolder, position);
        }

        protected void bindItemView(RecordViewHolder holder, int position) {
            if (hasRecords) {
                // The null check skips any placeholder row still present.
                TuiGuangShouyiRecordItem record = (TuiGuangShouyiRecordItem) getItem(position);
                if (record != null) {
                    holder.nickView.setText(record.nickname);
                    holder.moneyView.setText(record.money);
                    holder.numView.setText(record.shouyi);
                    holder.timeView.setText(record.date);
                    holder.userNumberView.setText(record.usernumber);
                    holder.pointNameView.setText(mPointName);

                }
            } else {
                // Stretches the empty view to the list's current size so it fills the list area;
                // before layout these sizes are 0.
                holder.itemView.getLayoutParams().height = rv_record.getHeight();
                holder.itemView.getLayoutParams().width = rv_record.getWidth();
            }
        }
    }

    /**
     * On the empty-data layout these lookups may find nothing, which is harmless because the
     * fields are read only when hasRecords is true.
     */
    private class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView numView;
        public TextView nickView;
        public TextView moneyView;

        public TextView userNumberView;
        public TextView timeView;
        public TextView pointNameView;

        public RecordViewHolder(View view) {
            super(view);
            numView = (TextView) view.findViewById(R.id.tv_num);
            nickView = (TextView) view.findViewById(R.id.tv_nick);
            moneyView = (TextView) view.findViewById(R.id.tv_long);

            userNumberView = (TextView) view.findViewById(R.id.tv_usernumber);
            timeView = (TextView) view.findViewById(R.id.tv_time);
            pointNameView = (TextView) view.findViewById(R.id.tv_pointname);

        }

    }

}
