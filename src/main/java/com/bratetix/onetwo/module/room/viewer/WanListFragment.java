/*
 * Shows the list of items for one room, fetched from the server, and reports back-button and row
 * taps to a WanListListener. The room number comes from the "roomnumber" bundle argument, and
 * afterOnCreate builds the adapter over the shared mItems list before requesting data. A good
 * reply refills mItems and posts a WanListData event, which this same fragment receives on the
 * main thread to refresh the adapter. The fragment registers with EventBus in onCreate and
 * unregisters in onDestroy, where it also empties the cache of row click listeners.
 */
package com.bratetix.onetwo.module.room.viewer;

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
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.wan.WanItem;
import com.bratetix.onetwo.pojo.wan.WanListResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WanListFragment extends BaseFragment {
    /**
     * One shared instance is posted for every refresh; it carries no data.
     */
    private WanListData wanListData = new WanListData();
    private ImageView iv_back;
    private MyRecyclerView rv_list;
    /**
     * This is the same list object the adapter holds, so it is cleared and refilled in place,
     * never replaced.
     */
    private ArrayList<WanItem> mItems;
    private WanAdapter mAdapter;
    /**
     * Text shown when an item's money is empty or "-1"; loaded in afterOnCreate before any row
     * binds.
     */
    private String defaultMoney;
    /**
     * Created on first bind, keyed by item id, emptied in onDestroy.
     */
    private HashMap<String, ItemClickListener> mMsgClick;
    private String mRoomNumber;
    /**
     * May be null, in which case back and row clicks do nothing.
     */
    private WanListListener listener;

    public interface WanListListener {
        void onBackClick();
        void onItemClick(WanItem wanItem);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_wan_list);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // Bundle.getString gives null for a missing key, and that null is then sent as the room
        // number.
        mRoomNumber = bundle.getString("roomnumber");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onListChange never runs and the list stays blank after the reply.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultMoney = getResources().getString(R.string.Wan_txt_1);
        // initList needs rv_list from onFindView, and must run before getWanList because the reply
        // writes into mItems.
        initList();
        getWanList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                if (listener != null) {
                    listener.onBackClick();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the register in onCreate so EventBus no longer holds this destroyed fragment.
        EventBus.getDefault().unregister(this);
        clearMsgClick();
        super.onDestroy();
    }

    private void initList() {
        mItems = new ArrayList<WanItem>();
        // The adapter keeps a reference to mItems, so later changes to that list show after a
        // notify.
        mAdapter = new WanAdapter(getActivity(), mItems);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_list.setAdapter(mAdapter);
    }

    private void getWanList() {
        // Each callback dismisses this only while the fragment is still added.
        showProgress();
        HttpClient.ActionParam p = new HttpClient.ActionParam();
        p.setAction("get_room_wan_room");
        p.put("roomnumber", mRoomNumber);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", p, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                // A reply that comes after the user left has no screen to show on.
                if (!isAdded()) {
                    return;
                }
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                // Same guard as onFailure; getResources throws on a detached fragment.
                if (!isAdded()) {
                    return;
                }

                try {
                    WanListResponse response = new Gson().fromJson(t, WanListResponse.class);
                    // Only the exact string "200" counts as success; an empty body or missing code
                    // throws and is handled by the catch, which shows the parse-error toast.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<WanItem> items = response.data;
                        // Clearing first means a null or empty data array empties the visible list
                        // instead of keeping old rows.
                        mItems.clear();
                        if (items != null && items.size() != 0) {
                            mItems.addAll(items);
                        }
                        // The adapter refresh runs in onListChange, delivered on the main thread.
                        EventBus.getDefault().post(wanListData);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Wan_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }

                // Reached after success, an error code, or a parse failure alike.
                dismissProgress();

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListChange(WanListData data) {
        // Redraws every row, since the whole list was replaced.
        mAdapter.notifyDataSetChanged();
    }


    private class WanAdapter extends BaseAdapter {

        public WanAdapter(Context context, ArrayList<WanItem> mItems) {
            super(context, mItems);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_wan_manage, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View convertView, int viewType) {
            return newViewHolder(parent, convertView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createViewHolder always returns a WanViewHolder through
            // newViewHolder.
            bindHolder((WanViewHolder) holder, position);
        }

        protected WanViewHolder newViewHolder(ViewGroup parent, View convertView, int viewType) {
            return new WanViewHolder(convertView);
        }

        protected void bindHolder(WanViewHolder holder, int position) {
            WanItem item = (WanItem) getItem(position);
            holder.titleView.setText(item.title);
            holder.introView.setText(item.introduce);

            String money = item.money;
            // For example, money "" or "-1" shows defaultMoney, while "30" shows "30".
            if (TextUtils.isEmpty(money) || "-1".equals(money)) {
                holder.balanceView.setText(defaultMoney);
            } else {
                holder.balanceView.setText(money);
            }
            // Rows with the same id get the same listener object, which keeps the WanItem it was
            // first created with.
            holder.itemView.setOnClickListener(addItemClick(item));
        }

    }

    private class WanViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView balanceView;
        public TextView introView;

        public WanViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            balanceView = (TextView) itemView.findViewById(R.id.tv_balance);
            introView = (TextView) itemView.findViewById(R.id.tv_intr);
        }
    }

    // Click listeners are cached per item id so rebinding reuses them
    private ItemClickListener addItemClick(WanItem item) {
        if (mMsgClick == null) {
            mMsgClick = new HashMap<>();
        }
        // A null id is a valid HashMap key, so all items without an id share one listener.
        ItemClickListener listener = mMsgClick.get(item.id);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mMsgClick.put(item.id, listener);
        }
        return listener;
    }

    private class ItemClickListener implements View.OnClickListener {
        public WanItem item;

        public ItemClickListener(WanItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // This is the fragment's listener field, read at click time, so setListener can be
            // called after rows are bound.
            if (listener != null) {
                listener.onItemClick(item);
            }
        }
    }

    private void clearMsgClick() {
        if (mMsgClick != null) {
            // Dropping the listeners releases the WanItem objects they hold; the next bind would
            // rebuild them.
            mMsgClick.clear();
        }
    }

    public void setListener(WanListListener listener) {
        // Replaces any earlier listener; passing null silences clicks.
        this.listener = listener;
    }
}
