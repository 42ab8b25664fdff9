/*
 * Shows a paged list of followed live items loaded from the server, or one full-size placeholder
 * row when the list is empty. Pull-to-refresh requests page 0 and replaces the list; load-more
 * derives the next page from the current size and appends to it. Both the success and failure
 * callbacks post a shared ListDataChange event, handled on the main thread to end the pull
 * animations, set the empty or list state and rebind. The placeholder bitmap is decoded on a
 * background executor and comes back as a BitmapData event. The fragment is registered with
 * EventBus from onCreate until onDestroy.
 */
package com.bratetix.onetwo.module.home.focus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.home.hot.AttentToHotEvent;
import com.bratetix.onetwo.module.room.WatchLiveActivity;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.home.LiveItem;
import com.bratetix.onetwo.pojo.home.LiveListResponse;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.BiaoQianView;
import com.bratetix.onetwo.widget.view.InfoView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class FocusInHomeFragment extends BaseFragment {

    /**
     * The mode picks whether a successful response replaces the list (refresh) or is appended to
     * it (load more).
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    private int currentMode = MODE_REFRESH;

    private MyRecyclerView rv_livelist;
    private PullLayout pullView;
    private LiveAdapter mLiveAdapter;
    //直播列表数据集合
    private ArrayList<LiveItem> mLives;
    //封面大小
    private int mCoverSize;
    //用户信息点击监听集合
    private HashMap<String, ItemClickListener> mUserInfoListeners;
    //每页加载数量
    private int pageNum = 15;
    //分页参数
    private int pageNo = 0;

    /**
     * One event instance is reused for every post, and its subscriber never reads its contents.
     */
    private ListDataChange listDataChange = new ListDataChange();

    /**
     * When false, mLives holds a single null entry, and the adapter binds it with the
     * empty-attention layout.
     */
    private boolean haveListData = true;

    /**
     * Set when the placeholder row is bound and cleared on refresh, so a bitmap arriving later is
     * only shown in a bound row.
     */
    private ImageView mNoUserImageView;
    /**
     * The current placeholder holder; onLoadBitmap compares against it by identity to tell current
     * results from stale ones.
     */
    private BitmapData bitmapData;
    private ExecutorService mExecutorService;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_focusinhome);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for onListDataChange and onLoadBitmap to receive events; onDestroy undoes it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Relies on onFindView having already assigned both views.
        pullView.setPullableView(rv_livelist);
        pullView.setDelayDist(150.0F);
    }

    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
        // initLiveList must come first, because the request callbacks and the event handler use
        // mLives and mLiveAdapter.
        initLiveList();
        initData();
    }

    @Override
    public void onFirstVisible() {
        super.onFirstVisible();
    }

    private void initData() {
        showProgress();
        getLiveList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_livelist = (MyRecyclerView) findViewById(R.id.rv_livelist);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                // A refresh restarts at page 0 and drops the old placeholder image view reference.
                pageNo = 0;
                currentMode=MODE_REFRESH;
                mNoUserImageView=null;
                getLiveList();
            }

            @Override
            public void onLoadMore(PullLayout pullLayout) {
                // The zero-based page index comes from the item count, e.g. 30 items / 15 = page
                // 2. Load-more is only enabled when the size is an exact multiple of pageNum.
                pageNo = mLives.size() / pageNum;
                currentMode=MODE_LOADMORE;
                getLiveList();
            }
        });
    }

    private void initLiveList() {
        // The cover is a square with the screen width as its side; the game pictures use half of
        // that.
        mCoverSize = DisplayUtils.getDisplayMetrics(getActivity()).widthPixels;
        mLives = new ArrayList<>();
        mLiveAdapter = new LiveAdapter(getActivity(), mLives);
        rv_livelist.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_livelist.setAdapter(mLiveAdapter);
    }

    /**
     * Requests one page using the current pageNo and pageNum; the UI is updated only through the
     * posted ListDataChange.
     */
    private void getLiveList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("page", String.valueOf(pageNo));
        param.put("num", String.valueOf(pageNum));
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/live/list/follow?", param, new HttpCallback() {

            @Override
            public void onFailure(Throwable e) {
                // The footer pull stays enabled only if the list is non-empty and the last page
                // was full: 15 or 30 items give true, while 14 or 0 give false.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(listDataChange);
            }

            @Override
            public void onSuccess(String json) {
                try {
                    // Any parse problem, such as malformed JSON or a missing api_code, is
                    // swallowed; the list stays as it was and the event is still posted.
                    LiveListResponse response = new Gson().fromJson(json, LiveListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        ArrayList<LiveItem> data = response.data;
                        // A refresh replaces the list, and the cached click listeners are dropped
                        // along with it because they hold the old items.
                        if (currentMode != MODE_LOADMORE) {
                            mLives.clear();
                            clearItemListener();
                        }
                        if (data == null || data.size() == 0) {

                        } else {
                            mLives.addAll(data);
                        }
                    }
                } catch (Exception e) {
                }
                // Same footer rule as on failure, now applied to the updated list.
                if (mLives.size() % pageNum == 0 && mLives.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // All view changes happen in the main-thread subscriber.
                EventBus.getDefault().post(listDataChange);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(ListDataChange dataChange) {
        // Both are called because the event does not record which pull started the request.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Removes a placeholder null left from an earlier empty state, so the size counts only
        // real items.
        mLives.remove(null);
        // If the list is empty, one null entry is added so the adapter has a single row to draw
        // the empty layout, and the placeholder decode starts.
        if(mLives == null || mLives.size()==0){
            haveListData = false;
            mLives.add(null);
            loadBitmap();
        }else{
            haveListData = true;
            // Once real data exists, the placeholder bitmap is recycled and released.
            clearBitmapData();
        }

        // A full rebind is needed because a change in haveListData changes the view type of every
        // row.
        mLiveAdapter.notifyDataSetChanged();
    }

    /**
     * The executor is created lazily. A new decode is submitted only when no holder exists, so
     * repeated empty results reuse the bitmap already decoded.
     */
    private void loadBitmap() {
        if(mExecutorService==null){
            mExecutorService= Executors.newCachedThreadPool();
        }
        if(bitmapData==null){
            bitmapData = new BitmapData();
            // The task writes into the holder it captured, even if the field is later cleared or
            // replaced.
            final BitmapData data = bitmapData;
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = data.bitmap;
                    // Decodes the drawable when the holder has no usable bitmap.
                    if(bitmap==null || bitmap.isRecycled()){
                        bitmap = BitmapUtil.decodeResource(getResources(),R.drawable.no_attention);
                        data.bitmap=bitmap;
                    }
                    // Hands the result back to onLoadBitmap on the main thread.
                    EventBus.getDefault().post(data);
                }
            });
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData bitmapData) {
        if(bitmapData!=null){
            Bitmap bitmap = bitmapData.bitmap;
            if(bitmapData!=this.bitmapData){
                if(bitmap!=null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
                return;
            }
            if(bitmap==null || bitmap.isRecycled() || mNoUserImageView==null){
                return;
            }
            mNoUserImageView.setImageBitmap(bitmap);
        }
    }
    /**
     * Covers the case where decoding finished before the placeholder row was bound.
     */
    private void showNoUserBitmap() {
        onLoadBitmap(bitmapData);
    }

    @Override
    public void onDestroy() {
        // Unregisters first, so requests that finish after teardown post events that no longer
        // reach this fragment.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        if(mExecutorService!=null){
            // shutdown stops new tasks; shutdownNow then also tries to interrupt a decode that is
            // running.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        clearBitmapData();
        super.onDestroy();
    }

    /**
     * Recycles the bitmap and nulls the field, so a decode still in flight for this holder is
     * later treated as stale and recycled.
     */
    private void clearBitmapData() {
        if(bitmapData!=null){

            Bitmap bitmap = bitmapData.bitmap;
            if(bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
            }
            bitmapData=null;
        }
    }

    private class LiveAdapter extends BaseAdapter {

        public LiveAdapter(Context context, ArrayList<LiveItem> data) {
            super(context, data);
        }

        @Override
        public int getItemViewType(int position) {
           // All rows share one view type, which flips between 0 and 1 with haveListData.
           return haveListData?0:1;
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createLiveViewHolder(parent, itemView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindLiveItem((LiveViewHolder) holder, position);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Inflates the live-item layout or the empty-attention layout, matching the view type.
            return haveListData?LayoutInflater.from(getContext()).inflate(R.layout.item_live_home_attention, parent, false):LayoutInflater.from(getContext()).inflate(R.layout.layout_emptyattention, parent, false);
        }

        protected LiveViewHolder createLiveViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new LiveViewHolder(itemView);
        }

        /**
         * Real rows fill in their anchor details. The placeholder row is stretched to the
         * RecyclerView's current size, and its image view is captured for the placeholder bitmap.
         */
        protected void bindLiveItem(LiveViewHolder holder, int position) {
            if(haveListData){
                LiveItem item = (LiveItem) getItem(position);
                if (item != null) {
                    User anchor = item.anchor;
                    showItemUserInfo(holder, item, anchor);
                    showItemLocation(holder, item, anchor);
                    showItemStatus(position, holder, item, anchor);
                    showItemYingXiang(holder, item, anchor);
                    showItemGame(holder, item, anchor);
                    // The user area and the cover get the same cached listener, and its onClick
                    // branches on the view id.
                    holder.userLayout.setOnClickListener(addItemListener(anchor.userid, item));
                }
            }else{
                holder.itemView.setOnClickListener(noUserClick);
                holder.itemView.getLayoutParams().height=rv_livelist.getHeight();
                holder.itemView.getLayoutParams().width=rv_livelist.getWidth();
                mNoUserImageView=holder.noUserImage;
                showNoUserBitmap();
            }
        }
    }

    private AttentToHotEvent attentToHotEvent;
    /**
     * Clicking the empty placeholder posts a lazily created AttentToHotEvent, and the same
     * instance is reused for every click.
     */
    private View.OnClickListener noUserClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(attentToHotEvent==null){
                attentToHotEvent = new AttentToHotEvent();
            }
            EventBus.getDefault().post(attentToHotEvent);
        }
    };

    /**
     * 主播游戏内容显示
     *
     * @param holder
     * @param item
     * @param anchor
     */
    private void showItemGame(LiveViewHolder holder, LiveItem item, User anchor) {
        // Each of the four slots is set INVISIBLE (keeping its space) when its URL is empty;
        // otherwise it becomes a square half the cover size, e.g. 540 px on a screen 1080 px wide.
        if (TextUtils.isEmpty(item.img1))
            holder.picture1.setVisibility(View.INVISIBLE);
        else {
            holder.picture1.setVisibility(View.VISIBLE);
            holder.picture1.getLayoutParams().height = mCoverSize / 2;
            holder.picture1.getLayoutParams().width = holder.picture1.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holder.picture1, item.img1);
        }
        if (TextUtils.isEmpty(item.img2))
            holder.picture2.setVisibility(View.INVISIBLE);
        else {
            holder.picture2.setVisibility(View.VISIBLE);
            holder.picture2.getLayoutParams().height = mCoverSize / 2;
            holder.picture2.getLayoutParams().width = holder.picture2.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holder.picture2, item.img2);
        }
        if (TextUtils.isEmpty(item.img3))
            holder.picture3.setVisibility(View.INVISIBLE);
        else {
            holder.picture3.setVisibility(View.VISIBLE);
            holder.picture3.getLayoutParams().height = mCoverSize / 2;
            holder.picture3.getLayoutParams().width = holder.picture3.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holder.picture3, item.img3);
        }
        if (TextUtils.isEmpty(item.img4))
            holder.picture4.setVisibility(View.INVISIBLE);
        else {
            holder.picture4.setVisibility(View.VISIBLE);
            holder.picture4.getLayoutParams().height = mCoverSize / 2;
            holder.picture4.getLayoutParams().width = holder.picture4.getLayoutParams().height;
            ImageLoader.loadSource(getContext(), holder.picture4, item.img4);
        }

    }

    /**
     * 主播用户标签显示
     *
     * @param holder
     * @param item
     * @param anchor
     */
    private void showItemYingXiang(LiveViewHolder holder, LiveItem item, User anchor) {
        holder.tagView.setYingXiang(item.yinxiang);
    }

    /**
     * 主播地理位置
     *
     * @param holder
     * @param item
     * @param anchor
     */
    private void showItemLocation(LiveViewHolder holder, LiveItem item, User anchor) {
        // Falls back to a string resource when the item has no location.
        if (TextUtils.isEmpty(item.location))
            holder.locationText.setText(getResources().getString(R.string.Location_failure_default));
        else
            holder.locationText.setText(item.location);
    }

    /**
     * 主播状态样式
     *
     * @param position
     * @param holder
     * @param item
     * @param anchor
     */
    private void showItemStatus(int position, LiveViewHolder holder, LiveItem item, User anchor) {
        // An empty endtime means the anchor is live: the viewer count is shown, and the icon
        // priority is paid, then password-protected, then plain live. Otherwise the rest icon is
        // shown and the count is hidden.
        if (TextUtils.isEmpty(item.endtime)) {
            holder.numText.setText(item.people_num);
            holder.numLayout.setVisibility(View.VISIBLE);
            if (item.isPayMode()) {
                holder.statusImage.setImageBitmap(BitmapCache.get(R.drawable.shoufei));
            } else if (!TextUtils.isEmpty(item.anchor.pwd)) {
                holder.statusImage.setImageBitmap(BitmapCache.get(R.drawable.mima));
            } else {
                holder.statusImage.setImageBitmap(BitmapCache.get(R.drawable.living));
            }
        } else {//暂时离开
            holder.numLayout.setVisibility(View.INVISIBLE);
            holder.statusImage.setImageBitmap(BitmapCache.get(R.drawable.rest));
        }
        holder.coverImage.setOnClickListener(addItemListener(anchor.userid, item));
    }

    /**
     * 用户信息样式
     *
     * @param holder
     * @param item
     * @param anchor
     */
    private void showItemUserInfo(LiveViewHolder holder, LiveItem item, User anchor) {
        //头像
        holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(anchor.userid, anchor.update_avatar_time));
        holder.avatarView.setVipTime(anchor.vip_util);
        //基本信息
        holder.infoView.setNickStyle(120, getResources().getColor(R.color.item_live_name_txt));
        holder.infoView.setNick(anchor.nickname);
        holder.infoView.setGender(anchor.gender);
        holder.infoView.setLevel(anchor.rank_id);
        //封面
        holder.coverImage.getLayoutParams().width = mCoverSize;
        holder.coverImage.getLayoutParams().height = mCoverSize;
        ImageLoader.loadSource(getContext(), holder.coverImage, ApiEndpoints.resolveImageUrl(anchor.live_banner));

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
        public ImageView picture1;
        public ImageView picture2;
        public ImageView picture3;
        public ImageView picture4;
        public  ImageView noUserImage;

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
            picture1 = (ImageView) itemView.findViewById(R.id.iv_img1);
            picture2 = (ImageView) itemView.findViewById(R.id.iv_img2);
            picture3 = (ImageView) itemView.findViewById(R.id.iv_img3);
            picture4 = (ImageView) itemView.findViewById(R.id.iv_img4);

            noUserImage = (ImageView) itemView.findViewById(R.id.iv_nouser);
        }
    }

    /**
     * One listener per anchor user id, shared by the user area and the cover of that anchor's row.
     */
    private class ItemClickListener implements View.OnClickListener {
        private LiveItem item;

        public ItemClickListener(LiveItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The user area always opens the profile. The cover opens the live room by its room
            // number while live, or the profile once endtime is set.
            switch (v.getId()) {
                case R.id.userRL:
                    UserInfoActivity.startFrom(getContext(), item.anchor.userid);
                    break;
                case R.id.iv_cover:
                    if (TextUtils.isEmpty(item.endtime)) {
                        Intent intent = new Intent();
                        intent.putExtra("roomnumber", item.anchor.haoma);
                        WatchLiveActivity.startFrom(getContext(), intent);
                    } else
                        UserInfoActivity.startFrom(getContext(), item.anchor.userid);
                    break;
            }
        }
    }


    /**
     * 建立用户信息点击监听
     *
     * @param userId
     * @param liveItem
     * @return
     */
    private ItemClickListener addItemListener(String userId, LiveItem liveItem) {
        // Listeners are cached by user id, and the first item seen for an id stays bound until
        // clearItemListener. A later item with the same id therefore reuses the earlier item's
        // listener.
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        ItemClickListener click = mUserInfoListeners.get(userId);
        if (click == null) {
            click = new ItemClickListener(liveItem);
            mUserInfoListeners.put(userId, click);
        }
        return click;
    }

    /**
     * 清除所有用户信息点击监听
     */
    private void clearItemListener() {
        // Called after a successful refresh and in onDestroy; appended pages keep the cache.
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }
}
