/*
 * Runs the viewer screen of a live room. It plays the room's pull stream in vv_live, lays chat,
 * gift, red-pack, user-list and game widgets over it, and turns room socket callbacks inherited
 * from ViewerActivity into screen changes. Many callbacks only fill a reused data object and post
 * it on EventBus, and the matching @Subscribe(threadMode = MAIN) method applies it on the main
 * thread. Setup runs in onCreate (EventBus and widget registration), afterOnCreate (publisher,
 * fragment switcher, admin list) and the first onResume (room views and socket connection); an
 * opened socket starts the video, and onDestroy undoes all of it. Drags on touchView and swipes
 * reported by roomwebRL slide the overlay panels, with hasTransViewRight, hasTransGameRight and
 * hasTransViewDown recording where each panel rests, while a KSYAgoraStreamer is prepared so the
 * viewer can publish a camera, and paid gifts go through WeChat or Alipay orders.
 */
package com.bratetix.onetwo.module.room.viewer;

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
import com.bratetix.live.entity.BeginPayInfo;
import com.bratetix.live.entity.ByeInfo;
import com.bratetix.live.entity.CostumFlyMsgExtra;
import com.bratetix.live.entity.DelAdmin;
import com.bratetix.live.entity.GameWinInfo;
import com.bratetix.live.entity.HBFInfo;
import com.bratetix.live.entity.HBQInfo;
import com.bratetix.live.entity.KickOutInfo;
import com.bratetix.live.entity.LianMaiRequestInfo;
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
import com.bratetix.live.entity.WanRefuseInfo;
import com.bratetix.live.entity.WelcomInfo;
import com.bratetix.live.entity.XiaMaiInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.alipay.AliPayActivity;
import com.bratetix.onetwo.application.FragmentSwitcher;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.db.message.Conversation;
import com.bratetix.onetwo.module.login.LoginActivity;
import com.bratetix.onetwo.module.message.event.NewXmppMessageEvent;
import com.bratetix.onetwo.module.personal.balance.MyBalance2Activity;
import com.bratetix.onetwo.module.room.RedPackResultData;
import com.bratetix.onetwo.module.room.UnreadCount;
import com.bratetix.onetwo.module.room.WatchLiveActivity;
import com.bratetix.onetwo.module.room.anchor.AgoraStreamerHolder;
import com.bratetix.onetwo.module.room.anchor.BeautyOptionDialog;
import com.bratetix.onetwo.module.room.anchor.RoomPointChangeData;
import com.bratetix.onetwo.module.room.base.ViewerActivity;
import com.bratetix.onetwo.module.room.contribution.ContributionFragment;
import com.bratetix.onetwo.module.room.extra.AgreeLianMaiData;
import com.bratetix.onetwo.module.room.extra.CutoffDialog;
import com.bratetix.onetwo.module.room.extra.DaShangData;
import com.bratetix.onetwo.module.room.extra.DialogData;
import com.bratetix.onetwo.module.room.extra.DianZanData;
import com.bratetix.onetwo.module.room.extra.ForceCloseDialog;
import com.bratetix.onetwo.module.room.extra.GameListDialog;
import com.bratetix.onetwo.module.room.extra.GameSelectListener;
import com.bratetix.onetwo.module.room.extra.GiftDialog;
import com.bratetix.onetwo.module.room.extra.KickOutData;
import com.bratetix.onetwo.module.room.extra.KickOutDialog;
import com.bratetix.onetwo.module.room.extra.LianMaiConfrimData;
import com.bratetix.onetwo.module.room.extra.LianMaiRequestDialog;
import com.bratetix.onetwo.module.room.extra.PKEndData;
import com.bratetix.onetwo.module.room.extra.PKStartData;
import com.bratetix.onetwo.module.room.extra.PKValueData;
import com.bratetix.onetwo.module.room.extra.PKValueView;
import com.bratetix.onetwo.module.room.extra.PaymodeEndTipDialog;
import com.bratetix.onetwo.module.room.extra.PaymodeTipDialog;
import com.bratetix.onetwo.module.room.extra.PkInviteDialog;
import com.bratetix.onetwo.module.room.extra.RoomStatusData;
import com.bratetix.onetwo.module.room.extra.ShangMaiData;
import com.bratetix.onetwo.module.room.extra.SocketErrorDialog;
import com.bratetix.onetwo.module.room.extra.Touch;
import com.bratetix.onetwo.module.room.extra.VideoStatusData;
import com.bratetix.onetwo.module.room.extra.WanRefuseData;
import com.bratetix.onetwo.module.room.extra.WanRefuseDialog;
import com.bratetix.onetwo.module.room.extra.XiaMaiData;
import com.bratetix.onetwo.module.room.guanli.GuanLiFragment;
import com.bratetix.onetwo.module.room.guanli.admin.AdminListFragment;
import com.bratetix.onetwo.module.room.guanli.black.BlackListFragment;
import com.bratetix.onetwo.module.room.guibin.GuiBinListFragment;
import com.bratetix.onetwo.module.room.privatemsg.ChatFragment;
import com.bratetix.onetwo.module.room.privatemsg.PrivateMsgFragment;
import com.bratetix.onetwo.module.room.shouhu.ShouHuListFragment;
import com.bratetix.onetwo.module.room.userinfo.AddZhuBoTagActivity;
import com.bratetix.onetwo.module.room.userinfo.UserCardFragment;
import com.bratetix.onetwo.module.room.viewer.finished.FinishedFragment;
import com.bratetix.onetwo.module.setting.help.FeedBackActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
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
import com.bratetix.onetwo.widget.view.RoomFollowTipView;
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
import com.bratetix.onetwo.widget.view.wawacontrol.WaWaControlRL;
import com.bratetix.onetwo.widget.view.wawaroombottom.WaWaRoomBottomRL;
import com.ksyun.media.diversity.agorastreamer.agora.kit.KSYAgoraStreamer;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYHardwareDecodeWhiteList;
import com.ksyun.media.player.KSYMediaPlayer;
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

import lib.notification.NotificationConfig;
import lib.notification.Effects;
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
 * Implements View.OnTouchListener for touchView only, plus the streamer's error and info listeners
 * for the publisher set up in initPush; onClick is overridden from the base class and extended
 * with this screen's own view ids.
 */
public class FullScreenPullActivity extends ViewerActivity implements View.OnTouchListener, KSYStreamer.OnErrorListener, KSYStreamer.OnInfoListener {
    /**
     * Log tag shared by every streamer info and error line written in onInfo and onError.
     */
    private static final String RTMP_TAG = "RTMP_TAG";

    /**
     * Pull URL last copied from mRoomInfo.download_video_add by startVideo; an empty value makes
     * startVideo leave the player untouched.
     */
    private String mPullAddress;
    private RelativeLayout parentRL;
    private KSYTextureView vv_live;
    private KSYTextureView vv_lianmai;
    private ImageView iv_cover;
    private ImageView iv_bg_video;
    private ImageView iv_bg_surface;
    private FrameLayout glviewFL;
    private RoomGiftRL roomgiftRL;
    private RelativeLayout roomviewRL;
    private RoomWebRL roomwebRL;
    private RoomBottomIconView roombottomiconView;
    private PeriscopeLayout heartPL;
    private View touchView;
    private RoomEditView roomEditView;
    private LuxGiftView luxGiftView;
    private ShowingGiftRL showingGiftRL;
    private RoomFlyMsgFL roomFlyMsgFL;
    private AnchorInfoRL anchorInfoRL;
    private RoomUserListRL roomUserListRL;
    private ImageView iv_exit;
    private LinearLayout totalpointLL;
    private TextView tv_pointname;
    private TextView tv_totalpoint;
    private LinearLayout numberLL;
    private TextView tv_roomnumber;
    private RedPackFramLayout redpackFL;
    private ServiceRedPackFramLayout serviceredpackFL;
    private RoomMsgRL roomMsgRL;
    private FrameLayout extraFL;
    private ImageView iv_shouhu;
    private PKValueView pkvv;
    private TextView tv_lianmai_close;
    /**
     * Samples of the current touchView gesture in arrival order: index 0 is where the finger went
     * down and the last entry is the latest position. Created lazily by addTouch and emptied by
     * clearTouch at the end of each gesture.
     */
    private ArrayList<Touch> mTouches;
    private RoomInfo mRoomInfo;
    private String mRoomNumber;
    private FragmentSwitcher mFragmentManager;
    /**
     * User ids of room admins. getAdminList replaces it with an empty list and fills it from the
     * server; onAddAdmin and onDelAdmin keep it current from socket events. Passed to the user
     * card and GuanLi fragments as the "admins" argument.
     */
    private ArrayList<String> mAdminList;
    /**
     * Bitmaps decoded from R.drawable.lianmai_bg for the paused-video cover (mBGBMAbove), the RTC
     * background (mBGBMSurface) and the landscape-video background (mBGBMVideo). Each is recycled
     * and cleared when its view stops showing it, and again in onDestroy.
     */
    private Bitmap mBGBMAbove;
    private Bitmap mBGBMSurface;
    private Bitmap mBGBMVideo;
    /**
     * Set when the follow tip view is first added, so showFollowTip builds it at most once per
     * activity instance.
     */
    public boolean hasShowFollowTip = false;
    /**
     * The viewer's own video switch from the more-functions dialog. While false, non-manual pause
     * and resume events are only recorded in mVideoPause, and onSocketOpen does not start the
     * video.
     */
    private boolean mVideoOn = true;
    /**
     * True once lockXY has picked a direction for the current gesture; clearTouch unlocks it so
     * the next gesture chooses again.
     */
    private boolean lockXY = false;
    /**
     * Direction picked by lockXY; at most one of these four is true, and the touch handler checks
     * them in the order right, left, down, up.
     */
    private boolean moveDown = false;
    private boolean moveUp = false;
    private boolean moveLeft = false;
    private boolean moveRight = false;
    /**
     * True while the room overlay rests shifted right by touchView's width. Set by a committed
     * right swipe and cleared by a committed left swipe.
     */
    private boolean hasTransViewRight = false;
    /**
     * Touch mode only: true while the game web view rests shifted right, which is the first step
     * of a right swipe in that mode before the overlay itself can move.
     */
    private boolean hasTransGameRight = false;
    /**
     * True while the bottom panel and message list rest lowered, with the gift or game view pushed
     * down out of place. The swipe commit methods and the roomwebRL mode callbacks set it;
     * iconArrowClick reads it to pick the direction.
     */
    private boolean hasTransViewDown = false;
    /**
     * Duration for every slide animation; ViewPropertyAnimator reads it as milliseconds.
     */
    private long viewAniTime = 150;
    /**
     * Distance a swipe must cover to commit regardless of speed. These defaults are replaced in
     * onInitViews by one eighth of the screen width and one fourteenth of its height.
     */
    private float OFF_MOVE_X = 150;
    private float OFF_MOVE_Y = 150;
    /**
     * Counts started playbacks of vv_live. startVideo sets it to 1 and stops the old playback
     * first when it is above 0; stopVideo decrements it, so repeated stops drive it to 0 or below.
     */
    private int playcount = 0;
    /**
     * True when the stream is taller than wide and fills the view; false for landscape or square
     * streams, which are shown in a 4:3 window. Set from the player's size and prepare callbacks.
     */
    private boolean fullVideo = true;

    /**
     * True while a second player (vv_lianmai) has been started by startLianmaiVideo or
     * startLianmai1Video; both stop methods clear it.
     */
    private boolean isLianMaiVideo = false;
    /**
     * Width to height ratio of the large window; mesureLianmaiPosition derives lianmaiWindowHeight
     * from the screen width with it.
     */
    private double lianmaiWindowRate = 4.0f / 3.0f;
    /**
     * Geometry of the large window in pixels, filled once by mesureLianmaiPosition; a zero width
     * or height means not measured yet.
     */
    private int lianmaiWindowWidth;
    private int lianmaiWindowHeight;
    private int lianmaiWindowY;
    //小窗连麦2
    private int lianmaiWindowWidth1;
    /**
     * Geometry of the small window used by startPush and startLianmai1Video, filled once by
     * mesureLianmai1Position; zero means not measured yet.
     */
    private int lianmaiWindowHeight1;
    private int lianmaiWindowX1;
    private int lianmaiWindowY1;

    /**
     * Camera publisher taken from AgoraStreamerHolder and configured in initPush; startRTC and
     * startPush attach a preview surface to it, and releasePush detaches this activity's
     * listeners.
     */
    private KSYAgoraStreamer mPublisher;
    private boolean mMirrorPush = false;
    /**
     * Base resolution in pixels for the preview and encoded width; initPush derives the matching
     * height from the screen's aspect ratio.
     */
    private int defaultTargetResolution = 640;
    private int defaultPreviewResolution = 640;
    private GLSurfaceView mGLView;
    private ImgFilterBase mImgFilter;
    /**
     * Beauty levels on the dialog's 0 to 100 scale. Grind and white are applied as level / 100;
     * red is applied as level / 50 - 1, so 0, 50 and 100 become -1, 0 and 1.
     */
    private float nowGrind;
    private float nowWhite;
    private float nowRed;
    private boolean mIsBeautyOn = true;
    private boolean lighton = false;
    /**
     * True while a camera preview surface (mGLView) is attached, from startRTC or startPush until
     * stopRTC or stopPush. pausePush, resumePush, onKeyDown and onDestroy only act on the
     * publisher while it is set.
     */
    private boolean isLianMai = false;
    /**
     * Makes onResume run initRoomViews and connectRoom only on the first resume.
     */
    private boolean firstResume = true;

    private ShouHuListFragment mShouHuListFragment;
    private PrivateMsgFragment mPrivateMsgFragment;
    private ChatFragment mChatFragment;
    private GuanLiFragment mGuanLiFragment;
    private UserCardFragment mUserCardFragment;
    private AdminListFragment mAdminListFragment;
    private BlackListFragment mBlackListFragment;
    private GuiBinListFragment mGuiBinListFragment;
    private ContributionFragment mContributionFragment;
    private FaHongBaoFragment mFaHongBaoFragment;
    private FinishedFragment mFinishedFragment;
    private WanListFragment mWanListFragment;
    /**
     * Latest counts from the socket callbacks, passed to the GuiBin and finished fragments; they
     * stay null until the first count event arrives.
     */
    private String mViewerCount;
    private String mGuiBinCount;

    /**
     * PK data from the last start event and the local time it arrived; changePKStatus subtracts
     * the elapsed time from the PK length to start the countdown.
     */
    private PKStartInfo mPKInfo;
    private long mPkStartTime;
    private GiftDialog mDaShangTip;
    private WanRefuseDialog mWanRefusedDialog;
    private LianMaiRequestDialog mLianMaiRequestDialog;
    private WanApplyDialog mWanApplyConfirm;
    private CutoffDialog mCutOffTip;
    private ForceCloseDialog mForceCloseTip;
    private KickOutDialog mKickOutTip;
    private PaymodeTipDialog mPayModeInTip;
    private PaymodeEndTipDialog mPayModeEndTip;
    private String paymodePrice;
    private ViewFunctionDialog mViewFunctionDialog;
    private PkInviteDialog mPKToDialog;
    private BeautyOptionDialog mBeautyOpDialog;
    private GameListDialog mGameListDialog;
    private RoomFollowTipView mRoomFollowTipView;
    private SocketErrorDialog mSocketErrorConfirm;

    private TextView tv_video_above;
    /**
     * Cached thread pool created on first use by the operate methods and countUnread; onDestroy
     * shuts it down.
     */
    private ExecutorService mExecutorService;


    private ImageView iv_video_above;
    private boolean pkStart;
    private RoomStatusData roomStatusData = new RoomStatusData();
    private DianZanData dianZanData = new DianZanData();
    private VideoStatusData videoStatusData = new VideoStatusData();
    /**
     * Last pause state reported by non-manual video events. It is kept even while the viewer has
     * video switched off, so switching it back on can show the room's pause instead of starting
     * playback.
     */
    private boolean mVideoPause = false;
    private WanRefuseData wanRefuseData = new WanRefuseData();
    private AgreeLianMaiData agreeLianMaiData = new AgreeLianMaiData();
    private LianMaiConfrimData lianMaiConfrimData = new LianMaiConfrimData();
    private ShangMaiData shangMaiData = new ShangMaiData();
    private XiaMaiData xiaMaiData = new XiaMaiData();
    private PKStartData pkStartData = new PKStartData();
    private PKEndData pkEndData = new PKEndData();
    private PKValueData pkValueData = new PKValueData();
    private KickOutData kickOutData = new KickOutData();
    private DaShangData daShangData = new DaShangData();
    /**
     * Whether the room charges for watching; read from mRoomInfo in afterOnCreate and switched by
     * the pay-mode socket callbacks. When set, a closed room connection also stops the video.
     */
    private boolean isPayModeRoom = false;
    private VideoStartData videoStartData = new VideoStartData();
    private DialogData dialogData = new DialogData();
    private RoomPointChangeData roomPointChangeData = new RoomPointChangeData();
    private ImageView iv_top_back;
    private ImageView iv_top_charge;
    private ImageView iv_top_feedback;
    private TextView tv_top_balance;
    private FloatAdvFL floadAdvFL;
    private WaWaControlRL wawaControlRL;
    private WaWaRoomBottomRL wawaRoomBottomRL;
    private PayTypeDialog payTypeDialog;
    /**
     * Pending payment set by onSendRmbGift before the pay-type dialog opens; wxPay, aliPay and the
     * H5 variants read these when a method is chosen. payRMB holds the price as text.
     */
    private int payTag = PAY_GIFT;
    private String payRMB;
    private String payGiftId;
    //充值用


    private static final int PAY_GIFT = 0;

    /**
     * Retargets the caller's intent, keeping its extras, or builds an empty one; onGetIntent then
     * expects "roominfo" and "roomnumber" extras.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, FullScreenPullActivity.class);
        } else {
            intent.setClass(context, FullScreenPullActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_fullscreenpull);
    }

    /**
     * mRoomInfo must be present: afterOnCreate and most handlers dereference it without a null
     * check.
     */
    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mRoomInfo = (RoomInfo) intent.getSerializableExtra("roominfo");
        mRoomNumber = intent.getStringExtra("roomnumber");
    }

    /**
     * Registers on EventBus before super.onCreate so events posted while the base class runs its
     * setup hooks already reach this activity's subscribers. The widget fields are assigned only
     * in onFindView, so the register calls after super rely on that hook having run inside
     * super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

        showingGiftRL.register();
        roomFlyMsgFL.registerBus();
        anchorInfoRL.register();
        serviceredpackFL.register();
        redpackFL.register();
        roomUserListRL.register();
        roomMsgRL.register();
        wawaControlRL.register();
        wawaRoomBottomRL.register();

    }

    /**
     * Runs after the views exist. initPush must come before any startRTC or startPush call, and
     * mFragmentManager must exist before any show method puts a fragment into extraFL.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        isPayModeRoom = mRoomInfo.isPayMode();
        ImageLoader.loadSource(this, iv_cover, ApiEndpoints.resolveImageUrl(mRoomInfo.upload_cover));
        initPush();
        mFragmentManager = new FragmentSwitcher(this, R.id.extraFL);
        getAdminList();
        floadAdvFL.setAdvList(mRoomInfo.img_list);
        wawaRoomBottomRL.refresh(mRoomNumber);
    }

    /**
     * Fills the overlay from mRoomInfo; called once, from the first onResume. For a room that is
     * not the viewer's own and not yet followed (isfav not "1"), it schedules the follow tip 10 *
     * 1000 ms later. It dereferences the app's user info, so a logged-in user is assumed.
     */
    private void initRoomViews() {
        roomgiftRL.initData();
        roomwebRL.setRoomView(roomviewRL);
        if (mRoomInfo.userid.equals(App.getApp().getUserInfo().userid)) {
            //主播自己
            anchorInfoRL.setFollowEnabled(false);
        } else {
            anchorInfoRL.setFollowEnabled(true);
            if (!"1".equals(mRoomInfo.isfav)) {
                mHandler.sendEmptyMessageDelayed(MSG_TOGGLE_FOLLOW_TIP, 10 * 1000);
            }
        }
        roomwebRL.setRoomInfo(mRoomInfo);
        anchorInfoRL.setUserInfo(mRoomInfo);
        tv_pointname.setText(App.getApp().getAppConfig().point_name);
        tv_totalpoint.setText(mRoomInfo.totalpoint);
        tv_roomnumber.setText(mRoomNumber);
        roomUserListRL.setRoomNumber(mRoomNumber);
        roomUserListRL.reload();
        roomMsgRL.setRoomUserId(mRoomInfo.userid);
        // Fly messages stop above the message list, so their bottom is taken from its current top
        // here and kept in step later by onHeightChanged.
        roomFlyMsgFL.setBottomHeight(roomMsgRL.getMsgTop());
        // Starts the first unread-count query; the result comes back as an UnreadCount event
        // handled by showUnreadCount.
        countUnread();
    }

    /**
     * Binds the layout's view fields only; vv_lianmai, tv_lianmai_close and mGLView are created at
     * runtime instead.
     */
    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        vv_live = (KSYTextureView) findViewById(R.id.vv_live);
        iv_cover = (ImageView) findViewById(R.id.iv_cover);
        iv_video_above = (ImageView) findViewById(R.id.iv_video_above);
        tv_video_above = (TextView) findViewById(R.id.tv_video_above);
        iv_bg_video = (ImageView) findViewById(R.id.iv_bg_video);
        iv_bg_surface = (ImageView) findViewById(R.id.iv_bg_surface);
        glviewFL = (FrameLayout) findViewById(R.id.glviewFL);
        roomgiftRL = (RoomGiftRL) findViewById(R.id.roomgiftRL);
        roomviewRL = (RelativeLayout) findViewById(R.id.roomviewRL);
        roomwebRL = (RoomWebRL) findViewById(R.id.roomwebRL);
        heartPL = (PeriscopeLayout) findViewById(R.id.heartPL);
        roombottomiconView = (RoomBottomIconView) findViewById(R.id.roombottomiconView);
        touchView = (View) findViewById(R.id.touchView);
        roomEditView = (RoomEditView) findViewById(R.id.roomEditView);
        luxGiftView = (LuxGiftView) findViewById(R.id.luxGiftView);
        showingGiftRL = (ShowingGiftRL) findViewById(R.id.showingGiftRL);
        roomFlyMsgFL = (RoomFlyMsgFL) findViewById(R.id.roomFlyMsgFL);
        anchorInfoRL = (AnchorInfoRL) findViewById(R.id.anchorInfoRL);
        roomUserListRL = (RoomUserListRL) findViewById(R.id.roomUserListRL);
        iv_exit = (ImageView) findViewById(R.id.iv_exit);
        totalpointLL = (LinearLayout) findViewById(R.id.totalpointLL);
        tv_pointname = (TextView) findViewById(R.id.tv_pointname);
        tv_totalpoint = (TextView) findViewById(R.id.tv_totalpoint);
        numberLL = (LinearLayout) findViewById(R.id.numberLL);
        tv_roomnumber = (TextView) findViewById(R.id.tv_roomnumber);
        redpackFL = (RedPackFramLayout) findViewById(R.id.redpackFL);
        serviceredpackFL = (ServiceRedPackFramLayout) findViewById(R.id.serviceredpackFL);
        roomMsgRL = (RoomMsgRL) findViewById(R.id.roomMsgRL);
        extraFL = (FrameLayout) findViewById(R.id.extraFL);
        iv_shouhu = (ImageView) findViewById(R.id.iv_shouhu);
        pkvv = (PKValueView) findViewById(R.id.pkvv);
        floadAdvFL = (FloatAdvFL) findViewById(R.id.floadAdvFL);
        tv_top_balance = (TextView) findViewById(R.id.tv_top_balance);
        iv_top_charge = (ImageView) findViewById(R.id.iv_top_charge);
        iv_top_back = (ImageView) findViewById(R.id.iv_top_back);
        iv_top_feedback = (ImageView) findViewById(R.id.iv_top_feedback);
        wawaControlRL = (WaWaControlRL) findViewById(R.id.wawaControlRL);
        wawaRoomBottomRL = (WaWaRoomBottomRL) findViewById(R.id.wawaRoomBottomRL);
    }

    /**
     * Sizes that depend on the screen. On a 1080 x 1920 screen OFF_MOVE_X becomes 1080 / 8 = 135
     * and OFF_MOVE_Y the integer division 1920 / 14 = 137; the gift area is 1920 / 2.5 = 768 px
     * high, and both fly-message margins are set to minus the screen width.
     */
    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        roomFlyMsgFL.setHorizontalMargins(-DisplayUtils.getDisplayMetrics(this).widthPixels, -DisplayUtils.getDisplayMetrics(this).widthPixels);

        OFF_MOVE_X = DisplayUtils.getDisplayMetrics(this).widthPixels / 8;
        OFF_MOVE_Y = DisplayUtils.getDisplayMetrics(this).heightPixels / 14;

        showingGiftRL.setGiftHeight((int) (DisplayUtils.getDisplayMetrics(this).heightPixels / 2.5));
        mesureViewSize();
    }

    /**
     * Fits parentRL to a 3:4 (width:height) box between a 45 dp top bar and a 190 dp bottom bar.
     * At density 3 with 1800 px content height, contentH = 1800 - 135 - 570 = 1095 and contentW =
     * 821, which fits 1080 px less two 15 px margins. With 2400 px content height, contentW would
     * be 1271 > 1050, so the box becomes 1050 x 1400 instead.
     */
    private void mesureViewSize() {
        int topH = DisplayUtils.dpToPx(45, this);
        int bottomH = DisplayUtils.dpToPx(190, this);
        int contentH = DisplayUtils.getContentHeight(this) - topH - bottomH;
        int contentW = (int) (contentH / 4f * 3);

        int margin = DisplayUtils.dpToPx(5, this);
        int contentWidth = DisplayUtils.getDisplayMetrics(this).widthPixels - margin * 2;
        if (contentW > contentWidth) {
            contentH = (int) (contentWidth / 3f * 4);
            contentW = contentWidth;
        }

        ViewGroup.LayoutParams lp = parentRL.getLayoutParams();
        lp.width = contentW;
        lp.height = contentH;
        parentRL.setLayoutParams(lp);
    }

    /**
     * Wires every callback into this activity, so the player and widget listeners are in place
     * before the first onResume connects the room.
     */
    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_exit.setOnClickListener(this);
        totalpointLL.setOnClickListener(this);
        iv_shouhu.setOnClickListener(this);
        touchView.setOnTouchListener(this);
        iv_top_back.setOnClickListener(this);
        iv_top_charge.setOnClickListener(this);
        iv_top_feedback.setOnClickListener(this);
        // Width >= height, including a square stream, counts as landscape (fullVideo false).
        // Re-checking on every size change lets the layout follow a stream that switches
        // orientation mid-play.
        vv_live.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int i, int i1, int i2, int i3) {
                //视频大小改变
                if (iMediaPlayer.getVideoWidth() >= iMediaPlayer.getVideoHeight()) {
                    //宽大于高，横屏
                    fullVideo = false;
                } else {
                    //竖屏
                    fullVideo = true;
                }
                changeVideoSize();

            }
        });
        // Playback does not start on its own: startVideo only calls prepareAsync, and this
        // callback hides the cover image, lays out the view for the stream's orientation and then
        // calls start.
        vv_live.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                iv_cover.setImageBitmap(null);
                iv_cover.setVisibility(View.INVISIBLE);

                if (iMediaPlayer.getVideoWidth() >= iMediaPlayer.getVideoHeight()) {
                    //宽大于高，横屏
                    fullVideo = false;
                } else {
                    //竖屏
                    fullVideo = true;
                }
                changeVideoSize();
                vv_live.start();
            }
        });

        // Tapping a name in the message list opens that user's card; the list's height changes
        // also move the bottom limit of the fly messages.
        roomMsgRL.setListener(new RoomMsgRL.RoomMsgListener() {
            @Override
            public void onUserClick(String userId) {
                showUserInfo(userId);
            }

            @Override
            public void onHeightChanged(int newHeight) {
                roomFlyMsgFL.setBottomHeight(newHeight);
            }
        });

        // Both red-pack widgets claim through takePacket with the current room number; the outcome
        // arrives later through onTakeRedPackResult.
        redpackFL.setListener(new RedPackFramLayout.OpenListener() {
            @Override
            public void onOpen(String packetid) {
                takePacket(mRoomNumber, packetid);
            }
        });

        serviceredpackFL.setListener(new ServiceRedPackFramLayout.PackOpenListener() {
            @Override
            public void onPackOpened(String packetid) {
                takePacket(mRoomNumber, packetid);
            }
        });

        anchorInfoRL.setListener(new AnchorInfoRL.AnchorActionListener() {
            @Override
            public void onAvatarClick() {
                showUserInfo(mRoomInfo.userid);
            }

            @Override
            public void onFollowClick() {
                followUser(mRoomInfo.userid);
            }
        });

        // Gift sends carry the anchor as receiver and the current user as sender, together with
        // the room's showid and number.
        roomgiftRL.setListener(new RoomGiftRL.OnGiftSendListener() {
            @Override
            public void onSendGift(String giftid, int count, int allCount) {
                sendGift(giftid, count, allCount,
                        mRoomInfo.userid, mRoomInfo.nickname,
                        App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname,
                        "", mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void onSendRmbGift(String giftid, long price) {
                // Paid gifts do not go through sendGift: the price and gift id are stored first
                // because the choice made in the pay-type dialog later reads them in wxPay or
                // aliPay.
                payRMB = String.valueOf(price);
                payGiftId = giftid;
                payTag = PAY_GIFT;
                showPayDialog();
            }

            @Override
            public void onRedPackClick() {
                // Opens the red-pack form and also toggles the bottom panel through
                // iconArrowClick.
                showHongBaoView();
                iconArrowClick();
            }
        });

        // roomwebRL reports its own swipes and mode changes here, so gestures over the game web
        // view move the same panels as gestures on touchView.
        roomwebRL.setListener(new RoomWebRL.RoomWebListener() {
            @Override
            public void onTouchStart() {
                checkKeyBoard();
            }

            @Override
            public void onSwipeRight(float distance, float duration, ArrayList<Touch> touches) {
                doneTransViewRight(distance, duration, touches);
            }

            @Override
            public void onSwipeUp(float distance, float duration, ArrayList<Touch> touches) {
                doneTransViewUp(distance, duration, touches);
            }

            @Override
            public void onSwipeDown(float distance, float duration, ArrayList<Touch> touches) {
                doneTransViewDown(distance, duration, touches);
            }

            @Override
            public void onSwipeUpMove(float y) {
                transViewUp(y);
            }

            @Override
            public void onSwipeDownMove(float y) {
                transViewDown(y);
            }

            // Each mode callback puts the bottom panel and message list in a known place and sets
            // hasTransViewDown to match, so later swipes start from the right state. Cleared and
            // touch modes leave them at 0 with hasTransViewDown true; bottom mode raises them by
            // the game height with hasTransViewDown false.
            @Override
            public void onModeCleared() {
                roombottomiconView.showGift();
                roombottomiconView.animatePanelY(0, viewAniTime);
                roomMsgRL.animateOffsetY(0, viewAniTime);
                showRoomView();
                hasTransViewDown = true;
            }

            // Touch mode hides the overlay and resets hasTransGameRight, so the next right swipe
            // moves the game view first.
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
            public void onBottomModeEntered() {
                roombottomiconView.showGift();
                roombottomiconView.animatePanelY(-roomwebRL.getGameHeight(), viewAniTime);
                roomMsgRL.animateOffsetY(-roomwebRL.getGameHeight(), viewAniTime);
                showRoomView();
                hasTransViewDown = false;
            }

            @Override
            public void onChatClicked() {
                roomEditView.requestInputFocus();
            }

            @Override
            public void onGiftClicked() {
                // The no-argument doneTransViewUp always takes the commit path, raising the panel.
                doneTransViewUp();
            }

            @Override
            public void onCloseClicked() {
                finish();
            }
        });

        roombottomiconView.setListener(new RoomBottomIconView.RoomIconListener() {
            @Override
            public void onEdit() {
                // Commits the panel down before the input field takes focus.
                doneTransViewDown();
                roomEditView.requestInputFocus();
            }

            @Override
            public void onWanClick() {
                showWanList();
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
            public void onMoreClick() {
                showMoreDialog();
            }

            @Override
            public void onShareClick() {
                Intent intent = new Intent();
                intent.putExtra("mode", ShareActivity.MODE_ROOM_SHARE);
                intent.putExtra("nickname", mRoomInfo.nickname);
                intent.putExtra("showtitle", mRoomInfo.showtitle);
                intent.putExtra("roomnumber", mRoomNumber);
                intent.putExtra("sharepic", ApiEndpoints.resolveImageUrl(mRoomInfo.upload_cover));
                ShareActivity.startFrom(FullScreenPullActivity.this, intent);
            }

            @Override
            public void onHeightChanged(int newHeight) {
                roomMsgRL.setMarginBottom(newHeight);
            }
        });

        roomEditView.setListener(new RoomEditView.RoomEditListener() {
            @Override
            public void sendPublic(String message) {
                sendMessage(message);
            }

            @Override
            public void sendDanmu(String message) {
                sendFlyMsg(mRoomInfo.userid, mRoomInfo.nickname,
                        App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname,
                        message, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void sendLaba(String message) {
                sendServiceMsg(mRoomInfo.userid, mRoomInfo.nickname,
                        App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname,
                        message, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void sendSkip(String message) {
                sendSkipMsg(mRoomInfo.userid, mRoomInfo.nickname,
                        App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname,
                        message, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void onKeyboardShown(int height) {
                // Lifts the bottom panel and the message list by the keyboard height;
                // onKeyboardHidden puts them back at 0, replacing any swipe offset they had.
                roombottomiconView.setPanelTranslationY(-height);
                roomMsgRL.setOffsetY(-height);
            }

            @Override
            public void onKeyboardHidden() {
                roombottomiconView.setPanelTranslationY(0);
                roomMsgRL.setOffsetY(0);
            }
        });

        roomUserListRL.setListener(new RoomUserListRL.UserActionListener() {
            @Override
            public void onGuibinClick() {
                showGuiBinList();
            }

            @Override
            public void onUserClick(String uid) {
                showUserInfo(uid);
            }
        });

        roomFlyMsgFL.setListener(new RoomFlyMsgFL.FlyMsgClickListener() {
            @Override
            public void onFlyMsgClick(FlyMsgItem item) {
                // Fly messages without a target room, or pointing at this room, are ignored;
                // others open their room in WatchLiveActivity.
                if (TextUtils.isEmpty(item.skiproomnumber)) {
                    return;
                }
                if (mRoomNumber.equals(item.skiproomnumber)) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("roomnumber", item.skiproomnumber);
                WatchLiveActivity.startFrom(FullScreenPullActivity.this, intent);
            }
        });
        wawaControlRL.setListener(new WaWaControlRL.ZhuaListener() {
            @Override
            public void onZhuaClick() {
                clickZhua();
            }

            @Override
            public void onReadyClick() {
                // Starting a round requires a logged-in user; without one the login screen opens
                // instead.
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(FullScreenPullActivity.this, null);
                } else {
                    startZhua();
                }
            }
        });
    }

    /**
     * Handles this screen's own ids after the base class; R.id.tv_lianmai_close belongs to the
     * close button that addLianMaiClose or addLianMai1Close inflates at runtime.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_top_back:
                finish();
                break;
            case R.id.iv_top_feedback:
                FeedBackActivity.startFrom(this);
                break;
            // Charging needs a logged-in user; otherwise the login screen opens.
            case R.id.iv_top_charge:
                if (App.getApp().getUserInfo() == null) {
                    LoginActivity.startFrom(this, null);
                } else {
                    MyBalance2Activity.startFrom(this, null);
                }
                break;
            case R.id.iv_exit:
                finish();
                break;
            case R.id.totalpointLL:
                showContriFragment();
                break;
            case R.id.iv_shouhu:
                showShouHuList();
                break;
            case R.id.tv_lianmai_close:
                finishLianMai();
                break;
        }
    }

    /**
     * Pending handler messages are removed first so a delayed MSG_START_RTC, MSG_PK_RESET,
     * MSG_ANCHOR_BACK or follow-tip message cannot run against views being torn down. Camera
     * publishing is stopped before the players are released, and the bitmaps are recycled last.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        if (mExecutorService != null) {
            // shutdown followed by shutdownNow drops queued fly-message and unread-count tasks and
            // interrupts running ones.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        // The base class's finishLianMai runs only while on the mic; stopRTC and stopPush below
        // check the same flag themselves.
        if (isLianMai) {
            finishLianMai();
        }
        stopRTC();
        stopPush();
        releasePush();
        stopVideo();
        stopLianmai1Video();
        stopLianmaiVideo();
        vv_live.release();
        EventBus.getDefault().unregister(this);
        roomgiftRL.release();
        roomwebRL.release();
        luxGiftView.release();
        showingGiftRL.release();
        showingGiftRL.unregister();
        roomFlyMsgFL.release();
        roomFlyMsgFL.unregisterBus();
        anchorInfoRL.unregister();
        serviceredpackFL.unregister();
        redpackFL.unregister();
        roomUserListRL.release();
        roomUserListRL.unregister();
        roomMsgRL.release();
        roomMsgRL.unregister();
        pkvv.clear();
        wawaControlRL.unregister();
        wawaRoomBottomRL.stopLoading();

        // Each bitmap is recycled only if not already recycled, then cleared so nothing later
        // reuses it.
        if (mBGBMSurface != null) {
            if (!mBGBMSurface.isRecycled()) {
                mBGBMSurface.recycle();
            }
            mBGBMSurface = null;
        }
        if (mBGBMVideo != null) {
            if (!mBGBMVideo.isRecycled()) {
                mBGBMVideo.recycle();
            }
            mBGBMVideo = null;
        }

        if (mBGBMAbove != null) {
            if (!mBGBMAbove.isRecycled()) {
                mBGBMAbove.recycle();
            }
            mBGBMAbove = null;
        }
        super.onDestroy();
    }

    /**
     * clickZhua ends a round and startZhua begins one; both keep wawaControlRL's playing state in
     * step with the call.
     */
    private void clickZhua() {
        wawaControlRL.stopZhua();
        wawaControlRL.setPlayingState(false);
    }

    private void startZhua() {
        wawaControlRL.startZhua();
        wawaControlRL.setPlayingState(true);
    }

    /**
     * The fragment lasts for one opening: back or an item click removes it and clears the field,
     * so the next call builds a fresh one. Arguments are set on every call with the current room
     * number.
     */
    private void showWanList() {
        if (mWanListFragment == null) {
            mWanListFragment = new WanListFragment();
            mWanListFragment.setListener(new WanListFragment.WanListListener() {
                @Override
                public void onBackClick() {
                    mFragmentManager.remove(mWanListFragment);
                    mWanListFragment = null;
                }

                @Override
                public void onItemClick(WanItem item) {
                    // The confirmation dialog receives the item before the list closes itself.
                    showApplyWanConfirm(item);
                    onBackClick();
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("roomnumber", mRoomNumber);
        mWanListFragment.setArguments(bundle);
        mFragmentManager.show(mWanListFragment);
    }

    /**
     * One dialog is reused; each call swaps in the new item, and onApply receives the item the
     * dialog holds, whose id goes to applyZhuboPlay.
     */
    private void showApplyWanConfirm(WanItem item) {
        if (mWanApplyConfirm == null) {
            mWanApplyConfirm = new WanApplyDialog(this);
            mWanApplyConfirm.setListener(new WanApplyDialog.ApplyListener() {
                @Override
                public void onApply(WanItem item) {
                    applyZhuboPlay(item.id);
                }
            });
        }
        mWanApplyConfirm.setWanItem(item);
        mWanApplyConfirm.show();
    }

    /**
     * Driven by MSG_TOGGLE_FOLLOW_TIP. With no tip shown, it adds one, only if the anchor is not
     * followed and no tip was shown before, and schedules the same message 20000 ms later; with a
     * tip shown, it removes it. So the first message shows the tip and the next hides it, unless
     * the user closed it already.
     */
    private void showFollowTip() {
        if (mRoomFollowTipView == null) {
            if (!"1".equals(mRoomInfo.isfav) && !hasShowFollowTip) {
                mRoomFollowTipView = new RoomFollowTipView(this);
                mRoomFollowTipView.setInfo(mRoomInfo);
                parentRL.addView(mRoomFollowTipView);
                hasShowFollowTip = true;
                mRoomFollowTipView.setListener(new RoomFollowTipView.FollowTipListener() {
                    @Override
                    public void onFollow() {
                        followUser(mRoomInfo.userid);
                        // Following also closes the tip through onCardClick.
                        onCardClick();
                    }

                    @Override
                    public void onCardClick() {
                        parentRL.removeView(mRoomFollowTipView);
                        mRoomFollowTipView = null;
                    }
                });

                mHandler.sendEmptyMessageDelayed(MSG_TOGGLE_FOLLOW_TIP, 20000);
            }
        } else {
            parentRL.removeView(mRoomFollowTipView);
            mRoomFollowTipView = null;
        }
    }

    /**
     * Any open card is removed and a new one built, so the following null check always holds and
     * each card starts with a fresh listener and arguments. Arguments are the user id, whether
     * that user is the anchor, the room number and the admin list.
     */
    private void showUserInfo(String userId) {
        checkKeyBoard();
        if (mUserCardFragment != null) {
            mFragmentManager.remove(mUserCardFragment);
            mUserCardFragment = null;
        }
        if (mUserCardFragment == null) {
            mUserCardFragment = new UserCardFragment();
            mUserCardFragment.setListener(new UserCardFragment.UserCardListener() {
                @Override
                public void onClose() {
                    mFragmentManager.remove(mUserCardFragment);
                    mUserCardFragment = null;
                }

                @Override
                public void onFollow(String userid) {
                    followUser(userid);
                }

                @Override
                public void onUnfollow(String userid) {
                    // Unfollow only updates the local flag and the anchor widget; the card stays
                    // open.
                    mRoomInfo.isfav = "0";
                    anchorInfoRL.postFollowChange("1".equals(mRoomInfo.isfav));
                }

                @Override
                public void onAttention(String userid, String nickname) {
                    onClose();
                    // Prefills the input with "@nickname " so the next public message addresses
                    // that user.
                    roomEditView.setText("@" + nickname + " ");
                    roomEditView.requestInputFocus();
                }

                @Override
                public void onPrivateChat(String userid, String nickname) {
                    onClose();
                    showChatFragment(userid, nickname);
                }

                @Override
                public void onManage(String userId, boolean isBan, boolean isJinbo) {

                    onClose();
                    showGuanLiFragment(userId, isBan, isJinbo);
                }

                @Override
                public void onAddTag(String userid) {
                    onClose();
                    AddZhuBoTagActivity.startFrom(FullScreenPullActivity.this, mRoomNumber);
                }

                @Override
                public void onContact(String userid, String haoma) {
                    onClose();
                    // applyLianMai receives the room, the contact number and the user id reported
                    // by the card.
                    applyLianMai(mRoomNumber, haoma, userid);
                }

                @Override
                public void onSendGift(String userid, String nickname) {
                    onClose();
                    iconGiftClick();
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("userid", userId);
        bundle.putBoolean("isanchor", userId.equals(mRoomInfo.userid));
        bundle.putString("roomnumber", mRoomNumber);
        bundle.putStringArrayList("admins", mAdminList);
        mUserCardFragment.setArguments(bundle);
        mFragmentManager.show(mUserCardFragment);
    }

    /**
     * Same remove-then-rebuild pattern as showUserInfo; the ban and mute flags come from the card
     * that opened it.
     */
    private void showGuanLiFragment(String userId, boolean isBan, boolean isJinbo) {
        if (mGuanLiFragment != null) {
            mFragmentManager.remove(mGuanLiFragment);
            mGuanLiFragment = null;
        }
        if (mGuanLiFragment == null) {
            mGuanLiFragment = new GuanLiFragment();
            mGuanLiFragment.setListener(new GuanLiFragment.OnGuanLiListener() {
                @Override
                public void onJinbo() {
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
                public void onKick(String userid) {
                    kickOut(mRoomNumber, userid);
                }

                @Override
                public void onBlockList() {
                    showBlockList();
                }

                @Override
                public void onAdminList() {
                    showAdminList();
                }

                @Override
                public void onClose() {
                    // Closing from this panel calls the base class's rootCloseRoom.
                    rootCloseRoom();
                }

                @Override
                public void onCancel(String userid) {
                    mFragmentManager.remove(mGuanLiFragment);
                    mGuanLiFragment = null;
                    // Cancel returns to the user's card when the fragment reports a user id.
                    if (!TextUtils.isEmpty(userid)) {
                        showUserInfo(userid);
                    }
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("userid", userId);
        bundle.putBoolean("isban", isBan);
        bundle.putBoolean("isjinbo", isJinbo);
        bundle.putStringArrayList("admins", mAdminList);
        mGuanLiFragment.setArguments(bundle);
        mFragmentManager.show(mGuanLiFragment);
    }

    /**
     * The admin and block lists are built once per opening and their back callbacks remove them
     * and clear the field; removing an admin goes through the same toggleAdmin call used to set
     * one.
     */
    private void showAdminList() {
        if (mAdminListFragment == null) {
            mAdminListFragment = new AdminListFragment();
            mAdminListFragment.setListener(new AdminListFragment.OnAdminListListener() {
                @Override
                public void onBack() {
                    mFragmentManager.remove(mAdminListFragment);
                    mAdminListFragment = null;
                }

                @Override
                public void onRemoveAdmin(String userid) {
                    toggleAdmin(mRoomNumber, userid);
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("roomnumber", mRoomNumber);
        mAdminListFragment.setArguments(bundle);
        mFragmentManager.show(mAdminListFragment);
    }

    private void showBlockList() {
        if (mBlackListFragment == null) {
            mBlackListFragment = new BlackListFragment();
            mBlackListFragment.setListener(new BlackListFragment.BanKickListener() {
                @Override
                public void onBackClick() {
                    mFragmentManager.remove(mBlackListFragment);
                    mBlackListFragment = null;
                }

                @Override
                public void onUserRemove(String userid) {
                    // Removing a user from the block list calls switchChat, the same call GuanLi
                    // uses for onSwitchChat.
                    switchChat(mRoomNumber, userid);
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("roomnumber", mRoomNumber);
        mBlackListFragment.setArguments(bundle);
        mFragmentManager.show(mBlackListFragment);
    }

    /**
     * Passes the viewer and GuiBin counts as last received; onViewerCountChanged and
     * onGuiBinCountChanged push newer counts into the open fragment.
     */
    private void showGuiBinList() {
        checkKeyBoard();
        if (mGuiBinListFragment != null) {
            mFragmentManager.remove(mGuiBinListFragment);
            mGuiBinListFragment = null;
        }
        if (mGuiBinListFragment == null) {
            mGuiBinListFragment = new GuiBinListFragment();
            mGuiBinListFragment.setListener(new GuiBinListFragment.GuiBinListener() {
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

            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("pop_num", mViewerCount);
        bundle.putString("guibin_num", mGuiBinCount);
        bundle.putString("roomnumber", mRoomNumber);
        mGuiBinListFragment.setArguments(bundle);
        mFragmentManager.show(mGuiBinListFragment);
    }

    /**
     * Dialog built once. The sound and animation switches act on luxGiftView directly and toast
     * the new state; the video switch flips mVideoOn and posts a manual VideoStatusData so
     * onVideoStatusChange stops or restarts playback. All three switches are re-synced from
     * current state every time the dialog opens.
     */
    private void showMoreDialog() {
        if (mViewFunctionDialog == null) {
            mViewFunctionDialog = new ViewFunctionDialog(this);
            mViewFunctionDialog.setViewFunctionListener(new ViewFunctionDialog.ViewFunctionListener() {
                @Override
                public void onMusicClick() {
                    luxGiftView.setSoundEnabled(!luxGiftView.isSoundEnabled());
                    if (luxGiftView.isSoundEnabled()) {
                        showToastLong(getResources().getString(R.string.ROOM_tip_11));
                    } else {
                        showToastLong(getResources().getString(R.string.ROOM_tip_12));
                    }
                    mViewFunctionDialog.setMusicOn(luxGiftView.isSoundEnabled());
                }

                @Override
                public void onGameClick() {
                    showGameListDialog();
                }

                @Override
                public void onAnimateClick() {
                    luxGiftView.setGiftEnabled(!luxGiftView.isGiftEnabled());
                    if (luxGiftView.isGiftEnabled()) {
                        showToastLong(getResources().getString(R.string.ROOM_tip_13));
                    } else {
                        showToastLong(getResources().getString(R.string.ROOM_tip_14));
                    }
                    mViewFunctionDialog.setAnimateOn(luxGiftView.isGiftEnabled());
                }

                @Override
                public void onVideoClick() {
                    mVideoOn = !mVideoOn;
                    // manual marks this as the viewer's own switch, which onVideoStatusChange
                    // handles apart from pauses reported by the room.
                    videoStatusData.pause = !mVideoOn;
                    videoStatusData.manual = true;
                    videoStatusData.txt = getResources().getString(R.string.ROOM_tip_16);
                    EventBus.getDefault().post(videoStatusData);
                    mViewFunctionDialog.setVideoOn(mVideoOn);
                }
            });
        }
        mViewFunctionDialog.setVideoOn(mVideoOn);
        mViewFunctionDialog.setMusicOn(luxGiftView.isSoundEnabled());
        mViewFunctionDialog.setAnimateOn(luxGiftView.isGiftEnabled());
        mViewFunctionDialog.show();
    }

    private void showGameListDialog() {
        if (mGameListDialog == null) {
            mGameListDialog = new GameListDialog(this);
            mGameListDialog.setListener(new GameSelectListener() {
                @Override
                public void onGameSelected(GameItem item) {
                    // Builds the game page URL from the game id, the user's token, id and number,
                    // the room number and the platform; it dereferences the user info, so a
                    // logged-in user is assumed.
                    String gameUrl = ApiEndpoints.API_BASE_URL + "v2/goto_game_page?gameid=" + item.gameid + "&token=" + App.getApp().getUserInfo().token + "&userid=" + App.getApp().getUserInfo().userid + "&usernumber=" + App.getApp().getUserInfo().usernumber + "&roomnumber=" + mRoomNumber + "&platform=android";

                    // A game with full set to "1" goes into game_url and clears bottom_url, also
                    // taking its touch height; any other goes into bottom_url and clears game_url.
                    // roomwebRL then reloads from the updated room info.
                    if ("1".equals(item.full)) {
                        mRoomInfo.game_url = gameUrl;
                        mRoomInfo.bottom_url = "";
                        mRoomInfo.bottom_url_height = item.height;
                        mRoomInfo.touch_height = item.touch_height;
                    } else {
                        mRoomInfo.game_url = "";
                        mRoomInfo.bottom_url = gameUrl;
                        mRoomInfo.bottom_url_height = item.height;
                    }
                    roomwebRL.setRoomInfo(mRoomInfo);
                }
            });
        }
        mGameListDialog.show();
    }

    /**
     * The dialog is seeded with the current levels only when first built; afterwards it keeps its
     * own slider positions. A change applies only when a filter exists and supports that setting,
     * otherwise the stored level stays as it was.
     */
    private void showBeautyOpDialog() {
        if (mBeautyOpDialog == null) {
            mBeautyOpDialog = new BeautyOptionDialog(this);
            mBeautyOpDialog.setValues(nowGrind, nowWhite, nowRed);
            mBeautyOpDialog.setListener(new BeautyOptionDialog.BeautyOptionListener() {
                @Override
                public void onGrindChanged(float g) {
                    if (mImgFilter != null && mImgFilter.isGrindRatioSupported()) {
                        nowGrind = g;
                        mImgFilter.setGrindRatio(nowGrind / 100f);
                    }
                }

                @Override
                public void onRedChanged(float r) {
                    if (mImgFilter != null && mImgFilter.isRuddyRatioSupported()) {
                        nowRed = r;
                        // Maps 0..100 to -1..1; for example 75 gives 75 / 50 - 1 = 0.5.
                        mImgFilter.setRuddyRatio((nowRed / 50f) - 1);
                    }
                }

                @Override
                public void onWhiteChanged(float w) {
                    if (mImgFilter != null && mImgFilter.isWhitenRatioSupported()) {
                        nowWhite = w;
                        mImgFilter.setWhitenRatio(nowWhite / 100f);
                    }
                }
            });
        }
        mBeautyOpDialog.show();
    }

    /**
     * Both choices require a time; a random match sends an empty room number to applyZhuboPK while
     * an invite requires one. The dialog cancels itself only after a request has been sent.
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

    /**
     * The list is rebuilt after every close, and closing recounts unread messages. Picking a user
     * opens the chat and then removes the list.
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

    /**
     * Remove-then-rebuild so each chat gets fresh arguments; back returns to the private message
     * list.
     */
    private void showChatFragment(String userid, String nickname) {
        if (mChatFragment != null) {
            mFragmentManager.remove(mChatFragment);
            mChatFragment = null;
        }
        if (mChatFragment == null) {
            mChatFragment = new ChatFragment();
            mChatFragment.setListener(new ChatFragment.ChatListener() {
                @Override
                public void onBack() {
                    mFragmentManager.remove(mChatFragment);
                    mChatFragment = null;
                    showPrivateFragment();
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("userid", userid);
        bundle.putString("nickname", nickname);
        mChatFragment.setArguments(bundle);
        mFragmentManager.show(mChatFragment);
    }

    /**
     * Contribution list keyed by the anchor's user id, using the same remove-then-rebuild pattern
     * as the other panels.
     */
    private void showContriFragment() {
        checkKeyBoard();
        if (mContributionFragment != null) {
            mFragmentManager.remove(mContributionFragment);
            mContributionFragment = null;
        }
        if (mContributionFragment == null) {
            mContributionFragment = new ContributionFragment();
            mContributionFragment.setListener(new ContributionFragment.OnBackListener() {
                @Override
                public void onBackClick() {
                    mFragmentManager.remove(mContributionFragment);
                    mContributionFragment = null;
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("userid", mRoomInfo.userid);
        mContributionFragment.setArguments(bundle);
        mFragmentManager.show(mContributionFragment);
    }

    /**
     * isanchor is passed as false from this screen; the anchor's name, id and the room number fill
     * the rest.
     */
    private void showShouHuList() {
        checkKeyBoard();
        if (mShouHuListFragment != null) {
            mFragmentManager.remove(mShouHuListFragment);
            mShouHuListFragment = null;
        }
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
        Bundle bundle = new Bundle();
        bundle.putString("nickname", mRoomInfo.nickname);
        bundle.putString("roomnumber", mRoomNumber);
        bundle.putString("userid", mRoomInfo.userid);
        bundle.putBoolean("isanchor", false);
        mShouHuListFragment.setArguments(bundle);
        mFragmentManager.show(mShouHuListFragment);
    }

    /**
     * Marks the anchor as followed locally right after calling the base class's focusRoomer,
     * without waiting for any result, then updates the follow button.
     */
    private void followUser(String userid) {
        focusRoomer();
        mRoomInfo.isfav = "1";
        anchorInfoRL.postFollowChange("1".equals(mRoomInfo.isfav));
    }

    /**
     * Unlike the other panels this fragment is kept: back only hides it, and each opening
     * refreshes its balance. onSend converts the global flag to "1" or "0" for sendPacket.
     */
    private void showHongBaoView() {
        if (mFaHongBaoFragment == null) {
            mFaHongBaoFragment = new FaHongBaoFragment();
            mFaHongBaoFragment.setListener(new FaHongBaoFragment.HongBaoListener() {
                @Override
                public void onBack() {
                    mFragmentManager.hide(mFaHongBaoFragment);
                }

                @Override
                public void onSend(String hbCount, String hbTotal, boolean isGlobal, String hbNote) {
                    sendPacket(mRoomNumber, hbTotal, hbCount, isGlobal ? "1" : "0", hbNote);
                }
            });
        }
        mFaHongBaoFragment.notifyBalance();
        mFragmentManager.show(mFaHongBaoFragment);
    }

    /**
     * Replaces mAdminList with an empty list at once, so cards opened before the reply see no
     * admins. Requests up to 1000 guards from page 0; only api_code "200" refills the list, while
     * parse errors and failures leave it empty. Each entry contributes its guard's user id.
     */
    private void getAdminList() {
        mAdminList = new ArrayList<>();
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("num", "1000");
        param.put("page", "0");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11//live/" + mRoomNumber + "/guard/list?", param, new HttpCallback() {
            @Override
            public void onSuccess(String arg0) {
                try {
                    AdminListResponse response = new Gson().fromJson(arg0, AdminListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        ArrayList<Admin> adminList = response.data;
                        mAdminList.clear();
                        if (adminList == null || adminList.size() == 0) {
                            return;
                        }
                        for (Admin u : adminList) {
                            mAdminList.add(u.guard.userid);
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(Throwable arg0) {
                super.onFailure(arg0);
            }
        });
    }

    /**
     * Gesture handling for touchView; every event is consumed. Moves pick a direction once and
     * drag the panels live; release either commits or springs back. A release within 10 px of the
     * start on both axes counts as a tap and sends a like through dianZan.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.touchView) {
            // Without room info there is nothing to move, but the event is still consumed.
            if (mRoomInfo == null) {
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    checkKeyBoard();
                    addTouch(event);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    addTouch(event);
                    // With at least two samples, far is the down point and near the release point;
                    // a single sample decides nothing.
                    if (mTouches.size() >= 2) {
                        Touch far = mTouches.get(0);
                        Touch near = mTouches.get(mTouches.size() - 1);
                        // Only one direction's commit runs, checked in the same order as the live
                        // drag below.
                        if (moveRight) {
                            doneTransViewRight(near.x - far.x, near.time - far.time, mTouches);
                        } else if (moveLeft) {
                            doneTransViewLeft(near.x - far.x, near.time - far.time, mTouches);
                        } else if (moveDown) {
                            doneTransViewDown(near.y - far.y, near.time - far.time, mTouches);
                        } else if (moveUp) {
                            doneTransViewUp(near.y - far.y, near.time - far.time, mTouches);
                        }

                        float deltaX = (near.x - far.x);
                        float deltaY = (near.y - far.y);
                        // Tap test on net displacement only: moving 4 px right and 6 px down still
                        // counts as a like.
                        if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) {
                            dianZan(mRoomInfo.userid, mRoomNumber);
                        }
                    }

                    clearTouch();
                    break;
                case MotionEvent.ACTION_MOVE:
                    addTouch(event);
                    // lockXY runs on every move but decides only once per gesture.
                    lockXY();
                    if (mTouches.size() >= 2) {
                        Touch far = mTouches.get(0);
                        Touch near = mTouches.get(mTouches.size() - 1);
                        if (moveRight) {
                            transViewRight(near.x - far.x);
                        } else if (moveLeft) {
                            transViewLeft(near.x - far.x);
                        } else if (moveDown) {
                            transViewDown(near.y - far.y);
                        } else if (moveUp) {
                            transViewUp(near.y - far.y);
                        }
                    }
                    break;
            }
        }
        return true;
    }

    /**
     * Stores position and DateUtils.now() time; time differences between samples become swipe
     * durations.
     */
    private void addTouch(MotionEvent event) {
        if (mTouches == null) {
            mTouches = new ArrayList<>();
        }
        Touch t = new Touch(event.getX(), event.getY(), DateUtils.now());
        mTouches.add(t);
    }

    /**
     * Releases the direction lock; the direction flags keep their values until lockXY runs again.
     */
    private void clearTouch() {
        lockXY = false;
        if (mTouches != null) {
            mTouches.clear();
        }
    }

    /**
     * Chooses the gesture direction from the net displacement between the first and latest
     * samples, clearing all four flags first. Below 10 px on both axes it returns unlocked so the
     * next move tries again. The larger axis wins and equal magnitudes go vertical: dx = -40, dy =
     * 15 gives left; dx = 20, dy = 20 gives down; dx = 0, dy = -30 gives up.
     */
    private void lockXY() {
        if (lockXY) {
            return;
        }
        moveDown = false;
        moveUp = false;
        moveLeft = false;
        moveRight = false;
        if (mTouches == null || mTouches.size() < 2) {
            return;
        }
        float deltaX = (mTouches.get(mTouches.size() - 1).x - mTouches.get(0).x);
        float deltaY = (mTouches.get(mTouches.size() - 1).y - mTouches.get(0).y);

        if (Math.abs(deltaX) < 10 && Math.abs(deltaY) < 10) {
            return;
        }
        if (deltaX == 0 && deltaY != 0) {
            if (deltaY < 0) {
                //上
                moveDown = false;
                moveUp = true;
                moveLeft = false;
                moveRight = false;
            } else {
                //下
                moveDown = true;
                moveUp = false;
                moveLeft = false;
                moveRight = false;
            }
        } else if (deltaX != 0 && deltaY == 0) {
            if (deltaX < 0) {
                //左
                moveDown = false;
                moveUp = false;
                moveLeft = true;
                moveRight = false;
            } else {
                //右
                moveDown = false;
                moveUp = false;
                moveLeft = false;
                moveRight = true;
            }
        } else if (deltaX != 0 && deltaY != 0) {
            // Both axes moved: the strictly larger one decides, so ties fall to the vertical
            // branch.
            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                //横向
                if (deltaX < 0) {
                    //左
                    moveDown = false;
                    moveUp = false;
                    moveLeft = true;
                    moveRight = false;
                } else {
                    //右
                    moveDown = false;
                    moveUp = false;
                    moveLeft = false;
                    moveRight = true;
                }
            } else {
                //竖向
                if (deltaY < 0) {
                    //上
                    moveDown = false;
                    moveUp = true;
                    moveLeft = false;
                    moveRight = false;
                } else {
                    //下
                    moveDown = true;
                    moveUp = false;
                    moveLeft = false;
                    moveRight = false;
                }
            }
        }
        lockXY = true;
    }

    /**
     * Live drag to the right from the unshifted state, following the finger by offsetX. In
     * bottom-web mode the overlay and the web view move together; in touch mode the game moves
     * first and the overlay only once the game rests right; in hidden mode only the overlay moves.
     * Nothing moves if that target already rests shifted.
     */
    private void transViewRight(float offsetX) {
        if (roomwebRL.isBottomWeb()) {
            if (!hasTransViewRight) {
                transRoomViewX(offsetX);
                roomwebRL.translateHorizontal(offsetX);
            }
        } else if (roomwebRL.isTouchMode()) {
            if (!hasTransGameRight) {
                roomwebRL.translateHorizontal(offsetX);
            } else if (!hasTransViewRight) {
                transRoomViewX(offsetX);
            }
        } else if (roomwebRL.isHidden()) {
            if (!hasTransViewRight) {
                transRoomViewX(offsetX);
            }
        }
    }

    /**
     * Live drag back left from the shifted state. offsetX is negative, so a piece sits at
     * touchView's width plus offsetX: with a 1080 px wide view and a 200 px drag it is at 880. In
     * touch mode the overlay returns before the game.
     */
    private void transViewLeft(float offsetX) {
        if (roomwebRL.isBottomWeb()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + offsetX);
                roomwebRL.translateHorizontal(touchView.getWidth() + offsetX);
            }
        } else if (roomwebRL.isTouchMode()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + offsetX);
            } else if (hasTransGameRight) {
                roomwebRL.translateHorizontal(touchView.getWidth() + offsetX);
            }
        } else if (roomwebRL.isHidden()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + offsetX);
            }
        }
    }

    /**
     * Live drag down from the raised state. The panel and message list start at minus the height
     * of the view below them and follow the finger: with a 600 px gift view and a 100 px drag they
     * sit at -500 while the gift view moves to 100. In bottom-web mode, isGiftShown moves the web
     * view with its game height, isGameShown moves the gift view.
     */
    private void transViewDown(float offsetY) {
        if (roomwebRL.isBottomWeb()) {
            if (!hasTransViewDown) {
                if (roombottomiconView.isGiftShown()) {
                    roombottomiconView.setPanelTranslationY(offsetY - roomwebRL.getGameHeight());
                    roomMsgRL.setOffsetY(offsetY - roomwebRL.getGameHeight());
                    roomwebRL.translateVertical(offsetY);
                } else if (roombottomiconView.isGameShown()) {
                    roombottomiconView.setPanelTranslationY(offsetY - roomgiftRL.getViewHeight());
                    roomMsgRL.setOffsetY(offsetY - roomgiftRL.getViewHeight());
                    roomgiftRL.setViewTranslationY(offsetY);
                }
            }
        } else if (roomwebRL.isTouchMode()) {
            if (!hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(offsetY - roomgiftRL.getViewHeight());
                roomMsgRL.setOffsetY(offsetY - roomgiftRL.getViewHeight());
                roomgiftRL.setViewTranslationY(offsetY);
            }
        } else if (roomwebRL.isHidden()) {
            if (!hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(offsetY - roomgiftRL.getViewHeight());
                roomMsgRL.setOffsetY(offsetY - roomgiftRL.getViewHeight());
                roomgiftRL.setViewTranslationY(offsetY);
            }
        }
    }

    /**
     * Live drag up from the lowered state: the panel and messages start at 0 and follow the
     * negative offsetY, while the lowered view returns from its height, for example a 600 px gift
     * view at 600 - 150 = 450 after a 150 px drag.
     */
    private void transViewUp(float offsetY) {
        if (roomwebRL.isBottomWeb()) {
            if (hasTransViewDown) {
                if (roombottomiconView.isGiftShown()) {
                    roombottomiconView.setPanelTranslationY(offsetY);
                    roomMsgRL.setOffsetY(offsetY);
                    roomwebRL.translateVertical(roomwebRL.getGameHeight() + offsetY);
                } else if (roombottomiconView.isGameShown()) {
                    roombottomiconView.setPanelTranslationY(offsetY);
                    roomMsgRL.setOffsetY(offsetY);
                    roomgiftRL.setViewTranslationY(roomgiftRL.getViewHeight() + offsetY);
                }
            }
        } else if (roomwebRL.isTouchMode()) {
            if (hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(offsetY);
                roomMsgRL.setOffsetY(offsetY);
                roomgiftRL.setViewTranslationY(roomgiftRL.getViewHeight() + offsetY);
            }
        } else if (roomwebRL.isHidden()) {
            if (hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(offsetY);
                roomMsgRL.setOffsetY(offsetY);
                roomgiftRL.setViewTranslationY(roomgiftRL.getViewHeight() + offsetY);
            }
        }
    }

    /**
     * Decides on release whether a right swipe commits. It commits if it covered OFF_MOVE_X;
     * otherwise any sample that moved left makes it spring back; otherwise it commits only if
     * offsetX / duration exceeds 4 px per DateUtils time unit. With OFF_MOVE_X = 135, 100 px in 20
     * units gives 5 and commits; 100 px in 50 units gives 2 and springs back. A zero duration
     * yields floating-point infinity, which counts as fast.
     */
    private void doneTransViewRight(float offsetX, float duration, ArrayList<Touch> touches) {
        boolean reset;
        if (offsetX >= OFF_MOVE_X) {
            reset = false;
        } else {
            boolean isBack = false;
            for (int i = 1; i < touches.size(); i++) {
                if (touches.get(i).x < touches.get(i - 1).x) {
                    isBack = true;
                }
            }
            if (!isBack) {
                reset = !((double) offsetX / duration > 4.0);
            } else {
                reset = isBack;
            }
        }

        // Spring back: animate to 0, the unshifted position, for whichever piece the live drag was
        // moving.
        if (reset) {
            if (roomwebRL.isBottomWeb()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                    roomwebRL.animateHorizontal(0, viewAniTime);
                }
            } else if (roomwebRL.isTouchMode()) {
                if (!hasTransGameRight) {
                    roomwebRL.animateHorizontal(0, viewAniTime);
                } else if (!hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                }
            } else if (roomwebRL.isHidden()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(0, viewAniTime);
                }
            }
        } else {
            // Commit: slide to touchView's width and record it. In touch mode the first commit
            // moves the game and shows the overlay; a second commit moves the overlay.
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
                } else if (!hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                    hasTransViewRight = true;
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
     * Mirror of doneTransViewRight for a left swipe: commit at -OFF_MOVE_X or beyond, spring back
     * if any sample moved right, otherwise commit when the speed is below -4. Spring back returns
     * pieces to touchView's width; commit brings them to 0, in touch mode the overlay first and
     * then the game, which also hides the overlay.
     */
    private void doneTransViewLeft(float offsetX, float duration, ArrayList<Touch> touches) {
        boolean reset;
        if (offsetX <= -OFF_MOVE_X) {
            reset = false;
        } else {
            boolean isBack = false;
            for (int i = 1; i < touches.size(); i++) {
                if (touches.get(i).x > touches.get(i - 1).x) {
                    isBack = true;
                }
            }
            if (!isBack) {
                reset = !((double) offsetX / duration < -4.0);
            } else {
                reset = isBack;
            }
        }
        if (reset) {
            if (roomwebRL.isBottomWeb()) {
                if (hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                    roomwebRL.animateHorizontal(touchView.getWidth(), viewAniTime);
                }
            } else if (roomwebRL.isTouchMode()) {
                if (hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                } else if (hasTransGameRight) {
                    roomwebRL.animateHorizontal(touchView.getWidth(), viewAniTime);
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
                } else if (hasTransGameRight) {
                    roomwebRL.animateHorizontal(0, viewAniTime);
                    hasTransGameRight = false;
                    hideRoomView();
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
     * Forced commit for buttons: zero offset, zero duration and no samples skip the distance and
     * speed tests, which would otherwise read the sample list.
     */
    private void doneTransViewUp() {
        doneTransViewUp(0, 0, null);
    }

    /**
     * Release decision for an upward swipe: commit at -OFF_MOVE_Y or beyond, spring back if any
     * sample moved down, otherwise commit when offsetY / duration is below -3. With OFF_MOVE_Y =
     * 137, a -90 px swipe in 20 units gives -4.5 and commits; in 60 units it gives -1.5 and
     * springs back.
     */
    private void doneTransViewUp(float offsetY, float duration, ArrayList<Touch> touches) {
        boolean reset;
        if (offsetY == 0 && duration == 0 && touches == null) {
            reset = false;
        } else if (offsetY <= -OFF_MOVE_Y) {
            reset = false;
        } else {
            boolean isBack = false;
            for (int i = 1; i < touches.size(); i++) {
                if (touches.get(i).y > touches.get(i - 1).y) {
                    isBack = true;
                }
            }
            if (!isBack) {
                reset = !((double) offsetY / duration < -3.0);
            } else {
                reset = isBack;
            }
        }

        // Spring back to the lowered state: panel and messages at 0, the view below back at its
        // full height.
        if (reset) {//回弹
            if (roomwebRL.isBottomWeb()) {
                if (hasTransViewDown) {
                    if (roombottomiconView.isGiftShown()) {
                        roombottomiconView.animatePanelY(0, viewAniTime);
                        roomMsgRL.animateOffsetY(0, viewAniTime);
                        roomwebRL.animateVertical(roomwebRL.getGameHeight(), viewAniTime);
                    } else if (roombottomiconView.isGameShown()) {
                        roombottomiconView.animatePanelY(0, viewAniTime);
                        roomMsgRL.animateOffsetY(0, viewAniTime);
                        roomgiftRL.animateViewTranslation(roomgiftRL.getViewHeight(), viewAniTime);
                    }
                }
            } else if (roomwebRL.isTouchMode()) {
                if (hasTransViewDown) {
                    roombottomiconView.animatePanelY(0, viewAniTime);
                    roomMsgRL.animateOffsetY(0, viewAniTime);
                    roomgiftRL.animateViewTranslation(roomgiftRL.getViewHeight(), viewAniTime);
                }
            } else if (roomwebRL.isHidden()) {
                if (hasTransViewDown) {
                    roombottomiconView.animatePanelY(0, viewAniTime);
                    roomMsgRL.animateOffsetY(0, viewAniTime);
                    roomgiftRL.animateViewTranslation(roomgiftRL.getViewHeight(), viewAniTime);
                }
            }
        } else {//收回
            // Commit: raise the panel and messages by the height of the view below, bring that
            // view to 0, and clear hasTransViewDown.
            if (roomwebRL.isBottomWeb()) {
                if (hasTransViewDown) {
                    if (roombottomiconView.isGiftShown()) {
                        roombottomiconView.animatePanelY(-roomwebRL.getGameHeight(), viewAniTime);
                        roomMsgRL.animateOffsetY(-roomwebRL.getGameHeight(), viewAniTime);
                        roomwebRL.animateVertical(0, viewAniTime);
                        hasTransViewDown = false;
                    } else if (roombottomiconView.isGameShown()) {
                        roombottomiconView.animatePanelY(-roomgiftRL.getViewHeight(), viewAniTime);
                        roomMsgRL.animateOffsetY(-roomgiftRL.getViewHeight(), viewAniTime);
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
     * Forced downward commit for buttons, using the same sentinel arguments as doneTransViewUp().
     */
    private void doneTransViewDown() {
        doneTransViewDown(0, 0, null);
    }

    /**
     * Release decision for a downward swipe, mirroring the upward one: commit at OFF_MOVE_Y or
     * more, spring back if any sample moved up, otherwise commit when the speed exceeds 3. Spring
     * back restores the raised state; commit lowers the panel to 0, pushes the view below out by
     * its height and sets hasTransViewDown.
     */
    private void doneTransViewDown(float offsetY, float duration, ArrayList<Touch> touches) {
        boolean reset;
        if (offsetY == 0 && duration == 0 && touches == null) {
            reset = false;
        } else if (offsetY >= OFF_MOVE_Y) {
            reset = false;
        } else {
            boolean isBack = false;
            for (int i = 1; i < touches.size(); i++) {
                if (touches.get(i).y < touches.get(i - 1).y) {
                    isBack = true;
                }
            }
            if (!isBack) {
                reset = !((double) offsetY / duration > 3.0);
            } else {
                reset = isBack;
            }
        }
        if (reset) {//回弹
            if (roomwebRL.isBottomWeb()) {
                if (!hasTransViewDown) {
                    if (roombottomiconView.isGiftShown()) {
                        roombottomiconView.animatePanelY(-roomwebRL.getGameHeight(), viewAniTime);
                        roomMsgRL.animateOffsetY(-roomwebRL.getGameHeight(), viewAniTime);
                        roomwebRL.animateVertical(0, viewAniTime);
                    } else if (roombottomiconView.isGameShown()) {
                        roombottomiconView.animatePanelY(-roomgiftRL.getViewHeight(), viewAniTime);
                        roomMsgRL.animateOffsetY(-roomgiftRL.getViewHeight(), viewAniTime);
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
        } else {//收回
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
                        roomgiftRL.animateViewTranslation(roomgiftRL.getViewHeight(), viewAniTime);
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
     * hideRoomView uses INVISIBLE, not GONE, so each piece keeps its layout space and translation
     * while hidden.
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

    /**
     * Moves every overlay piece by the same horizontal offset; the panel and message list use
     * their own offset setters.
     */
    private void transRoomViewX(float offsetX) {
        roombottomiconView.setPanelTranslationX(offsetX);
        roomMsgRL.setOffsetX(offsetX);
        anchorInfoRL.setTranslationX(offsetX);
        iv_shouhu.setTranslationX(offsetX);
        totalpointLL.setTranslationX(offsetX);
        roomUserListRL.setTranslationX(offsetX);
        floadAdvFL.setTranslationX(offsetX);
    }

    /**
     * Animated form of transRoomViewX, with the same pieces and target.
     */
    private void animateRoomViewX(float target, long time) {
        roombottomiconView.animatePanelX(target, time);
        roomMsgRL.animateOffsetX(target, time);
        anchorInfoRL.animate().translationX(target).setDuration(time);
        iv_shouhu.animate().translationX(target).setDuration(time);
        totalpointLL.animate().translationX(target).setDuration(time);
        roomUserListRL.animate().translationX(target).setDuration(time);
        floadAdvFL.animate().translationX(target).setDuration(time);
    }

    /**
     * Toggles the bottom panel through the forced commits: lowered goes up, raised goes down.
     */
    private void iconArrowClick() {
        if (hasTransViewDown) {
            doneTransViewUp();
        } else {
            doneTransViewDown();
        }
    }

    /**
     * In bottom-web mode it switches the bottom view with showGame and makes sure the panel ends
     * raised: if raised now, it lowers first, switches, then raises again. In other modes it only
     * toggles the panel.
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
     * Same as iconGiftClick, but switching with showGift.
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
     * Closes the input panel if it is open; called before gestures and before panels open.
     */
    private void checkKeyBoard() {
        if (roomEditView.isPanelVisible()) {
            roomEditView.closeInput();
        }
    }


    private void setPullAddress(String pullAddress) {
        this.mPullAddress = pullAddress;
    }

    /**
     * Starts or restarts the pull stream from mRoomInfo.download_video_add. An empty address
     * leaves the player untouched. An IOException from setDataSource is ignored and prepareAsync
     * still runs. Playback begins in the OnPreparedListener set in onSetListener.
     */
    private void startVideo() {
        setPullAddress(mRoomInfo.download_video_add);
        if (!TextUtils.isEmpty(mPullAddress)) {

            if (playcount > 0) {
                stopVideo();
            }
            vv_live.reset();
            try {
                vv_live.setDataSource(mPullAddress);
            } catch (IOException e) {
            }
            // Hardware decoding is switched on only when the decode whitelist reports status 12
            // and supports H.264 or H.265.
            if (KSYHardwareDecodeWhiteList.getInstance().getCurrentStatus() == 12) {
                if (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH264()) {
                    vv_live.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
                }
                if (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH265()) {
                    vv_live.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
                }
            }
            vv_live.setTimeout(5, 30);
            vv_live.prepareAsync();
            playcount = 1;
        }
    }

    /**
     * Stops vv_live and decrements playcount without checking whether anything is playing.
     */
    private void stopVideo() {
        if (vv_live != null) {
            vv_live.stop();
            playcount--;
        }
    }

    /**
     * Lays out vv_live for the stream's orientation. Portrait fills the parent and drops the
     * background bitmap. Landscape shows lianmai_bg behind a window of the full screen width at
     * 4:3, placed 120 dp down: on a 1080 px wide screen at density 3 that is 1080 x 810 px at y =
     * 360.
     */
    private void changeVideoSize() {
        if (fullVideo) {
            iv_bg_video.setImageBitmap(null);
            if (mBGBMVideo != null && !mBGBMVideo.isRecycled()) {
                mBGBMVideo.recycle();
                mBGBMVideo = null;
            }
            vv_live.setTranslationY(0);
            ViewGroup.LayoutParams lp = vv_live.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            vv_live.setLayoutParams(lp);
            vv_live.setVideoScalingMode(2);
        } else {
            if (mBGBMVideo == null || mBGBMVideo.isRecycled()) {
                mBGBMVideo = BitmapUtil.decodeResource(getResources(), R.drawable.lianmai_bg);
                iv_bg_video.setImageBitmap(mBGBMVideo);
            }
            mesureLianmaiPosition();
            vv_live.setTranslationY(lianmaiWindowY);
            ViewGroup.LayoutParams lp = vv_live.getLayoutParams();
            lp.width = lianmaiWindowWidth;
            lp.height = lianmaiWindowHeight;
            vv_live.setLayoutParams(lp);
            vv_live.setVideoScalingMode(1);
        }
    }

    /**
     * Splits the large window: the partner stream takes the right half and the main stream shifts
     * left by a quarter. With a 1080 px window, vv_lianmai is 540 x 810 at x = 540 and vv_live
     * moves to -270. A failing setDataSource releases the new player and returns before
     * isLianMaiVideo is set.
     */
    private void startLianmaiVideo(String liveAdd) {
        mesureLianmaiPosition();
        vv_lianmai = new KSYTextureView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lianmaiWindowWidth / 2, lianmaiWindowHeight);
        glviewFL.addView(vv_lianmai, lp);

        vv_lianmai.setTranslationY(lianmaiWindowY);
        vv_lianmai.setTranslationX(lianmaiWindowWidth / 2);
        vv_live.setTranslationX(-lianmaiWindowWidth / 4);
        try {
            vv_lianmai.setDataSource(liveAdd);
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
        isLianMaiVideo = true;
    }

    //如果不在屏幕中显示了就需要停止
    protected void stopLianmaiVideo() {
        // Releases and removes the partner player if present and moves vv_live back to x = 0;
        // called on leaving the mic, on PK reset and in onDestroy.
        if (vv_lianmai != null) {
            vv_lianmai.stop();
            vv_lianmai.release();
            glviewFL.removeView(vv_lianmai);
            vv_lianmai = null;
        }
        vv_live.setTranslationX(0);
        isLianMaiVideo = false;
    }

    /**
     * Partner player in the small window from mesureLianmai1Position, placed at that window
     * without shifting vv_live. It shares vv_lianmai with startLianmaiVideo.
     */
    private void startLianmai1Video(String liveAdd) {
        mesureLianmai1Position();
        vv_lianmai = new KSYTextureView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lianmaiWindowWidth1, lianmaiWindowHeight1);
        glviewFL.addView(vv_lianmai, lp);

        vv_lianmai.setTranslationY(lianmaiWindowY1);
        vv_lianmai.setTranslationX(lianmaiWindowX1);

        try {
            vv_lianmai.setDataSource(liveAdd);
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
        isLianMaiVideo = true;
    }

    //如果不在屏幕中显示了就需要停止
    protected void stopLianmai1Video() {
        // Like stopLianmaiVideo, but leaves vv_live's horizontal position alone.
        if (vv_lianmai != null) {
            vv_lianmai.stop();
            vv_lianmai.release();
            glviewFL.removeView(vv_lianmai);
            vv_lianmai = null;
        }
        isLianMaiVideo = false;
    }

    /**
     * Configures the camera publisher once per screen. The height follows the screen shape: a 1080
     * x 1920 content area gives ratio 0.5625 and 640 / 0.5625 = 1137, so preview and target are
     * both 640 x 1137. It also sets 15 fps, video bitrates 800, 950 and 650 kbit, 44100 Hz audio
     * at 48 kbit, the front camera without mirroring, and installs the beauty filter whose first
     * entry becomes mImgFilter.
     */
    private void initPush() {
        mPublisher = AgoraStreamerHolder.getStreamer(getApplicationContext());
        float ratio = DisplayUtils.getDisplayMetrics(this).widthPixels / (float) DisplayUtils.getContentHeight(this);
        mPublisher.setPreviewResolution(defaultPreviewResolution, (int) (defaultTargetResolution / ratio));
        mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / ratio));
        mPublisher.setPreviewFps(15);
        mPublisher.setTargetFps(15);
        mPublisher.setVideoKBitrate(800, 950, 650);
        mPublisher.setAudioSampleRate(44100);
        mPublisher.setAudioKBitrate(48);
        mPublisher.setEncodeMethod(3);
        mPublisher.setRotateDegrees(0);
        mPublisher.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);// 设置前后置摄像头
        mPublisher.setFrontCameraMirror(mMirrorPush); // 设置镜像
        mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
        mImgFilter = (ImgFilterBase) mPublisher.getImgTexFilterMgt().getFilter().get(0);
        //磨皮参数设置
        if (mImgFilter.isGrindRatioSupported()) {
            // Default levels: grind 100 gives ratio 1.0, white 90 gives 0.9, red 50 gives 0.
            nowGrind = 100;
            mImgFilter.setGrindRatio(nowGrind / 100);
        }
        if (mImgFilter.isWhitenRatioSupported()) {
            nowWhite = 90;
            mImgFilter.setWhitenRatio(nowWhite / 100);
        }
        if (mImgFilter.isRuddyRatioSupported()) {
            nowRed = 50;
            mImgFilter.setRuddyRatio((nowRed / 50) - 1);
        }

        // Clears both audio filter chains.
        mPublisher.getAudioFilterMgt().setFilter((List) null);
        mPublisher.getBGMAudioFilterMgt().setFilter((List) null);
        // 设置状态监听器
        mPublisher.setOnInfoListener(this);
        mPublisher.setOnErrorListener(this);
        // The push address comes from the current user's info, so a logged-in user is assumed.
        setPushAddress(App.getApp().getUserInfo().push_video_add2);
    }

    protected boolean isFaceCamera() {
        return mPublisher.isFrontCamera();
    }

    /**
     * Flips the stored torch state and applies it to the publisher.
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
     * Turning beauty on installs a new filter, so the stored levels are applied to it again;
     * turning it off removes the filter while the levels are kept for next time.
     */
    protected void toggleBeauty() {
        mIsBeautyOn = !mIsBeautyOn;
        if (mIsBeautyOn) {
            mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
            mImgFilter = (ImgFilterBase) mPublisher.getImgTexFilterMgt().getFilter().get(0);
            //磨皮参数设置
            if (mImgFilter.isGrindRatioSupported()) {

                mImgFilter.setGrindRatio(nowGrind / 100);
            }
            if (mImgFilter.isWhitenRatioSupported()) {

                mImgFilter.setWhitenRatio(nowWhite / 100);
            }
            if (mImgFilter.isRuddyRatioSupported()) {

                mImgFilter.setRuddyRatio((nowRed / 50) - 1);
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

    private void setPushAddress(String url) {
        mPublisher.setUrl(url);
    }

    /**
     * Stops recording, streaming, RTC, background music, image capture and preview, then detaches
     * this activity's info, error and log listeners from the streamer obtained in initPush.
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
     * Only while on the mic: resume brings the camera back and stops repeating the last frame;
     * pausePush, called from onStop, keeps the last frame repeating while the camera is off.
     */
    private void resumePush() {
        if (mPublisher != null && isLianMai) {
            mPublisher.startCameraPreview();
            mPublisher.onResume();
            mPublisher.setEnableRepeatLastFrame(false);
        }
    }

    private void pausePush() {
        if (mPublisher != null && isLianMai) {
            mPublisher.setEnableRepeatLastFrame(true);
            mPublisher.onPause();
            mPublisher.stopCameraPreview();
        }
    }

    /**
     * Close button at the top right of the large window, 55 dp in from its right edge: 1080 - 165
     * = 915 px at density 3, at y = lianmaiWindowY. Only one close button exists at a time, shared
     * with addLianMai1Close.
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
     * Close button at the top right of the small window: x = lianmaiWindowX1 + lianmaiWindowWidth1
     * - 55 dp, for example 666 + 360 - 165 = 861 px.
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

    /**
     * Removes whichever close button is present.
     */
    private void removeLianMaiClose() {
        if (tv_lianmai_close != null) {
            roomviewRL.removeView(tv_lianmai_close);
            tv_lianmai_close = null;
        }
    }

    /**
     * First step of joining with the camera: a full-size GL preview goes on top, and 1000 ms later
     * MSG_START_RTC runs startRTCDelay to shrink it and start RTC. isLianMai is set at once.
     */
    private void startRTC() {
        if (mBGBMSurface == null || mBGBMSurface.isRecycled()) {
            mBGBMSurface = BitmapUtil.decodeResource(getResources(), R.drawable.lianmai_bg);
            iv_bg_surface.setImageBitmap(mBGBMSurface);
        }
        if (mGLView == null) {
            mGLView = new GLSurfaceView(this);
            glviewFL.addView(mGLView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // setZOrderOnTop and setZOrderMediaOverlay place the GL surface above the video
            // texture views.
            mGLView.setZOrderOnTop(true);
            mGLView.setZOrderMediaOverlay(true);
            mPublisher.setDisplayPreview(mGLView);
            mPublisher.startCameraPreview();
            mPublisher.onResume();
            mPublisher.setAudioOnly(false);
        }

        mHandler.sendEmptyMessageDelayed(MSG_START_RTC, 1000);
        isLianMai = true;
    }

    /**
     * Camera preview in the small window, streaming to the user's push address, with its close
     * button. Only a call made while mGLView is null builds and starts anything; isLianMai is set
     * either way.
     */
    private void startPush() {
        setPushAddress(App.getApp().getUserInfo().push_video_add2);
        mesureLianmai1Position();
        if (mGLView == null) {
            mGLView = new GLSurfaceView(this);
            glviewFL.addView(mGLView, new FrameLayout.LayoutParams(lianmaiWindowWidth1, lianmaiWindowHeight1));
            mGLView.setZOrderOnTop(true);
            mGLView.setZOrderMediaOverlay(true);
            mGLView.setTranslationY(lianmaiWindowY1);
            mGLView.setTranslationX(lianmaiWindowX1);
            mPublisher.setDisplayPreview(mGLView);
            mPublisher.startCameraPreview();
            mPublisher.onResume();
            mPublisher.setAudioOnly(false);
            addLianMai1Close();
            mPublisher.startStream();
        }

        isLianMai = true;
    }


    /**
     * Undoes startPush when on the mic: close button, preview, stream and GL view.
     */
    private void stopPush() {
        if (isLianMai) {
            removeLianMaiClose();
            mPublisher.stopCameraPreview();
            mPublisher.onPause();
            mPublisher.stopStream();
            glviewFL.removeView(mGLView);
            mGLView = null;
            isLianMai = false;
        }
    }

    /**
     * Measures once: the full screen width, width / (4/3) for height, 120 dp down. For 1080 px
     * that is 810 px high.
     */
    private void mesureLianmaiPosition() {
        if (lianmaiWindowHeight == 0 || lianmaiWindowWidth == 0) {
            lianmaiWindowWidth = DisplayUtils.getDisplayMetrics(this).widthPixels;
            lianmaiWindowHeight = (int) (lianmaiWindowWidth / lianmaiWindowRate);
            lianmaiWindowY = DisplayUtils.dpToPx(120, this);
        }
    }

    /**
     * Measures once: a third of the screen each way, with its bottom edge at 75 % of the height
     * and its right edge at 95 % of the width. On 1080 x 1920 that is 360 x 640 at x = 1026 - 360
     * = 666, y = 1440 - 640 = 800.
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
     * Second step after startRTC: fits mGLView to the large window, adds the close button, puts
     * the main screen on the right half and the sub screen on the left, starts RTC with the room
     * number, and sets the speakerphone volume to the music stream's current/max ratio, for
     * example 9 / 15 = 0.6.
     */
    private void startRTCDelay() {
        mesureLianmaiPosition();
        ViewGroup.LayoutParams lp = mGLView.getLayoutParams();
        lp.width = lianmaiWindowWidth;
        lp.height = lianmaiWindowHeight;
        mGLView.setLayoutParams(lp);
        mGLView.setTranslationY(lianmaiWindowY);

        addLianMaiClose();
        mPublisher.setRTCMainScreenRect(0.5f, 0.0f, 0.5f, 1.0f, 0);
        mPublisher.setRTCSubScreenRect(0.0f, 0.0f, 0.5f, 1.0f, 0);
        mPublisher.setRTCMainScreen(1);
        mPublisher.startRTC(mRoomNumber);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mPublisher.setSpeakerphoneVolume(volume / max);
    }

    /**
     * Undoes startRTC when on the mic, including the background bitmap.
     */
    private void stopRTC() {
        if (isLianMai) {
            removeLianMaiClose();

            iv_bg_surface.setImageBitmap(null);
            if (mBGBMSurface != null && !mBGBMSurface.isRecycled()) {
                mBGBMSurface.recycle();
                mBGBMSurface = null;
            }
            mPublisher.stopRTC();
            mPublisher.stopCameraPreview();
            mPublisher.onPause();
            glviewFL.removeView(mGLView);
            mGLView = null;
            isLianMai = false;
        }
    }


    /**
     * 根据值显示信息，在pk匹配通过和pk结束的时候调用
     */
    private void changePKStatus() {
        changePKStatus(null);
    }

    /**
     * During a PK it colors the bar by side (mode 1 when this room started it, else 2), names both
     * sides, places it at the large window and counts down the remaining time: a 300 s PK seen
     * 4000 ms after its start event counts 300 * 1000 - 4000 = 296000. When isPC is set it plays
     * the opponent's stream beside this one. After the PK it marks the winner, or neither for any
     * other id, and resets 3000 ms later.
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

            long nowtime = DateUtils.now();
            Long pkTime = Long.valueOf(mPKInfo.time);
            pkvv.startCountDown(pkTime * 1000 - (nowtime - mPkStartTime));

            if (mPKInfo.isPC) {
                //如果是PC端就播放视频
                if (mRoomNumber.equals(mPKInfo.from)) {
                    startLianmaiVideo(mPKInfo.to_video);
                } else {
                    startLianmaiVideo(mPKInfo.from_video);
                }
            }
        } else {
            if (winner.equals(mPKInfo.from)) {
                pkvv.setStatus(true, false);
            } else if (winner.equals(mPKInfo.to)) {
                pkvv.setStatus(false, true);
            } else {
                pkvv.setStatus(false, false);
            }
            mHandler.sendEmptyMessageDelayed(MSG_PK_RESET, 3000);
        }

    }


    /**
     * While on the mic the volume keys change the music stream and copy the new current/max ratio
     * to the publisher's speakerphone volume, consuming the key; otherwise default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mPublisher != null && isLianMai) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPublisher.setSpeakerphoneVolume(volume / max);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mPublisher != null && isLianMai) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            float max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPublisher.setSpeakerphoneVolume(volume / max);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The first resume builds the overlay and connects the room socket. Every resume also resumes
     * the camera if on the mic, returns the player to the foreground, reloads the game and
     * refreshes the balance shown for a logged-in user.
     */
    @Override
    protected void onResume() {
        super.onResume();
        luxGiftView.resume();
        if (firstResume) {
            firstResume = false;
            initRoomViews();
            connectRoom();
        }

        resumePush();
        vv_live.runInForeground();
        roomwebRL.reloadGame();
        if (App.getApp().getUserInfo() != null) {
            tv_top_balance.setText(App.getApp().getUserInfo().balance);
        }
    }

    /**
     * Pauses gift animation and the camera and moves the player to background mode; onResume
     * reverses each step.
     */
    @Override
    protected void onStop() {
        super.onStop();
        luxGiftView.pause();
        pausePush();
        vv_live.runInBackground(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Back does nothing here; the screen is left through the exit and back buttons or the dialogs
     * that call finish.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Every publisher error first ends the mic session. Camera, encoder and audio recorder errors
     * post a device error; DNS, connect, publish, broken connection, A/V async and unlisted codes
     * post a push disconnect. Both end as toasts shown by onShowDialog on the main thread.
     */
    @Override
    public void onError(int what, int msg1, int msg2) {
        finishLianMai();
        switch (what) {
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_UNKNOWN");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_START_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_START_FAILED");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_SERVER_DIED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_SERVER_DIED");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_EVICTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_EVICTED");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_ERROR_DNS_PARSE_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_DNS_PARSE_FAILED");
                onPushDisConnected();
                break;

            case KSYStreamer.KSY_STREAMER_ERROR_CONNECT_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_CONNECT_FAILED");
                onPushDisConnected();
                break;

            case KSYStreamer.KSY_STREAMER_ERROR_PUBLISH_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_PUBLISH_FAILED");
                onPushDisConnected();
                break;

            case KSYStreamer.KSY_STREAMER_ERROR_CONNECT_BREAKED:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_CONNECT_BREAKED");
                onPushDisConnected();
                break;
            case KSYStreamer.KSY_STREAMER_ERROR_AV_ASYNC:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_AV_ASYNC " + msg1 + "ms");
                onPushDisConnected();
                break;
            case KSYStreamer.KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED");
                onDeviceError();
                break;

            case KSYStreamer.KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN:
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
     * Only logs; no info code changes state.
     */
    @Override
    public void onInfo(int what, int msg1, int msg2) {
        switch (what) {
            case KSYStreamer.KSY_STREAMER_CAMERA_INIT_DONE:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_INIT_DONE");
                break;
            case KSYStreamer.KSY_STREAMER_OPEN_STREAM_SUCCESS:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_STREAM_SUCCESS");
                break;

            case KSYStreamer.KSY_STREAMER_FRAME_SEND_SLOW:
                Log.d(RTMP_TAG, "KSY_STREAMER_FRAME_SEND_SLOW " + msg1 + "ms");
                break;

            case KSYStreamer.KSY_STREAMER_EST_BW_RAISE:
                Log.d(RTMP_TAG, "BW raise to " + msg1 / 1000 + "kbps");
                break;

            case KSYStreamer.KSY_STREAMER_EST_BW_DROP:
                Log.d(RTMP_TAG, "BW drop to " + msg1 / 1000 + "kpbs");
                break;

            case KSYStreamer.KSY_STREAMER_OPEN_FILE_SUCCESS:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_FILE_SUCCESS");
                break;

            default:
                Log.d(RTMP_TAG, "OnInfo: " + what + " msg1: " + msg1 + " msg2: " + msg2);
                break;
        }
    }

    /**
     * Both post through dialogData so the toast is shown from onShowDialog on the main thread.
     */
    private void onPushDisConnected() {
        dialogData.postPushDisconnect();
    }

    private void onDeviceError() {
        dialogData.postDeviceError();
    }


    /**
     * Connects the room socket with the current user's credentials; the socket error dialog also
     * calls it to reconnect.
     */
    private void connectRoom() {
        setRoomAddress(ApiEndpoints.SOCKET_BASE_URL);
        connectToService(mRoomNumber, App.getApp().getUserInfo().nickname,
                App.getApp().getUserInfo().token, App.getApp().getUserInfo().usernumber,
                App.getApp().getUserInfo().userid);
    }

    /**
     * Applies balances and anchor points carried by money events. The current user's balance takes
     * fromyue as sender or toyue as receiver, with the sender check first. When the receiver is
     * the anchor and toTopoint is non-empty, the room total changes and onRoomPointChange redraws
     * it. Callers pass "" for unknown ids; fromid and toid must not be null.
     */
    private void checkRefreshInfo(String fromid, String fromyue, String toid, String toyue, String toTopoint) {
        if (fromid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = fromyue;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.refreshBalance();
        } else if (toid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = toyue;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.refreshBalance();
        }

        if (toid.equals(mRoomInfo.userid) && !TextUtils.isEmpty(toTopoint)) {
            mRoomInfo.totalpoint = toTopoint;
            EventBus.getDefault().post(roomPointChangeData);
        }
    }

    /**
     * When the anchor joins, MSG_ANCHOR_BACK fires 2000 ms later and posts a not-ended room
     * status, which restarts the video and drops the finished screen. A joining user with a named
     * car plays its gift animation.
     */
    @Override
    protected void onSomeOneConnected(WelcomInfo welcomInfo) {
        super.onSomeOneConnected(welcomInfo);
        if (mRoomInfo.userid.equals(welcomInfo.getUserinfo().getUserid())) {
            //主播上线
            mHandler.sendEmptyMessageDelayed(MSG_ANCHOR_BACK, 2000);
        }
        if (App.getApp().getUserInfo().userid.equals(welcomInfo.getUserinfo().getUserid())) {
            onSelfConnected();
        }
        WelcomInfo.Car car = welcomInfo.getCar();
        if (car != null && !TextUtils.isEmpty(car.getGiftname())) {
            luxGiftView.loadGift(car.getGiftid());
        }
        roomUserListRL.queueJoin(welcomInfo);
        roomMsgRL.showWelcome(welcomInfo);
    }

    /**
     * When the anchor leaves, the room is marked ended, which shows the finished screen and stops
     * the video.
     */
    @Override
    protected void onSomeOneDisConnected(ByeInfo byeInfo) {
        super.onSomeOneDisConnected(byeInfo);
        if (mRoomInfo.userid.equals(byeInfo.getUserid())) {
            roomStatusData.end = true;
            EventBus.getDefault().post(roomStatusData);
        }
        if (App.getApp().getUserInfo().userid.equals(byeInfo.getUserid())) {
            onSelfDisConnected();
        }
        roomUserListRL.queueLeave(byeInfo.getUserid());
        roomMsgRL.showBye(byeInfo);
    }

    private void onSelfConnected() {

    }

    private void onSelfDisConnected() {

    }


    /**
     * Built once and re-shown with the latest viewer count; its only exit finishes the activity.
     */
    private void showFinishedFragment() {
        if (mFinishedFragment == null) {
            mFinishedFragment = new FinishedFragment();
            mFinishedFragment.setListener(new FinishedFragment.BackHomeListener() {
                @Override
                public void onBackHome() {
                    finish();
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("count", mViewerCount);
        mFinishedFragment.setArguments(bundle);
        mFragmentManager.show(mFinishedFragment);
    }

    /**
     * An ended room shows the finished screen and stops; otherwise the video starts and any
     * finished screen is removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomStatusChange(RoomStatusData roomStatusData) {
        if (roomStatusData.end) {
            showFinishedFragment();
            stopVideo();
        } else {
            startVideo();
            if (mFinishedFragment != null) {
                mFragmentManager.remove(mFinishedFragment);
                mFinishedFragment = null;
            }
        }
    }

    /**
     * Keeps the latest count for the GuiBin and finished fragments and pushes it into an open
     * GuiBin list.
     */
    @Override
    protected void onViewerCountChanged(String viewercount) {
        super.onViewerCountChanged(viewercount);
        anchorInfoRL.postViewCountChange(viewercount);
        mViewerCount = viewercount;

        if (mGuiBinListFragment != null) {
            mGuiBinListFragment.setPopAndGuiBin(mViewerCount, mGuiBinCount);
        }
    }

    @Override
    protected void onGuiBinCountChanged(String count) {
        super.onGuiBinCountChanged(count);
        roomUserListRL.postGuibinCount(count);
        mGuiBinCount = count;
        if (mGuiBinListFragment != null) {
            mGuiBinListFragment.setPopAndGuiBin(mViewerCount, mGuiBinCount);
        }
    }

    /**
     * Balances first, then display: valid gifts queue for the showing strip, and those whose flash
     * name contains "swf" also play a luxury animation; every gift gets a message line.
     */
    @Override
    protected void onGetGift(SGGInfo giftInfo) {
        super.onGetGift(giftInfo);
        checkRefreshInfo(giftInfo.getFromid(), giftInfo.getFromyue(),
                giftInfo.getToid(), giftInfo.getToyue(),
                giftInfo.getTopoint());
        if (giftInfo.isValiedGift()) {
            showingGiftRL.enqueueGift(giftInfo);
            if (!TextUtils.isEmpty(giftInfo.getGiftflash()) && giftInfo.getGiftflash().contains("swf")) {
                luxGiftView.loadGift(giftInfo.getGiftid());
            }
        }
        roomMsgRL.showGift(giftInfo);
    }

    /**
     * The receiver counts as the anchor only when the message belongs to this room; otherwise toid
     * stays "" and only the sender's balance can change.
     */
    @Override
    protected void onGetFlyMsg(SFMInfo sfmInfo) {
        super.onGetFlyMsg(sfmInfo);
        String toid = "";
        if (mRoomNumber.equals(sfmInfo.getRoomnumber())) {
            toid = mRoomInfo.userid;
        }
        checkRefreshInfo(sfmInfo.getFromid(), sfmInfo.getFromyue(),
                toid, sfmInfo.getToyue(),
                sfmInfo.getTopoint());
        operateSFMInfo(sfmInfo);
        roomMsgRL.showSFM(sfmInfo);
    }

    /**
     * Builds the fly message off the main thread on a cached pool created on first use; avatar
     * lookup goes through the synchronized getUserAvatar because several tasks can run at once.
     * Type 0 marks this kind.
     */
    private void operateSFMInfo(SFMInfo sfmInfo) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                formatFlyItem(sfmInfo.getExtra(), 0, sfmInfo.getMsg(), sfmInfo.getFromid());
            }
        });
    }

    @Override
    protected void onGetServiceMsg(SANInfo sanInfo) {
        super.onGetServiceMsg(sanInfo);
        String toid = "";
        if (mRoomNumber.equals(sanInfo.getRoomnumber())) {
            toid = mRoomInfo.userid;
        }
        checkRefreshInfo(sanInfo.getFromid(), sanInfo.getFromyue(),
                toid, sanInfo.getToyue(),
                sanInfo.getTopoint());
        operateSANInfo(sanInfo);
        roomMsgRL.showSAN(sanInfo);
    }

    /**
     * Same as operateSFMInfo with type 1.
     */
    private void operateSANInfo(SANInfo sanInfo) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                formatFlyItem(sanInfo.getExtra(), 1, sanInfo.getMsg(), sanInfo.getFromid());
            }
        });
    }

    /**
     * Service red packs from any room appear as fly messages; only those for this room also show
     * the pack and a message line.
     */
    @Override
    protected void onGetServiceRedPack(HBFInfo hbfInfo) {
        super.onGetServiceRedPack(hbfInfo);
        checkRefreshInfo(hbfInfo.getFromid(), hbfInfo.getFromyue(), "", "", "");
        operateHBFInfo(hbfInfo);
        if (mRoomNumber.equals(hbfInfo.getRoomnumber())) {
            serviceredpackFL.postPack(hbfInfo);
            roomMsgRL.showHBF(hbfInfo);
        }
    }

    /**
     * Stores the red pack's room in the fly message so tapping it opens that room through
     * onFlyMsgClick, unless it is this one.
     */
    private void operateHBFInfo(HBFInfo hbfInfo) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                hbfInfo.getExtra().setSkiproomnumber(hbfInfo.getRoomnumber());
                formatFlyItem(hbfInfo.getExtra(), FlyMsgItem.HONGBAO, hbfInfo.getWord(), hbfInfo.getFromid());
            }
        });
    }

    @Override
    protected void onGetRedPack(HBFInfo hbfInfo) {
        super.onGetRedPack(hbfInfo);
        checkRefreshInfo(hbfInfo.getFromid(), hbfInfo.getFromyue(), "", "", "");
        redpackFL.showPack(hbfInfo);
        roomMsgRL.showHBF(hbfInfo);
    }

    /**
     * When the current user took the pack, the new balance is old plus taken, parsed as long with
     * unparsable text counted as 0: "120" + "30" gives "150", "abc" + "30" gives "30". Every
     * result, from any taker, is posted for the slide-in notification.
     */
    @Override
    protected void onTakeRedPackResult(HBQInfo hbqInfo) {
        super.onTakeRedPackResult(hbqInfo);
        if (hbqInfo.getUserid().equals(App.getApp().getUserInfo().userid)) {
            long current = 0;
            try {
                current = Long.parseLong(App.getApp().getUserInfo().balance);
            } catch (Exception e) {
            }
            long add = 0;
            try {
                add = Long.parseLong(hbqInfo.getGet());
            } catch (Exception e) {
            }
            checkRefreshInfo(hbqInfo.getUserid(), String.valueOf(current + add), "", "", "");
        }

        RedPackResultData redPackResultData = new RedPackResultData();
        redPackResultData.hbqInfo = hbqInfo;
        EventBus.getDefault().post(redPackResultData);
    }

    @Override
    protected void onGetSysMsg(SYSInfo sysInfo) {
        super.onGetSysMsg(sysInfo);
        roomMsgRL.showSysMsg(sysInfo);
    }

    @Override
    protected void onGetAlertMsg(AlertInfo alertInfo) {
        super.onGetAlertMsg(alertInfo);
        roomMsgRL.showAlert(alertInfo);
    }

    @Override
    protected void onGetPublicMessage(PublicMsg msg) {
        super.onGetPublicMessage(msg);
        roomMsgRL.showPublicMsg(msg);
    }

    /**
     * A like shows a message line and posts dianZanData so a heart floats up on the main thread.
     */
    @Override
    protected void onSomeOneDianZan(SKKInfo skkInfo) {
        super.onSomeOneDianZan(skkInfo);
        roomMsgRL.showHeart(skkInfo);
        EventBus.getDefault().post(dianZanData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowHeart(DianZanData zanData) {
        heartPL.addHeart();
    }

    /**
     * A pause reported by the room: posts a non-manual pause carrying the ROOM_tip_15 text.
     */
    @Override
    protected void onVideoPause() {
        super.onVideoPause();
        videoStatusData.txt = getResources().getString(R.string.ROOM_tip_15);
        videoStatusData.pause = true;
        videoStatusData.manual = false;
        EventBus.getDefault().post(videoStatusData);
    }

    /**
     * Delays the resume by 2000 ms through MSG_RESUME_VIDEO, which posts a non-manual resume.
     */
    @Override
    protected void onVideoRestart() {
        super.onVideoRestart();
        //2s后再进行视频的连接
        mHandler.sendEmptyMessageDelayed(MSG_RESUME_VIDEO, 2000);
    }

    /**
     * Two sources drive video state. Manual events come from the viewer's switch and always act:
     * pause covers the video with a tip and background and stops it; resume restarts it, unless
     * the room is paused, in which case the room's pause is shown instead. Non-manual events come
     * from the room and are recorded in mVideoPause, applied only while the viewer has video on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoStatusChange(VideoStatusData videoStatusData) {
        if (videoStatusData.manual) {
            //暂停播放
            if (videoStatusData.pause) {
                tv_video_above.setText(videoStatusData.txt);
                tv_video_above.setVisibility(View.VISIBLE);
                if (mBGBMAbove == null || mBGBMAbove.isRecycled()) {

                    mBGBMAbove = BitmapUtil.decodeResource(getResources(), R.drawable.lianmai_bg);
                }
                iv_video_above.setImageBitmap(mBGBMAbove);
                iv_video_above.setVisibility(View.VISIBLE);

                stopVideo();
            } else {
                //关闭时，根据以前的Pause状态设置
                if (mVideoPause) {
                    // Re-posts the room's pause as a non-manual event, which this method then
                    // applies in the mVideoOn branch.
                    onVideoPause();
                } else {
                    startVideo();
                    tv_video_above.setVisibility(View.INVISIBLE);
                    iv_video_above.setImageBitmap(null);
                    if (mBGBMAbove != null) {
                        if (!mBGBMAbove.isRecycled()) {
                            mBGBMAbove.recycle();
                        }
                        mBGBMAbove = null;
                    }
                    iv_video_above.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            //其他状态控制
            if (mVideoOn) {
                //如果是播放状态，则需要显示
                if (videoStatusData.pause) {
                    //暂停播放
                    mVideoPause = true;

                    tv_video_above.setText(videoStatusData.txt);
                    tv_video_above.setVisibility(View.VISIBLE);
                    if (mBGBMAbove == null || mBGBMAbove.isRecycled()) {
                        mBGBMAbove = BitmapUtil.decodeResource(getResources(), R.drawable.lianmai_bg);
                    }
                    iv_video_above.setImageBitmap(mBGBMAbove);
                    iv_video_above.setVisibility(View.VISIBLE);

                    stopVideo();
                } else {
                    mVideoPause = false;
                    startVideo();
                    tv_video_above.setVisibility(View.INVISIBLE);
                    iv_video_above.setImageBitmap(null);
                    if (mBGBMAbove != null) {
                        if (!mBGBMAbove.isRecycled()) {
                            mBGBMAbove.recycle();
                        }
                        mBGBMAbove = null;
                    }
                    iv_video_above.setVisibility(View.INVISIBLE);
                }
            } else {
                //如果是非播放状态，则在视频有变化时，记录状态，但不做变化
                if (videoStatusData.pause) {
                    //暂停播放
                    mVideoPause = true;
                } else {
                    mVideoPause = false;
                }
            }
        }
    }

    /**
     * Adds the id once; the current user being promoted sees a tip.
     */
    @Override
    protected void onAddAdmin(AddAdmin admin) {
        super.onAddAdmin(admin);
        if (!mAdminList.contains(admin.getUserid())) {
            mAdminList.add(admin.getUserid());
        }
        if (admin.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.showRoomTipOne();
        }
    }

    /**
     * Removes the id if present; the current user being demoted sees a tip.
     */
    @Override
    protected void onDelAdmin(DelAdmin admin) {
        if (mAdminList.contains(admin.getUserid())) {
            mAdminList.remove(admin.getUserid());
        }
        if (admin.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.showRoomTipTwo();
        }
    }

    /**
     * The refusal is shown on the main thread through onShowWanRefuseTip, which reuses one dialog.
     */
    @Override
    protected void onGetWanRefuse(WanRefuseInfo info) {
        super.onGetWanRefuse(info);
        wanRefuseData.info = info;
        EventBus.getDefault().post(wanRefuseData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowWanRefuseTip(WanRefuseData wanRefuseData) {
        if (mWanRefusedDialog == null) {
            mWanRefusedDialog = new WanRefuseDialog(this);
        }
        mWanRefusedDialog.setRefuseInfo(wanRefuseData.info);
        mWanRefusedDialog.show();
    }

    //=======================================================================================
    //连麦相关
    @Override
    protected void onLianMaiRequest(LianMaiRequestInfo info) {
        // The request dialog is shown on the main thread by onShowLianmaiRequest.
        super.onLianMaiRequest(info);
        lianMaiConfrimData.info = info;
        EventBus.getDefault().post(lianMaiConfrimData);
    }

    /**
     * On this callback the base class's startLianMai runs for this room.
     */
    @Override
    protected void onAgreeLianMaiSuccess() {
        super.onAgreeLianMaiSuccess();
        //直接开始连麦
        startLianMai(mRoomNumber);
    }

    /**
     * startPush publishes the camera in the small window.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAgreeLianMaiSuccessEvent(AgreeLianMaiData agreeLianMaiData) {
        startPush();
    }

    /**
     * One dialog is reused; confirming agrees and cancelling dissents, each with the requester's
     * user number.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowLianmaiRequest(LianMaiConfrimData lianmaiConfrimData) {
        if (mLianMaiRequestDialog == null) {
            mLianMaiRequestDialog = new LianMaiRequestDialog(this);
            mLianMaiRequestDialog.setListener(new LianMaiRequestDialog.LianMaiRequestListener() {
                @Override
                public void onConfirm(LianMaiRequestInfo info) {
                    agreeLianMai(mRoomNumber, info.getUsernumber());
                }

                @Override
                public void onCancel(LianMaiRequestInfo info) {
                    dissentLianMai(mRoomNumber, info.getUsernumber());
                }
            });
        }
        mLianMaiRequestDialog.setRequestInfo(lianmaiConfrimData.info);
        mLianMaiRequestDialog.show();
    }

    /**
     * Only the current user going on the mic triggers the switch to RTC.
     */
    @Override
    protected void onSomeOneShangMai(ShangMaiInfo shangMaiInfo) {
        super.onSomeOneShangMai(shangMaiInfo);
        if (shangMaiInfo.getUsernumber().equals(App.getApp().getUserInfo().usernumber)) {
            shangMaiData.info = shangMaiInfo;
            EventBus.getDefault().post(shangMaiData);
        }
    }

    /**
     * A leaving event from any user posts xiaMaiData, and onViewerXiaMai restarts the pull video
     * and stops RTC and the partner video.
     */
    @Override
    protected void onSomeOneXiaMai(XiaMaiInfo xiaMaiInfo) {
        super.onSomeOneXiaMai(xiaMaiInfo);
        EventBus.getDefault().post(xiaMaiData);
    }

    /**
     * Swaps the pull stream for the RTC session.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerShangMai(ShangMaiData shangMaiData) {
        stopVideo();
        startRTC();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerXiaMai(XiaMaiData xiaMaiData) {
        startVideo();
        stopRTC();
        stopLianmaiVideo();
    }
    //=======================================================================================


    //=======================================================================================
    //视频相关

    @Override
    protected void onGetPKStart(PKStartInfo pkStartInfo) {
        // Records the local arrival time for the countdown and builds the channel name as from +
        // "pk" + to.
        super.onGetPKStart(pkStartInfo);
        mPkStartTime = DateUtils.now();
        pkStart = true;
        mPKInfo = pkStartInfo;
        pkStartData.channel = pkStartInfo.from + "pk" + pkStartInfo.to;
        EventBus.getDefault().post(pkStartData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKShangMai(PKStartData pkStartData) {
        changePKStatus();
    }

    /**
     * pkStart is cleared before the event is delivered, so changePKStatus takes its end branch.
     */
    @Override
    protected void onGetPKEnd(PKEndInfo pkEndInfo) {
        super.onGetPKEnd(pkEndInfo);
        pkStart = false;
        pkEndData.winner = pkEndInfo.winner;
        EventBus.getDefault().post(pkEndData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKEnd(PKEndData pkEndData) {
        changePKStatus(pkEndData.winner);
    }

    /**
     * Scores are applied on the main thread by onPKValueChange.
     */
    @Override
    protected void onGetPKValue(PKValueInfo pkValueInfo) {
        super.onGetPKValue(pkValueInfo);
        pkValueData.info = pkValueInfo;
        EventBus.getDefault().post(pkValueData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKValueChange(PKValueData pkValueData) {
        pkvv.setScores(pkValueData.info.from, pkValueData.info.to);
    }


    //=======================================================================================
    //被下麦，强制下麦

    @Override
    protected void onCutOff(UAAInfo info) {
        // Only for the current user: stop video, end the mic, drop the socket, then show a dialog
        // whose confirm finishes the activity.
        super.onCutOff(info);
        if (info.getUserid().equals(App.getApp().getUserInfo().userid)) {
            stopVideo();
            finishLianMai();
            disconnectFromService();
            dialogData.postCutOff();
        }
    }

    /**
     * Same steps as onCutOff, without any user check.
     */
    @Override
    protected void onForceClose() {
        super.onForceClose();
        stopVideo();
        finishLianMai();
        disconnectFromService();
        dialogData.postForceColse();
    }


    /**
     * Stops video, ends the mic if on it, drops the socket, then shows the kick dialog on the main
     * thread.
     */
    @Override
    protected void onKickOut(KickOutInfo info) {
        super.onKickOut(info);
        kickOutData.info = info;
        stopVideo();
        if (isLianMai) {
            finishLianMai();
        }
        disconnectFromService();
        EventBus.getDefault().post(kickOutData);
    }

    /**
     * The dialog is built once with the first kick's info; confirming finishes the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowKickOutTip(KickOutData kickOutData) {
        if (mKickOutTip == null) {
            mKickOutTip = new KickOutDialog(this);
            mKickOutTip.setTargetId(mRoomNumber);
            mKickOutTip.bindKickInfo(kickOutData.info);
            mKickOutTip.setListener(new KickOutDialog.KickOutListener() {
                @Override
                public void onConfirm() {
                    finish();
                }
            });
        }
        mKickOutTip.show();
    }

    /**
     * A game win offers a one-gift send to the anchor through GiftDialog, bound to the winning
     * gift's id, image and price.
     */
    @Override
    protected void onGameWin(GameWinInfo info) {
        super.onGameWin(info);
        daShangData.info = info;
        EventBus.getDefault().post(daShangData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNeedDaShang(DaShangData daShangData) {
        if (mDaShangTip == null) {
            mDaShangTip = new GiftDialog(this);
            mDaShangTip.setSendListener(new GiftDialog.GiftSendListener() {
                @Override
                public void onSend(String giftid) {
                    sendGift(giftid, 1, 1, mRoomInfo.userid, "", App.getApp().getUserInfo().userid,
                            App.getApp().getUserInfo().nickname, "", mRoomInfo.showid, mRoomNumber);
                }
            });
        }
        GameWinInfo info = daShangData.info;
        mDaShangTip.bindGift(info.getGiftid(), info.getGiftimg(), info.getGiftprice());
        mDaShangTip.show();
    }

    /**
     * Stores the price for the tip text and posts the begin tip.
     */
    @Override
    protected void onBeginPayMode(BeginPayInfo info) {
        super.onBeginPayMode(info);
        isPayModeRoom = true;
        paymodePrice = info.getPrice();
        dialogData.postPayModeBeginTip();
    }

    @Override
    protected void onEndPayMode() {
        super.onEndPayMode();
        isPayModeRoom = false;
        dialogData.postPayModeEndTip();
    }

    /**
     * Builds a fly message item; a sender id of 0 or below, or a non-numeric one, gets no avatar.
     * Runs on pool threads from the operate methods.
     */
    private void formatFlyItem(CostumFlyMsgExtra extra, int type, String msg, String fromid) {
        FlyMsgItem item = new FlyMsgItem();
        item.msg = msg;
        item.type = type;
        try {
            long fid = Long.valueOf(fromid);
            if (fid <= 0) {
                item.avatar = null;
            } else {
                item.avatar = getUserAvatar(fromid);
            }
        } catch (Exception e) {
            item.avatar = null;
        }
        roomFlyMsgFL.showFlyMsg(extra, item);
    }

    /**
     * Avatar URL per user id, built with the time of first lookup so later messages from the same
     * user reuse it.
     */
    private HashMap<String, String> mAvatars;

    /**
     * synchronized because fly messages are formatted on several pool threads. The anchor's URL
     * uses the room's avatar update time and is not cached; other users' URLs are built once and
     * stored.
     */
    private synchronized String getUserAvatar(String userid) {
        String avatarUrl;
        if (mRoomInfo.userid.equals(userid)) {
            avatarUrl = ApiEndpoints.buildAvatarUrl(userid, mRoomInfo.update_avatar_time);
        } else {
            if (mAvatars == null) {
                mAvatars = new HashMap<>();
            }
            avatarUrl = mAvatars.get(userid);
            if (TextUtils.isEmpty(avatarUrl)) {
                avatarUrl = ApiEndpoints.buildAvatarUrl(userid, String.valueOf(DateUtils.now()));
            }
            mAvatars.put(userid, avatarUrl);
        }
        return avatarUrl;
    }

    /**
     * An open socket starts the video on the main thread, unless the viewer switched video off.
     */
    @Override
    protected void onSocketOpen() {
        super.onSocketOpen();
        if (mVideoOn) {
            EventBus.getDefault().post(videoStartData);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainStartVideo(VideoStartData startData) {
        startVideo();
    }

    /**
     * Pay-mode rooms stop the video when the connection closes; every closure shows the reconnect
     * dialog.
     */
    @Override
    protected void onRoomConnectClosed() {
        super.onRoomConnectClosed();
        if (isPayModeRoom) {
            stopVideo();
        }
        dialogData.postRoomDisconnect();
    }


    /**
     * Single main-thread entry for all dialogData posts, dispatched on the tag set by the post
     * method.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDialog(DialogData dialogData) {
        if (dialogData.tag == DialogData.PUSH_DISCONNECT) {
            showToastShort(getResources().getString(R.string.RTMP_txt_2));
        } else if (dialogData.tag == DialogData.ROOM_DISCONNECT) {
            showSocketError();
        } else if (dialogData.tag == DialogData.DEVICE_ERROR) {
            showToastShort(getResources().getString(R.string.ROOM_tip_2));
        } else if (dialogData.tag == DialogData.CUT_OFF) {
            showCutOffTip();
        } else if (dialogData.tag == DialogData.FORCE_CLOSE) {
            showForceClose();
        } else if (dialogData.tag == DialogData.PAYMODE_BEGIN_TIP) {
            showPayModeBeginTip();
        } else if (dialogData.tag == DialogData.PAYMODE_END_TIP) {
            showPayModeEndTip();
        }
    }

    /**
     * The price line is composed once, when the dialog is first built, from PayMode_txt_4, the
     * price and the balance name. Cancel finishes the activity; confirm does nothing. An open end
     * tip is dismissed so only one pay-mode dialog shows.
     */
    private void showPayModeBeginTip() {
        if (mPayModeInTip == null) {
            mPayModeInTip = new PaymodeTipDialog(this);
            String priceTxt = "";
            if (!TextUtils.isEmpty(paymodePrice)) {
                priceTxt = getResources().getString(R.string.PayMode_txt_4) + paymodePrice +
                        App.getApp().getAppConfig().balance_name;
            }
            mPayModeInTip.setTip(getResources().getString(R.string.PayMode_txt_6) + priceTxt);
            mPayModeInTip.setListener(new PaymodeTipDialog.PaymodeListener() {
                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {
                    finish();
                }
            });
        }
        if (mPayModeEndTip != null && mPayModeEndTip.isShowing()) {
            mPayModeEndTip.dismiss();
        }
        mPayModeInTip.show();
    }

    /**
     * Dismisses an open begin tip before showing the end tip.
     */
    private void showPayModeEndTip() {
        if (mPayModeEndTip == null) {
            mPayModeEndTip = new PaymodeEndTipDialog(this);
        }
        if (mPayModeInTip != null && mPayModeInTip.isShowing()) {
            mPayModeInTip.dismiss();
        }
        mPayModeEndTip.show();
    }

    /**
     * Confirm reconnects through connectRoom; cancel finishes the activity.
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
     * Redraws the total from mRoomInfo, which checkRefreshInfo updated before posting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomPointChange(RoomPointChangeData roomPointChangeData) {
        tv_totalpoint.setText(mRoomInfo.totalpoint);
    }

    /**
     * Slide-in notification in R.id.notifyFL with the taker's name, the amount and the balance
     * name; 150 ms animation, shown for 1000 ms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedPackResult(RedPackResultData redPackResultData) {
        NotificationConfig cfg = new NotificationConfig.Builder().setAnimDuration(150L).setDisplayDuration(1000L).build();
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_redpack_notification, null);
        HBQInfo hbqInfo = redPackResultData.hbqInfo;

        TextView tv_who = (TextView) contentView.findViewById(R.id.tv_who);
        tv_who.setText(hbqInfo.getUsername());

        TextView tv_num = (TextView) contentView.findViewById(R.id.tv_num);
        tv_num.setText(hbqInfo.getGet());

        TextView tv_unit = (TextView) contentView.findViewById(R.id.tv_unit);
        tv_unit.setText(App.getApp().getAppConfig().balance_name);

        NotificationView.build(this, Effects.slideOnTop, R.id.notifyFL, contentView, cfg).show();
    }

    /**
     * Runs the unread query on the pool by calling the subscriber method directly; its argument is
     * unused, so null is accepted.
     */
    private void countUnread() {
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

    //在此方法中改变未读消息数量
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        // Runs on an EventBus background thread, or on the pool via countUnread: sums unreadcount
        // over all conversations in the user database, giving 0 when there are none, and posts the
        // total for showUnreadCount.
        int total = 0;
        ArrayList<Conversation> list = (ArrayList<Conversation>) App.getApp().getUserDB().conversationDao().getAll();
        if (list == null || list.size() == 0) {
            total = 0;
        } else {
            for (Conversation w : list) {
                total = total + w.unreadcount;
            }
        }
        EventBus.getDefault().post(new UnreadCount(total));
    }

    /**
     * The badge shows for any total above 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showUnreadCount(UnreadCount count) {
        if (count.count > 0) {
            roombottomiconView.setUnreadVisible(true);
        } else {
            roombottomiconView.setUnreadVisible(false);
        }
    }

    /**
     * Built once; the choice runs wxPay or aliPay, which read the pending payment fields.
     */
    private void showPayDialog() {
        if (payTypeDialog == null) {
            payTypeDialog = new PayTypeDialog(this);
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

    /**
     * WeChat API handle, created and registered on the first wxPay.
     */
    private IWXAPI WXApi;


    /**
     * Asks the server for a WeChat order for payRMB, tagged with the gift and the anchor when
     * payTag is PAY_GIFT. A reply with api_code "200" is copied field by field into a PayReq and
     * handed to the WeChat SDK; other codes show the server's message or the fallback text, and
     * unparsable JSON or a network failure shows an error toast.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID");
            WXApi.registerApp("WECHAT_APP_ID");
        }

        HttpClient.ActionParam param = new HttpClient.ActionParam();

        param.put("amount", payRMB);
        if (payTag == PAY_GIFT) {
            param.put("paytype", "gift_" + payGiftId);
            param.put("agentid", mRoomInfo.userid);
        }

        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/wx/android?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String arg0) {
                try {
                    WxPayResponse wxPayResponse = new Gson().fromJson(arg0, WxPayResponse.class);
                    if (wxPayResponse.getApi_code().equals("200")) {
                        PayReq request = new PayReq();
                        request.appId = wxPayResponse.appid;
                        request.partnerId = wxPayResponse.partnerid;
                        request.prepayId = wxPayResponse.prepayid;
                        request.nonceStr = wxPayResponse.noncestr;
                        request.timeStamp = wxPayResponse.timestamp;
                        request.packageValue = wxPayResponse.packageValue;
                        request.sign = wxPayResponse.sign;
                        WXApi.sendReq(request);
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
     * Builds an H5 payment page URL and opens it in WebActivity. The query is the parameters in
     * getParams order joined with "&"; for amount "6" and gift "12" it reads
     * extra=<usernumber>_6&from=android&type=weixin&amount=6&paytype=gift_12&agentid=<anchor id>.
     */
    private void wxH5Pay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.put("from", "android");
        param.put("type", "weixin");
        param.put("amount", payRMB);
        param.put("paytype", "gift_" + payGiftId);
        param.put("agentid", mRoomInfo.userid);

        ArrayList<RequestParam.ParamKV> paramList = param.getParams();
        String query = "";
        for (int i = 0; i < paramList.size(); i++) {
            RequestParam.ParamKV kv = paramList.get(i);
            if (i == 0) {
                query = query + kv.getKey() + "=" + kv.getValue();
            } else {
                query = query + "&" + kv.getKey() + "=" + kv.getValue();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + query);
        WebActivity.startFrom(this, intent);
    }

    /**
     * Asks the server for an Alipay order the same way as wxPay; on "200" it passes the price and
     * the order fields from the reply to AliPayActivity.
     */
    private void aliPay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("amount", payRMB);
        if (payTag == PAY_GIFT) {
            param.put("paytype", "gift_" + payGiftId);
            param.put("agentid", mRoomInfo.userid);
        }
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/zfb/android?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String arg0) {
                try {
                    AliPayResponse aliPayResponse = new Gson().fromJson(arg0, AliPayResponse.class);
                    if (aliPayResponse.getApi_code().equals("200")) {
                        Intent intent = new Intent(FullScreenPullActivity.this, AliPayActivity.class);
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
     * Same as wxH5Pay with type "alipay".
     */
    private void aliH5Pay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.put("from", "android");
        param.put("type", "alipay");
        param.put("amount", payRMB);
        param.put("paytype", "gift_" + payGiftId);
        param.put("agentid", mRoomInfo.userid);

        ArrayList<RequestParam.ParamKV> paramList = param.getParams();
        String query = "";
        for (int i = 0; i < paramList.size(); i++) {
            RequestParam.ParamKV kv = paramList.get(i);
            if (i == 0) {
                query = query + kv.getKey() + "=" + kv.getValue();
            } else {
                query = query + "&" + kv.getKey() + "=" + kv.getValue();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + query);
        WebActivity.startFrom(this, intent);
    }

    /**
     * What codes for mHandler; handleMessage dispatches on them.
     */
    private static final int MSG_PK_RESET = 0;


    private static final int MSG_START_RTC = 1;
    private static final int MSG_RESUME_VIDEO = 2;
    private static final int MSG_ANCHOR_BACK = 3;
    private static final int MSG_START_LIANMAI = 4;
    private static final int MSG_TOGGLE_FOLLOW_TIP = 5;

    /**
     * Created during activity construction on the main thread, so its delayed messages run there.
     */
    private Handler mHandler = new ActivityHandler(this);

    /**
     * Forwards messages to the activity held through a WeakReference and skips them once it is
     * gone.
     */
    private class ActivityHandler extends Handler {
        private WeakReference<FullScreenPullActivity> activityRef;

        public ActivityHandler(FullScreenPullActivity activity) {
            this.activityRef = new WeakReference<FullScreenPullActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FullScreenPullActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Runs the delayed steps: starting the mic, resetting the PK bar and partner video, the second
     * RTC step, a non-manual video resume, the anchor-back room status and the follow-tip toggle.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_START_LIANMAI:
                startLianMai(mRoomNumber);
                break;
            case MSG_PK_RESET:
                pkvv.reset();
                stopLianmaiVideo();
                break;
            case MSG_START_RTC:
                startRTCDelay();
                break;
            case MSG_RESUME_VIDEO:
                videoStatusData.pause = false;
                videoStatusData.manual = false;
                EventBus.getDefault().post(videoStatusData);
                break;
            case MSG_ANCHOR_BACK:
                roomStatusData.end = false;
                EventBus.getDefault().post(roomStatusData);
                break;
            case MSG_TOGGLE_FOLLOW_TIP:
                showFollowTip();
                break;
            default:
                break;
        }
    }
}
