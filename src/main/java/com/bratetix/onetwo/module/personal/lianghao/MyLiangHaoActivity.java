/*
 * Lists the user's LiangHao items in a two-column grid; a tap on a cell activates that item, and
 * tv_plus renews the active one. queryMyLiangHao fetches the list, refills mLiangHaoItems in place
 * and posts the shared LiangHaolistData token. onListDataChange, run on the main thread, then ends
 * the refresh state and redraws the adapter. activateLiangHao updates the active flags locally and
 * posts the same token, while buy reloads the list from the server. Each cell's click listener is
 * cached by item id in mActivateListeners, and the cache is emptied whenever a successful reload
 * replaces the list.
 */
package com.bratetix.onetwo.module.personal.lianghao;

import android.content.Context;
import android.content.Intent;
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
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.mulianghao.MyLiangHaoItem;
import com.bratetix.onetwo.pojo.mulianghao.MyLiangHaoResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyLiangHaoActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_plus;
    private MyRecyclerView rv_lianghaolist;
    private PullLayout pullView;

    /**
     * A single token instance reused for every post. It carries no data and only signals that a
     * list request ended or the flags changed.
     */
    private LiangHaolistData listDataChange = new LiangHaolistData();
    /**
     * The list object handed to HorseAdapter; reloads clear and refill this same instance.
     */
    private ArrayList<MyLiangHaoItem> mLiangHaoItems;
    private HorseAdapter mAdapter;
    /**
     * Cell width in pixels, half the screen width; cells are half as tall as they are wide. A 1080
     * px wide screen gives 540 x 270 cells.
     */
    private int mCoverSize;
    /**
     * Created on first bind; it maps each item id to its listener so rebinding a cell reuses that
     * listener.
     */
    private HashMap<String, HorseActiveListener> mActivateListeners;
    /**
     * Label shown instead of a day count for items without a positive price.
     */
    private String yongjiu;


    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyLiangHaoActivity.class);
        } else {
            intent.setClass(context, MyLiangHaoActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mylianghao);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the events posted by queryMyLiangHao are delivered to
        // onListDataChange.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        yongjiu = getResources().getString(R.string.MLiangHao_txt_4);
        // No footer: the whole list comes in one request, so only pull-to-refresh reloads it.
        pullView.setNeedFooter(false);
        // Must come before queryMyLiangHao, whose callback writes mLiangHaoItems and notifies
        // mAdapter.
        initLiangHaoList();
        // Dismissed by onListDataChange once the first fetch succeeds or fails.
        showProgress();
        queryMyLiangHao();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_plus = (TextView) findViewById(R.id.tv_plus);
        rv_lianghaolist = (MyRecyclerView) findViewById(R.id.rv_lianghaolist);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_plus.setOnClickListener(this);

        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {

                queryMyLiangHao();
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
            case R.id.tv_plus:
                // Renews the first active item; with none active, the tap does nothing.
                MyLiangHaoItem item = getActiveLiangHao();
                if (item != null) {
                    buy(item.id);
                }
                break;
        }
    }

    /**
     * Linear scan that returns the first non-null item with active == 1, or null when the list is
     * empty or none is active.
     */
    private MyLiangHaoItem getActiveLiangHao() {
        for (MyLiangHaoItem item : mLiangHaoItems) {
            if (item != null && item.active == 1) {
                return item;
            }
        }
        return null;
    }

    private void initLiangHaoList() {
        mCoverSize = DisplayUtils.getDisplayMetrics(this).widthPixels / 2;
        mLiangHaoItems = new ArrayList<>();
        mAdapter = new HorseAdapter(this, mLiangHaoItems);
        rv_lianghaolist.setLayoutManager(new GridLayoutManager(this, 2));
        rv_lianghaolist.setAdapter(mAdapter);
    }

    private void queryMyLiangHao() {

        String url = ApiEndpoints.API_BASE_URL + "w11/users/haoma?";
        HttpClient.getInstance().get(url, null,
                new HttpCallback() {
                    @Override
                    public void onSuccess(String responseInfo) {
                        try {
                            // Only api_code "200" replaces the list; any other code keeps the old
                            // items. A parse error, or a null result from empty input, is
                            // swallowed.
                            MyLiangHaoResponse response = new Gson().fromJson(responseInfo, MyLiangHaoResponse.class);
                            if (response.getApi_code().equals("200")) {
                                ArrayList<MyLiangHaoItem> data = response.data;
                                mLiangHaoItems.clear();
                                // The cached listeners hold the old item objects, so they are
                                // dropped along with them.
                                clearItemListener();
                                if (data != null && data.size() != 0) {
                                    mLiangHaoItems.addAll(data);
                                }
                            }
                        } catch (Exception e) {

                        }
                        // Posted on every path, success or failure, so the refresh indicator and
                        // progress dialog always close.
                        EventBus.getDefault().post(listDataChange);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        EventBus.getDefault().post(listDataChange);
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(LiangHaolistData data) {
        // Runs on the main thread whatever thread the HTTP callback used.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();

        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();

    }


    private void buy(String id) {
        showProgress();
        // Renews the given item by id with a new, unfilled ActionParam.
        String url = ApiEndpoints.API_BASE_URL + "w11/haoma/renew/" + id + "?";
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        HttpClient.getInstance().post(url, param,
                new HttpCallback() {
                    @Override
                    public void onSuccess(String responseInfo) {
                        try {
                            ResponseResult result = new Gson().fromJson(responseInfo, ResponseResult.class);
                            if (result.getApi_code().equals("200")) {
                                // getApi_msg is given a local fallback tip. On success, both the
                                // user info and the list are reloaded.
                                showToastShort(result.getApi_msg(getResources().getString(R.string.MLiangHao_tip_1)));
                                getSelfUserInfo();
                                queryMyLiangHao();
                            } else {
                                showToastShort(result.getApi_msg(getResources().getString(R.string.MLiangHao_tip_2)));
                            }
                        } catch (Exception e) {
                            showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                        }
                        // Closes the progress for every parse outcome; the reload started above
                        // ends through onListDataChange.
                        dismissProgress();

                    }

                    @Override
                    public void onFailure(Throwable error) {
                        showToastShort(getResources().getString(R.string.Tip_Net_E));
                        dismissProgress();
                    }
                });
    }


    /**
     * Activates one item on the server with a GET, then mirrors the change locally without
     * refetching.
     */
    private void activateLiangHao(final MyLiangHaoItem chosen) {
        showProgress();
        String url = ApiEndpoints.API_BASE_URL + "w11/users/haoma/active/" + chosen.id + "?";

        HttpClient.getInstance().get(url, null,
                new HttpCallback() {
                    @Override
                    public void onSuccess(String responseInfo) {
                        try {
                            ResponseResult result = new Gson().fromJson(responseInfo, ResponseResult.class);
                            if (result.getApi_code().equals("200")) {
                                showToastShort(result.getApi_msg(getResources().getString(R.string.MLiangHao_tip_3)));
                                // Clearing every flag before setting chosen leaves chosen as the
                                // only item marked active in the local list.
                                for (MyLiangHaoItem item : mLiangHaoItems) {
                                    item.active = 0;
                                }

                                chosen.active = 1;
                                // Redraws the grid through onListDataChange, which also dismisses
                                // the progress; the dismissProgress call below covers the other
                                // paths.
                                EventBus.getDefault().post(listDataChange);
                                getSelfUserInfo();

                            } else {
                                showToastShort(result.getApi_msg(getResources().getString(R.string.MLiangHao_tip_4)));
                            }
                        } catch (Exception e) {
                            showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                        }
                        dismissProgress();

                    }

                    @Override
                    public void onFailure(Throwable error) {
                        super.onFailure(error);
                        showToastShort(getResources().getString(R.string.Tip_Net_E));
                        dismissProgress();
                    }
                });
    }


    /**
     * Binds mLiangHaoItems into grid cells and sizes each cell from mCoverSize.
     */
    private class HorseAdapter extends BaseAdapter {


        public HorseAdapter(Context mContext, ArrayList<MyLiangHaoItem> mDataList) {
            super(mContext, mDataList);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_mylianghaolist, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View convertView, int viewType) {
            return new HorseViewHolder(convertView);
        }


        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            HorseViewHolder vh = (HorseViewHolder) holder;
            bindHolder(vh, position);
        }

        protected void bindHolder(HorseViewHolder vh, int position) {
            MyLiangHaoItem item = (MyLiangHaoItem) getItem(position);

            // A null item returns early, leaving the holder showing whatever it showed before.
            if (item == null) {
                return;
            }
            // Set on every bind, because recycled cells are reused across positions.
            vh.itemView.getLayoutParams().width = mCoverSize;
            vh.itemView.getLayoutParams().height = mCoverSize / 2;
            vh.nameView.setText(item.haoma_info.haoma);
            // 当靓号有效时
            if (item.active == 1) {
                vh.validView.setVisibility(View.VISIBLE);
            } else {
                vh.validView.setVisibility(View.INVISIBLE);
            }

            // Priced items show whole days left, (expiration - now) / 86,400,000 ms, truncated and
            // clamped at 0. With 36 hours left this gives 1; an expired item gives 0.
            if (item.haoma_info.price > 0) {
                String expiration = item.expiration;
                // An empty expiration falls back to the time for 0 ms, which lies in the past and
                // so shows 0 days.
                if (TextUtils.isEmpty(expiration)) {
                    expiration = DateUtils.formatMillis(0, "yyyy-MM-dd HH:mm:ss");
                }
                long time = DateUtils.parseToMillis(expiration, "yyyy-MM-dd HH:mm:ss");
                long now = DateUtils.now();
                long day = (time - now) / (1000 * 60 * 60 * 24);
                if (day < 0) {
                    day = 0;
                }
                vh.dayView.setText(String.valueOf(day));
                vh.unitView.setVisibility(View.VISIBLE);
            } else {
                // Items priced 0 or less show the yongjiu label with the unit hidden.
                vh.dayView.setText(yongjiu);
                vh.unitView.setVisibility(View.GONE);
            }

            // The listener comes from the id cache, so repeated binds of one item share a single
            // listener.
            vh.itemView.setOnClickListener(addItemListener(item.id, item));


        }
    }


    /**
     * Looks up the cell's views once for each inflated item view.
     */
    private class HorseViewHolder extends RecyclerView.ViewHolder {
        private ImageView validView;
        private TextView nameView;
        private TextView dayView;
        private TextView unitView;
        public ImageView noUserView;

        public HorseViewHolder(View convertView) {
            super(convertView);
            unitView = (TextView) convertView.findViewById(R.id.tv_unit);
            dayView = (TextView) convertView.findViewById(R.id.tv_day);
            nameView = (TextView) convertView.findViewById(R.id.tv_name);
            validView = (ImageView) convertView.findViewById(R.id.iv_valid);
            noUserView = (ImageView) convertView.findViewById(R.id.iv_nouser);

        }
    }

    /**
     * Returns the cached listener for id, or creates one bound to item. A second item with the
     * same id gets the first item's listener until the cache is cleared.
     */
    private HorseActiveListener addItemListener(String id, MyLiangHaoItem item) {
        if (mActivateListeners == null) {
            mActivateListeners = new HashMap<>();
        }
        HorseActiveListener hl = mActivateListeners.get(id);
        if (hl == null) {
            hl = new HorseActiveListener(item);
            mActivateListeners.put(id, hl);
        }
        return hl;
    }

    /**
     * Does nothing while the map has not yet been created.
     */
    private void clearItemListener() {
        if (mActivateListeners != null) {
            mActivateListeners.clear();
        }
    }

    /**
     * Keeps the item it was created with, and a tap activates exactly that object.
     */
    private class HorseActiveListener implements View.OnClickListener {

        private MyLiangHaoItem item;

        public HorseActiveListener(MyLiangHaoItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            activateLiangHao(item);
        }
    }
}
