/*
 * Shows a two-column grid of live rooms for a city and pages it from the server in 14-item pages.
 * On first view it asks for location permission. The first location event, or a refusal, sets the
 * city, and a result from the city chooser replaces it; each of these resets to page 0 and
 * fetches. Pull-to-refresh and pull-to-load-more also call getLiveList, whose callback fills
 * mLives and posts a ListDataChange event. onListDataChange, run on the main thread, ends the pull
 * state, swaps in a null placeholder when the list is empty and redraws; cover clicks go through
 * listeners cached per anchor user id.
 */
package com.bratetix.onetwo.module.home.near;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.city.CityChooseActivity;
import com.bratetix.onetwo.module.main.LocationHelper;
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
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * The location methods below carry PermissionsDispatcher annotations; initData and
 * onRequestPermissionsResult hand the request and its result to NearInHome2LocationPermission.
 */
@RuntimePermissions
public class NearInHome2Fragment extends BaseFragment {

    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Number of grid columns; it also divides the screen width to give mCoverSize.
     */
    private int spanSize = 2;
    private String cityCode;
    private String cityName;
    private MyRecyclerView rv_livelist;
    private NearInHome2Fragment.LiveAdapter mLiveAdapter;
    private ArrayList<LiveItem> mLives;
    private PullLayout pullView;
    /**
     * MODE_REFRESH replaces mLives with the response and MODE_LOADMORE appends to it; it is set
     * before each getLiveList call.
     */
    private int currentMode = MODE_REFRESH;
    /**
     * Square cover edge in pixels, set once in initLiveList as screen width / spanSize, e.g. 1080
     * / 2 = 540.
     */
    private int mCoverSize;
    /**
     * Page size sent as num; it is also the test for whether another page may exist.
     */
    private int pageNum = 14;
    /**
     * Zero-based page index sent as page.
     */
    private int pageNo = 0;
    /**
     * Cover click listeners keyed by anchor user id, created lazily and emptied on every refresh
     * and on destroy.
     */
    private HashMap<String, NearInHome2Fragment.ItemClickListener> mUserInfoListeners;
    /**
     * One shared event instance, reposted after every request.
     */
    private ListDataChange listDataChange = new ListDataChange();
    /**
     * Fallback text for items with no location, read in afterOnCreate.
     */
    private String defaultLocation;
    /**
     * False while mLives holds only the null placeholder; it drives the adapter's view type and
     * layout.
     */
    private boolean haveListData = true;
    private TextView tv_city;
    /**
     * Set by the first location event so that later events cannot change the city again.
     */
    private boolean locationDone = false;
    private LinearLayout cityLL;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_nearinhome);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy, so the location and list
        // events reach this fragment for its whole life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultLocation = getResources().getString(R.string.Location_failure_default);
        pullView.setPullableView(rv_livelist);
        pullView.setDelayDist(150.0F);
        // The list and adapter must exist before any location result, because it leads to
        // getLiveList, which reads mLives and pullView; another screen's request (the start-show
        // page, the city chooser) can post one before this page is first shown.
        initLiveList();
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        initData();
    }

    @Override
    public void onFirstVisible() {
        super.onFirstVisible();
    }


    /**
     * Starts the permission flow: when granted, location starts; otherwise setCity(null) loads the
     * list for the default.
     */
    private void initData() {
        NearInHome2LocationPermission.requestLocation(this);
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
        pullView = (PullLayout) findViewById(R.id.pullView);
        tv_city = (TextView) findViewById(R.id.tv_city);
        cityLL = (LinearLayout) findViewById(R.id.cityLL);
    }

    @Override
    protected void onSetListener(Bundle bundle) {
        super.onSetListener(bundle);
        cityLL.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout layout) {
                // A refresh always restarts from page 0.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getLiveList();
            }

            @Override
            public void onLoadMore(PullLayout layout) {
                // The next page is the count of full pages already held, e.g. 28 items / 14 = page
                // 2; this is only reachable when the size is a nonzero multiple of 14, because the
                // footer is disabled otherwise.
                pageNo = mLives.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getLiveList();
            }

        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.cityLL:
                // The chosen city comes back in onActivityResult.
                CityChooseActivity.startFromResult(this, null);
                break;
        }
    }


    private void initLiveList() {
        // Integer division; the result fixes the cover, thumbnail and nick sizes for every row.
        mCoverSize = DisplayUtils.getDisplayMetrics(getActivity()).widthPixels / spanSize;
        mLives = new ArrayList<>();
        mLiveAdapter = new NearInHome2Fragment.LiveAdapter(getActivity(), mLives);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), spanSize);
        rv_livelist.setLayoutManager(gridLayoutManager);
        rv_livelist.setAdapter(mLiveAdapter);
    }

    /**
     * 获取直播列表
     */
    private void getLiveList() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("page", String.valueOf(pageNo));
        params.put("num", String.valueOf(pageNum));

        // cityCode is part of the path, so setCity or onActivityResult must set it first; page and
        // num go into the query.
        String url = ApiEndpoints.API_BASE_URL + "w11/live/list/nearby/" + cityCode + "?";
        HttpClient.getInstance().get(url, params, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                // On failure the list is left as is; the load-more footer stays enabled only if
                // the list holds a whole, nonzero number of pages, e.g. 28 items yes, 30 or 0 no.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posting instead of updating directly lets onListDataChange do the UI work on the
                // main thread.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String responseString) {
                try {
                    Gson gson = new Gson();
                    LiveListResponse liveListResponse = gson.fromJson(responseString, LiveListResponse.class);
                    // A non-200 code or a parse error leaves mLives untouched, yet the footer
                    // check and the event below still run, so the pull indicator ends.
                    if (liveListResponse.getApi_code().equals("200")) {
                        ArrayList<LiveItem> tempdata = liveListResponse.data;
                        if (currentMode != MODE_LOADMORE) {//不是加载更多 刷新列表
                            mLives.clear();
                            // Listeners keyed by user id are dropped along with the old items, so
                            // the new rows get listeners bound to the new items.
                            clearItemListener();
                        }
                        if (tempdata != null && tempdata.size() != 0) {
                            mLives.addAll(tempdata);
                        }
                    }
                } catch (Exception e) {

                }
                // A short last page (e.g. 14 + 9 = 23 items) turns load-more off; a full page
                // keeps it on.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }

                EventBus.getDefault().post(listDataChange);

            }
        });


    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange changeevent) {
        // Ends whichever pull is active, along with the progress shown by setCity or
        // onActivityResult.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Drops a placeholder left from an earlier empty result before counting the real items.
        mLives.remove(null);
        if (mLives == null || mLives.size() == 0) {
            haveListData = false;
            // 空列表时放一个占位项，用于显示空数据布局
            mLives.add(null);
        } else {
            haveListData = true;
        }
        mLiveAdapter.notifyDataSetChanged();
    }


    /**
     * 回到顶端事件
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallToScrollTop(NewScrollEvent event) {
        // Jumps to the first item with no offset.
        rv_livelist.scrollToPositionWithOffset(0, 0);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached listeners, which hold LiveItem references.
        clearItemListener();
        super.onDestroy();
    }

    /**
     * Shows up to four square thumbnails, each half a cover edge (540 → 270); an empty URL hides
     * its slot with INVISIBLE, so the slot keeps its space in the row.
     */
    private void showItemGame(NearInHome2Fragment.ItemViewHolder holderView, LiveItem item, User anchor) {
        if (TextUtils.isEmpty(item.img1)) {
            holderView.img1View.setVisibility(View.INVISIBLE);
        } else {
            holderView.img1View.setVisibility(View.VISIBLE);
            holderView.img1View.getLayoutParams().height = mCoverSize / 2;
            holderView.img1View.getLayoutParams().width = holderView.img1View.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holderView.img1View, item.img1);

        }
        if (TextUtils.isEmpty(item.img2)) {
            holderView.img2View.setVisibility(View.INVISIBLE);
        } else {
            holderView.img2View.setVisibility(View.VISIBLE);
            holderView.img2View.getLayoutParams().height = mCoverSize / 2;
            holderView.img2View.getLayoutParams().width = holderView.img2View.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holderView.img2View, item.img2);


        }
        if (TextUtils.isEmpty(item.img3)) {
            holderView.img3View.setVisibility(View.INVISIBLE);
        } else {
            holderView.img3View.setVisibility(View.VISIBLE);
            holderView.img3View.getLayoutParams().height = mCoverSize / 2;
            holderView.img3View.getLayoutParams().width = holderView.img3View.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holderView.img3View, item.img3);

        }
        if (TextUtils.isEmpty(item.img4)) {
            holderView.img4View.setVisibility(View.INVISIBLE);
        } else {
            holderView.img4View.setVisibility(View.VISIBLE);
            holderView.img4View.getLayoutParams().height = mCoverSize / 2;
            holderView.img4View.getLayoutParams().width = holderView.img4View.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holderView.img4View, item.img4);

        }
    }


    /**
     * An empty endtime means the room is live: it shows the viewer count, the location (or the
     * default text) and a status icon, chosen as pay mode first, then a non-empty anchor password,
     * then live. Any other endtime hides the count and location and shows the rest icon.
     */
    private void showItemStatus(int position, NearInHome2Fragment.ItemViewHolder holderView, LiveItem item, User anchor) {
        if (TextUtils.isEmpty(item.endtime)) {
            holderView.numView.setText(item.people_num);
            holderView.numView.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(item.location)) {
                holderView.locationView.setText(defaultLocation);
            } else {
                holderView.locationView.setText(item.location);
            }
            holderView.locationView.setVisibility(View.VISIBLE);

            if (item.isPayMode()) {
                holderView.statusView.setImageBitmap(BitmapCache.get(R.drawable.shoufei));
            } else if (!TextUtils.isEmpty(item.anchor.pwd)) {
                holderView.statusView.setImageBitmap(BitmapCache.get(R.drawable.mima));
            } else {
                holderView.statusView.setImageBitmap(BitmapCache.get(R.drawable.living));
            }
        } else {
            holderView.numView.setVisibility(View.INVISIBLE);
            holderView.locationView.setVisibility(View.INVISIBLE);
            holderView.statusView.setImageBitmap(BitmapCache.get(R.drawable.rest));
        }

        // Runs on every bind, so a recycled holder always gets the listener for its current
        // anchor.
        holderView.coverView.setOnClickListener(addItemListener(anchor.userid, item));

    }

    /**
     * Fills the avatar, nick, gender and level, then sizes the cover to an mCoverSize square; the
     * nick style gets mCoverSize / 5 * 2, e.g. 540 / 5 * 2 = 216.
     */
    private void showItemUserInfo(NearInHome2Fragment.ItemViewHolder holderView, LiveItem item, User anchor) {
        holderView.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(anchor.userid, anchor.update_avatar_time));
        holderView.avatarView.setVipTime(anchor.vip_util);
        holderView.infoView.setNickStyle(mCoverSize / 5 * 2, getResources().getColor(R.color.item_new_name_txt));
        holderView.infoView.setNick(anchor.nickname);
        holderView.infoView.setGender(anchor.gender);
        holderView.infoView.setLevel(anchor.rank_id);

        holderView.coverView.getLayoutParams().width = mCoverSize;
        holderView.coverView.getLayoutParams().height = mCoverSize;
        ImageLoader.loadSource(getContext(), holderView.coverView, ApiEndpoints.resolveImageUrl(anchor.live_banner));

    }


    /**
     * Binds the rows of mLives through the fragment's helpers; in empty mode it shows one
     * placeholder row with the empty-data layout.
     */
    private class LiveAdapter extends BaseAdapter {

        public LiveAdapter(Context context, ArrayList<LiveItem> datas) {
            super(context, datas);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {

            return createItemHolder(parent, view, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((NearInHome2Fragment.ItemViewHolder) holder, position);
        }


        @Override
        public int getItemViewType(int position) {
            // Every row shares one type taken from haveListData, so flipping the flag and
            // notifying makes the RecyclerView build holders from the other layout instead of
            // reusing the old ones.
            return haveListData ? 0 : 1;
        }




        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Reads haveListData rather than viewType; both come from the same flag, so they
            // match.
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_live_home_new, parent, false) : LayoutInflater.from(
                    getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }


        protected ItemViewHolder createItemHolder(ViewGroup parent, View view, int viewType) {
            // One holder class serves both layouts; in empty mode bindItemHolder reads only
            // itemView.
            return new NearInHome2Fragment.ItemViewHolder(view);
        }

        protected void bindItemHolder(NearInHome2Fragment.ItemViewHolder baseViewHolder, int position) {
            if (NearInHome2Fragment.this.haveListData) {
                LiveItem item = (LiveItem) getItem(position);
                // Skips a null entry in mLives.
                if (item != null) {
                    User anchor = item.anchor;
                    showItemUserInfo(baseViewHolder, item, anchor);
                    showItemStatus(position, baseViewHolder, item, anchor);
                    showItemGame(baseViewHolder, item, anchor);
                }
            } else {
                // Stretches the placeholder row to the whole list area, so the empty layout fills
                // it.
                baseViewHolder.itemView.getLayoutParams().height = rv_livelist.getHeight();
                baseViewHolder.itemView.getLayoutParams().width = rv_livelist.getWidth();
            }
        }


    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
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

        public ItemViewHolder(View itemView) {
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
     * Returns the cached listener for userid and creates it on first use; a later item with the
     * same anchor reuses that listener, and the item it was created with, until clearItemListener
     * runs.
     */
    private NearInHome2Fragment.ItemClickListener addItemListener(String userid, LiveItem item) {
        if(mUserInfoListeners==null){
            mUserInfoListeners=new HashMap<>();
        }
        NearInHome2Fragment.ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new NearInHome2Fragment.ItemClickListener(item);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }



    private void clearItemListener() {
        if(mUserInfoListeners!=null) {
            mUserInfoListeners.clear();
        }
    }


    /**
     * Opens the room for a live item, or the anchor's profile otherwise; only clicks on the cover
     * view are handled.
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
                    if (TextUtils.isEmpty(item.endtime)) {//直播中
                        Intent intent = new Intent();
                        // Passes anchor.haoma as the roomnumber extra.
                        intent.putExtra("roomnumber", item.anchor.haoma);
                        WatchLiveActivity.startFrom(getContext(), intent);
                    } else {
                        UserInfoActivity.startFrom(getContext(), item.anchor.userid);
                    }
                    break;
            }
        }

    }

    /**
     * Runs once both location permissions are granted; the fragment then waits for an AMapLocation
     * event in onLocationChanged.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermission() {
        LocationHelper.getInstance().startLocation();
    }


    /**
     * Proceeds at once, so the system prompt is shown again with no extra explanation.
     */
    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void showLocationPermissionTip(PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionRefuse() {
        // The list still loads, for the default city.
        setCity(null);
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionNeverAsk() {
        // Same fallback as a denial.
        setCity(null);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NearInHome2LocationPermission.handleRequestResult(this, requestCode, grantResults); //由权限类处理结果
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChanged(@Nullable AMapLocation aMapLocation) {
        // Location is stopped on every update, so a single fix is enough.
        LocationHelper.getInstance().stopLocation();
        if (!locationDone) {
            locationDone = true;
            setCity(aMapLocation);
        }
    }

    /**
     * A null location or a non-zero error code falls back to the default-location text and city
     * code "0"; either way the list restarts from page 0, with progress shown until
     * onListDataChange dismisses it.
     */
    private void setCity(final AMapLocation aMapLocation) {
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {//当前定位成功
            cityCode = aMapLocation.getCityCode();
            cityName = aMapLocation.getCity();
        } else {//失败
            cityName = getResources().getString(R.string.Location_failure_default);
            cityCode = "0";
        }
        tv_city.setText(cityName);
        pageNo = 0;
        currentMode = MODE_REFRESH;
        showProgress();
        getLiveList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 with RESULT_OK carries the citycode and cityname extras; the new city
        // reloads from page 0, as in setCity.
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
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
