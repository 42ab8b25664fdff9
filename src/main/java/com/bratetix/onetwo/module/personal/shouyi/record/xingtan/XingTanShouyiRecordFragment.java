/*
 * Lists earnings records for the current user within a chosen date range, fetched page by page
 * from the w11/xingtan/yongjin endpoint and shown in a pull-to-refresh RecyclerView. Date picks
 * and pull-down reset to page 0 and replace the list, while pull-up appends the next page; all go
 * through queryRecords, which fills mRecords and then posts a XingTanShouyiRecordListData event.
 * The fragment subscribes to that event itself, and the handler ends the pull animations, hides
 * progress and switches the adapter between record rows and one full-size empty-data row. mRecords
 * stays null until the first visibility builds the list.
 */
package com.bratetix.onetwo.module.personal.shouyi.record.xingtan;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.record.TuiGuangShouyiRecordItem;
import com.bratetix.onetwo.pojo.record.TuiGuangShouyiRecordResponse;
import com.bratetix.onetwo.widget.pay.DateDialog;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class XingTanShouyiRecordFragment extends BaseFragment {


    private PullLayout pullView;
    private MyRecyclerView rv_record;

    /**
     * Backing list shared with DynamicAdapter; besides records it may hold one null entry that
     * stands for the empty-data row.
     */
    private ArrayList<TuiGuangShouyiRecordItem> mRecords;

    private DynamicAdapter mRecordAdapter;

    private TextView tv_start;
    private TextView tv_end;

    /**
     * Range bounds as epoch millis, chosen through the date dialog; the matching strings are their
     * yyyy-MM-dd forms, sent as start and end.
     */
    private long startTime;
    private long endTime;
    private String startString;
    private String endString;

    private String mPointName;


    /**
     * Zero-based page index sent as page; pageNum is the page size sent as num and also the
     * divisor that decides whether another page may exist.
     */
    private int pageNo = 0;
    private int pageNum = 15;

    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Read in onSuccess to decide whether the response replaces the list (refresh) or is appended
     * to it (load more).
     */
    private int currentMode = MODE_REFRESH;
    /**
     * Incremented for every query; a success response whose captured number no longer matches this
     * is dropped as stale.
     */
    private int mRequestSeq;


    private DateDialog mDateDialog;

    /**
     * Which bound the open date dialog edits: 0 for start, 1 for end.
     */
    private int mWitch;

    /**
     * One event instance is reused for every post, since it carries no data.
     */
    private XingTanShouyiRecordListData listDataChange = new XingTanShouyiRecordListData();
    private boolean hasRecords = false;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_xingtanshouyirecord);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so the subscriber is live for the whole
        // fragment lifetime, including before the list exists.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {


        mPointName = App.getApp().getAppConfig().point_name;
        // The default range ends now and starts at the time DateUtils.addToNow computes from now;
        // the date strings are derived later, in afterOnCreateAndFirstVisible.
        startTime = DateUtils.addToNow(5, -30);
        endTime = DateUtils.now();

        pullView.setDelayDist(150f);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();

        // startString and endString must be set before queryRecords, because it sends them.
        selecteStart();
        selecteEnd();

        // The list must exist before the query, since both callbacks and the subscriber read
        // mRecords.
        initRecordList();

        // Progress is hidden again in onRecordsChange, which runs after success and failure alike.
        showProgress();
        queryRecords();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {

        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_record = (MyRecyclerView) findViewById(R.id.rv_record);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_end = (TextView) findViewById(R.id.tv_end);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_start.setOnClickListener(this);
        tv_end.setOnClickListener(this);

        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout handler) {
                // Pull-down restarts at page 0 so the response replaces the list.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryRecords();
            }

            @Override
            public void onLoadMore(PullLayout handler) {
                // Derives the next page from what is loaded: 30 records with pageNum 15 gives
                // pageNo 2, the third zero-based page.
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
            case R.id.tv_start:
                showStart();
                break;
            case R.id.tv_end:
                showEnd();
                break;
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void showDateDialog(int witch) {
        this.mWitch = witch;
        // One dialog is created lazily and reused; its listener is replaced on each call and reads
        // mWitch, so the latest call decides which bound changes.
        if (mDateDialog == null) {
            mDateDialog = new DateDialog(getActivity());
        }
        long time = 0;
        if (witch == 0) {
            time = startTime;
        } else {
            time = endTime;
        }
        mDateDialog.setSelectedTime(time);

        mDateDialog.setListener(new DateDialog.DateSelectListener() {
            @Override
            public void onDateSelected(long lt, String s) {
                if (mWitch == 0) {
                    startTime = lt;
                    selecteStart();
                } else if (mWitch == 1) {
                    endTime = lt;
                    selecteEnd();
                }
                // A new date invalidates loaded pages, so the list restarts from page 0 and is
                // replaced.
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
        mRecordAdapter = new DynamicAdapter(getActivity(), mRecords);
        rv_record.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_record.setAdapter(mRecordAdapter);
    }

    private void queryRecords() {
        // Captured per request so the success callback can tell whether a newer query has started
        // since; e.g. changing a date during a refresh makes the count 2, and the reply tagged 1
        // is ignored.
        final int requestSeq = ++mRequestSeq;
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("page", String.valueOf(pageNo));
        param.put("num", String.valueOf(pageNum));
        param.put("userid", App.getApp().getUserInfo().userid);
        param.put("start", startString);
        param.put("end", endString);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/xingtan/yongjin?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // The footer pull is enabled only when the list holds a nonzero multiple of
                // pageNum, meaning the last page came back full: 30 enables it, 22 or 0 disables
                // it. A lone empty-row placeholder counts as size 1 and disables it too.
                if ((mRecords.size() % pageNum == 0) && mRecords.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }

                // The event is posted on failure as well, so the subscriber still ends the pull
                // animations and progress.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String s) {
                if (requestSeq != mRequestSeq) {
                    return;
                }
                try {
                    TuiGuangShouyiRecordResponse responseData = new Gson().fromJson(s, TuiGuangShouyiRecordResponse.class);
                    // Only an api_code of 200 changes the list; any other code, or an exception
                    // while parsing, leaves mRecords as it was before the footer check.
                    if (responseData.getApi_code().equals("200")) {
                        ArrayList<TuiGuangShouyiRecordItem> records = responseData.data;
                        // Refresh clears first, which also drops any empty-row placeholder; load
                        // more keeps existing rows and appends.
                        if (currentMode != MODE_LOADMORE) {
                            mRecords.clear();
                        }
                        if (records != null && records.size() != 0) {
                            mRecords.addAll(records);
                        }
                    }
                } catch (Exception e) {

                }
                if ((mRecords.size() % pageNum == 0) && mRecords.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }

                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    /**
     * ThreadMode.MAIN delivers on the main thread, so the pull layout, progress and adapter are
     * touched there whatever thread the HTTP callback ran on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordsChange(XingTanShouyiRecordListData data) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // hasRecords switches the adapter between record rows and a single empty-data row.
        if (mRecords != null) {
            // Removes an earlier placeholder so it is never counted as a record or added twice.
            mRecords.remove(null);
        }
        if (mRecords != null && mRecords.size() != 0) {
            hasRecords = true;
        } else {
            hasRecords = false;
            // a single null entry stands for the empty-data row
            mRecords.add(null);
        }
        mRecordAdapter.notifyDataSetChanged();
    }


    private class DynamicAdapter extends BaseAdapter<TuiGuangShouyiRecordItem, DynamicHolder> {

        public DynamicAdapter(Context context, ArrayList<TuiGuangShouyiRecordItem> data) {
            super(context, data);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type follows hasRecords rather than the item, so all rows share one type at
            // a time.
            if (hasRecords) {
                return 0;
            }
            return 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Chooses the layout from hasRecords exactly as getItemViewType does, so the inflated
            // layout always matches the view type.
            if (hasRecords) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_xingtan_shouyi, parent, false);
            }
            return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected DynamicHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new DynamicHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(DynamicHolder holder, int position) {
            if (hasRecords) {
                TuiGuangShouyiRecordItem record = getItem(position);
                // A null entry gets no text.
                if (record != null) {
                    holder.nickView.setText(record.nickname);
                    holder.moneyView.setText(record.money);
                    holder.shouyiView.setText(record.shouyi);
                    holder.timeView.setText(record.date);
                    holder.userNumberView.setText(record.usernumber);
                    holder.pointNameView.setText(mPointName);
                }
            } else {
                // The empty-data row is stretched to the RecyclerView's current size so it fills
                // the whole list area.
                holder.itemView.getLayoutParams().height = rv_record.getHeight();
                holder.itemView.getLayoutParams().width = rv_record.getWidth();
            }
        }

    }

    /**
     * Holds the text views of a record row; the adapter reads these fields only while hasRecords
     * is true.
     */
    private class DynamicHolder extends RecyclerView.ViewHolder {
        public TextView shouyiView;
        public TextView nickView;
        public TextView moneyView;
        public TextView timeView;
        public TextView userNumberView;
        public TextView pointNameView;

        public DynamicHolder(View itemView) {
            super(itemView);
            // The ids do not follow the field names: shouyiView maps to tv_num and moneyView to
            // tv_long.
            shouyiView = (TextView) itemView.findViewById(R.id.tv_num);
            nickView = (TextView) itemView.findViewById(R.id.tv_nick);
            moneyView = (TextView) itemView.findViewById(R.id.tv_long);
            userNumberView = (TextView) itemView.findViewById(R.id.tv_usernumber);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            pointNameView = (TextView) itemView.findViewById(R.id.tv_pointname);
        }


    }

}
