/*
 * Shows a profile card for one user inside a room and routes its buttons either to the server or
 * to a host-supplied UserCardListener. The arguments give the target user, room number, anchor
 * flag and admin list, and onInitViews uses them to decide which actions the viewer gets.
 * afterOnCreate fetches the user's detail. A good reply stores the User in mUserInfo and posts an
 * empty UserCardInfoData event, which this same fragment receives on the main thread and answers
 * with showInfo. Follow and unfollow replies change mUserInfo.is_follow and redraw the same way,
 * so the EventBus registration made in onCreate must already be in place when any reply arrives.
 */
package com.bratetix.onetwo.module.room.userinfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.user.UserInfoActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.NumberFormatter;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.home.YingXiang;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.BiaoQianView;
import com.bratetix.onetwo.widget.view.InfoView;

import java.util.ArrayList;

import lib.okhttp.simple.HttpCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserCardFragment extends BaseFragment {

    private RelativeLayout parentRL;
    private LinearLayout parentLL;
    private ImageView iv_close;
    private LinearLayout tagsLL;
    private TextView tv_follow;
    private TextView tv_atta;
    private TextView tv_gift;
    private View contactv;
    private TextView tv_contact;
    private View sendgiftv;
    private TextView tv_private;
    private TextView tv_guanli;
    private TextView tv_jubao;
    private AvatarView avatarView;
    private ImageView iv_addtag;
    private BiaoQianView bqview;
    private InfoView infoView;
    private TextView tv_pointname;
    private TextView tv_haoma;
    private TextView tv_numbertype;
    private TextView tv_place;
    private TextView tv_cost;
    private TextView tv_fannum;
    private TextView tv_point;
    private TextView tv_favnum;

    /**
     * Target user whose card this is; it is compared with the viewer's own userid to hide
     * self-directed actions.
     */
    private String mUserId;
    /**
     * Compared with the viewer's usernumber to give the room-owner layout, and sent as the
     * roomnumber query parameter when non-empty.
     */
    private String mRoomNumber;
    /**
     * Stays null until the detail request succeeds; click handlers that need nickname or haoma do
     * nothing while it is null.
     */
    private User mUserInfo;
    /**
     * One shared event instance with no content; posting it only signals that mUserInfo changed,
     * and onUserInfoGet ignores the payload.
     */
    private UserCardInfoData userCardInfoData = new UserCardInfoData();
    /**
     * Read from the "isanchor" argument, and false when absent. It makes a follow go to the
     * listener instead of the server, and it lets showInfo reveal the tags row and add-tag button.
     */
    private boolean mIsAnchor;
    /**
     * Follow-button labels from resources; showInfo sets yiguanzhu when is_follow is "1" and
     * guanzhu otherwise.
     */
    private String yiguanzhu;
    private String guanzhu;
    /**
     * May be null when the argument is missing; onInitViews checks for null before calling
     * contains.
     */
    private ArrayList<String> mAdmins;

    /**
     * Derived on each successful detail load: "2".equals(black_level) sets isBan and
     * "1".equals(is_no_play) sets isJinBo. Both are passed to onManage, and onJinBo chooses by
     * isJinBo.
     */
    private boolean isBan;
    private boolean isJinBo;
    /**
     * Every call site checks for null, so until setListener is called, taps that rely on the host
     * are silently dropped.
     */
    private UserCardListener listener;

    public void setListener(UserCardListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_usercard);
    }

    /**
     * Missing keys leave mUserId, mRoomNumber and mAdmins null and mIsAnchor false.
     */
    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        mUserId = bundle.getString("userid");
        mRoomNumber = bundle.getString("roomnumber");
        mIsAnchor = bundle.getBoolean("isanchor");
        mAdmins = bundle.getStringArrayList("admins");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate puts the subscription in place before any base-class
        // setup runs, so a detail reply always has a receiver.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The labels are loaded before getUserInfo so that showInfo never sets a null follow text.
        yiguanzhu = getResources().getString(R.string.UserCard_txt_1);
        guanzhu = getResources().getString(R.string.UserCard_txt_2);
        getUserInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        tv_follow = (TextView) findViewById(R.id.tv_follow);
        tv_atta = (TextView) findViewById(R.id.tv_atta);
        tv_gift = (TextView) findViewById(R.id.tv_gift);
        tv_contact = (TextView) findViewById(R.id.tv_contact);
        sendgiftv = findViewById(R.id.sendgiftv);
        contactv = findViewById(R.id.contactv);
        tv_private = (TextView) findViewById(R.id.tv_private);
        tv_guanli = (TextView) findViewById(R.id.tv_guanli);
        tv_jubao = (TextView) findViewById(R.id.tv_jubao);
        avatarView = (AvatarView) findViewById(R.id.avatarView);
        iv_addtag = (ImageView) findViewById(R.id.iv_addtag);
        bqview = (BiaoQianView) findViewById(R.id.bqview);
        infoView = (InfoView) findViewById(R.id.infoView);
        tv_pointname = (TextView) findViewById(R.id.tv_pointname);
        tv_haoma = (TextView) findViewById(R.id.tv_haoma);
        tv_numbertype = (TextView) findViewById(R.id.tv_numbertype);
        tv_place = (TextView) findViewById(R.id.tv_place);
        tv_cost = (TextView) findViewById(R.id.tv_shell);
        tv_fannum = (TextView) findViewById(R.id.tv_fannum);
        tv_point = (TextView) findViewById(R.id.tv_point);
        tv_favnum = (TextView) findViewById(R.id.tv_favnum);
        tagsLL = (LinearLayout) findViewById(R.id.tagsLL);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_pointname.setText(App.getApp().getAppConfig().point_name);
        // Gift and add-tag controls start hidden; showInfo may later reveal iv_addtag and tagsLL,
        // but nothing here reveals the gift controls.
        tv_gift.setVisibility(View.GONE);
        sendgiftv.setVisibility(View.GONE);
        iv_addtag.setVisibility(View.GONE);
        tagsLL.setVisibility(View.GONE);

        // The branches are checked in order and the first match wins. Viewing yourself hides
        // manage, report and contact; viewing as room owner (usernumber equals mRoomNumber) shows
        // manage and contact; an anchor card shows only report; a room admin gets manage; anyone
        // else gets report. tv_private is left as the layout sets it.
        if (App.getApp().getUserInfo().userid.equals(mUserId)) {
            tv_guanli.setVisibility(View.GONE);
            tv_jubao.setVisibility(View.GONE);
            contactv.setVisibility(View.GONE);
            tv_contact.setVisibility(View.GONE);

        } else if (App.getApp().getUserInfo().usernumber.equals(mRoomNumber)) {
            tv_guanli.setVisibility(View.VISIBLE);
            tv_jubao.setVisibility(View.GONE);
            contactv.setVisibility(View.VISIBLE);
            tv_contact.setVisibility(View.VISIBLE);
        } else if (mIsAnchor) {
            tv_guanli.setVisibility(View.GONE);
            tv_jubao.setVisibility(View.VISIBLE);
            contactv.setVisibility(View.GONE);
            tv_contact.setVisibility(View.GONE);

        } else if (mAdmins != null && mAdmins.contains(App.getApp().getUserInfo().userid)) {
            // 当前用户是否是管理员
            tv_guanli.setVisibility(View.VISIBLE);
            tv_jubao.setVisibility(View.GONE);
            contactv.setVisibility(View.GONE);
            tv_contact.setVisibility(View.GONE);
        } else {
            tv_guanli.setVisibility(View.GONE);
            tv_jubao.setVisibility(View.VISIBLE);
            contactv.setVisibility(View.GONE);
            tv_contact.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        parentRL.setOnClickListener(this);
        // parentLL has a listener but no case in onClick, so a tap on the card body does nothing
        // and is not passed up to parentRL's close handler.
        parentLL.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        tv_follow.setOnClickListener(this);
        tv_atta.setOnClickListener(this);
        tv_gift.setOnClickListener(this);
        tv_contact.setOnClickListener(this);
        tv_private.setOnClickListener(this);
        tv_guanli.setOnClickListener(this);
        tv_jubao.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        iv_addtag.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.parentRL:
                //点击背景部分，关闭
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.iv_close:
                if (listener != null) {
                    listener.onClose();
                }
                break;
            // Before the detail loads, mUserInfo is null and the tap is ignored. When is_follow is
            // "1" the tap always unfollows through the server. Otherwise an anchor card marks the
            // user followed locally and hands the follow to the listener without a request, while
            // other cards call followUser.
            case R.id.tv_follow:
                if (App.getApp().getUserInfo().userid.equals(mUserId)) {
                    showToastShort(getResources().getString(R.string.User_txt_1));
                } else if (mUserInfo != null) {
                    if ("1".equals(mUserInfo.is_follow)) {
                        //如果关注了，则取消关注
                        unfollowUser();
                    } else if (mIsAnchor) {
                        // 主播页面关注不调用接口
                        if (listener != null) {
                            // The local flag and redraw happen only when a listener exists, so
                            // without one the anchor-card follow leaves the button unchanged.
                            mUserInfo.is_follow = "1";
                            showInfo();
                            listener.onFollow(mUserId);
                        }
                    } else {
                        //如果未关注，则关注
                        followUser();
                    }
                }
                break;
            case R.id.tv_gift:
                //调用赠送礼物界面
                if (listener != null && mUserInfo != null) {
                    listener.onSendGift(mUserId, mUserInfo.nickname);
                }
                break;
            case R.id.tv_contact:
                //调用联系方式界面
                if (listener != null && mUserInfo != null) {
                    listener.onContact(mUserId,mUserInfo.haoma);
                }
                break;
            // Self-chat is refused with a toast; the return here has the same effect as break.
            case R.id.tv_private:
                //调用私聊界面
                if (App.getApp().getUserInfo().userid.equals(mUserId)) {
                    showToastShort(getResources().getString(R.string.User_txt_2));
                    return;
                }
                if (listener != null && mUserInfo != null) {
                    listener.onPrivateChat(mUserId, mUserInfo.nickname);
                }
                break;
            // The ban and mute flags come from the last successful detail load; the listener is
            // never reached before the first load.
            case R.id.tv_guanli:
                //管理操作
                if (listener != null && mUserInfo != null) {
                    listener.onManage(mUserId, isBan, isJinBo);
                }
                break;
            case R.id.tv_jubao:
                //举报
                jubaoClick();
                break;
            case R.id.tv_atta:
                //@
                if (listener != null && mUserInfo != null) {
                    listener.onAttention(mUserId, mUserInfo.nickname);
                }
                break;
            case R.id.iv_addtag:
                // 添加标签
                if (listener != null) {
                    listener.onAddTag(mUserId);
                }
                break;
            // This opens the profile page even before mUserInfo has loaded, since it needs only
            // mUserId.
            case R.id.avatarView:
                // 进入用户主页面
                UserInfoActivity.startFrom(getActivity(), mUserId);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // After this, refresh posts from late responses reach no subscriber. The callbacks still
        // run, but skip their toasts once the card has left.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Called from afterOnCreate; calling it again re-fetches and redraws through the same event.
     */
    public void getUserInfo() {
        HttpClient.ActionParam p = new HttpClient.ActionParam();
        // Room number is sent only when non-empty, so a card opened outside a room requests plain
        // user detail.
        if (!TextUtils.isEmpty(mRoomNumber)) {
            p.put("roomnumber", mRoomNumber);
        }
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/users/detail/" + mUserId + "?", p, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // A reply that comes after the user left has no screen to show on.
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String json) {
                // Both callbacks return early once the fragment is detached, so neither the fields
                // nor the event change after the card has left.
                if (!isAdded()) {
                    return;
                }
                // A malformed body, or a null result or api_code, throws inside this block and
                // lands in the catch, which shows the parse-error toast.
                try {
                    User user = new Gson().fromJson(json, User.class);
                    if (user.getApi_code().equals("200")) {
                        mUserInfo = user;
                        // Both flags are recomputed on each success, so a reload that clears
                        // black_level or is_no_play also clears isBan and isJinBo.
                        isBan = "2".equals(mUserInfo.black_level);
                        isJinBo = "1".equals(mUserInfo.is_no_play);
                        // The event redraws the card instead of a direct showInfo call; with
                        // ThreadMode.MAIN, onUserInfoGet runs on the main thread even if this
                        // callback does not.
                        EventBus.getDefault().post(userCardInfoData);
                    } else {
                        showToastShort(user.getApi_msg(getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Any UserCardInfoData posted to the default bus reaches every registered card, and each one
     * redraws from its own mUserInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoGet(UserCardInfoData data) {
        showInfo();
    }

    private void showInfo() {

        // Nothing is drawn until the detail has loaded, so the anchor follow path only redraws
        // when mUserInfo exists.
        if (mUserInfo != null) {
            ArrayList<YingXiang> yxList = mUserInfo.yinxiang;
            // For example, an empty list gives hasYX false, so bqview is not filled and tagsLL
            // keeps the GONE state set in onInitViews.
            boolean hasYX = yxList != null && yxList.size() != 0;
            if (mIsAnchor) {
                if (hasYX) {
                    bqview.setYingXiang(yxList);
                    tagsLL.setVisibility(View.VISIBLE);
                }
                // On an anchor card, add-tag appears for every viewer except the user themselves,
                // whether or not tags already exist.
                if (!App.getApp().getUserInfo().userid.equals(mUserId)) {
                    iv_addtag.setVisibility(View.VISIBLE);
                }
            }
            tv_cost.setText(mUserInfo.total_send_gift);
            avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(mUserId, mUserInfo.update_avatar_time));
            avatarView.setVipTime(mUserInfo.vip_util);

            infoView.setNickStyle(140, getResources().getColor(R.color.room_usercard_username));
            infoView.setNick(mUserInfo.nickname);
            infoView.setGender(mUserInfo.gender);
            infoView.setLevel(mUserInfo.rank_id);

            tv_haoma.setText(mUserInfo.haoma);
            tv_fannum.setText(String.valueOf(mUserInfo.fans_num));
            tv_favnum.setText(String.valueOf(mUserInfo.follow_num));
            // An empty or null hometown shows the default location text instead of a blank field.
            tv_place.setText(TextUtils.isEmpty(mUserInfo.hometown_city) ? getResources().getString(R.string.Location_failure_default) : mUserInfo.hometown_city);
            tv_point.setText(NumberFormatter.formatNumber(mUserInfo.ticket));

            if ("1".equals(mUserInfo.is_follow)) {
                tv_follow.setText(yiguanzhu);
            } else {
                tv_follow.setText(guanzhu);
            }
        }
    }

    /**
     * This repeats the self check from onClick, so a direct call can't follow oneself either.
     */
    private void followUser() {
        if (mUserId.equals(App.getApp().getUserInfo().userid)) {
            showToastShort(getResources().getString(R.string.User_txt_1));
            return;
        }
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/follow/" + mUserId + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String json) {
                if (!isAdded()) {
                    return;
                }
                try {
                    ResponseResult result = new Gson().fromJson(json, ResponseResult.class);
                    // Only a "200" code changes state; is_follow turns to "1" and the posted event
                    // redraws the button label.
                    if (result.getApi_code().equals("200")) {
                        mUserInfo.is_follow = "1";
                        EventBus.getDefault().post(userCardInfoData);
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * It is reached only from the follow tap when is_follow is "1", so mUserInfo is non-null at
     * the call.
     */
    private void unfollowUser() {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/unfollow/" + mUserId + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String json) {
                // Here the isAdded checks guard only the toasts, so the state change, event and
                // onUnfollow still run after the card has left.
                try {
                    ResponseResult result = new Gson().fromJson(json, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        mUserInfo.is_follow = "0";
                        EventBus.getDefault().post(userCardInfoData);
                        // Only anchor cards tell the host about an unfollow, which matches the
                        // follow path, where anchor cards hand the follow to the listener.
                        if (mIsAnchor) {
                            if (listener != null) {
                                listener.onUnfollow(mUserId);
                            }
                        }
                    } else {
                        if (!isAdded()) {
                            return;
                        }
                        showToastShort(result.getApi_msg(getResources().getString(R.string.User_tip_1)));
                    }
                } catch (Exception e) {
                    if (!isAdded()) {
                        return;
                    }
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }


    /**
     * Public entry that toggles the mute state, choosing by the isJinBo value from the last detail
     * load.
     */
    public void onJinBo() {
        if (isJinBo) {
            jieJinBo();
        } else {
            jinBo();
        }
    }

    private void jieJinBo() {
    }

    private void jinBo() {
    }

    /**
     * 举报用户
     */
    private void jubaoClick() {
        // Each tap sends one report request with no confirmation step; the reply shows a success
        // toast or the server's message.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/report/person/" + mUserId + "?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                if (!isAdded()) {
                    return;
                }
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String t) {
                if (!isAdded()) {
                    return;
                }
                try {
                    ResponseResult result = new Gson().fromJson(t, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        showToastShort(getResources().getString(R.string.UserDetail_tip_5));
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.UserDetail_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Host-side actions for the card; apart from onUnfollow, which fires after a successful server
     * call, each is invoked straight from a tap.
     */
    public interface UserCardListener {
        //点击背景关闭页面
        void onClose();

        //点击关注
        void onFollow(String userid);

        //@
        void onAttention(String userid, String nickname);

        //管理
        void onManage(String userid, boolean isBan, boolean isJinBo);

        //取消关注
        void onUnfollow(String userid);

        //私聊
        void onPrivateChat(String userid, String nickname);

        //添加标签
        void onAddTag(String userid);

        //联系方式
        void onContact(String userid, String haoma);

        //送礼物
        void onSendGift(String userid, String nickname);
    }
}
