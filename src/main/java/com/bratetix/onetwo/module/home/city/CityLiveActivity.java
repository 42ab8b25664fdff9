/*
 * Shows a grid of live streams for one city, fetched from the server page by page. The city code
 * and name come from the launching intent, with defaults when they are missing. afterOnCreate
 * builds the grid and requests page 0. Pulling down or up sets pageNo and currentMode and then
 * calls getLiveList. Each network result updates mLives and the footer pull state, then posts
 * ListDataChange on EventBus. The activity receives that event itself on the main thread, where it
 * stops the pull animations, hides the progress indicator, adds a null placeholder row when the
 * list is empty and refreshes the adapter. Tapping a cover opens the live room or the anchor's
 * profile, and choosing another city reloads from page 0.
 */
package com.bratetix.onetwo.module.home.city;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.city.CityChooseActivity;
import com.bratetix.onetwo.module.room.WatchLiveActivity;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.home.LiveItem;
import com.bratetix.onetwo.pojo.home.LiveListResponse;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.InfoView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * 同城显示页面
 */
public class CityLiveActivity extends BaseActivity {
    private ImageView iv_back;
    private LinearLayout locationLL;
    private TextView tv_city;
    private PullLayout pullView;
    private MyRecyclerView rv_livelist;

    /**
     * The adapter wraps mLives directly, so any change to the list shows up only after
     * notifyDataSetChanged in onListDataChange.
     */
    private LiveAdapter mLiveAdapter;
    private ArrayList<LiveItem> mLives;
    /**
     * Side length in pixels of a square cover: screen width divided by spanSize. For example, 1080
     * / 2 gives 540.
     */
    private int mCoverSize;
    /**
     * Caches one cover click listener per anchor user id. It is created lazily and emptied
     * whenever the list is replaced.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    private int spanSize = 2;

    private String cityCode;
    private String cityName;

    /**
     * Decides whether a successful response replaces mLives (refresh) or is appended to it (load
     * more).
     */
    private int currentMode = MODE_REFRESH;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;

    /**
     * Page size sent as "num". It is also the divisor that decides whether another page may exist.
     */
    private int pageNum = 14;
    /**
     * Zero-based page index sent as "page".
     */
    private int pageNo = 0;
    private String defaultLocation;
    /**
     * A single event instance, reused for every post.
     */
    private ListDataChange listDataChange = new ListDataChange();
    /**
     * False while mLives holds only the null placeholder. The adapter reads this flag to pick the
     * empty layout for every row.
     */
    private boolean haveListData = true;

    /**
     * A null intent is replaced with a new one. setClass retargets any given intent at this
     * activity while keeping its extras.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, CityLiveActivity.class);
        }
        intent.setClass(context, CityLiveActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_citylive);
    }

    /**
     * Falls back to "0" for a missing city code and to the location-failure text for a missing
     * name, so the request URL and the title always have a value.
     */
    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        cityCode = intent.getStringExtra("citycode");
        cityName = intent.getStringExtra("cityname");
        if (TextUtils.isEmpty(cityCode)) {
            cityCode = "0";
        }
        if (TextUtils.isEmpty(cityName)) {
            cityName = getResources().getString(R.string.Location_failure_default);
        }
    }

    /**
     * Registers before super.onCreate, so the subscriber exists before anything that
     * super.onCreate runs can post a ListDataChange.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * initLiveList must run before getLiveList, because the callbacks read mLives and pageNum
     * through mLives.size().
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultLocation = getResources().getString(R.string.Location_failure_default);
        initLiveList();
        showProgress();
        getLiveList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        locationLL = (LinearLayout) findViewById(R.id.locationLL);
        tv_city = (TextView) findViewById(R.id.tv_city);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_city.setText(cityName);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        locationLL.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {

            // A refresh restarts at page 0, and the success handler then clears the old items.
            @Override
            public void onRefresh(PullLayout pullToRefreshLayout) {
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getLiveList();
            }

            // The next page index comes from the number of rows already loaded. For example, 28
            // items / 14 gives page 2. The footer is only pullable when the size is a nonzero
            // multiple of pageNum, so this division is exact.
            @Override
            public void onLoadMore(PullLayout pullToRefreshLayout) {
                pageNo = mLives.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getLiveList();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.locationLL:
                CityChooseActivity.startFromResult(this, null);

                break;
        }
    }

    private void initLiveList() {
        // Integer division: a 1081-pixel-wide screen gives 540.
        mCoverSize = DisplayUtils.getDisplayMetrics(CityLiveActivity.this).widthPixels / spanSize;
        mLives = new ArrayList<>();
        mLiveAdapter = new LiveAdapter(this, mLives);
        rv_livelist.setLayoutManager(new GridLayoutManager(this, spanSize));
        rv_livelist.setAdapter(mLiveAdapter);
    }

    /**
     * Sends one request for the current pageNo and cityCode. The callback changes mLives and then
     * posts ListDataChange; the list is refreshed on screen only in onListDataChange.
     */
    private void getLiveList() {

        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("page", String.valueOf(pageNo));
        params.put("num", String.valueOf(pageNum));

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/live/list/nearby/" + cityCode + "?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // The footer is enabled only when the list size is a nonzero multiple of pageNum.
                // For example, 14 or 28 items allow another pull, while 0 or 20 do not.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {//说明可能还有数据
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posted even on failure so the pull animations and progress indicator still end.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String t) {
                try {
                    Gson gson = new Gson();
                    LiveListResponse response = gson.fromJson(t, LiveListResponse.class);
                    // Any other api_code leaves mLives untouched. A parsing exception is caught
                    // below, and the footer update and the event still run.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<LiveItem> lives = response.data;
                        // The listener cache is cleared together with the list, so covers rebound
                        // after a refresh get listeners built from the new LiveItem objects.
                        if (currentMode != MODE_LOADMORE) {//如果不是加载更多，都清空，包括初始和下拉刷新
                            mLives.clear();
                            clearItemListener();
                        }
                        if (lives != null && lives.size() != 0) {
                            mLives.addAll(lives);

                        }
                    }

                } catch (Exception e) {

                }
                // Same footer rule as in onFailure. The list may still hold a null placeholder
                // from an earlier empty result, which makes its size 1 and disables the footer.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {//说明可能还有数据
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    /**
     * The HTTP callbacks post this event; ThreadMode.MAIN makes EventBus deliver it on the main
     * thread, where view updates are allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange change) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mLives != null) {
            // Removes the first null, that is, the empty-state placeholder added by an earlier
            // call, before deciding whether real data exists.
            mLives.remove(null);
        }
        // An empty list gets exactly one null item, so the adapter shows a single empty-data row
        // while haveListData is false.
        if (mLives == null || mLives.size() == 0) {
            haveListData = false;
            mLives.add(null);
        } else {
            haveListData = true;
        }
        mLiveAdapter.notifyDataSetChanged();
    }

    /**
     * Unregistering stops later network callbacks from delivering events to this destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    /**
     * The view type depends on the activity-wide haveListData flag rather than on the item, so all
     * rows use one layout at a time.
     */
    private class LiveAdapter extends BaseAdapter {

        private final int normal_type = 0;
        private final int empty_type = 1;

        public LiveAdapter(Context context, ArrayList<LiveItem> list) {
            super(context, list);
        }

        @Override
        public int getItemViewType(int position) {
            return haveListData ? normal_type : empty_type;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData
                    ? LayoutInflater.from(getContext()).inflate(R.layout.item_live_home_new, parent, false)
                    : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        /**
         * Both layouts use LiveViewHolder. bindItem touches the holder's child views only when
         * haveListData is true.
         */
        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new LiveViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((LiveViewHolder) holder, position);
        }

        /**
         * Null items are skipped when real data is shown. In the empty state, the single row is
         * sized to fill the whole RecyclerView.
         */
        protected void bindItem(LiveViewHolder holder, int position) {
            if (haveListData) {
                LiveItem liveItem = (LiveItem) getItem(position);
                if (liveItem != null) {
                    final User user = liveItem.anchor;
                    showItemUserInfo(holder, liveItem, user);
                    showItemStatus(position, holder, liveItem, user);
                    showItemGame(holder, liveItem, user);
                }
            } else {
                holder.itemView.getLayoutParams().height = rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width = rv_livelist.getWidth();
            }
        }
    }

    /**
     * Holds the child views of one grid cell, looked up once when the holder is created.
     */
    private class LiveViewHolder extends RecyclerView.ViewHolder {

        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView coverView;

        public TextView numView;
        public TextView locationView;
        public ImageView statusView;

        public ImageView img1View;
        public ImageView img2View;
        public ImageView img3View;
        public ImageView img4View;

        public LiveViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            coverView = (ImageView) itemView.findViewById(R.id.iv_cover);

            numView = (TextView) itemView.findViewById(R.id.tv_num);
            locationView = (TextView) itemView.findViewById(R.id.tv_location);
            statusView = (ImageView) itemView.findViewById(R.id.iv_status);

            img1View = (ImageView) itemView.findViewById(R.id.iv_img1);
            img2View = (ImageView) itemView.findViewById(R.id.iv_img2);
            img3View = (ImageView) itemView.findViewById(R.id.iv_img3);
            img4View = (ImageView) itemView.findViewById(R.id.iv_img4);
        }
    }

    /**
     * Each of the four optional thumbnails is hidden with INVISIBLE, which keeps its space, when
     * its URL is empty. Otherwise it is sized to a square of half the cover, for example 540 / 2 =
     * 270 pixels, and loaded.
     */
    private void showItemGame(LiveViewHolder holder, LiveItem item, User user) {
        if (TextUtils.isEmpty(item.img1)) {
            holder.img1View.setVisibility(View.INVISIBLE);
        } else {
            holder.img1View.setVisibility(View.VISIBLE);
            holder.img1View.getLayoutParams().height = mCoverSize / 2;
            holder.img1View.getLayoutParams().width = holder.img1View.getLayoutParams().height;

            ImageLoader.loadSource(this, holder.img1View, item.img1);
        }

        if (TextUtils.isEmpty(item.img2)) {
            holder.img2View.setVisibility(View.INVISIBLE);
        } else {
            holder.img2View.setVisibility(View.VISIBLE);
            holder.img2View.getLayoutParams().height = mCoverSize / 2;
            holder.img2View.getLayoutParams().width = holder.img2View.getLayoutParams().height;

            ImageLoader.loadSource(this, holder.img2View, item.img2);
        }

        if (TextUtils.isEmpty(item.img3)) {
            holder.img3View.setVisibility(View.INVISIBLE);
        } else {
            holder.img3View.setVisibility(View.VISIBLE);
            holder.img3View.getLayoutParams().height = mCoverSize / 2;
            holder.img3View.getLayoutParams().width = holder.img3View.getLayoutParams().height;

            ImageLoader.loadSource(this, holder.img3View, item.img3);
        }

        if (TextUtils.isEmpty(item.img4)) {
            holder.img4View.setVisibility(View.INVISIBLE);
        } else {
            holder.img4View.setVisibility(View.VISIBLE);
            holder.img4View.getLayoutParams().height = mCoverSize / 2;
            holder.img4View.getLayoutParams().width = holder.img4View.getLayoutParams().height;

            ImageLoader.loadSource(this, holder.img4View, item.img4);
        }

    }

    /**
     * An empty endtime means the stream is live. In that case the viewer count and location are
     * shown, with defaultLocation when no location is given. The status icon is R.drawable.shoufei
     * when isPayMode is true; otherwise it is R.drawable.mima when the anchor has a non-empty pwd,
     * or R.drawable.living.
     */
    private void showItemStatus(int position, LiveViewHolder holder, LiveItem item, User user) {
        if (TextUtils.isEmpty(item.endtime)) { //在播
            holder.numView.setText(item.people_num);
            holder.numView.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(item.location)) {
                holder.locationView.setText(defaultLocation);
            } else {
                holder.locationView.setText(item.location);
            }
            holder.locationView.setVisibility(View.VISIBLE);
            if (item.isPayMode()) {
                holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.shoufei));
            } else {//免费

                if (!TextUtils.isEmpty(item.anchor.pwd)) {
                    holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.mima));
                } else {
                    holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.living));
                }
            }
        } else {
            // Ended streams hide the count and location with INVISIBLE and show R.drawable.rest.
            holder.numView.setVisibility(View.INVISIBLE);
            holder.locationView.setVisibility(View.INVISIBLE);
            holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.rest));
        }

        // The listener is reused from the per-user cache, so until the next refresh a cover always
        // acts on the first LiveItem seen for that user id.
        holder.coverView.setOnClickListener(addItemListener(user.userid, item));
    }


    /*显示用户基础信息*/
    private void showItemUserInfo(LiveViewHolder holder, LiveItem item, User user) {
        holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);
        // Integer arithmetic left to right: 540 / 5 = 108, then times 2 gives 216.
        holder.infoView.setNickStyle(mCoverSize / 5 * 2, getResources().getColor(R.color.item_new_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);

        // The cover is forced to a square of mCoverSize so the grid cells line up.
        holder.coverView.getLayoutParams().width = mCoverSize;
        holder.coverView.getLayoutParams().height = mCoverSize;
        ImageLoader.loadSource(this, holder.coverView, ApiEndpoints.resolveImageUrl(user.live_banner));
    }


    /**
     * Looks up or creates the listener for a user id. Repeated binds for the same user return the
     * same object until clearItemListener runs.
     */
    private ItemClickListener addItemListener(String userid, LiveItem item) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(item);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /**
     * Handles taps only on the view with id iv_cover. Ids it does not handle are ignored.
     */
    private class ItemClickListener implements View.OnClickListener {

        private LiveItem item;

        public ItemClickListener(LiveItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_cover:
                    // A live anchor's room is opened by passing anchor.haoma as "roomnumber".
                    // Ended streams open the anchor's profile by user id instead.
                    if (TextUtils.isEmpty(item.endtime)) {//只有在播时，才能进入
                        Intent intent = new Intent();
                        intent.putExtra("roomnumber", item.anchor.haoma);
                        WatchLiveActivity.startFrom(CityLiveActivity.this, intent);
                        break;
                    } else {
                        //不在播的，就进入个人主页
                        UserInfoActivity.startFrom(CityLiveActivity.this, item.anchor.userid);
                    }
                    break;

            }
        }
    }

    /**
     * Only an OK result with request code 3 is handled. It switches to the returned city, updates
     * the title and reloads from page 0 in refresh mode, so the old city's items are cleared on
     * success.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3) {//选择城市
                cityCode = data.getStringExtra("citycode");
                cityName = data.getStringExtra("cityname");
                tv_city.setText(cityName);
                pageNo = 0;
                currentMode = MODE_REFRESH;
                showProgress();
                getLiveList();
            }
        }
    }
}
