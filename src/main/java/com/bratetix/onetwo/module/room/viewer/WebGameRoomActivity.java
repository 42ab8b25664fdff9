/*
 * Runs a viewer's screen for a live room that also carries a web game. It plays the anchor's
 * stream in a KSYTextureView and lays chat, gifts, red packets, user lists and a RoomWebRL game
 * area over it, and it reacts to the room socket callbacks it overrides from ViewerActivity.
 * Start-up has a set order: the base onCreate fills the widget fields through onFindView,
 * afterOnCreate loads the admin list, and the first onResume lays out the room views and connects
 * the socket. Socket callbacks and worker threads reach the UI by posting shared data objects on
 * EventBus, whose MAIN-thread subscribers show dialogs, hearts, balances and unread badges. Swipes
 * move the overlay and bottom panels through three hasTrans flags; the lianmai path splits the
 * video area and drives a KSYAgoraStreamer through a delayed handler message.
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
import com.bratetix.onetwo.module.message.event.NewXmppMessageEvent;
import com.bratetix.onetwo.module.room.RedPackResultData;
import com.bratetix.onetwo.module.room.UnreadCount;
import com.bratetix.onetwo.module.room.WatchLiveActivity;
import com.bratetix.onetwo.module.room.anchor.AgoraStreamerHolder;
import com.bratetix.onetwo.module.room.anchor.BeautyOptionDialog;
import com.bratetix.onetwo.module.room.anchor.RoomPointChangeData;
import com.bratetix.onetwo.module.room.base.ViewerActivity;
import com.bratetix.onetwo.module.room.contribution.ContributionFragment;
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
 * Handles its own touch view through OnTouchListener and receives KSYStreamer error and info
 * codes, so one instance is both the screen and the streamer's listener. Most room traffic arrives
 * through the protected on* callbacks inherited from ViewerActivity.
 */
public class WebGameRoomActivity extends ViewerActivity implements View.OnTouchListener, KSYStreamer.OnErrorListener, KSYStreamer.OnInfoListener {

    /**
     * Only read by showMoreDialog, which passes it to the function dialog as the video switch
     * state; nothing in this class assigns it after the initializer.
     */
    private boolean mVideoOn = true;

    private static final String RTMP_TAG = "RTMP_TAG";
    private RoomInfo mRoomInfo;
    private RelativeLayout parentRL;
    private KSYTextureView vv_live;
    private ImageView iv_cover;
    private ImageView iv_video_above;
    private TextView tv_video_above;
    private ImageView iv_bg_video;
    private ImageView iv_bg_surface;
    private FrameLayout glviewFL;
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
    private RoomUserListRL roomUserListRL;
    private ImageView iv_exit;
    private LinearLayout totalpointLL;
    private TextView tv_pointname;
    private TextView tv_totalpoint;
    private LinearLayout numberLL;
    private TextView tv_roomnumber;
    private RedPackFramLayout redpackFL;
    private ServiceRedPackFramLayout serviceredpackFL;
    private PKValueView pkvv;
    private FloatAdvFL floadAdvFL;
    private RoomMsgRL roomMsgRL;
    private FrameLayout extraFL;

    /**
     * Created in afterOnCreate on the extraFL container. Every panel fragment (user card, lists,
     * chat, red packet, finished screen) is shown and removed through it, so none of the show
     * methods may run before afterOnCreate.
     */
    private FragmentSwitcher mFragmentManager;


    private UserCardFragment mUserCardFragment;
    private String mRoomNumber;


    private GuanLiFragment mGuanLiFragment;
    /**
     * User ids of the room's guards, loaded by getAdminList and kept current by onAddAdmin and
     * onDelAdmin. It is handed to the user card and management fragments as their "admins"
     * argument.
     */
    private ArrayList<String> mAdminList;
    private AdminListFragment mAdminListFragment;
    private BlackListFragment mBlackListFragment;


    private GuiBinListFragment mGuiBinListFragment;
    /**
     * Both counts arrive as strings from socket callbacks and stay null until the first update, so
     * fragments opened earlier receive null arguments.
     */
    private String mViewerCount;
    private String mGuiBinCount;

    private ViewFunctionDialog mViewFunctionDialog;

    private GameListDialog mGameListDialog;

    private BeautyOptionDialog mBeautyOpDialog;
    private PkInviteDialog mPKToDialog;
    private ChatFragment mChatFragment;
    private PrivateMsgFragment mPrivateMsgFragment;
    private FaHongBaoFragment mFaHongBaoFragment;
    private ContributionFragment mContributionFragment;

    private IWXAPI WXApi;
    private PayTypeDialog payTypeDialog;

    private ShouHuListFragment mShouHuListFragment;
    private WanListFragment mWanListFragment;

    /**
     * Samples of the current finger gesture on the touch view, appended on down, move and up, and
     * emptied when the gesture ends.
     */
    private ArrayList<Touch> mTouches;

    /**
     * Set once lockXY has picked a direction for the current gesture, so the direction stays fixed
     * until clearTouch resets it on up or cancel.
     */
    private boolean lockXY = false;
    private boolean moveDown = false;
    private boolean moveUp = false;
    private boolean moveLeft = false;
    private boolean moveRight = false;
    /**
     * hasTransViewRight is true while the room overlay sits shifted one touch-view width to the
     * right; hasTransGameRight is the same for the game area in touch mode.
     */
    private boolean hasTransViewRight = false;
    private boolean hasTransGameRight = false;
    /**
     * True while the bottom panel (web game or gift list) is slid down out of view and the icon
     * bar sits at zero offset; false while the panel is raised and the icons are lifted above it.
     */
    private boolean hasTransViewDown = false;
    /**
     * Duration for every snap and slide animation; animateRoomViewX passes it to
     * View.animate().setDuration, which takes milliseconds.
     */
    private long viewAniTime = 150;

    /**
     * Distance thresholds for committing a swipe. onInitViews replaces both defaults with an
     * eighth of the screen width and a fourteenth of its height.
     */
    private float OFF_MOVE_X = 150f;
    private float OFF_MOVE_Y = 150f;
    /**
     * Counts started plays of the main player: startVideo sets it to 1 and stopVideo decrements
     * it, so a second startVideo call sees a positive value and resets the player first.
     */
    private int playcount = 0;
    /**
     * True when the stream is taller than it is wide and fills the screen; false for landscape or
     * square streams, which go into the smaller lianmai-sized window.
     */
    private boolean fullVideo = true;


    private KSYTextureView vv_lianmai;

    /**
     * Set while the second player (vv_lianmai) exists and cleared by stopLianmaiVideo.
     */
    private boolean isLianMaiVideo = false;
    private String mPullAddress;
    //推流相关
    private KSYAgoraStreamer mPublisher;
    private boolean mMirrorPush = false;

    private int defaultTargetResolution = 640;
    private int defaultPreviewResolution = 640;
    private ImgFilterBase mImgFilter;
    private boolean mIsBeautyOn = true;
    private float nowGrind;
    private float nowWhite;
    private float nowRed;
    private boolean lighton = false;
    /**
     * True from startRTC until stopRTC. pausePush, resumePush, the volume keys and stopRTC only
     * act while it is set.
     */
    private boolean isLianMai = false;
    private Bitmap mBGBMSurface;
    private GLSurfaceView mGLView;
    private Bitmap mBGBMVideo;
    private Bitmap mBGBMAbove;
    private TextView tv_lianmai_close;

    /**
     * Width-to-height ratio of the lianmai window: a 1080-pixel-wide screen gives a window 1080 /
     * (4/3) = 810 pixels tall.
     */
    private double lianmaiWindowRate = 4.0f / 3.0f;
    private int lianmaiWindowWidth;
    private int lianmaiWindowHeight;
    private int lianmaiWindowY;
    /**
     * Lets onResume run initRoomViews and connectRoom only on the first resume; later resumes only
     * restart playback, push and the game page.
     */
    private boolean firstResume = true;
    /**
     * These data objects are single instances reused for every EventBus post of their type, so a
     * subscriber always sees the fields of the latest post.
     */
    private RoomStatusData roomStatusData = new RoomStatusData();
    private DianZanData dianZanData = new DianZanData();
    private boolean mVideoPause = false;
    private WanRefuseData wanRefuseData = new WanRefuseData();
    private LianMaiRequestDialog mLianMaiRequestDialog;
    private LianMaiConfrimData lianMaiConfrimData = new LianMaiConfrimData();
    private WanRefuseDialog mWanRefusedDialog;
    private PKStartInfo mPKInfo;
    private boolean pkStart;
    private ShangMaiData shangMaiData = new ShangMaiData();
    private XiaMaiData xiaMaiData = new XiaMaiData();
    private PKStartData pkStartData = new PKStartData();
    private PKEndData pkEndData = new PKEndData();
    private long mPkStartTime;
    private PKValueData pkValueData = new PKValueData();
    private KickOutData kickOutData = new KickOutData();
    private KickOutDialog mKickOutTip;
    private DaShangData daShangData = new DaShangData();
    private GiftDialog mDaShangTip;
    private CutoffDialog mCutOffTip;
    private ForceCloseDialog mForceCloseTip;
    private DialogData dialogData = new DialogData();
    private RoomPointChangeData roomPointChangeData = new RoomPointChangeData();
    private ExecutorService mExecutorService;
    /**
     * Per-user avatar URL cache used by getUserAvatar from executor threads; created lazily on
     * first use.
     */
    private HashMap<String, String> mAvatars;
    /**
     * Selects what a money payment buys. PAY_GIFT is the only value defined here, and with it
     * wxPay and aliPay add the gift id and the anchor as agent.
     */
    private int payTag = PAY_GIFT;
    private static final int PAY_GIFT = 0;
    private String payRMB;
    private String payGiftId;

    /**
     * Reads the room object and room number the launcher put into the intent; initRoomViews and
     * most later code dereference mRoomInfo without a null check.
     */
    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mRoomInfo = (RoomInfo) intent.getSerializableExtra("roominfo");
        mRoomNumber = intent.getStringExtra("roomnumber");
    }

    /**
     * Reuses the caller's intent when given so its extras ("roominfo", "roomnumber") travel along,
     * only redirecting it to this activity; with no intent it starts one without extras.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, WebGameRoomActivity.class);
        } else {
            intent.setClass(context, WebGameRoomActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_webgameroom);

    }

    /**
     * Runs once, from the first onResume, after the widgets are found and mRoomInfo is set. It
     * binds the room data into the child views and hides the bottom icons until a web mode shows
     * them.
     */
    private void initRoomViews() {
        roomgiftRL.initData();
        roomwebRL.setRoomView(roomviewRL);
        anchorInfoRL.setFollowEnabled(false);
        roomwebRL.setRoomInfo(mRoomInfo);
        roomwebRL.hideGift();
        anchorInfoRL.setUserInfo(mRoomInfo);
        tv_pointname.setText(App.getApp().getAppConfig().point_name);
        // Start value of the contribution total; onRoomPointChange rewrites it whenever
        // checkRefreshInfo sees a new point total for the anchor.
        tv_totalpoint.setText(mRoomInfo.totalpoint);
        tv_roomnumber.setText(mRoomNumber);
        roomUserListRL.setRoomNumber(mRoomNumber);
        roomUserListRL.reload();
        roomMsgRL.setRoomUserId(mRoomInfo.userid);
        // The fly-message area starts just above the chat list; RoomMsgRL's onHeightChanged
        // callback keeps this bottom in step afterwards.
        roomFlyMsgFL.setBottomHeight(roomMsgRL.getMsgTop());
        roombottomiconView.hideIcons();
        // Computes the private-message badge once at start; later counts come from
        // onNewXmppMessage events.
        countUnread();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, so the MAIN-thread subscribers here already exist for
        // anything posted while the base class sets up; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        // The widget fields are only assigned in onFindView, so these registrations rely on
        // super.onCreate having run it; each one is undone in onDestroy.
        showingGiftRL.register();
        roomFlyMsgFL.registerBus();
        anchorInfoRL.register();
        serviceredpackFL.register();
        redpackFL.register();
        roomUserListRL.register();
        roomMsgRL.register();
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The cover image stays on screen until the player's onPrepared callback clears and hides
        // it.
        ImageLoader.loadSource(this, iv_cover, ApiEndpoints.resolveImageUrl(mRoomInfo.upload_cover));
        mFragmentManager = new FragmentSwitcher(this, R.id.extraFL);
        // Also creates mAdminList, which onAddAdmin and onDelAdmin use without a null check, so
        // this must run before the socket connects in the first onResume.
        getAdminList();

    }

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
        tv_totalpoint = (TextView) findViewById(R.id.tv_totalpoint);
        numberLL = (LinearLayout) findViewById(R.id.numberLL);
        tv_roomnumber = (TextView) findViewById(R.id.tv_roomnumber);
        redpackFL = (RedPackFramLayout) findViewById(R.id.redpackFL);
        serviceredpackFL = (ServiceRedPackFramLayout) findViewById(R.id.serviceredpackFL);
        roomMsgRL = (RoomMsgRL) findViewById(R.id.roomMsgRL);
        extraFL = (FrameLayout) findViewById(R.id.extraFL);
        pkvv = (PKValueView) findViewById(R.id.pkvv);
        floadAdvFL = (FloatAdvFL) findViewById(R.id.floadAdvFL);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Negative margins of a full screen width let fly messages start and end outside both
        // screen edges.
        roomFlyMsgFL.setHorizontalMargins(-DisplayUtils.getDisplayMetrics(this).widthPixels, -DisplayUtils.getDisplayMetrics(this).widthPixels);
        // Integer division happens before the float conversion: a 1080 x 1920 screen gives
        // OFF_MOVE_X = 135 and OFF_MOVE_Y = 1920 / 14 = 137.
        OFF_MOVE_X = DisplayUtils.getDisplayMetrics(this).widthPixels / 8;
        OFF_MOVE_Y = DisplayUtils.getDisplayMetrics(this).heightPixels / 14;
        // Showing gifts get 40 percent of the screen height, e.g. 1920 / 2.5 = 768 pixels.
        showingGiftRL.setGiftHeight((int) (DisplayUtils.getDisplayMetrics(this).heightPixels / 2.5));
        // A zero-size layout keeps the total-point row from taking any space even when
        // showRoomView marks it visible; its click listener is still attached.
        totalpointLL.getLayoutParams().height = 0;
        totalpointLL.getLayoutParams().width = 0;
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_exit.setOnClickListener(this);
        totalpointLL.setOnClickListener(this);
        // All swipe tracking starts from this transparent view; onTouch consumes every event it
        // receives.
        touchView.setOnTouchListener(this);
        //大小屏显示相关
        vv_live.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int i, int i1, int i2, int i3) {
                // A width of at least the height counts as landscape, so a square stream also goes
                // into the smaller window; changeVideoSize then applies the layout.
                if (iMediaPlayer.getVideoWidth() >= iMediaPlayer.getVideoHeight()) {
                    fullVideo = false;
                } else {
                    fullVideo = true;
                }
                changeVideoSize();
            }
        });
        vv_live.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                // The first prepared frame replaces the cover: the bitmap reference is dropped and
                // the view hidden before playback starts.
                iv_cover.setImageBitmap(null);
                iv_cover.setVisibility(View.INVISIBLE);
                if (iMediaPlayer.getVideoWidth() >= iMediaPlayer.getVideoHeight()) {
                    fullVideo = false;
                } else {
                    fullVideo = true;
                }
                changeVideoSize();
                // Playback starts only here, once preparation has finished and the layout has been
                // fixed for the stream's shape.
                vv_live.start();
            }
        });
        roomMsgRL.setListener(new RoomMsgRL.RoomMsgListener() {
            @Override
            public void onUserClick(String userid) {
                showUserInfo(userid);
            }

            @Override
            public void onHeightChanged(int height) {
                roomFlyMsgFL.setBottomHeight(height);
            }
        });
        redpackFL.setListener(new RedPackFramLayout.OpenListener() {
            @Override
            public void onOpen(String id) {
                // Both red-packet layers open packets the same way, with the current room number
                // and the packet id.
                takePacket(mRoomNumber, id);
            }
        });
        serviceredpackFL.setListener(new ServiceRedPackFramLayout.PackOpenListener() {
            @Override
            public void onPackOpened(String id) {
                takePacket(mRoomNumber, id);
            }
        });
        anchorInfoRL.setListener(new AnchorInfoRL.AnchorActionListener() {
            @Override
            public void onAvatarClick() {
            }

            @Override
            public void onFollowClick() {
            }
        });
        roomgiftRL.setListener(new RoomGiftRL.OnGiftSendListener() {
            @Override
            public void onSendGift(String giftid, int num, int combonum) {
                // Coin gifts always go to the anchor, with the logged-in user as sender and an
                // empty extra field.
                sendGift(giftid, num, combonum, mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, "", mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void onSendRmbGift(String giftid, long price) {
                // Money gifts are not sent directly: the price and gift id are stored for wxPay or
                // aliPay, which read them after the user picks a payment type.
                payRMB = String.valueOf(price);
                payGiftId = giftid;
                payTag = PAY_GIFT;
                showPayDialog();
            }

            @Override
            public void onRedPackClick() {
                // Opens the red-packet sender and also toggles the bottom panel, like the arrow
                // icon.
                showHongBaoView();
                iconArrowClick();
            }
        });

        roomwebRL.setListener(new RoomWebRL.RoomWebListener() {
            @Override
            public void onCloseClicked() {
                finish();
            }

            @Override
            public void onGiftClicked() {
                // The no-argument overload forces the panel open without any swipe test.
                doneTransViewUp();

            }

            @Override
            public void onChatClicked() {
                roomEditView.requestInputFocus();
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
            public void onSwipeRight(float x, float time, ArrayList<Touch> touches) {
                doneTransViewRight(x, time, touches);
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
            public void onSwipeDownMove(float distance) {
                transViewDown(distance);
            }

            @Override
            public void onSwipeUpMove(float distance) {
                transViewUp(distance);
            }

            @Override
            public void onTouchStart() {
                // Any touch on the game area first closes the input panel if it is open.
                checkKeyBoard();
            }
        });
        roombottomiconView.setListener(new RoomBottomIconView.RoomIconListener() {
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
                Intent intent = new Intent();
                intent.putExtra("mode", ShareActivity.MODE_ROOM_SHARE);
                intent.putExtra("nickname", mRoomInfo.nickname);
                intent.putExtra("showtitle", mRoomInfo.showtitle);
                intent.putExtra("roomnumber", mRoomNumber);
                intent.putExtra("sharepic", ApiEndpoints.resolveImageUrl(mRoomInfo.upload_cover));
                ShareActivity.startFrom(WebGameRoomActivity.this, intent);
            }

            @Override
            public void onMoreClick() {
                showMoreDialog();
            }

            @Override
            public void onEdit() {
                doneTransViewDown();
                roomEditView.requestInputFocus();
            }

            @Override
            public void onHeightChanged(int currentTop) {
                roomMsgRL.setMarginBottom(currentTop);
            }

            @Override
            public void onWanClick() {
                showWanList();
            }
        });
        roomEditView.setListener(new RoomEditView.RoomEditListener() {
            @Override
            public void sendPublic(String msg) {
                sendMessage(msg);
            }

            @Override
            public void sendDanmu(String msg) {
                sendFlyMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, msg, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void sendLaba(String msg) {
                sendServiceMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, msg, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void sendSkip(String msg) {
                sendSkipMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, msg, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void onKeyboardShown(int height) {
                // Icons and chat follow the keyboard by its height; the hidden callback puts them
                // back at zero.
                roombottomiconView.setPanelTranslationY(-height);
                roomMsgRL.setOffsetY(-height);
            }

            @Override
            public void onKeyboardHidden() {
                roombottomiconView.setPanelTranslationY(0);
                roomMsgRL.setOffsetY(0);
                // In bottom-web mode closing the keyboard reopens the web panel, because onEdit
                // lowered it before typing.
                if (roomwebRL.isBottomWeb()) {
                    doneTransViewUp();
                }
            }
        });
        roomUserListRL.setListener(new RoomUserListRL.UserActionListener() {

            @Override
            public void onGuibinClick() {
                showGuiBinList();
            }

            @Override
            public void onUserClick(String userid) {
                showUserInfo(userid);
            }
        });
        roomFlyMsgFL.setListener(new RoomFlyMsgFL.FlyMsgClickListener() {
            @Override
            public void onFlyMsgClick(FlyMsgItem item) {
                // Jumps only when the message names another room; a tap on a message for the
                // current room does nothing.
                if (!TextUtils.isEmpty(item.skiproomnumber) && !mRoomNumber.equals(item.skiproomnumber)) {//跳到其它直播间，不是当前的才跳
                    Intent intent = new Intent();
                    intent.putExtra("roomnumber", item.skiproomnumber);
                    WatchLiveActivity.startFrom(WebGameRoomActivity.this, intent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // iv_exit and totalpointLL get this listener in onSetListener, and tv_lianmai_close
            // gets it in addLianMaiClose.
            case R.id.iv_exit://退出房间
                finish();
                break;
            case R.id.totalpointLL://显示贡献值排行榜
                showContriFragment();
                break;
            case R.id.tv_lianmai_close://结束连麦
                finishLianMai();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending delayed messages first so a queued MSG_START_RTC or MSG_ANCHOR_BACK cannot
        // run against views and a streamer being torn down.
        mHandler.removeCallbacksAndMessages(null);//将消息全部清空
        // shutdown stops new tasks and shutdownNow then interrupts running avatar or unread-count
        // tasks.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Does nothing unless initPush assigned mPublisher.
        releasePush();
        EventBus.getDefault().unregister(this);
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

        // stopRTC only acts while isLianMai is set; the lianmai player and then the main player
        // are stopped and released after it.
        stopRTC();
        stopLianmaiVideo();
        pkvv.clear();
        stopVideo();
        vv_live.release();
        // Each background bitmap is recycled once and the field cleared, so a later recycle check
        // cannot touch a recycled bitmap.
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
        // The base class is destroyed last, after all children have let go of their resources and
        // bus registrations.
        super.onDestroy();
    }

    /**
     * One list instance is reused while it exists; going back removes it and clears the field so
     * the next open builds a new one. Arguments are set again on every show.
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
                    // The confirmation dialog is shown first and the list then removed, so picking
                    // an item leaves only the dialog on screen.
                    showApplyWanConfirm(item);
                    onBackClick();
                }
            });
        }
        Bundle args = new Bundle();
        args.putString("roomnumber", mRoomNumber);
        mWanListFragment.setArguments(args);
        mFragmentManager.show(mWanListFragment);
    }


    private WanApplyDialog mWanApplyConfirm;

    /**
     * The dialog is built once; each call rebinds it to the chosen item before showing, and
     * applying sends that item's id to applyZhuboPlay.
     */
    private void showApplyWanConfirm(WanItem item) {
        if (mWanApplyConfirm == null) {
            mWanApplyConfirm = new WanApplyDialog(this);
            mWanApplyConfirm.setListener(new WanApplyDialog.ApplyListener() {
                @Override
                public void onApply(WanItem wanItem) {
                    applyZhuboPlay(wanItem.id);
                }
            });
        }
        mWanApplyConfirm.setWanItem(item);
        mWanApplyConfirm.show();
    }

    /**
     * What values handleMessage reacts to; MSG_RESUME_VIDEO has no case there and falls to the
     * default, which does nothing.
     */
    private static final int MSG_PK_RESET = 0;
    private static final int MSG_START_RTC = 1;
    private static final int MSG_RESUME_VIDEO = 2;
    private static final int MSG_ANCHOR_BACK = 3;

    private Handler mHandler = new ActivityHandler(this);


    /**
     * Keeps only a weak reference to the activity and forwards each message to its handleMessage;
     * once the reference is cleared the message is dropped.
     */
    private class ActivityHandler extends Handler {
        private WeakReference<WebGameRoomActivity> activityRef;

        public ActivityHandler(WebGameRoomActivity anchorActivity) {
            activityRef = new WeakReference<>(anchorActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            WebGameRoomActivity anchorActivity = activityRef.get();
            if (anchorActivity != null) {
                anchorActivity.handleMessage(msg);
            }
        }
    }


    /**
     * Any open card is removed first, so each call builds a new fragment with its own listener and
     * arguments; the null test after the removal therefore always passes.
     */
    private void showUserInfo(String userid) {
        checkKeyBoard();
        if (mUserCardFragment != null) {
            mFragmentManager.remove(mUserCardFragment);//已经有在屏幕上了，隐藏后要移除掉
            mUserCardFragment = null;
        }
        if (mUserCardFragment == null) {
            mUserCardFragment = new UserCardFragment();
            mUserCardFragment.setListener(new UserCardFragment.UserCardListener() {
                @Override
                public void onAddTag(String userid) {
                    // Each action closes the card before opening the next screen, so only one
                    // panel is on top at a time.
                    onClose();
                    AddZhuBoTagActivity.startFrom(WebGameRoomActivity.this, mRoomNumber);
                }

                @Override
                public void onClose() {
                    mFragmentManager.remove(mUserCardFragment);
                    mUserCardFragment = null;
                }

                @Override
                public void onManage(String userid, boolean isBan, boolean isJinbo) {
                    onClose();
                    showGuanLiFragment(userid, isBan, isJinbo);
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
                    // Unfollowing only changes the local flag and the follow button; onFollow goes
                    // through followUser, which also calls focusRoomer.
                    anchorInfoRL.postFollowChange("1".equals(mRoomInfo.isfav));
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
            });
        }
        Bundle args = new Bundle();
        args.putString("userid", userid);
        // The card is told whether the tapped user is this room's anchor by comparing ids.
        args.putBoolean("isanchor", userid.equals(mRoomInfo.userid));
        args.putString("roomnumber", mRoomNumber);
        args.putStringArrayList("admins", mAdminList);
        mUserCardFragment.setArguments(args);
        mFragmentManager.show(mUserCardFragment);
    }

    /**
     * Rebuilt on every call like the user card; the ban and muted flags come from the card that
     * opened it.
     */
    private void showGuanLiFragment(String userid, boolean isBan, boolean isJinbo) {
        if (mGuanLiFragment != null) {
            mFragmentManager.remove(mGuanLiFragment);
            mGuanLiFragment = null;
        }
        if (mGuanLiFragment == null) {
            mGuanLiFragment = new GuanLiFragment();
            mGuanLiFragment.setListener(new GuanLiFragment.OnGuanLiListener() {
                @Override
                public void onCancel(String userid) {
                    mFragmentManager.remove(mGuanLiFragment);
                    mGuanLiFragment = null;
                    // Cancelling returns to the card of the user being managed when an id is
                    // given; otherwise the panel just closes.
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
                    // The isAdmin flag is not used: toggleAdmin is sent for the user and the
                    // server side decides the new state.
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
            });
        }
        Bundle args = new Bundle();
        args.putString("userid", userid);
        args.putBoolean("isban", isBan);
        args.putBoolean("isjinbo", isJinbo);
        args.putStringArrayList("admins", mAdminList);
        mGuanLiFragment.setArguments(args);
        mFragmentManager.show(mGuanLiFragment);
    }

    /**
     * The list is kept while open; back removes it and removing an admin sends the same
     * toggleAdmin request as the management panel.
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
        Bundle args = new Bundle();
        args.putString("roomnumber", mRoomNumber);
        mAdminListFragment.setArguments(args);
        mFragmentManager.show(mAdminListFragment);
    }

    /**
     * Removing a user from this list sends switchChat for that user, the same call the management
     * panel uses for its chat switch.
     */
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
                    switchChat(mRoomNumber, userid);
                }
            });
        }
        Bundle args = new Bundle();
        args.putString("roomnumber", mRoomNumber);
        mBlackListFragment.setArguments(args);
        mFragmentManager.show(mBlackListFragment);
    }


    /**
     * Rebuilt on every open; the viewer and guest counts are the latest values from the socket,
     * and the two count callbacks update an open list in place.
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
        Bundle args = new Bundle();
        args.putString("pop_num", mViewerCount);
        args.putString("guibin_num", mGuiBinCount);
        args.putString("roomnumber", mRoomNumber);
        mGuiBinListFragment.setArguments(args);
        mFragmentManager.show(mGuiBinListFragment);
    }


    /**
     * The dialog is built once. Music and animation taps flip the LuxGiftView switches, show a
     * toast for the new state and write that state back into the dialog.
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
                public void onGameClick() {
                    // Game and video taps only show a toast in this screen.
                    showToastShort(getResources().getString(R.string.ROOM_tip_19));
                }

                @Override
                public void onVideoClick() {
                    showToastShort(getResources().getString(R.string.ROOM_tip_18));
                }
            });
        }
        // The dialog's switches are refreshed from the current state on every open, not only when
        // it is first built.
        mViewFunctionDialog.setVideoOn(mVideoOn);
        mViewFunctionDialog.setMusicOn(luxGiftView.isSoundEnabled());
        mViewFunctionDialog.setAnimateOn(luxGiftView.isGiftEnabled());
        mViewFunctionDialog.show();
    }


    /**
     * Picking a game rewrites the room's game fields and hands the room object back to RoomWebRL,
     * which loads the new page.
     */
    private void showGameListDialog() {
        if (mGameListDialog == null) {
            mGameListDialog = new GameListDialog(this);
            mGameListDialog.setListener(new GameSelectListener() {
                @Override
                public void onGameSelected(GameItem item) {
                    // The game page URL carries the user's token, id, user number and room number
                    // as plain query parameters, e.g.
                    // ".../v2/goto_game_page?gameid=7&token=...&roomnumber=...&platform=android".
                    String gameURL = ApiEndpoints.API_BASE_URL + "v2/goto_game_page?gameid=" + item.gameid + "&token=" + App.getApp().getUserInfo().token + "&userid=" + App.getApp().getUserInfo().userid + "&usernumber=" + App.getApp().getUserInfo().usernumber + "&roomnumber=" + mRoomNumber + "&platform=android";

                    // A full game ("1") goes into game_url with its touch height and clears
                    // bottom_url; any other value puts the page in bottom_url and clears game_url.
                    if ("1".equals(item.full)) {
                        mRoomInfo.game_url = gameURL;
                        mRoomInfo.bottom_url = "";
                        mRoomInfo.bottom_url_height = item.height;
                        mRoomInfo.touch_height = item.touch_height;
                    } else {
                        mRoomInfo.game_url = "";
                        mRoomInfo.bottom_url = gameURL;
                        mRoomInfo.bottom_url_height = item.height;
                    }
                    roomwebRL.setRoomInfo(mRoomInfo);
                }
            });
        }
        mGameListDialog.show();
    }

    /**
     * The dialog receives the stored values only when first built, so later opens keep the
     * dialog's own slider state.
     */
    private void showBeautyOpDialog() {
        if (mBeautyOpDialog == null) {
            mBeautyOpDialog = new BeautyOptionDialog(this);
            mBeautyOpDialog.setValues(nowGrind, nowWhite, nowRed);
            mBeautyOpDialog.setListener(new BeautyOptionDialog.BeautyOptionListener() {
                @Override
                public void onGrindChanged(float grind) {
                    // A change is stored and applied only if a filter exists and supports that
                    // ratio; slider values 0 to 100 map to 0.0 to 1.0.
                    if (mImgFilter != null && mImgFilter.isGrindRatioSupported()) {
                        nowGrind = grind;
                        mImgFilter.setGrindRatio(nowGrind / 100);
                    }
                }

                @Override
                public void onWhiteChanged(float white) {
                    if (mImgFilter != null && mImgFilter.isWhitenRatioSupported()) {
                        nowWhite = white;
                        mImgFilter.setWhitenRatio(nowWhite / 100);
                    }
                }

                @Override
                public void onRedChanged(float red) {
                    if (mImgFilter != null && mImgFilter.isRuddyRatioSupported()) {
                        nowRed = red;
                        // Redness maps 0..100 to -1..1: 0 gives -1, 50 gives 0 and 100 gives 1.
                        mImgFilter.setRuddyRatio(nowRed / 50 - 1);
                    }
                }
            });
        }
        mBeautyOpDialog.show();
    }


    /**
     * A random match needs only a time; an invite needs a room number and then a time. The dialog
     * closes only after a request has been sent.
     */
    private void showPKToDialog() {
        if (mPKToDialog == null) {
            mPKToDialog = new PkInviteDialog(this);
            mPKToDialog.setListener(new PkInviteDialog.PkInviteListener() {
                @Override
                public void onRandom(String time) {
                    if (TextUtils.isEmpty(time)) {
                        showToastShort(getResources().getString(R.string.PK_tip_1));
                    } else {
                        applyZhuboPK(mRoomNumber, "", time);
                        mPKToDialog.cancel();
                    }
                }

                @Override
                public void onInvite(String number, String time) {
                    if (TextUtils.isEmpty(number)) {
                        showToastShort(getResources().getString(R.string.PK_txt_1));
                    } else if (TextUtils.isEmpty(time)) {
                        showToastShort(getResources().getString(R.string.PK_tip_1));
                    } else {
                        applyZhuboPK(mRoomNumber, number, time);
                        mPKToDialog.cancel();
                    }
                }
            });
        }
        mPKToDialog.show();
    }


    /**
     * Going back from the list recounts unread messages, because reading chats may have cleared
     * some.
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
                    // The chat fragment opens first and the list is then removed, so the list is
                    // not on screen behind the chat.
                    showChatFragment(userid, nickname);
                    onBackClick();
                }
            });
        }
        mFragmentManager.show(mPrivateMsgFragment);
    }

    /**
     * Rebuilt for each partner; going back removes it and reopens the private message list instead
     * of returning to the room.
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
        Bundle args = new Bundle();
        args.putString("userid", userid);
        args.putString("nickname", nickname);
        mChatFragment.setArguments(args);
        mFragmentManager.show(mChatFragment);
    }

    /**
     * Rebuilt on every open and always shows the anchor's ranking.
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
        Bundle args = new Bundle();
        args.putString("userid", mRoomInfo.userid);
        mContributionFragment.setArguments(args);
        mFragmentManager.show(mContributionFragment);
    }

    /**
     * Rebuilt on every open for the anchor's list, with isanchor false because this is the
     * viewer's side.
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
        Bundle args = new Bundle();
        args.putString("nickname", mRoomInfo.nickname);
        args.putString("roomnumber", mRoomNumber);
        args.putString("userid", mRoomInfo.userid);
        args.putBoolean("isanchor", false);
        mShouHuListFragment.setArguments(args);
        mFragmentManager.show(mShouHuListFragment);
    }

    /**
     * focusRoomer sends the follow; the local flag and the button are set to followed right away
     * without waiting for a reply.
     */
    private void followUser(String userid) {

        focusRoomer();

        mRoomInfo.isfav = "1";
        anchorInfoRL.postFollowChange("1".equals(mRoomInfo.isfav));
    }


    private FinishedFragment mFinishedFragment;

    private SocketErrorDialog mSocketErrorConfirm;

    /**
     * Unlike the other panels this one is only hidden on back, so the instance survives; its
     * balance is refreshed before each show.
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
                public void onSend(String count, String total, boolean isGlobal, String msg) {
                    sendPacket(mRoomNumber, total, count, isGlobal ? "1" : "0", msg);
                }
            });
        }
        mFaHongBaoFragment.notifyBalance();
        mFragmentManager.show(mFaHongBaoFragment);
    }

    /**
     * A new list replaces the old one before the request goes out, so until the reply arrives the
     * admin list is empty. The request asks for up to 1000 entries of page 0.
     */
    private void getAdminList() {
        mAdminList = new ArrayList<>();
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("num", "1000");
        params.put("page", "0");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11//live/" + mRoomNumber + "/guard/list?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
            }

            @Override
            public void onSuccess(String s) {
                try {
                    AdminListResponse response = new Gson().fromJson(s, AdminListResponse.class);
                    // Only a "200" reply replaces the list, filling it with each entry's guard
                    // user id; other replies and parse errors leave it empty.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<Admin> admins = response.data;
                        mAdminList.clear();
                        if (admins != null && admins.size() != 0) {
                            for (Admin admin : admins) {
                                mAdminList.add(admin.guard.userid);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * Returns true for every event so the view keeps getting MOVE and UP after DOWN. Events are
     * only tracked once mRoomInfo is set.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.touchView && mRoomInfo != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    checkKeyBoard();
                    addTouch(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    addTouch(event);
                    lockXY();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    addTouch(event);
                    clearTouch();
                    break;
            }
        }
        return true;
    }

    /**
     * Each sample keeps the position and the time from DateUtils.now(); the list is created on
     * first use.
     */
    private void addTouch(MotionEvent event) {
        if (this.mTouches == null) {
            mTouches = new ArrayList<>();
        }
        mTouches.add(new Touch(event.getX(), event.getY(), DateUtils.now()));
    }

    /**
     * Unlocks the direction and empties the samples, so the next gesture starts fresh.
     */
    private void clearTouch() {
        lockXY = false;
        if (this.mTouches != null) {
            mTouches.clear();
        }
    }

    /**
     * Picks a single direction from the first and last samples once the finger has moved at least
     * 10 pixels on some axis. Example: (100,100) to (130,112) gives xv 30 and yv 12; the larger
     * horizontal part wins and moveRight is set.
     */
    private void lockXY() {
        if (!lockXY) {
            this.moveDown = false;
            this.moveUp = false;
            this.moveLeft = false;
            this.moveRight = false;

            // With fewer than two samples, or less than 10 pixels on both axes, the flags stay
            // cleared and lockXY stays false, so the next MOVE tries again.
            if (this.mTouches == null || this.mTouches.size() < 2) {
                return;
            } else {
                float xv = this.mTouches.get(this.mTouches.size() - 1).x - this.mTouches.get(0).x;
                float yv = this.mTouches.get(this.mTouches.size() - 1).y - this.mTouches.get(0).y;
                if (Math.abs(xv) < 10 && Math.abs(yv) < 10) {
                    return;
                }
                if (xv == 0 && yv != 0) {
                    if (yv < 0) {
                        this.moveDown = false;
                        this.moveUp = true;
                        this.moveLeft = false;
                        this.moveRight = false;
                    } else {
                        this.moveDown = true;
                        this.moveUp = false;
                        this.moveLeft = false;
                        this.moveRight = false;
                    }
                } else if (xv != 0 && yv == 0) {
                    if (xv < 0) {
                        this.moveDown = false;
                        this.moveUp = false;
                        this.moveLeft = true;
                        this.moveRight = false;
                    } else {
                        this.moveDown = false;
                        this.moveUp = false;
                        this.moveLeft = false;
                        this.moveRight = true;
                    }
                } else if (xv != 0 && yv != 0) {//斜向移动时取位移较大的方向
                    if (Math.abs(xv) > Math.abs(yv)) {
                        if (xv < 0) {
                            this.moveDown = false;
                            this.moveUp = false;
                            this.moveLeft = true;
                            this.moveRight = false;
                        } else {
                            this.moveDown = false;
                            this.moveUp = false;
                            this.moveLeft = false;
                            this.moveRight = true;
                        }
                    } else {
                        if (yv < 0) {
                            this.moveDown = false;
                            this.moveUp = true;
                            this.moveLeft = false;
                            this.moveRight = false;
                        } else {
                            this.moveDown = true;
                            this.moveUp = false;
                            this.moveLeft = false;
                            this.moveRight = false;
                        }
                    }
                }
                // Reached only after a direction has been set, which keeps it fixed for the rest
                // of the gesture.
                lockXY = true;
            }
        }
    }


    /**
     * Follows a right drag. In bottom-web mode overlay and web move together; in touch mode the
     * game moves first and the overlay only once the game is already shifted; with the web hidden
     * only the overlay moves. Each part moves only if it is not already shifted.
     */
    private void transViewRight(float disX) {
        if (roomwebRL.isBottomWeb()) {
            if (!hasTransViewRight) {
                transRoomViewX(disX);
                roomwebRL.translateHorizontal(disX);
            }
        } else if (roomwebRL.isTouchMode()) {
            if (!hasTransGameRight) {
                roomwebRL.translateHorizontal(disX);
            } else if (!hasTransViewRight) {
                transRoomViewX(disX);
            }
        } else {
            if (roomwebRL.isHidden()) {
                if (!hasTransViewRight) {
                    transRoomViewX(disX);
                }
            }
        }
    }

    /**
     * A left drag starts from parts already one width to the right, so the offset is the width
     * plus the negative drag: with a 1080-pixel view and a drag of -200 they sit at 880.
     */
    private void transViewLeft(float disX) {
        if (roomwebRL.isBottomWeb()) {
            if (hasTransViewRight) {
                transRoomViewX(disX + touchView.getWidth());
                roomwebRL.translateHorizontal(disX + touchView.getWidth());
            }
        } else if (roomwebRL.isTouchMode()) {
            if (hasTransViewRight) {
                transRoomViewX(disX + touchView.getWidth());
            } else if (hasTransGameRight) {
                roomwebRL.translateHorizontal(disX + touchView.getWidth());
            }
        } else {
            if (roomwebRL.isHidden()) {
                if (hasTransViewRight) {
                    transRoomViewX(disX + touchView.getWidth());
                }
            }
        }
    }

    /**
     * While dragging down the panel moves by disY and the icons and chat keep its height above it.
     * Example: game height 600 and disY 150 put the web at 150 and the icons at -450.
     */
    private void transViewDown(float disY) {
        if (roomwebRL.isBottomWeb()) {
            if (!hasTransViewDown) {
                // isGiftShown means the web game is the panel that moves, and isGameShown means
                // the gift list is; touch mode and hidden mode always move the gift list.
                if (roombottomiconView.isGiftShown()) {
                    roombottomiconView.setPanelTranslationY(disY - roomwebRL.getGameHeight());
                    roomMsgRL.setOffsetY(disY - roomwebRL.getGameHeight());
                    roomwebRL.translateVertical(disY);
                } else if (roombottomiconView.isGameShown()) {
                    roombottomiconView.setPanelTranslationY(disY - roomgiftRL.getViewHeight());
                    roomMsgRL.setOffsetY(disY - roomgiftRL.getViewHeight());
                    roomgiftRL.setViewTranslationY(disY);
                }
            }
        } else if (roomwebRL.isTouchMode()) {
            if (!hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(disY - roomgiftRL.getViewHeight());
                roomMsgRL.setOffsetY(disY - roomgiftRL.getViewHeight());
                roomgiftRL.setViewTranslationY(disY);
            }
        } else {
            if (roomwebRL.isHidden()) {
                if (!hasTransViewDown) {
                    roombottomiconView.setPanelTranslationY(disY - roomgiftRL.getViewHeight());
                    roomMsgRL.setOffsetY(disY - roomgiftRL.getViewHeight());
                    roomgiftRL.setViewTranslationY(disY);
                }
            }
        }
    }

    /**
     * Mirror of transViewDown for a panel that is down: icons follow disY (negative upward) and
     * the panel sits at its height plus disY, e.g. 600 + (-150) = 450.
     */
    private void transViewUp(float disY) {
        if (roomwebRL.isBottomWeb()) {
            if (hasTransViewDown) {
                if (roombottomiconView.isGiftShown()) {
                    roombottomiconView.setPanelTranslationY(disY);
                    roomMsgRL.setOffsetY(disY);
                    roomwebRL.translateVertical(disY + roomwebRL.getGameHeight());
                } else if (roombottomiconView.isGameShown()) {
                    roombottomiconView.setPanelTranslationY(disY);
                    roomMsgRL.setOffsetY(disY);
                    roomgiftRL.setViewTranslationY(disY + roomgiftRL.getViewHeight());
                }
            }
        } else if (roomwebRL.isTouchMode()) {
            if (hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(disY);
                roomMsgRL.setOffsetY(disY);
                roomgiftRL.setViewTranslationY(disY + roomgiftRL.getViewHeight());
            }
        } else {
            if (roomwebRL.isHidden()) {
                if (hasTransViewDown) {
                    roombottomiconView.setPanelTranslationY(disY);
                    roomMsgRL.setOffsetY(disY);
                    roomgiftRL.setViewTranslationY(disY + roomgiftRL.getViewHeight());
                }
            }
        }
    }

    /**
     * Commits when the drag reaches OFF_MOVE_X, or when it never moved back left and was fast
     * enough; otherwise the moved parts animate back to zero.
     */
    private void doneTransViewRight(float x, float time, ArrayList<Touch> touches) {
        // commitMove 为 true 时完成右移，否则复位
        boolean commitMove = false;

        if (x >= OFF_MOVE_X) {
            commitMove = true;
        } else {
            boolean back = false;
            // Any step where x decreased marks the gesture as having turned back, which rules out
            // the speed test.
            for (int i = 1; i < touches.size(); i++) {
                Touch lt = touches.get(i);
                Touch bt = touches.get(i - 1);
                if (lt.x < bt.x) {
                    back = true;
                }
            }
            if (!back) {
                // Speed test on the whole swipe: 100 pixels over a time of 20 gives 5.0, above
                // 4.0, so a short fast flick commits.
                if ((double) x / time > 4.0) {
                    commitMove = true;
                }
            }
        }
        if (!commitMove) {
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
            } else {
                if (roomwebRL.isHidden()) {
                    if (!hasTransViewRight) {
                        animateRoomViewX(0, viewAniTime);
                    }
                }
            }
        } else {
            // The committed parts animate a full view width to the right and their flag is set; in
            // touch mode moving the game away also shows the overlay.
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
            } else {
                if (roomwebRL.isHidden()) {
                    if (!hasTransViewRight) {
                        animateRoomViewX(touchView.getWidth(), viewAniTime);
                        hasTransViewRight = true;
                    }
                }
            }
        }
    }

    /**
     * Mirror of doneTransViewRight: commits at -OFF_MOVE_X or a steady swipe faster than -4.0,
     * otherwise returns the parts to one width right. Committing in touch mode with only the game
     * shifted brings the game back and hides the overlay again.
     */
    private void doneTransViewLeft(float x, float time, ArrayList<Touch> touches) {
        boolean snapBack = true;
        if (x <= -OFF_MOVE_X) {
            snapBack = false;
        } else {
            boolean forward = false;
            for (int i = 1; i < touches.size(); i++) {
                Touch lt = touches.get(i);
                Touch bt = touches.get(i - 1);
                if (lt.x > bt.x) {
                    forward = true;
                }
            }
            if (!forward) {
                if ((double) x / time < -4.0) {
                    snapBack = false;
                }
            }
        }
        if (snapBack) {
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
            } else {
                if (roomwebRL.isHidden()) {
                    if (hasTransViewRight) {
                        animateRoomViewX(touchView.getWidth(), viewAniTime);
                    }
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
            } else {
                if (roomwebRL.isHidden()) {
                    if (hasTransViewRight) {
                        animateRoomViewX(0, viewAniTime);
                        hasTransViewRight = false;
                    }
                }
            }
        }
    }

    /**
     * The zero and null arguments make doneTransViewUp open the panel without any swipe test.
     */
    private void doneTransViewUp() {
        doneTransViewUp(0, 0, null);
    }

    /**
     * Raises the bottom panel. A real swipe must come with its touch list, since that list is
     * walked whenever the distance is under the threshold.
     */
    private void doneTransViewUp(float y, float time, ArrayList<Touch> touches) {
        boolean snapBack = true;
        if (y == 0 && time == 0 && touches == null) {
            snapBack = false;
        } else {
            // Upward distances are negative: a swipe reaching -OFF_MOVE_Y opens; a shorter one
            // opens only if it never moved down and y / time is below -3.0.
            if ((y <= -OFF_MOVE_Y)) {
                snapBack = false;
            } else {
                boolean back = false;
                for (int i = 1; i < touches.size(); i++) {
                    Touch lt = touches.get(i);
                    Touch bt = touches.get(i - 1);
                    if (lt.y > bt.y) {
                        back = true;
                    }
                }
                if (!back) {
                    if ((double) y / time < -3.0) {
                        snapBack = false;
                    }
                }
            }
        }
        // A snap back returns a lowered panel to fully down, with the icons at zero and the panel
        // offset by its own height.
        if (snapBack) {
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
            } else {
                if (roomwebRL.isHidden()) {
                    if (hasTransViewDown) {
                        roombottomiconView.animatePanelY(0, viewAniTime);
                        roomMsgRL.animateOffsetY(0, viewAniTime);
                        roomgiftRL.animateViewTranslation(roomgiftRL.getViewHeight(), viewAniTime);
                    }
                }
            }
        } else {
            // Opening lifts the icons and chat by the panel height, brings the panel to zero
            // offset and records it as raised.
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
            } else {
                if (roomwebRL.isHidden()) {
                    if (hasTransViewDown) {
                        roombottomiconView.animatePanelY(-roomgiftRL.getViewHeight(), viewAniTime);
                        roomMsgRL.animateOffsetY(-roomgiftRL.getViewHeight(), viewAniTime);
                        roomgiftRL.animateViewTranslation(0, viewAniTime);
                        hasTransViewDown = false;
                    }
                }
            }
        }
    }


    /**
     * The sentinel arguments make doneTransViewDown close the panel without any swipe test.
     */
    private void doneTransViewDown() {
        doneTransViewDown(0, 0, null);
    }

    private void doneTransViewDown(float y, float time, ArrayList<Touch> touches) {
        boolean commitMove = false;
        if (y == 0 && time == 0 && touches == null) {
            commitMove = true;
        } else {
            // Closes at OFF_MOVE_Y or more; a shorter swipe closes only if y never decreased and y
            // / time exceeds 3.0.
            if (y >= OFF_MOVE_Y) {
                commitMove = true;
            } else {
                boolean back = false;
                for (int i = 1; i < touches.size(); i++) {
                    Touch lt = touches.get(i);
                    Touch bt = touches.get(i - 1);
                    if (lt.y < bt.y) {
                        back = true;
                    }
                }
                if (!back) {
                    if ((double) y / time > 3.0) {
                        commitMove = true;
                    }
                }
            }
        }


        // A swipe that does not close leaves a raised panel where it was: icons lifted by the
        // panel height and panel at zero.
        if (!commitMove) {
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
            } else {
                if (roomwebRL.isHidden()) {
                    if (!hasTransViewDown) {
                        roombottomiconView.animatePanelY(-roomgiftRL.getViewHeight(), viewAniTime);
                        roomMsgRL.animateOffsetY(-roomgiftRL.getViewHeight(), viewAniTime);
                        roomgiftRL.animateViewTranslation(0, viewAniTime);
                    }
                }
            }
        } else {
            // Closing moves the panel down by its own height, drops the icons and chat to zero and
            // records the panel as lowered.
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
            } else {
                if (roomwebRL.isHidden()) {
                    if (!hasTransViewDown) {
                        roombottomiconView.animatePanelY(0, viewAniTime);
                        roomMsgRL.animateOffsetY(0, viewAniTime);
                        roomgiftRL.animateViewTranslation(roomgiftRL.getViewHeight(), viewAniTime);
                        hasTransViewDown = true;
                    }
                }
            }
        }
    }

    /**
     * Shows the overlay pieces that transRoomViewX moves, plus the exit button; hideRoomView hides
     * the same set.
     */
    private void showRoomView() {
        roombottomiconView.showPanel();
        anchorInfoRL.setVisibility(View.VISIBLE);
        totalpointLL.setVisibility(View.VISIBLE);
        roomUserListRL.setVisibility(View.VISIBLE);
        iv_exit.setVisibility(View.VISIBLE);
        floadAdvFL.setVisibility(View.VISIBLE);
    }

    private void hideRoomView() {
        roombottomiconView.hidePanel();
        anchorInfoRL.setVisibility(View.INVISIBLE);
        totalpointLL.setVisibility(View.INVISIBLE);
        roomUserListRL.setVisibility(View.INVISIBLE);
        iv_exit.setVisibility(View.INVISIBLE);
        floadAdvFL.setVisibility(View.INVISIBLE);
    }

    /**
     * The exit button is not shifted with the rest, so it stays in place while the overlay slides
     * away.
     */
    private void transRoomViewX(float disX) {
        roombottomiconView.setPanelTranslationX(disX);
        roomMsgRL.setOffsetX(disX);
        anchorInfoRL.setTranslationX(disX);
        totalpointLL.setTranslationX(disX);
        roomUserListRL.setTranslationX(disX);
        floadAdvFL.setTranslationX(disX);
    }

    /**
     * Same set of views as transRoomViewX but animated; the two must list the same views or the
     * overlay would split apart.
     */
    private void animateRoomViewX(float dis, long duration) {
        roombottomiconView.animatePanelX(dis, duration);
        roomMsgRL.animateOffsetX(dis, duration);
        anchorInfoRL.animate().translationX(dis).setDuration(duration);
        totalpointLL.animate().translationX(dis).setDuration(duration);
        roomUserListRL.animate().translationX(dis).setDuration(duration);
        floadAdvFL.animate().translationX(dis).setDuration(duration);
    }

    /**
     * Toggles the bottom panel: lowered opens, raised closes.
     */
    private void iconArrowClick() {
        if (hasTransViewDown) {
            doneTransViewUp();
        } else {
            doneTransViewDown();
        }
    }

    /**
     * In bottom-web mode the icon bar switches to showGame, which makes the gift list the moving
     * panel. From a raised panel the current one is closed first, then the bar switches and the
     * gift list opens.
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
     * Mirror of iconGiftClick that switches the bar to showGift, so the web game becomes the panel
     * that opens.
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
     * Closes the input panel only when it is open, so it is cheap to call before any touch or
     * panel change.
     */
    private void checkKeyBoard() {
        if (roomEditView.isPanelVisible()) {
            roomEditView.closeInput();
        }
    }


    private void setPullAddress(String address) {
        this.mPullAddress = address;
    }


    /**
     * Plays the room's pull address; with no address nothing happens. A player that has played
     * before is stopped and reset before it gets a new data source.
     */
    private void startVideo() {
        setPullAddress(mRoomInfo.download_video_add);
        if (TextUtils.isEmpty(mPullAddress)) {
            return;
        }
        if (playcount > 0) {
            stopVideo();
            vv_live.reset();
        }

        try {
            vv_live.setDataSource(mPullAddress);
        } catch (IOException e) {
        }
        // 硬解码，硬编码的预先判断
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
        // Marks the player as started so the next call resets it first.
        playcount = 1;
    }

    /**
     * Decrements playcount on every call, so it can go to zero or below when called again.
     */
    private void stopVideo() {
        if (vv_live != null) {
            vv_live.stop();
            playcount--;
        }
    }

    /**
     * Portrait streams fill the screen with no background. Others are sized to the lianmai window:
     * on a 1080-pixel screen 1080 x 810, moved down by lianmaiWindowY, with the lianmai_bg bitmap
     * behind.
     */
    private void changeVideoSize() {
        if (fullVideo) {
            iv_bg_video.setImageBitmap(null);
            if (mBGBMVideo != null && !mBGBMVideo.isRecycled()) {
                mBGBMVideo.recycle();
                mBGBMVideo = null;
            }
            vv_live.setTranslationY(0);
            ViewGroup.LayoutParams vvlp = vv_live.getLayoutParams();
            vvlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            vvlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            vv_live.setLayoutParams(vvlp);
            vv_live.setVideoScalingMode(2);
        } else {
            // The background bitmap is decoded only when missing or recycled, so repeated size
            // changes reuse it.
            if (mBGBMVideo == null || mBGBMVideo.isRecycled()) {
                mBGBMVideo = BitmapUtil.decodeResource(getResources(), R.drawable.lianmai_bg);
                iv_bg_video.setImageBitmap(mBGBMVideo);
            }
            mesureLianmaiPosition();
            vv_live.setTranslationY(lianmaiWindowY);
            ViewGroup.LayoutParams vvlp = vv_live.getLayoutParams();
            vvlp.width = lianmaiWindowWidth;
            vvlp.height = lianmaiWindowHeight;
            vv_live.setLayoutParams(vvlp);
            vv_live.setVideoScalingMode(1);
        }
    }

    /**
     * Puts a second player of half the window width in the right half and moves the main video
     * left by a quarter. With a 1080-pixel window the new view is 540 x 810 at x 540 and the main
     * video is shifted -270.
     */
    private void startLianmaiVideo(String address) {
        mesureLianmaiPosition();
        vv_lianmai = new KSYTextureView(this);
        RelativeLayout.LayoutParams laparms1 = new RelativeLayout.LayoutParams(lianmaiWindowWidth / 2, lianmaiWindowHeight);
        glviewFL.addView(vv_lianmai, laparms1);
        vv_lianmai.setTranslationY(lianmaiWindowY);
        vv_lianmai.setTranslationX(lianmaiWindowWidth / 2);
        vv_live.setTranslationX(-lianmaiWindowWidth / 4);
        // If the address cannot be set the new player is released and the method returns before
        // preparing or setting isLianMaiVideo.
        try {
            vv_lianmai.setDataSource(address);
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

    /**
     * Safe to call with no second player; the main video always returns to zero horizontal offset.
     */
    protected void stopLianmaiVideo() {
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
     * Takes the streamer from AgoraStreamerHolder and sets it up to the screen's aspect.
     * Resolutions, frame rates, bitrates, audio, front camera, mirror, beauty filter and listeners
     * are applied before the push URL from the user's profile.
     */
    private void initPush() {

        mPublisher = AgoraStreamerHolder.getStreamer(getApplicationContext());

        float aspectRatio = (float) DisplayUtils.getDisplayMetrics(this).widthPixels / DisplayUtils.getContentHeight(this);
        // Height follows the content aspect: width 1080 over content height 1776 is about 0.608,
        // so 640 / 0.608 gives a height of 1052.
        mPublisher.setPreviewResolution(defaultPreviewResolution, (int) (defaultTargetResolution / aspectRatio));
        mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / aspectRatio));
        mPublisher.setPreviewFps(15.0f);
        mPublisher.setTargetFps(15.0f);
        mPublisher.setVideoKBitrate(800, 950, 650);
        mPublisher.setAudioSampleRate(44100);
        mPublisher.setAudioKBitrate(48);
        mPublisher.setEncodeMethod(3);
        mPublisher.setRotateDegrees(0);
        mPublisher.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        mPublisher.setFrontCameraMirror(mMirrorPush);
        mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
        // The first filter of the manager is kept so the beauty dialog and toggleBeauty can change
        // its ratios later.
        mImgFilter = mPublisher.getImgTexFilterMgt().getFilter().get(0);
        if (mImgFilter.isGrindRatioSupported()) {
            // Start values for the beauty sliders: grind 100 maps to 1.0, white 90 to 0.9, and red
            // 50 to a ruddy ratio of 0.
            nowGrind = 100;
            //最后记得除以100转换
            mImgFilter.setGrindRatio(nowGrind / 100);
        }
        if (mImgFilter.isWhitenRatioSupported()) {
            nowWhite = 90;
            mImgFilter.setWhitenRatio(nowWhite / 100);
        }
        if (mImgFilter.isRuddyRatioSupported()) {
            nowRed = 50;
            // 调整范围为[-1, 1], 中间对应0
            mImgFilter.setRuddyRatio(nowRed / 50 - 1);
        }

        // 设置音频滤镜
        mPublisher.getAudioFilterMgt().setFilter((List) null);
        mPublisher.getBGMAudioFilterMgt().setFilter((List) null);

        mPublisher.setOnInfoListener(this);
        mPublisher.setOnErrorListener(this);

        setPushAddress(App.getApp().getUserInfo().push_video_add2);
    }

    /**
     * These camera and beauty helpers call mPublisher directly, so initPush must have run first.
     */
    protected boolean isFaceCamera() {
        return mPublisher.isFrontCamera();
    }

    /**
     * The stored flag flips first, then the torch is set to match it.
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
     * Turning beauty back on builds a new filter and applies the stored slider values, so earlier
     * settings return; turning it off removes the filter and keeps the values.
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
                mImgFilter.setRuddyRatio(nowRed / 50 - 1);
            }
        } else {
            ImgFilterBase filter = null;
            mPublisher.getImgTexFilterMgt().setFilter(filter);
        }
    }

    protected boolean isBeautyOn() {
        return mIsBeautyOn;
    }

    protected boolean isLightOn() {
        return lighton;
    }

    private void setPushAddress(String address) {
        mPublisher.setUrl(address);
    }


    private void startPush() {
        mPublisher.startStream();
    }

    private void stopPush() {
        if (mPublisher != null) {
            mPublisher.stopStream();
        }
    }

    /**
     * Stops every streamer activity and detaches this activity's listeners so no error or info
     * callback arrives after teardown.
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
     * Only acts during lianmai: camera preview and video are brought back after onResume, after
     * pausePush switched to audio only.
     */
    private void resumePush() {
        if (mPublisher != null && isLianMai) {
            mPublisher.startCameraPreview();
            mPublisher.onResume();
            mPublisher.setAudioOnly(false);
        }
    }

    /**
     * Switches to audio only before pausing and stopping the preview, so sound keeps flowing while
     * the screen is in the background.
     */
    private void pausePush() {
        if (mPublisher != null && isLianMai) {
            mPublisher.setAudioOnly(true);
            mPublisher.onPause();
            mPublisher.stopCameraPreview();
        }
    }


    /**
     * Built once and placed at the top right of the lianmai window: on a 1080-pixel window it sits
     * at x = 1080 - 55dp, moved down by lianmaiWindowY. It relies on the window size already being
     * measured.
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
     * Safe to call when no close button exists.
     */
    private void removeLianMaiClose() {
        if (tv_lianmai_close != null) {
            roomviewRL.removeView(tv_lianmai_close);
            tv_lianmai_close = null;
        }
    }

    /**
     * Starts the camera preview in a GLSurfaceView placed over the other views, and schedules
     * startRTCDelay a second later through MSG_START_RTC. isLianMai is set at once, so pause,
     * resume and the volume keys apply during the wait.
     */
    private void startRTC() {
        if (mBGBMSurface == null || mBGBMSurface.isRecycled()) {
            mBGBMSurface = BitmapUtil.decodeResource(getResources(), R.drawable.lianmai_bg);
            iv_bg_surface.setImageBitmap(mBGBMSurface);
        }
        // The surface view and preview are created once; a second call only schedules another
        // delayed start.
        if (mGLView == null) {
            mGLView = new GLSurfaceView(this);
            glviewFL.addView(mGLView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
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
     * Measures only while a dimension is still zero, so the window keeps the size from the first
     * measurement.
     */
    private void mesureLianmaiPosition() {
        if (lianmaiWindowHeight == 0 || lianmaiWindowWidth == 0) {
            lianmaiWindowWidth = DisplayUtils.getDisplayMetrics(this).widthPixels;
            lianmaiWindowHeight = (int) (lianmaiWindowWidth / lianmaiWindowRate);
            lianmaiWindowY = DisplayUtils.dpToPx(120, this);
        }
    }

    /**
     * Runs from the handler after startRTC: sizes the surface to the lianmai window, adds the
     * close button and starts the split picture with the room number. It relies on mGLView being
     * set, which startRTC guarantees.
     */
    private void startRTCDelay() {
        mesureLianmaiPosition();
        ViewGroup.LayoutParams vvlp = mGLView.getLayoutParams();
        vvlp.width = lianmaiWindowWidth;
        vvlp.height = lianmaiWindowHeight;
        mGLView.setLayoutParams(vvlp);
        mGLView.setTranslationY(lianmaiWindowY);

        addLianMaiClose();

        // 720 x 540 has the same 4:3 shape as the lianmai window.
        mPublisher.setTargetResolution(720, 540);// 应用分辨率
        // The main picture gets the right half and the sub picture the left half, matching
        // startLianmaiVideo's layout.
        mPublisher.setRTCMainScreenRect(0.5f, 0, 0.5f, 1, 0);// 设置各自区域
        mPublisher.setRTCSubScreenRect(0, 0, 0.5f, 1, 0);
        mPublisher.setRTCMainScreen(1);// 设置大屏画面位置
        mPublisher.startRTC(mRoomNumber);

        AudioManager audiomanage = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // 获取音量的最大值
        int max = audiomanage.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 获取音量的当前值
        int current = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);

        // The speaker volume is the music stream's share of its maximum, e.g. 7 of 15 gives about
        // 0.47.
        float volume = (float) current / max;
        mPublisher.setSpeakerphoneVolume(volume);
    }

    /**
     * Undoes startRTC only while isLianMai is set: removes the close button and surface, frees the
     * background bitmap and restores the default target resolution from initPush.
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
            float aspectRatio = (float) DisplayUtils.getDisplayMetrics(this).widthPixels / DisplayUtils.getContentHeight(this);
            mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / aspectRatio));
            isLianMai = false;
        }
    }

    // ================================ PK ===================================

    private void changePKStatus() {
        changePKStatus(null);
    }

    private void changePKStatus(String action) {

    }

    // ================================主动事件================================

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During lianmai the volume keys change the music stream and pass the new ratio to the
        // streamer, and the key is consumed; all other keys go to the base class. Example: raising
        // to 8 of 15 sets about 0.53.
        boolean result;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mPublisher != null && isLianMai) {
            AudioManager audiomanage = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // 调节音量
            audiomanage.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            // 获取音量的最大值
            int max = audiomanage.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // 获取音量的当前值
            int current = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);

            float volume = (float) current / max;
            mPublisher.setSpeakerphoneVolume(volume);
            result = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mPublisher != null && isLianMai) {
            AudioManager audiomanage = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // 调节音量
            audiomanage.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            // 获取音量的最大值
            int max = audiomanage.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // 获取音量的当前值
            int current = audiomanage.getStreamVolume(AudioManager.STREAM_MUSIC);

            float volume = (float) current / max;
            mPublisher.setSpeakerphoneVolume(volume);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    // ================================生命周期================================

    @Override
    protected void onResume() {
        // Every resume restarts the lux animations, the push (only during lianmai), player
        // foreground mode and the game page; the first resume also builds the room and connects.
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

    }

    @Override
    protected void onStop() {
        // Pausing the work is done in onStop, not onPause, so playback and animations go on while
        // the screen is only partly covered.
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
     * The back key does nothing here; the room is left through the exit icon, the web close button
     * or a dialog.
     */
    @Override
    public void onBackPressed() {
    }

    // ================================推流================================

    @Override
    public void onError(int what, int msg1, int msg2) {
        // Every streamer error first ends lianmai. Codes logged as encoder, camera or audio
        // recorder failures go to onDeviceError; DNS, connect, publish, broken connection, AV sync
        // and unknown codes go to onPushDisConnected.
        finishLianMai();
        switch (what) {
            case -1003:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case -1004:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;
            case -1011:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case -1008:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;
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
            case -2004:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_AV_ASYNC " + msg1 + "ms");
                onPushDisConnected();
                break;
            default:
                Log.d(RTMP_TAG, "what=" + what + " msg1=" + msg1 + " msg2=" + msg2);
                onPushDisConnected();
                break;
        }
    }

    @Override
    public void onInfo(int what, int msg1, int msg2) {
        // Info codes are only logged; bandwidth changes are divided by 1000, so msg1 = 800000 logs
        // as 800.
        switch (what) {
            case 1000:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_INIT_DONE");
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
            case 0:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_STREAM_SUCCESS");
                break;
            case 1:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_FILE_SUCCESS");
                break;
            default:
                Log.d(RTMP_TAG, "OnInfo: " + what + " msg1: " + msg1 + " msg2: " + msg2);
                break;
        }
    }

    /**
     * Both helpers only set a tag on the shared DialogData; onShowDialog turns the tag into a
     * toast or dialog on the main thread.
     */
    private void onPushDisConnected() {
        dialogData.postPushDisconnect();
    }

    private void onDeviceError() {
        dialogData.postDeviceError();
    }

    // ================================连接状态================================

    private void connectRoom() {
        // Called on the first resume and again when the socket error dialog is confirmed; it joins
        // the room socket with the user's nickname, token, number and id.
        this.setRoomAddress(ApiEndpoints.SOCKET_BASE_URL);
        this.connectToService(mRoomNumber, App.getApp().getUserInfo().nickname, App.getApp().getUserInfo().token, App.getApp().getUserInfo().usernumber, App.getApp().getUserInfo().userid);
    }

    /**
     * A sender matching the logged-in user takes priority over a receiver match for the balance
     * update. The anchor's total is updated only when the receiver is the anchor and a total was
     * sent.
     */
    private void checkRefreshInfo(String fromid, String fromybalance, String toid, String toybalance, String topoint) {
        if (fromid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = fromybalance;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.refreshBalance();
        } else if (toid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = toybalance;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.refreshBalance();
        }
        if (toid.equals(mRoomInfo.userid) && !TextUtils.isEmpty(topoint)) {
            mRoomInfo.totalpoint = topoint;
            EventBus.getDefault().post(roomPointChangeData);
        }
    }


    @Override
    protected void onSomeOneConnected(WelcomInfo info) {
        super.onSomeOneConnected(info);

        if (mRoomInfo.userid.equals(info.getUserinfo().getUserid())) {
            mHandler.sendEmptyMessageDelayed(MSG_ANCHOR_BACK, 2000);
        }
        if (App.getApp().getUserInfo().userid.equals(info.getUserinfo().getUserid())) {
            onSelfConnected();
        }
        WelcomInfo.Car car = info.getCar();
        if (car != null && !TextUtils.isEmpty(car.getGiftname())) {//带载具的用户进场
            luxGiftView.loadGift(car.getGiftid());
        }
        roomUserListRL.queueJoin(info);
        roomMsgRL.showWelcome(info);
    }

    @Override
    protected void onSomeOneDisConnected(ByeInfo info) {
        super.onSomeOneDisConnected(info);

        if (mRoomInfo.userid.equals(info.getUserid())) {
            roomStatusData.end = true;
            EventBus.getDefault().post(roomStatusData);
        }
        if (App.getApp().getUserInfo().userid.equals(info.getUserid())) {
            onSelfDisConnected();
        }
        roomUserListRL.queueLeave(info.getUserid());
        roomMsgRL.showBye(info);
    }

    /**
     * Built once; its count is the latest viewer count, and going back home finishes the activity.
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
        Bundle args = new Bundle();
        args.putString("count", mViewerCount);
        mFinishedFragment.setArguments(args);
        mFragmentManager.show(mFinishedFragment);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomStatusChange(RoomStatusData data) {
        if (data.end) {
        }

    }

    @Override
    protected void onViewerCountChanged(String viewercount) {
        super.onViewerCountChanged(viewercount);

        anchorInfoRL.postViewCountChange(viewercount);
        this.mViewerCount = viewercount;
        if (mGuiBinListFragment != null) {
            mGuiBinListFragment.setPopAndGuiBin(mViewerCount, mGuiBinCount);
        }
    }

    @Override
    protected void onGuiBinCountChanged(String guibincount) {
        super.onGuiBinCountChanged(guibincount);

        roomUserListRL.postGuibinCount(guibincount);
        this.mGuiBinCount = guibincount;

        if (mGuiBinListFragment != null) {
            mGuiBinListFragment.setPopAndGuiBin(mViewerCount, mGuiBinCount);
        }
    }

    @Override
    protected void onGetGift(SGGInfo info) {
        super.onGetGift(info);
        checkRefreshInfo(info.getFromid(), info.getFromyue(), info.getToid(), info.getToyue(), info.getTopoint());
        if (info.isValiedGift()) {
            showingGiftRL.enqueueGift(info);
            if (!TextUtils.isEmpty(info.getGiftflash()) && info.getGiftflash().contains("swf")) {
                luxGiftView.loadGift(info.getGiftid());
            }
        }
        roomMsgRL.showGift(info);
    }

    @Override
    protected void onGetFlyMsg(SFMInfo info) {
        super.onGetFlyMsg(info);

        String toid = mRoomNumber.equals(info.getRoomnumber()) ? mRoomInfo.userid : "";
        checkRefreshInfo(info.getFromid(), info.getFromyue(), toid, info.getToyue(), info.getTopoint());

        operateSFMInfo(info);
        roomMsgRL.showSFM(info);
    }

    /**
     * Fly items are built on the cached pool because getUserAvatar may compute URLs; type 0 marks
     * these messages, 1 marks SAN messages and FlyMsgItem.HONGBAO red packets.
     */
    private void operateSFMInfo(SFMInfo info) {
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


    @Override
    protected void onGetServiceMsg(SANInfo info) {
        super.onGetServiceMsg(info);
        String toid = mRoomNumber.equals(info.getRoomnumber()) ? mRoomInfo.userid : "";
        checkRefreshInfo(info.getFromid(), info.getFromyue(), toid, info.getToyue(), info.getTopoint());

        operateSANInfo(info);
        roomMsgRL.showSAN(info);
    }

    private void operateSANInfo(SANInfo info) {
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


    @Override
    protected void onGetServiceRedPack(HBFInfo info) {
        super.onGetServiceRedPack(info);
        checkRefreshInfo(info.getFromid(), info.getFromyue(), "", "", "");

        operateHBFInfo(info);
        if (mRoomNumber.equals(info.getRoomnumber())) {
            serviceredpackFL.postPack(info);
            roomMsgRL.showHBF(info);
        }

    }

    private void operateHBFInfo(HBFInfo info) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Storing the packet's room on the extra lets a tap on the fly message jump to
                // that room via onFlyMsgClick.
                info.getExtra().setSkiproomnumber(info.getRoomnumber());
                formatFlyItem(info.getExtra(), FlyMsgItem.HONGBAO, info.getWord(), info.getFromid());
            }
        });
    }

    /**
     * Room red packets only refresh the sender's balance; receivers are not updated here.
     */
    @Override
    protected void onGetRedPack(HBFInfo info) {
        super.onGetRedPack(info);

        checkRefreshInfo(info.getFromid(), info.getFromyue(), "", "", "");

        redpackFL.showPack(info);
        roomMsgRL.showHBF(info);
    }

    @Override
    protected void onTakeRedPackResult(HBQInfo hbqInfo) {
        super.onTakeRedPackResult(hbqInfo);

        // Only the user's own grab changes the balance: the stored balance plus the amount
        // grabbed, with unparsable values counted as 0. Example: "500" plus "20" becomes "520".
        if (hbqInfo.getUserid().equals(App.getApp().getUserInfo().userid)) {
            long curBalance = 0;
            try {
                curBalance = Long.parseLong(App.getApp().getUserInfo().balance);
            } catch (Exception e) {
            }
            long getBalance = 0;
            try {
                getBalance = Long.parseLong(hbqInfo.getGet());
            } catch (Exception e) {
            }
            String finalBalance = String.valueOf(getBalance + curBalance);
            checkRefreshInfo(hbqInfo.getUserid(), finalBalance, "", "", "");
        }

        // A result notification is posted for every grab in the room, not only the user's own.
        RedPackResultData data = new RedPackResultData();
        data.hbqInfo = hbqInfo;
        EventBus.getDefault().post(data);

    }

    @Override
    protected void onGetSysMsg(SYSInfo info) {
        super.onGetSysMsg(info);

        roomMsgRL.showSysMsg(info);
    }

    @Override
    protected void onGetAlertMsg(AlertInfo info) {
        super.onGetAlertMsg(info);

        roomMsgRL.showAlert(info);
    }

    @Override
    protected void onGetPublicMessage(PublicMsg msg) {
        super.onGetPublicMessage(msg);

        roomMsgRL.showPublicMsg(msg);
    }


    /**
     * Each like adds a chat line and, through the shared DianZanData, one floating heart on the
     * main thread.
     */
    @Override
    protected void onSomeOneDianZan(SKKInfo info) {
        super.onSomeOneDianZan(info);
        roomMsgRL.showHeart(info);
        EventBus.getDefault().post(dianZanData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowHeart(DianZanData data) {
        heartPL.addHeart();
    }

    @Override
    protected void onVideoPause() {
        super.onVideoPause();
    }

    @Override
    protected void onVideoRestart() {
        super.onVideoRestart();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoStatusChange(VideoStatusData data) {
    }


    /**
     * The id is added only when missing, so repeated events do not create duplicates; the user
     * gets a tip when they are the one promoted.
     */
    @Override
    protected void onAddAdmin(AddAdmin info) {
        super.onAddAdmin(info);
        if (!mAdminList.contains(info.getUserid())) {
            mAdminList.add(info.getUserid());

        }
        if (info.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.showRoomTipOne();
        }
    }

    /**
     * Removes the id if present and shows a tip when the current user is the one removed.
     */
    @Override
    protected void onDelAdmin(DelAdmin info) {
        if (mAdminList.contains(info.getUserid())) {
            mAdminList.remove(info.getUserid());
        }
        if (info.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.showRoomTipTwo();
        }
    }


    /**
     * The refusal is handed to the main thread through the shared WanRefuseData, where one reused
     * dialog shows it.
     */
    @Override
    protected void onGetWanRefuse(WanRefuseInfo info) {
        super.onGetWanRefuse(info);
        wanRefuseData.info = info;
        EventBus.getDefault().post(wanRefuseData);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowWanRefuseTip(WanRefuseData data) {
        if (mWanRefusedDialog == null) {
            mWanRefusedDialog = new WanRefuseDialog(this);
        }
        mWanRefusedDialog.setRefuseInfo(data.info);
        mWanRefusedDialog.show();
    }


    @Override
    protected void onLianMaiRequest(LianMaiRequestInfo info) {
        super.onLianMaiRequest(info);
    }

    @Override
    protected void onAgreeLianMaiSuccess() {
        super.onAgreeLianMaiSuccess();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowLianmaiRequest(LianMaiConfrimData data) {
    }


    @Override
    protected void onSomeOneShangMai(ShangMaiInfo info) {
        super.onSomeOneShangMai(info);
    }

    @Override
    protected void onSomeOneXiaMai(XiaMaiInfo info) {
        super.onSomeOneXiaMai(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerShangMai(ShangMaiData data) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerXiaMai(XiaMaiData data) {
    }


    @Override
    protected void onGetPKStart(PKStartInfo info) {
        super.onGetPKStart(info);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKShangMai(PKStartData data) {
        changePKStatus();
    }

    @Override
    protected void onGetPKEnd(PKEndInfo info) {
        super.onGetPKEnd(info);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKEnd(PKEndData data) {
    }

    @Override
    protected void onGetPKValue(PKValueInfo info) {
        super.onGetPKValue(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKValueChange(PKValueData data) {
    }


    /**
     * Acts only when the cut-off names the current user: playback, lianmai and the socket all stop
     * before the cut-off dialog is requested.
     */
    @Override
    protected void onCutOff(UAAInfo info) {
        super.onCutOff(info);
        if (info.getUserid().equals(App.getApp().getUserInfo().userid)) {

            stopVideo();
            finishLianMai();
            disconnectFromService();

            dialogData.postCutOff();
        }
    }

    /**
     * Applies to everyone in the room: the same teardown as a cut-off, then the force-close
     * dialog.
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
     * Lianmai is ended only when active; after disconnecting, the kick-out info goes to the main
     * thread for the dialog.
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
     * The dialog is built and bound to the first kick-out's info once; later kick-outs show the
     * same dialog with that first info.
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


    /**
     * A game win asks for a tip: the win info is passed to the main thread, where GiftDialog
     * offers the gift from the win.
     */
    @Override
    protected void onGameWin(GameWinInfo info) {
        super.onGameWin(info);

        daShangData.info = info;
        EventBus.getDefault().post(daShangData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNeedDaShang(DaShangData data) {
        if (mDaShangTip == null) {
            mDaShangTip = new GiftDialog(this);
            mDaShangTip.setSendListener(new GiftDialog.GiftSendListener() {
                @Override
                public void onSend(String giftid) {
                    // The tip is one gift with a combo of 1 sent to the anchor, with an empty
                    // anchor nickname.
                    sendGift(giftid, 1, 1, mRoomInfo.userid, "", App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, "", mRoomInfo.showid, mRoomNumber);
                }
            });
        }
        GameWinInfo info = data.info;
        // The dialog is built once but bound to the latest win every time it is shown.
        mDaShangTip.bindGift(info.getGiftid(), info.getGiftimg(), info.getGiftprice());
        mDaShangTip.show();
    }


    private void onSelfConnected() {
    }

    private void onSelfDisConnected() {
    }

    /**
     * Runs on executor threads. A user id of zero or less, or one that does not parse as a number,
     * gets no avatar.
     */
    private void formatFlyItem(CostumFlyMsgExtra extra, int type, String msg, String userid) {
        FlyMsgItem item = new FlyMsgItem();
        item.msg = msg;
        item.type = type;
        try {
            if (Long.valueOf(userid) <= 0) {
                item.avatar = null;
            } else {
                item.avatar = getUserAvatar(userid);
            }
        } catch (Exception e) {
            item.avatar = null;
        }
        roomFlyMsgFL.showFlyMsg(extra, item);
    }


    /**
     * Synchronized because several executor tasks may call it at once and share the HashMap. The
     * anchor's URL uses the room's avatar update time; for others the URL is built with the time
     * of the first lookup and cached, so each user keeps one URL for the session.
     */
    private synchronized String getUserAvatar(String userid) {
        String url = "";
        if (mRoomInfo.userid.equals(userid)) {
            url = ApiEndpoints.buildAvatarUrl(userid, mRoomInfo.update_avatar_time);
        } else {
            if (mAvatars == null) {
                mAvatars = new HashMap<>();
            }
            url = mAvatars.get(userid);
            if (TextUtils.isEmpty(url)) {
                url = ApiEndpoints.buildAvatarUrl(userid, String.valueOf(DateUtils.now()));
            }
            mAvatars.put(userid, url);
        }
        return url;
    }

    /**
     * A closed room connection is shown as the socket error dialog through the shared DialogData.
     */
    @Override
    protected void onRoomConnectClosed() {
        super.onRoomConnectClosed();
        dialogData.postRoomDisconnect();
    }

    /**
     * Any DialogData posted on the bus arrives here on the main thread and is turned into a toast
     * or dialog by its tag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDialog(DialogData data) {
        if (data.tag == DialogData.PUSH_DISCONNECT) {
            showToastShort(getResources().getString(R.string.RTMP_txt_2));
        } else if (data.tag == DialogData.ROOM_DISCONNECT) {
            showSocketError();
        } else if (data.tag == DialogData.DEVICE_ERROR) {
            showToastShort(getResources().getString(R.string.ROOM_tip_2));
        } else if (data.tag == DialogData.CUT_OFF) {
            showCutOffTip();
        } else if (data.tag == DialogData.FORCE_CLOSE) {
            showForceClose();
        }
    }

    /**
     * Built once: confirm reconnects through connectRoom and cancel leaves the room.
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
     * Runs on the main thread through ActivityHandler. A PK reset clears the PK bar and the second
     * player; MSG_START_RTC finishes the lianmai start.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PK_RESET:
                pkvv.reset();
                stopLianmaiVideo();
                break;
            case MSG_START_RTC:
                startRTCDelay();
                break;
            case MSG_ANCHOR_BACK:
                roomStatusData.end = false;
                EventBus.getDefault().post(roomStatusData);
                break;
            default:
                break;
        }
    }


    /**
     * Reads the total from mRoomInfo, where checkRefreshInfo stored it before posting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomPointChange(RoomPointChangeData data) {
        tv_totalpoint.setText(mRoomInfo.totalpoint);
    }


    /**
     * Shows a slide-in notice in notifyFL with the grabber's name, amount and the app's balance
     * unit, animated for 150 ms and shown for 1000 ms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedPackResult(RedPackResultData data) {
        NotificationConfig config = new NotificationConfig.Builder().setAnimDuration(150L).setDisplayDuration(1000L).build();
        View view = LayoutInflater.from(this).inflate(R.layout.layout_redpack_notification, null);
        HBQInfo hbqInfo = data.hbqInfo;
        ((TextView) view.findViewById(R.id.tv_who)).setText(hbqInfo.getUsername());
        ((TextView) view.findViewById(R.id.tv_num)).setText(hbqInfo.getGet());
        ((TextView) view.findViewById(R.id.tv_unit)).setText(App.getApp().getAppConfig().balance_name);
        NotificationView.build(WebGameRoomActivity.this, Effects.slideOnTop, R.id.notifyFL, view, config).show();
    }


    /**
     * Runs the unread count on the cached pool instead of the main thread, calling the bus handler
     * directly with a null event.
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

    /**
     * Runs on a background thread because it reads every conversation from the database; the sum
     * goes to showUnreadCount as an UnreadCount post.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {

        int count = 0;
        ArrayList<Conversation> conversations = (ArrayList<Conversation>) App.getApp().getUserDB().conversationDao().getAll();
        if (conversations != null && conversations.size() != 0) {
            for (Conversation conversation : conversations) {
                count += conversation.unreadcount;
            }
        }
        EventBus.getDefault().post(new UnreadCount(count));
    }

    /**
     * Any positive total shows the badge; zero or less hides it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showUnreadCount(UnreadCount unreadCount) {
        if (unreadCount.count > 0) {
            roombottomiconView.setUnreadVisible(true);
        } else {
            roombottomiconView.setUnreadVisible(false);
        }
    }


    /**
     * Built once; the chosen type starts wxPay or aliPay, which read payRMB and payGiftId stored
     * when the gift was picked.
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
     * The WeChat API object is created and registered on first use. The server's order reply is
     * copied field by field into a PayReq and sent; any other code shows the server message or a
     * default text.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            WXApi.registerApp("YOUR_WX_APP_ID");
        }
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("amount", payRMB);
        if (payTag == PAY_GIFT) {
            // For gift payments the order names the gift and the anchor, e.g. paytype "gift_12"
            // with agentid set to the anchor's user id.
            params.put("paytype", "gift_" + payGiftId);
            params.put("agentid", mRoomInfo.userid);
        }
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/wx/android?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson mGson = new Gson();
                    WxPayResponse response = mGson.fromJson(s, WxPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        PayReq request = new PayReq();
                        request.appId = response.appid;
                        request.partnerId = response.partnerid;
                        request.prepayId = response.prepayid;
                        request.nonceStr = response.noncestr;
                        request.timeStamp = response.timestamp;
                        request.packageValue = response.packageValue;
                        request.sign = response.sign;
                        WXApi.sendReq(request);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Builds the H5 payment page address by joining the parameters in the order getParams returns
     * them. Example: user number 1001 and 6 give
     * "extra=1001_6&from=android&type=weixin&amount=6&paytype=gift_...".
     */
    private void wxH5Pay() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        params.put("from", "android");
        params.put("type", "weixin");
        params.put("amount", payRMB);
        params.put("paytype", "gift_" + payGiftId);
        params.put("agentid", mRoomInfo.userid);

        ArrayList<RequestParam.ParamKV> paramList = params.getParams();
        String query = "";
        for (int i = 0; i < paramList.size(); i++) {
            RequestParam.ParamKV paramKV = paramList.get(i);
            if (i == 0) {
                query = query + paramKV.getKey() + "=" + paramKV.getValue();
            } else {
                query = query + "&" + paramKV.getKey() + "=" + paramKV.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + query);
        WebActivity.startFrom(this, intent);
    }

    /**
     * Asks the server for an Alipay order and passes the returned order fields, with the price, to
     * AliPayActivity; any other code shows the server message or a default text.
     */
    private void aliPay() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("amount", payRMB);
        if (payTag == PAY_GIFT) {
            params.put("paytype", "gift_" + payGiftId);
            params.put("agentid", mRoomInfo.userid);
        }
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/zfb/android?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String s) {
                try {
                    Gson mGson = new Gson();
                    AliPayResponse response = mGson.fromJson(s, AliPayResponse.class);
                    if (response.getApi_code().equals("200")) {
                        Intent intent = new Intent(WebGameRoomActivity.this, AliPayActivity.class);
                        intent.putExtra("price", payRMB);
                        intent.putExtra("orderid", response.orderid);
                        intent.putExtra("body", response.info_order);
                        intent.putExtra("notifyurl", response.notify_url);
                        intent.putExtra("partner", response.partner);
                        intent.putExtra("private", response.private_key);
                        intent.putExtra("seller", response.seller_email);
                        startActivity(intent);
                    } else {
                        showToastShort(response.getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Same page address as wxH5Pay, with type set to "alipay", opened in WebActivity.
     */
    private void aliH5Pay() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        params.put("from", "android");
        params.put("type", "alipay");
        params.put("amount", payRMB);
        params.put("paytype", "gift_" + payGiftId);
        params.put("agentid", mRoomInfo.userid);

        ArrayList<RequestParam.ParamKV> paramList = params.getParams();
        String query = "";
        for (int i = 0; i < paramList.size(); i++) {
            RequestParam.ParamKV paramKV = paramList.get(i);
            if (i == 0) {
                query = query + paramKV.getKey() + "=" + paramKV.getValue();
            } else {
                query = query + "&" + paramKV.getKey() + "=" + paramKV.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + query);
        WebActivity.startFrom(this, intent);
    }
}
