/*
 * Screen that fetches the user's horse items from the server and shows them in a three-column
 * grid, where tapping an item activates it and the plus button renews the active one. Network
 * callbacks update mHorses and then post a ZuoJiaListData event. onListDataChange handles that
 * event on the main thread: it ends the refresh and progress states, chooses between the item
 * layout and the empty layout, and notifies the adapter. When the list is empty, one null
 * placeholder is inserted, and a pooled task decodes the empty-screen image and posts it back as a
 * BitmapData event. That task and clearBitmapData share bitmapData under the activity's monitor.
 * EventBus registration happens in onCreate and is undone in onDestroy, which also shuts down the
 * pool and recycles the bitmap.
 */
package com.bratetix.onetwo.module.personal.zuojia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.myzuojia.MyHorseItem;
import com.bratetix.onetwo.pojo.myzuojia.MyHorseResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyZuoJiaActivity extends BaseActivity {
    /**
     * One event instance is reused for every list refresh; only its type matters, since it routes
     * the post to onListDataChange.
     */
    private ZuoJiaListData listDataChange = new ZuoJiaListData();

    /**
     * Backing list shared with the adapter; when there are no items it holds a single null entry
     * so that one empty row is drawn.
     */
    private ArrayList<MyHorseItem> mHorses;
    private MyZuoJiaActivity.HorseAdapter mHorseAdapter;
    /**
     * Item click listeners keyed by item id, so rebinding a row reuses its listener; the map is
     * emptied whenever the list is reloaded.
     */
    private HashMap<String, MyZuoJiaActivity.HorseClickListener> mActivateListeners;
    /**
     * Side of each square grid cell in pixels, a third of the screen width: a 1080 px wide screen
     * gives 360.
     */
    private int mCoverSize;

    private TextView tv_plus;
    private MyRecyclerView rv_horselist;
    private ImageView iv_back;
    private PullLayout pullView;

    /**
     * Switches the adapter between the item layout and the empty layout.
     */
    private boolean haveListData = true;//列表是否有数据
    private BitmapData bitmapData;//列表空时数据
    private ExecutorService mExecutorService;//读取bitmap时使用的线程池
    private ImageView mNoUserImageView;

    /**
     * A caller's intent is reused so its extras survive, and it is only retargeted at this
     * activity; with null a bare intent is built.
     */
    public static void startFrom(Context context, Intent i) {
        if (i == null) {
            i = new Intent(context, MyZuoJiaActivity.class);
        } else {
            i.setClass(context, MyZuoJiaActivity.class);
        }

        context.startActivity(i);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_myzuojia);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subscribes to the ZuoJiaListData and BitmapData events; the matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Pull-to-refresh only; this list has no load-more footer.
        pullView.setNeedFooter(false);
        // Must precede queryMyHorse, because the response callback writes into mHorses and relies
        // on the adapter existing.
        initHorseList();
        showProgress();
        queryMyHorse();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_plus = (TextView) findViewById(R.id.tv_plus);
        rv_horselist = (MyRecyclerView) findViewById(R.id.rv_horselist);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_plus.setOnClickListener(this);
        // A pull re-runs the query; the refresh indicator is closed later in onListDataChange.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout view) {
                queryMyHorse();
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
            case R.id.tv_plus://续费
                // Renewal targets the first item whose active flag is 1; if none is active the tap
                // does nothing.
                MyHorseItem validHorse = getValidHorse();
                if (validHorse != null) {
                    buy(validHorse.horse.id);
                }
                break;
        }
    }

    /**
     * Skips the null placeholder and returns null when no item has active equal to 1.
     */
    private MyHorseItem getValidHorse() {
        for (MyHorseItem item : mHorses) {
            if (item != null) {
                if (item.active == 1) {
                    return item;
                }
            }
        }
        return null;
    }

    private void initHorseList() {
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(this);
        mCoverSize = dm.widthPixels / 3;
        mHorses = new ArrayList<>();
        mHorseAdapter = new MyZuoJiaActivity.HorseAdapter(this, mHorses);
        // Three columns match the width / 3 cell size set above.
        rv_horselist.setLayoutManager(new GridLayoutManager(this, 3));
        rv_horselist.setAdapter(mHorseAdapter);
    }

    //查询自己的坐骑信息
    private void queryMyHorse() {
        // On api code "200" the list contents are replaced. Any other code, or a parse exception,
        // leaves the list as it was. The list-changed event is posted on success, on error and on
        // failure, so the spinner and refresh state are cleared every time.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/users/horse?", null, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    MyHorseResponse resp = gson.fromJson(result, MyHorseResponse.class);
                    if (resp.getApi_code().equals("200")) {
                        ArrayList<MyHorseItem> data = resp.data;

                        mHorses.clear();
                        // Cached listeners hold the old item objects, so they are dropped together
                        // with those items.
                        clearItemListener();
                        if (data != null && data.size() != 0) {
                            mHorses.addAll(data);
                        }
                    }
                } catch (Exception e) {

                }
                // Posted outside the try, so a malformed response still clears the progress state.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onFailure(Throwable ex) {
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ZuoJiaListData data) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Removes an earlier placeholder so it is not counted as a real item;
        // ArrayList.remove(Object) drops only the first null.
        mHorses.remove(null);
        if (mHorses == null || mHorses.size() == 0) {
            haveListData = false;
            // A single null entry gives the adapter exactly one row, which is drawn with the empty
            // layout.
            mHorses.add(null);
            loadBitmap();//用来读取空界面的背景bitmap
        } else {
            haveListData = true;
            // Releases the empty-screen bitmap once real items are shown.
            clearBitmapData();
        }
        mHorseAdapter.notifyDataSetChanged();

    }

    //子线程读取bitmap
    private void loadBitmap() {
        // The pool is created lazily, on the first empty result only.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // Skips submitting when a holder already exists; the task itself re-checks the field under
        // the lock.
        if (bitmapData == null) {
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    BitmapData data;
                    // Shares the activity monitor with the synchronized clearBitmapData, so the
                    // holder is not created after shutdown or swapped during this check.
                    synchronized (MyZuoJiaActivity.this) {
                        if (mExecutorService.isShutdown()) {
                            return;
                        }
                        if (bitmapData == null) {
                            bitmapData = new BitmapData();
                        }
                        data = bitmapData;
                    }
                    Bitmap currentBitmap = data.bitmap;
                    // Decoding runs outside the lock and happens only when the bitmap is missing
                    // or already recycled.
                    if (currentBitmap == null || currentBitmap.isRecycled()) {
                        Bitmap bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.rectangle);
                        synchronized (MyZuoJiaActivity.this) {
                            // If clearBitmapData ran during decoding, the field no longer points
                            // at this holder, so the fresh bitmap is recycled and not published.
                            if (bitmapData != data) {
                                if (bitmap != null) {
                                    bitmap.recycle();
                                }
                                return;
                            }
                            data.bitmap = bitmap;
                        }
                    }
                    // Delivered to onLoadBitmap on the main thread.
                    EventBus.getDefault().post(data);
                }
            });
        }
    }

    //子线程数据刷新UI
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        // The bitmap is applied only if it is still usable and the empty row's ImageView has been
        // bound; if the view is not there yet, binding it later calls showNoUserBitmap.
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                if (mNoUserImageView != null) {
                    mNoUserImageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    //空界面显示bitmap
    private void showNoUserBitmap() {
        // Called when the empty row is bound, in case the decode finished before the view existed;
        // a null holder is ignored by onLoadBitmap.
        onLoadBitmap(bitmapData);
    }

    @Override
    public void onDestroy() {
        // Unregisters first so no event reaches the activity while it is being torn down.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        if (mExecutorService != null) {
            // shutdown refuses new tasks, and shutdownNow also interrupts a running decode; the
            // task checks isShutdown under the lock before creating a holder.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        clearBitmapData();
        super.onDestroy();
    }

    /**
     * Recycles the bitmap and nulls the field under the activity monitor; a decode already in
     * progress then sees a different holder and discards its own result.
     */
    private synchronized void clearBitmapData() {
        if (bitmapData != null) {
            Bitmap currentBitmap = bitmapData.bitmap;
            if ((currentBitmap != null && !(currentBitmap.isRecycled()))) {
                currentBitmap.recycle();
            }

            bitmapData = null;
        }
    }

    /**
     * On code "200" it shows a success message, reloads user info and re-queries the list; any
     * other code shows an error message. The progress dialog is dismissed on every path.
     */
    private void buy(String horse_id) {
        showProgress();
        // Sends no form fields; the item id travels in the URL path.
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/horse/buy/" + horse_id + "?", params, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult resp = gson.fromJson(result, ResponseResult.class);
                    if (resp.getApi_code().equals("200")) {
                        showToastShort(resp.getApi_msg(getResources().getString(R.string.ZuoJia_tip_1)));
                        getSelfUserInfo();
                        queryMyHorse();
                    } else {
                        showToastShort(resp.getApi_msg(getResources().getString(R.string.ZuoJia_tip_2)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Throwable ex) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }
        });
    }

    /**
     * On code "200" it updates the local active flags and posts the list-changed event to redraw,
     * without querying the server again.
     */
    private void activeHorse(final MyHorseItem horse) {
        showProgress();
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/users/horse/active/" + horse.id + "?", null, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult resp = gson.fromJson(result, ResponseResult.class);
                    if (resp.getApi_code().equals("200")) {
                        showToastShort(resp.getApi_msg(getResources().getString(R.string.ZuoJia_tip_3)));
                        // Every flag is reset before the chosen one is set, so at most one item is
                        // marked active.
                        for (MyHorseItem item : mHorses) {
                            item.active = 0;
                        }
                        horse.active = 1;
                        EventBus.getDefault().post(listDataChange);
                    } else {
                        showToastShort(resp.getApi_msg(getResources().getString(R.string.ZuoJia_tip_4)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Throwable ex) {
                super.onFailure(ex);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                dismissProgress();
            }
        });
    }

    /**
     * Returns the cached listener for key, or creates one bound to horse; later calls with the
     * same key get the first listener and its item.
     */
    private MyZuoJiaActivity.HorseClickListener addItemListener(String key, MyHorseItem horse) {
        if (mActivateListeners == null) {
            mActivateListeners = new HashMap<>();
        }
        MyZuoJiaActivity.HorseClickListener l = mActivateListeners.get(key);
        if (l == null) {
            l = new MyZuoJiaActivity.HorseClickListener(horse);
            mActivateListeners.put(key, l);
        }
        return l;
    }

    private void clearItemListener() {
        if (mActivateListeners != null) {
            mActivateListeners.clear();
        }
    }

    /**
     * Row click handler that activates the item it was created with.
     */
    private class HorseClickListener implements View.OnClickListener {
        private MyHorseItem horse;

        public HorseClickListener(MyHorseItem horse) {
            this.horse = horse;
        }

        @Override
        public void onClick(View v) {
            activeHorse(horse);
        }
    }

    private class HorseViewHolder extends RecyclerView.ViewHolder {
        private ImageView carImage;
        private TextView dayText;
        private TextView nameText;
        private ImageView validImage;
        public ImageView noUserImage;

        public HorseViewHolder(View itemView) {
            super(itemView);
            carImage = (ImageView) itemView.findViewById(R.id.iv_car);
            dayText = (TextView) itemView.findViewById(R.id.tv_day);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            validImage = (ImageView) itemView.findViewById(R.id.iv_valid);
            noUserImage = (ImageView) itemView.findViewById(R.id.iv_nouser);
        }
    }

    private class HorseAdapter extends BaseAdapter {

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((HorseViewHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return newHolder(parent, view, viewType);
        }

        public HorseAdapter(Context context, ArrayList<MyHorseItem> list) {
            super(context, list);
        }

        /**
         * View type follows the list state, 0 for items and 1 for the placeholder, so RecyclerView
         * does not reuse an item holder for the empty layout.
         */
        @Override
        public int getItemViewType(int position) {
            return haveListData ? 0 : 1;
        }


        /**
         * Chooses the layout from haveListData rather than viewType; both agree because
         * getItemViewType reads the same flag.
         */
        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            if (haveListData) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_myhorselist, parent, false);
            } else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_myzuoija_empty, parent, false);
            }
        }

        protected MyZuoJiaActivity.HorseViewHolder newHolder(ViewGroup parent, View convertView, int viewType) {
            return new MyZuoJiaActivity.HorseViewHolder(convertView);
        }

        protected void bindItem(MyZuoJiaActivity.HorseViewHolder holder, int position) {
            if (haveListData) {
                // Skips the null placeholder if it is reached while the flag says the list has
                // data.
                MyHorseItem item = (MyHorseItem) getItem(position);
                if (item == null) {
                    return;
                }

                // Applies the square cell size computed in initHorseList.
                holder.itemView.getLayoutParams().width = mCoverSize;
                holder.itemView.getLayoutParams().height = mCoverSize;
                holder.nameText.setText(item.horse.name);
                if (item.active == 1) {
                    holder.validImage.setVisibility(View.VISIBLE);
                } else {
                    holder.validImage.setVisibility(View.INVISIBLE);
                }
                ImageLoader.loadResized(getContext(), holder.carImage, 150, 150, ApiEndpoints.resolveImageUrl(item.horse.images));
                String expiration = item.expiration;
                // A missing expiration falls back to the epoch-0 text, which parses to a past
                // time, so the day count is clamped to 0.
                if (TextUtils.isEmpty(expiration)) {
                    expiration = DateUtils.formatMillis(0L, "yyyy-MM-dd HH:mm:ss");
                }
                long milli = DateUtils.parseToMillis(expiration, "yyyy-MM-dd HH:mm:ss");
                long now = DateUtils.now();
                // Integer division by 86,400,000 ms truncates toward zero: 36 hours left shows 1,
                // and 20 hours left shows 0.
                long day = (milli - now) / (24 * 3600 * 1000);
                if (day < 0) {
                    day = 0;
                }
                holder.dayText.setText(String.valueOf(day));
                holder.itemView.setOnClickListener(addItemListener(item.id, item));
            } else {
                holder.itemView.setOnClickListener(noUserClick);
                // The empty row fills the whole RecyclerView; if the view has not been laid out
                // yet, these sizes are 0.
                holder.itemView.getLayoutParams().height = rv_horselist.getHeight();

                holder.itemView.getLayoutParams().width = rv_horselist.getWidth();

                // Keeps the bound ImageView so a bitmap that arrives later through onLoadBitmap
                // can be shown in it.
                mNoUserImageView = holder.noUserImage;
                showNoUserBitmap();
            }
        }
    }

    /**
     * Closes this screen and posts an event tagged MYZUOJIA_TO_PERSONAL for whichever subscriber
     * handles that navigation.
     */
    private View.OnClickListener noUserClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
            EventBus.getDefault().post(new MyZuoJiaToZuoJiaEvent(MyZuoJiaToZuoJiaEvent.MYZUOJIA_TO_PERSONAL));
        }
    };
}
