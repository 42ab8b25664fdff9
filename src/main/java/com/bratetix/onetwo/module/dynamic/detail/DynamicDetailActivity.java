/*
 * Shows one post, fetched by the id passed in the intent: its author and time, and either text
 * with up to nine pictures or a video cover. Below that it shows a like button with up to three
 * likers, and a paged comment list where the user can add comments and delete their own. After
 * creation, four HTTP requests start together. Each callback parses JSON with Gson, updates shared
 * state (mDynamic, likersListData, mLikers, mComments) and posts one of three event objects on
 * EventBus; subscribers on the main thread then redraw the matching part. Likes and comment
 * changes also post a NotifyDynamicEvent carrying the new counts for other screens.
 */
package com.bratetix.onetwo.module.dynamic.detail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.dynamic.NotifyDynamicEvent;
import com.bratetix.onetwo.module.room.WatchLiveActivity;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.IntResponse;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.dynamic.CommentItem;
import com.bratetix.onetwo.pojo.dynamic.CommentListResponse;
import com.bratetix.onetwo.pojo.dynamic.DynamicDetailResponse;
import com.bratetix.onetwo.pojo.dynamic.LikeItem;
import com.bratetix.onetwo.pojo.dynamic.LikeListResponse;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.widget.activity.largepic.LargePicActivity;
import com.bratetix.onetwo.widget.activity.largepic.PicItem;
import com.bratetix.onetwo.widget.pay.ConfirmDialog;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.InfoView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.AutoMeasureLinearLayoutManager;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every clickable view registers this activity as its listener in onSetListener, so all taps
 * arrive in the single onClick override and are told apart by view id.
 */
public class DynamicDetailActivity extends BaseActivity {
    private PullLayout pullView;

    private RelativeLayout userRL;
    private AvatarView avatarView;
    private InfoView infoView;
    private TextView tv_time;
    private MyRecyclerView rv_liker;
    private TextView tv_like_count;
    private ImageView iv_like;
    private MyRecyclerView rv_comments;
    private AvatarView avatarViewMin;
    private EditText et_comment;
    private TextView tv_publish;

    private LinearLayout picLL;
    private RelativeLayout picRL;
    private ImageView iv_img1;
    private ImageView iv_img2;
    private ImageView iv_img3;
    private ImageView iv_img4;
    private ImageView iv_img5;
    private ImageView iv_img6;
    private ImageView iv_img7;
    private ImageView iv_img8;
    private ImageView iv_img9;
    /**
     * Pixel height of one picture cell, a third of the screen width less 30dp; on a 1080px-wide
     * screen at density 3 that is (1080 - 90) / 3 = 330.
     */
    private int itemPicSize;
    private TextView tv_content;
    private TextView tv_num;
    private TextView tv_type;
    private ImageView iv_video;

    /**
     * MODE_REFRESH makes the next comment response replace the list; MODE_LOADMORE makes it
     * append.
     */
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Zero-based comment page sent with the next request; reset to 0 on refresh and recomputed
     * from the list size before a load-more.
     */
    private int pageNo = 0;
    /**
     * Comments per page. A list whose size is a nonzero multiple of this enables pull-up loading,
     * since a full last page suggests more may follow.
     */
    private int pageNum = 15;
    private int currentMode = MODE_REFRESH;
    /**
     * Large and thumbnail URL pairs handed to the picture viewer; built only for picture posts, so
     * it stays null for video posts.
     */
    private ArrayList<PicItem> mImgs;
    /**
     * Posted once the post details have parsed; the subscriber reads mDynamic, not this object.
     */
    private DynamicDetailData dynamicDetailData = new DynamicDetailData();
    /**
     * Null until the detail request succeeds, which is why the click handlers check it before
     * acting on the post.
     */
    private DynamicDetailResponse mDynamic;
    /**
     * Holds the liked flag and the like count as a string; posting it redraws the like area and
     * re-enables the like button.
     */
    private LikersListData likersListData = new LikersListData();
    /**
     * Posting it ends any pull animation and redraws the comment list.
     */
    private CommentListData commentListData = new CommentListData();
    private LikerAdapter mLikerAdapter;
    private CommentAdapter mCommentAdapter;
    private String mDynamicId;
    /**
     * Shared with mLikerAdapter and changed only inside main-thread runnables, so the adapter
     * never sees a half-filled list.
     */
    private ArrayList<LikeItem> mLikers;
    private ArrayList<CommentItem> mComments;
    /**
     * Comment the current user last tapped on their own entry; the delete dialog acts on whatever
     * this holds when confirmed.
     */
    private CommentItem mOperateComment;
    /**
     * One click listener per comment id, reused across rebinds; emptied whenever the comment list
     * is replaced.
     */
    private HashMap<String, CommentClickListener> mCommentListeners;
    /**
     * Created lazily on the first delete request and released in onDestroy.
     */
    private ConfirmDialog mDeleteConfirm;
    private ImageView iv_back;

    /**
     * Reuses the caller's intent so any extras it carries, such as the post id, arrive here; a
     * null intent starts the screen without an id.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, DynamicDetailActivity.class);
        } else {
            intent.setClass(context, DynamicDetailActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * Stores the id under the same "dynamicid" key that onGetIntent reads.
     */
    public static void startFrom(Context context, String dynamicid) {
        Intent intent = new Intent(context, DynamicDetailActivity.class);
        intent.putExtra("dynamicid", dynamicid);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_dynamicdetail);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // Every request URL in this class embeds this id.
        mDynamicId = intent.getStringExtra("dynamicid");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers before super.onCreate, so the subscription exists before any of the base
        // class's creation steps run.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(this);
        // Integer division drops any remainder pixel.
        itemPicSize = (dm.widthPixels - DisplayUtils.dpToPx(30.0F, this)) / 3;
        // Both lists and adapters are built before the requests start, so the callbacks always
        // find non-null lists to fill.
        initLikersList();
        initCommentsList();

        // 展示进度
        showProgress();
        // 1.先拿动态基本信息，成功时在切换公共界面，视频情况，或者失败，错误直接finish
        queryDynamicDetail();
        // 2.查询是否已点赞
        checkIsLike();
        // 3.拿点赞人列表
        getLikers();
        // 4.拿评论列表
        getComments();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        pullView = (PullLayout) findViewById(R.id.pullView);
        userRL = (RelativeLayout) findViewById(R.id.userRL);
        avatarView = (AvatarView) findViewById(R.id.avatarView);
        infoView = (InfoView) findViewById(R.id.infoView);
        tv_time = (TextView) findViewById(R.id.tv_time);
        rv_liker = (MyRecyclerView) findViewById(R.id.rv_liker);
        tv_like_count = (TextView) findViewById(R.id.tv_like_count);
        iv_like = (ImageView) findViewById(R.id.iv_like);
        rv_comments = (MyRecyclerView) findViewById(R.id.rv_comments);
        avatarViewMin = (AvatarView) findViewById(R.id.avatarViewMin);
        et_comment = (EditText) findViewById(R.id.et_comment);
        tv_publish = (TextView) findViewById(R.id.tv_publish);

        picLL = (LinearLayout) findViewById(R.id.picLL);
        picRL = (RelativeLayout) findViewById(R.id.picRL);
        tv_content = (TextView) findViewById(R.id.tv_content);
        iv_img1 = (ImageView) findViewById(R.id.iv_img1);
        iv_img2 = (ImageView) findViewById(R.id.iv_img2);
        iv_img3 = (ImageView) findViewById(R.id.iv_img3);
        iv_img4 = (ImageView) findViewById(R.id.iv_img4);
        iv_img5 = (ImageView) findViewById(R.id.iv_img5);
        iv_img6 = (ImageView) findViewById(R.id.iv_img6);
        iv_img7 = (ImageView) findViewById(R.id.iv_img7);
        iv_img8 = (ImageView) findViewById(R.id.iv_img8);
        iv_img9 = (ImageView) findViewById(R.id.iv_img9);
        tv_num = (TextView) findViewById(R.id.tv_num);
        tv_type = (TextView) findViewById(R.id.tv_type);
        iv_video = (ImageView) findViewById(R.id.iv_video);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_video.setOnClickListener(this);
        userRL.setOnClickListener(this);
        iv_img1.setOnClickListener(this);
        iv_img2.setOnClickListener(this);
        iv_img3.setOnClickListener(this);
        iv_img4.setOnClickListener(this);
        iv_img5.setOnClickListener(this);
        iv_img6.setOnClickListener(this);
        iv_img7.setOnClickListener(this);
        iv_img8.setOnClickListener(this);
        iv_img9.setOnClickListener(this);

        iv_like.setOnClickListener(this);
        tv_publish.setOnClickListener(this);

        // Refresh reloads the like state, likers and the first comment page but not the post
        // details; load-more fetches only comments.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout view) {
                pageNo = 0;
                currentMode = MODE_REFRESH;

                checkIsLike();
                getLikers();
                getComments();
            }

            @Override
            public void onLoadMore(PullLayout view) {
                // Load-more is enabled only when the size is a nonzero multiple of pageNum, so
                // this division is exact: 30 comments at 15 per page gives page 2, the third page.
                pageNo = mComments.size() / pageNum;
                currentMode = MODE_LOADMORE;
                getComments();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The base class sees each click before the switch below handles it.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.userRL:
                if (mDynamic != null) {
                    UserInfoActivity.startFrom(this, mDynamic.user.userid);
                }
                break;
            // Each cell opens the viewer at its own index in mImgs. Cells beyond the picture count
            // have their listener removed in showPic, so indexes past the list are never
            // requested.
            case R.id.iv_img1:
                LargePicActivity.startFrom(this, 0, mImgs);
                break;
            case R.id.iv_img2:
                LargePicActivity.startFrom(this, 1, mImgs);
                break;
            case R.id.iv_img3:
                LargePicActivity.startFrom(this, 2, mImgs);
                break;
            case R.id.iv_img4:
                LargePicActivity.startFrom(this, 3, mImgs);
                break;
            case R.id.iv_img5:
                LargePicActivity.startFrom(this, 4, mImgs);
                break;
            case R.id.iv_img6:
                LargePicActivity.startFrom(this, 5, mImgs);
                break;
            case R.id.iv_img7:
                LargePicActivity.startFrom(this, 6, mImgs);
                break;
            case R.id.iv_img8:
                LargePicActivity.startFrom(this, 7, mImgs);
                break;
            case R.id.iv_img9:
                LargePicActivity.startFrom(this, 8, mImgs);
                break;
            case R.id.iv_video:
                if (mDynamic != null) {
                    Intent intent = new Intent();
                    intent.putExtra("mode2", 2);
                    intent.putExtra("pwdentry", true);
                    // The post's vod_id goes in as the video path and the author's haoma as the
                    // room number.
                    intent.putExtra("videopath", mDynamic.vod_id);
                    intent.putExtra("roomnumber", mDynamic.user.haoma);
                    WatchLiveActivity.startFrom(this, intent);
                }
                break;
            case R.id.iv_like:
                if (mDynamic != null) {
                    // Disabled until the request ends. Both the like and unlike paths post
                    // likersListData on every outcome, and onLikerListChange turns the button back
                    // on.
                    iv_like.setEnabled(false);
                    // The current liked flag decides whether this tap likes or unlikes.
                    if (likersListData.isLike) {
                        cancelLikeDynamic();
                    } else {
                        likeDynamic();
                    }
                }
                break;
            case R.id.tv_publish:
                if (mDynamic != null) {
                    addComment();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the bus, drops cached comment listeners and releases the dialog, in
        // that order, before the base class tears down.
        EventBus.getDefault().unregister(this);
        clearCommentListeners();
        if (mDeleteConfirm != null) {
            mDeleteConfirm.release();
        }
        super.onDestroy();
    }

    private void initCommentsList() {
        mComments = new ArrayList<>();
        mCommentAdapter = new CommentAdapter(this, mComments);
        rv_comments.setLayoutManager(new AutoMeasureLinearLayoutManager(this));
        rv_comments.setAdapter(mCommentAdapter);
    }

    private void initLikersList() {
        mLikers = new ArrayList<>();
        mLikerAdapter = new LikerAdapter(this, mLikers);
        // The likers show as one horizontal row.
        rv_liker.setLayoutManager(new AutoMeasureLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rv_liker.setAdapter(mLikerAdapter);
    }

    /**
     * Loads the post details. A network failure, a non-200 code or a parse error each shows a
     * toast and closes the screen. On success, picture posts get mImgs built, and the event is
     * posted so the main thread can draw the post.
     */
    private void queryDynamicDetail() {
        // 动态详情
        String url = ApiEndpoints.API_BASE_URL + "w11/post/detail/" + mDynamicId + "?";

        HttpClient.getInstance().get(url, null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                finish();
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    mDynamic = gson.fromJson(s, DynamicDetailResponse.class);
                    if (mDynamic.getApi_code().equals("200")) {
                        if (mDynamic.isPic()) { // 如果是图片动态，要合成图片列表
                            ArrayList<String> bigImgs = mDynamic.imgs;
                            mImgs = new ArrayList<>();
                            if (bigImgs != null && bigImgs.size() != 0) {
                                for (int i = 0; i < bigImgs.size(); i++) {
                                    PicItem item = new PicItem();
                                    item.large = bigImgs.get(i);
                                    // Thumbnails are paired by index, so this relies on imgs_thumb
                                    // having at least as many entries as imgs; a shorter list
                                    // throws here and ends in the parse-error toast and finish.
                                    item.thum = (String) mDynamic.getImgs_thumb().get(i);
                                    mImgs.add(item);
                                }
                            }
                        }
                        // The subscriber runs on the main thread because of ThreadMode.MAIN,
                        // whatever thread this callback runs on.
                        EventBus.getDefault().post(dynamicDetailData);
                    } else {
                        showToastShort(mDynamic.getApi_msg(getResources().getString(R.string.Dynamic_tip_5)));
                        finish();
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    finish();
                }
            }
        });
    }

    /**
     * Sets the liked flag from the server: data equal to 1 means liked, any other value means not
     * liked. The event is posted on every success path, even after a non-200 code or parse error,
     * but not on network failure.
     */
    private void checkIsLike() {
        // 是否已点赞
        String url = ApiEndpoints.API_BASE_URL + "w11/post/isstar/" + mDynamicId + "?";
        HttpClient.getInstance().get(url, null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // 失败时不提示
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    IntResponse response = gson.fromJson(s, IntResponse.class);
                    if (response.getApi_code().equals("200")) {
                        if (response.data == 1) { // 已点赞
                            likersListData.isLike = true;
                        } else {
                            likersListData.isLike = false;
                        }
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(likersListData);
            }
        });
    }

    /**
     * Asks for the first page with three entries, the most the row shows.
     */
    private void getLikers() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("page", "0");
        params.put("num", "3");

        // 获取动态的点赞人列表
        String url = ApiEndpoints.API_BASE_URL + "w11/post/likelist/" + mDynamicId + "?";
        // A failure still posts the event, so a like button disabled by a tap is turned back on.
        HttpClient.getInstance().get(url, params, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                EventBus.getDefault().post(likersListData);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    LikeListResponse response = gson.fromJson(s, LikeListResponse.class);
                    if (response.getApi_code().equals("200")) {

                        // Stored as received, off the main thread, before the runnable below is
                        // queued.
                        likersListData.like_num = response.number;

                        final ArrayList<LikeItem> datas = response.likepeople;
                        // The shown list changes on the main thread, before the event below
                        // reaches it, so no layout meets it half changed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mLikers.clear();
                                if (datas != null && datas.size() != 0) {
                                    int size = datas.size();
                                    // Caps the row at three even if the server returns more.
                                    if (size >= 3) {
                                        size = 3; // 只显示三条
                                    }
                                    for (int i = 0; i < size; i++) {
                                        mLikers.add(datas.get(i));
                                    }

                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(likersListData);
            }
        });
    }


    /**
     * Reads pageNo and pageNum when the call is made, so callers set them first.
     */
    private void getComments() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("page", String.valueOf(pageNo));
        params.put("num", String.valueOf(pageNum));

        // 获取一个动态下面的评论列表
        // page 页  num 条
        String url = ApiEndpoints.API_BASE_URL + "w11/comment/list/post/" + mDynamicId + "?";
        HttpClient.getInstance().get(url, params, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // On failure, pull-up loading stays possible only for a nonzero multiple of
                // pageNum: 15 or 30 comments enable it, 0 or 17 do not.
                if (mComments.size() % pageNum == 0 && mComments.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(commentListData);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    CommentListResponse response = gson.fromJson(s, CommentListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        final ArrayList<CommentItem> list = response.data;
                        // Captured now because currentMode may change before the runnable runs.
                        final boolean refresh = currentMode != MODE_LOADMORE;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (refresh) {
                                    mComments.clear();
                                    // Clearing the listener cache with the list means rebinding
                                    // builds fresh listeners holding the new CommentItem objects.
                                    clearCommentListeners();
                                }
                                if (list != null && list.size() != 0) {
                                    mComments.addAll(list);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }

                // Queued after the runnable that updates the list, so it sees the new size;
                // runOnUiThread keeps this order whether it posts or runs at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A full page of 15 leaves the total a multiple of 15 and enables
                        // load-more; a short page of 9 marks the end and disables it.
                        if (mComments.size() % pageNum == 0 && mComments.size() != 0) {
                            pullView.setCanPullFoot(true);
                        } else {
                            pullView.setCanPullFoot(false);
                        }
                        // Posted here, on the main thread after the list has changed, so the
                        // redraw never comes first.
                        EventBus.getDefault().post(commentListData);
                    }
                });
            }
        });
    }


    /**
     * mDynamic is set before this event is posted, so it is non-null here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicDataChange(DynamicDetailData data) {
        dismissProgress();
        showCommon();

        // Video posts show the cover box; all others show text and the picture grid.
        if (mDynamic.isVideo()) {
            showVideo();
        } else {
            showPic();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLikerListChange(LikersListData data) {
        mLikerAdapter.notifyDataSetChanged();
        // Runs after every like, unlike and liker-list outcome, ending the lock set when the like
        // button was tapped.
        iv_like.setEnabled(true);

        // Reads the shared likersListData rather than the event argument; both are the same
        // object.
        tv_like_count.setText(likersListData.like_num);
        if (likersListData.isLike) {
            iv_like.setImageResource(R.drawable.like_on);
        } else {
            iv_like.setImageResource(R.drawable.like_no);
        }
    }

    /**
     * Both pull animations end whatever the mode, so a refresh and a load-more are each closed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentListChange(CommentListData data) {
        pullView.finishRefresh();
        pullView.finishLoadMore();
        mCommentAdapter.notifyDataSetChanged();
    }

    /**
     * 展示通用ui：发评论头像，用户名等，时间
     */
    private void showCommon() {
        // The small avatar beside the comment box shows the logged-in user, not the post's author.
        UserInfo userInfo = App.getApp().getUserInfo();
        avatarViewMin.setAvatarUrl(ApiEndpoints.buildAvatarUrl(userInfo.userid, userInfo.update_avatar_time));
        avatarViewMin.setVipTime(userInfo.vip_util);


        User user = mDynamic.user;
        avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
        avatarView.setVipTime(user.vip_util);

        infoView.setNickStyle(140, getResources().getColor(R.color.item_dynamic_name_txt));
        infoView.setNick(user.nickname);
        infoView.setGender(user.gender);
        infoView.setLevel(user.rank_id);
        // Turns seconds into milliseconds; multiplying by the long literal 1000l makes the result
        // a long, so 1500 seconds becomes 1,500,000 ms.
        long time = mDynamic.created_at * 1000l;
        tv_time.setText(DateUtils.formatRelativeTime(time, "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Shows the grid box and hides the video box, then fills up to nine cells.
     */
    private void showPic() {
        picLL.setVisibility(View.VISIBLE);
        picRL.setVisibility(View.GONE);

        tv_content.setText(mDynamic.content);

        ArrayList<String> datas = mDynamic.imgs;
        int len = 0;
        if (datas != null && datas.size() != 0) {
            len = datas.size();
        }

        // The first loop indexes these nine cells directly, so it relies on the post having at
        // most nine pictures.
        ImageView[] ivs = new ImageView[]{iv_img1, iv_img2, iv_img3, iv_img4, iv_img5, iv_img6, iv_img7, iv_img8, iv_img9};
        int i = 0;
        for (; i < len; i++) {
            // Loads the large image URLs from imgs, not the thumbnails.
            ImageLoader.loadSource(this, ivs[i], datas.get(i));
            ivs[i].setVisibility(View.VISIBLE);
            ivs[i].getLayoutParams().height = itemPicSize;
        }
        for (; i < 9; i++) {
            // 当前行剩余的位置用不可见的占位补齐
            if ((len < 3 && i < 3) || (len < 6 && len > 3 && i < 6) || (len < 9 && len > 6 && i < 9)) {
                ivs[i].setVisibility(View.INVISIBLE);
            } else {
                ivs[i].setVisibility(View.GONE);
            }
            // Removing the listener stops a spare cell from opening the viewer at an index past
            // mImgs.
            ivs[i].setOnClickListener(null);
        }
    }

    private void showVideo() {
        // 视频封面，标题，点击量，类型
        picLL.setVisibility(View.GONE);
        picRL.setVisibility(View.VISIBLE);

        User user = mDynamic.user;
        // The cover comes from the author's live_banner and is loaded resized to 310 by 250.
        ImageLoader.loadResized(this, iv_video, 310, 250, ApiEndpoints.resolveImageUrl(user.live_banner));

        tv_num.setText(mDynamic.view_num);

        // Posts where isUpLoad is true show the first type label and their text; all others show
        // the second label with the text hidden.
        if (mDynamic.isUpLoad()) {
            tv_type.setText(getResources().getString(R.string.Dynamic_txt_1));
            tv_content.setText(mDynamic.content);
            tv_content.setVisibility(View.VISIBLE);
        } else {
            tv_type.setText(getResources().getString(R.string.Dynamic_txt_2));
            tv_content.setVisibility(View.GONE);
        }
    }


    /**
     * An empty box only shows a toast. Otherwise the keyboard is hidden and the text is sent as
     * the "content" parameter of a GET request. The response carries the refreshed comment list,
     * which replaces the current one.
     */
    private void addComment() {
        String content = et_comment.getText().toString();
        if (TextUtils.isEmpty(content)) {
            showToastShort(getResources().getString(R.string.Dynamic_txt_8));
        } else {
            hideSoftInput(et_comment);

            HttpClient.ActionParam params = new HttpClient.ActionParam();
            params.put("content", content);

            String url = ApiEndpoints.API_BASE_URL + "w11/comment/add/post/" + mDynamicId + "?";

            HttpClient.getInstance().get(url, params, new HttpCallback() {
                @Override
                public void onFailure(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String s) {
                    try {
                        Gson gson = new Gson();
                        // A successful response is parsed as a comment list, as it carries the
                        // comment list to show.
                        CommentListResponse response = gson.fromJson(s, CommentListResponse.class);
                        if (response.getApi_code().equals("200")) {
                            // 刷新评论列表
                            pageNo = 0;
                            final ArrayList<CommentItem> list = response.data;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The whole list is replaced, not appended, since the response
                                    // starts again from the first page.
                                    mComments.clear();
                                    clearCommentListeners();
                                    if (list != null && list.size() != 0) {
                                        mComments.addAll(list);
                                    }
                                    EventBus.getDefault().post(commentListData);
                                }
                            });

                            NotifyDynamicEvent ne = new NotifyDynamicEvent();
                            // The new count is the shown count plus one, kept for the next
                            // comment. The event carries both counts, as its subscribers copy both.
                            int commentNum = Integer.valueOf(mDynamic.comment_num);
                            commentNum += 1;
                            ne.comment_num = mDynamic.comment_num = String.valueOf(commentNum);
                            ne.like_num = likersListData.like_num;
                            ne.dynamicId = mDynamicId;
                            EventBus.getDefault().post(ne);
                        } else {
                            showToastShort(response.getApi_msg(getResources().getString(R.string.Dynamic_tip_5)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
            // The box is cleared as soon as the request is sent, whatever the outcome.
            et_comment.setText("");
            et_comment.requestFocus();
        }
    }

    /**
     * The dialog and its listener are built once. Confirming deletes whatever mOperateComment
     * holds at that moment, which is the comment tapped most recently.
     */
    private void showDeleteConfirm() {
        if (mDeleteConfirm == null) {
            mDeleteConfirm = new ConfirmDialog(this);
            mDeleteConfirm.setMessage(getResources().getString(R.string.Dynamic_tip_6));
            mDeleteConfirm.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    deleteComment(mOperateComment);
                }
            });
        }
        mDeleteConfirm.show();
    }

    /**
     * On success the comment is removed locally with ArrayList.remove, which matches by equals,
     * rather than by reloading. The post's comment count drops by one and the new counts are
     * announced.
     */
    private void deleteComment(final CommentItem item) {
        // 删除自己的评论

        String url = ApiEndpoints.API_BASE_URL + "w11/comment/delete/" + item.id + "?";

        HttpClient.getInstance().get(url, null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    ResponseResult response = gson.fromJson(s, ResponseResult.class);
                    if (response.getApi_code().equals("200")) {

                        // With 29 comments left after deleting from 30, load-more would compute
                        // page 1 again. Disabling it avoids that until the next comment load sets
                        // it from the fresh size.
                        pullView.setCanPullFoot(false);// 删除成功后禁用上拉

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mComments.remove(item);
                                EventBus.getDefault().post(commentListData);
                            }
                        });

                        NotifyDynamicEvent ne = new NotifyDynamicEvent();
                        // The new count is the shown count minus one, kept for the next change.
                        int commentNum = Integer.valueOf(mDynamic.comment_num);
                        commentNum -= 1;
                        ne.comment_num = mDynamic.comment_num = String.valueOf(commentNum);
                        ne.like_num = likersListData.like_num;
                        ne.dynamicId = mDynamicId;
                        EventBus.getDefault().post(ne);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Dynamic_tip_5)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * On success the count goes up by one, for example "5" becomes "6". The flag turns true, other
     * screens are notified and the likers row is reloaded. A non-200 code or parse error leaves
     * the state as it was.
     */
    private void likeDynamic() {
        // 点赞，tid是动态的id

        String url = ApiEndpoints.API_BASE_URL + "w11/post/star/" + mDynamicId + "?";
        HttpClient.getInstance().get(url, null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                // Turns the like button back on with the counts unchanged.
                EventBus.getDefault().post(likersListData);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    ResponseResult response = gson.fromJson(s, ResponseResult.class);
                    if (response.getApi_code().equals("200")) {
                        // A non-numeric like count throws here, so the flag and count stay
                        // unchanged and the parse-error toast shows.
                        int likeNum = Integer.valueOf(likersListData.like_num);
                        likeNum += 1;
                        likersListData.like_num = String.valueOf(likeNum);
                        likersListData.isLike = true;

                        // 通知其他列表刷新点赞数
                        NotifyDynamicEvent ne = new NotifyDynamicEvent();
                        ne.dynamicId = mDynamicId;
                        ne.like_num = likersListData.like_num;
                        ne.comment_num = mDynamic.comment_num;
                        EventBus.getDefault().post(ne);

                        getLikers();
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Dynamic_tip_5)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Posted on every success path, so the button is re-enabled even after a non-200
                // code.
                EventBus.getDefault().post(likersListData);
            }
        });
    }

    /**
     * Mirrors likeDynamic: on success the count goes down by one, for example "6" becomes "5", and
     * the flag turns false.
     */
    private void cancelLikeDynamic() {
        // 取消点赞，tid是动态的id

        String url = ApiEndpoints.API_BASE_URL + "w11/post/unstar/" + mDynamicId + "?";
        HttpClient.getInstance().get(url, null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                // Turns the like button back on with the counts unchanged.
                EventBus.getDefault().post(likersListData);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson gson = new Gson();
                    ResponseResult response = gson.fromJson(s, ResponseResult.class);
                    if (response.getApi_code().equals("200")) {
                        int likeNum = Integer.valueOf(likersListData.like_num);
                        likeNum -= 1;
                        likersListData.like_num = String.valueOf(likeNum);
                        likersListData.isLike = false;

                        // 通知其他列表刷新点赞数
                        NotifyDynamicEvent ne = new NotifyDynamicEvent();
                        ne.dynamicId = mDynamicId;
                        ne.like_num = likersListData.like_num;
                        ne.comment_num = mDynamic.comment_num;
                        EventBus.getDefault().post(ne);

                        // 刷新点赞列表
                        getLikers();
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Dynamic_tip_5)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                EventBus.getDefault().post(likersListData);
            }
        });
    }


    /**
     * Each row shows only a liker's avatar. The base adapter calls createItemView to inflate the
     * row, createViewHolder to wrap it and afterBindViewHolder to fill it.
     */
    private class LikerAdapter extends BaseAdapter {
        public LikerAdapter(Context context, ArrayList<LikeItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_likers, parent, false);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            bindLiker((LikerViewHolder) vh, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createLikerHolder(parent, itemView, viewType);
        }

        protected LikerViewHolder createLikerHolder(ViewGroup parent, View itemView, int viewType) {
            return new LikerViewHolder(itemView);
        }

        protected void bindLiker(LikerViewHolder vh,
                                 int position) {
            // Items come from mLikers, the list handed to the constructor.
            LikeItem item = (LikeItem) getItem(position);
            User user = item.user;

            vh.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
            vh.avatarView.setVipTime(user.vip_util);
        }
    }

    private class LikerViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;

        public LikerViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
        }
    }

    /**
     * Each row shows the commenter's avatar, name, gender, level, relative time and text. Tapping
     * a row goes through a cached listener from addCommentListner.
     */
    private class CommentAdapter extends BaseAdapter {
        public CommentAdapter(Context context, ArrayList<CommentItem> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_comment, parent, false);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            bindComment((CommentViewHolder) vh, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createCommentHolder(parent, itemView, viewType);
        }

        protected CommentViewHolder createCommentHolder(ViewGroup parent, View itemView, int viewType) {
            return new CommentViewHolder(itemView);
        }

        protected void bindComment(CommentViewHolder vh,
                                   int position) {
            // Items come from mComments, the list handed to the constructor.
            CommentItem item = (CommentItem) getItem(position);
            User user = item.user;
            vh.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
            vh.avatarView.setVipTime(user.vip_util);

            vh.infoView.setNickStyle(140, getResources().getColor(R.color.item_dynamic_name_txt));
            vh.infoView.setNick(user.nickname);
            vh.infoView.setGender(user.gender);
            vh.infoView.setLevel(user.rank_id);

            // Seconds to milliseconds, done the same way as for the post's own time.
            long time = item.created_at * 1000l;
            vh.timeText.setText(DateUtils.formatRelativeTime(time, "yyyy-MM-dd HH:mm:ss"));

            vh.commentText.setText(item.content + "");

            // The listener is looked up by comment id, so rebinding the same comment reuses one
            // listener instead of creating a new one each time.
            vh.itemView.setOnClickListener(addCommentListner(item.id, item));
        }
    }

    /**
     * Returns the cached listener for an id, or creates and caches one. Until the cache is
     * cleared, the first item cached for an id stays the one its listener acts on, even if a later
     * bind passes a different object.
     */
    private CommentClickListener addCommentListner(String id, CommentItem item) {
        if (mCommentListeners == null) {
            mCommentListeners = new HashMap<String, CommentClickListener>();
        }
        CommentClickListener listener = mCommentListeners.get(id);
        if (listener == null) {
            listener = new CommentClickListener(item);
            mCommentListeners.put(id, listener);
        }
        return listener;
    }

    private void clearCommentListeners() {
        if (mCommentListeners != null) {
            mCommentListeners.clear();
        }
    }

    /**
     * Keeps the comment and its author so a tap needs no lookup. Tapping an own comment starts
     * deletion; tapping any other comment opens that author's profile.
     */
    private class CommentClickListener implements View.OnClickListener {
        private CommentItem item;
        private User user;

        public CommentClickListener(CommentItem item) {
            this.item = item;
            this.user = item.user;
        }

        @Override
        public void onClick(View v) {
            UserInfo userInfo = App.getApp().getUserInfo();
            // Compares the logged-in user's id with the author's id by equals, so the logged-in id
            // must be non-null.
            if (userInfo.userid.equals(user.userid)) {
                // 删除
                mOperateComment = item;
                showDeleteConfirm();
            } else {
                // 进入用户详情查看
                UserInfoActivity.startFrom(DynamicDetailActivity.this, user.userid);
            }
        }
    }

    /**
     * Looks up the four child views once per row, so binding only sets their contents.
     */
    private class CommentViewHolder extends RecyclerView.ViewHolder {
        public TextView commentText;
        public InfoView infoView;
        public AvatarView avatarView;
        public TextView timeText;

        public CommentViewHolder(View itemView) {
            super(itemView);

            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            commentText = (TextView) itemView.findViewById(R.id.tv_comment);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

}
