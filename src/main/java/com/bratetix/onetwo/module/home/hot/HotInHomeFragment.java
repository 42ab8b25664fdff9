/*
 * Shows a home tab made of an advertising banner above a paged, pull-to-refresh list of live
 * rooms. Once the fragment is first visible it builds the list adapter, then requests the banner
 * and the first page. Each HTTP callback writes its result into mAdvs or mLives and posts a shared
 * marker object on EventBus, and the matching main-thread subscriber finishes the pull gestures,
 * hides the progress view and redraws. A refresh reloads both requests from page 0, while a
 * load-more appends the next page, computed from the list size. Row click listeners are cached per
 * anchor userid and dropped whenever the list is replaced or the fragment is destroyed.
 */
package com.bratetix.onetwo.module.home.hot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseBannerAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.identity.IdentingActivity;
import com.bratetix.onetwo.module.identity.IdentityActivity;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.room.WatchLiveActivity;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.module.user.search.SearchUserActivity;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.home.AdvItem;
import com.bratetix.onetwo.pojo.home.AdvResponse;
import com.bratetix.onetwo.pojo.home.LiveItem;
import com.bratetix.onetwo.pojo.home.LiveListResponse;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.BiaoQianView;
import com.bratetix.onetwo.widget.view.InfoView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DisplayUtils;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.banner.adapter.BannerViewHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class HotInHomeFragment extends BaseFragment {
    private LinearLayout searchLL;
    private RelativeLayout advRL;
    private ConvenientBanner cb_adv;
    private MyRecyclerView rv_livelist;
    private PullLayout pullView;
    private AppBarLayout appbar;


    private AdvBannerAdapter mAdvAdapter;
    /**
     * Screen width in pixels, set in initLiveList; the cover is drawn as a square of this size and
     * each side thumbnail as a square of half of it.
     */
    private int mCoverSize;
    private LiveAdapter mLiveAdapter;

    /**
     * Latest banner list from the server; it is replaced only when a response parses with api_code
     * "200", so a failed request keeps the previous list.
     */
    private ArrayList<AdvItem> mAdvs;
    /**
     * Backing list shared with LiveAdapter; when there is nothing to show it holds exactly one
     * null entry that stands for the empty-data row.
     */
    private ArrayList<LiveItem> mLives;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Tells the success callback whether to clear mLives before adding the new page (refresh) or
     * to append to it (load more).
     */
    private int currentMode = MODE_REFRESH;
    /**
     * Zero-based page index sent as "page"; a refresh sets it to MODE_REFRESH, whose value 0 asks
     * for the first page.
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num"; it is also used to judge whether the last page came back full,
     * which enables the load-more footer.
     */
    private int pageNum = 15;

    /**
     * Created lazily by addItemListener and keyed by anchor userid, so rows of the same anchor
     * share one listener.
     */
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    /**
     * One instance is reused for every post; the subscriber reads state from the fields, not from
     * the event.
     */
    private ListDataChange listDataChange = new ListDataChange();
    /**
     * Selects the row layout and view type: true for live rows, false for the single empty-data
     * row.
     */
    private boolean haveListData = true;//当前是否有列表数据
    private AdvDataChange advDataChange = new AdvDataChange();
    /**
     * The list the current banner adapter was built from, compared by reference with mAdvs to
     * detect a newly received list.
     */
    private ArrayList<AdvItem> mBannerAdvs;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_hotinhome);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers the @Subscribe handlers below; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Lets the pull layout drive refresh and load-more from the live list's scroll position.
        pullView.setPullableView(rv_livelist);
        pullView.setDelayDist(150.f);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // Must run before initData, because the callbacks and the event handler use mLives and
        // mLiveAdapter created here.
        initLiveList();
        initData();
    }

    @Override
    public void onFirstVisible() {
        super.onFirstVisible();
    }

    private void initData() {
        // The progress view is dismissed only by onListDataChange, so it stays up until the list
        // request finishes, whatever the banner request does.
        showProgress();
        getAdvList();
        getLiveList();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached listeners, and with them their references to LiveItem objects.
        clearItemListener();
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        searchLL = (LinearLayout) findViewById(R.id.searchLL);
        advRL = (RelativeLayout) findViewById(R.id.advRL);
        cb_adv = (ConvenientBanner) findViewById(R.id.cb_adv);
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
        pullView = (PullLayout) findViewById(R.id.pullView);
        appbar = (AppBarLayout) findViewById(R.id.appbar);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        searchLL.setOnClickListener(this);
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // An offset of 0 means the app bar is fully expanded; the pull-down refresh is
                // allowed only then.
                pullView.setCanPullHead(i == 0);
            }
        });
        pullView.setPullListener(new PullLayout.PullListener() {

            @Override
            public void onRefresh(PullLayout pullLayout) {
                // MODE_REFRESH is 0, so this resets paging to the first page.
                pageNo = MODE_REFRESH;
                currentMode = MODE_REFRESH;
                getAdvList();
                getLiveList();
            }

            @Override
            public void onLoadMore(PullLayout pullLayout) {
                // With full pages the size divides evenly, e.g. 30 items / 15 = page 2 after pages
                // 0 and 1; the footer is only enabled when size % pageNum == 0, so this division
                // is exact.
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
            case R.id.searchLL:
                SearchUserActivity.startFrom(getActivity(), null);
                break;
        }

    }

    private void initLiveList() {
        mCoverSize = DisplayUtils.getDisplayMetrics(getActivity()).widthPixels;
        mLives = new ArrayList<>();
        mLiveAdapter = new LiveAdapter(getActivity(), mLives);
        rv_livelist.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_livelist.setAdapter(mLiveAdapter);
    }

    private void getLiveList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("page", String.valueOf(pageNo));
        param.put("num", String.valueOf(pageNum));
        // Requests one page of hot live rooms with "page" and "num" as query parameters.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/live/list/hot?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {

                // The footer is enabled only if the list is non-empty and a whole number of pages
                // long, i.e. the last page came back full: 15 items enables it, while 0, 22, or
                // the lone null placeholder (size 1) disables it.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // The list view is updated in onListDataChange on the main thread; posting here
                // also ends the pull animation and the progress view after a failure.
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    // Any parse error or null response is swallowed by the empty catch; the list
                    // is left as it was, and the event is still posted below.
                    LiveListResponse liveListResponse = new Gson().fromJson(s, LiveListResponse.class);
                    if (liveListResponse.getApi_code().equals("200")) {
                        ArrayList<LiveItem> data = liveListResponse.data;
                        // A refresh replaces the list, which also removes a leftover null
                        // placeholder, and clears the listener cache because the cached items
                        // belong to the old list. A non-"200" code skips this, so the old list
                        // stays.
                        if (currentMode != MODE_LOADMORE) {
                            mLives.clear();
                            clearItemListener();
                        }
                        // Null or empty data adds nothing; after a refresh that leaves mLives
                        // empty, and the event handler then inserts the placeholder.
                        if (data != null && data.size() != 0) {
                            mLives.addAll(data);
                        }
                    }
                } catch (Exception e) {

                }
                // Same footer rule as on failure: a refresh returning 15 items enables load-more,
                // and a later page of 7 (22 total) disables it.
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
    public void onListDataChange(ListDataChange changeData) {//数据改变
        // Both are finished, whichever gesture started the request.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Removes the null placeholder from an earlier pass (only one is ever added) before
        // deciding afresh whether the list is empty.
        mLives.remove(null);
        if (mLives == null || mLives.size() == 0) {
            haveListData = false;
            // A single null row gives the adapter one position to draw the empty-data layout in.
            mLives.add(null);
        } else {
            haveListData = true;
        }
        mLiveAdapter.notifyDataSetChanged();
    }

    //请求广告数据
    private void getAdvList() {
        // Requests the banner list without parameters; both outcomes post advDataChange so the
        // handler can show or hide the banner.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/adbanner?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                EventBus.getDefault().post(advDataChange);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    AdvResponse advResponse = new Gson().fromJson(s, AdvResponse.class);
                    if (advResponse.getApi_code().equals("200")) {
                        mAdvs = advResponse.data;
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(advDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvDataChange(AdvDataChange changeData) {
        // Hides the whole banner area when there are no ads, including when the first request
        // failed and mAdvs is still null.
        if (mAdvs == null || mAdvs.size() == 0) {
            advRL.setVisibility(View.GONE);
        } else {
            advRL.setVisibility(View.VISIBLE);
            // The adapter is rebuilt only the first time or when a new list object arrived; after
            // a failed refresh mAdvs keeps the same reference, so the running banner is left as it
            // is.
            if (mAdvAdapter == null || mBannerAdvs != mAdvs) {
                mBannerAdvs = mAdvs;

                // Banner height is width / 3.75, e.g. a 1080-pixel-wide screen gives 288 pixels.
                advRL.getLayoutParams().height = (int) (DisplayUtils.getDisplayMetrics(getActivity()).widthPixels / 3.75);
                mAdvAdapter = new AdvBannerAdapter(getActivity(), mAdvs);
                cb_adv.setAdapter(mAdvAdapter);
                // With one ad the indicator is hidden, and looping and auto-turning are not set
                // up.
                if (mAdvs.size() == 1) {
                    cb_adv.setIndicatorVisible(false);
                } else {
                    cb_adv.setIndicatorOrientation(ConvenientBanner.PageIndicatorOrientation.HORIZONTAL);
                    cb_adv.setIndicatorAlign(ConvenientBanner.PageIndicatorAlign.BOTTOM, ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
                    cb_adv.setIndicatorVisible(true);
                    cb_adv.setIndicatorDrawables(new int[]{R.drawable.shape_indicator_no,
                            R.drawable.shape_indicator_on}, mAdvs.size());
                    cb_adv.setCanLoop(true);
                    // Auto-advances the banner every 5000 ms.
                    cb_adv.startTurning(5000L);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallToScrollTop(HotScrollEvent event) {
        // Scrolls the list back to its first row when a HotScrollEvent is posted.
        rv_livelist.scrollToPositionWithOffset(0, 0);
    }

    /**
     * Fills up to four extra thumbnails; each is shown only when its URL is non-empty and is sized
     * as a square of half the cover, e.g. 540 pixels on a 1080-pixel screen. Empty slots become
     * INVISIBLE, so they still take up their space in the layout.
     */
    private void showItemGame(LiveViewHolder holder, LiveItem liveItem, User anchor) {
        if (TextUtils.isEmpty(liveItem.img1)) {
            holder.img1Image.setVisibility(View.INVISIBLE);
        } else {
            holder.img1Image.setVisibility(View.VISIBLE);
            holder.img1Image.getLayoutParams().height = mCoverSize / 2;
            holder.img1Image.getLayoutParams().width = holder.img1Image.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holder.img1Image, liveItem.img1);
        }
        if (TextUtils.isEmpty(liveItem.img2)) {
            holder.img2Image.setVisibility(View.INVISIBLE);
        } else {
            holder.img2Image.setVisibility(View.VISIBLE);
            holder.img2Image.getLayoutParams().height = mCoverSize / 2;
            holder.img2Image.getLayoutParams().width = holder.img2Image.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holder.img2Image, liveItem.img2);
        }
        if (TextUtils.isEmpty(liveItem.img3)) {
            holder.img3Image.setVisibility(View.INVISIBLE);
        } else {
            holder.img3Image.setVisibility(View.VISIBLE);
            holder.img3Image.getLayoutParams().height = mCoverSize / 2;
            holder.img3Image.getLayoutParams().width = holder.img3Image.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holder.img3Image, liveItem.img3);
        }
        if (TextUtils.isEmpty(liveItem.img4)) {
            holder.img4Image.setVisibility(View.INVISIBLE);
        } else {
            holder.img4Image.setVisibility(View.VISIBLE);
            holder.img4Image.getLayoutParams().height = mCoverSize / 2;
            holder.img4Image.getLayoutParams().width = holder.img4Image.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holder.img4Image, liveItem.img4);
        }
    }

    private void showItemYingXiang(LiveViewHolder holder, LiveItem liveItem, User anchor) {
        holder.tagView.setYingXiang(liveItem.yinxiang);
    }

    /**
     * Falls back to a default string resource when the item has no location.
     */
    private void showItemLocation(LiveViewHolder holder, LiveItem liveItem, User anchor) {
        if (TextUtils.isEmpty(liveItem.location)) {
            holder.locationText.setText(getResources().getString(R.string.Location_failure_default));
        } else {
            holder.locationText.setText(liveItem.location);
        }
    }

    /**
     * An empty endtime means the room is live. In that case the viewer count is shown, and the
     * status icon is chosen in order: the pay icon if isPayMode(), otherwise the password icon if
     * the anchor has a pwd, otherwise the live icon. An ended room hides the count but keeps its
     * space and shows the rest icon.
     */
    private void showItemStatus(int position, LiveViewHolder holder, LiveItem liveItem, User anchor) {
        if (TextUtils.isEmpty(liveItem.endtime)) {
            holder.numText.setText(liveItem.people_num);
            holder.numLayout.setVisibility(View.VISIBLE);
            if (liveItem.isPayMode()) {
                holder.statusImage.setImageBitmap(BitmapCache.get(R.drawable.shoufei));
            } else if (!TextUtils.isEmpty(liveItem.anchor.pwd)) {
                holder.statusImage.setImageBitmap(BitmapCache.get(R.drawable.mima));
            } else {
                holder.statusImage.setImageBitmap(BitmapCache.get(R.drawable.living));
            }
        } else {
            holder.numLayout.setVisibility(View.INVISIBLE);
            holder.statusImage.setImageBitmap(BitmapCache.get(R.drawable.rest));
        }
        // The cover always gets the anchor's cached listener; ItemClickListener decides from
        // endtime whether to open the room or the profile.
        holder.coverImage.setOnClickListener(addItemListener(anchor.userid, liveItem));
    }

    private void showItemUserInfo(LiveViewHolder holder, LiveItem liveItem, User anchor) {

        // The avatar URL is built from the userid and the avatar update time.
        holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(anchor.userid, anchor.update_avatar_time));
        holder.avatarView.setVipTime(anchor.vip_util);
        holder.infoView.setNickStyle(120, getResources().getColor(R.color.item_live_name_txt));
        holder.infoView.setNick(anchor.nickname);
        holder.infoView.setGender(anchor.gender);
        holder.infoView.setLevel(anchor.rank_id);
        // The cover is a square with the screen's width as its side.
        holder.coverImage.getLayoutParams().width = mCoverSize;
        holder.coverImage.getLayoutParams().height = mCoverSize;
        ImageLoader.loadSource(getContext(), holder.coverImage, ApiEndpoints.resolveImageUrl(anchor.live_banner));
    }

    /**
     * Returns the listener cached for this userid, creating and storing one on first use. A cached
     * listener keeps the LiveItem it was created with until clearItemListener empties the map.
     */
    private ItemClickListener addItemListener(String userid, LiveItem lItem) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }

        ItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new ItemClickListener(lItem);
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
     * Every row shares one view type decided by haveListData: 0 for live rows, 1 for the single
     * empty-data row, so the two layouts are never mixed.
     */
    private class LiveAdapter extends BaseAdapter {
        public LiveAdapter(Context context, ArrayList<LiveItem> dataList) {
            super(context, dataList);
        }

        @Override
        public int getItemViewType(int position) {
            return haveListData?0:1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return haveListData ? LayoutInflater.from(getContext()).inflate(R.layout.item_live_home_hot, parent, false) : LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            // One holder class serves both layouts; in the empty layout its lookups find no views,
            // and the empty branch of bindLiveHolder uses only itemView.
            return new LiveViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindLiveHolder((LiveViewHolder) holder, position);
        }

        protected void bindLiveHolder(LiveViewHolder holder, int position) {
            if(haveListData){
                LiveItem liveItem = (LiveItem) getItem(position);
                // The null check skips the placeholder entry.
                if (liveItem != null) {
                    User anchor = liveItem.anchor;
                    showItemUserInfo(holder, liveItem, anchor);
                    showItemLocation(holder, liveItem, anchor);
                    showItemStatus(position, holder, liveItem, anchor);
                    showItemYingXiang(holder, liveItem, anchor);
                    showItemGame(holder, liveItem, anchor);
                    // The user area and the cover share one listener, which tells them apart by
                    // view id.
                    holder.userLayout.setOnClickListener(addItemListener(anchor.userid, liveItem));
                }
            }else{
                // 空数据视图铺满整个列表
                holder.itemView.getLayoutParams().height=rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width=rv_livelist.getWidth();
            }
        }
    }

    private class LiveViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public RelativeLayout userLayout;

        public ImageView coverImage;
        public TextView locationText;
        public LinearLayout numLayout;
        public TextView numText;
        public BiaoQianView tagView;
        public ImageView statusImage;
        public ImageView img1Image;
        public ImageView img2Image;
        public ImageView img3Image;
        public ImageView img4Image;

        public LiveViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            userLayout = (RelativeLayout) itemView.findViewById(R.id.userRL);

            coverImage = (ImageView) itemView.findViewById(R.id.iv_cover);
            locationText = (TextView) itemView.findViewById(R.id.tv_location);
            numLayout = (LinearLayout) itemView.findViewById(R.id.numLL);
            numText = (TextView) itemView.findViewById(R.id.tv_num);
            tagView = (BiaoQianView) itemView.findViewById(R.id.bqview);
            statusImage = (ImageView) itemView.findViewById(R.id.iv_status);
            img1Image = (ImageView) itemView.findViewById(R.id.iv_img1);
            img2Image = (ImageView) itemView.findViewById(R.id.iv_img2);
            img3Image = (ImageView) itemView.findViewById(R.id.iv_img3);
            img4Image = (ImageView) itemView.findViewById(R.id.iv_img4);
        }
    }

    /**
     * Opens the target for a live row: the anchor's profile for the user area; for the cover, the
     * live room while endtime is empty, and the profile once the room has ended.
     */
    private class ItemClickListener implements View.OnClickListener {

        private LiveItem liveItem;

        public ItemClickListener(LiveItem liveItem) {
            this.liveItem = liveItem;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), liveItem.anchor.userid);
                    break;
                case R.id.iv_cover:
                    if (TextUtils.isEmpty(liveItem.endtime)) {
                        Intent intent = new Intent();
                        // The room is identified to WatchLiveActivity by the anchor's haoma under
                        // the "roomnumber" extra.
                        intent.putExtra("roomnumber", liveItem.anchor.haoma);
                        WatchLiveActivity.startFrom(getContext(), intent);
                    } else {
                        UserInfoActivity.startFrom(getContext(), liveItem.anchor.userid);
                    }

                    break;

            }
        }
    }

    private class AdvViewHolder extends BannerViewHolder {

        public ImageView advImage;

        public AdvViewHolder(View itemView) {
            super(itemView);
            advImage = (ImageView) itemView.findViewById(R.id.iv_adv);

        }
    }


    /**
     * Banner pages are built from the AdvItem list; each page loads the ad's image and gets its
     * own click handler.
     */
    private class AdvBannerAdapter extends BaseBannerAdapter {

        public AdvBannerAdapter(Context context, ArrayList<AdvItem> urls) {
            super(context, urls);
        }

        @Override
        public View createItemView(ViewGroup container, int position) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_banner_adv, container, false);
        }

        @Override
        public BannerViewHolder createViewHolder(ViewGroup container, View itemView, int viewType) {
            return createAdvHolder(container, itemView, viewType);
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, int realPosition) {
            bindAdvHolder((AdvViewHolder) holder, realPosition);
        }

        public AdvViewHolder createAdvHolder(ViewGroup container, View itemView, int viewType) {
            return new AdvViewHolder(itemView);
        }

        public void bindAdvHolder(AdvViewHolder holder, int realPosition) {
            // realPosition indexes the ad list passed to the constructor.
            final AdvItem advItem = (AdvItem) getItem(realPosition);
            ImageLoader.loadSource(getContext(), holder.advImage, ApiEndpoints.resolveImageUrl(advItem.banner));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rank 9 opens the real-name verification flow: the login screen for guests,
                    // IdentityActivity when the user is neither verified nor being verified, and
                    // IdentingActivity in every other case.
                    if (advItem.rank == 9) {//通过实名认证
                        if (App.getApp().getUserInfo() == null) {
                            LoginActivity.startFrom(HotInHomeFragment.this.getActivity(), null);
                        } else if (!App.getApp().getUserInfo().isVerified() && !App.getApp().getUserInfo().isVerifing()) {
                            IdentityActivity.startFrom(HotInHomeFragment.this.getActivity(), null);
                        } else {
                            IdentingActivity.startFrom(HotInHomeFragment.this.getActivity(), null);
                        }
                    } else {
                        // Any other rank opens the ad's URL in WebActivity. A logged-in user's
                        // token is appended with "?" or "&" depending on whether the URL already
                        // has a query, e.g. "page" becomes "page?token=T" and "page?id=3" becomes
                        // "page?id=3&token=T".
                        Intent data = new Intent();
                        // A guest's url goes without a token.
                        data.putExtra("url", App.getApp().getUserInfo() == null ? advItem.url : advItem.url + (advItem.url.contains("?") ? "&" : "?") + "token=" + App.getApp().getUserInfo().token);
                        data.putExtra("title", advItem.title);
                        data.putExtra("sharepic", ApiEndpoints.resolveImageUrl(advItem.banner));
                        // The share URL is the plain ad URL, never the token-bearing one.
                        data.putExtra("shareurl", advItem.url);
                        WebActivity.startFrom(getContext(), data);
                    }
                }
            });
        }
    }
}
