/*
 * Shows one user's profile: a header with avatar, nickname and counts, a strip of that user's top
 * three contributors, and a paged list of the user's posts that can be liked, deleted, reported or
 * opened. afterOnCreate builds the two lists and sends three HTTP requests. Each reply updates a
 * field (mUserInfo, mContributionItems or mDynamics) and posts a marker object on the default
 * EventBus. The matching ThreadMode.MAIN subscriber then redraws, so views are only touched on the
 * main thread. Pull-to-refresh repeats all three requests, while load-more repeats only the post
 * query with the next page. When there are no posts, mDynamics holds a single null and hasDynamic
 * is false, which makes DynamicAdapter show an empty-state row.
 */
package com.bratetix.onetwo.module.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.dynamic.NotifyDynamicEvent;
import com.bratetix.onetwo.module.dynamic.detail.DynamicDetailActivity;
import com.bratetix.onetwo.module.message.chat.ChatActivity;
import com.bratetix.onetwo.module.personal.ContribuListData;
import com.bratetix.onetwo.module.rank.contribu.ContributionActivity;
import com.bratetix.onetwo.module.room.WatchLiveActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.net.NumberFormatter;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.dynamic.DynamicItem;
import com.bratetix.onetwo.pojo.dynamic.DynamicListResponse;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.rank.ContributionItem;
import com.bratetix.onetwo.pojo.rank.ContributionResponse;
import com.bratetix.onetwo.widget.activity.largepic.LargePicActivity;
import com.bratetix.onetwo.widget.activity.largepic.PicItem;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.InfoView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.AutoMeasureLinearLayoutManager;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserInfoActivity extends BaseActivity {

    /**
     * Read from the "userid" extra in onGetIntent and used in the header, contribution and post
     * request URLs, in chat, and in report and blacklist calls.
     */
    private String mUserId;
    /**
     * Stays null until a user-detail reply with code 200 arrives; the follow, chat and enter-room
     * click branches do nothing while it is null.
     */
    private User mUserInfo;

    /**
     * One shared instance posted only as a signal: onUserInfoChange ignores its argument and
     * redraws from mUserInfo.
     */
    private UserDetailData userDetailData = new UserDetailData();
    /**
     * The same list object is handed to ContributionAdapter, so getContribution clears and refills
     * it in place instead of replacing it.
     */
    private ArrayList<ContributionItem> mContributionItems;
    private ContributionAdapter mContributionAdapter;
    private ContribuListData contribuListData = new ContribuListData();
    /**
     * Zero-based page index sent as "page". It is reset to 0 on refresh and recomputed from the
     * list size on load-more.
     */
    private int pageNo = 0;
    /**
     * Page size sent as "num"; queryDynamic also uses it to decide whether another page may exist.
     */
    private int pageNum = 15;
    private DynamicAdapter mDynamicAdapter;
    private ArrayList<DynamicItem> mDynamics;
    private static final int MODE_REFRESH = 0;
    private static final int MODE_LOADMORE = 1;
    /**
     * Read inside the queryDynamic reply: any mode other than MODE_LOADMORE replaces the list, and
     * MODE_LOADMORE appends to it. It keeps its last value until the next refresh or load-more
     * sets it.
     */
    private int currentMode = MODE_REFRESH;//当前模式
    private DynamicListData dynamicListData = new DynamicListData();
    /**
     * One click listener per post id, created lazily by addItemListener. It is emptied whenever
     * the post list is replaced, so that new DynamicItem objects with old ids get fresh listeners.
     */
    private HashMap<String, DynamicClickListener> itemListener;

    /**
     * Created on the first non-live click and then reused; each picture click overwrites its
     * "position" and "list" extras before starting the viewer.
     */
    private Intent largePhotoIntent;
    private Intent detailIntent;

    /**
     * Height in pixels given to every visible thumbnail; computed once in initDynamicList from the
     * screen width.
     */
    private int itemPicSize;
    /**
     * True only when mDynamics holds real posts. It must be up to date before the adapter is
     * notified, because getItemViewType, createItemView and bindDynamicItem all branch on it.
     */
    private boolean hasDynamic = false;
    /**
     * Together with itemClickKey, holds the time and target of the last delete or report tap.
     * deleteDynamic and reportDynamic use them to require a second tap on the same target.
     */
    private long itemClickTime;
    /**
     * Holds "d" or "r" followed by a post id, so a delete tap and a report tap on the same post
     * never count as one double tap.
     */
    private String itemClickKey;
    private AppBarLayout appbar;
    private AvatarView avatarView;
    private InfoView infoView;
    private TextView tv_number;
    private TextView tv_costtip;
    private TextView tv_contribute;
    private ImageView iv_more;
    private ImageView iv_back;
    private LinearLayout contributionLL;
    private PullLayout pullView;
    private MyRecyclerView rv_contribution;
    private MyRecyclerView rv_dynamic;
    private LinearLayout fansLL;
    private LinearLayout focusLL;
    private LinearLayout costLL;
    private TextView tv_cost;
    private TextView tv_fannum;
    private TextView tv_favnum;
    private TextView tv_numbertype;
    private TextView tv_follow;
    private TextView tv_chat;
    private TextView tv_enter;

    public static void startFrom(Context context, Intent intent) {
        // With a null intent the activity starts without a "userid" extra. Otherwise the caller's
        // extras are kept and only the target class is changed.
        if (intent == null) {
            intent = new Intent(context, UserInfoActivity.class);
        } else {
            intent.setClass(context, UserInfoActivity.class);
        }
        context.startActivity(intent);
    }

    //启动当前Activity的接口，以后可以直接使用，
    public static void startFrom(Context context, String userid) {
        // Only the user id is passed; onGetIntent reads it back under the same "userid" key.
        Intent starter = new Intent(context, UserInfoActivity.class);
        starter.putExtra("userid", userid);
        context.startActivity(starter);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_userinfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration happens before the base class's onCreate runs and is undone in onDestroy;
        // the three @Subscribe methods depend on it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mUserId = intent.getStringExtra("userid");
    }

    /**
     * 只有在oncreate中的代码执行完，才会执行该方法
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The pull layout works on the post list, with no stay time and no header or footer views
        // of its own. setCanPullHead and setCanPullFoot later turn refresh and load-more on and
        // off.
        pullView.setStayTime(0);
        pullView.setPullableView(rv_dynamic);//设置可以进行下拉刷新的View
        pullView.setNeedHeader(false);
        pullView.setNeedFooter(false);
        // Both lists must exist before the requests go out, because the reply callbacks write into
        // mContributionItems and mDynamics. The progress shown next is dismissed by whichever of
        // the contribution or post signals arrives first; the user-info reply does not dismiss it.
        initContributionList();
        initDynamicList();
        showProgress();
        getUserInfo();
        getContribution();
        queryDynamic();

    }

    //获取布局中的组件实例
    @Override
    protected void onFindView(Bundle savedInstanceState) {
        appbar = (AppBarLayout) findViewById(R.id.appbar);
        avatarView = (AvatarView) findViewById(R.id.avatarView);
        infoView = (InfoView) findViewById(R.id.infoView);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_costtip = (TextView) findViewById(R.id.tv_costtip);
        tv_contribute = (TextView) findViewById(R.id.tv_contribute);
        iv_more = (ImageView) findViewById(R.id.iv_more);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        contributionLL = (LinearLayout) findViewById(R.id.contributionLL);
        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_contribution = (MyRecyclerView) findViewById(R.id.rv_contribution);
        rv_dynamic = (MyRecyclerView) findViewById(R.id.rv_dynamic);
        fansLL = (LinearLayout) findViewById(R.id.fansLL);
        focusLL = (LinearLayout) findViewById(R.id.focusLL);
        costLL = (LinearLayout) findViewById(R.id.costLL);
        tv_cost = (TextView) findViewById(R.id.tv_cost);
        tv_fannum = (TextView) findViewById(R.id.tv_fannum);
        tv_favnum = (TextView) findViewById(R.id.tv_favnum);
        tv_numbertype = (TextView) findViewById(R.id.tv_numbertype);
        tv_follow = (TextView) findViewById(R.id.tv_follow);
        tv_chat = (TextView) findViewById(R.id.tv_chat);
        tv_enter = (TextView) findViewById(R.id.tv_enter);
    }

    //处理View初始化
    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Both labels join a string resource with a currency or point name taken from the app
        // config.
        tv_costtip.setText(getResources().getString(R.string.Personal_txt_5) + App.getApp().getAppConfig().balance_name);
        tv_contribute.setText(App.getApp().getAppConfig().point_name + getResources().getString(R.string.Personal_txt_6));
    }

    //处理View的监听事件
    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);

        iv_more.setOnClickListener(UserInfoActivity.this);
        iv_back.setOnClickListener(UserInfoActivity.this);
        avatarView.setOnClickListener(UserInfoActivity.this);
        fansLL.setOnClickListener(UserInfoActivity.this);
        focusLL.setOnClickListener(UserInfoActivity.this);
        contributionLL.setOnClickListener(UserInfoActivity.this);
        tv_follow.setOnClickListener(UserInfoActivity.this);
        tv_chat.setOnClickListener(UserInfoActivity.this);
        tv_enter.setOnClickListener(UserInfoActivity.this);
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Pull-down refresh is allowed only while the app bar is fully expanded (offset
                // 0). A downward drag on a collapsed header then scrolls instead of refreshing.
                pullView.setCanPullHead((verticalOffset == 0) ? true : false);
            }
        });
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                // Refresh repeats all three requests. pageNo and currentMode are set before
                // queryDynamic because it reads pageNo when building its parameters and
                // currentMode when its reply arrives.
                getUserInfo();
                getContribution();
                pageNo = 0;
                currentMode = MODE_REFRESH;
                queryDynamic();
            }

            @Override
            public void onLoadMore(PullLayout pullLayout) {
                // The next page index comes from how many posts are loaded, e.g. 30 posts / 15
                // gives page 2. queryDynamic enables load-more only when the size is a non-zero
                // multiple of pageNum, so this division always lands on a page boundary.
                pageNo = mDynamics.size() / pageNum;
                currentMode = MODE_LOADMORE;
                queryDynamic();
            }
        });
    }

    //对点击事件分发的处理
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_more:
                showOpDialog();
                break;
            case R.id.contributionLL:
                ContributionActivity.startFrom(UserInfoActivity.this, mUserId);
                break;
            case R.id.tv_follow:
                if (mUserInfo != null) {
                    // The server reports the follow state as the string "1"; any other value,
                    // including null, is treated as not following.
                    if ("1".equals(mUserInfo.is_follow)) {
                        unfollowUser(mUserInfo);
                    } else {
                        followUser(mUserInfo);
                    }
                }
                break;
            case R.id.tv_chat:
                if (mUserInfo != null) {
                    // Chatting with oneself is refused with a toast; mUserId is compared with the
                    // logged-in user's id.
                    if (mUserId.equals(App.getApp().getUserInfo().userid)) {
                        showToastShort(getResources().getString(R.string.UserDetail_tip_4));
                    } else {
                        ChatActivity.startFrom(UserInfoActivity.this, mUserId, mUserInfo.nickname);
                    }
                }
                break;
            case R.id.tv_enter:
                if (mUserInfo != null) {
                    // Opens the live room by the profile's number ("haoma") and passes "mode2" = 4
                    // to WatchLiveActivity.
                    Intent intent = new Intent();
                    intent.putExtra("mode2", 4);
                    intent.putExtra("roomnumber", mUserInfo.haoma);
                    WatchLiveActivity.startFrom(UserInfoActivity.this, intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * onDestroy时调用
     */
    @Override
    protected void onDestroy() {
        // The bus subscription and the cached item listeners are released before the base class
        // tears down.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    private void initContributionList() {
        mContributionItems = new ArrayList<ContributionItem>();
        mContributionAdapter = new ContributionAdapter(UserInfoActivity.this, mContributionItems);
        // The contribution strip uses an auto-measuring layout manager over the three-item list;
        // the adapter shares mContributionItems with getContribution.
        rv_contribution.setLayoutManager(new AutoMeasureLinearLayoutManager(UserInfoActivity.this, 0, false));
        rv_contribution.setAdapter(mContributionAdapter);
    }

    private void initDynamicList() {
        // Three thumbnails fit across the screen after 30dp of margins. For example, a 1080 px
        // wide screen at density 3 gives (1080 - 90) / 3 = 330 px per thumbnail.
        itemPicSize = (DisplayUtils.getDisplayMetrics(this).widthPixels - DisplayUtils.dpToPx(30.0F, this)) / 3;
        mDynamics = new ArrayList<DynamicItem>();
        mDynamicAdapter = new DynamicAdapter(UserInfoActivity.this, mDynamics);
        rv_dynamic.setLayoutManager(new LinearLayoutManager(UserInfoActivity.this));
        rv_dynamic.setAdapter(mDynamicAdapter);
    }

    /**
     * Called only from onUserInfoChange and reads mUserInfo without a null check. It is reached
     * after a 200 user-detail reply has set mUserInfo, or after a follow change posts
     * userDetailData.
     */
    private void showInfo() {
        avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(mUserInfo.userid, mUserInfo.update_avatar_time));
        avatarView.setVipTime(mUserInfo.vip_util);
        infoView.applyShadowStyle();
        infoView.setNickStyle(160, Color.parseColor("#ffffff"));
        infoView.setNick(mUserInfo.nickname);
        infoView.setGender(mUserInfo.gender);
        infoView.setLevel(mUserInfo.rank_id);
        tv_number.setText(mUserInfo.haoma);
        tv_fannum.setText(mUserInfo.fans_num);
        tv_favnum.setText(mUserInfo.follow_num);
        tv_cost.setText(NumberFormatter.formatNumber(mUserInfo.total_send_gift));
        // The button text follows the current is_follow value, so after followUser or unfollowUser
        // changes it, re-posting userDetailData flips the label.
        if ("1".equals(mUserInfo.is_follow)) {
            tv_follow.setText(getResources().getString(R.string.UserDetail_txt_4));
        } else {
            tv_follow.setText(getResources().getString(R.string.UserDetail_txt_1));
        }
    }

    /**
     * mUserInfo is replaced by the parsed reply only when the code is 200, and only a 200 reply
     * redraws the header.
     */
    private void getUserInfo() {
        // A network failure only shows a toast and leaves the current header as it is. A body that
        // fails to parse, or has no api code, ends in the catch and shows the parse-error toast
        // instead.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/users/detail/" + mUserId + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String responseInfo) {
                try {
                    Gson gson = new Gson();
                    User info = gson.fromJson(responseInfo, User.class);
                    if (info.getApi_code().equals("200")) {
                        mUserInfo = info;
                        EventBus.getDefault().post(userDetailData);
                    } else {
                        showToastShort(info.getApi_msg(getResources().getString(R.string.UserDetail_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Asks for the first page of three total-ranking entries for this user. Every outcome posts
     * contribuListData, so the refresh indicator and progress always end.
     */
    private void getContribution() {
        HttpClient.ActionParam ap = new HttpClient.ActionParam();
        ap.put("page", "0");
        ap.put("num", "3");
        ap.put("userid", mUserId);
        ap.put("type", "total");

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/rankinglist/person?", ap, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                EventBus.getDefault().post(contribuListData);
            }

            @Override
            public void onSuccess(String responseInfo) {
                try {
                    Gson gson = new Gson();
                    ContributionResponse response = gson.fromJson(responseInfo, ContributionResponse.class);
                    if (response.getApi_code().equals("200")) {
                        // The list is cleared only on a 200 reply; a non-200 code or a parse error
                        // keeps the previous contributors on screen.
                        ArrayList<ContributionItem> items = response.data;
                        mContributionItems.clear();
                        if (items != null && items.size() != 0) {
                            int itemcount = items.size();
                            // At most three entries are kept even if the server sends more, e.g.
                            // five returned items show only the first three.
                            if (itemcount >= 3) {
                                itemcount = 3;
                            }
                            for (int i = 0; i < itemcount; i++) {
                                mContributionItems.add(items.get(i));
                            }
                        }
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(contribuListData);
            }
        });
    }

    /**
     * The request uses the current pageNo and pageNum; the reply handling depends on currentMode
     * as it is when the reply arrives.
     */
    private void queryDynamic() {
        HttpClient.ActionParam ap = new HttpClient.ActionParam();
        ap.put("page", String.valueOf(pageNo));
        ap.put("num", String.valueOf(pageNum));

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/post/list/" + mUserId + "?", ap, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                // On failure the list is kept. Load-more stays possible only if the loaded count
                // is a non-zero multiple of the page size: 30 posts enable it, 22 or 0 do not.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }

            @Override
            public void onSuccess(String responseInfo) {
                try {
                    Gson gson = new Gson();
                    DynamicListResponse response = gson.fromJson(responseInfo, DynamicListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        ArrayList<DynamicItem> items = response.data;
                        // Replacing the list also drops the cached listeners. Otherwise a reloaded
                        // post would keep a listener bound to the old DynamicItem with the same
                        // id, whose counts and images may be stale.
                        if (currentMode != MODE_LOADMORE) {
                            mDynamics.clear();
                            clearItemListener();
                        }
                        // A non-200 reply, or a page with no items, leaves mDynamics unchanged. On
                        // refresh, the previous list and its placeholder null then remain.
                        if (items != null && items.size() != 0) {
                            mDynamics.addAll(items);
                        }
                    }
                } catch (Exception e) {
                }
                // A full last page (e.g. 15 new items bringing the total to 30) enables load-more;
                // a short page such as 7 items disables it.
                if (mDynamics.size() % pageNum == 0 && mDynamics.size() != 0) {
                    pullView.setCanPullFoot(true);
                } else {
                    pullView.setCanPullFoot(false);
                }
                EventBus.getDefault().post(dynamicListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDynamicsChange(DynamicListData data) {
        // Posted after every post query, like or delete, so it ends both pull gestures and the
        // progress each time.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Removes the empty-state placeholder, if present, before the list is measured. If the
        // list is still empty afterwards, a single null is put back so the adapter has one row for
        // the empty layout.
        mDynamics.remove(null);
        if (mDynamics == null || mDynamics.size() == 0) {
            hasDynamic = false;
            mDynamics.add(null);
        } else {
            hasDynamic = true;
        }
        mDynamicAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserDetailData data) {
        showInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContribuListChange(ContribuListData data) {
        // Also dismisses the shared progress, so it may close the spinner before the post list has
        // arrived.
        pullView.finishRefresh();
        dismissProgress();
        mContributionAdapter.notifyDataSetChanged();
    }

    private void followUser(User user) {
        // Following oneself is refused locally with a toast, without any request.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
        } else {
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + user.userid + "?", null, new HttpCallback() {
                @Override
                public void onFailure(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String responseInfo) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult result = gson.fromJson(responseInfo, ResponseResult.class);
                        if (result.getApi_code().equals("200")) {
                            // user is the same object as mUserInfo, so the header counts change
                            // immediately without refetching. For example, fans_num "10" becomes
                            // "11".
                            user.is_follow = "1";
                            user.fans_num = String.valueOf(user.getFanNumInt() + 1);
                            // FollowEvent tells other subscribers about the new state.
                            // userDetailData redraws this header, and the logged-in UserInfo is
                            // posted after its follow count is raised by one.
                            EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                            EventBus.getDefault().post(userDetailData);
                            UserInfo me = App.getApp().getUserInfo();
                            me.follow_num = String.valueOf(me.getFavNumInt() + 1);
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        } else {
                            showToastShort(result.getApi_msg(getResources().getString(R.string.User_tip_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }

    /**
     * Mirrors followUser without the self check: on a 200 reply it sets is_follow to "0", lowers
     * this user's fan count and the logged-in user's follow count by one, and posts the same three
     * events.
     */
    private void unfollowUser(User user) {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/unfollow/" + user.userid + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String responseInfo) {
                try {
                    Gson gson = new Gson();
                    ResponseResult result = gson.fromJson(responseInfo, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        user.is_follow = "0";
                        user.fans_num = String.valueOf(user.getFanNumInt() - 1);
                        EventBus.getDefault().post(new FollowEvent(user.userid, user.is_follow));
                        EventBus.getDefault().post(userDetailData);
                        UserInfo me = App.getApp().getUserInfo();
                        me.follow_num = String.valueOf(me.getFavNumInt() - 1);
                        EventBus.getDefault().post(App.getApp().getUserInfo());
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private UserOpDialog mOpDialog;

    /**
     * The dialog is built once and reused. Its listener reads mUserId when an option is chosen,
     * not when the dialog is created.
     */
    private void showOpDialog() {
        if (mOpDialog == null) {
            mOpDialog = new UserOpDialog(this);
            mOpDialog.setOpListener(new UserOpDialog.OpListener() {
                @Override
                public void onReport() {
                    reportPerson(mUserId);
                }

                @Override
                public void onBlacklist() {
                    laHeiPerson(mUserId);
                }
            });
        }
        mOpDialog.show();
    }

    private void reportPerson(String userid) {
        // Reporting oneself is refused locally. Otherwise the server's message is shown for both
        // success and error codes, with a different default text for each.
        if (userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.UserDetail_tip_2));
        } else {
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/report/person/" + userid + "?", null, new HttpCallback() {
                @Override
                public void onFailure(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String responseInfo) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult result = gson.fromJson(responseInfo, ResponseResult.class);
                        if (result.getApi_code().equals("200")) {
                            showToastShort(result.getApi_msg(getResources().getString(R.string.UserDetail_tip_5)));
                        } else {
                            showToastShort(result.getApi_msg(getResources().getString(R.string.UserDetail_tip_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }

    private void laHeiPerson(String userid) {
        // Same pattern as reportPerson, but it adds this user to the blacklist and has its own
        // self-check and success texts.
        if (userid.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.UserDetail_tip_3));
        } else {
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/blacklist/add/" + userid + "?", null, new HttpCallback() {
                @Override
                public void onFailure(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String responseInfo) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult result = gson.fromJson(responseInfo, ResponseResult.class);
                        if (result.getApi_code().equals("200")) {
                            showToastShort(result.getApi_msg(getResources().getString(R.string.UserDetail_tip_6)));
                        } else {
                            showToastShort(result.getApi_msg(getResources().getString(R.string.UserDetail_tip_1)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }

    /**
     * Holds only the avatar of one contributor in the horizontal strip.
     */
    private class ContributionViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;

        public ContributionViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
        }
    }

    /**
     * One holder type serves the live, video, picture and empty layouts. findViewById gives null
     * for ids missing from the inflated layout, so each show method touches only the fields its
     * own layout provides.
     */
    private class DynamicViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;
        public InfoView infoView;
        public TextView timeView;
        public TextView contentView;
        public ImageView likeIcon;
        public TextView likeCountView;
        public ImageView commentIcon;
        public TextView commentCountView;
        public ImageView reportIcon;
        public ImageView deleteIcon;
        public ImageView picImage1;
        public ImageView picImage2;
        public ImageView picImage3;
        public ImageView picImage4;
        public ImageView picImage5;
        public ImageView picImage6;
        public ImageView picImage7;
        public ImageView picImage8;
        public ImageView picImage9;
        public TextView viewNumView;
        public TextView typeView;
        public ImageView videoImage;
        public View topDivider;
        public ImageView photoImage;
        public TextView viewerCountView;

        public DynamicViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            contentView = (TextView) itemView.findViewById(R.id.tv_content);
            likeIcon = (ImageView) itemView.findViewById(R.id.iv_like);
            likeCountView = (TextView) itemView.findViewById(R.id.tv_like_count);
            commentIcon = (ImageView) itemView.findViewById(R.id.iv_comment);
            commentCountView = (TextView) itemView.findViewById(R.id.tv_comment_count);
            reportIcon = (ImageView) itemView.findViewById(R.id.iv_report);
            deleteIcon = (ImageView) itemView.findViewById(R.id.iv_delete);
            picImage1 = (ImageView) itemView.findViewById(R.id.iv_img1);
            picImage2 = (ImageView) itemView.findViewById(R.id.iv_img2);
            picImage3 = (ImageView) itemView.findViewById(R.id.iv_img3);
            picImage4 = (ImageView) itemView.findViewById(R.id.iv_img4);
            picImage5 = (ImageView) itemView.findViewById(R.id.iv_img5);
            picImage6 = (ImageView) itemView.findViewById(R.id.iv_img6);
            picImage7 = (ImageView) itemView.findViewById(R.id.iv_img7);
            picImage8 = (ImageView) itemView.findViewById(R.id.iv_img8);
            picImage9 = (ImageView) itemView.findViewById(R.id.iv_img9);
            viewNumView = (TextView) itemView.findViewById(R.id.tv_num);
            typeView = (TextView) itemView.findViewById(R.id.tv_type);
            videoImage = (ImageView) itemView.findViewById(R.id.iv_video);
            topDivider = itemView.findViewById(R.id.v_top);
            photoImage = (ImageView) itemView.findViewById(R.id.iv_photo);
            viewerCountView = (TextView) itemView.findViewById(R.id.tv_viewer);
        }
    }

    /**
     * BaseAdapter calls createItemView, then createViewHolder, then afterBindViewHolder; this
     * adapter fills those hooks for contributor avatars.
     */
    private class ContributionAdapter extends BaseAdapter {

        public ContributionAdapter(Context context, ArrayList<ContributionItem> list) {
            super(context, list);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_personal_contribution, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return createContributionHolder(parent, view, viewType);
        }

        protected ContributionViewHolder createContributionHolder(ViewGroup parent, View view, int viewType) {
            return new ContributionViewHolder(view);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindContributionItem((ContributionViewHolder) holder, position);
        }

        protected void bindContributionItem(ContributionViewHolder holder, int position) {
            // Each ranking entry carries the giving user in consumer; only its avatar URL and VIP
            // time are shown.
            ContributionItem item = (ContributionItem) getItem(position);
            User user = item.consumer;
            holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
            holder.avatarView.setVipTime(user.vip_util);
        }
    }

    /**
     * Renders mDynamics, including the single null placeholder used when there are no posts.
     */
    private class DynamicAdapter extends BaseAdapter {

        public DynamicAdapter(Context context, ArrayList<DynamicItem> list) {
            super(context, list);
        }

        @Override
        public int getItemViewType(int position) {
            // View types are 0 for live, 1 for video, 2 for any other post (shown as pictures) and
            // 3 for the empty state. Checking hasDynamic first keeps the placeholder null from
            // being dereferenced.
            if (hasDynamic) {
                DynamicItem item = (DynamicItem) getItem(position);
                if (item.isLiving()) {
                    return 0;
                } else if (item.isVideo()) {
                    return 1;
                } else {
                    return 2;
                }
            } else {
                return 3;
            }
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // Picks the layout by the same numbering as getItemViewType. Any type reached while
            // hasDynamic is false gets the empty-data layout.
            if (hasDynamic) {
                if (viewType == 0) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_live, parent, false);
                } else if (viewType == 1) {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_video, parent, false);
                } else {
                    return LayoutInflater.from(getContext()).inflate(R.layout.item_dynamic_pic, parent, false);
                }
            } else {
                return LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }

        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return createDynamicHolder(parent, view, viewType);
        }

        protected DynamicViewHolder createDynamicHolder(ViewGroup parent, View view, int viewType) {
            return new DynamicViewHolder(view);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindDynamicItem((DynamicViewHolder) holder, position);
        }

        protected void bindDynamicItem(DynamicViewHolder holder, int position) {
            if (hasDynamic) {
                DynamicItem item = (DynamicItem) getItem(position);
                // A null item can still reach this point while hasDynamic is true, so binding
                // simply skips it.
                if (item == null) {
                    return;
                }
                // Video and picture posts share the avatar, time and action bindings in
                // showCommonItem and then add their own parts; live posts use only showLivingItem.
                if (item.isLiving()) {
                    showLivingItem(position, holder, item);
                } else if (item.isVideo()) {
                    showCommonItem(position, holder, item);
                    showVideoItem(position, holder, item);
                } else {
                    showCommonItem(position, holder, item);
                    showPicItem(position, holder, item);
                }
            } else {
                // Stretches the empty-state row to the size of the post list so it fills the
                // visible area, and hides the divider used above real posts.
                holder.itemView.getLayoutParams().height = rv_dynamic.getHeight();
                holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
                holder.topDivider.setVisibility(View.GONE);
            }
        }
    }

    private void showCommonItem(int position, DynamicViewHolder holder, DynamicItem item) {
        User user = item.user;
        holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
        holder.avatarView.setVipTime(user.vip_util);
        // Post rows use nick size 140 and a color resource, unlike the header's white 160 set in
        // showInfo.
        holder.infoView.setNickStyle(140, getResources().getColor(R.color.item_dynamic_name_txt));
        holder.infoView.setNick(user.nickname);
        holder.infoView.setGender(user.gender);
        holder.infoView.setLevel(user.rank_id);
        long updateTime = item.created_at;//秒
        // created_at is in seconds and the formatter expects milliseconds, e.g. 1500000000 becomes
        // 1500000000000.
        updateTime = updateTime * 1000;//毫秒
        String timeStr = DateUtils.formatRelativeTime(updateTime, "yyyy-MM-dd HH:mm:ss");
        holder.timeView.setText(timeStr);
        holder.likeCountView.setText(item.like_num);
        holder.commentCountView.setText(item.comment_num);
        // Like, delete and report share the post's cached listener, which tells the actions apart
        // by the clicked view's id.
        holder.likeIcon.setOnClickListener(addItemListener(item.id, item));
        holder.deleteIcon.setOnClickListener(addItemListener(item.id, item));
        holder.reportIcon.setOnClickListener(addItemListener(item.id, item));
        // Delete is shown only on posts written by the logged-in user; report is shown on everyone
        // else's.
        if (user.userid.equals(App.getApp().getUserInfo().userid)) {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            holder.reportIcon.setVisibility(View.GONE);
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.reportIcon.setVisibility(View.VISIBLE);
        }
    }

    private void showPicItem(int position, DynamicViewHolder holder, DynamicItem item) {
        holder.contentView.setText(item.content);
        ArrayList<String> thum_imgs = item.getImgs_thumb();
        int thumcount = 0;
        // A null or empty thumbnail list counts as zero pictures.
        if (thum_imgs != null && thum_imgs.size() != 0) {
            thumcount = thum_imgs.size();
        }
        ImageView[] thumImageViews = new ImageView[]{holder.picImage1, holder.picImage2, holder.picImage3, holder.picImage4, holder.picImage5, holder.picImage6, holder.picImage7, holder.picImage8, holder.picImage9};
        int i = 0;
        while (i < thumcount) {
            ImageLoader.loadSource(UserInfoActivity.this, thumImageViews[i], thum_imgs.get(i));
            thumImageViews[i].setVisibility(View.VISIBLE);
            // Each filled slot gets the square-grid height from itemPicSize and the post's
            // listener, which opens the large-picture viewer at that slot's index.
            thumImageViews[i].getLayoutParams().height = itemPicSize;
            thumImageViews[i].setOnClickListener(addItemListener(item.id, item));
            i++;
        }
        while (i < 9) {
            // Empty slots that finish a partly filled row of three become INVISIBLE to keep the
            // grid aligned; the others become GONE. For example, 4 pictures make slots 4 and 5
            // invisible and 6 to 8 gone, while 3 or 6 pictures leave none invisible. With 0
            // pictures, slots 0 to 2 are invisible.
            if ((thumcount < 3 && i < 3) || (thumcount < 6 && thumcount > 3 && i < 6) || (thumcount < 9 && thumcount > 6 && i < 9)) {
                thumImageViews[i].setVisibility(View.INVISIBLE);
            } else {
                thumImageViews[i].setVisibility(View.GONE);
            }
            // Holders are recycled, so listeners left from an earlier post must be removed from
            // unused slots.
            thumImageViews[i].setOnClickListener(null);
            i++;
        }
        holder.itemView.setOnClickListener(addItemListener(item.id, item));
    }

    private void showVideoItem(int position, DynamicViewHolder holder, DynamicItem item) {
        User user = item.user;
        // The cover is the author's live banner, loaded at a fixed 310 x 250 size, not an image
        // from the post itself.
        ImageLoader.loadResized(this, holder.videoImage, 310, 250, ApiEndpoints.resolveImageUrl(user.live_banner));
        holder.viewNumView.setText(item.view_num);
        // Items where isUpLoad is true get one type label and show their text; others get the
        // second label and hide the text.
        if (item.isUpLoad()) {
            holder.typeView.setText(getResources().getString(R.string.Dynamic_txt_1));
            holder.contentView.setText(item.content);
            holder.contentView.setVisibility(View.VISIBLE);
        } else {
            holder.typeView.setText(getResources().getString(R.string.Dynamic_txt_2));
            holder.contentView.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(addItemListener(item.id, item));
    }

    private void showLivingItem(int position, DynamicViewHolder holder, DynamicItem item) {
        holder.itemView.getLayoutParams().width = rv_dynamic.getWidth();
        // Keeps a 16:9 frame at full list width. The integer division runs first: a width of 1080
        // gives 1080 / 16 = 67, times 9 = 603 px.
        holder.itemView.getLayoutParams().height = (holder.itemView.getLayoutParams().width / 16) * 9;
        User user = item.user;
        ImageLoader.loadResized(this, holder.photoImage, 310, 250, ApiEndpoints.resolveImageUrl(user.live_banner));
        holder.viewerCountView.setText(item.view_num);
        holder.itemView.setOnClickListener(addItemListener(item.id, item));
    }

    /**
     * Created once per post id by addItemListener. It captures the post object and builds the
     * picture list for the large-image viewer when it is created.
     */
    private class DynamicClickListener implements View.OnClickListener {

        private DynamicItem dynamicItem;
        private ArrayList<PicItem> picItems;

        public DynamicClickListener(DynamicItem item) {
            this.dynamicItem = item;
            // Pairs each full-size image with the thumbnail at the same index. The list is fixed
            // when the listener is created, until clearItemListener drops it.
            ArrayList<String> imgs = dynamicItem.imgs;
            picItems = new ArrayList<>();
            if (imgs != null && imgs.size() != 0) {
                for (int j = 0; j < imgs.size(); j++) {
                    PicItem picItem = new PicItem();
                    picItem.large = imgs.get(j);
                    picItem.thum = dynamicItem.getImgs_thumb().get(j);
                    picItems.add(picItem);
                }
            }
        }

        @Override
        public void onClick(View v) {
            // For a live post, any tap opens the author's room by number, whatever view was
            // tapped.
            if (dynamicItem.isLiving()) {
                Intent intent = new Intent();
                intent.putExtra("roomnumber", dynamicItem.user.haoma);
                WatchLiveActivity.startFrom(UserInfoActivity.this, intent);
            } else {
                if (largePhotoIntent == null) {
                    largePhotoIntent = new Intent();
                }
                if (detailIntent == null) {
                    detailIntent = new Intent();
                }
                switch (v.getId()) {
                    case R.id.iv_like:
                        likeDyanmic(dynamicItem);
                        break;
                    case R.id.iv_delete:
                        deleteDynamic(dynamicItem);
                        break;
                    case R.id.iv_report:
                        reportDynamic(dynamicItem.id);
                        break;
                    case R.id.itemRL:
                        // Only a tap on the view with id itemRL opens the post detail; taps on
                        // other unlisted ids fall through and do nothing.
                        detailIntent.putExtra("dynamicid", dynamicItem.id);
                        DynamicDetailActivity.startFrom(UserInfoActivity.this, detailIntent);
                        break;
                    case R.id.iv_img1:
                        // Each picture slot passes its own zero-based index, so iv_img1 opens the
                        // viewer at 0 and iv_img9 at 8, always with the full picture list.
                        largePhotoIntent.putExtra("position", 0);
                        largePhotoIntent.putExtra("list", picItems);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img2:
                        largePhotoIntent.putExtra("position", 1);
                        largePhotoIntent.putExtra("list", picItems);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img3:
                        largePhotoIntent.putExtra("position", 2);
                        largePhotoIntent.putExtra("list", picItems);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img4:
                        largePhotoIntent.putExtra("position", 3);
                        largePhotoIntent.putExtra("list", picItems);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img5:
                        largePhotoIntent.putExtra("position", 4);
                        largePhotoIntent.putExtra("list", picItems);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img6:
                        largePhotoIntent.putExtra("position", 5);
                        largePhotoIntent.putExtra("list", picItems);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img7:
                        largePhotoIntent.putExtra("position", 6);
                        largePhotoIntent.putExtra("list", picItems);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img8:
                        largePhotoIntent.putExtra("position", 7);
                        largePhotoIntent.putExtra("list", picItems);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    case R.id.iv_img9:
                        largePhotoIntent.putExtra("position", 8);
                        largePhotoIntent.putExtra("list", picItems);
                        LargePicActivity.startFrom(UserInfoActivity.this, largePhotoIntent);
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * Returns the cached listener for the id if one exists, even when it holds an older
     * DynamicItem object; a new one is created only for ids not yet in the map.
     */
    private DynamicClickListener addItemListener(String id, DynamicItem item) {
        if (itemListener == null) {
            itemListener = new HashMap<>();
        }
        DynamicClickListener l = itemListener.get(id);
        if (l == null) {
            l = new DynamicClickListener(item);
            itemListener.put(id, l);
        }
        return l;
    }

    /**
     * Called when the post list is replaced and in onDestroy; the map itself is kept for reuse.
     */
    private void clearItemListener() {
        if (itemListener != null) {
            itemListener.clear();
        }
    }

    /**
     * There is no double-tap confirmation here; each tap sends a like request.
     */
    private void likeDyanmic(DynamicItem item) {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/post/star/" + item.id + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String responseInfo) {
                try {
                    Gson gson = new Gson();
                    ResponseResult result = gson.fromJson(responseInfo, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        // On success the count is raised locally, e.g. "7" becomes "8", and the
                        // list is redrawn through onDynamicsChange. A non-numeric like_num throws
                        // NumberFormatException, which the catch reports as a parse error.
                        int likenum = Integer.valueOf(item.like_num);
                        likenum++;
                        item.like_num = String.valueOf(likenum);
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
        long now = DateUtils.now();
        // Delete needs two taps on the same post within one second. A tap after a longer pause, or
        // on another post, only shows a hint toast and starts the window; the next tap inside it
        // sends the request. itemClickTime is shared with reportDynamic.
        if ((now - itemClickTime) >= 1000 || !("d" + item.id).equals(itemClickKey)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_8));
            itemClickTime = now;
            itemClickKey = "d" + item.id;
        } else {
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/post/delete/" + item.id + "?", null, new HttpCallback() {
                @Override
                public void onFailure(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String responseInfo) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult result = gson.fromJson(responseInfo, ResponseResult.class);
                        if (result.getApi_code().equals("200")) {
                            // Removing one post shifts page boundaries: 30 loaded posts become 29,
                            // and 29 / 15 would ask for page 1 again. Load-more is therefore
                            // switched off until the next query sets it again. If the last post is
                            // removed, onDynamicsChange adds the empty-state placeholder.
                            mDynamics.remove(item);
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
    }

    private void reportDynamic(String dynamicid) {
        long now = DateUtils.now();
        // Uses the same two-tap window and shared fields as deleteDynamic, with an "r" key. A
        // delete tap followed by a report tap on the same post still needs a second report tap.
        if ((now - itemClickTime) >= 1000 || !("r" + dynamicid).equals(itemClickKey)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_7));
            itemClickTime = now;
            itemClickKey = "r" + dynamicid;
        } else {
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/report/post/" + dynamicid + "?", null, new HttpCallback() {
                @Override
                public void onFailure(Throwable e) {
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String responseInfo) {
                    try {
                        Gson gson = new Gson();
                        ResponseResult result = gson.fromJson(responseInfo, ResponseResult.class);
                        // The server's message, or a default text, is shown whatever the api code
                        // is.
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Dynamic_tip_3)));
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotifyDynamic(NotifyDynamicEvent event) {
        // Copies the like and comment counts from the event into every post with a matching id,
        // skipping the empty-state placeholder, and then redraws the whole list.
        for (DynamicItem item : mDynamics) {
            if (item == null) {
                continue;
            }
            if (item.id.equals(event.dynamicId)) {
                item.like_num = event.like_num;
                item.comment_num = event.comment_num;
            }
        }
        mDynamicAdapter.notifyDataSetChanged();
    }
}
