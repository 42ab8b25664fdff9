/*
 * Lists the current user's game earnings between two dates, one page at a time. afterOnCreate sets
 * the range to the last 30 days, formats both ends into startString and endString, and requests
 * page 0. Pull-to-refresh, load-more and picking a new date in the shared DateDialog all go
 * through queryRecords. Each request carries a sequence number, so a success reply from an older
 * request is dropped once a newer one has started. Accepted replies replace or extend mRecords.
 * onRecordsChange then finishes the pull states, adds a null placeholder when the list is empty
 * and sets hasRecords, which drives the adapter's view type, layout and binding.
 */
package com.bratetix.onetwo.module.personal.shouyi.record.game;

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
import com.bratetix.onetwo.pojo.record.GameShouyiRecordItem;
import com.bratetix.onetwo.pojo.record.GameShouyiRecordResponse;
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

/**
 * Game earnings for the current user over a date range, which defaults to the last 30 days. Each
 * request ends by posting listDataChange, successful or not.
 */
public class GameShouyiRecordActivity extends BaseActivity {
    private ImageView iv_back;
    private PullLayout pullView;
    private MyRecyclerView rv_record;
    /**
     * Zero-based page index. Refresh and every date change reset it to 0; load-more derives it
     * from the number of records held.
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num". A non-zero multiple of it in mRecords is what enables the footer
     * pull.
     */
    private int pageNum = 15;
    private ArrayList<GameShouyiRecordItem> mRecords;
    private GameShouyiRecordAdapter mRecordAdapter;
    private TextView tv_start;
    private TextView tv_end;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    private int currentMode = MODE_REFRESH;
    /**
     * Counter incremented by every queryRecords call. Each request keeps its own copy, and
     * onSuccess compares that copy with this field to detect a newer request.
     */
    private int mRequestSeq;
    private GameShouyiRecordListData listDataChange;
    private boolean hasRecords;
    /**
     * Created on first use and then reused for both dates. Its listener is replaced on each
     * showDateDialog call.
     */
    private DateDialog mDateDialog;
    /**
     * Copy of the showDateDialog argument, read by the listener when a date is picked. The most
     * recent call therefore decides which field changes.
     */
    private int mWitch;
    /**
     * Range ends in epoch milliseconds. The request sends only their yyyy-MM-dd forms, held in
     * startString and endString.
     */
    private long startTime;
    private long endTime;
    private String startString;
    private String endString;

    /**
     * Reuses the caller's intent, extras included, and retargets it to this activity; a null
     * intent is replaced by a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, GameShouyiRecordActivity.class);
        } else {
            intent.setClass(context, GameShouyiRecordActivity.class);
        }
        context.startActivity(intent);
    }

    public GameShouyiRecordActivity() {
        listDataChange = new GameShouyiRecordListData();
        hasRecords = false;
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_gameshouyirecord);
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
        // The start is today minus 30 days through addToNow with Calendar.DATE; endTime below is
        // the current moment.
        int addday = -30;
        startTime = DateUtils.addToNow(Calendar.DATE, addday);
        // These set startString and endString, which queryRecords sends. They must therefore run
        // before the first request below.
        selecteStart();
        endTime = DateUtils.now();
        selecteEnd();


        pullView.setDelayDist(150);
        initRecordList();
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
            public void onRefresh(PullLayout pullLayout) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryRecords();
            }

            @Override
            public void onLoadMore(PullLayout pullLayout) {
                // The next page follows from the count held; for example, 45 records at 15 per
                // page gives page 3. The footer allows this only for exact multiples, so nothing
                // is skipped or repeated.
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

    // whitch: 0 edits the start date, 1 the end date
    private void showDateDialog(int whitch) {
        mWitch = whitch;
        if (mDateDialog == null) {
            mDateDialog = new DateDialog(this);
        }
        // Opens the dialog on the date already chosen for the field being edited.
        mDateDialog.setSelectedTime(whitch == 0 ? startTime : endTime);
        mDateDialog.setListener(new DateDialog.DateSelectListener() {
            @Override
            public void onDateSelected(long selectedTime, String format) {
                if (mWitch == 0) {
                    startTime = selectedTime;
                    selecteStart();
                } else if (mWitch == 1) {
                    endTime = selectedTime;
                    selecteEnd();
                }
                // Any date change restarts at page 0 in refresh mode, so the rows from the old
                // range are replaced rather than extended.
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
     * Keeps startString and the start label in step with startTime. The string has day precision,
     * so the time of day in startTime is not sent.
     */
    private void selecteStart() {
        startString = DateUtils.formatMillis(startTime, "yyyy-MM-dd");
        tv_start.setText(startString);
    }

    /**
     * Same as selecteStart, for endTime, endString and the end label.
     */
    private void selecteEnd() {
        endString = DateUtils.formatMillis(endTime, "yyyy-MM-dd");
        tv_end.setText(endString);
    }


    private void initRecordList() {
        mRecords = new ArrayList<>();
        mRecordAdapter = new GameShouyiRecordAdapter(this, mRecords);
        rv_record.setLayoutManager(new LinearLayoutManager(this));
        rv_record.setAdapter(mRecordAdapter);
    }

    private void queryRecords() {
        // Each request claims the next number. For example, a refresh gets 3; if a date pick then
        // starts request 4, the reply to request 3 fails the check in onSuccess and is ignored.
        final int requestSeq = ++mRequestSeq;
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("page", String.valueOf(pageNo));
        param.put("num", String.valueOf(pageNum));
        // userid is read from the app's current user info on every request.
        param.put("userid", App.getApp().getUserInfo().userid);
        // Both dates are sent as the yyyy-MM-dd strings set by selecteStart and selecteEnd.
        param.put("start", startString);
        param.put("end", endString);

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/game/shouyi_jilu?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // A failure leaves mRecords as it is, and the footer follows the records already
                // held: 30 stays pullable, while 12 or 0 does not.
                if (mRecords.size() % pageNum == 0 && mRecords.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String s) {
                // A stale success returns before touching mRecords or posting. The newer request's
                // own callback posts the event.
                if (requestSeq != mRequestSeq) {
                    return;
                }
                try {
                    Gson gson = new Gson();
                    GameShouyiRecordResponse responsedata = gson.fromJson(s, GameShouyiRecordResponse.class);
                    // Only a "200" api code changes the list. Another code, or a reply Gson can't
                    // parse, leaves mRecords unchanged and still reaches the footer update and
                    // post.
                    if (responsedata.getApi_code().equals("200")) {
                        ArrayList<GameShouyiRecordItem> records = responsedata.data;
                        // Refresh and date changes replace the list, which also clears any earlier
                        // placeholder; load-more appends to it.
                        if (currentMode != MODE_LOADMORE) {
                            mRecords.clear();

                        }
                        if (records != null && records.size() != 0) {
                            mRecords.addAll(records);

                        }
                    }

                } catch (Exception e) {

                }

                // A full page suggests more may follow: 15 gives true, while 22 gives false
                // because 22 % 15 is 7.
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
     * EventBus calls this on the main thread, so views can be touched here. Both pull states are
     * finished because the event does not say which request ended.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecordsChange(GameShouyiRecordListData data) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Drops the placeholder from a previous empty result, so it is not counted as a real
        // record below.
        mRecords.remove(null);
        // An empty result leaves exactly one null row with hasRecords false, so one empty-data
        // view is drawn.
        if (mRecords == null || mRecords.size() == 0) {
            hasRecords = false;
            // placeholder row that shows the empty-data layout
            mRecords.add(null);
        } else {
            hasRecords = true;
        }
        mRecordAdapter.notifyDataSetChanged();

    }

    private class GameShouyiRecordAdapter extends BaseAdapter {
        public GameShouyiRecordAdapter(Context context, ArrayList<GameShouyiRecordItem> list) {
            super(context, list);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type depends only on hasRecords: 0 for earnings rows, 1 for the empty-data
            // row.
            if (hasRecords) {
                return 0;
            }
            return 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {

            // The layout follows hasRecords, which is set before notifyDataSetChanged.
            if (hasRecords) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_gameshouyi, parent, false);
            } else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createHolder(parent, itemView, viewType);
        }

        protected GameShouyiRecordViewHolder createHolder(ViewGroup parent, View itemView, int viewType) {
            return new GameShouyiRecordViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((GameShouyiRecordViewHolder) holder, position);
        }

        protected void bindHolder(GameShouyiRecordViewHolder holder, int position) {
            if (hasRecords) {
                // When hasRecords is true, every position holds a GameShouyiRecordItem, whose name
                // and money strings are shown as supplied.
                GameShouyiRecordItem data = (GameShouyiRecordItem) getItem(position);
                if (data != null) {
                    holder.gameText.setText(data.name);
                    holder.numText.setText(data.money);
                }
            } else {
                // The placeholder row is sized to the list's current width and height, so the
                // empty-data layout fills the whole list area.
                holder.itemView.getLayoutParams().height = rv_record.getHeight();
                holder.itemView.getLayoutParams().width = rv_record.getWidth();
            }
        }

    }

    /**
     * Holds the game name and amount views of a row. They are null for the empty-data layout if it
     * lacks these ids, and bindHolder only uses them when hasRecords is true.
     */
    private class GameShouyiRecordViewHolder extends RecyclerView.ViewHolder {
        public TextView numText;
        public TextView gameText;

        public GameShouyiRecordViewHolder(View itemView) {
            super(itemView);
            numText = (TextView) itemView.findViewById(R.id.tv_num);
            gameText = (TextView) itemView.findViewById(R.id.tv_game);
        }
    }


}
