/*
 * Shows a horizontal strip of pictures fetched from a detail endpoint and opens a large-picture
 * activity when one is tapped. loadDetail parses the HTTP response with Gson, refills the picItems
 * list the adapter was built on, and then posts a WaWaDetailData marker. onDynamicDataChange
 * receives that marker on the main thread and refreshes the adapter, so new pictures appear only
 * while the view is registered. Each bound row gets a click listener cached per position, and the
 * cache is emptied whenever the list is refilled or the view unregisters.
 */
package com.bratetix.onetwo.widget.view.wawaroombottom.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.pojo.shop.wawa.WaWaDetail;
import com.bratetix.onetwo.pojo.shop.wawa.WaWaDetailResponse;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.widget.activity.largepic.LargePicActivity;
import com.bratetix.onetwo.widget.activity.largepic.PicItem;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WaWaRoomDetailRL extends RelativeLayout {
    private LinearLayout rootView;
    private MyRecyclerView picList;
    private PicAdapter adapter;
    private WaWaDetail detail;
    /**
     * The same list object is handed to the adapter, so refilling it here changes what the adapter
     * shows once it is notified.
     */
    private ArrayList<PicItem> picItems;
    /**
     * One intent is reused for every tap, and its extras are overwritten each time.
     */
    private Intent clickIntent;
    /**
     * Keyed by adapter position, so rebinding a row reuses its listener instead of allocating a
     * new one.
     */
    private HashMap<Integer, PicClickListener> clickListeners;
    private WaWaDetailData detailData = new WaWaDetailData();

    public WaWaRoomDetailRL(Context context) {
        super(context);
        initViews();
    }

    public WaWaRoomDetailRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WaWaRoomDetailRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WaWaRoomDetailRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        rootView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_wawaroom_detail, this, false);
        picList = (MyRecyclerView) rootView.findViewById(R.id.rv_detail);
        // Inflated without attaching and then added as this view's only child.
        addView(rootView);

        setupList();
    }

    private void setupList() {
        picItems = new ArrayList<>();
        adapter = new PicAdapter(getContext(), picItems);
        // not reversed
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        picList.setLayoutManager(layoutManager);
        picList.setAdapter(adapter);
    }


    public void loadDetail() {
        String url = ApiEndpoints.API_BASE_URL + "w11/post/detail/303?";
        HttpClient.getInstance().get(url, null,
                new HttpCallback() {
                    @Override
                    public void onFailure(Throwable t) {

                    }

                    @Override
                    public void onSuccess(String string) {
                        try {
                            Gson g = new Gson();
                            WaWaDetailResponse response = g.fromJson(string, WaWaDetailResponse.class);
                            // Only an api code of exactly "200" updates anything. Any exception
                            // from parsing or from missing data is caught, and the view is left
                            // unchanged.
                            if (response.getApi_code().equals("200")) {
                                detail = response.data;
                                ArrayList<String> imgs = detail.getImgs();
                                // With a null or empty image list the old pictures are kept, but
                                // the marker is still posted, so the adapter just redraws the same
                                // items.
                                if (imgs != null && imgs.size() != 0) {
                                    picItems.clear();
                                    clearClickListeners();
                                    // Each URL serves as both the thumbnail and the large image;
                                    // three URLs, for example, make three PicItems at positions 0
                                    // to 2.
                                    for (int i = 0; i < imgs.size(); i++) {
                                        PicItem item = new PicItem();
                                        item.large = imgs.get(i);
                                        item.thum = imgs.get(i);
                                        picItems.add(item);
                                    }
                                }
                                // The redraw is left to the main-thread subscriber. If this view
                                // is not registered, nothing redraws until the next notify.
                                EventBus.getDefault().post(detailData);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicDataChange(WaWaDetailData data) {
        // Every marker triggers a full rebind, which reassigns each row's click listener from the
        // cache.
        adapter.notifyDataSetChanged();
    }

    public void register(){
        EventBus.getDefault().register(this);
    }

    public void unregister(){
        // Rows that are already bound keep their listener objects, and those still work because
        // they read picItems when tapped.
        clearClickListeners();
        EventBus.getDefault().unregister(this);
    }

    private class PicAdapter extends BaseAdapter {

        public PicAdapter(Context context, ArrayList<PicItem> ls) {
            super(context, ls);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createHolder(parent, itemView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The holder comes from createViewHolder above, which only creates PicViewHolder
            // instances.
            bindPic((PicViewHolder) holder, position);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_wawaroom_detail, parent, false);
        }

        protected PicViewHolder createHolder(ViewGroup parent, View itemView, int viewType) {
            return new PicViewHolder(itemView);
        }


        protected void bindPic(PicViewHolder holder, int position) {
            PicItem item = (PicItem) getItem(position);
            // Only the thumbnail URL is loaded, after passing through
            // ApiEndpoints.resolveImageUrl.
            ImageLoader.loadSource(getContext(), holder.picImage, ApiEndpoints.resolveImageUrl(item.thum));
            // The listener is looked up by position, so a recycled view gets the listener for its
            // current position.
            holder.itemView.setOnClickListener(listenerFor(position));

        }
    }

    private class PicViewHolder extends RecyclerView.ViewHolder {

        public ImageView picImage;

        public PicViewHolder(View itemView) {
            super(itemView);
            picImage = (ImageView) itemView.findViewById(R.id.iv_pic);
        }
    }

    private class PicClickListener implements View.OnClickListener {

        private int position;

        public PicClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // Created on the first tap and reused after that.
            if (clickIntent == null) {
                clickIntent = new Intent();
            }
            clickIntent.putExtra("position", position);
            // Sends the whole current list with the tapped index. Tapping the second picture, for
            // example, sends position 1 and all items.
            clickIntent.putExtra("list", picItems);
            LargePicActivity.startFrom(getContext(), clickIntent);
        }
    }

    /**
     * Returns the cached listener for a position, creating and storing one on the first request.
     * Positions 0 and 1 map to two distinct listeners that survive rebinding until the cache is
     * cleared.
     */
    private WaWaRoomDetailRL.PicClickListener listenerFor(int i) {
        if (clickListeners == null) {
            clickListeners = new HashMap<>();
        }
        WaWaRoomDetailRL.PicClickListener picClickListener = clickListeners.get(i);
        if (picClickListener == null) {
            picClickListener = new WaWaRoomDetailRL.PicClickListener(i);
            clickListeners.put(i, picClickListener);
        }
        return picClickListener;
    }

    /**
     * Called on refill and on unregister. The map itself is kept for reuse.
     */
    private void clearClickListeners() {
        if (clickListeners != null) {
            clickListeners.clear();
        }
    }
}
