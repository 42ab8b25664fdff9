/*
 * Shows a two-column grid of live rooms fetched page by page from the live list endpoint, with
 * pull-to-refresh, load-more and a city button that opens the city live screen. On first
 * visibility it builds the list, then starts the location-permission flow and the first page fetch
 * side by side. Every fetch, success or failure, posts one ListDataChange through EventBus. The
 * main-thread subscriber ends the pull animations, hides progress and, when the list is empty,
 * puts a single null placeholder in it; the adapter draws that placeholder as a full-size empty
 * page. Location arrives as an AMapLocation event, and only the first one sets the city label and
 * the code passed to the city screen.
 */
package com.bratetix.onetwo.module.home.near;

import android.Manifest;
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
import com.bratetix.onetwo.module.home.city.CityLiveActivity;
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

@RuntimePermissions
public class NearInHomeFragment extends BaseFragment {

    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    private PullLayout pullView;
    private LinearLayout cityLL;
    private TextView tv_city;
    private MyRecyclerView rv_livelist;
    private int spanSize = 2;
    private int currentMode = MODE_REFRESH;
    /**
     * Page size sent as num; load-more also derives the next page number from it, so the two must
     * stay in step.
     */
    private int pageNum = 14;//这个写死，是不是合理？
    /**
     * Zero-based page sent as page; refresh resets it to 0.
     */
    private int pageNo = 0;
    private LiveAdapter mLiveAdapter;
    private ArrayList<LiveItem> mLives;
    /**
     * One click listener per anchor user id, reused across binds and emptied on refresh and in
     * onDestroy.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    /**
     * Square cover edge in pixels, the screen width divided by spanSize.
     */
    private int mCoverSize;
    /**
     * A single event instance is reused for every post; it carries no data and only signals that
     * mLives changed.
     */
    private ListDataChange listDataChange = new ListDataChange();
    /**
     * False means mLives holds just the null placeholder; this drives the adapter's view type and
     * layout.
     */
    private boolean haveListData = true;
    private String defaultLocation;//默认城市名称

    /**
     * Set by the first location callback so later ones are ignored.
     */
    private boolean locationDone = false;
    /**
     * Stays null until a location result or a never-ask answer, and becomes "0" when location
     * fails.
     */
    private String cityCode;
    private String cityName;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_nearinhome);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Unregistered in onDestroy, so list, scroll and location events reach this fragment for
        // its whole life.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        defaultLocation = getResources().getString(R.string.Location_failure_default);
        // The pull layout watches the recycler view to decide when a pull at the top or bottom may
        // begin.
        pullView.setPullableView(rv_livelist);
        pullView.setDelayDist(150);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // The list and adapter must exist before initData starts a fetch, because the callbacks
        // write into mLives and notify mLiveAdapter.
        initLiveList();
        initData();
    }

    @Override
    public void onFirstVisible() {
        super.onFirstVisible();
    }

    private void initData() {
        showProgress();
        // The fetch below does not wait for location; the two results arrive independently.
        NearInHomeLocationPermission.requestLocation(this);
        getLiveList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
        pullView = (PullLayout) findViewById(R.id.pullView);
        tv_city = (TextView) findViewById(R.id.tv_city);
        cityLL = (LinearLayout) findViewById(R.id.cityLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        cityLL.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                // Refresh asks for page 0 in replace mode, so the success handler clears the old
                // items.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                getLiveList();
            }

            @Override
            public void onLoadMore(PullLayout pullLayout) {
                //计算pageNo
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
                Intent intent = new Intent();
                // Both extras may still be null if no location result has come in yet.
                intent.putExtra("citycode",cityCode);
                intent.putExtra("cityname",cityName);
                CityLiveActivity.startFrom(getContext(),intent);
                break;
        }
    }

    private void initLiveList() {
        // Example: on a 1080-pixel-wide screen with spanSize 2, each cover is 540 pixels.
        mCoverSize = DisplayUtils.getDisplayMetrics(NearInHomeFragment.this.getActivity()).widthPixels / spanSize;//封面大小

        mLives = new ArrayList<>();
        mLiveAdapter = new LiveAdapter(NearInHomeFragment.this.getActivity(), mLives);
        rv_livelist.setLayoutManager(new GridLayoutManager(NearInHomeFragment.this.getActivity(), spanSize));
        rv_livelist.setAdapter(mLiveAdapter);
    }

    private void getLiveList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("page", String.valueOf(pageNo));
        param.put("num", String.valueOf(pageNum));
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/live/list/new?", param, new HttpCallback() {

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    LiveListResponse res = gson.fromJson(result, LiveListResponse.class);
                    // Only api_code "200" touches the list; any other code, or a parse exception
                    // caught below, leaves mLives as it was.
                    if (res.getApi_code().equals("200")) {
                        ArrayList<LiveItem> list = res.data;
                        // A refresh replaces the items, while load-more appends to them.
                        if (currentMode != MODE_LOADMORE) {
                            mLives.clear();
                            //刷新的时候清空UserListener
                            clearItemListener();
                        }

                        if (list != null && list.size() != 0) {
                            mLives.addAll(list);
                        }
                    }
                } catch (Exception e) {
                }

                // More pages are assumed only when the count is a nonzero multiple of pageNum; for
                // example, 28 items enable the footer and 20 disable it.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {//判断是否还有下页
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }

                // The UI work is handed to the main-thread subscriber onListDataChange.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // A failed fetch keeps the current items and only recomputes whether the footer
                // can be pulled.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {//判断是否还有下页
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }

                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange change) {
        // Both pull states are ended, because the event does not say whether a refresh or a
        // load-more started the fetch.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mLives != null) {
            // 去掉上次留下的空白页占位
            mLives.remove(null);
        }
        if (mLives != null && mLives.size() != 0) {
            haveListData = true;
        } else {
            haveListData = false;
            // The null entry gives the adapter one row, which it binds as the empty page.
            mLives.add(null);
        }
        mLiveAdapter.notifyDataSetChanged();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallToScrollTop(NewScrollEvent event) {
        // NewScrollEvent is the external signal that jumps the grid back to its first item.
        rv_livelist.scrollToPositionWithOffset(0, 0);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    /**
     * Shows up to four game icons, each a square half the cover edge, e.g. 270 pixels for a 540
     * cover. A missing icon is made INVISIBLE rather than GONE, so its slot keeps its space.
     */
    private void showItemGame(ItemViewHolder holder, LiveItem entity, User user) {
        // 显示游戏图标
        if (TextUtils.isEmpty(entity.img1)) {
            holder.img1View.setVisibility(View.INVISIBLE);
        } else {
            holder.img1View.setVisibility(View.VISIBLE);
            holder.img1View.getLayoutParams().height = mCoverSize / 2;
            // The width copies the height just set, keeping the icon square.
            holder.img1View.getLayoutParams().width = holder.img1View.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holder.img1View, entity.img1);
        }

        if (TextUtils.isEmpty(entity.img2)) {
            holder.img2View.setVisibility(View.INVISIBLE);
        } else {
            holder.img2View.setVisibility(View.VISIBLE);
            holder.img2View.getLayoutParams().height = mCoverSize / 2;
            holder.img2View.getLayoutParams().width = holder.img2View.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holder.img2View, entity.img2);
        }

        if (TextUtils.isEmpty(entity.img3)) {
            holder.img3View.setVisibility(View.INVISIBLE);
        } else {
            holder.img3View.setVisibility(View.VISIBLE);
            holder.img3View.getLayoutParams().height = mCoverSize / 2;
            holder.img3View.getLayoutParams().width = holder.img3View.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holder.img3View, entity.img3);
        }

        if (TextUtils.isEmpty(entity.img4)) {
            holder.img4View.setVisibility(View.INVISIBLE);
        } else {
            holder.img4View.setVisibility(View.VISIBLE);
            holder.img4View.getLayoutParams().height = mCoverSize / 2;
            holder.img4View.getLayoutParams().width = holder.img4View.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holder.img4View, entity.img4);
        }
    }

    private void showItemStatus(int position, ItemViewHolder holder, LiveItem entity, User user) {
        // An empty endtime marks a room as live: it shows the viewer count, the location (or the
        // default text) and a pay, password or plain live icon. Otherwise those details are hidden
        // and the rest icon is shown.
        if (TextUtils.isEmpty(entity.endtime)) {
            // 显示人数
            holder.peopleNumView.setText(entity.people_num);
            holder.peopleNumView.setVisibility(View.VISIBLE);

            // 显示地点
            if (TextUtils.isEmpty(entity.location)) {
                holder.locationView.setText(defaultLocation);
            } else {
                holder.locationView.setText(entity.location);
            }
            holder.locationView.setVisibility(View.VISIBLE);

            // 显示状态图标
            if (entity.isPayMode()) {// 收费模式
                holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.shoufei));
            } else {
                if (!TextUtils.isEmpty(entity.anchor.pwd)) {// 密码直播
                    holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.mima));
                } else {// 普通直播
                    holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.living));
                }
            }
        } else {
            // 隐藏人数
            holder.peopleNumView.setVisibility(View.INVISIBLE);
            // 隐藏地点
            holder.locationView.setVisibility(View.INVISIBLE);
            // 直播状态为休息
            holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.rest));
        }
        // The listener comes from the per-user cache, so rebinding does not allocate a new one.
        holder.coverView.setOnClickListener(addItemListener(user.userid, entity));
    }

    private void showItemUserInfo(ItemViewHolder holder, LiveItem entity, User user) {
        // 显示头像
        holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
        // 显示会员图标
        holder.avatarView.setVipTime(user.vip_util);

        // 显示用户
        holder.infoView.setNickStyle(mCoverSize / 5 * 2, getResources().getColor(R.color.item_new_name_txt));// 2/5 Cover
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);

        // 显示封面
        holder.coverView.getLayoutParams().width = mCoverSize;
        // Width and height come from the same value, which keeps the cover square.
        holder.coverView.getLayoutParams().height = mCoverSize;// 1:1
        ImageLoader.loadSource(getContext(), holder.coverView, ApiEndpoints.resolveImageUrl(user.live_banner));

    }

    /**
     * 对Item的点击事件处理，根据能否看直播以进入不同的页面
     */
    private ItemClickListener addItemListener(String userid, LiveItem entity) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<String, ItemClickListener>();
        }
        // A cached listener keeps the LiveItem it was first built with, so until the next refresh
        // clears the map, clicks use that item's endtime and room number even if a later page
        // returns the same anchor.
        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(entity);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    /************************** 定位处理部分 ******************************/

    /**
     * 获取和处理定位权限
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission
            .ACCESS_COARSE_LOCATION})
    public void onLocationPermission() {
        // The result comes back as an AMapLocation event on onLocationChanged.
        LocationHelper.getInstance().startLocation();
    }

    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void showLocationPermissionTip(PermissionRequest request) {
        // No explanation is shown; the rationale step goes straight on to the system dialog.
        request.proceed();
    }

    /**
     * A plain refusal changes nothing, so the city label is not updated and cityCode stays null.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionRefuse() {
    }

    /**
     * Never-ask falls back to the default city name with code "0", just as a failed location fix
     * does.
     */
    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission
            .ACCESS_COARSE_LOCATION})
    public void onLocationPermissionNeverAsk() {
        setCity(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is forwarded, and the helper acts only on its own request code 9.
        NearInHomeLocationPermission.handleRequestResult(this, requestCode,
                grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChanged(@Nullable AMapLocation location) {
        // Location is stopped on every callback, so each start yields a single fix.
        LocationHelper.getInstance().stopLocation();
        if (!locationDone) {// 只接收第一次定位的回调
            locationDone = true;
            setCity(location);
        }
    }

    private void setCity(AMapLocation location) {
        // A null location or a nonzero error code both fall back to the default city.
        if (location != null && location.getErrorCode() == 0) {
            cityCode = location.getCityCode();
            cityName = location.getCity();
        } else {
            cityName = getResources().getString(R.string.Location_failure_default);
            cityCode = "0";
        }
        tv_city.setText(cityName);
    }

    /**
     * One holder type serves both layouts; in the empty-data case bindItemView uses only itemView.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public ImageView coverView;
        public TextView peopleNumView;
        public TextView locationView;
        public ImageView statusView;
        public ImageView img1View;
        public ImageView img2View;
        public ImageView img3View;
        public ImageView img4View;

        public ItemViewHolder(View v) {
            super(v);
            avatarView = (AvatarView) v.findViewById(R.id.avatarView);
            infoView = (InfoView) v.findViewById(R.id.infoView);
            coverView = (ImageView) v.findViewById(R.id.iv_cover);
            peopleNumView = (TextView) v.findViewById(R.id.tv_num);
            locationView = (TextView) v.findViewById(R.id.tv_location);
            statusView = (ImageView) v.findViewById(R.id.iv_status);
            img1View = (ImageView) v.findViewById(R.id.iv_img1);
            img2View = (ImageView) v.findViewById(R.id.iv_img2);
            img3View = (ImageView) v.findViewById(R.id.iv_img3);
            img4View = (ImageView) v.findViewById(R.id.iv_img4);
        }
    }

    private class LiveAdapter extends BaseAdapter {

        @Override
        public int getItemViewType(int position) {
            // Distinct view types keep RecyclerView from reusing a live-item holder for the empty
            // page, or the reverse, when haveListData flips.
            return haveListData ? 0 : 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Reads the flag directly instead of viewType; the result is the same because
            // getItemViewType derives from that same flag.
            if (haveListData) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_live_home_new, parent, false);
            } else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View v, int viewType) {
            return newViewHolder(parent, v, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((ItemViewHolder) holder, position);
        }

        public LiveAdapter(Context context, ArrayList<LiveItem> datas) {
            super(context, datas);
        }

        protected ItemViewHolder newViewHolder(ViewGroup parent, View v, int viewType) {
            return new ItemViewHolder(v);
        }


        protected void bindItemView(ItemViewHolder holder, int position) {
            if (haveListData) {
                LiveItem entity = (LiveItem) getItem(position);
                // A null entry here is the placeholder; it is skipped while haveListData is still
                // true.
                if (entity != null) {
                    User user = entity.anchor;

                    // 显示用户信息
                    showItemUserInfo(holder, entity, user);

                    // 显示状态信息
                    showItemStatus(position, holder, entity, user);

                    // 显示游戏图标
                    showItemGame(holder, entity, user);

                }
            } else {
                // 空白页占满整个列表
                holder.itemView.getLayoutParams().height = rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width = rv_livelist.getWidth();
            }




        }

    }

    private class ItemClickListener implements View.OnClickListener {
        private LiveItem item;

        public ItemClickListener(LiveItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // Only the cover view gets this listener, so only iv_cover is handled.
            switch (v.getId()) {
                case R.id.iv_cover:
                    // 进入观看页面
                    if (TextUtils.isEmpty(item.endtime)) {
                        Intent intent = new Intent();
                        intent.putExtra("roomnumber", item.anchor.haoma);
                        WatchLiveActivity.startFrom(getContext(), intent);
                    } else {
                        // 进入用户主页
                        UserInfoActivity.startFrom(getContext(), item.anchor.userid);
                    }
                    break;
            }
        }
    }

}
