/*
 * Lists entries fetched with the get_room_wan action and the user token, and forwards back, add
 * and row taps to a WanManageListener. afterOnCreate sets up the adapter over mItems and then
 * requests the list; the response handler refills mItems in place and posts a WanListData event,
 * which this fragment's own onListChange receives on the main thread to refresh the adapter. Row
 * taps go through ItemClickListener objects cached per item id. The EventBus registration lasts
 * from onCreate to onDestroy.
 */
package com.bratetix.onetwo.module.room.anchor;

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

public class WanManageFragment extends BaseFragment {

    private WanAdapter mAdapter;
    private ArrayList<WanItem> mItems;
    private ImageView iv_back;
    private TextView tv_add;
    private MyRecyclerView rv_list;

    /**
     * Reused event object; posting it only signals a refresh and carries no data.
     */
    private WanListData wanListData = new WanListData();

    private WanManageListener listener;

    /**
     * Holds one click listener per item id, kept until onDestroy clears the map.
     */
    private HashMap<String, ItemClickListener> mMsgClick;
    /**
     * Shown in place of an empty or "-1" amount; loaded in afterOnCreate.
     */
    private String defaultMoney;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_wan_manage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Order matters: defaultMoney must be set before rows bind, and initList must create
        // mItems and the adapter before the response handler writes to them.
        defaultMoney = getResources().getString(R.string.Wan_txt_1);
        initList();
        getWanList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_add = (TextView) findViewById(R.id.tv_add);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_add.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_back:
                if (listener != null) {
                    listener.onBack();
                }
                break;
            case R.id.tv_add:
                if (listener != null) {
                    listener.onAdd();
                }
                break;
        }
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearMsgClick();
        super.onDestroy();
    }

    /**
     * The adapter is given mItems itself; getWanList later clears and refills this same list
     * instead of assigning a new one.
     */
    private void initList() {
        mItems = new ArrayList<>();
        mAdapter = new WanAdapter(getActivity(), mItems);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_list.setAdapter(mAdapter);
    }

    /**
     * On network failure it only shows a toast and leaves the list as it was; no event is posted
     * then.
     */
    private void getWanList() {
        showProgress();
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.setAction("get_room_wan");
        param.put("token", App.getApp().getUserInfo().token);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);

                try {
                    Gson gson = new Gson();
                    WanListResponse res = gson.fromJson(response,
                            WanListResponse.class);
                    // On code "200" the list is replaced even when data is null or empty, so a
                    // response with no data clears the screen to zero rows. Any other code keeps
                    // the old rows and shows the text from getApi_msg.
                    if (res.getApi_code().equals("200")) {
                        ArrayList<WanItem> items = res.data;

                        mItems.clear();
                        if (items != null && items.size() != 0) {
                            mItems.addAll(items);
                        }
                        EventBus.getDefault().post(wanListData);
                    } else {
                        showToastShort(res.getApi_msg(getResources().getString(R.string.Wan_tip_1)));
                    }

                } catch (Exception e) {
                    // Reached on parse errors, including a null result from Gson for an empty
                    // body; the rows stay unchanged.
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }
        });
    }

    /**
     * Runs on the main thread whichever thread posted, so the adapter is refreshed on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListChange(WanListData data) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over WanItem rows; its overrides of createViewHolder and afterBindViewHolder route
     * to newViewHolder and bindItem.
     */
    private class WanAdapter extends BaseAdapter {
        public WanAdapter(Context context, ArrayList<WanItem> items) {
            super(context, items);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            LayoutInflater inf = LayoutInflater.from(getContext());
            return inf.inflate(R.layout.item_wan_manage, parent, false);
        }

        protected ItemHolder newViewHolder(ViewGroup parent, View contentView, int type) {
            return new ItemHolder(contentView);
        }

        protected void bindItem(ItemHolder holder, int position) {


            WanItem item = (WanItem) getItem(position);

            holder.titleView.setText(item.title);
            holder.introView.setText(item.introduce);

            String money = item.money;
            // Empty or "-1" amounts show defaultMoney: money "-1" displays the Wan_txt_1 text,
            // while "50" displays 50.
            if (TextUtils.isEmpty(money) || "-1".equals(money)) {
                holder.balanceView.setText(defaultMoney);
            } else {
                holder.balanceView.setText(money);
            }

            // Reuses the cached listener for this item id and points it at the item just bound.
            holder.itemView.setOnClickListener(addItemClick(item));
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return newViewHolder(parent, itemView, viewType);
        }


    }

    /**
     * Looks up the three text views once per inflated row, so binding does no further lookups.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView balanceView;
        public TextView introView;

        public ItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            balanceView = (TextView) itemView.findViewById(R.id.tv_balance);
            introView = (TextView) itemView.findViewById(R.id.tv_intr);
        }
    }

    /**
     * Creates the map lazily, then fetches or creates the listener keyed by item.id and always
     * updates its item, so after a list refresh a tap reports the newest data for that id.
     */
    private ItemClickListener addItemClick(WanItem item) {
        if (mMsgClick == null) {
            mMsgClick = new HashMap<>();
        }
        ItemClickListener listener = mMsgClick.get(item.id);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mMsgClick.put(item.id, listener);
        }
        listener.item = item;
        return listener;
    }

    private void clearMsgClick() {
        if (mMsgClick != null) {
            mMsgClick.clear();
        }
    }

    /**
     * In onClick, listener is the fragment's WanManageListener, read at tap time, so one set after
     * binding still gets the tap; while it is null, taps are ignored.
     */
    private class ItemClickListener implements View.OnClickListener {
        public WanItem item;

        public ItemClickListener(WanItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(item);
            }
        }
    }

    /**
     * Replaces any earlier listener; back, add and row taps all go to this one object.
     */
    public void setListener(WanManageListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the three user actions this list screen exposes; the fragment only reports
     * them.
     */
    public interface WanManageListener {
        public void onBack();

        public void onItemClick(WanItem item);

        public void onAdd();
    }
}
