/*
 * Shows a row of post categories and, under it, a pull-to-refresh list of posts for the selected
 * category, fetched fifteen at a time. Startup calls queryTags, which selects the first category
 * and chains queryDynamic. Each request, whether it succeeds or fails, ends by posting tagListData
 * or dynamicListData on the default EventBus. The main-thread subscribers then redraw the
 * adapters, close the pull states and dismiss progress. They also manage a single null entry that
 * stands for "no data". Fields such as mDynamics, pageNo, currentMode, mSelectedTag and hasDynamic
 * are shared between the request callbacks, the subscribers and the adapters.
 */
package com.bratetix.onetwo.module.dynamic.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.bratetix.onetwo.module.dynamic.NotifyDynamicEvent;
import com.bratetix.onetwo.module.dynamic.PublishDynamicEvent;
import com.bratetix.onetwo.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.common.TagItem;
import com.bratetix.onetwo.pojo.common.TagResponse;
import com.bratetix.onetwo.pojo.dynamic.DynamicItem;
import com.bratetix.onetwo.pojo.dynamic.DynamicListResponse;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.widget.activity.largepic.LargePicActivity;
import com.bratetix.onetwo.widget.activity.largepic.PicItem;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.InfoView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DynamicFragment extends BaseFragment {
    private PullLayout pullView;
    private MyRecyclerView rv_dynamic;
    private MyRecyclerView rv_tags;
    private TagAdapter mTagsAdapter;
    private DynamicAdapter mDynamicAdapter;
    private ArrayList<TagItem> mTags;
    private ArrayList<DynamicItem> mDynamics;
    /**
     * These two instances are reused as EventBus events that mean "tags finished" and "posts
     * finished". The subscribers ignore the object itself and read the fragment's fields instead.
     */
    private TagListData tagListData = new TagListData();
    private DynamicListData dynamicListData = new DynamicListData();
    /**
     * These are caches of click listeners: tag listeners keyed by tag id, post listeners keyed by
     * post id. Rebinding a row returns the same listener instead of creating a new one. The caches
     * are emptied whenever the matching list is replaced.
     */
    private HashMap<String, TagClickListener> itemTagListeners;
    private HashMap<String, ItemClickListener> itemListener;
    /**
     * pageNo is sent as "page" and pageNum as "num". Load-more derives the page from the current
     * list size, so 30 loaded posts request page 2.
     */
    private int pageNo = 0;
    private int pageNum = 15;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * currentMode is read when a post response arrives. Any value other than MODE_LOADMORE
     * replaces the list instead of appending to it.
     */
    private int currentMode = MODE_REFRESH;
    private Intent largePhotoIntent;
    private Intent detailIntent;
    private TagItem mDefaultTag;
    private TagItem mSelectedTag;
    private int tagOnColor;
    private int tagNoColor;
    private int itemPicSize;
    /**
     * hasTag is set by onTagsChange. hasDynamic is set by onDynamicsChange and decides whether the
     * adapter draws real rows or the single empty-data row.
     */
    private boolean hasTag = false;
    private boolean hasDynamic = false;
    /**
     * The time and key of the last delete or report press. They are shared by both actions so a
     * second press can be recognised as a confirmation.
     */
    private long itemClickTime;
    private String itemClickKey;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_dynamic);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering lets the @Subscribe methods below receive the events posted by the request
        // callbacks. onDestroy unregisters.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Both adapters and backing lists must exist before queryTags runs, because its callbacks
        // write into mTags and mDynamics and the subscribers call the adapters.
        initTagList();
        initDynamicList();

        // The progress indicator is dismissed by onDynamicsChange, or by onTagsChange when no tags
        // came back.
        showProgress();
        queryTags();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_dynamic = (MyRecyclerView) findViewById(R.id.rv_dynamic);
        rv_tags = (MyRecyclerView) findViewById(R.id.rv_tags);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullToRefreshLayout) {
                // A pull-down restarts at page 0. If tags were loaded, it reloads the current
                // category's posts. Otherwise it empties the posts and retries the category
                // request, which chains the post query if it succeeds.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                if (hasTag) {
                    queryDynamic();
                } else {
                    mDynamics.clear();
                    queryTags();
                }
            }

            @Override
            public void onLoadMore(PullLayout pullToRefreshLayout) {
                // Integer division turns the list size into the next page index: 15 posts give
                // page 1, 30 give page 2. The footer is enabled only at exact multiples of
                // pageNum, so a partial page is not normally reached here.
                pageNo = mDynamics.size() / pageNum;
                currentMode = MODE_LOADMORE;
                queryDynamic();
            }
        });
    }

    /**
     * <p/>
     * 初始化标签列表
     */
    private void initTagList() {
        tagOnColor = getResources().getColor(R.color.dynamic_top_txt_on);
        tagNoColor = getResources().getColor(R.color.dynamic_top_txt_no);
        mTags = new ArrayList<>();
        mTagsAdapter = new TagAdapter(getActivity(), mTags);
        rv_tags.setLayoutManager(new LinearLayoutManager(getActivity(), 0, false));
        rv_tags.setAdapter(mTagsAdapter);

    }

    private void initDynamicList() {
        // The thumbnail edge is the screen width minus 30dp, split into three columns. For
        // example, 1080px wide at density 3 gives (1080 - 90) / 3 = 330px. Integer division drops
        // any remainder.
        itemPicSize = (DisplayUtils.getDisplayMetrics(getContext()).widthPixels - DisplayUtils.dpToPx(30.0F, getContext())) / 3;

        mDynamics = new ArrayList<>();
        mDynamicAdapter = new DynamicAdapter(getActivity(), mDynamics);
        rv_dynamic.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_dynamic.setAdapter(mDynamicAdapter);
    }

    private void queryTags() {
        // The category request takes no parameters. On failure it still posts tagListData, so
        // onTagsChange can show the empty state.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/post/cate?", null, new HttpCallback() {


            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                EventBus.getDefault().post(tagListData);
            }

            @Override
            public void onSuccess(String str) {
                try {
                    TagResponse response = new Gson().fromJson(str, TagResponse.class);
                    // Only a "200" code replaces the tags. Cached tag listeners are dropped along
                    // with the old list. When data is empty, mTags stays empty, no post query
                    // starts and mSelectedTag keeps its previous value.
                    if (response.getApi_code().equals("200")) {
                        mTags.clear();
                        clearTagListener();
                        if (response.data != null && response.data.size() != 0) {
                            mTags.addAll(response.data);
                            // mDefaultTag is kept so onPublishDynamic can tell whether the default
                            // category is still selected.
                            mDefaultTag = mTags.get(0);//第一个tag作为默认tag
                            mSelectedTag = mDefaultTag;

                            //------根据当前选中的tag去查询相应的动态列表------begin
                            queryDynamic();
                            //-------根据当前选中的tag去查询相应的动态列表------end
                        }
                    }

                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // The event is posted on success, on a non-200 code and after a parse error alike.
                // onTagsChange sorts out the result from mTags.
                EventBus.getDefault().post(tagListData);
            }
        });
    }

    private void queryDynamic() {
        // cateid is added only when a category is selected. Without one, the request carries just
        // the page and the page size.
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("page", String.valueOf(pageNo));
        param.put("num", String.valueOf(pageNum));
        if (mSelectedTag != null) {
            param.put("cateid", mSelectedTag.id);
        }
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/post/list/0?", param, new HttpCallback() {

            @Override
            public void onFailure(Throwable throwable) {
                // The footer can pull only when the list is non-empty and an exact multiple of
                // pageNum. For example, 30 allows it, while 22 or 0 do not.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }

            @Override
            public void onSuccess(String str) {
                try {

                    DynamicListResponse response = new Gson().fromJson(str, DynamicListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        final ArrayList<DynamicItem> list = response.data;
                        // The mode is captured now, so the posted runnable uses the mode that was
                        // in force when this response arrived.
                        final boolean refresh = currentMode != MODE_LOADMORE;
                        // The list is changed on the main looper. A refresh also clears cached
                        // item listeners, so later binds build listeners from the new DynamicItem
                        // objects instead of the old ones stored under the same ids. Load-more
                        // keeps the cache.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (refresh) {
                                    mDynamics.clear();
                                    clearItemListener();
                                }
                                if (list != null && list.size() != 0) {
                                    mDynamics.addAll(list);
                                }
                            }
                        });
                    } else {
                        // For a non-200 code, the message comes from getApi_msg, with the
                        // network-error string passed as its argument.
                        showToastShort(response.getApi_msg(App.getApp().getResources().getString(R.string.Tip_Net_E)));
                    }
                } catch (Exception e) {
                    showToastShort(App.getApp().getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // This runnable runs after a success, a non-200 code or a parse error. It is
                // queued after the list runnable on the same looper, so it sees the updated size.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                            pullView.setCanPullFoot(true);
                        } else {
                            pullView.setCanPullFoot(false);
                        }
                        // Posted here, on the main thread after the list has changed, so the
                        // redraw never comes first.
                        EventBus.getDefault().post(dynamicListData);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregistering stops events reaching a destroyed fragment. Clearing both caches releases
        // the listeners and the items they hold.
        EventBus.getDefault().unregister(this);
        clearTagListener();
        clearItemListener();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagsChange(TagListData obj) {
        if (mTags != null && mTags.size() != 0) {
            hasTag = true;
            mTagsAdapter.notifyDataSetChanged();
        } else {
            dismissProgress();
            hasTag = false;
            if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                pullView.setCanPullFoot(true);
            } else {
                pullView.setCanPullFoot(false);
            }
            EventBus.getDefault().post(dynamicListData);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicsChange(DynamicListData obj) {
        // Every post response, delete and like ends here. Both pull states are closed whichever
        // action started the request.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        if (mDynamics != null) {
            // remove(null) drops only the first null. At most one null is ever present, because
            // one is added below only after the list is found empty.
            mDynamics.remove(null);//去掉之前“暂无数据”的占位
        }
        if (mDynamics != null && mDynamics.size() != 0) {
            hasDynamic = true;
        } else {
            hasDynamic = false;
            // An empty result becomes a one-element list holding null. The adapter then draws a
            // single empty-data row of type 3. The footer stays off because a size of 1 is not a
            // multiple of pageNum.
            mDynamics.add(null);//加一个空的数据，用于显示“暂无数据”
        }
        // notifyDataSetChanged must follow the hasDynamic update, because the adapter's view type
        // and layout choice read that flag.
        mDynamicAdapter.notifyDataSetChanged();
    }

    private class TagViewHolder extends RecyclerView.ViewHolder {
        public TextView tagNameView;

        public TagViewHolder(View itemView) {
            super(itemView);
            tagNameView = (TextView) itemView.findViewById(R.id.tv_tag);
        }
    }

    private class TagAdapter extends BaseAdapter {
        public TagAdapter(Context context, ArrayList<TagItem> dataList) {
            super(context, dataList);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_tag, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View convertView, int viewType) {
            return newTagHolder(parent, convertView, viewType);
        }

        protected TagViewHolder newTagHolder(ViewGroup parent, View convertView, int viewType) {
            return new TagViewHolder(convertView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindTagHolder((TagViewHolder) holder, position);
        }

        /**
         * The row is coloured by comparing ids with mSelectedTag. mSelectedTag is set whenever
         * mTags is filled, so it is non-null while rows exist.
         */
        protected void bindTagHolder(TagViewHolder holder, final int position) {
            final TagItem item = (TagItem) getItem(position);
            holder.tagNameView.setText(item.name);
            if (item.id.equals(mSelectedTag.id)) {
                holder.tagNameView.setTextColor(tagOnColor);
            } else {
                holder.tagNameView.setTextColor(tagNoColor);
            }
            holder.itemView.setOnClickListener(addTagClick(item.id));
        }
    }

    /**
     * The map is created on first use. Each tag id gets one listener, created once and then
     * returned on every later bind.
     */
    private TagClickListener addTagClick(String tagid) {
        if (itemTagListeners == null) {
            itemTagListeners = new HashMap<>();
        }
        TagClickListener listener = itemTagListeners.get(tagid);
        if (listener == null) {
            listener = new TagClickListener(tagid);
            itemTagListeners.put(tagid, listener);
        }
        return listener;
    }

    private void clearTagListener() {
        if (itemTagListeners != null) {
            itemTagListeners.clear();
        }
    }

    private class TagClickListener implements View.OnClickListener {
        private String tagId;

        public TagClickListener(String tagid) {
            this.tagId = tagid;
        }

        @Override
        public void onClick(View v) {
            // stopScroll halts any fling in progress before the list jumps to the top. If several
            // tags share the id, the last match wins.
            rv_dynamic.stopScroll();
            for (TagItem item : mTags) {
                if (item.id.equals(tagId)) {
                    mSelectedTag = item;
                }
            }
            mTagsAdapter.notifyDataSetChanged();
            rv_dynamic.scrollToPositionWithOffset(0, 0);
            // The reset to page 0 in refresh mode makes the response replace the list instead of
            // appending to it.
            pageNo = 0;
            currentMode = MODE_REFRESH;
            showProgress();
            queryDynamic();
        }
    }

    private class DynamicAdapter extends BaseAdapter {
        public DynamicAdapter(Context context, ArrayList<DynamicItem> dataList) {
            super(context, dataList);
        }

        @Override
        public int getItemViewType(int position) {
            int type = 0;
            if (hasDynamic) {
                DynamicItem item = (DynamicItem) getItem(position);
                if (item.isLiving()) {//正在直播
                    type = 0;
                } else if (item.isVideo()) {//视频
                    type = 1;
                } else {//纯文字或图
                    type = 2;
                }
            } else {
                type = 3;
            }

            return type;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View view = null;
            // The layout follows the same split as getItemViewType: types 0 and 1 get their own
            // layouts, and any other type gets the picture layout while data exists.
            if (hasDynamic) {
                if (viewType == 0) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_live, parent, false);
                } else if (viewType == 1) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_video, parent, false);
                } else {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_pic, parent, false);
                }
            } else {//没有数据时显示空数据布局
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
            return view;
        }


        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View convertView, int viewType) {
            return newDynamicHolder(parent, convertView, viewType);
        }

        protected DynamicViewHolder newDynamicHolder(ViewGroup parent, View convertView, int viewType) {
            return new DynamicViewHolder(convertView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            bindItem((DynamicViewHolder) holder, position);
        }

        protected void bindItem(DynamicViewHolder holder, final int position) {

            if (hasDynamic) {

                DynamicItem item = (DynamicItem) getItem(position);
                // A null entry is skipped here without binding anything.
                if (item == null) {
                    return;
                }
                //---------共有部分----------begin
                showCommonItem(position, holder, item);
                //---------共有部分----------end

                //-------根据不同类型显示不同部分----------begin
                if (item.isLiving()) {//正在直播
                    showLivingItem(position, holder, item);
                } else if (item.isVideo()) {//视频
                    showVideoItem(position, holder, item);
                } else {//纯文字或图
                    showPicItem(position, holder, item);
                }
                //-------根据不同类型显示不同部分----------end
            } else {//无数据时，让view和RecyrerView同样大小，实现显示
                // The empty-data row is stretched to the RecyclerView's current size, so its
                // message fills the visible area.
                holder.itemView.getLayoutParams().height = rv_dynamic.getHeight();
                holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
            }
        }
    }

    /**
     * One holder type serves every layout. findViewById returns null for any id the inflated
     * layout lacks, so some fields can be null for a given view type.
     */
    private class DynamicViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public TextView tv_time;
        public TextView tv_content;
        public ImageView iv_like;
        public TextView tv_like_count;
        public ImageView iv_comment;
        public TextView tv_comment_count;
        public ImageView iv_report;
        public ImageView iv_delete;

        public ImageView iv_img1;
        public ImageView iv_img2;
        public ImageView iv_img3;
        public ImageView iv_img4;
        public ImageView iv_img5;
        public ImageView iv_img6;
        public ImageView iv_img7;
        public ImageView iv_img8;
        public ImageView iv_img9;

        public TextView tv_num;
        public TextView tv_type;
        public ImageView iv_video;

        /**
         * All views are looked up once per holder here and reused on every rebind.
         */
        public DynamicViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            tv_time = (TextView) itemView.findViewById(R.id.tv_time);
            tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            iv_like = (ImageView) itemView.findViewById(R.id.iv_like);
            tv_like_count = (TextView) itemView.findViewById(R.id.tv_like_count);
            iv_comment = (ImageView) itemView.findViewById(R.id.iv_comment);
            tv_comment_count = (TextView) itemView.findViewById(R.id.tv_comment_count);
            iv_report = (ImageView) itemView.findViewById(R.id.iv_report);
            iv_delete = (ImageView) itemView.findViewById(R.id.iv_delete);

            iv_img1 = (ImageView) itemView.findViewById(R.id.iv_img1);
            iv_img2 = (ImageView) itemView.findViewById(R.id.iv_img2);
            iv_img3 = (ImageView) itemView.findViewById(R.id.iv_img3);
            iv_img4 = (ImageView) itemView.findViewById(R.id.iv_img4);
            iv_img5 = (ImageView) itemView.findViewById(R.id.iv_img5);
            iv_img6 = (ImageView) itemView.findViewById(R.id.iv_img6);
            iv_img7 = (ImageView) itemView.findViewById(R.id.iv_img7);
            iv_img8 = (ImageView) itemView.findViewById(R.id.iv_img8);
            iv_img9 = (ImageView) itemView.findViewById(R.id.iv_img9);

            tv_num = (TextView) itemView.findViewById(R.id.tv_num);
            tv_type = (TextView) itemView.findViewById(R.id.tv_type);
            iv_video = (ImageView) itemView.findViewById(R.id.iv_video);
        }
    }

    /**
     * Thumbnails fill slots in order. Unused slots in a partly filled row become INVISIBLE so the
     * cells keep their widths, and fully unused rows become GONE. For example, with 4 pictures,
     * slots 0–3 show, slots 4–5 are invisible and slots 6–8 are gone. With 0, 3 or 6 pictures,
     * every remaining slot is gone.
     */
    private void showPicItem(int position, DynamicViewHolder holder, DynamicItem item) {
        holder.tv_content.setText(item.content);//显示内容

        //显示图片
        ArrayList<String> list = item.getImgs_thumb();
        int picCount = 0;
        if (list != null && list.size() != 0) {
            picCount = list.size();
        }
        ImageView[] views = new ImageView[]{holder.iv_img1, holder.iv_img2, holder.iv_img3, holder.iv_img4, holder.iv_img5,
                holder.iv_img6, holder.iv_img7, holder.iv_img8, holder.iv_img9};
        for (int i = 0; i < picCount; i++) {
            ImageLoader.loadSource(getContext(), views[i], list.get(i));
            views[i].setVisibility(View.VISIBLE);
            views[i].getLayoutParams().height = itemPicSize;
            // Every image slot shares the post's cached listener. Its onClick picks the picture
            // index from the tapped view's id.
            views[i].setOnClickListener(addItemListener(item.id, item));//添加点击事件，大图
        }
        for (int i = picCount; i < 9; i++) {//其余位置：与图片同一行的占位隐藏，其他行不显示
            if ((picCount > 0 && picCount < 3 && i < 3) || (picCount < 6 && picCount > 3 && i < 6) || (picCount < 9 && picCount > 6
                    && i < 9)) {
                views[i].setVisibility(View.INVISIBLE);
            } else {
                views[i].setVisibility(View.GONE);
            }
            // Listeners on unused slots are removed so a recycled holder does not respond on slots
            // that no longer show a picture.
            views[i].setOnClickListener(null);//移除点击事件
        }
        //点击事件，跳转到详情
        holder.itemView.setOnClickListener(addItemListener(item.id, item));
    }

    private void showVideoItem(int position, DynamicViewHolder holder, DynamicItem item) {
        User user = item.user;
        // The video cover is the poster's live_banner, resolved to a URL and loaded at 310 by 250.
        ImageLoader.loadResized(getContext(), holder.iv_video, 310, 250, ApiEndpoints.resolveImageUrl(user.live_banner));
        holder.tv_num.setText(item.view_num);
        // isUpLoad selects the type label. The text content is shown only in the isUpLoad branch.
        if (item.isUpLoad()) {
            holder.tv_type.setText(getResources().getString(R.string.Dynamic_txt_1));
            holder.tv_content.setText(item.content);
            holder.tv_content.setVisibility(View.VISIBLE);
        } else {
            holder.tv_type.setText(getResources().getString(R.string.Dynamic_txt_2));
            holder.tv_content.setVisibility(View.GONE);
        }
        //点击事件，跳转到详情
        holder.itemView.setOnClickListener(addItemListener(item.id, item));
    }

    private void showLivingItem(int position, DynamicViewHolder holder, DynamicItem item) {

    }

    /**
     * 显示共有部分
     *
     * @param holder
     * @param position
     */
    private void showCommonItem(int position, DynamicViewHolder holder, DynamicItem item) {
        User user = item.user;
        // The avatar URL is built from the user id and the avatar update time.
        holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);

        holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_dynamic_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);

        // created_at is in seconds and is multiplied by 1000 to get milliseconds. For example,
        // 1500000000 becomes 1500000000000 before it is formatted as a relative time.
        long time = item.created_at * 1000L;
        holder.tv_time.setText(DateUtils.formatRelativeTime(time, "yyyy-MM-dd HH:mm:ss"));
        holder.tv_like_count.setText(item.like_num);
        holder.tv_comment_count.setText(item.comment_num);

        // Like, delete and report all share the post's listener, which dispatches on view id.
        // Delete is shown only on the current user's own posts, and report only on other users'
        // posts.
        holder.iv_like.setOnClickListener(addItemListener(item.id, item));
        holder.iv_delete.setOnClickListener(addItemListener(item.id, item));
        holder.iv_report.setOnClickListener(addItemListener(item.id, item));
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            holder.iv_delete.setVisibility(View.VISIBLE);
            holder.iv_report.setVisibility(View.GONE);
        } else {
            holder.iv_delete.setVisibility(View.GONE);
            holder.iv_report.setVisibility(View.VISIBLE);
        }
    }


    /**
     * The first call for an id builds the listener around the item passed in. Later calls with the
     * same id return that listener, still holding the original item, until clearItemListener runs.
     */
    private ItemClickListener addItemListener(String id, DynamicItem item) {
        if (itemListener == null) {
            itemListener = new HashMap<>();
        }
        ItemClickListener listener = itemListener.get(id);
        if (listener == null) {
            listener = new ItemClickListener(item);
            itemListener.put(id, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (itemListener != null) {
            itemListener.clear();
        }
    }


    private class ItemClickListener implements View.OnClickListener {
        private DynamicItem item;
        private ArrayList<PicItem> picItems;

        public ItemClickListener(DynamicItem item) {
            this.item = item;
            // imgs[i] is paired with getImgs_thumb().get(i) by index. This requires the thumbnail
            // list to hold at least as many entries as imgs.
            ArrayList<String> arr = this.item.imgs;
            picItems = new ArrayList<>();
            if (arr != null && arr.size() != 0) {
                for (int i = 0; i < arr.size(); i++) {
                    PicItem picItem = new PicItem();
                    picItem.large = arr.get(i);
                    picItem.thum = this.item.getImgs_thumb().get(i);
                    picItems.add(picItem);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Both intents are created once and reused. Each click overwrites the extras it sets.
            if (largePhotoIntent == null) {
                largePhotoIntent = new Intent();
            }
            if (detailIntent == null) {
                detailIntent = new Intent();
            }
            // The row's own clicks arrive with the row view's id, matched as itemRL. Ids not
            // listed fall through to default and do nothing.
            switch (view.getId()) {
                case R.id.iv_like://点喜欢
                    likeDyanmic(item);
                    break;
                case R.id.itemRL://点item
                    detailIntent.putExtra("dynamicid", item.id);
                    DynamicDetailActivity.startFrom(getContext(), detailIntent);
                    break;
                case R.id.iv_delete:
                    deleteDynamic(item);
                    break;
                case R.id.iv_report:
                    reportDynamic(item.id);
                    break;
                // Each image case passes the tapped slot's index, from 0 to 8, together with the
                // full picture list.
                case R.id.iv_img1:
                    largePhotoIntent.putExtra("position", 0);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                    break;
                case R.id.iv_img2:
                    largePhotoIntent.putExtra("position", 1);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                    break;
                case R.id.iv_img3:
                    largePhotoIntent.putExtra("position", 2);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                    break;
                case R.id.iv_img4:
                    largePhotoIntent.putExtra("position", 3);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                    break;
                case R.id.iv_img5:
                    largePhotoIntent.putExtra("position", 4);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                    break;
                case R.id.iv_img6:
                    largePhotoIntent.putExtra("position", 5);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                    break;
                case R.id.iv_img7:
                    largePhotoIntent.putExtra("position", 6);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                    break;
                case R.id.iv_img8:
                    largePhotoIntent.putExtra("position", 7);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                    break;
                case R.id.iv_img9:
                    largePhotoIntent.putExtra("position", 8);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(getContext(), largePhotoIntent);
                    break;
                default:
                    break;
            }
        }
    }

    private void likeDyanmic(final DynamicItem item) {
        // A "200" code raises the local count by one, for example "12" becomes "13".
        // dynamicListData is then posted so onDynamicsChange redraws the list. A like_num that is
        // not numeric throws inside the try block and shows the parse-error tip.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/post/star/" + item.id + "?", null, new HttpCallback() {

            @Override
            public void onFailure(Throwable throwable) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String str) {
                try {
                    ResponseResult result = new Gson().fromJson(str, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        int num = Integer.valueOf(item.like_num);
                        item.like_num = String.valueOf(num + 1);
                        EventBus.getDefault().post(dynamicListData);
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Dynamic_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private void deleteDynamic(final DynamicItem item) {
        long newTime = DateUtils.now();
        // itemClickTime is shared by delete and report. A press more than 1000 ms after the
        // previous recorded one, or on another post or action, only shows the tip and records
        // the time and target.
        String key = "delete" + item.id;
        if (newTime - itemClickTime >= 1000 || !key.equals(itemClickKey)) {//首次点击只提示，1秒内再次点击才删除
            showToastShort(getResources().getString(R.string.Dynamic_tip_8));
            itemClickTime = newTime;
            itemClickKey = key;
            return;
        }

        // After the delete request succeeds, the item captured by the listener is removed on the
        // main looper and the event is posted there. Pulling the footer is switched off.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/post/delete/" + item.id + "?", null, new HttpCallback() {

            @Override
            public void onFailure(Throwable throwable) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String str) {
                try {
                    ResponseResult result = new Gson().fromJson(str, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mDynamics.remove(item);
                                EventBus.getDefault().post(dynamicListData);
                            }
                        });
                        pullView.setCanPullFoot(false);
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Dynamic_tip_2)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Report uses the same confirmation as delete with a "report" key prefix. For example, a press
     * at 0 ms shows the tip, a second press on the same post at 600 ms sends the request, and a
     * press at 1200 ms shows the tip again. A delete press between them resets the key.
     */
    private void reportDynamic(String dynamicid) {
        long newTime = DateUtils.now();
        String key = "report" + dynamicid;
        if (newTime - itemClickTime >= 1000 || !key.equals(itemClickKey)) {//首次点击只提示，1秒内再次点击才举报
            showToastShort(getResources().getString(R.string.Dynamic_tip_7));
            itemClickTime = newTime;
            itemClickKey = key;
            return;
        }

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/report/post/" + dynamicid + "?", null, new HttpCallback() {

            @Override
            public void onFailure(Throwable throwable) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String str) {
                try {
                    ResponseResult result = new Gson().fromJson(str, ResponseResult.class);
                    // On a parsed response, the server's message is shown whatever its code, with
                    // the report-tip string passed to getApi_msg.
                    showToastShort(result.getApi_msg(getResources().getString(R.string.Dynamic_tip_3)));
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }


    /**
     * 新发表了动态，如果当前tag和发表时一样，就自动刷新列表下
     *
     * @param publishDynamic
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishDynamic(PublishDynamicEvent publishDynamic) {
        // A post published without a category matches only when the default tag object is
        // selected, compared by reference. Otherwise the ids must be equal. Nothing happens when
        // no tag is selected.
        if (mSelectedTag != null) {
            boolean needRfresh = true;
            if (TextUtils.isEmpty(publishDynamic.tagId)) {
                if (mSelectedTag != mDefaultTag) {
                    needRfresh = false;
                }
            } else {
                if (!mSelectedTag.id.equals(publishDynamic.tagId)) {
                    needRfresh = false;
                }
            }
            if (needRfresh) {
                rv_dynamic.scrollToPositionWithOffset(0, 0);
                pageNo = 0;
                currentMode = MODE_REFRESH;

                showProgress();
                queryDynamic();
            }
        }
    }

    /**
     * 收到动态的喜欢数和评论数更新通知后，更新到本地列表
     *
     * @param notifyDynamic
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyDynamic(NotifyDynamicEvent notifyDynamic) {
        // The null check skips the empty-data entry. Every post with the matching id gets both new
        // counts before one redraw.
        for (DynamicItem item : mDynamics) {
            if (item != null && item.id.equals(notifyDynamic.dynamicId)) {
                item.like_num = notifyDynamic.like_num;
                item.comment_num = notifyDynamic.comment_num;
            }
        }
        mDynamicAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallToScrollToTop(ScrollDynamicTop scrollDynamicTop) {
        // Jumps the list to its first row when a ScrollDynamicTop event arrives.
        rv_dynamic.scrollToPositionWithOffset(0, 0);
    }


}
