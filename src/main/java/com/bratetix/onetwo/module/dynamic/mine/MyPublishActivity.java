/*
 * Shows the signed-in user's own posts in a pull-to-refresh list, fetched from the server in pages
 * of fifteen. afterOnCreate builds the list and makes the first request. Each pull sets pageNo and
 * currentMode, then calls queryDynamic. The HTTP callback merges the page into mDynamics and posts
 * dynamicListData on EventBus, and onDynamicsChange redraws on the main thread. Row taps go
 * through ItemClickListener instances cached per post id, which open pictures or details or send
 * like, delete and report requests. Successful like and delete requests update mDynamics and post
 * the same event, so every list change reaches the screen the same way.
 */
package com.bratetix.onetwo.module.dynamic.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.dynamic.NotifyDynamicEvent;
import com.bratetix.onetwo.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.ResponseResult;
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

public class MyPublishActivity extends BaseActivity {

    private PullLayout pullView;
    private ImageView iv_back;
    private MyRecyclerView rv_dynamic;
    private DynamicAdapter mDynamicAdapter;
    /**
     * Backing list handed to the adapter in initDynamicList, so changes made here show after
     * notifyDataSetChanged; when there are no posts it holds a single null that stands for the
     * empty-state row.
     */
    private ArrayList<DynamicItem> mDynamics;
    /**
     * Height in pixels of each thumbnail cell: a third of the screen width after 30dp is taken
     * off, e.g. (1080 - 90) / 3 = 330 on a 1080px screen where 30dp is 90px.
     */
    private int itemPicSize;//图片的大小
    /**
     * Zero-based page index sent as the "page" parameter.
     */
    private int pageNo = 0;//当前的页码
    /**
     * Page size sent as "num"; also the divisor that decides whether another page may exist and
     * which page to ask for next.
     */
    private int pageNum = 15;//每页数量
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Read in onSuccess to decide whether a response replaces the list or is appended to it.
     */
    private int currentMode = MODE_REFRESH;
    /**
     * Maps a post id to the one listener used by every clickable view of that post; created lazily
     * and emptied on refresh and in onDestroy.
     */
    private HashMap<String, ItemClickListener> itemListener;
    /**
     * The same instance is posted for every list change; the subscriber reads mDynamics, not
     * anything inside this object.
     */
    private DynamicListData dynamicListData = new DynamicListData();
    /**
     * Both intents are created on first click and reused, each click overwriting their extras
     * before starting the next screen.
     */
    private Intent largePhotoIntent;
    private Intent detailIntent;
    /**
     * Time of the last first tap on delete or report; both share it, so a first tap on either one
     * arms the other as well.
     */
    private long itemClickTime;
    /**
     * True when mDynamics holds real posts; the adapter uses it to switch between post layouts and
     * the empty layout.
     */
    private boolean hasDynamic = false;

    /**
     * Reuses the caller's intent, so its extras reach the new screen, and only sets the target
     * class; a null intent is replaced by a fresh one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyPublishActivity.class);
        } else {
            intent.setClass(context, MyPublishActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_mypublish);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate runs, so the subscription is in place before the
        // creation hooks start any request; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The list and adapter must exist before queryDynamic, because its callbacks and
        // onDynamicsChange read mDynamics and mDynamicAdapter; the progress shown here is
        // dismissed in onDynamicsChange.
        initDynamicList();
        showProgress();
        queryDynamic();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = findViewById(R.id.iv_back);
        pullView = findViewById(R.id.pullView);
        rv_dynamic = findViewById(R.id.rv_dynamic);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                // A refresh always restarts at page 0, and MODE_REFRESH makes onSuccess replace
                // the list instead of appending.
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryDynamic();
            }

            @Override
            public void onLoadMore(PullLayout pullLayout) {
                // The next page index comes from how many posts are loaded, e.g. 30 posts / 15 =
                // page 2, the third page. The footer is enabled only when the count is a non-zero
                // multiple of pageNum, so this division has no remainder when it runs.
                pageNo = mDynamics.size() / pageNum;
                currentMode = MODE_LOADMORE;
                queryDynamic();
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
        }

    }


    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the cached listeners and the posts they hold.
        clearItemListener();
        super.onDestroy();
    }

    private void initDynamicList() {
        itemPicSize = (DisplayUtils.getDisplayMetrics(this).widthPixels - DisplayUtils.dpToPx(30.0F, this)) / 3;
        mDynamics = new ArrayList<>();
        mDynamicAdapter = new DynamicAdapter(this, mDynamics);
        rv_dynamic.setLayoutManager(new LinearLayoutManager(this));
        rv_dynamic.setAdapter(mDynamicAdapter);
    }

    private void queryDynamic() {
        HttpClient.ActionParam actionParams = new HttpClient.ActionParam();
        // Both paging values are sent as strings.
        actionParams.put("page", String.valueOf(pageNo));
        actionParams.put("num", String.valueOf(pageNum));
        // The list is fetched for the signed-in user's id, so it shows that user's own posts.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/post/list/" + App.getApp().getUserInfo().userid + "?", actionParams, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // The footer is allowed only when the list is non-empty and holds whole pages,
                // since a short last page means the server has nothing more: 45 posts enables it,
                // while 37 or 0 disables it. On failure the list is unchanged, so the old count is
                // checked again.
                if ((mDynamics.size() % pageNum == 0) & mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                // Posted even on failure, so the pull indicators and the progress dialog are
                // always closed; the subscriber runs on the main thread whichever thread this
                // callback uses.
                EventBus.getDefault().post(dynamicListData);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    DynamicListResponse response = new Gson().fromJson(s, DynamicListResponse.class);
                    // Only code "200" touches the list; any other code or a parse error leaves it
                    // as it was, and the flow still reaches the footer check and the event below.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<DynamicItem> datas = response.data;
                        if (currentMode != MODE_LOADMORE) {
                            mDynamics.clear();//非加载更多，清空数据
                            // Cached listeners hold the old post objects; clearing them with the
                            // list makes rebinding build listeners for the freshly loaded objects,
                            // even when post ids repeat.
                            clearItemListener();//清空部分点击事件
                        }
                        // A null or empty page adds nothing, and in refresh mode this leaves the
                        // list empty.
                        if ((datas != null) && (datas.size() != 0)) {
                            mDynamics.addAll(datas);
                        }
                    }
                } catch (Exception e) {
                }
                // Same whole-page rule as in onFailure, applied to the merged list.
                if ((mDynamics.size() % pageNum == 0) & mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicsChange(DynamicListData dynamicListData) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Removes the empty-state null before counting, so it is never counted as a post.
        mDynamics.remove(null);
        hasDynamic = mDynamics != null && mDynamics.size() != 0;
        if (!hasDynamic) {
            // A single null keeps one row in the adapter, so the empty layout can be shown.
            mDynamics.add(null);
        }
        mDynamicAdapter.notifyDataSetChanged();
    }

    private class DynamicAdapter extends BaseAdapter {

        public DynamicAdapter(Context context, ArrayList<DynamicItem> dataList) {
            super(context, dataList);
        }

        @Override
        public int getItemViewType(int position) {
            // View types are 0 live, 1 video, 2 picture and 3 empty; type 3 is returned only when
            // hasDynamic is false, and then for the placeholder row.
            if (hasDynamic) {
                DynamicItem item = (DynamicItem) getItem(position);
                if (item.isLiving()) {
                    return 0;//直播
                } else if (item.isVideo()) {
                    return 1;//视频
                }
                return 2;//图片
            } else {
                return 3;//空布局
            }
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Checks hasDynamic rather than viewType; the result is the same because type 3 occurs
            // exactly when hasDynamic is false.
            if (!hasDynamic) {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
            if (viewType == 0) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_live, parent, false);
            } else if (viewType == 1) {
                return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_video, parent, false);
            }
            return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_pic, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            // One holder class serves every layout; fields whose ids are missing from the inflated
            // layout are left null by findViewById.
            return new DynamicViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DynamicViewHolder dynamicViewHolder = (DynamicViewHolder) holder;
            if (hasDynamic) {
                DynamicItem item = (DynamicItem) getItem(position);
                if (item == null) {
                    return;
                }
                // Header and footer fields shared by every post type are bound first, then the
                // fields of its own type.
                showCommonItem(position, dynamicViewHolder, item);
                if (item.isLiving()) {
                    showLivingItem(position, dynamicViewHolder, item);
                } else if (item.isVideo()) {
                    showVideoItem(position, dynamicViewHolder, item);
                } else {
                    showPicItem(position, dynamicViewHolder, item);
                }
            } else {
                // Stretches the empty row to the RecyclerView's current size so the empty layout
                // fills the list area; before layout that size is 0.
                dynamicViewHolder.itemView.getLayoutParams().height = rv_dynamic.getHeight();
                dynamicViewHolder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
            }

        }
    }


    private void showCommonItem(int position, DynamicViewHolder dynamicViewHolder, DynamicItem item) {
        User user = item.user;
        dynamicViewHolder.avatar.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
        dynamicViewHolder.avatar.setVipTime(user.vip_util);
        dynamicViewHolder.info.setNickStyle(140, getResources().getColor(R.color.item_dynamic_name_txt));
        dynamicViewHolder.info.setNick(user.nickname);
        dynamicViewHolder.info.setGender(user.gender);
        dynamicViewHolder.info.setLevel(user.rank_id);
        // created_at is in seconds and is turned into milliseconds for formatting, e.g. 1,700 s
        // becomes 1,700,000 ms.
        long timeMillis = item.created_at * 1000L;

        dynamicViewHolder.time.setText(DateUtils.formatRelativeTime(timeMillis, "yyyy-MM-dd HH:mm:ss"));
        // Counts are held as strings and go straight to setText.
        dynamicViewHolder.likeCount.setText(item.like_num);
        dynamicViewHolder.commentCount.setText(item.comment_num);

        // All three buttons share the post's one listener, which tells them apart by view id; the
        // comment button gets no listener here.
        dynamicViewHolder.likeButton.setOnClickListener(addItemListener(item.id, item));
        dynamicViewHolder.deleteButton.setOnClickListener(addItemListener(item.id, item));
        dynamicViewHolder.reportButton.setOnClickListener(addItemListener(item.id, item));

        // Delete is shown only on the user's own posts, and report only on other users' posts.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {//和自己的动态不能举报
            dynamicViewHolder.deleteButton.setVisibility(View.VISIBLE);
            dynamicViewHolder.reportButton.setVisibility(View.GONE);
        } else {
            dynamicViewHolder.deleteButton.setVisibility(View.GONE);
            dynamicViewHolder.reportButton.setVisibility(View.VISIBLE);
        }
    }

    private void showPicItem(int position, DynamicViewHolder dynamicViewHolder, DynamicItem item) {
        dynamicViewHolder.content.setText(item.content);
        ArrayList<String> img_thumbs = item.getImgs_thumb();
        int size = 0;
        if ((img_thumbs != null) && (img_thumbs.size() != 0)) {
            size = img_thumbs.size();
        }
        // Array index i is grid cell i+1, so thumbnail i goes to the matching cell and its
        // listener can recover the index from the view id.
        ImageView[] imageViews = {dynamicViewHolder.picView1, dynamicViewHolder.picView2, dynamicViewHolder.picView3, dynamicViewHolder.picView4, dynamicViewHolder.picView5, dynamicViewHolder.picView6, dynamicViewHolder.picView7, dynamicViewHolder.picView8, dynamicViewHolder.picView9};
        for (int i = 0; i < size; i++) {
            ImageLoader.loadSource(this, imageViews[i], img_thumbs.get(i));
            imageViews[i].setVisibility(View.VISIBLE);
            imageViews[i].getLayoutParams().height = itemPicSize;
            // Tapping a thumbnail opens the large-picture screen at that index through the shared
            // listener.
            imageViews[i].setOnClickListener(addItemListener(item.id, item));
        }
        // Cells after the last thumbnail are hidden. INVISIBLE keeps a cell's space and GONE takes
        // none, so the rest of a partly filled row keeps its slots. For 2 pictures, cell 3 is
        // INVISIBLE and cells 4 to 9 are GONE. For 5 pictures, cell 6 is INVISIBLE and the rest
        // are GONE. For 0 pictures, cells 1 to 3 are INVISIBLE. For exactly 3 or 6 pictures, every
        // unused cell is GONE.
        for (int i = size; i < 9; i++) {//隐藏多余的ImageView
            if (((size < 3) & (i < 3)) | ((size > 3 & size < 6) & (i < 6)) | ((size > 6 & size < 9) & (i < 9))) {
                imageViews[i].setVisibility(View.INVISIBLE);
            } else {
                imageViews[i].setVisibility(View.GONE);
            }
            // A recycled view that shows no picture must not keep the previous post's listener.
            imageViews[i].setOnClickListener(null);
        }
        // The listener acts on the row only if its id is itemRL, the case that opens the detail
        // screen.
        dynamicViewHolder.itemView.setOnClickListener(addItemListener(item.id, item));
    }

    private void showVideoItem(int position, DynamicViewHolder dynamicViewHolder, DynamicItem item) {
        User user = item.user;
        // The cover comes from the poster's live_banner, loaded resized to 310 by 250.
        ImageLoader.loadResized(this, dynamicViewHolder.videoView, 310, 250, ApiEndpoints.resolveImageUrl(user.live_banner));
        dynamicViewHolder.numView.setText(item.view_num);
        // Uploaded videos show one label and their text; other videos show a second label and hide
        // the text.
        if (item.isUpLoad()) {
            dynamicViewHolder.typeView.setText(this.getResources().getString(R.string.Dynamic_txt_1));
            dynamicViewHolder.content.setText(item.content);
            dynamicViewHolder.content.setVisibility(View.VISIBLE);
        } else {
            dynamicViewHolder.typeView.setText(this.getResources().getString(R.string.Dynamic_txt_2));
            dynamicViewHolder.content.setVisibility(View.GONE);
        }
        dynamicViewHolder.itemView.setOnClickListener(addItemListener(item.id, item));
    }

    private void showLivingItem(int position, DynamicViewHolder dynamicViewHolder, DynamicItem item) {
    }


    /**
     * Holds every view any item layout may contain; the views absent from a given layout stay
     * null.
     */
    private class DynamicViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatar;
        public InfoView info;
        public TextView time;
        public TextView content;
        public ImageView likeButton, commentButton, reportButton, deleteButton;
        public TextView likeCount, commentCount;
        public ImageView picView1, picView2, picView3, picView4, picView5, picView6, picView7, picView8, picView9;// 3*3
        public TextView numView, typeView;
        public ImageView videoView;

        public DynamicViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatarView);
            info = itemView.findViewById(R.id.infoView);
            time = itemView.findViewById(R.id.tv_time);
            content = itemView.findViewById(R.id.tv_content);

            likeButton = itemView.findViewById(R.id.iv_like);
            likeCount = itemView.findViewById(R.id.tv_like_count);
            commentButton = itemView.findViewById(R.id.iv_comment);
            commentCount = itemView.findViewById(R.id.tv_comment_count);
            reportButton = itemView.findViewById(R.id.iv_report);
            deleteButton = itemView.findViewById(R.id.iv_delete);

            picView1 = itemView.findViewById(R.id.iv_img1);
            picView2 = itemView.findViewById(R.id.iv_img2);
            picView3 = itemView.findViewById(R.id.iv_img3);
            picView4 = itemView.findViewById(R.id.iv_img4);
            picView5 = itemView.findViewById(R.id.iv_img5);
            picView6 = itemView.findViewById(R.id.iv_img6);
            picView7 = itemView.findViewById(R.id.iv_img7);
            picView8 = itemView.findViewById(R.id.iv_img8);
            picView9 = itemView.findViewById(R.id.iv_img9);

            numView = itemView.findViewById(R.id.tv_num);
            typeView = itemView.findViewById(R.id.tv_type);
            videoView = itemView.findViewById(R.id.iv_video);
        }
    }

    /**
     * Built once per post and reused on every rebind; it pairs each large picture URL with the
     * thumbnail URL at the same index for the large-picture screen.
     */
    private class ItemClickListener implements View.OnClickListener {
        private DynamicItem item;
        private ArrayList<PicItem> picItems;

        public ItemClickListener(DynamicItem item) {
            this.item = item;
            ArrayList<String> imgs_large = item.imgs;//大图链接
            picItems = new ArrayList<PicItem>();
            if ((imgs_large != null) && (imgs_large.size() != 0)) {
                for (int i = 0; i < imgs_large.size(); i++) {
                    PicItem picItem = new PicItem();
                    picItem.large = imgs_large.get(i);
                    picItem.thum = item.getImgs_thumb().get(i);
                    picItems.add(picItem);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // The shared intents are created on first use only.
            if (largePhotoIntent == null) {
                largePhotoIntent = new Intent();
            }
            if (detailIntent == null) {
                detailIntent = new Intent();
            }
            switch (v.getId()) {
                // "position" is the zero-based index into picItems, e.g. iv_img4 opens the fourth
                // picture with position 3.
                case R.id.iv_img1:
                    largePhotoIntent.putExtra("position", 0);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img2:
                    largePhotoIntent.putExtra("position", 1);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img3:
                    largePhotoIntent.putExtra("position", 2);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img4:
                    largePhotoIntent.putExtra("position", 3);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img5:
                    largePhotoIntent.putExtra("position", 4);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img6:
                    largePhotoIntent.putExtra("position", 5);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img7:
                    largePhotoIntent.putExtra("position", 6);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img8:
                    largePhotoIntent.putExtra("position", 7);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_img9:
                    largePhotoIntent.putExtra("position", 8);
                    largePhotoIntent.putExtra("list", picItems);
                    LargePicActivity.startFrom(MyPublishActivity.this, largePhotoIntent);
                    break;
                case R.id.iv_like:
                    // Liking sends a request and updates the count locally on success.
                    likeDyanmic(item);
                    break;
                case R.id.iv_delete:
                    // Deletion and reporting both ask for a second tap within one second before
                    // sending.
                    deleteDynamic(item);
                    break;
                case R.id.iv_report:
                    reportDynamic(item.id);
                    break;
                // The row opens the detail screen for this post's id.
                case R.id.itemRL:
                    detailIntent.putExtra("dynamicid", item.id);
                    DynamicDetailActivity.startFrom(MyPublishActivity.this, detailIntent);
                    break;
            }
        }
    }

    /**
     * Returns the cached listener for the id, creating it on first request; later calls with
     * another object for the same id still get the listener built from the first object, until
     * clearItemListener runs.
     */
    private ItemClickListener addItemListener(String dynamicid, DynamicItem item) {
        if (itemListener == null) {
            itemListener = new HashMap<>();
        }
        ItemClickListener temp = itemListener.get(dynamicid);
        if (temp == null) {
            temp = new ItemClickListener(item);
            itemListener.put(dynamicid, temp);
        }
        return temp;
    }

    private void clearItemListener() {
        if (itemListener != null) {
            itemListener.clear();
        }
    }

    private void likeDyanmic(DynamicItem item) {
        // A successful star request adds one to the local count without reloading the list.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/post/star/" + item.id + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String s) {
                try {
                    ResponseResult result = new Gson().fromJson(s, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        // like_num is parsed as an integer, so a non-numeric value throws and
                        // lands in the catch, which shows the parse-error toast.
                        int likeCount = Integer.valueOf(item.like_num);
                        item.like_num = String.valueOf(likeCount + 1);
                        // Redraws the list so the new count appears.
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

    // A second tap within one second confirms the report
    private void reportDynamic(String id) {
        // Worked example: first tap at 5000 ms records the time and shows the prompt; a tap at
        // 5600 ms (600 < 1000) sends the report; a tap instead at 6200 ms shows the prompt again
        // and restarts the window.
        long now = DateUtils.now();
        if (now - itemClickTime >= 1000L) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_7));
            itemClickTime = now;
            return;
        }
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/report/post/" + id + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String s) {
                try {
                    ResponseResult result = new Gson().fromJson(s, ResponseResult.class);
                    // The server's message is shown whatever code it returns.
                    showToastShort(result.getApi_msg(getResources().getString(R.string.Dynamic_tip_3)));
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    // A second tap within one second confirms the deletion
    private void deleteDynamic(DynamicItem item) {
        // Same one-second rule as reportDynamic, using the shared itemClickTime.
        long now = DateUtils.now();
        if (now - itemClickTime >= 1000L) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_8));
            itemClickTime = now;
            return;
        }
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/post/delete/" + item.id + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String s) {
                try {
                    ResponseResult result = new Gson().fromJson(s, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        // Removing the last post leaves the list empty, and onDynamicsChange then
                        // adds the empty-state row.
                        mDynamics.remove(item);
                        // Removing one item breaks the full-page arithmetic used by onLoadMore.
                        // Loading more stays off until a refresh recomputes it.
                        pullView.setCanPullFoot(false);
                        EventBus.getDefault().post(dynamicListData);
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Dynamic_tip_2)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyDynamic(NotifyDynamicEvent event) {
        for (DynamicItem d : mDynamics) {
            if (d != null && d.id.equals(event.dynamicId)) {
                d.like_num = event.like_num;
                d.comment_num = event.comment_num;
            }
        }
        mDynamicAdapter.notifyDataSetChanged();
    }

}
