/*
 * Loads the horse catalogue once, when the fragment first becomes visible, and shows it as a
 * three-column grid grouped by category. The server's groups are flattened into the single mHorses
 * list, with a full-width header entry in front of each group, and the adapter reads that same
 * list. The request callback only updates mHorses and then posts a ZuoJiaListData event. The
 * main-thread subscriber then hides the progress indicator and refreshes the adapter. Tapping a
 * horse opens ZuoJiaBuyActivity through a click listener cached per horse id.
 */
package com.bratetix.onetwo.module.zuojia;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.application.base.BaseGroupAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.shop.HorseGroup;
import com.bratetix.onetwo.pojo.shop.HorseItem;
import com.bratetix.onetwo.pojo.shop.HorseListResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.GridLayoutManager;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZuoJiaListFragment extends BaseFragment {

    private MyRecyclerView rv_zuojia;
    private HorseGroupAdapter mGroupAdapter;
    /**
     * Shared with the adapter by reference; updates must clear and refill this list rather than
     * replace it, or the adapter keeps showing the old one.
     */
    private ArrayList<HorseItem> mHorses;
    /**
     * Click listeners keyed by horse id, created lazily in addHorseListener and emptied whenever
     * the list is replaced or the fragment is destroyed.
     */
    private HashMap<String, HorseClickListener> mHorseListeners;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_zuojialist);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so onHorseListChange receives events
        // while the fragment exists.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        rv_zuojia = findViewById(R.id.rv_zuojia);
    }

    /**
     * The adapter must exist before the request starts, because the callback writes to mHorses and
     * the subscriber calls mGroupAdapter. The progress shown here is dismissed by
     * onHorseListChange, which every request outcome reaches.
     */
    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        showProgress();
        initHorseList();
        queryAllHorse();
    }

    private void initHorseList() {
        mHorses = new ArrayList<>();
        mGroupAdapter = new HorseGroupAdapter(getActivity(), mHorses);
        GridLayoutManager groupLayoutManager = new GridLayoutManager(getActivity(), 3);

        // Header entries (isInVisible true) take all 3 spans so each group starts on a new row;
        // horse entries take 1 span.
        groupLayoutManager.setSpanSizeLookup(new android.support.v7.widget.GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mHorses.get(position).isInVisible ? 3 : 1;
            }
        });

        rv_zuojia.setLayoutManager(groupLayoutManager);
        rv_zuojia.setAdapter(mGroupAdapter);
    }

    private void queryAllHorse() {

        // No query parameters are sent. Failure posts zuoJiaListData directly, and success posts
        // it even when parsing throws, so the progress indicator is dismissed in every case.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/horse/list?", null,
                new HttpCallback() {
                    @Override
                    public void onFailure(Throwable error) {
                        EventBus.getDefault().post(zuoJiaListData);
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            Gson gson = new Gson();
                            HorseListResponse groupResponse = gson.fromJson(response, HorseListResponse.class);
                            if (groupResponse.getApi_code().equals("200")) {
                                ArrayList<HorseGroup> datas = groupResponse.data;
                                // The list and listeners are replaced only on api_code "200". Any
                                // other code leaves the previous list on screen.
                                // If flattenGroups throws, for example on a group with a null horses
                                // list, the previous list is kept.
                                ArrayList<HorseItem> horses = (datas != null && datas.size() != 0)
                                        ? flattenGroups(datas) : new ArrayList<HorseItem>();
                                // Listeners are cleared together with the list because the cached
                                // ones hold the previous HorseItem objects; later bindings then
                                // create fresh listeners.
                                mHorses.clear();
                                clearHorseListener();
                                mHorses.addAll(horses);
                            }
                        } catch (Exception e) {
                            Log.e("ZuoJiaListFragment", "Failed to parse horse list", e);
                        }

                        EventBus.getDefault().post(zuoJiaListData);
                    }
                });
    }

    /**
     * Each group contributes one header entry followed by its horses, all tagged with the group's
     * type, name and index (typeid as a string, p_position as an int). For example, group A with 4
     * horses and group B with 2 give [hdrA, a0, a1, a2, a3, hdrB, b0, b1], with a0, a3 and b0
     * marked as first in their row. A group with an empty horses list adds no header but still
     * advances the index.
     */
    private ArrayList<HorseItem> flattenGroups(ArrayList<HorseGroup> groups) {
        ArrayList<HorseItem> flattened = new ArrayList<>();
        int index = 0;
        for (HorseGroup group : groups) {
            ArrayList<HorseItem> list = group.horses;
            int size = list.size();
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    // The header is created inside the loop at i == 0, which is why an empty group
                    // gets none.
                    HorseItem header = new HorseItem();
                    header.type = group.type;
                    header.typeid = String.valueOf(index);
                    header.typename = group.name;
                    header.isInVisible = true;
                    header.isfirstcolumn = true;
                    header.p_position = index;
                    flattened.add(header);
                }
                // Horse objects from the response are modified in place and added as they are.
                HorseItem horseItem = list.get(i);
                horseItem.type = group.type;
                horseItem.typeid = String.valueOf(index);
                horseItem.typename = group.name;
                horseItem.isInVisible = false;
                // Because the header fills a whole row, horse i starts a row of three exactly when
                // i % 3 == 0.
                if (i % 3 == 0) {
                    horseItem.isfirstcolumn = true;
                } else {
                    horseItem.isfirstcolumn = false;
                }
                horseItem.p_position = index;
                flattened.add(horseItem);
            }
            index++;
        }
        return flattened;
    }

    @Override
    public void onDestroy() {
        // Drops the cached listeners, each of which holds a HorseItem and this fragment, before
        // unregistering from EventBus.
        clearHorseListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //-----------------------------------EventBus--------------------------------------------------

    private ZuoJiaListData zuoJiaListData = new ZuoJiaListData();

    /**
     * Called on the main thread after every list request; the event carries nothing because the
     * data is already in mHorses.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHorseListChange(ZuoJiaListData event) {
        dismissProgress();
        mGroupAdapter.notifyDataSetChanged();//整个列表刷新
    }

    //点击商品事件，跳转到商品详情页
    private class HorseClickListener implements View.OnClickListener {
        private HorseItem horse;

        public HorseClickListener(HorseItem item) {
            horse = item;
        }

        @Override
        public void onClick(View v) {
            // Opens the purchase screen with the horse this listener was created for.
            ZuoJiaBuyActivity.startFrom(getContext(), horse);
        }
    }

    /**
     * Returns the cached listener for id and creates it on first use. A later item with the same
     * id reuses the first item's listener, so a tap opens the horse the listener was created with,
     * until clearHorseListener empties the cache.
     */
    private HorseClickListener addHorseListener(String id, HorseItem item) {
        if (mHorseListeners == null) {
            mHorseListeners = new HashMap<>();
        }
        HorseClickListener listener = mHorseListeners.get(id);
        if (listener == null) {
            listener = new HorseClickListener(item);
            mHorseListeners.put(id, listener);
        }

        return listener;
    }

    private void clearHorseListener() {
        if (mHorseListeners != null) {
            mHorseListeners.clear();
        }
    }

    //--------------------------------列表个性化属性--------------------------------------------------
    private class HorseGroupAdapter extends BaseGroupAdapter {

        /**
         * True only when the user's VIP end time is positive and greater than DateUtils.now() /
         * 1000; missing user info or any other exception leaves it false. It is computed once,
         * when the adapter is built.
         */
        private boolean vipValid = false;

        public HorseGroupAdapter(Context context, ArrayList<HorseItem> list) {
            super(context, list);
            try {
                long vipTime = App.getApp().getUserInfo().getVipTimeUtilLong();
                if (vipTime > 0) {
                    long now = DateUtils.now() / 1000;
                    if (now < vipTime) {
                        vipValid = true;
                    } else {
                        vipValid = false;
                    }
                } else {
                    vipValid = false;
                }
            } catch (Exception e) {
                vipValid = false;
            }
        }

        @Override
        public View createItemView(ViewGroup viewGroup, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_horselist, viewGroup, false);
        }

        @Override
        public View createGroupItemView(ViewGroup viewGroup, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_horse_group, viewGroup, false);
        }

        /**
         * The base adapter passes plain ViewHolders; this cast relies on createGroupHolder having
         * built a GroupHolder.
         */
        @Override
        public void bindGroupHolder(RecyclerView.ViewHolder holder, int position) {
            bindGroupHolder((GroupHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createGroupHolder(ViewGroup viewGroup, View view, int viewType) {
            return newGroupHolder(viewGroup, view, viewType);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, View view, int viewType) {
            return newItemHolder(viewGroup, view, viewType);
        }

        protected GroupHolder newGroupHolder(ViewGroup viewGroup, View view, int viewType) {
            return new GroupHolder(view);
        }

        protected ItemHolder newItemHolder(ViewGroup viewGroup, View view, int viewType) {
            return new ItemHolder(view);
        }

        /**
         * This cast relies on createViewHolder having built an ItemHolder for every item row.
         */
        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ItemHolder) holder, position);
        }

        protected void bindItemHolder(final ItemHolder holder, final int position) {
            int spanCount = 3;
            // Cells are square and a third of the screen width, so a display 1080 pixels wide
            // gives 360 by 360 pixel cells.
            int singleWidth = DisplayUtils.getDisplayMetrics(getContext()).widthPixels / spanCount;
            HorseItem horseItem = (HorseItem) getItem(position);
            // An entry flagged as a header gets zero height here, so it takes no space if it is
            // bound as an item.
            if (horseItem.isInVisible) {
                holder.itemView.getLayoutParams().height = 0;
            } else {
                holder.itemView.getLayoutParams().width = singleWidth;
                holder.itemView.getLayoutParams().height = singleWidth;

                ImageLoader.loadResized(getContext(), holder.image, 150, 150, ApiEndpoints.resolveImageUrl(horseItem.images));
                holder.nameText.setText(horseItem.name);
                holder.priceText.setText(String.valueOf(horseItem.price));
                holder.unitText.setText(horseItem.aging_unit);
            }
            //点击商品事件，跳转到商品详情页
            holder.itemView.setOnClickListener(addHorseListener(horseItem.id, horseItem));
        }

        /**
         * The header colour cycles through four backgrounds by group index: p_position 0 is green,
         * 1 red, 2 orange, 3 blue and 4 green again. p_position comes from a non-negative counter,
         * so one branch always applies.
         */
        public void bindGroupHolder(final GroupHolder holder, int position) {
            HorseItem horseItem = (HorseItem) getItem(position);
            holder.typeText.setText(horseItem.typename);
            if (horseItem.p_position % 4==0){
                holder.typeText.setBackgroundResource(R.drawable.green_horselist_bg);
            } else if (horseItem.p_position % 4==1){
                holder.typeText.setBackgroundResource(R.drawable.red_horselist_bg);
            } else if (horseItem.p_position % 4==2){
                holder.typeText.setBackgroundResource(R.drawable.ora_horselist_bg);
            } else if (horseItem.p_position % 4==3){
                holder.typeText.setBackgroundResource(R.drawable.blue_horselist_bg);
            }
        }

        @Override
        public long getHeaderId(int position) {
            return super.getHeaderId(position);
        }

        /**
         * Entries that begin a grid row, meaning each header and every third horse, report a
         * header to the base adapter.
         */
        @Override
        public boolean showHeader(int position) {
            HorseItem horseItem = (HorseItem) getItem(position);
            return horseItem.isfirstcolumn;
        }

        /**
         * The header key is the group index as a string, shared by the group's header and all of
         * its horses.
         */
        @Override
        public String getHeaderString(int position) {
            HorseItem horseItem = (HorseItem) getItem(position);
            return horseItem.typeid;
        }

    }

    /**
     * Holder for group header rows; typeText shows the group name with its cycling background.
     */
    private class GroupHolder extends RecyclerView.ViewHolder {
        public TextView typeText;

        public GroupHolder(View itemView) {
            super(itemView);
            typeText = itemView.findViewById(R.id.tv_type);
        }
    }

    /**
     * Holder for one horse cell; its views are filled in bindItemHolder.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView priceText;
        private TextView unitText;
        private ImageView image;

        public ItemHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            priceText = itemView.findViewById(R.id.tv_price);
            unitText = itemView.findViewById(R.id.tv_unit);
            image = itemView.findViewById(R.id.iv_car);
        }
    }

}
