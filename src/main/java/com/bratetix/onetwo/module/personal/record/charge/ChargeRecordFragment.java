/*
 * Loads charge records page by page from the w11/usercharge endpoint into a pull-to-refresh
 * RecyclerView. A pull down resets to page 0 and replaces the list, while a pull up works out the
 * next page from how many rows are held and appends to them. Each request result, success or
 * failure, posts a ChargeListData event on EventBus, and the main-thread subscriber
 * onListDataChange stops the pull indicators, hides progress and redraws. An empty list is shown
 * as one null row that the adapter draws as a full-size empty-data view, switched by haveListData.
 */
package com.bratetix.onetwo.module.personal.record.charge;

import android.annotation.SuppressLint;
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
import com.bratetix.onetwo.pojo.record.ChargeRecordItem;
import com.bratetix.onetwo.pojo.record.ChargeRecordResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("ValidFragment")
public class ChargeRecordFragment extends BaseFragment {
    private PullLayout pullView;
    private MyRecyclerView rv_users;
    private ChargeRecordAdapter mRecordAdapter;
    private ArrayList<ChargeRecordItem> mRecords;
    private static final int MODE_LOADMORE = 1;
    private static final int MODE_REFRESH = 0;
    /**
     * Read in onSuccess: MODE_REFRESH clears mRecords before adding the response, while
     * MODE_LOADMORE appends.
     */
    private int currentMode = MODE_REFRESH;
    /**
     * Zero-based page sent as the "page" parameter; onRefresh resets it to 0 and onLoadMore
     * derives it from mRecords.size().
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num". The paging arithmetic and the load-more check both assume the
     * server returns up to this many rows per page.
     */
    private int pageNum = 15;
    private String balanceName;//余额名称
    private String successTxt;//充值成功
    private String failTxt;//充值失败

    /**
     * One shared event instance is posted after every request; it carries no data and only
     * triggers onListDataChange.
     */
    private ChargeListData listDataChange = new ChargeListData();
    /**
     * Decides the adapter's view type for every row at once: true draws charge rows, false draws
     * the single empty-data row.
     */
    private boolean haveListData = true;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_chargerecord);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration here is paired with unregister in onDestroy, so the subscriber receives
        // events for the whole life of the fragment.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The unit text shown on each row comes from the app config rather than a string resource.
        balanceName = App.getApp().getAppConfig().balance_name;
        successTxt = getResources().getString(R.string.Record_txt_6);
        failTxt = getResources().getString(R.string.Record_txt_7);
        pullView.setDelayDist(150f);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The list and the first request wait until the page is first visible. mRecords stays null
        // until then.
        initData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {

            @Override
            public void onRefresh(PullLayout pullLayout) {
                // A refresh always asks for page 0, and onSuccess then clears the old rows because
                // the mode is MODE_REFRESH.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getChargeRecords();
            }

            @Override
            public void onLoadMore(PullLayout pullLayout) {
                // The next page is the count of full pages already held; for example, 30 rows with
                // pageNum 15 gives pageNo 2, the third page.
                pageNo = mRecords.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getChargeRecords();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops events from reaching this fragment once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initData() {
        // initList must run before getChargeRecords, because both callbacks read mRecords and
        // would fail on null.
        initList();
        showProgress();
        getChargeRecords();
    }

    private void initList() {
        mRecords = new ArrayList<>();
        mRecordAdapter = new ChargeRecordAdapter(getActivity(), mRecords);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mRecordAdapter);
    }

    /**
     * 获取充值记录
     */
    private void getChargeRecords() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        // Both values are sent as strings; for example, the first load sends page=0 and num=15.
        params.put("page", String.valueOf(pageNo));
        params.put("num", String.valueOf(pageNum));

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/usercharge?", params, new HttpCallback() {

            @Override
            public void onFailure(Throwable exception) {
                // On failure the list is left unchanged, and the footer stays pullable only if the
                // held rows fill whole pages.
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
                    // Parsing sits inside the try, so a malformed body or a null api_code is
                    // swallowed, and the footer update and event below still run.
                    ChargeRecordResponse response = new Gson().fromJson(s, ChargeRecordResponse.class);
                    // A code other than "200", or an unparseable body, leaves mRecords as it was.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<ChargeRecordItem> records = response.data;
                        // Refresh replaces the list only after a "200" response, so a failed
                        // refresh keeps the old rows on screen.
                        if (currentMode != MODE_LOADMORE) {
                            mRecords.clear();
                        }
                        if (records != null && records.size() != 0) {
                            mRecords.addAll(records);
                        }
                    }
                } catch (Exception e) {
                }

                // The footer is enabled only when the count is a non-zero multiple of pageNum: 15
                // or 30 rows allow another page, 22 rows mean the last page came back short, and 0
                // rows disables it.
                if (mRecords.size() % pageNum == 0 && mRecords.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // The UI is updated through the EventBus subscriber rather than here, and the MAIN
                // thread mode of that subscriber puts the work on the main thread.
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    /**
     * Both pull indicators are finished regardless of which one started the request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ChargeListData data) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();

        // If an event arrives before initData has built the list, only the indicators and the
        // progress view are reset.
        if (mRecords == null) {
            return;
        }
        // Drops the placeholder added by an earlier empty result, so it is never counted as a
        // record or kept alongside real rows.
        mRecords.remove(null);
        // An empty list gets a single null entry so the adapter has exactly one row to draw as the
        // empty-data view.
        if (mRecords.size() == 0) {
            haveListData = false;
            mRecords.add(null);
        } else {
            haveListData = true;
        }

        mRecordAdapter.notifyDataSetChanged();
    }

    private class ChargeRecordAdapter extends BaseAdapter {

        public ChargeRecordAdapter(Context context, ArrayList<ChargeRecordItem> data) {
            super(context, data);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row gets the same type, 0 for records and 1 for the empty view, so the two
            // kinds never appear together.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // The layout is chosen from haveListData at inflation time, which matches the viewType
            // returned above.
            return haveListData ?
                    LayoutInflater.from(getContext()).inflate(R.layout.item_charge_record, parent, false) :
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            // The same holder type is used for the empty-data layout; its fields are read only
            // when haveListData is true, so the empty row never touches them.
            return new ChargeViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (haveListData) {
                final ChargeViewHolder viewHolder = (ChargeViewHolder) holder;
                final ChargeRecordItem item = (ChargeRecordItem) getItem(position);
                // The null check skips any placeholder row. created_at is parsed as whole seconds
                // and multiplied by 1000 before formatMillis; for example, "60" becomes 60000 ms.
                if (item != null) {
                    //判断充值状态
                    if (item.status == 1) {
                        // Status 1 shows successTxt; every other status value shows failTxt.
                        viewHolder.statusText.setText(successTxt);
                    } else {
                        viewHolder.statusText.setText(failTxt);
                    }
                    //设置时间
                    viewHolder.timeText.setText(DateUtils.formatMillis(Long.parseLong(item.created_at) * 1000, "yyyy-MM-dd HH:mm:ss"));
                    //设置金额
                    viewHolder.rmbText.setText(item.amount);
                    // amount and balanceadd are shown as given, with no formatting; the unit label
                    // comes from balanceName.
                    viewHolder.shellText.setText(item.balanceadd);
                    //设置单位
                    viewHolder.unitText.setText(balanceName);
                }
            } else {
                // Sizing the empty-data row to the RecyclerView's current size makes it fill the
                // visible list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }

    private class ChargeViewHolder extends RecyclerView.ViewHolder {
        public TextView rmbText;//人民币
        public TextView shellText;//贝壳
        public TextView statusText;//状态
        public TextView timeText;//时间
        public TextView unitText;//单位

        public ChargeViewHolder(View itemView) {
            super(itemView);
            rmbText = (TextView) itemView.findViewById(R.id.tv_rmb);
            shellText = (TextView) itemView.findViewById(R.id.tv_shell);
            statusText = (TextView) itemView.findViewById(R.id.tv_status);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            unitText = (TextView) itemView.findViewById(R.id.tv_unit);
        }
    }
}
