package com.bratetix.onetwo.module.room.anchor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.live.entity.AddAdmin;
import com.bratetix.live.entity.AlertInfo;
import com.bratetix.live.entity.ByeInfo;
import com.bratetix.live.entity.CostumFlyMsgExtra;
import com.bratetix.live.entity.DelAdmin;
import com.bratetix.live.entity.GameWinInfo;
import com.bratetix.live.entity.HBFInfo;
import com.bratetix.live.entity.HBQInfo;
import com.bratetix.live.entity.KickOutInfo;
import com.bratetix.live.entity.PKApplyInfo;
import com.bratetix.live.entity.PKEndInfo;
import com.bratetix.live.entity.PKStartInfo;
import com.bratetix.live.entity.PKValueInfo;
import com.bratetix.live.entity.PublicMsg;
import com.bratetix.live.entity.SANInfo;
import com.bratetix.live.entity.SFMInfo;
import com.bratetix.live.entity.SGGInfo;
import com.bratetix.live.entity.SKKInfo;
import com.bratetix.live.entity.SYSInfo;
import com.bratetix.live.entity.ShangMaiInfo;
import com.bratetix.live.entity.UAAInfo;
import com.bratetix.live.entity.WanApplyInfo;
import com.bratetix.live.entity.WelcomInfo;
import com.bratetix.live.entity.XiaMaiInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.alipay.AliPayActivity;
import com.bratetix.onetwo.application.FragmentSwitcher;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.db.message.Conversation;
import com.bratetix.onetwo.module.message.event.NewXmppMessageEvent;
import com.bratetix.onetwo.module.room.RedPackResultData;
import com.bratetix.onetwo.module.room.UnreadCount;
import com.bratetix.onetwo.module.room.base.AnchorActivity;
import com.bratetix.onetwo.module.room.contribution.ContributionFragment;
import com.bratetix.onetwo.module.room.extra.CutoffDialog;
import com.bratetix.onetwo.module.room.extra.DaShangData;
import com.bratetix.onetwo.module.room.extra.DeviceErrorDialog;
import com.bratetix.onetwo.module.room.extra.DialogData;
import com.bratetix.onetwo.module.room.extra.DianZanData;
import com.bratetix.onetwo.module.room.extra.ForceCloseDialog;
import com.bratetix.onetwo.module.room.extra.GameListDialog;
import com.bratetix.onetwo.module.room.extra.GameSelectListener;
import com.bratetix.onetwo.module.room.extra.GiftDialog;
import com.bratetix.onetwo.module.room.extra.KickOutData;
import com.bratetix.onetwo.module.room.extra.KickOutDialog;
import com.bratetix.onetwo.module.room.extra.PKEndData;
import com.bratetix.onetwo.module.room.extra.PKFromZhuBoData;
import com.bratetix.onetwo.module.room.extra.PKStartData;
import com.bratetix.onetwo.module.room.extra.PKValueData;
import com.bratetix.onetwo.module.room.extra.PKValueView;
import com.bratetix.onetwo.module.room.extra.PkApplyDialog;
import com.bratetix.onetwo.module.room.extra.PkInviteDialog;
import com.bratetix.onetwo.module.room.extra.ReceiveWanData;
import com.bratetix.onetwo.module.room.extra.RtmpErrorDialog;
import com.bratetix.onetwo.module.room.extra.ShangMaiData;
import com.bratetix.onetwo.module.room.extra.SocketErrorDialog;
import com.bratetix.onetwo.module.room.extra.Touch;
import com.bratetix.onetwo.module.room.extra.WanApplyDialog;
import com.bratetix.onetwo.module.room.extra.XiaMaiData;
import com.bratetix.onetwo.module.room.guanli.GuanLiFragment;
import com.bratetix.onetwo.module.room.guanli.admin.AdminListFragment;
import com.bratetix.onetwo.module.room.guanli.black.BlackListFragment;
import com.bratetix.onetwo.module.room.guibin.GuiBinListFragment;
import com.bratetix.onetwo.module.room.privatemsg.ChatFragment;
import com.bratetix.onetwo.module.room.privatemsg.PrivateMsgFragment;
import com.bratetix.onetwo.module.room.pwdshare.RoomPwdShareActivity;
import com.bratetix.onetwo.module.room.shouhu.ShouHuListFragment;
import com.bratetix.onetwo.module.room.userinfo.AddZhuBoTagActivity;
import com.bratetix.onetwo.module.room.userinfo.UserCardFragment;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.game.GameItem;
import com.bratetix.onetwo.pojo.pay.AliPayResponse;
import com.bratetix.onetwo.pojo.pay.WxPayResponse;
import com.bratetix.onetwo.pojo.room.Admin;
import com.bratetix.onetwo.pojo.room.AdminListResponse;
import com.bratetix.onetwo.pojo.room.RoomInfo;
import com.bratetix.onetwo.pojo.wan.WanItem;
import com.bratetix.onetwo.widget.activity.ShareActivity;
import com.bratetix.onetwo.widget.activity.WebActivity;
import com.bratetix.onetwo.widget.fragment.FaHongBaoFragment;
import com.bratetix.onetwo.widget.pay.PayTypeDialog;
import com.bratetix.onetwo.widget.view.FloatAdvFL;
import com.bratetix.onetwo.widget.view.PeriscopeLayout;
import com.bratetix.onetwo.widget.view.RedPackFramLayout;
import com.bratetix.onetwo.widget.view.RoomBottomIconView;
import com.bratetix.onetwo.widget.view.RoomEditView;
import com.bratetix.onetwo.widget.view.RoomWebRL;
import com.bratetix.onetwo.widget.view.ServiceRedPackFramLayout;
import com.bratetix.onetwo.widget.view.roomflymsg.FlyMsgItem;
import com.bratetix.onetwo.widget.view.roomflymsg.RoomFlyMsgFL;
import com.bratetix.onetwo.widget.view.roomgift.RoomGiftRL;
import com.bratetix.onetwo.widget.view.roomlux.LuxGiftView;
import com.bratetix.onetwo.widget.view.roommsg.RoomMsgRL;
import com.bratetix.onetwo.widget.view.roomuser.AnchorInfoRL;
import com.bratetix.onetwo.widget.view.roomuser.RoomUserListRL;
import com.bratetix.onetwo.widget.view.showinggift.ShowingGiftRL;
import com.ksyun.media.diversity.agorastreamer.agora.kit.KSYAgoraStreamer;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYTextureView;
import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;
import com.ksyun.media.streamer.kit.KSYStreamer;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.notification.Effects;
import lib.notification.NotificationConfig;
import lib.notification.NotificationView;
import lib.okhttp.simple.RequestParam;
import lib.okhttp.simple.HttpCallback;
import lib.util.BitmapUtil;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the touch listener of touchView only, and as both info and error listener of the
 * streamer; initPush registers it for both and releasePush clears them again.
 */
public class FullScreenPushActivity extends AnchorActivity implements View.OnTouchListener, KSYStreamer.OnErrorListener, KSYStreamer.OnInfoListener {


    /**
     * The one message the ActivityHandler handles; changePKStatus sends it 3000 ms after a PK
     * result is shown, to clear the PK view and leave RTC.
     */
    private static final int MSG_PK_RESET = 0;
    /**
     * payTag value that makes the charge requests add a "gift_<id>" paytype and the room owner as
     * agentid; it is the only value ever given to payTag.
     */
    private static final int PAY_GIFT = 0;
    private static final String RTMP_TAG = "RTMP_TAG";


    /**
     * Size and vertical offset of the shrunk main preview during co-hosting; zero means "not
     * computed yet", and startRTC fills them once and keeps them for later sessions.
     */
    private int lianmaiWindowWidth;
    private int lianmaiWindowHeight;
    private int lianmaiWindowY;

    /**
     * Size and offset of the small picture-in-picture player for a co-host stream, filled once by
     * mesureLianmai1Position.
     */
    private int lianmaiWindowWidth1;
    private int lianmaiWindowHeight1;
    private int lianmaiWindowY1;

    /**
     * Left offset of the small player window, so that it sits near the right edge of the screen.
     */
    private int lianmaiWindowX1;

    /**
     * Beauty slider values kept between filter rebuilds; grind and white are divided by 100 into a
     * 0..1 ratio, and red goes through (red / 50) - 1, so 0 gives -1, 50 gives 0 and 100 gives 1.
     */
    private float nowGrind;
    private float nowWhite;
    private float nowRed;

    /**
     * Set by lockXY once a gesture has moved 10 px or more on some axis, so the chosen direction
     * stays fixed for the rest of that gesture; clearTouch resets it on finger up.
     */
    private boolean lockXY = false;

    /**
     * Swipe direction of the current gesture; all four are false until lockXY locks, then exactly
     * one is true until the next lock.
     */
    private boolean moveDown = false;
    private boolean moveUp = false;
    private boolean moveLeft = false;
    private boolean moveRight = false;

    /**
     * hasTransViewRight means the room widgets are parked one touchView width to the right;
     * hasTransGameRight means the touch-mode game panel is parked there instead.
     */
    private boolean hasTransViewRight = false;
    private boolean hasTransGameRight = false;

    /**
     * True when the bottom panel is collapsed, that is, the gift or bottom game view is moved down
     * by its own height and the icon bar and messages sit at offset 0.
     */
    private boolean hasTransViewDown = false;

    /**
     * Whether the front camera image is mirrored in the pushed stream; applied in initPush and
     * toggled from the function dialog.
     */
    private boolean mMirrorPush = false;
    /**
     * Starts from the base class flag read in onGetIntent; only onPayModeClick changes it, and
     * only once the show has started.
     */
    private boolean mPayMode = false;

    /**
     * Duration in ms used for every snap animation after a swipe or icon click.
     */
    private long viewAniTime = 150;
    /**
     * Swipe distance that always commits a move; onInitViews replaces these defaults with width /
     * 8 and height / 14, so a 1080 x 1920 screen gives 135 and 137 px.
     */
    private float OFF_MOVE_X = 150;
    private float OFF_MOVE_Y = 150;

    private RelativeLayout parentRL;
    private ImageView iv_bg_surface;
    private GLSurfaceView mGLView;
    private FrameLayout glviewFL;
    private Bitmap mBGBM;

    private RedPackFramLayout redpackFL;
    private ServiceRedPackFramLayout serviceredpackFL;

    private RoomGiftRL roomgiftRL;
    private RelativeLayout roomviewRL;
    private RoomWebRL roomwebRL;
    private PeriscopeLayout heartPL;
    private RoomBottomIconView roombottomiconView;
    private View touchView;

    private RoomEditView roomEditView;

    private LuxGiftView luxGiftView;

    private ShowingGiftRL showingGiftRL;

    private RoomFlyMsgFL roomFlyMsgFL;


    private AnchorInfoRL anchorInfoRL;
    private ImageView iv_exit;

    private LinearLayout totalpointLL;
    private TextView tv_pointname;
    private TextView tv_totalpoint;

    private LinearLayout numberLL;
    private TextView tv_roomnumber;

    private LinearLayout pwdLL;
    private TextView tv_pwd;

    private RoomMsgRL roomMsgRL;

    private ImageView iv_shouhu;
    private RoomUserListRL roomUserListRL;
    private TextView tv_ready;
    private TextView tv_lianmai_close;
    private KSYTextureView vv_lianmai;

    private FrameLayout extraFL;
    private FloatAdvFL floadAdvFL;

    private FragmentSwitcher mFragmentManager;
    private ExecutorService mExecutorService;

    /**
     * Width of the pushed and previewed frame; the height is derived from the screen ratio in
     * initPush and stopRTC.
     */
    private int defaultTargetResolution = 640;
    private int defaultPreviewResolution = 640;
    private KSYAgoraStreamer mPublisher;
    private ImgFilterBase mImgFilter;
    private BeautyOptionDialog mBeautyOpDialog;

    /**
     * Starts true because initPush installs the beauty filter straight away; toggleBeauty flips
     * it.
     */
    private boolean mIsBeautyOn = true;
    private boolean lighton = false;
    private boolean isStartPush = false;

    private boolean isStopPush = false;

    /**
     * True between startRTC and stopRTC; it guards stopRTC, the volume keys and the co-host
     * teardown in onDestroy and onKickOut.
     */
    private boolean isLianMai = false;
    /**
     * Width-to-height ratio of the co-host preview window; a 1080 px wide screen gives (int)(1080
     * / 1.3333333730697632) = 809 px of height.
     */
    private double lianmaiWindowRate = 1.3333333730697632;
    private boolean isLianMaiVideo = false;
    /**
     * Lets initRoomViews run only on the first onResume, after the room info from the intent is in
     * place.
     */
    private boolean firstResume = true;

    /**
     * Shared event object; onShowDialog, subscribed for DialogData on the main thread, picks the
     * error or notice dialog from its tag.
     */
    private DialogData dialogData = new DialogData();

    /**
     * Amount and gift id of a paid gift, stored by onSendRmbGift before the pay dialog opens and
     * read by the charge requests.
     */
    private String payRMB;
    private String payGiftId;
    private int payTag = PAY_GIFT;

    /**
     * Holds the activity only weakly; onDestroy removes all its pending messages so a late PK
     * reset cannot touch a destroyed screen.
     */
    private ActivityHandler mHandler = new ActivityHandler(this);


    /**
     * Pushes the room info and room number into the widgets once, then starts an unread count; it
     * depends on onGetIntent having set mRoomInfo and mRoomNumber. Follow is turned off because
     * the anchor is looking at their own room.
     */
    private void initRoomViews() {
        roomgiftRL.initData();
        roomwebRL.setRoomView(roomviewRL);
        anchorInfoRL.setFollowEnabled(false);
        roomwebRL.setRoomInfo(mRoomInfo);
        anchorInfoRL.setUserInfo(mRoomInfo);

        tv_pointname.setText(App.getApp().getAppConfig().point_name);
        tv_totalpoint.setText(mRoomInfo.totalpoint);

        tv_roomnumber.setText(mRoomNumber);

        roomUserListRL.setRoomNumber(mRoomNumber);
        roomUserListRL.reload();


        roomMsgRL.setRoomUserId(mRoomInfo.userid);
        // 设置飞屏背景的距离底部的距离。和发言列表同高
        roomFlyMsgFL.setBottomHeight(roomMsgRL.getMsgTop());
        //未读消息数量
        countUnread();

    }

    /**
     * Reuses the caller's intent when one is given, so extras such as "roominfo" and "roomnumber"
     * reach onGetIntent; setClass only changes the target.
     */
    public static void startFrom(final Context context, Intent intent) {

        if (intent == null) {
            intent = new Intent(context, FullScreenPushActivity.class);
        } else {
            intent.setClass(context, FullScreenPushActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fullscreenpush);

    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // The room info must be in the intent; later code reads mRoomInfo without null checks,
        // except the touch handler.
        mRoomInfo = (RoomInfo) intent.getSerializableExtra("roominfo");
        mRoomNumber = intent.getStringExtra("roomnumber");
        mPayMode = mIsPayMode;
    }

    /**
     * A showid of "0" means the show could not start: the server message, or a default text when
     * it is empty, is shown and the screen closes. Otherwise a non-empty room password is posted
     * as PwdShowData so onGetRoomPwd displays it.
     */
    @Override
    protected void onStartShowResult(StartShowResult result) {
        if ("0".equals(result.showid)) {
            String msg = result.msg;
            if (TextUtils.isEmpty(msg)) {
                msg = getResources().getString(R.string.ROOM_tip_24);
            }
            showToastShort(msg);
            finish();
        } else {
            if (!TextUtils.isEmpty(result.roompwd)) {
                PwdShowData pwdShowData = new PwdShowData();
                pwdShowData.pwd = result.roompwd;
                EventBus.getDefault().post(pwdShowData);
            }
        }
    }

    /**
     * Registers with EventBus before super.onCreate, so events posted during the base setup
     * already reach this screen's subscribers.
     */
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        // These registrations use view fields that only onFindView assigns, so they must stay
        // after super.onCreate.
        showingGiftRL.register();
        roomFlyMsgFL.registerBus();

        anchorInfoRL.register();
        serviceredpackFL.register();
        redpackFL.register();
        roomUserListRL.register();
        roomMsgRL.register();
    }

    /**
     * Copies the user's fan count and points into base class fields, sets up the streamer, and
     * builds the fragment switcher that every show* method relies on.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        anchaor_fans_count = App.getApp().getUserInfo().fans_num;
        anchor_point = App.getApp().getUserInfo().totalpoint;

        initPush();
        mFragmentManager = new FragmentSwitcher(this, R.id.extraFL);
        // Loads asynchronously; until the reply arrives mAdminList is an empty list, so fragments
        // opened early get no admins.
        getAdminList();// 获取房间管理员列表
        floadAdvFL.setAdvList(mRoomInfo.img_list);
    }

    /**
     * Binds the layout views only; tv_ready and tv_lianmai_close are inflated later and vv_lianmai
     * is created in code.
     */
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        iv_bg_surface = (ImageView) findViewById(R.id.iv_bg_surface);
        mGLView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
        glviewFL = (FrameLayout) findViewById(R.id.glviewFL);
        roomgiftRL = (RoomGiftRL) findViewById(R.id.roomgiftRL);
        roomviewRL = (RelativeLayout) findViewById(R.id.roomviewRL);
        roomwebRL = (RoomWebRL) findViewById(R.id.roomwebRL);
        heartPL = (PeriscopeLayout) findViewById(R.id.heartPL);
        roombottomiconView = (RoomBottomIconView) findViewById(R.id.roombottomiconView);
        touchView = findViewById(R.id.touchView);

        roomEditView = (RoomEditView) findViewById(R.id.roomEditView);

        luxGiftView = (LuxGiftView) findViewById(R.id.luxGiftView);

        showingGiftRL = (ShowingGiftRL) findViewById(R.id.showingGiftRL);

        roomFlyMsgFL = (RoomFlyMsgFL) findViewById(R.id.roomFlyMsgFL);

        anchorInfoRL = (AnchorInfoRL) findViewById(R.id.anchorInfoRL);

        roomUserListRL = (RoomUserListRL) findViewById(R.id.roomUserListRL);
        iv_exit = (ImageView) findViewById(R.id.iv_exit);
        totalpointLL = (LinearLayout) findViewById(R.id.totalpointLL);
        tv_pointname = (TextView) findViewById(R.id.tv_pointname);
        tv_totalpoint = (TextView) findViewById(R.id.tv_totalpoint); // 数值

        numberLL = (LinearLayout) findViewById(R.id.numberLL);
        tv_roomnumber = (TextView) findViewById(R.id.tv_roomnumber);

        pwdLL = (LinearLayout) findViewById(R.id.pwdLL);
        tv_pwd = (TextView) findViewById(R.id.tv_pwd);

        redpackFL = (RedPackFramLayout) findViewById(R.id.redpackFL);
        serviceredpackFL = (ServiceRedPackFramLayout) findViewById(R.id.serviceredpackFL);
        roomMsgRL = (RoomMsgRL) findViewById(R.id.roomMsgRL);

        extraFL = (FrameLayout) findViewById(R.id.extraFL);
        iv_shouhu = (ImageView) findViewById(R.id.iv_shouhu);

        pkvv = (PKValueView) findViewById(R.id.pkvv);
        floadAdvFL = (FloatAdvFL) findViewById(R.id.floadAdvFL);

    }

    /**
     * Adds the ready text on top of everything; tapping it is what connects the room and starts
     * the push. The swipe thresholds and the gift height come from the screen size, e.g. 1920 px
     * high gives a gift area of (int)(1920 / 2.5) = 768 px.
     */
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        tv_ready = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_ready_push_txt, parentRL, false);
        parentRL.addView(tv_ready);
        tv_ready.setOnClickListener(this);

        roomFlyMsgFL.setHorizontalMargins(-DisplayUtils.getDisplayMetrics(this).widthPixels, -DisplayUtils.getDisplayMetrics(this).widthPixels);

        OFF_MOVE_X = DisplayUtils.getDisplayMetrics(this).widthPixels / 8;
        OFF_MOVE_Y = DisplayUtils.getDisplayMetrics(this).heightPixels / 14;

        showingGiftRL.setGiftHeight((int) (DisplayUtils.getDisplayMetrics(this).heightPixels / 2.5));
    }

    /**
     * Every widget gets its own listener object; touchView takes the raw touches that drive the
     * swipe logic.
     */
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_exit.setOnClickListener(this);
        pwdLL.setOnClickListener(this);
        totalpointLL.setOnClickListener(this);
        iv_shouhu.setOnClickListener(this);
        touchView.setOnTouchListener(this);

        roomMsgRL.setListener(new RoomMsgRLListener());
        redpackFL.setListener(new MyOpenListener());
        serviceredpackFL.setListener(new MyPackOpenListener());
        anchorInfoRL.setListener(new MyAnchorActionListener());
        roomgiftRL.setListener(new MyOnGiftSendListener());
        roomwebRL.setListener(new MyRoomWebListener());
        roombottomiconView.setListener(new MyRoomIconListener());
        roomEditView.setListener(new MyRoomEditListener());
        roomUserListRL.setListener(new MyUserActionListener());
    }


    /**
     * The base class sees the click first. Tapping the ready text removes it before connecting, so
     * it can only start the room once.
     */
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_exit:
                finish();
                break;

            case R.id.totalpointLL:
                showContriFragment();
                break;
            case R.id.iv_shouhu:
                showShouHuList();
                break;
            case R.id.pwdLL:
                showPwdDialog();
                break;
            case R.id.tv_lianmai_close:
                finishLianMai();
                break;
            case R.id.tv_ready:
                parentRL.removeView(tv_ready);
                connectRoom();
                startPush();
                break;
        }
    }

    /**
     * Teardown order matters: pending handler messages go first, background fly-message tasks are
     * stopped, any co-host link is ended and RTC stopped before the streamer is released, and
     * EventBus is left before the show ends so no late event reaches half-released views. The
     * background bitmap is recycled last, guarded because stopRTC may already have done it.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        if (isLianMai) {
            finishLianMai();
        }
        stopRTC();
        releasePush();
        stopLianmai1Video();
        EventBus.getDefault().unregister(this);

        endShow();
        roomgiftRL.release();
        roomwebRL.release();
        luxGiftView.release();
        showingGiftRL.unregister();
        showingGiftRL.release();

        roomFlyMsgFL.unregisterBus();
        roomFlyMsgFL.release();
        anchorInfoRL.unregister();
        serviceredpackFL.unregister();
        redpackFL.unregister();
        roomUserListRL.unregister();
        roomUserListRL.release();
        roomMsgRL.unregister();
        roomMsgRL.release();
        pkvv.clear();

        if (mBGBM != null) {
            if (!mBGBM.isRecycled()) {
                mBGBM.recycle();
            }
            mBGBM = null;
        }
        super.onDestroy();
    }

    /**
     * The manage fragment is created lazily and reused until its onBack removes it and nulls the
     * field.
     */
    private void showWanManage() {
        if (mWanManageFragment == null) {
            mWanManageFragment = new WanManageFragment();
            mWanManageFragment.setListener(new WanManageListener());
        }
        mFragmentManager.show(mWanManageFragment);
    }

    private WanManageFragment mWanManageFragment; // 直播过程中，管理玩的fragment
    private WanEditFragment mWanEditFragment; // 直播过程中编辑玩的fragment

    /**
     * Opens the editor; with an item it fills edit mode arguments from it. Closing the editor
     * removes and nulls it, then reopens the manager.
     */
    private void showWanEdit(WanItem item) {
        if (mWanEditFragment == null) {
            mWanEditFragment = new WanEditFragment();
            mWanEditFragment.setListener(new WanEditFragment.CloseListener() {
                @Override
                public void onClose() {
                    mFragmentManager.remove(mWanEditFragment);
                    mWanEditFragment = null;
                    showWanManage();
                }
            });
        }

        if (item != null) {
            Bundle b = new Bundle();
            b.putInt("mode", WanEditFragment.MODE_EDIT);
            b.putString("name", item.title);
            b.putString("desc", item.introduce);
            b.putString("money", item.money);
            b.putString("gameid", item.id);
            mWanEditFragment.setArguments(b);
        }
        mFragmentManager.show(mWanEditFragment);
    }


    private UserCardFragment mUserCardFragment;

    /**
     * Closes the keyboard first. userid must be non-null because equals is called on it;
     * "isanchor" is true when the card is for the room owner, and the current admin list goes
     * along.
     */
    private void showUserInfo(String userid) {
        checkKeyBoard();
        if (mUserCardFragment == null) {
            mUserCardFragment = new UserCardFragment();
            mUserCardFragment.setListener(new MyUserCardListener());
        }
        Bundle b = new Bundle();
        b.putString("userid", userid);

        b.putBoolean("isanchor", userid.equals(mRoomInfo.userid));
        b.putString("roomnumber", mRoomNumber);
        b.putStringArrayList("admins", mAdminList);
        mUserCardFragment.setArguments(b);
        mFragmentManager.show(mUserCardFragment);
    }

    private GuanLiFragment mGuanLiFragment;

    /**
     * userid may be null here: the function dialog's admin button opens it with null and both
     * flags true.
     */
    private void showGuanLiFragment(String userid, boolean isban, boolean isJinbo) {
        if (mGuanLiFragment == null) {
            mGuanLiFragment = new GuanLiFragment();
            mGuanLiFragment.setListener(new MyOnGuanLiListener());
        }
        Bundle b = new Bundle();
        b.putString("userid", userid);
        b.putBoolean("isban", isban);
        b.putBoolean("isjinbo", isJinbo);
        b.putStringArrayList("admins", mAdminList);
        mGuanLiFragment.setArguments(b);
        mFragmentManager.show(mGuanLiFragment);
    }

    private AdminListFragment mAdminListFragment;

    private void showAdminList() {
        if (mAdminListFragment == null) {
            mAdminListFragment = new AdminListFragment();
            mAdminListFragment.setListener(new MyOnAdminListListener());
        }
        Bundle b = new Bundle();
        b.putString("roomnumber", mRoomNumber);
        mAdminListFragment.setArguments(b);
        mFragmentManager.show(mAdminListFragment);
    }

    private BlackListFragment mBlackListFragment;

    private void showBlockList() {
        if (mBlackListFragment == null) {
            mBlackListFragment = new BlackListFragment();
            mBlackListFragment.setListener(new MyBanKickListener());
        }
        Bundle b = new Bundle();
        b.putString("roomnumber", mRoomNumber);
        mBlackListFragment.setArguments(b);
        mFragmentManager.show(mBlackListFragment);
    }


    private GuiBinListFragment mGuiBinListFragment;
    private String mViewerCount;
    private String mGuiBinCount;

    /**
     * Passes the last viewer and guest counts seen; both stay null until the first count event
     * arrives.
     */
    private void showGuiBinList() {
        checkKeyBoard();
        if (mGuiBinListFragment == null) {
            mGuiBinListFragment = new GuiBinListFragment();
            mGuiBinListFragment.setListener(new MyGuiBinListener());
        }
        Bundle b = new Bundle();
        b.putString("pop_num", mViewerCount);
        b.putString("guibin_num", mGuiBinCount);
        b.putString("roomnumber", mRoomNumber);
        mGuiBinListFragment.setArguments(b);
        mFragmentManager.show(mGuiBinListFragment);
    }


    private AnchorFunctionDialog mAnchorFunctionDialog; // 直播时的功能菜单弹框

    // 直播时的功能列表
    private void showMoreDialog() {
        if (mAnchorFunctionDialog == null) {
            mAnchorFunctionDialog = new AnchorFunctionDialog(this);
            mAnchorFunctionDialog.setListener(new MyFunctionListener());
        }
        mAnchorFunctionDialog.setBeautyOn(isBeautyOn());
        mAnchorFunctionDialog.setLightState(isLightOn(), isFaceCamera());
        mAnchorFunctionDialog.setGiftMusicOn(luxGiftView.isSoundEnabled());
        mAnchorFunctionDialog.setAnimateOn(luxGiftView.isGiftEnabled());
        mAnchorFunctionDialog.setMirrorOn(mMirrorPush);
        mAnchorFunctionDialog.setPayModeOn(mPayMode);
        mAnchorFunctionDialog.show();
    }

    /**
     * Needs mPublisher, which exists only after initPush.
     */
    protected boolean isFaceCamera() {
        return mPublisher.isFrontCamera();
    }

    /**
     * lighton only records the last request; the torch itself is switched by the streamer.
     */
    protected void toggleLight() {
        lighton = !lighton;
        if (lighton) {
            turnLightOn();
        } else {
            turnLightOff();
        }
    }

    protected void toggleCamera() {
        mPublisher.switchCamera();
    }

    protected void turnLightOn() {
        mPublisher.toggleTorch(true);
    }

    protected void turnLightOff() {
        mPublisher.toggleTorch(false);
    }

    /**
     * Turning beauty on rebuilds the same filter that initPush installs and reapplies the stored
     * slider values, so settings survive an off and on cycle; e.g. nowRed 75 gives a ruddy ratio
     * of 0.5. Turning it off removes all image filters.
     */
    protected void toggleBeauty() {
        mIsBeautyOn = !mIsBeautyOn;

        if (mIsBeautyOn) {
            mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
            mImgFilter = mPublisher.getImgTexFilterMgt().getFilter().get(0);
            if (mImgFilter.isGrindRatioSupported()) {
                mImgFilter.setGrindRatio(nowGrind / 100);
            }
            if (mImgFilter.isWhitenRatioSupported()) {
                mImgFilter.setWhitenRatio(nowWhite / 100);
            }
            if (mImgFilter.isRuddyRatioSupported()) {
                mImgFilter.setRuddyRatio((nowRed / 50) - 1.0f);
            }
        } else {
            mPublisher.getImgTexFilterMgt().setFilter((ImgFilterBase) null);
        }
    }

    protected boolean isBeautyOn() {
        return mIsBeautyOn;
    }


    protected boolean isLightOn() {
        return lighton;
    }

    /**
     * The stored values are handed over only when the dialog is first built; later slider moves
     * come back through MyBeautyOptionListener.
     */
    private void showBeautyOpDialog() {
        if (mBeautyOpDialog == null) {
            mBeautyOpDialog = new BeautyOptionDialog(this);
            mBeautyOpDialog.setValues(nowGrind, nowWhite, nowRed);
            mBeautyOpDialog.setListener(new MyBeautyOptionListener());
        }
        mBeautyOpDialog.show();
    }

    private GameListDialog mGameListDialog;

    /**
     * The chosen game's page URL carries the user's token, ids and the room number. A game with
     * full "1" becomes the full-screen game with its touch height, otherwise it becomes the bottom
     * web panel; setRoomInfo then lets the web widget switch mode.
     */
    private void showGameListDialog() {
        if (mGameListDialog == null) {
            mGameListDialog = new GameListDialog(this);
            mGameListDialog.setListener(new GameSelectListener() {
                @Override
                public void onGameSelected(GameItem gameItem) {
                    String url = ApiEndpoints.API_BASE_URL + "v2/goto_game_page?gameid=" + gameItem.gameid + "&token=" + App.getApp().getUserInfo().token + "&userid=" + App.getApp().getUserInfo().userid + "&usernumber=" + App.getApp().getUserInfo().usernumber + "&roomnumber=" + mRoomNumber + "&platform=android";
                    if ("1".equals(gameItem.full)) {//全屏游戏
                        mRoomInfo.game_url = url;
                        mRoomInfo.bottom_url = "";
                        mRoomInfo.bottom_url_height = gameItem.height;
                        mRoomInfo.touch_height = gameItem.touch_height;
                    } else {//非全屏游戏
                        mRoomInfo.game_url = "";
                        mRoomInfo.bottom_url = url;
                        mRoomInfo.bottom_url_height = gameItem.height;
                    }
                    roomwebRL.setRoomInfo(mRoomInfo);
                }
            });
        }
        mGameListDialog.show();
    }

    private PkInviteDialog mPKToDialog;

    /**
     * Both actions need a duration; a random PK is sent with an empty target room number, an
     * invite needs the other room's number. The dialog closes only after the request is sent.
     */
    private void showPKToDialog() {
        if (mPKToDialog == null) {
            mPKToDialog = new PkInviteDialog(this);
            mPKToDialog.setListener(new PkInviteDialog.PkInviteListener() {
                @Override
                public void onRandom(String time) {
                    if (TextUtils.isEmpty(time)) {
                        showToastShort(getResources().getString(R.string.PK_tip_1));
                        return;
                    }
                    applyZhuboPK(mRoomNumber, "", time);
                    mPKToDialog.cancel();
                }

                @Override
                public void onInvite(String number, String time) {
                    if (TextUtils.isEmpty(number)) {
                        showToastShort(getResources().getString(R.string.PK_txt_1));
                        return;
                    }
                    if (TextUtils.isEmpty(time)) {
                        showToastShort(getResources().getString(R.string.PK_tip_1));
                        return;
                    }
                    applyZhuboPK(mRoomNumber, number, time);
                    mPKToDialog.cancel();
                }
            });
        }
        mPKToDialog.show();
    }

    private PrivateMsgFragment mPrivateMsgFragment;

    /**
     * Going back removes and nulls the list and recounts unread messages; picking a user opens the
     * chat and then drops the list, and the chat's back button reopens it.
     */
    private void showPrivateFragment() {
        if (mPrivateMsgFragment == null) {
            mPrivateMsgFragment = new PrivateMsgFragment();
            mPrivateMsgFragment.setListener(new PrivateMsgFragment.PrivateMsgListener() {

                @Override
                public void onBackClick() {
                    mFragmentManager.remove(mPrivateMsgFragment);
                    mPrivateMsgFragment = null;
                    countUnread();
                }

                @Override
                public void onUserClick(String userid, String nickname) {
                    showChatFragment(userid, nickname);
                    onBackClick();
                }
            });
        }
        mFragmentManager.show(mPrivateMsgFragment);
    }

    private ChatFragment mChatFragment;

    private void showChatFragment(String userid, String nickname) {
        if (mChatFragment == null) {
            mChatFragment = new ChatFragment();
            mChatFragment.setListener(new MyChatListener());
        }

        Bundle b = new Bundle();
        b.putString("userid", userid);
        b.putString("nickname", nickname);
        mChatFragment.setArguments(b);

        mFragmentManager.show(mChatFragment);
    }

    private ContributionFragment mContributionFragment; // 直播时贡献榜fragment

    /**
     * Always shows the ranking of the room owner.
     */
    private void showContriFragment() {
        checkKeyBoard();
        if (mContributionFragment == null) {
            mContributionFragment = new ContributionFragment();
            mContributionFragment.setListener(new MyOnBackListener());
        }

        Bundle b = new Bundle();
        b.putString("userid", mRoomInfo.userid);
        mContributionFragment.setArguments(b);

        mFragmentManager.show(mContributionFragment);
    }

    private ShouHuListFragment mShouHuListFragment;

    /**
     * Dismissing removes and nulls the fragment, so each open builds it fresh with the anchor flag
     * set.
     */
    private void showShouHuList() {
        checkKeyBoard();
        if (mShouHuListFragment == null) {
            mShouHuListFragment = new ShouHuListFragment();
            mShouHuListFragment.setListener(new ShouHuListFragment.DismissListener() {
                @Override
                public void onDismiss() {
                    mFragmentManager.remove(mShouHuListFragment);
                    mShouHuListFragment = null;
                }
            });
        }
        Bundle b = new Bundle();
        b.putString("nickname", mRoomInfo.nickname);
        b.putString("roomnumber", mRoomNumber);
        b.putString("userid", mRoomInfo.userid);
        b.putBoolean("isanchor", true);
        mShouHuListFragment.setArguments(b);
        mFragmentManager.show(mShouHuListFragment);
    }

    /**
     * Follows the room owner through focusRoomer whatever userid is passed, and updates the follow
     * button right away without waiting for a reply.
     */
    private void followUser(String userid) {
        focusRoomer(); // 关注主播操作
        mRoomInfo.isfav = "1";
        anchorInfoRL.postFollowChange("1".equals(mRoomInfo.isfav));
    }


    private FaHongBaoFragment mFaHongBaoFragment; // 发红包页面

    /**
     * The balance is refreshed on every open; the fragment's back button only hides it, so the
     * same instance is reused.
     */
    private void showHongBaoView() {

        if (mFaHongBaoFragment == null) {
            mFaHongBaoFragment = new FaHongBaoFragment();
            mFaHongBaoFragment.setListener(new MyHongBaoListener());
        }
        mFaHongBaoFragment.notifyBalance();

        mFragmentManager.show(mFaHongBaoFragment);

    }

    /**
     * Hands the current text of the password label to the share page.
     */
    private void showPwdDialog() {
        checkKeyBoard();
        RoomPwdShareActivity.startFrom(this, mRoomInfo.showtitle, tv_pwd.getText().toString());
    }

    private ArrayList<String> mAdminList; // 直播间管理员列表


    /**
     * Starts with a new empty list, then asks for up to 1000 guard entries on page 0. On a "200"
     * reply the list is refilled with each entry's guard userid; failures and parse errors leave
     * it empty.
     */
    private void getAdminList() {
        mAdminList = new ArrayList<>();
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("num", "1000");
        actionParam.put("page", "0");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11//live/" + mRoomNumber + "/guard/list?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
            }

            @Override
            public void onSuccess(String content) {
                try {
                    AdminListResponse response = new Gson().fromJson(content, AdminListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        ArrayList<Admin> data = response.data;
                        mAdminList.clear();
                        if (data != null && data.size() != 0) {
                            for (Admin admin : data) {
                                mAdminList.add(admin.guard.userid);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private String mRoomNumber;

    private RoomInfo mRoomInfo;

    /**
     * Consumes every event on touchView. A down closes the keyboard; a move drags views by the
     * distance from the first sample to the latest; up or cancel commits or snaps back. A release
     * within 10 px of the start on both axes, e.g. dx 4 and dy -6, counts as a tap and adds a
     * floating heart.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.touchView) {
            if (mRoomInfo == null) {
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 用户开始触屏，收起键盘并记录触摸点
                    checkKeyBoard();
                    addTouch(event);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // 在触屏监听开启的情况下，记录触摸点的位置，判断是横向还是纵向触屏，并响应其对应移动的事件
                    addTouch(event);
                    lockXY();
                    // Needs two samples because every drag distance is measured between the first
                    // and the latest point.
                    if (mTouches.size() >= 2) {
                        Touch first = mTouches.get(0);
                        Touch second = mTouches.get(mTouches.size() - 1);

                        if (moveRight) { // 向右移动屏幕
                            transViewRight(second.x - first.x);
                        } else if (moveLeft) { // 向左移动屏幕
                            transViewLeft(second.x - first.x);
                        } else if (moveDown) { // 向下移动屏幕
                            transViewDown(second.y - first.y);
                        } else if (moveUp) { // 向上移动屏幕
                            transViewUp(second.y - first.y);
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 用户离开屏幕，完成移动并清除记录。
                    addTouch(event);
                    if (mTouches.size() >= 2) {
                        Touch first = mTouches.get(0);
                        Touch second = mTouches.get(mTouches.size() - 1);
                        if (moveRight) { // 向右移动屏幕
                            doneTransViewRight(second.x - first.x, (second.time - first.time), mTouches);
                        } else if (moveLeft) { // 向左移动屏幕
                            doneTransViewLeft(second.x - first.x, (second.time - first.time), mTouches);
                        } else if (moveDown) { // 向下移动屏幕
                            doneTransViewDown(second.y - first.y, (second.time - first.time), mTouches);
                        } else if (moveUp) { // 向上移动屏幕
                            doneTransViewUp(second.y - first.y, (second.time - first.time), mTouches);
                        }
                        float valueX = second.x - first.x;
                        float valueY = second.y - first.y;
                        if (Math.abs(valueX) < 10 && Math.abs(valueY) < 10) {
                            heartPL.addHeart();
                        }
                    }
                    // Clears the samples and unlocks the direction so the next gesture is
                    // classified from scratch.
                    clearTouch();
                    break;
            }
        }
        return true;
    }

    /**
     * Touch samples of the current gesture, from down to up; created on first use.
     */
    private ArrayList<Touch> mTouches;

    /**
     * Stores position and DateUtils.now() time; the done methods divide distance by this time span
     * to get a speed in px per ms.
     */
    private void addTouch(MotionEvent event) {
        if (mTouches == null) {
            mTouches = new ArrayList<>();
        }
        mTouches.add(new Touch(event.getX(), event.getY(), DateUtils.now()));
    }

    private void clearTouch() {
        lockXY = false;
        if (mTouches != null) {
            mTouches.clear();
        }
    }

    /**
     * Classifies the gesture once: nothing is locked while both |dx| and |dy| are under 10 px. The
     * larger axis wins, and a tie goes to the vertical branch. E.g. dx 30, dy -12 gives moveRight;
     * dx -8, dy 25 gives moveDown.
     */
    private void lockXY() {
        if (!lockXY) {
            moveDown = false;
            moveUp = false;
            moveLeft = false;
            moveRight = false;
            if (mTouches != null && mTouches.size() >= 2) {
                float dx = mTouches.get(mTouches.size() - 1).x - mTouches.get(0).x;
                float dy = mTouches.get(mTouches.size() - 1).y - mTouches.get(0).y;

                // 移动距离太小时不锁定方向
                if (!(Math.abs(dx) < 10 && Math.abs(dy) < 10)) {
                    // A pure vertical move: negative dy means the finger went up.
                    if (dx == 0 && dy != 0) {// 纵向触屏
                        if (dy < 0) {// 向上移动
                            moveDown = false;
                            moveUp = true;
                            moveLeft = false;
                            moveRight = false;
                        } else {// 向下移动
                            moveDown = true;
                            moveUp = false;
                            moveLeft = false;
                            moveRight = false;
                        }
                    } else if (dx != 0 && dy == 0) {// 横向触屏
                        if (dx < 0) {// 向左移动
                            moveDown = false;
                            moveUp = false;
                            moveLeft = true;
                            moveRight = false;
                        } else {// 向右移动
                            moveDown = false;
                            moveUp = false;
                            moveLeft = false;
                            moveRight = true;
                        }
                    } else if (dx != 0 && dy != 0) {// 斜线滑动
                        if (Math.abs(dx) > Math.abs(dy)) {
                            if (dx < 0) {// 向左移动
                                moveDown = false;
                                moveUp = false;
                                moveLeft = true;
                                moveRight = false;
                            } else {// 向右移动
                                moveDown = false;
                                moveUp = false;
                                moveLeft = false;
                                moveRight = true;
                            }
                        } else {
                            if (dy < 0) {// 向上移动
                                moveDown = false;
                                moveUp = true;
                                moveLeft = false;
                                moveRight = false;
                            } else {// 向下移动
                                moveDown = true;
                                moveUp = false;
                                moveLeft = false;
                                moveRight = false;
                            }
                        }
                    }
                    lockXY = true;
                }
            }
        }
    }

    /**
     * Live drag to the right with a positive dX. With a bottom game the room widgets and the web
     * panel move together; in touch mode the game panel slides first and, once it is parked, the
     * room widgets; with the game hidden only the room widgets move. Parts already parked on the
     * right are left alone.
     */
    private void transViewRight(float dX) {
        if (roomwebRL.isBottomWeb()) { // 底部游戏
            if (!hasTransViewRight) {
                transRoomViewX(dX);
                roomwebRL.translateHorizontal(dX);
            }
        } else if (roomwebRL.isTouchMode()) { // 透传游戏
            if (!hasTransGameRight) {
                roomwebRL.translateHorizontal(dX);
            } else {
                if (!hasTransViewRight) {
                    transRoomViewX(dX);
                }
            }
        } else if (roomwebRL.isHidden()) {    //游戏界面隐藏状态，直播界面移动
            if (!hasTransViewRight) {
                transRoomViewX(dX);
            }
        }
    }

    /**
     * Live drag back from the parked position: dX is negative, so a part sits at width + dX, e.g.
     * width 1080 and dX -200 gives 880. In touch mode the room widgets come back before the game
     * panel.
     */
    private void transViewLeft(float dX) {
        if (roomwebRL.isBottomWeb()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + dX);
                roomwebRL.translateHorizontal(touchView.getWidth() + dX);
            }
        } else if (roomwebRL.isTouchMode()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + dX);
            } else {
                if (hasTransGameRight) {
                    roomwebRL.translateHorizontal(touchView.getWidth() + dX);
                }
            }
        } else if (roomwebRL.isHidden()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + dX);
            }
        }
    }

    /**
     * Live collapse: dY is positive and the panel moves from -height toward 0. E.g. gift view 400
     * px high and dY 100: icon bar and messages at -300, gift view pushed down 100. In bottom-web
     * mode the shown tab decides whether the web game or the gift view moves.
     */
    private void transViewDown(float dY) {
        if (roomwebRL.isBottomWeb()) {
            if (!hasTransViewDown) {
                if (roombottomiconView.isGiftShown()) {
                    roombottomiconView.setPanelTranslationY(dY - roomwebRL.getGameHeight());
                    roomMsgRL.setOffsetY(dY - roomwebRL.getGameHeight());
                    roomwebRL.translateVertical(dY);
                } else if (roombottomiconView.isGameShown()) {
                    roombottomiconView.setPanelTranslationY(dY - roomgiftRL.getViewHeight());
                    roomMsgRL.setOffsetY(dY - roomgiftRL.getViewHeight());
                    roomgiftRL.setViewTranslationY(dY);
                }
            }
        } else if (roomwebRL.isTouchMode()) {
            if (!hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(dY - roomgiftRL.getViewHeight());
                roomMsgRL.setOffsetY(dY - roomgiftRL.getViewHeight());
                roomgiftRL.setViewTranslationY(dY);
            }
        } else if (roomwebRL.isHidden()) {
            if (!hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(dY - roomgiftRL.getViewHeight());
                roomMsgRL.setOffsetY(dY - roomgiftRL.getViewHeight());
                roomgiftRL.setViewTranslationY(dY);
            }
        }
    }

    /**
     * Live expand from the collapsed state: dY is negative, so the bar and messages rise by dY and
     * the gift or game view rises from its height toward 0.
     */
    private void transViewUp(float dY) {
        if (roomwebRL.isBottomWeb()) {
            if (hasTransViewDown) {
                if (roombottomiconView.isGiftShown()) {
                    roombottomiconView.setPanelTranslationY(dY);
                    roomMsgRL.setOffsetY(dY);
                    roomwebRL.translateVertical(roomwebRL.getGameHeight() + dY);
                } else if (roombottomiconView.isGameShown()) {
                    roombottomiconView.setPanelTranslationY(dY);
                    roomMsgRL.setOffsetY(dY);
                    roomgiftRL.setViewTranslationY(roomgiftRL.getViewHeight() + dY);
                }
            }
        } else if (roomwebRL.isTouchMode()) {
            if (hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(dY);
                roomMsgRL.setOffsetY(dY);
                roomgiftRL.setViewTranslationY(roomgiftRL.getViewHeight() + dY);
            }
        } else if (roomwebRL.isHidden()) {
            if (hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(dY);
                roomMsgRL.setOffsetY(dY);
                roomgiftRL.setViewTranslationY(roomgiftRL.getViewHeight() + dY);
            }
        }
    }

    /**
     * Commits when the move reached OFF_MOVE_X. Otherwise any step back to the left snaps back,
     * and a steady move commits only above 4 px per ms: 100 px in 20 ms (5) commits, 100 px in 50
     * ms (2) snaps back. Equal timestamps divide to infinity, which counts as fast. Committing in
     * touch mode parks the game and shows the room widgets.
     */
    private void doneTransViewRight(float totalDX, float totalTime,
                                    ArrayList<Touch> touches) {
        boolean needMoveBackTranslate = false;
        if (totalDX >= OFF_MOVE_X) {
            needMoveBackTranslate = false;
        } else {
            for (int i = 1; i < touches.size(); i++) {
                if (touches.get(i).x < touches.get(i - 1).x) {
                    needMoveBackTranslate = true;
                }
            }
            if (!needMoveBackTranslate) {
                needMoveBackTranslate = true;
                float totalV = totalDX / totalTime;
                if (totalV > 4) {
                    needMoveBackTranslate = false;
                }
            }
        }
        if (needMoveBackTranslate) {// 归位
            if (roomwebRL.isBottomWeb()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                    roomwebRL.animateHorizontal(0, viewAniTime);
                }
            } else if (roomwebRL.isTouchMode()) {
                if (!hasTransGameRight) {
                    roomwebRL.animateHorizontal(0, viewAniTime);
                } else {
                    if (!hasTransViewRight) {
                        animateRoomViewX(0, viewAniTime);
                    }
                }
            } else if (roomwebRL.isHidden()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                }
            }
        } else {

            if (roomwebRL.isBottomWeb()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                    roomwebRL.animateHorizontal(touchView.getWidth(), viewAniTime);
                    hasTransViewRight = true;
                }
            } else if (roomwebRL.isTouchMode()) {
                if (!hasTransGameRight) {
                    roomwebRL.animateHorizontal(touchView.getWidth(), viewAniTime);
                    hasTransGameRight = true;
                    showRoomView();
                } else {
                    if (!hasTransViewRight) {
                        animateRoomViewX(touchView.getWidth(), viewAniTime);
                        hasTransViewRight = true;
                    }
                }
            } else if (roomwebRL.isHidden()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                    hasTransViewRight = true;
                }
            }
        }
    }

    /**
     * Mirror of the right swipe: it commits at -OFF_MOVE_X or below -4 px per ms, and any step to
     * the right snaps back. In touch mode parked room widgets return first; only when they are
     * home does the game panel return, which also hides the room widgets again.
     */
    private void doneTransViewLeft(float totalDX, float totalTime,
                                   ArrayList<Touch> touches) {
        boolean needMoveBackTranslate = true;
        if (totalDX <= -OFF_MOVE_X) {
            needMoveBackTranslate = false;
        } else {
            needMoveBackTranslate = false;
            for (int i = 1; i < touches.size(); i++) {
                if (touches.get(i).x > touches.get(i - 1).x) {
                    needMoveBackTranslate = true;
                }
            }
            if (!needMoveBackTranslate) {
                needMoveBackTranslate = true;
                float totalV = totalDX / totalTime;
                if (totalV < -4) {
                    needMoveBackTranslate = false;
                }
            }
        }
        if (needMoveBackTranslate) {// 归位
            if (roomwebRL.isBottomWeb()) {
                if (hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                    roomwebRL.animateHorizontal(touchView.getWidth(), viewAniTime);
                }
            } else if (roomwebRL.isTouchMode()) {
                if (hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                } else {
                    if (hasTransGameRight) {
                        roomwebRL.animateHorizontal(touchView.getWidth(), viewAniTime);
                    }
                }
            } else if (roomwebRL.isHidden()) {
                if (hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                }
            }

        } else {
            if (roomwebRL.isBottomWeb()) {
                if (hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                    roomwebRL.animateHorizontal(0, viewAniTime);
                    hasTransViewRight = false;
                }
            } else if (roomwebRL.isTouchMode()) {
                if (hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                    hasTransViewRight = false;
                } else {
                    if (hasTransGameRight) {
                        roomwebRL.animateHorizontal(0, viewAniTime);
                        hasTransGameRight = false;
                        hideRoomView();
                    }
                }
            } else if (roomwebRL.isHidden()) {
                if (hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                    hasTransViewRight = false;
                }
            }
        }
    }

    /**
     * Programmatic expand: all-zero arguments with no samples skip the swipe checks and always
     * commit.
     */
    private void doneTransViewUp() {
        doneTransViewUp(0, 0, null);
    }

    /**
     * A swipe commits at -OFF_MOVE_Y or below -3 px per ms, and any downward step snaps back.
     * Committing shows the panel: web or gift view at 0, icon bar and messages raised by its
     * height, hasTransViewDown cleared. Nothing moves unless the panel was collapsed.
     */
    private void doneTransViewUp(float totalDY, float totalTime,
                                 ArrayList<Touch> touches) {
        boolean needMoveBackTranslate = true;
        if (totalDY == 0 && totalTime == 0 && touches == null) {
            // 不是滑动出现的事件
            needMoveBackTranslate = false;
        } else {
            if (totalDY <= -OFF_MOVE_Y) {
                needMoveBackTranslate = false;
            } else {
                needMoveBackTranslate = false;
                for (int i = 1; i < touches.size(); i++) {
                    if (touches.get(i).y > touches.get(i - 1).y) {
                        needMoveBackTranslate = true;
                    }
                }
                if (!needMoveBackTranslate) {
                    needMoveBackTranslate = true;
                    float totalV = totalDY / totalTime;
                    if (totalV < -3) {
                        needMoveBackTranslate = false;
                    }
                }
            }
        }

        if (needMoveBackTranslate) {// 归位
            if (roomwebRL.isBottomWeb()) {
                if (hasTransViewDown) {
                    if (roombottomiconView.isGiftShown()) {
                        roombottomiconView.animatePanelY(0, viewAniTime);
                        roomMsgRL.animateOffsetY(0, viewAniTime);
                        roomwebRL.animateVertical(roomwebRL.getGameHeight(), viewAniTime);
                    } else if (roombottomiconView.isGameShown()) {
                        roombottomiconView.animatePanelY(0, viewAniTime);
                        roomMsgRL.animateOffsetY(0, viewAniTime);
                        roomgiftRL.animateViewTranslation(roomgiftRL.getViewHeight(),
                                viewAniTime);
                    }
                }
            } else if (roomwebRL.isTouchMode()) {
                if (hasTransViewDown) {
                    roombottomiconView.animatePanelY(0, viewAniTime);
                    roomMsgRL.animateOffsetY(0, viewAniTime);
                    roomgiftRL.animateViewTranslation(roomgiftRL.getViewHeight(),
                            viewAniTime);
                }
            } else if (roomwebRL.isHidden()) {
                if (hasTransViewDown) {
                    roombottomiconView.animatePanelY(0, viewAniTime);
                    roomMsgRL.animateOffsetY(0, viewAniTime);
                    roomgiftRL.animateViewTranslation(roomgiftRL.getViewHeight(),
                            viewAniTime);
                }
            }
        } else {
            if (roomwebRL.isBottomWeb()) {
                if (hasTransViewDown) {
                    if (roombottomiconView.isGiftShown()) {
                        roombottomiconView.animatePanelY(-roomwebRL.getGameHeight(), viewAniTime);
                        roomMsgRL.animateOffsetY(-roomwebRL.getGameHeight(), viewAniTime);
                        roomwebRL.animateVertical(0, viewAniTime);
                        hasTransViewDown = false;
                    } else if (roombottomiconView.isGameShown()) {
                        roombottomiconView.animatePanelY(-roomgiftRL.getViewHeight(),
                                viewAniTime);
                        roomMsgRL.animateOffsetY(-roomgiftRL.getViewHeight(),
                                viewAniTime);
                        roomgiftRL.animateViewTranslation(0, viewAniTime);
                        hasTransViewDown = false;
                    }
                }
            } else if (roomwebRL.isTouchMode()) {
                if (hasTransViewDown) {
                    roombottomiconView.animatePanelY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomMsgRL.animateOffsetY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomgiftRL.animateViewTranslation(0, viewAniTime);
                    hasTransViewDown = false;
                }
            } else if (roomwebRL.isHidden()) {
                if (hasTransViewDown) {
                    roombottomiconView.animatePanelY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomMsgRL.animateOffsetY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomgiftRL.animateViewTranslation(0, viewAniTime);
                    hasTransViewDown = false;
                }
            }
        }
    }

    /**
     * Programmatic collapse: with all-zero arguments the flag stays false, so it always commits.
     */
    private void doneTransViewDown() {
        doneTransViewDown(0, 0, null);
    }

    /**
     * A swipe commits at OFF_MOVE_Y or above 3 px per ms, and any upward step snaps back.
     * Committing lowers the bar and messages to 0, moves the web or gift view down by its height
     * and sets hasTransViewDown. Nothing moves if it is already collapsed.
     */
    private void doneTransViewDown(float totalDY, float totalTime,
                                   ArrayList<Touch> touches) {
        boolean needMoveBackTranslate = false;
        if (totalDY == 0 && totalTime == 0 && touches == null) {
            // 不是滑动出现的事件
        } else {
            if (totalDY >= OFF_MOVE_Y) {
                needMoveBackTranslate = false;
            } else {
                for (int i = 1; i < touches.size(); i++) {
                    if (touches.get(i).y < touches.get(i - 1).y) {
                        needMoveBackTranslate = true;
                    }
                }
                if (!needMoveBackTranslate) {
                    needMoveBackTranslate = true;
                    float totalV = totalDY / totalTime;
                    if (totalV > 3) {
                        needMoveBackTranslate = false;
                    }
                }
            }
        }
        if (needMoveBackTranslate) {// 归位
            if (roomwebRL.isBottomWeb()) {
                if (!hasTransViewDown) {
                    if (roombottomiconView.isGiftShown()) {
                        roombottomiconView.animatePanelY(-roomwebRL.getGameHeight(), viewAniTime);
                        roomMsgRL.animateOffsetY(-roomwebRL.getGameHeight(), viewAniTime);
                        roomwebRL.animateVertical(0, viewAniTime);
                    } else if (roombottomiconView.isGameShown()) {
                        roombottomiconView.animatePanelY(-roomgiftRL.getViewHeight(),
                                viewAniTime);
                        roomMsgRL.animateOffsetY(-roomgiftRL.getViewHeight(),
                                viewAniTime);
                        roomgiftRL.animateViewTranslation(0, viewAniTime);
                    }
                }
            } else if (roomwebRL.isTouchMode()) {
                if (!hasTransViewDown) {
                    roombottomiconView.animatePanelY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomMsgRL.animateOffsetY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomgiftRL.animateViewTranslation(0, viewAniTime);
                }
            } else if (roomwebRL.isHidden()) {
                if (!hasTransViewDown) {
                    roombottomiconView.animatePanelY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomMsgRL.animateOffsetY(-roomgiftRL.getViewHeight(), viewAniTime);
                    roomgiftRL.animateViewTranslation(0, viewAniTime);
                }
            }
        } else {
            if (roomwebRL.isBottomWeb()) {
                if (!hasTransViewDown) {
                    if (roombottomiconView.isGiftShown()) {
                        roombottomiconView.animatePanelY(0, viewAniTime);
                        roomMsgRL.animateOffsetY(0, viewAniTime);
                        roomwebRL.animateVertical(roomwebRL.getGameHeight(), viewAniTime);
                        hasTransViewDown = true;
                    } else if (roombottomiconView.isGameShown()) {
                        roombottomiconView.animatePanelY(0, viewAniTime);
                        roomMsgRL.animateOffsetY(0, viewAniTime);
                        roomgiftRL.animateViewTranslation(roomgiftRL.getViewHeight(),
                                viewAniTime);
                        hasTransViewDown = true;
                    }
                }
            } else if (roomwebRL.isTouchMode()) {
                if (!hasTransViewDown) {
                    roombottomiconView.animatePanelY(0, viewAniTime);
                    roomMsgRL.animateOffsetY(0, viewAniTime);
                    roomgiftRL.animateViewTranslation(roomgiftRL.getViewHeight(), viewAniTime);
                    hasTransViewDown = true;
                }
            } else if (roomwebRL.isHidden()) {
                if (!hasTransViewDown) {
                    roombottomiconView.animatePanelY(0, viewAniTime);
                    roomMsgRL.animateOffsetY(0, viewAniTime);
                    roomgiftRL.animateViewTranslation(roomgiftRL.getViewHeight(), viewAniTime);
                    hasTransViewDown = true;
                }
            }
        }
    }

    /**
     * showRoomView and hideRoomView switch the room widgets between VISIBLE and INVISIBLE, so
     * their layout space is kept.
     */
    private void showRoomView() {
        roombottomiconView.showPanel();
        anchorInfoRL.setVisibility(View.VISIBLE);
        iv_shouhu.setVisibility(View.VISIBLE);
        totalpointLL.setVisibility(View.VISIBLE);
        roomUserListRL.setVisibility(View.VISIBLE);
        iv_exit.setVisibility(View.VISIBLE);
        floadAdvFL.setVisibility(View.VISIBLE);
    }

    private void hideRoomView() {
        roombottomiconView.hidePanel();
        anchorInfoRL.setVisibility(View.INVISIBLE);
        iv_shouhu.setVisibility(View.INVISIBLE);
        totalpointLL.setVisibility(View.INVISIBLE);
        roomUserListRL.setVisibility(View.INVISIBLE);
        iv_exit.setVisibility(View.INVISIBLE);
        floadAdvFL.setVisibility(View.INVISIBLE);
    }

    // 滑动直播观看界面
    private void transRoomViewX(float dX) {
        roombottomiconView.setPanelTranslationX(dX);
        roomMsgRL.setOffsetX(dX);
        anchorInfoRL.setTranslationX(dX);
        iv_shouhu.setTranslationX(dX);
        totalpointLL.setTranslationX(dX);
        roomUserListRL.setTranslationX(dX);
        floadAdvFL.setTranslationX(dX);
    }

    // 自动滑动直播观看界面
    private void animateRoomViewX(float xValue, long time) {
        roombottomiconView.animatePanelX(xValue, time);
        roomMsgRL.animateOffsetX(xValue, time);
        anchorInfoRL.animate().translationX(xValue).setDuration(time);
        iv_shouhu.animate().translationX(xValue).setDuration(time);
        totalpointLL.animate().translationX(xValue).setDuration(time);
        roomUserListRL.animate().translationX(xValue).setDuration(time);
        floadAdvFL.animate().translationX(xValue).setDuration(time);
    }

    /**
     * Toggles the bottom panel between collapsed and shown.
     */
    private void iconArrowClick() {
        if (hasTransViewDown) {
            doneTransViewUp();
        } else {
            doneTransViewDown();
        }
    }

    /**
     * When collapsed, bottom-web mode switches the panel content with showGame and then expands.
     * When shown, it collapses first and, in bottom-web mode, switches content and expands again.
     * The done methods pick the moving view from isGiftShown or isGameShown, so switching between
     * the two calls makes the collapse move the old content and the expand the new one.
     */
    private void iconGiftClick() {
        if (hasTransViewDown) {
            if (roomwebRL.isBottomWeb()) {
                roombottomiconView.showGame();
            }
            doneTransViewUp();
        } else {
            doneTransViewDown();
            if (roomwebRL.isBottomWeb()) {
                roombottomiconView.showGame();
                doneTransViewUp();
            }
        }
    }

    /**
     * Same flow as iconGiftClick, switching the content with showGift instead.
     */
    private void iconGameClick() {
        if (hasTransViewDown) {
            if (roomwebRL.isBottomWeb()) {
                roombottomiconView.showGift();
            }
            doneTransViewUp();
        } else {
            doneTransViewDown();
            if (roomwebRL.isBottomWeb()) {
                roombottomiconView.showGift();
                doneTransViewUp();
            }
        }
    }


    /**
     * Called before most panels open, so the soft keyboard never stays over them.
     */
    private void checkKeyBoard() {
        if (roomEditView.isPanelVisible()) {
            roomEditView.closeInput();
        }
    }

    /**
     * The streamer comes from AgoraStreamerHolder with the application context. The frame height
     * follows the screen: 1080 wide by 1920 of content gives ratio 0.5625 and a height of
     * (int)(640 / 0.5625) = 1137. Capture and push run at 15 fps with 44100 Hz audio at 48 kbps.
     * Beauty starts at grind 100, white 90 and red 50, i.e. ratios 1.0, 0.9 and 0.0.
     */
    private void initPush() {
        mPublisher = AgoraStreamerHolder.getStreamer(getApplicationContext());

        mPublisher.setDisplayPreview(mGLView);
        float ratio = (float) DisplayUtils.getDisplayMetrics(this).widthPixels / DisplayUtils.getContentHeight(this);
        mPublisher.setPreviewResolution(defaultPreviewResolution, (int) (defaultTargetResolution / ratio));
        mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / ratio));
        mPublisher.setPreviewFps(15);
        mPublisher.setTargetFps(15);

        mPublisher.setVideoKBitrate(800, 950, 650);
        mPublisher.setAudioSampleRate(44100);
        mPublisher.setAudioKBitrate(48);

        mPublisher.setEncodeMethod(3);
        mPublisher.setRotateDegrees(0);

        mPublisher.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);

        mPublisher.setFrontCameraMirror(mMirrorPush);

        mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);

        mImgFilter = mPublisher.getImgTexFilterMgt().getFilter().get(0);
        if (mImgFilter.isGrindRatioSupported()) {
            nowGrind = 100;
            mImgFilter.setGrindRatio(nowGrind / 100);
        }
        if (mImgFilter.isWhitenRatioSupported()) {
            nowWhite = 90;
            mImgFilter.setWhitenRatio(nowWhite / 100);
        }
        if (mImgFilter.isRuddyRatioSupported()) {
            nowRed = 50;
            mImgFilter.setRuddyRatio((nowRed / 50) - 1.0f);
        }
        // Empty audio and background-music filter chains, so the microphone is pushed without
        // audio effects.
        mPublisher.getAudioFilterMgt().setFilter((List) null);
        mPublisher.getBGMAudioFilterMgt().setFilter((List) null);
        mPublisher.setOnInfoListener(this);
        mPublisher.setOnErrorListener(this);

        // The push address is the user's own, read from the cached user info.
        setPushAddress(App.getApp().getUserInfo().push_video_add);
    }

    private void setPushAddress(String address) {
        mPublisher.setUrl(address);
    }

    /**
     * Opening the stream succeeds asynchronously; onInfo's open-success case then starts the show.
     */
    private void startPush() {
        if (mPublisher != null) {
            isStartPush = true;
            mPublisher.startStream();
        }
    }

    private void stopPush() {
        if (mPublisher != null) {
            isStopPush = true;
            mPublisher.stopStream();
        }
    }

    /**
     * Stops every streamer activity and clears the listeners, since the streamer is obtained from
     * a holder and must not call back into this activity once it is gone.
     */
    private void releasePush() {
        if (mPublisher != null) {
            mPublisher.stopRecord();
            mPublisher.stopStream();
            mPublisher.stopRTC();
            mPublisher.stopBgm();
            mPublisher.stopImageCapture();
            mPublisher.stopCameraPreview();
            mPublisher.setOnInfoListener(null);
            mPublisher.setOnErrorListener(null);
            mPublisher.setOnLogEventListener(null);
        }
    }

    /**
     * Called on every onResume; the camera preview is restarted and repeating the last frame is
     * switched off again.
     */
    private void resumePush() {
        if (mPublisher != null) {
            mPublisher.startCameraPreview();
            mPublisher.onResume();
            mPublisher.setEnableRepeatLastFrame(false);
        }
    }

    /**
     * Keeps the stream alive while the screen is stopped by repeating the last frame instead of
     * sending camera frames.
     */
    private void pausePush() {
        if (mPublisher != null) {
            mPublisher.setEnableRepeatLastFrame(true);
            mPublisher.onPause();
            mPublisher.stopCameraPreview();
        }
    }

    /**
     * Only one close button exists at a time; this one sits at the top right of the main co-host
     * window, e.g. width 1080 with 55 dp of 165 px puts it at x 915.
     */
    private void addLianMaiClose() {
        if (tv_lianmai_close == null) {
            tv_lianmai_close = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_lianmai_close, roomviewRL, false);
            roomviewRL.addView(tv_lianmai_close);
            tv_lianmai_close.setOnClickListener(this);
            tv_lianmai_close.setTranslationY(lianmaiWindowY);
            tv_lianmai_close.setTranslationX(lianmaiWindowWidth - DisplayUtils.dpToPx(55, this));
        }
    }

    /**
     * Places the shared close button at the top right of the small player window instead.
     */
    private void addLianMai1Close() {
        if (tv_lianmai_close == null) {
            tv_lianmai_close = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_lianmai_close, roomviewRL, false);
            roomviewRL.addView(tv_lianmai_close);
            tv_lianmai_close.setOnClickListener(this);
            tv_lianmai_close.setTranslationY(lianmaiWindowY1);
            tv_lianmai_close.setTranslationX(lianmaiWindowX1 + lianmaiWindowWidth1 - DisplayUtils.dpToPx(55, this));
        }
    }

    private void removeLianMaiClose() {
        if (tv_lianmai_close != null) {
            roomviewRL.removeView(tv_lianmai_close);
            tv_lianmai_close = null;
        }
    }

    /**
     * Adds a small player over the preview and starts it asynchronously; playback begins in
     * onPrepared. If the URL is rejected the player is released and nothing else is shown.
     */
    private void startLianmai1Video(String url) {
        mesureLianmai1Position();
        vv_lianmai = new KSYTextureView(this);
        RelativeLayout.LayoutParams layoutParames = new RelativeLayout.LayoutParams(lianmaiWindowWidth1, lianmaiWindowHeight1);
        glviewFL.addView(vv_lianmai, layoutParames);
        vv_lianmai.setTranslationY(lianmaiWindowY1);
        vv_lianmai.setTranslationX(lianmaiWindowX1);
        try {
            vv_lianmai.setDataSource(url);
        } catch (IOException e) {
            vv_lianmai.release();
            vv_lianmai = null;
            return;
        }
        vv_lianmai.setTimeout(5, 30);
        vv_lianmai.prepareAsync();
        vv_lianmai.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                vv_lianmai.setVideoScalingMode(2);
                vv_lianmai.start();
            }
        });
        addLianMai1Close();
        isLianMaiVideo = true;
    }

    /**
     * Also removes the shared close button; onDestroy calls it unconditionally, so it must cope
     * with no player.
     */
    protected void stopLianmai1Video() {
        if (vv_lianmai != null) {
            removeLianMaiClose();
            vv_lianmai.stop();
            vv_lianmai.release();
            glviewFL.removeView(vv_lianmai);
            vv_lianmai = null;
        }
        isLianMaiVideo = false;
    }

    /**
     * Computed once: on 1080 x 1920 the window is 360 x 640 at x (int)(1080 * 0.95 - 360) = 666
     * and y (int)(1920 * 0.75 - 640) = 800.
     */
    private void mesureLianmai1Position() {
        if (lianmaiWindowHeight1 == 0 || lianmaiWindowWidth1 == 0) {
            lianmaiWindowWidth1 = DisplayUtils.getDisplayMetrics(this).widthPixels / 3;
            lianmaiWindowHeight1 = DisplayUtils.getDisplayMetrics(this).heightPixels / 3;
            lianmaiWindowY1 = (int) (DisplayUtils.getDisplayMetrics(this).heightPixels * 0.75 - lianmaiWindowHeight1);
            lianmaiWindowX1 = (int) (DisplayUtils.getDisplayMetrics(this).widthPixels * 0.95 - lianmaiWindowWidth1);
        }
    }

    /**
     * Decodes the background picture once per session and shows it behind the preview. The preview
     * shrinks to the full-width co-host window, e.g. 1080 x 809, placed 120 dp down. During RTC
     * the pushed frame is 720 x 540, with the main picture in the left half and the other party in
     * the right half going by the rectangle fractions.
     */
    private void startRTC(String channel) {
        if (mBGBM == null || mBGBM.isRecycled()) {
            mBGBM = BitmapUtil.decodeResource(getResources(), R.drawable.lianmai_bg);
            iv_bg_surface.setImageBitmap(mBGBM);
        }
        if (lianmaiWindowHeight == 0 || lianmaiWindowWidth == 0) {
            lianmaiWindowWidth = DisplayUtils.getDisplayMetrics(this).widthPixels;
            lianmaiWindowHeight = (int) (lianmaiWindowWidth / lianmaiWindowRate);
        }

        ViewGroup.LayoutParams layoutParames = mGLView.getLayoutParams();
        layoutParames.width = lianmaiWindowWidth;
        layoutParames.height = lianmaiWindowHeight;
        mGLView.setLayoutParams(layoutParames);

        if (lianmaiWindowY == 0) {
            lianmaiWindowY = DisplayUtils.dpToPx(120, this);
        }
        mGLView.setTranslationY(lianmaiWindowY);
        addLianMaiClose();
        mPublisher.setTargetResolution(720, 540);
        mPublisher.setRTCMainScreenRect(0f, 0f, 0.5f, 1f, 0);
        mPublisher.setRTCSubScreenRect(0.5f, 0f, 0.5f, 1f, 0);
        mPublisher.setRTCMainScreen(1);
        mPublisher.startRTC(channel);
        // PK channels are built as from + "pk" + to, while a viewer co-host uses the bare room
        // number, so this test tells a PK from an ordinary co-host.
        if (channel.contains("pk")) {
            changePKStatus();
        }

        // Starts the speaker volume at the current music volume as a fraction of its maximum, e.g.
        // 9 of 15 gives 0.6.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mPublisher.setSpeakerphoneVolume(now / max);

        isLianMai = true;
    }

    /**
     * Does nothing unless a co-host session is running. It drops the background picture, leaves
     * RTC, gives the preview back the whole screen and restores the default frame height from the
     * screen ratio.
     */
    private void stopRTC() {
        if (isLianMai) {
            removeLianMaiClose();
            iv_bg_surface.setImageBitmap(null);
            if (mBGBM != null) {
                if (!mBGBM.isRecycled()) {
                    mBGBM.recycle();
                    mBGBM = null;
                }
            }
            mPublisher.stopRTC();
            mGLView.setTranslationY(0);
            ViewGroup.LayoutParams layoutParames = mGLView.getLayoutParams();
            layoutParames.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParames.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mGLView.setLayoutParams(layoutParames);
            float ratio = (float) DisplayUtils.getDisplayMetrics(this).widthPixels / DisplayUtils.getContentHeight(this);
            mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / ratio));
            isLianMai = false;
        }
    }

    private void changePKStatus() {
        changePKStatus(null);
    }

    /**
     * With a PK running it colours the bar by whether this room started the PK, labels both sides
     * and starts the countdown from what is left: a time of "300" started 12,000 ms ago leaves
     * 288,000 ms. After the PK it marks the winner, or neither side for any other value, and
     * schedules the reset 3000 ms later. winner must be non-null then.
     */
    private void changePKStatus(String winner) {
        if (pkStart) {
            if (mRoomNumber.equals(mPKInfo.from)) {
                pkvv.setColorMode(1);
            } else {
                pkvv.setColorMode(2);
            }
            pkvv.setNames(mPKInfo.from_nickname, mPKInfo.to_nickname);
            pkvv.setLayoutOffset(lianmaiWindowY, lianmaiWindowHeight);
            long now = DateUtils.now();
            Long pkTime = Long.valueOf(mPKInfo.time);
            // 剩余时间 = PK总时长 - 已经过去的时间
            pkvv.startCountDown(pkTime.longValue() * 1000L - (now - mPkStartTime));
        } else {
            if (winner.equals(mPKInfo.from)) {
                pkvv.setStatus(true, false);
            } else if (winner.equals(mPKInfo.to)) {
                pkvv.setStatus(false, true);
            } else {
                pkvv.setStatus(false, false);
            }
            mHandler.sendEmptyMessageDelayed(MSG_PK_RESET, 3000L);
        }
    }

    /**
     * During co-hosting the volume keys change the music stream and copy the new fraction to the
     * speaker volume, consuming the key; otherwise the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mPublisher != null && isLianMai) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPublisher.setSpeakerphoneVolume(now / max);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mPublisher != null && isLianMai) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float now = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPublisher.setSpeakerphoneVolume(now / max);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private long mPkStartTime;

    /**
     * Builds the room views on the first resume only; the streamer preview resumes every time, and
     * playback restarts if the show is already running.
     */
    protected void onResume() {
        super.onResume();
        luxGiftView.resume();
        if (firstResume) {
            firstResume = false;
            initRoomViews();
        }
        resumePush();
        if (hasStartShow) {
            restartPlay();
        }
        roomwebRL.reloadGame();
    }

    /**
     * Pauses the gift animations, the streamer and the base playback when the screen is no longer
     * visible.
     */
    protected void onStop() {
        super.onStop();
        luxGiftView.pause();
        pausePush();
        if (hasStartShow) {
            pausePlay();
        }
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Left empty so the back key cannot end the broadcast; the exit icon, the web panel's close
     * action and the dialogs are the ways out.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Every error first pauses playback and stops the push. Going by the log labels, connection
     * and publish failures lead to the push-disconnect dialog, which offers a retry, while
     * encoder, camera and audio recorder failures lead to the device-error dialog. Unknown codes
     * are treated as a disconnect.
     */
    @Override
    public void onError(int what, int msg1, int msg2) {
        pausePlay();
        stopPush();
        switch (what) {
            case -1009:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_DNS_PARSE_FAILED");
                onPushDisConnected();
                break;
            case -1006:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_CONNECT_FAILED");
                onPushDisConnected();
                break;
            case -1010:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_PUBLISH_FAILED");
                onPushDisConnected();
                break;
            case -1007:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_CONNECT_BREAKED");
                onPushDisConnected();
                break;
            case -2004:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_AV_ASYNC " + msg1 + "ms");
                onPushDisConnected();
                break;
            case -1004:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;
            case -1003:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case -1008:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;
            case -1011:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case -2002:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_START_FAILED");
                onDeviceError();
                break;
            case -2006:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_SERVER_DIED");
                onDeviceError();
                break;
            case -2001:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case -2007:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_EVICTED");
                onDeviceError();
                break;
            case -2003:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED");
                onDeviceError();
                break;
            case -2005:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            default:
                Log.d(RTMP_TAG, "what=" + what + " msg1=" + msg1 + " msg2=" + msg2);
                onPushDisConnected();
                break;
        }
    }

    /**
     * Only the stream-open success acts: it starts the show and restarts playback. The others are
     * logged; bandwidth reports arrive in bps and are shown divided by 1000, e.g. 800000 is logged
     * as 800.
     */
    @Override
    public void onInfo(int what, int msg1, int msg2) {
        switch (what) {
            case 0:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_STREAM_SUCCESS");
                startShow();
                restartPlay();
                break;
            case 1000:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_INIT_DONE");
                break;
            case 1:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_FILE_SUCCESS");
                break;
            case 3001:
                Log.d(RTMP_TAG, "KSY_STREAMER_FRAME_SEND_SLOW " + msg1 + "ms");
                break;
            case 3002:
                Log.d(RTMP_TAG, "BW raise to " + msg1 / 1000 + "kbps");
                break;
            case 3003:
                Log.d(RTMP_TAG, "BW drop to " + msg1 / 1000 + "kpbs");
                break;
            default:
                Log.d(RTMP_TAG, "OnInfo: " + what + " msg1: " + msg1 + " msg2: " + msg2);
                break;
        }
    }

    private void onPushDisConnected() {
        dialogData.postPushDisconnect();
    }

    private void onDeviceError() {
        dialogData.postDeviceError();
    }


    /**
     * Used both for the first connection and for the retry in the socket error dialog.
     */
    private void connectRoom() {
        setRoomAddress(ApiEndpoints.SOCKET_BASE_URL);
        connectToService(mRoomNumber, App.getApp().getUserInfo().nickname, App.getApp().getUserInfo()
                .token, App.getApp().getUserInfo().usernumber, App.getApp().getUserInfo().userid);
    }

    /**
     * Updates the cached balance of the current user when they are the sender, else when they are
     * the receiver, and broadcasts the user info. When the receiver is the room owner and topoint
     * is not empty, the room points change and the label is refreshed through an event. Callers
     * pass an empty toid to skip that part.
     */
    private void checkRefreshInfo(String fromid, String fromyue, String toid, String toyue, String topoint) {
        if (fromid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = fromyue;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.refreshBalance();
        } else if (toid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = toyue;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.refreshBalance();
        }
        if (toid.equals(mRoomInfo.userid)) {
            if (!TextUtils.isEmpty(topoint)) {
                mRoomInfo.totalpoint = topoint;
                EventBus.getDefault().post(roomPointChangeData);
            }
        }
    }

    /**
     * A visitor with a car has its luxury animation loaded; each arrival is queued into the user
     * list and shown as a welcome line.
     */
    protected void onSomeOneConnected(WelcomInfo welcomInfo) {
        super.onSomeOneConnected(welcomInfo);
        if (App.getApp().getUserInfo().userid.equals(welcomInfo.getUserinfo().getUserid())) {
            onSelfConnected();
        }
        WelcomInfo.Car car = welcomInfo.getCar();
        if (car != null && !TextUtils.isEmpty(car.getGiftname())) {
            //加载豪华礼物
            luxGiftView.loadGift(car.getGiftid());
        }
        //用户进入房间
        roomUserListRL.queueJoin(welcomInfo);
        roomMsgRL.showWelcome(welcomInfo);
    }

    /**
     * Removes the leaving user from the audience list and prints a goodbye line.
     */
    protected void onSomeOneDisConnected(ByeInfo byeInfo) {
        super.onSomeOneDisConnected(byeInfo);
        if (App.getApp().getUserInfo().userid.equals(byeInfo.getUserid())) {
            onSelfDisConnected();
        }
        roomUserListRL.queueLeave(byeInfo.getUserid());
        roomMsgRL.showBye(byeInfo);
    }

    /**
     * Keeps the viewer count for the guest list and the base class, and refreshes that list if it
     * is open.
     */
    protected void onViewerCountChanged(String viewercount) {
        super.onViewerCountChanged(viewercount);
        this.anchorInfoRL.postViewCountChange(viewercount);

        this.mViewerCount = viewercount;
        anchaor_viewer_count = mViewerCount;
        if (mGuiBinListFragment != null) {
            mGuiBinListFragment.setPopAndGuiBin(mViewerCount, mGuiBinCount);
        }
    }

    protected void onGuiBinCountChanged(String count) {
        super.onGuiBinCountChanged(count);
        roomUserListRL.postGuibinCount(count);
        this.mGuiBinCount = count;
        if (mGuiBinListFragment != null) {
            mGuiBinListFragment.setPopAndGuiBin(mViewerCount, mGuiBinCount);
        }
    }

    /**
     * Updates balances and points from the gift event. Valid gifts are queued for the gift
     * animation, and a "swf" flash also loads the full-screen luxury animation; every gift is
     * printed in the chat.
     */
    protected void onGetGift(final SGGInfo sggInfo) {
        super.onGetGift(sggInfo);
        checkRefreshInfo(sggInfo.getFromid(), sggInfo.getFromyue(), sggInfo.getToid(), sggInfo.getToyue(), sggInfo.getTopoint());
        if (sggInfo.isValiedGift()) {//该礼物播放送礼物的动画
            showingGiftRL.enqueueGift(sggInfo);
            if (!TextUtils.isEmpty(sggInfo.getGiftflash()) && sggInfo.getGiftflash().contains("swf")) {
                luxGiftView.loadGift(sggInfo.getGiftid());
            }
        }
        roomMsgRL.showGift(sggInfo);
    }

    /**
     * A fly message from another room gets an empty receiver, so only the sender's balance can
     * change and this room's points stay the same.
     */
    protected void onGetFlyMsg(final SFMInfo info) {
        super.onGetFlyMsg(info);
        String anchorid = mRoomInfo.userid;
        if (!mRoomNumber.equals(info.getRoomnumber())) { // 不是当前房间的飞屏
            anchorid = "";
        }
        checkRefreshInfo(info.getFromid(), info.getFromyue(), anchorid, info.getToyue(), info.getTopoint());
        operateSFMInfo(info);
        roomMsgRL.showSFM(info);
    }

    /**
     * Builds the fly item on a background pool thread, which getUserAvatar's synchronization
     * allows; the pool is created lazily and shared by all background tasks here.
     */
    private void operateSFMInfo(final SFMInfo info) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }

        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                formatFlyItem(info.getExtra(), 0, info.getMsg(), info.getFromid());
            }
        });
    }

    /**
     * Same as fly messages but with type 1 for a server-wide message.
     */
    protected void onGetServiceMsg(final SANInfo info) {
        super.onGetServiceMsg(info);
        String anchorid = mRoomInfo.userid;
        if (!mRoomNumber.equals(info.getRoomnumber())) { // 不是当前房间的弹幕
            anchorid = "";
        }
        checkRefreshInfo(info.getFromid(), info.getFromyue(), anchorid, info.getToyue(), info.getTopoint());
        operateSANInfo(info);
        roomMsgRL.showSAN(info);
    }

    private void operateSANInfo(final SANInfo info) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                formatFlyItem(info.getExtra(), 1, info.getMsg(), info.getFromid());
            }
        });
    }

    /**
     * The flying banner is shown for every service red pack, while the pack itself and its chat
     * line appear only when it belongs to this room.
     */
    protected void onGetServiceRedPack(final HBFInfo info) {
        super.onGetServiceRedPack(info);
        checkRefreshInfo(info.getFromid(), info.getFromyue(), "", "", "");
        operateHBFInfo(info);
        if (mRoomNumber.equals(info.getRoomnumber())) {
            serviceredpackFL.postPack(info);
            roomMsgRL.showHBF(info);
        }

    }

    private void operateHBFInfo(final HBFInfo info) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                formatFlyItem(info.getExtra(), FlyMsgItem.HONGBAO, info.getWord(), info.getFromid());
            }

        });

    }

    /**
     * Room red packs only change the sender's balance before the pack is offered on screen.
     */
    protected void onGetRedPack(HBFInfo info) {
        super.onGetRedPack(info);
        checkRefreshInfo(info.getFromid(), info.getFromyue(), "", "", "");
        redpackFL.showPack(info);
        roomMsgRL.showHBF(info);
    }

    /**
     * When the current user grabbed the pack, the new balance is old plus gained, each parsed as a
     * long with unparsable text taken as 0, e.g. "120" and "30" give "150". Every grab result is
     * then posted for the notification.
     */
    protected void onTakeRedPackResult(HBQInfo hbqInfo) {
        super.onTakeRedPackResult(hbqInfo);
        if (hbqInfo.getUserid().equals(App.getApp().getUserInfo().userid)) {
            long preBalance = 0;
            try {
                preBalance = Long.parseLong(App.getApp().getUserInfo().balance);
            } catch (Exception e) {

            }
            long addBalance = 0;
            try {
                addBalance = Long.parseLong(hbqInfo.getGet());
            } catch (Exception e) {

            }

            checkRefreshInfo(hbqInfo.getUserid(), (preBalance + addBalance) + "", "", "", "");
        }
        RedPackResultData data = new RedPackResultData();
        data.hbqInfo = hbqInfo;
        EventBus.getDefault().post(data);

    }

    protected void onGetSysMsg(SYSInfo info) {
        super.onGetSysMsg(info);
        roomMsgRL.showSysMsg(info);
    }

    protected void onGetAlertMsg(AlertInfo info) {
        super.onGetAlertMsg(info);
        roomMsgRL.showAlert(info);
    }

    protected void onGetPublicMessage(final PublicMsg msg) {
        super.onGetPublicMessage(msg);
        roomMsgRL.showPublicMsg(msg);
    }

    /**
     * Prints the like and posts the shared event so onShowHeart adds a heart on the main thread.
     */
    protected void onSomeOneDianZan(SKKInfo skkInfo) {
        super.onSomeOneDianZan(skkInfo);
        roomMsgRL.showHeart(skkInfo);
        EventBus.getDefault().post(dianZanData);
    }


    /**
     * Both actions act on the room owner, i.e. the anchor using this screen.
     */
    private class MyAnchorActionListener implements AnchorInfoRL.AnchorActionListener {

        @Override
        public void onAvatarClick() {
            showUserInfo(mRoomInfo.userid);
        }

        @Override
        public void onFollowClick() {
            followUser(mRoomInfo.userid);
        }
    }

    /**
     * A paid gift goes through the payment dialog; a normal gift is sent through the base class
     * with the room owner as receiver and the current user as sender.
     */
    private class MyOnGiftSendListener implements RoomGiftRL.OnGiftSendListener {
        @Override
        public void onRedPackClick() {
            showHongBaoView();
            iconArrowClick();
        }

        @Override
        public void onSendRmbGift(String giftid, long rmbNum) {
            payRMB = String.valueOf(rmbNum);
            payGiftId = giftid;
            payTag = PAY_GIFT;
            showPayDialog();
        }

        @Override
        public void onSendGift(String giftid, int count, int allCount) {
            sendGift(giftid, count, allCount, mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo()
                    .userid, App.getApp().getUserInfo().nickname, "", mRoomInfo.showid, mRoomNumber);
        }
    }

    /**
     * Callbacks from the web game panel. Entering bottom mode shows the panel above the game
     * height and marks it expanded; touch mode hides the room widgets and marks it collapsed with
     * the game not parked; clearing the mode marks it collapsed with the widgets shown. The swipe
     * callbacks reuse the same move and commit methods as the touch overlay.
     */
    private class MyRoomWebListener implements RoomWebRL.RoomWebListener {

        @Override
        public void onTouchStart() {
            checkKeyBoard();
        }

        @Override
        public void onCloseClicked() {
            finish();
        }

        @Override
        public void onChatClicked() {
            roomEditView.requestInputFocus();
        }

        @Override
        public void onGiftClicked() {
            doneTransViewUp();
        }

        @Override
        public void onBottomModeEntered() {
            roombottomiconView.showGift();

            roombottomiconView.animatePanelY(-roomwebRL.getGameHeight(), viewAniTime);
            roomMsgRL.animateOffsetY(-roomwebRL.getGameHeight(), viewAniTime);

            showRoomView();

            hasTransViewDown = false;
        }

        @Override
        public void onTouchModeEntered() {
            roombottomiconView.showGift();

            roombottomiconView.animatePanelY(0, viewAniTime);
            roomMsgRL.animateOffsetY(0, viewAniTime);
            hideRoomView();

            hasTransViewDown = true;
            hasTransGameRight = false;
        }

        @Override
        public void onModeCleared() {
            roombottomiconView.showGift();

            roombottomiconView.animatePanelY(0, viewAniTime);
            roomMsgRL.animateOffsetY(0, viewAniTime);

            showRoomView();

            hasTransViewDown = true;
        }

        @Override
        public void onSwipeDownMove(float ty) {
            transViewDown(ty);
        }

        @Override
        public void onSwipeUpMove(float ty) {
            transViewUp(ty);
        }

        @Override
        public void onSwipeDown(float y, float time, ArrayList<Touch> touches) {
            doneTransViewDown(y, time, touches);
        }

        @Override
        public void onSwipeUp(float y, float time, ArrayList<Touch> touches) {
            doneTransViewUp(y, time, touches);
        }

        @Override
        public void onSwipeRight(float x, float time, ArrayList<Touch> touches) {
            doneTransViewRight(x, time, touches);
        }
    }

    /**
     * The edit icon collapses the panel before focusing the input; the bar's height changes move
     * the message list's bottom margin.
     */
    private class MyRoomIconListener implements RoomBottomIconView.RoomIconListener {

        @Override
        public void onEdit() {
            doneTransViewDown();
            roomEditView.requestInputFocus();
        }

        @Override
        public void onWanClick() {
            showWanManage();
        }

        @Override
        public void onArrowClick() {
            iconArrowClick();
        }

        @Override
        public void onGiftClick() {
            iconGiftClick();
        }

        @Override
        public void onGameClick() {
            iconGameClick();
        }

        @Override
        public void onPrivateClick() {
            showPrivateFragment();
        }

        @Override
        public void onShareClick() {
            Intent it = new Intent();
            it.putExtra("mode", ShareActivity.MODE_ROOM_SHARE);
            it.putExtra("nickname", mRoomInfo.nickname);
            it.putExtra("showtitle", mRoomInfo.showtitle);
            it.putExtra("roomnumber", mRoomNumber);
            it.putExtra("sharepic", ApiEndpoints.resolveImageUrl(mRoomInfo.upload_cover));
            ShareActivity.startFrom(FullScreenPushActivity.this, it);
        }

        @Override
        public void onMoreClick() {
            showMoreDialog();
        }

        @Override
        public void onHeightChanged(int height) {
            roomMsgRL.setMarginBottom(height);
        }
    }

    /**
     * The three send methods forward text to the base class with room and sender details. While
     * the keyboard is up, the icon bar and messages are lifted by its height, and they return to 0
     * when it hides.
     */
    private class MyRoomEditListener implements RoomEditView.RoomEditListener {

        @Override
        public void sendPublic(String content) {
            sendMessage(content);
        }

        @Override
        public void sendDanmu(String content) {
            sendFlyMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App
                    .getApp().getUserInfo().nickname, content, mRoomInfo.showid, mRoomNumber);
        }

        @Override
        public void sendLaba(String content) {
            sendServiceMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App
                    .getApp().getUserInfo().nickname, content, mRoomInfo.showid, mRoomNumber);
        }

        @Override
        public void sendSkip(String content) {
            sendSkipMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App
                    .getApp().getUserInfo().nickname, content, mRoomInfo.showid, mRoomNumber);
        }

        @Override
        public void onKeyboardShown(int height) {
            roombottomiconView.setPanelTranslationY(-height);
            roomMsgRL.setOffsetY(-height);
        }

        @Override
        public void onKeyboardHidden() {
            roombottomiconView.setPanelTranslationY(0);
            roomMsgRL.setOffsetY(0);
        }
    }

    private class MyUserActionListener implements RoomUserListRL.UserActionListener {

        @Override
        public void onGuibinClick() {
            showGuiBinList();
        }

        @Override
        public void onUserClick(String userid) {
            showUserInfo(userid);
        }
    }

    private class RoomMsgRLListener implements RoomMsgRL.RoomMsgListener {

        @Override
        public void onUserClick(String userid) {
            showUserInfo(userid);
        }

        @Override
        public void onHeightChanged(int top) {
            roomFlyMsgFL.setBottomHeight(top);
        }
    }

    /**
     * Both red pack views open a pack the same way, by asking to take it in this room.
     */
    private class MyOpenListener extends RedPackFramLayout.OpenListener {

        @Override
        public void onOpen(String packid) {
            takePacket(mRoomNumber, packid);
        }
    }

    private class MyPackOpenListener extends ServiceRedPackFramLayout.PackOpenListener {

        @Override
        public void onPackOpened(String packid) {
            takePacket(mRoomNumber, packid);
        }
    }

    /**
     * Opening the editor first and then removing the manager means the manager is rebuilt when the
     * editor closes.
     */
    private class WanManageListener implements WanManageFragment.WanManageListener {

        @Override
        public void onBack() {
            mFragmentManager.remove(mWanManageFragment);
            mWanManageFragment = null;
        }

        @Override
        public void onAdd() {
            showWanEdit(null);
            onBack();
        }

        @Override
        public void onItemClick(WanItem item) {
            showWanEdit(item);
            onBack();
        }
    }

    /**
     * onClose removes and nulls the card, so the other actions close it before moving on.
     * onContact asks the given user to co-host; onSendGift opens the gift panel through the same
     * path as the gift icon.
     */
    private class MyUserCardListener implements UserCardFragment.UserCardListener {

        @Override
        public void onClose() {
            mFragmentManager.remove(mUserCardFragment);
            mUserCardFragment = null;
        }

        @Override
        public void onManage(String userid, boolean isban, boolean isJinbo) {
            onClose();
            showGuanLiFragment(userid, isban, isJinbo);
        }

        @Override
        public void onAttention(String userid, String nickname) {
            onClose();
            roomEditView.setText("@" + nickname + " ");
            roomEditView.requestInputFocus();
        }

        @Override
        public void onPrivateChat(String userid, String nickname) {
            onClose();
            showChatFragment(userid, nickname);
        }

        @Override
        public void onFollow(String userid) {
            followUser(userid);
        }

        @Override
        public void onUnfollow(String userid) {
            mRoomInfo.isfav = "0";
            anchorInfoRL.postFollowChange("1".equals(mRoomInfo.isfav));
        }

        @Override
        public void onAddTag(String userid) {
            onClose();
            AddZhuBoTagActivity.startFrom(FullScreenPushActivity.this, mRoomNumber);
        }

        @Override
        public void onContact(String userid, String haoma) {
            onClose();
            applyLianMai(mRoomNumber, haoma, userid);
        }

        @Override
        public void onSendGift(String userid, String nickname) {
            onClose();
            iconGiftClick();
        }
    }

    /**
     * Cancelling returns to the user card when a user was being managed. toggleAdmin is called the
     * same way whether isAdmin is true or false.
     */
    private class MyOnGuanLiListener implements GuanLiFragment.OnGuanLiListener {

        @Override
        public void onCancel(String userid) {
            mFragmentManager.remove(mGuanLiFragment);
            mGuanLiFragment = null;
            if (!TextUtils.isEmpty(userid)) {
                showUserInfo(userid);
            }
        }

        @Override
        public void onClose() {
            rootCloseRoom();
        }

        @Override
        public void onJinbo() {
        }

        @Override
        public void onKick(String userid) {
            kickOut(mRoomNumber, userid);
        }

        @Override
        public void onSwitchChat(String userid) {
            switchChat(mRoomNumber, userid);
        }

        @Override
        public void onSetAdmin(String userid, boolean isAdmin) {
            toggleAdmin(mRoomNumber, userid);
        }

        @Override
        public void onAdminList() {
            showAdminList();
        }

        @Override
        public void onBlockList() {
            showBlockList();
        }
    }

    private class MyOnAdminListListener implements AdminListFragment.OnAdminListListener {

        @Override
        public void onBack() {
            mFragmentManager.remove(mAdminListFragment);
            mAdminListFragment = null;
        }

        @Override
        public void onRemoveAdmin(String userid) {
            toggleAdmin(mRoomNumber, userid);
        }
    }

    /**
     * Removing someone from the black list goes through switchChat, the same call the manage panel
     * uses.
     */
    private class MyBanKickListener implements BlackListFragment.BanKickListener {

        @Override
        public void onBackClick() {
            mFragmentManager.remove(mBlackListFragment);
            mBlackListFragment = null;
        }

        @Override
        public void onUserRemove(String userid) {
            switchChat(mRoomNumber, userid);
        }
    }

    private class MyGuiBinListener implements GuiBinListFragment.GuiBinListener {

        @Override
        public void onParentClick() {
            mFragmentManager.remove(mGuiBinListFragment);
            mGuiBinListFragment = null;
        }

        @Override
        public void onUserClick(String userid) {
            onParentClick();
            showUserInfo(userid);
        }
    }

    /**
     * Each switch applies the change and then syncs the dialog from the real state. Pay mode can
     * only change once the show has started.
     */
    private class MyFunctionListener implements AnchorFunctionDialog.FunctionListener {

        @Override
        public void onCameraClick() {
            toggleCamera();
            mAnchorFunctionDialog.setLightState(isLightOn(), isFaceCamera());
        }

        @Override
        public void onAdminClick() {
            showGuanLiFragment(null, true, true);
        }

        @Override
        public void onBeautyClick() {
            toggleBeauty();
            mAnchorFunctionDialog.setBeautyOn(isBeautyOn());
        }

        @Override
        public void onLightClick() {
            toggleLight();
            mAnchorFunctionDialog.setLightState(isLightOn(), isFaceCamera());
        }

        @Override
        public void onGiftMusicClick() {
            luxGiftView.setSoundEnabled(!luxGiftView.isSoundEnabled());
            if (luxGiftView.isSoundEnabled()) {
                showToastLong(getResources().getString(R.string.ROOM_tip_11));
            } else {
                showToastLong(getResources().getString(R.string.ROOM_tip_12));
            }
            mAnchorFunctionDialog.setGiftMusicOn(luxGiftView.isSoundEnabled());
        }

        @Override
        public void onAnimateClick() {
            luxGiftView.setGiftEnabled(!luxGiftView.isGiftEnabled());
            if (luxGiftView.isGiftEnabled()) {
                showToastLong(getResources().getString(R.string.ROOM_tip_13));
            } else {
                showToastLong(getResources().getString(R.string.ROOM_tip_14));
            }
            mAnchorFunctionDialog.setAnimateOn(luxGiftView.isGiftEnabled());
        }

        @Override
        public void onBeautyOptionClick() {
            showBeautyOpDialog();
        }

        @Override
        public void onMirrorClick() {
            mMirrorPush = !mMirrorPush;
            mPublisher.setFrontCameraMirror(mMirrorPush);
            mAnchorFunctionDialog.setMirrorOn(mMirrorPush);
        }

        @Override
        public void onPayModeClick() {
            if (hasStartShow) {
                mPayMode = !mPayMode;
                mAnchorFunctionDialog.setPayModeOn(mPayMode);
                if (mPayMode) {
                    beginPayMode();
                } else {
                    endPayMode();
                }
            }
        }

        @Override
        public void onGameClick() {
            showGameListDialog();
        }

        @Override
        public void onPkClick() {
            showPKToDialog();
        }
    }

    /**
     * Each slider updates the stored value only when the filter supports that effect, and maps it
     * the same way as initPush.
     */
    private class MyBeautyOptionListener implements BeautyOptionDialog.BeautyOptionListener {

        @Override
        public void onGrindChanged(float value) {
            if (mImgFilter != null && mImgFilter.isGrindRatioSupported()) {
                nowGrind = value;
                mImgFilter.setGrindRatio(nowGrind / 100);
            }
        }

        @Override
        public void onRedChanged(float value) {
            if (mImgFilter != null && mImgFilter.isRuddyRatioSupported()) {
                nowRed = value;
                mImgFilter.setRuddyRatio((nowRed / 50) - 1.0f);
            }
        }

        @Override
        public void onWhiteChanged(float value) {
            if (mImgFilter != null && mImgFilter.isWhitenRatioSupported()) {
                nowWhite = value;
                mImgFilter.setWhitenRatio(nowWhite / 100);
            }
        }
    }

    /**
     * Leaving a chat returns to the private message list.
     */
    private class MyChatListener implements ChatFragment.ChatListener {

        @Override
        public void onBack() {
            mFragmentManager.remove(mChatFragment);
            mChatFragment = null;
            showPrivateFragment();
        }
    }

    private class MyOnBackListener implements ContributionFragment.OnBackListener {

        @Override
        public void onBackClick() {
            mFragmentManager.remove(mContributionFragment);
            mContributionFragment = null;
        }
    }

    /**
     * isGlobal is sent as "1" or "0"; going back only hides the fragment.
     */
    private class MyHongBaoListener implements FaHongBaoFragment.HongBaoListener {

        @Override
        public void onBack() {
            mFragmentManager.hide(mFaHongBaoFragment);
        }

        @Override
        public void onSend(String count, String total, boolean isGlobal, String msg) {
            sendPacket(mRoomNumber, total, count, isGlobal ? "1" : "0", msg);
        }
    }


    private void onSelfConnected() {

    }

    private void onSelfDisConnected() {

    }


    /**
     * Avatar URLs per user id, filled from pool threads, hence the synchronized getUserAvatar.
     */
    private HashMap<String, String> mAvatars;

    /**
     * A sender id that is not a number, or not above 0, gets no avatar, e.g. "0" or "abc";
     * otherwise the avatar URL is looked up.
     */
    private void formatFlyItem(CostumFlyMsgExtra extra, int type, String msg, String fromid) {
        FlyMsgItem flyMsgItem = new FlyMsgItem();
        flyMsgItem.msg = msg;
        flyMsgItem.type = type;
        try {
            long id = Long.valueOf(fromid);
            if (id > 0) {
                flyMsgItem.avatar = getUserAvatar(fromid);
            } else {
                flyMsgItem.avatar = null;
            }
        } catch (Exception e) {
            flyMsgItem.avatar = null;
        }
        roomFlyMsgFL.showFlyMsg(extra, flyMsgItem);
    }

    /**
     * The room owner's URL uses the known avatar update time; any other user gets a URL stamped
     * with the time they were first seen, and the cache keeps that URL for their later messages.
     */
    private synchronized String getUserAvatar(String userid) {
        String ret = null;
        if (mRoomInfo.userid.equals(userid)) {
            ret = ApiEndpoints.buildAvatarUrl(userid, mRoomInfo.update_avatar_time);
        } else {
            if (mAvatars == null) {
                mAvatars = new HashMap<>();
            }
            ret = mAvatars.get(userid);
            if (TextUtils.isEmpty(ret)) {
                ret = ApiEndpoints.buildAvatarUrl(userid, String.valueOf(DateUtils.now()));
            }
            mAvatars.put(userid, ret);
        }
        return ret;
    }

    /**
     * A lost room socket shows the socket error dialog through the shared dialog event.
     */
    @Override
    protected void onRoomConnectClosed() {
        super.onRoomConnectClosed();
        dialogData.postRoomDisconnect();
    }


    private RtmpErrorDialog mRtmpErrorConfirm; // rtmp错误提示弹框
    private SocketErrorDialog mSocketErrorConfirm; // socket错误提示弹框
    private DeviceErrorDialog mDeviceErrorConfirm; // 设备错误弹框
    private ForceCloseDialog mForceCloseTip; // 管理员强制关闭的提示
    private CutoffDialog mCutOffTip; // 被禁止直播的提示


    /**
     * Confirming resumes the streamer and camera and pushes again; cancelling closes the
     * broadcast. The dialog is built once and reused.
     */
    private void showRtmpError() {
        if (mRtmpErrorConfirm == null) {
            mRtmpErrorConfirm = new RtmpErrorDialog(this);
            mRtmpErrorConfirm.setListener(new RtmpErrorDialog.RtmpErrorListener() {
                @Override
                public void onConfirm() {
                    mPublisher.onResume();
                    mPublisher.startCameraPreview();
                    startPush();
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
        }
        mRtmpErrorConfirm.show();
    }

    /**
     * Confirming reconnects the socket; cancelling closes the broadcast.
     */
    private void showSocketError() {
        if (mSocketErrorConfirm == null) {
            mSocketErrorConfirm = new SocketErrorDialog(this);
            mSocketErrorConfirm.setListener(new SocketErrorDialog.SocketErrorListener() {
                @Override
                public void onConfirm() {
                    connectRoom();
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
        }
        mSocketErrorConfirm.show();
    }

    private void showDeviceError() {
        if (mDeviceErrorConfirm == null) {
            mDeviceErrorConfirm = new DeviceErrorDialog(this);
            mDeviceErrorConfirm.setListener(new DeviceErrorDialog.DeviceErrorListener() {
                @Override
                public void onConfirm() {
                    mPublisher.onResume();
                    mPublisher.startCameraPreview();
                    startPush();
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
        }
        mDeviceErrorConfirm.show();
    }

    private void showForceClose() {
        if (mForceCloseTip == null) {
            mForceCloseTip = new ForceCloseDialog(this);
            mForceCloseTip.setListener(new ForceCloseDialog.ForceCloseListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            });
        }
        mForceCloseTip.show();
    }


    private void showCutOffTip() {
        if (mCutOffTip == null) {
            mCutOffTip = new CutoffDialog(this);
            mCutOffTip.setCutoffListener(new CutoffDialog.CutoffListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            });
        }
        mCutOffTip.show();
    }


    /**
     * Main-thread entry for the shared dialog event; the tag decides which dialog opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDialog(DialogData data) {
        if (data.tag == DialogData.PUSH_DISCONNECT) {
            showRtmpError();
        } else if (data.tag == DialogData.ROOM_DISCONNECT) {
            showSocketError();
        } else if (data.tag == DialogData.DEVICE_ERROR) {
            showDeviceError();
        } else if (data.tag == DialogData.CUT_OFF) {
            showCutOffTip();
        } else if (data.tag == DialogData.FORCE_CLOSE) {
            showForceClose();
        }
    }

    private DianZanData dianZanData = new DianZanData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowHeart(DianZanData data) {
        heartPL.addHeart();
    }

    /**
     * Keeps the admin list free of duplicates and tells the current user when they were made an
     * admin.
     */
    @Override
    protected void onAddAdmin(AddAdmin addAdmin) {
        super.onAddAdmin(addAdmin);
        if (!mAdminList.contains(addAdmin.getUserid())) {
            mAdminList.add(addAdmin.getUserid());
        }
        if (addAdmin.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.showRoomTipOne();
        }
    }

    /**
     * remove is called with a String, so it removes the matching id rather than an index.
     */
    @Override
    protected void onDelAdmin(DelAdmin delAdmin) {
        if (mAdminList.contains(delAdmin.getUserid())) {
            mAdminList.remove(delAdmin.getUserid());
        }
        if (delAdmin.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.showRoomTipTwo();
        }
    }


    /**
     * Viewer requests are answered one at a time: the list queues them and isWanConfirmHanding is
     * true while a dialog is being worked through.
     */
    private WanApplyDialog mWanFromViewer;
    private ArrayList<WanApplyInfo> mWanApplays;
    private boolean isWanConfirmHanding = false;

    /**
     * Synchronized with onShowReceiveWan so the queue and the flag change together; only the
     * request that finds no dialog in progress triggers the display.
     */
    @Override
    protected synchronized void onGetWanApply(WanApplyInfo wanApplyInfo) {
        super.onGetWanApply(wanApplyInfo);
        if (mWanApplays == null) {
            mWanApplays = new ArrayList<>();
        }
        mWanApplays.add(wanApplyInfo);
        if (!isWanConfirmHanding) {
            isWanConfirmHanding = true;
            showReceiveWanConfirm();
        }
    }

    private ReceiveWanData receiveWanData = new ReceiveWanData();

    private void showReceiveWanConfirm() {
        EventBus.getDefault().post(receiveWanData);
    }

    /**
     * Takes the oldest request and shows it; each answer calls this method again directly to show
     * the next one, and an empty queue clears the flag. A refusal is sent with id "0".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void onShowReceiveWan(ReceiveWanData data) {
        if (mWanApplays.size() <= 0) {
            isWanConfirmHanding = false;
        } else {
            WanApplyInfo wanApplyInfo = mWanApplays.remove(0);
            if (wanApplyInfo != null) {
                if (mWanFromViewer == null) {
                    mWanFromViewer = new WanApplyDialog(this);
                    mWanFromViewer.setListener(new WanApplyDialog.WanApplyListener() {
                        @Override
                        public void onAgree(WanApplyInfo wanApply) {
                            returnZhuboPlay(wanApply.getId(), wanApply.getUserid(), wanApply.getTitle(), wanApply.getMoney());
                            onShowReceiveWan(null);
                        }

                        @Override
                        public void onRefuse(WanApplyInfo wanApply) {
                            returnZhuboPlay("0", wanApply.getUserid(), wanApply.getTitle(), wanApply.getMoney());
                            onShowReceiveWan(null);
                        }
                    });
                }
                mWanFromViewer.setApplyInfo(wanApplyInfo);
                mWanFromViewer.show();

            }
        }
    }

    private ShangMaiData shangMaiData = new ShangMaiData();

    /**
     * Ignores the echo of the anchor's own number; a viewer joining starts RTC on the room number
     * channel.
     */
    @Override
    protected void onSomeOneShangMai(ShangMaiInfo shangMaiInfo) {
        super.onSomeOneShangMai(shangMaiInfo);
        if (!shangMaiInfo.getUsernumber().equals(App.getApp().getUserInfo().usernumber)) {
            shangMaiData.info = shangMaiInfo;
            EventBus.getDefault().post(shangMaiData);
        }
    }

    private XiaMaiData xiaMaiData = new XiaMaiData();

    @Override
    protected void onSomeOneXiaMai(XiaMaiInfo xiaMaiInfo) {
        super.onSomeOneXiaMai(xiaMaiInfo);
        EventBus.getDefault().post(xiaMaiData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerShangMai(ShangMaiData data) {
        startRTC(mRoomNumber);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerXiaMai(XiaMaiData data) {
        stopRTC();
    }

    private PkApplyDialog mPkFromDialog;

    private PKFromZhuBoData pkFromZhuBoData = new PKFromZhuBoData();

    /**
     * Passes the request to the main thread, where the dialog answers with the requesting room,
     * this room and the asked duration.
     */
    @Override
    protected void onGetPKApply(PKApplyInfo pkApplyInfo) {
        super.onGetPKApply(pkApplyInfo);
        pkFromZhuBoData.info = pkApplyInfo;
        EventBus.getDefault().post(pkFromZhuBoData);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowPKReceiveConfirm(PKFromZhuBoData data) {
        if (mPkFromDialog == null) {
            mPkFromDialog = new PkApplyDialog(this);
            mPkFromDialog.setListener(new PkApplyDialog.PkApplyListener() {
                @Override
                public void onAgree(PKApplyInfo pkApplyInfo) {
                    agreeZhuboPK(pkApplyInfo.from, mRoomNumber, pkApplyInfo.time);
                }

                @Override
                public void onRefuse(PKApplyInfo pkApplyInfo) {
                    refuseZhuboPK(pkApplyInfo.from, mRoomNumber, pkApplyInfo.time);
                }
            });
        }
        mPkFromDialog.setApplyInfo(data.info);
        mPkFromDialog.show();
    }

    private PKValueView pkvv;
    private PKStartData pkStartData = new PKStartData();
    private boolean pkStart;
    private PKStartInfo mPKInfo;

    /**
     * The start time is taken on receipt so the countdown subtracts the time since then. With
     * rooms 1001 and 1002 the channel is "1001pk1002", and its "pk" makes startRTC call
     * changePKStatus.
     */
    @Override
    protected void onGetPKStart(PKStartInfo pkStartInfo) {
        super.onGetPKStart(pkStartInfo);
        mPkStartTime = DateUtils.now();
        pkStart = true;
        mPKInfo = pkStartInfo;
        pkStartData.channel = mPKInfo.from + "pk" + mPKInfo.to;
        EventBus.getDefault().post(pkStartData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKShangMai(PKStartData data) {
        startRTC(data.channel);
    }

    private PKEndData pkEndData = new PKEndData();

    /**
     * pkStart is cleared before the event is posted, so changePKStatus takes the result branch.
     */
    @Override
    protected void onGetPKEnd(PKEndInfo pkEndInfo) {
        super.onGetPKEnd(pkEndInfo);
        pkStart = false;
        pkEndData.winner = pkEndInfo.winner;
        EventBus.getDefault().post(pkEndData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKEnd(PKEndData data) {
        changePKStatus(data.winner);
    }

    private PKValueData pkValueData = new PKValueData();

    /**
     * Score updates are posted so the PK bar changes on the main thread.
     */
    @Override
    protected void onGetPKValue(PKValueInfo pkValueInfo) {
        super.onGetPKValue(pkValueInfo);
        pkValueData.info = pkValueInfo;
        EventBus.getDefault().post(pkValueData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKValueChange(PKValueData data) {
        pkvv.setScores(data.info.from, data.info.to);
    }

    /**
     * Acts only when the current user is the one cut off: push and socket stop before the notice
     * opens.
     */
    @Override
    protected void onCutOff(UAAInfo uaaInfo) {
        super.onCutOff(uaaInfo);
        if (uaaInfo.getUserid().equals(App.getApp().getUserInfo().userid)) {
            stopPush();
            disconnectFromService();
            dialogData.postCutOff();
        }
    }

    /**
     * Ends the show, stops pushing and disconnects before the notice is posted.
     */
    @Override
    protected void onForceClose() {
        super.onForceClose();
        endShow();
        stopPush();
        disconnectFromService();
        dialogData.postForceColse();
    }

    private KickOutData kickOutData = new KickOutData();

    /**
     * Stops the push, ends any co-host link and disconnects before the kick notice is posted.
     */
    @Override
    protected void onKickOut(KickOutInfo kickOutInfo) {
        super.onKickOut(kickOutInfo);
        kickOutData.info = kickOutInfo;
        stopPush();
        if (isLianMai) {
            finishLianMai();
        }
        disconnectFromService();
        EventBus.getDefault().post(kickOutData);
    }

    private KickOutDialog mKickOutTip; // 被踢出直播间的提示

    /**
     * The dialog's confirm button closes the broadcast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowKickOutTip(KickOutData data) {
        if (mKickOutTip == null) {
            mKickOutTip = new KickOutDialog(this);
            mKickOutTip.setTargetId(mRoomNumber);
            mKickOutTip.bindKickInfo(data.info);
            mKickOutTip.setListener(new KickOutDialog.KickOutListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            });
        }
        mKickOutTip.show();
    }

    private DaShangData daShangData = new DaShangData();
    private GiftDialog mDaShangTip; // 打赏弹窗

    /**
     * A game win opens a gift dialog; sending gives one gift to the room owner.
     */
    @Override
    protected void onGameWin(GameWinInfo gameWinInfo) {
        super.onGameWin(gameWinInfo);
        daShangData.info = gameWinInfo;
        EventBus.getDefault().post(daShangData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNeedDaShang(DaShangData data) {
        if (mDaShangTip == null) {
            mDaShangTip = new GiftDialog(this);
            mDaShangTip.setSendListener(new GiftDialog.GiftSendListener() {
                @Override
                public void onSend(String giftid) {
                    sendGift(giftid, 1, 1, mRoomInfo.userid, "", App.getApp().getUserInfo()
                            .userid, App.getApp().getUserInfo().nickname, "", mRoomInfo.showid, mRoomNumber);
                }
            });
        }
        GameWinInfo info = data.info;
        mDaShangTip.bindGift(info.getGiftid(), info.getGiftimg(), info.getGiftprice());
        mDaShangTip.show();
    }


    /**
     * Shows the password row and opens the share page right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetRoomPwd(PwdShowData data) {
        tv_pwd.setText(data.pwd);
        pwdLL.setVisibility(View.VISIBLE);
        showPwdDialog();
    }

    /**
     * The event carries no data; the label is read again from mRoomInfo, which checkRefreshInfo
     * has just updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomPointChange(RoomPointChangeData data) {
        tv_totalpoint.setText(mRoomInfo.totalpoint);
    }

    private RoomPointChangeData roomPointChangeData = new RoomPointChangeData();

    /**
     * Slides a red pack notification in from the top over 150 ms and shows it for 1000 ms, with
     * who grabbed it, how much, and the balance unit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedPackResult(RedPackResultData data) {
        NotificationConfig config = new NotificationConfig.Builder().setAnimDuration(150).setDisplayDuration(1000).build();
        View redpackNotifyView = LayoutInflater.from(this).inflate(R.layout.layout_redpack_notification, null);
        HBQInfo hbqInfo = data.hbqInfo;
        TextView tv_who = (TextView) redpackNotifyView.findViewById(R.id.tv_who);
        tv_who.setText(hbqInfo.getUsername());
        TextView tv_num = (TextView) redpackNotifyView.findViewById(R.id.tv_num);
        tv_num.setText(hbqInfo.getGet());
        TextView tv_unit = (TextView) redpackNotifyView.findViewById(R.id.tv_unit);
        tv_unit.setText(App.getApp().getAppConfig().balance_name);
        NotificationView.build(this, Effects.slideOnTop, R.id.notifyFL, redpackNotifyView, config).show();
    }

    /**
     * Runs the database count on a pool thread by calling the background subscriber directly with
     * a null event.
     */
    private void countUnread() { // 计算未读消息提示
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                onNewXmppMessage(null);
            }
        });
    }

    /**
     * Runs off the main thread because it reads every conversation from the database; the summed
     * unread count is posted for the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        ArrayList<Conversation> conversations = (ArrayList<Conversation>) App.getApp().getUserDB().conversationDao().getAll();
        int sum = 0;
        if (conversations != null && conversations.size() != 0) {
            for (Conversation conversation : conversations) {
                sum += conversation.unreadcount;
            }
        }
        UnreadCount unreadCount = new UnreadCount(sum);
        EventBus.getDefault().post(unreadCount);
    }

    /**
     * Any unread message, even one, shows the badge.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showUnreadCount(UnreadCount unreadCount) {
        if (unreadCount.count > 0) {
            roombottomiconView.setUnreadVisible(true);
        } else {
            roombottomiconView.setUnreadVisible(false);
        }
    }

    private PayTypeDialog payTypeDialog;

    /**
     * Built once; the choice decides the charge channel for the amount stored by onSendRmbGift.
     */
    private void showPayDialog() {
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(FullScreenPushActivity.this);
            payTypeDialog.setListener(new PayTypeDialog.PayTypeListener() {
                @Override
                public void onWechatPay() {
                    wxPay();
                }

                @Override
                public void onAlipay() {
                    aliPay();
                }
            });
        }
        payTypeDialog.show();
    }

    private IWXAPI WXApi;

    /**
     * Asks the server for a charge of payRMB tied to the gift and the room owner. A "200" reply is
     * copied field by field into a PayReq and sent to WeChat; other codes show the server message
     * or a default, and parse errors show a parse toast.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            WXApi.registerApp("YOUR_WX_APP_ID");
        }
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("amount", payRMB);
        if (payTag == PAY_GIFT) {
            actionParam.put("paytype", "gift_" + payGiftId);
            actionParam.put("agentid", mRoomInfo.userid);
        }
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/wx/android?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String content) {
                try {
                    WxPayResponse wxPayResponse = new Gson().fromJson(content, WxPayResponse.class);
                    if (wxPayResponse.getApi_code().equals("200")) {
                        PayReq payReq = new PayReq();
                        payReq.appId = wxPayResponse.appid;
                        payReq.partnerId = wxPayResponse.partnerid;
                        payReq.prepayId = wxPayResponse.prepayid;
                        payReq.nonceStr = wxPayResponse.noncestr;
                        payReq.timeStamp = wxPayResponse.timestamp;
                        payReq.packageValue = wxPayResponse.packageValue;
                        payReq.sign = wxPayResponse.sign;
                        WXApi.sendReq(payReq);
                    } else {
                        showToastShort(wxPayResponse.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Builds a query by joining the parameters with "&" in the order they were added, e.g.
     * "extra=U123_6&from=android&type=weixin...", and opens the H5 pay page in a web view.
     */
    private void wxH5Pay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        actionParam.put("from", "android");
        actionParam.put("type", "weixin");
        actionParam.put("amount", payRMB);
        actionParam.put("paytype", "gift_" + payGiftId);
        actionParam.put("agentid", mRoomInfo.userid);
        ArrayList<RequestParam.ParamKV> params = actionParam.getParams();
        String content = "";
        for (int i = 0; i < params.size(); i++) {
            RequestParam.ParamKV paramKV = params.get(i);
            if (i == 0) {
                content += paramKV.getKey() + "=" + paramKV.getValue();
            } else {
                content += "&" + paramKV.getKey() + "=" + paramKV.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + content);
        WebActivity.startFrom(this, intent);
    }

    /**
     * A "200" reply opens AliPayActivity with the order fields and price; other codes and parse
     * errors show a toast as in wxPay.
     */
    private void aliPay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("amount", payRMB);
        if (payTag == PAY_GIFT) {
            actionParam.put("paytype", "gift_" + payGiftId);
            actionParam.put("agentid", mRoomInfo.userid);
        }
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/zfb/android?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String content) {
                try {
                    AliPayResponse aliPayResponse = new Gson().fromJson(content, AliPayResponse.class);
                    if (aliPayResponse.getApi_code().equals("200")) {
                        Intent intent = new Intent(FullScreenPushActivity.this, AliPayActivity.class);
                        intent.putExtra("price", payRMB);
                        intent.putExtra("orderid", aliPayResponse.orderid);
                        intent.putExtra("body", aliPayResponse.info_order);
                        intent.putExtra("notifyurl", aliPayResponse.notify_url);
                        intent.putExtra("partner", aliPayResponse.partner);
                        intent.putExtra("private", aliPayResponse.private_key);
                        intent.putExtra("seller", aliPayResponse.seller_email);
                        startActivity(intent);
                    } else {
                        showToastShort(aliPayResponse.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Same as wxH5Pay but with type "alipay".
     */
    private void aliH5Pay() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        actionParam.put("from", "android");
        actionParam.put("type", "alipay");
        actionParam.put("amount", payRMB);
        actionParam.put("paytype", "gift_" + payGiftId);
        actionParam.put("agentid", mRoomInfo.userid);
        ArrayList<RequestParam.ParamKV> params = actionParam.getParams();
        String content = "";
        for (int i = 0; i < params.size(); i++) {
            RequestParam.ParamKV paramKV = params.get(i);
            if (i == 0) {
                content += paramKV.getKey() + "=" + paramKV.getValue();
            } else {
                content += "&" + paramKV.getKey() + "=" + paramKV.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + content);
        WebActivity.startFrom(this, intent);
    }

    /**
     * The PK reset clears the PK bar and then leaves the RTC channel.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PK_RESET:
                pkvv.reset();
                stopRTC();
                break;
        }
    }

    /**
     * Forwards messages only while the activity is still reachable through the weak reference.
     */
    private class ActivityHandler extends Handler {
        private WeakReference<FullScreenPushActivity> activityRef;

        public ActivityHandler(FullScreenPushActivity activity) {
            activityRef = new WeakReference<FullScreenPushActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FullScreenPushActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

}
