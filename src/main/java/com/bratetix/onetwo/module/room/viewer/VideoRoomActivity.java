/*
 * Runs a viewer room. The video at the "videopath" extra plays in a KSYTextureView with a seek
 * bar, and room-connection callbacks inherited from ViewerActivity feed gifts, messages, red
 * packets, admin changes and kick or close notices into overlay widgets. Callbacks that need UI
 * work post reused data objects through EventBus to @Subscribe(MAIN) methods, while a Handler and
 * two executors carry delayed and background work. One touch layer turns swipes into panel
 * translations, and three booleans record where the panels rest. A KSYAgoraStreamer path drives a
 * camera preview and RTC inside glviewFL, and RMB gifts are charged through WeChat or Alipay
 * requests.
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
import android.widget.SeekBar;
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
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lib.notification.Effects;
import lib.notification.NotificationConfig;
import lib.notification.NotificationView;
import lib.okhttp.simple.HttpCallback;
import lib.okhttp.simple.RequestParam;
import lib.util.BitmapUtil;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Builds on ViewerActivity's lifecycle hooks (content view, intent, view lookup, init, listeners,
 * afterOnCreate) and its room-connection callbacks. It also listens to the streamer for errors and
 * info, and to touchView for gestures. The widget registrations in onCreate run after
 * super.onCreate and depend on the fields that onFindView assigns, so the view lookup must have
 * happened by then.
 */
public class VideoRoomActivity extends ViewerActivity implements View.OnTouchListener, KSYStreamer.OnErrorListener, KSYStreamer.OnInfoListener {
    /**
     * Log tag shared by onError and onInfo for every streamer event they report.
     */
    private static final String RTMP_TAG = "RTMP_TAG";


    /**
     * Message codes handled by handleMessage through mHandler. Delayed sends of these codes (the
     * RTC start, the anchor-back status, the progress bar hide) are all dropped by
     * removeCallbacksAndMessages in onDestroy.
     */
    private static final int MSG_PK_RESET = 0;

    private static final int MSG_START_RTC = 1;
    private static final int MSG_RESUME_VIDEO = 2;
    private static final int MSG_ANCHOR_BACK = 3;

    /**
     * Sent by showControl with a 3000 ms delay. Each new touch removes and re-sends it, so the
     * progress bar hides 3 s after the last touch ends.
     */
    private static final int MSG_HIDE_PROGRESS = 4;

    /**
     * Value of payTag that makes wxPay and aliPay add the "gift_" paytype and the anchor's agentid
     * to the charge request.
     */
    private static final int PAY_GIFT = 0;

    /**
     * A null intent gets a fresh explicit one. Otherwise the caller's intent is retargeted with
     * setClass, so extras the caller put in ("roominfo", "roomnumber", "videopath", read in
     * onGetIntent) reach this activity unchanged.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, VideoRoomActivity.class);
        } else {
            intent.setClass(context, VideoRoomActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * Holds the activity only through ActivityHandler's WeakReference and forwards messages to
     * handleMessage. onDestroy clears every pending message before anything is released.
     */
    private Handler mHandler = new ActivityHandler(this);

    /**
     * Room data from the "roominfo" extra. Most methods dereference it without a null check, so it
     * must be present. Its totalpoint, isfav, game_url and bottom_url fields are rewritten while
     * the room is open.
     */
    private RoomInfo mRoomInfo;
    private AnchorInfoRL anchorInfoRL;
    private RelativeLayout parentRL;
    private KSYTextureView vv_live;
    private KSYTextureView vv_lianmai;
    private KSYAgoraStreamer mPublisher;

    /**
     * Copied from mVideoPath by startVideo. An empty value makes startVideo do nothing, so
     * playback never starts.
     */
    private String mPullAddress;
    private String mVideoPath;
    private boolean mVideoOn = true;
    private FaHongBaoFragment mFaHongBaoFragment;
    private FragmentSwitcher mFragmentManager;
    private UserCardFragment mUserCardFragment;
    private KickOutDialog mKickOutTip;
    private WanListFragment mWanListFragment;
    private WanApplyDialog mWanApplyConfirm;
    private GuanLiFragment mGuanLiFragment;
    private AdminListFragment mAdminListFragment;
    private BlackListFragment mBlackListFragment;
    private GuiBinListFragment mGuiBinListFragment;
    private GameListDialog mGameListDialog;
    private ViewFunctionDialog mViewFunctionDialog;
    private PrivateMsgFragment mPrivateMsgFragment;
    private ChatFragment mChatFragment;
    private ContributionFragment mContributionFragment;
    private ShouHuListFragment mShouHuListFragment;
    private FinishedFragment mFinishedFragment;
    /**
     * Replaced by a new empty list on each getAdminList call and filled asynchronously from the
     * guard-list response. onAddAdmin and onDelAdmin keep it current, and the user card and
     * management fragments receive it in their argument bundles.
     */
    private ArrayList<String> mAdminList;
    private String mRoomNumber;
    /**
     * Cache from user id to avatar URL, created lazily inside the synchronized getUserAvatar
     * because fly-message formatting reaches it from pool threads.
     */
    private HashMap<String, String> mAvatars;
    /**
     * Cached thread pool created lazily by countUnread and the operate* methods. Both executors
     * are shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    private ScheduledExecutorService mScheduledExecutorService;


    /**
     * Last counts reported by the room connection. They are handed to the GuiBin list and finished
     * fragments, and they stay null until the first report arrives.
     */
    private String mViewerCount;
    private String mGuiBinCount;

    private SocketErrorDialog mSocketErrorConfirm;
    private ForceCloseDialog mForceCloseTip;
    private CutoffDialog mCutOffTip;
    private PkInviteDialog mPKToDialog;
    private BeautyOptionDialog mBeautyOpDialog;

    private WanRefuseDialog mWanRefusedDialog;
    private LianMaiRequestDialog mLianMaiRequestDialog;

    private ImageView iv_cover;

    private View touchView;
    private RoomGiftRL roomgiftRL;
    private RelativeLayout roomviewRL;

    private RoomWebRL roomwebRL;
    private PeriscopeLayout heartPL;
    private RoomBottomIconView roombottomiconView;
    private RoomEditView roomEditView;
    private LuxGiftView luxGiftView;
    private ShowingGiftRL showingGiftRL;
    private RoomFlyMsgFL roomFlyMsgFL;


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
    private FloatAdvFL floadAdvFL;


    /**
     * Swipe distance that commits a horizontal or vertical panel move. These 150 px defaults are
     * replaced in onInitViews by width/8 and height/14.
     */
    private float OFF_MOVE_X = 150;
    private float OFF_MOVE_Y = 150;

    /**
     * Direction state for one touch gesture. lockXY picks a single direction once the finger
     * leaves the 10 px dead zone, and clearTouch unlocks it when the gesture ends.
     */
    private boolean lockXY = false;
    private boolean moveDown = false;
    private boolean moveUp = false;
    private boolean moveLeft = false;
    private boolean moveRight = false;
    /**
     * True while the room chrome (bottom icons, messages, anchor info, lists) rests slid right by
     * the full touchView width.
     */
    private boolean hasTransViewRight = false;

    /**
     * In touch mode, hasTransGameRight is true while the web game layer is slid right.
     * hasTransViewDown is true while the bottom panel is collapsed, with roomgiftRL or the web
     * game pushed below the screen.
     */
    private boolean hasTransGameRight = false;
    private boolean hasTransViewDown = false;

    /**
     * Duration in milliseconds used for every panel animation started from gestures and icon
     * clicks.
     */
    private long viewAniTime = 150;

    /**
     * Samples of the current gesture, each holding x, y and a DateUtils.now() time. The first and
     * last samples give the displacement and the elapsed time, and the whole list is scanned for
     * reversals.
     */
    private ArrayList<Touch> mTouches;

    /**
     * Set to 1 by startVideo and decremented by stopVideo. A positive value makes the next
     * startVideo stop and reset the player before setting a new source.
     */
    private int playcount = 0;
    /**
     * Chooses the layout in changeVideoSize: true fills the parent, false places the video in the
     * 4:3 lianmai window over a background bitmap.
     */
    private boolean fullVideo = true;
    private boolean isLianMaiVideo = false;

    /**
     * Bitmaps decoded from R.drawable.lianmai_bg for the video and surface backgrounds. Each is
     * recycled and nulled when its view no longer needs it, and again in onDestroy.
     */
    private Bitmap mBGBMAbove;
    private Bitmap mBGBMVideo;
    private Bitmap mBGBMSurface;

    /**
     * Window geometry filled once by mesureLianmaiPosition while width or height is still 0. The
     * second video, the GL preview and the close button all share it.
     */
    private int lianmaiWindowWidth;
    private int lianmaiWindowHeight;
    private int lianmaiWindowY;

    private ImageView iv_bg_video;
    private ImageView iv_bg_surface;
    private ImageView iv_video_above;
    private TextView tv_video_above;

    /**
     * Width/height ratio of the lianmai window. A 1080 px wide screen gives a height of 1080 /
     * 1.333 = 810 px.
     */
    private double lianmaiWindowRate = 4.0F / 3;

    /**
     * Makes onResume run initRoomViews and connectRoom only on the first resume. Later resumes
     * only restart media and reload the game.
     */
    private boolean firstResume = true;
    private RoomStatusData roomStatusData = new RoomStatusData();
    private DianZanData dianZanData = new DianZanData();
    private boolean mVideoPause = false;
    private WanRefuseData wanRefuseData = new WanRefuseData();
    private LianMaiConfrimData lianMaiConfrimData = new LianMaiConfrimData();
    private ShangMaiData shangMaiData = new ShangMaiData();
    private XiaMaiData xiaMaiData = new XiaMaiData();

    private PKStartData pkStartData = new PKStartData();
    private PKEndData pkEndData = new PKEndData();
    private PKValueData pkValueData = new PKValueData();

    private KickOutData kickOutData = new KickOutData();
    private DaShangData daShangData = new DaShangData();
    private DialogData dialogData = new DialogData();
    private RoomPointChangeData roomPointChangeData = new RoomPointChangeData();

    /**
     * Payment context captured by onSendRmbGift before the pay dialog opens. wxPay, aliPay and the
     * H5 variants read these fields, so they must be set first.
     */
    private String payRMB;
    private int payTag = PAY_GIFT;
    private String payGiftId;
    private TextView tv_lianmai_close;
    /**
     * mPkStartTime holds the PK start time.
     */
    private PKStartInfo mPKInfo;
    private boolean pkStart;
    private long mPkStartTime;

    private LinearLayout progressLL;
    private TextView tv_progress;
    private SeekBar sb_progress;
    /**
     * Reused holder that ProgressTask fills on the scheduler thread every 250 ms and posts.
     * onProgressChange then copies its fields into the views on the main thread.
     */
    private ProgressData progressData = new ProgressData();
    private IWXAPI WXApi;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_videoroom);
    }

    /**
     * Reads the three extras that startFrom's callers supply. "roominfo" is deserialized as a
     * RoomInfo, and the others are plain strings.
     */
    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mRoomInfo = (RoomInfo) intent.getSerializableExtra("roominfo");
        mRoomNumber = intent.getStringExtra("roomnumber");
        mVideoPath = intent.getStringExtra("videopath");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate means events posted during the base class setup
        // already reach this class's @Subscribe methods. onDestroy unregisters.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        // Each widget subscribes here and is unsubscribed in onDestroy in the matching order. A
        // new bus-aware widget needs both calls added.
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
        // Starts with no game or bottom web page. Only a selection in showGameListDialog fills
        // these URLs, and roomwebRL then picks them up through setRoomInfo.
        mRoomInfo.game_url = "";
        mRoomInfo.bottom_url = "";

        // The cover stays visible while the stream prepares. The OnPreparedListener clears and
        // hides it once playback can start.
        ImageLoader.loadSource(this, iv_cover, ApiEndpoints.resolveImageUrl(mRoomInfo.upload_cover));

        // Playback starts before the fragment switcher exists, while the admin fetch, the advert
        // list and the 250 ms progress ticker follow. showControl then shows the progress bar and
        // starts its 3 s auto-hide.
        startVideo();

        mFragmentManager = new FragmentSwitcher(this, R.id.extraFL);
        getAdminList();

        floadAdvFL.setAdvList(mRoomInfo.img_list);

        startVideoTimeTask();
        showControl();
    }

    /**
     * Fills the overlay widgets from mRoomInfo. It runs from the first onResume rather than from
     * onCreate, and ends with an unread count refresh.
     */
    private void initRoomViews() {
        roomgiftRL.initData();
        roomwebRL.setRoomView(roomviewRL);
        // Following is disabled when the logged-in user owns the room, and enabled for everyone
        // else.
        if (mRoomInfo.userid.equals(App.getApp().getUserInfo().userid)) {
            anchorInfoRL.setFollowEnabled(false);
        } else {
            anchorInfoRL.setFollowEnabled(true);
        }

        roomwebRL.setRoomInfo(mRoomInfo);


        anchorInfoRL.setUserInfo(mRoomInfo);

        tv_pointname.setText(App.getApp().getAppConfig().point_name);
        tv_totalpoint.setText(mRoomInfo.totalpoint);
        tv_roomnumber.setText(mRoomNumber);
        roomUserListRL.setRoomNumber(mRoomNumber);
        roomUserListRL.reload();
        roomMsgRL.setRoomUserId(mRoomInfo.userid);
        // Fly messages must stay above the message list. Its current top is passed now, and
        // onHeightChanged keeps the value in sync later.
        roomFlyMsgFL.setBottomHeight(roomMsgRL.getMsgTop());

        countUnread();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        vv_live = (KSYTextureView) findViewById(R.id.vv_live);
        iv_cover = findViewById(R.id.iv_cover);
        iv_video_above = findViewById(R.id.iv_video_above);
        tv_video_above = findViewById(R.id.tv_video_above);
        iv_bg_video = findViewById(R.id.iv_bg_video);
        iv_bg_surface = findViewById(R.id.iv_bg_surface);
        // Container for the GL preview created by startRTC and the second video player created by
        // startLianmaiVideo.
        glviewFL = findViewById(R.id.glviewFL);

        roomgiftRL = findViewById(R.id.roomgiftRL);
        roomviewRL = findViewById(R.id.roomviewRL);
        roomwebRL = findViewById(R.id.roomwebRL);

        heartPL = findViewById(R.id.heartPL);

        roombottomiconView = findViewById(R.id.roombottomiconView);
        touchView = findViewById(R.id.touchView);
        roomEditView = findViewById(R.id.roomEditView);
        luxGiftView = findViewById(R.id.luxGiftView);
        showingGiftRL = findViewById(R.id.showingGiftRL);
        roomFlyMsgFL = findViewById(R.id.roomFlyMsgFL);
        anchorInfoRL = findViewById(R.id.anchorInfoRL);
        roomUserListRL = findViewById(R.id.roomUserListRL);
        iv_exit = findViewById(R.id.iv_exit);
        totalpointLL = findViewById(R.id.totalpointLL);
        tv_pointname = findViewById(R.id.tv_pointname);
        tv_totalpoint = findViewById(R.id.tv_totalpoint);
        numberLL = findViewById(R.id.numberLL);
        tv_roomnumber = findViewById(R.id.tv_roomnumber);
        redpackFL = findViewById(R.id.redpackFL);
        serviceredpackFL = findViewById(R.id.serviceredpackFL);
        roomMsgRL = findViewById(R.id.roomMsgRL);
        extraFL = findViewById(R.id.extraFL);
        iv_shouhu = findViewById(R.id.iv_shouhu);
        pkvv = findViewById(R.id.pkvv);
        floadAdvFL = findViewById(R.id.floadAdvFL);


        tv_progress = findViewById(R.id.tv_progress);
        sb_progress = findViewById(R.id.sb_progress);
        progressLL = findViewById(R.id.progressLL);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Screen width sets both fly-message margins and the two swipe thresholds. On a 1080x1920
        // screen, OFF_MOVE_X is 1080 / 8 = 135 and OFF_MOVE_Y is 1920 / 14 = 137 (integer division
        // before the float store).
        roomFlyMsgFL.setHorizontalMargins(-DisplayUtils.getDisplayMetrics(this).widthPixels, -DisplayUtils.getDisplayMetrics(this).widthPixels);
        OFF_MOVE_X = DisplayUtils.getDisplayMetrics(this).widthPixels / 8;
        OFF_MOVE_Y = DisplayUtils.getDisplayMetrics(this).heightPixels / 14;
        // Gift banners get 1920 / 2.5 = 768 px on a 1920 px tall screen.
        showingGiftRL.setGiftHeight((int) (DisplayUtils.getDisplayMetrics(this).heightPixels / 2.5));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_exit.setOnClickListener(this);
        totalpointLL.setOnClickListener(this);
        iv_shouhu.setOnClickListener(this);
        touchView.setOnTouchListener(this);

        // Only user drags seek the player, so progress set by onProgressChange does not loop back
        // into a seek. A paused player is restarted after the seek.
        sb_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    vv_live.seekTo(progress);
                    if (!vv_live.isPlaying()) {
                        vv_live.start();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Runs once the asynchronous prepare started by startVideo finishes. It hides the cover,
        // starts playback, and arms the seek bar with the stream duration so later ProgressTask
        // positions map onto it.
        vv_live.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                iv_cover.setImageBitmap(null);
                iv_cover.setVisibility(View.INVISIBLE);
                vv_live.setVideoScalingMode(1);
                vv_live.start();
                sb_progress.setEnabled(true);
                sb_progress.setMax((int) mp.getDuration());
                sb_progress.setProgress((int) mp.getCurrentPosition());
                dismissProgress();
            }
        });

        // The widget listeners below translate clicks and layout changes into calls on this
        // activity. Most of them open a side fragment or start a panel animation.
        roomMsgRL.setListener(new RoomMsgRL.RoomMsgListener() {
            @Override
            public void onUserClick(String userid) {
                showUserInfo(userid);
            }

            @Override
            public void onHeightChanged(int mMsgTop) {
                roomFlyMsgFL.setBottomHeight(mMsgTop);
            }
        });
        // Both red packet layouts send the opened packet id with the current room number to the
        // inherited takePacket.
        redpackFL.setListener(new RedPackFramLayout.OpenListener() {
            @Override
            public void onOpen(String packid) {
                takePacket(mRoomNumber, packid);
            }
        });
        serviceredpackFL.setListener(new ServiceRedPackFramLayout.PackOpenListener() {
            @Override
            public void onPackOpened(String packid) {
                takePacket(mRoomNumber, packid);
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
        // A red pack click opens the send fragment and toggles the bottom panel. An RMB gift
        // stores amount, gift id and PAY_GIFT before showing the pay dialog, because the pay
        // methods read those fields.
        roomgiftRL.setListener(new RoomGiftRL.OnGiftSendListener() {
            @Override
            public void onRedPackClick() {
                showHongBaoView();
                iconArrowClick();
            }

            @Override
            public void onSendRmbGift(String giftid, long amount) {
                payRMB = String.valueOf(amount);
                payGiftId = giftid;
                payTag = PAY_GIFT;
                showPayDialog();
            }

            @Override
            public void onSendGift(String giftid, int amount, int allCount) {
                // Sends the gift from the logged-in user to the room owner, tagged with the show
                // id and room number.
                sendGift(giftid, amount, allCount, mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, "", mRoomInfo.showid, mRoomNumber);
            }
        });
        // Web layer callbacks. The three mode callbacks reposition the bottom icons and messages
        // and set hasTransViewDown, so later swipes start from the right state. Bottom mode lifts
        // them by the game height and marks the panel open.
        roomwebRL.setListener(new RoomWebRL.RoomWebListener() {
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

            // Touch mode drops the panels to 0, hides the room chrome and marks the panel
            // collapsed. It also clears hasTransGameRight so the game layer starts unslid.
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

            // Swipes that start on the web layer reuse the same live-drag and release handlers as
            // touchView, so both surfaces move the panels identically.
            @Override
            public void onSwipeDownMove(float dy) {
                transViewDown(dy);
            }

            @Override
            public void onSwipeUpMove(float dy) {
                transViewUp(dy);
            }

            @Override
            public void onSwipeDown(float dy, float dt, ArrayList<Touch> tracks) {
                doneTransViewDown(dy, dt, tracks);
            }

            @Override
            public void onSwipeUp(float dy, float dt, ArrayList<Touch> tracks) {
                doneTransViewUp(dy, dt, tracks);
            }

            @Override
            public void onSwipeRight(float dx, float dt, ArrayList<Touch> tracks) {
                doneTransViewRight(dx, dt, tracks);
            }
        });
        // Bottom icon callbacks. onEdit first forces the panel collapsed through
        // doneTransViewDown() and then focuses the input.
        roombottomiconView.setListener(new RoomBottomIconView.RoomIconListener() {
            @Override
            public void onEdit() {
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

            // Room share passes the anchor name, title, room number and a resolved cover URL to
            // ShareActivity.
            @Override
            public void onShareClick() {
                Intent intent = new Intent();
                intent.putExtra("mode", ShareActivity.MODE_ROOM_SHARE);
                intent.putExtra("nickname", mRoomInfo.nickname);
                intent.putExtra("showtitle", mRoomInfo.showtitle);
                intent.putExtra("roomnumber", mRoomNumber);
                intent.putExtra("sharepic", ApiEndpoints.resolveImageUrl(mRoomInfo.upload_cover));
                ShareActivity.startFrom(VideoRoomActivity.this, intent);
            }

            @Override
            public void onMoreClick() {
                showMoreDialog();
            }

            @Override
            public void onHeightChanged(int msgbottom) {
                roomMsgRL.setMarginBottom(msgbottom);
            }
        });
        // Four send modes of the edit view, each routed to a different inherited send method. The
        // keyboard callbacks shift the bottom icons and messages up by the keyboard height and
        // back to 0 on hide.
        roomEditView.setListener(new RoomEditView.RoomEditListener() {
            @Override
            public void sendPublic(String text) {
                sendMessage(text);
            }

            @Override
            public void sendDanmu(String text) {
                sendFlyMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, text, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void sendLaba(String text) {
                sendServiceMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, text, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void sendSkip(String text) {
                sendSkipMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, text, mRoomInfo.showid, mRoomNumber);
            }


            @Override
            public void onKeyboardShown(int keyboardHeight) {
                roombottomiconView.setPanelTranslationY(-keyboardHeight);
                roomMsgRL.setOffsetY(-keyboardHeight);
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
            public void onUserClick(String userid) {
                showUserInfo(userid);
            }
        });
        // A fly message carries a target room in skiproomnumber. Clicks open that room in
        // WatchLiveActivity only when the number is non-empty and differs from this room, and all
        // other clicks are ignored.
        roomFlyMsgFL.setListener(new RoomFlyMsgFL.FlyMsgClickListener() {
            @Override
            public void onFlyMsgClick(FlyMsgItem item) {
                if (!TextUtils.isEmpty(item.skiproomnumber)) {
                    if (!mRoomNumber.equals(item.skiproomnumber)) {
                        Intent intent = new Intent();
                        intent.putExtra("roomnumber", item.skiproomnumber);
                        WatchLiveActivity.startFrom(VideoRoomActivity.this, intent);
                        return;
                    }
                }
            }
        });

    }

    /**
     * tv_lianmai_close is not in the layout file. addLianMaiClose inflates it and registers this
     * listener, so its case only fires while the lianmai window exists.
     */
    @Override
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
            case R.id.tv_lianmai_close:
                finishLianMai();
                break;
        }
    }

    /**
     * Teardown order matters. Pending Handler messages are dropped first so no delayed RTC start
     * or status post touches released objects. The executors stop next, then the RTC, streamer and
     * both players, and only then the bus subscription and widgets.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);

        if (mExecutorService != null) {
            // shutdown stops new submissions, and shutdownNow also interrupts running tasks and
            // drops queued ones, such as pending fly-message formatting.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        if (mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService.shutdownNow();
        }

        stopRTC();
        releasePush();
        stopVideo();
        stopLianmaiVideo();
        vv_live.release();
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
        pkvv.clear();

        // Each bitmap is recycled only if not already recycled, then nulled, so a second pass or a
        // null field is harmless.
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
     * The fragment is reused until its back button removes and nulls it. Picking an item opens the
     * apply confirmation and then closes the list through the same back path.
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
     * The dialog is built once, and each call updates the item it will apply for. Confirming calls
     * applyZhuboPlay with that item's id.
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
     * Any open card is removed first, so a new fragment with a fresh listener is built for every
     * user clicked. isanchor compares the clicked id with the room owner.
     */
    private void showUserInfo(String userid) {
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

                // Each action closes the card before the follow-up view opens, so only one card
                // fragment is ever shown.
                @Override
                public void onManage(String userid, boolean ban, boolean jinbo) {
                    onClose();
                    showGuanLiFragment(userid, ban, jinbo);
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
                public void onFollow(String anchor) {
                    followUser(anchor);
                }

                // Unfollow only updates local state and the anchor widget. The follow request
                // itself goes through followUser and focusRoomer.
                @Override
                public void onUnfollow(String anchor) {
                    mRoomInfo.isfav = "0";
                    anchorInfoRL.postFollowChange("1".equals(mRoomInfo.isfav));
                }

                @Override
                public void onAddTag(String anchor) {
                    onClose();
                    AddZhuBoTagActivity.startFrom(VideoRoomActivity.this, mRoomNumber);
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
        Bundle bundle = new Bundle();
        bundle.putString("userid", userid);
        bundle.putBoolean("isanchor", userid.equals(mRoomInfo.userid));
        bundle.putString("roomnumber", mRoomNumber);
        bundle.putStringArrayList("admins", mAdminList);
        mUserCardFragment.setArguments(bundle);
        mFragmentManager.show(mUserCardFragment);

    }

    /**
     * Rebuilt on each call, like the user card. Cancel returns to the user card when a user id is
     * given, close ends the room through rootCloseRoom, and admin, kick and mute actions call the
     * inherited room requests with mRoomNumber.
     */
    private void showGuanLiFragment(String userid, boolean isban, boolean isjinbo) {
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
                public void onKick(String targetId) {
                    kickOut(mRoomNumber, targetId);
                }

                @Override
                public void onSwitchChat(String targetId) {
                    switchChat(mRoomNumber, targetId);
                }

                // toggleAdmin is called for both granting and revoking, with the same target id.
                @Override
                public void onSetAdmin(String targetId, boolean admin) {
                    toggleAdmin(mRoomNumber, targetId);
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
        Bundle bundle = new Bundle();
        bundle.putString("userid", userid);
        bundle.putBoolean("isban", isban);
        bundle.putBoolean("isjinbo", isjinbo);
        bundle.putStringArrayList("admins", mAdminList);
        mGuanLiFragment.setArguments(bundle);
        mFragmentManager.show(mGuanLiFragment);
    }

    /**
     * Reused until back removes it. Removing an admin from the list sends the same toggle request
     * as the management panel.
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
                public void onRemoveAdmin(String targetId) {
                    toggleAdmin(mRoomNumber, targetId);
                }
            });
        }
        Bundle bundle = new Bundle();
        bundle.putString("roomnumber", mRoomNumber);
        mAdminListFragment.setArguments(bundle);
        mFragmentManager.show(mAdminListFragment);

    }

    /**
     * Removing a user from this list calls switchChat, the same request the management panel's
     * chat switch uses.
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
        Bundle bundle = new Bundle();
        bundle.putString("roomnumber", mRoomNumber);
        mBlackListFragment.setArguments(bundle);
        mFragmentManager.show(mBlackListFragment);
    }

    /**
     * The list receives the latest viewer and GuiBin counts when it opens. onViewerCountChanged
     * and onGuiBinCountChanged keep them current while it stays open.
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
     * Each toggle flips a luxGiftView flag, shows the toast for the new state and mirrors it into
     * the dialog. The three switch states are re-synced on every show, in case they changed
     * elsewhere.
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
                    showGameListDialog();
                }

                @Override
                public void onVideoClick() {
                    showToastShort(getResources().getString(R.string.ROOM_tip_18));
                }
            });
        }
        mViewFunctionDialog.setVideoOn(mVideoOn);
        mViewFunctionDialog.setMusicOn(luxGiftView.isSoundEnabled());
        mViewFunctionDialog.setAnimateOn(luxGiftView.isGiftEnabled());
        mViewFunctionDialog.show();
    }

    /**
     * The game URL carries the game id, token, user id, user number and room number. A full value
     * of "1" loads it as game_url with its touch height, and any other value puts it in
     * bottom_url. setRoomInfo then makes roomwebRL load the choice.
     */
    private void showGameListDialog() {
        if (mGameListDialog == null) {
            mGameListDialog = new GameListDialog(this);
            mGameListDialog.setListener(new GameSelectListener() {
                @Override
                public void onGameSelected(GameItem item) {
                    String url = ApiEndpoints.API_BASE_URL + "v2/goto_game_page?gameid=" + item.gameid + "&token=" + App.getApp().getUserInfo().token + "&userid=" + App.getApp().getUserInfo().userid + "&usernumber=" + App.getApp().getUserInfo().usernumber + "&roomnumber=" + mRoomNumber + "&platform=android";
                    if ("1".equals(item.full)) {
                        mRoomInfo.game_url = url;
                        mRoomInfo.bottom_url = "";
                        mRoomInfo.bottom_url_height = item.height;
                        mRoomInfo.touch_height = item.touch_height;
                    } else {
                        mRoomInfo.game_url = "";
                        mRoomInfo.bottom_url = url;
                        mRoomInfo.bottom_url_height = item.height;
                    }

                    roomwebRL.setRoomInfo(mRoomInfo);
                }
            });
        }
        mGameListDialog.show();
    }

    /**
     * Publishing state for the KSYAgoraStreamer path. The now* fields keep the beauty slider
     * values between dialog changes and filter re-creation.
     */
    private GLSurfaceView mGLView;

    private ImgFilterBase mImgFilter;
    private float nowGrind;
    private float nowWhite;
    private float nowRed;
    /**
     * mIsBeautyOn and lighton are flipped by toggleBeauty and toggleLight and read back by
     * isBeautyOn and isLightOn.
     */
    private boolean mIsBeautyOn = true;
    private boolean lighton = false;
    /**
     * Base width for the target and preview resolutions. The height is derived from the screen
     * ratio in initPush and stopRTC.
     */
    private int defaultTargetResolution = 640;
    private int defaultPreviewResolution = 640;
    private boolean mMirrorPush = false;

    /**
     * True from startRTC until stopRTC. It gates resumePush, pausePush, the volume-key handling
     * and the RTC teardown.
     */
    private boolean isLianMai = false;

    private FrameLayout glviewFL;

    /**
     * Slider values are converted to filter ratios. Grind and whiten use value / 100, so 90
     * becomes 0.9. Ruddy uses value / 50 - 1, so 0 → -1, 50 → 0 and 100 → 1. Values reach the
     * dialog only when it is first created, and each change applies only when the current filter
     * supports it.
     */
    private void showBeautyOpDialog() {
        if (mBeautyOpDialog == null) {
            mBeautyOpDialog = new BeautyOptionDialog(this);
            mBeautyOpDialog.setValues(nowGrind, nowWhite, nowRed);
            mBeautyOpDialog.setListener(new BeautyOptionDialog.BeautyOptionListener() {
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
                        mImgFilter.setRuddyRatio(nowRed / 50 - 1);
                    }
                }

                @Override
                public void onWhiteChanged(float value) {
                    if (mImgFilter != null && mImgFilter.isWhitenRatioSupported()) {
                        nowWhite = value;
                        mImgFilter.setWhitenRatio(nowWhite / 100);
                    }
                }
            });
        }
        mBeautyOpDialog.show();
    }

    /**
     * Random PK needs only a time, while an invite needs a number and a time. A missing field
     * shows a toast and leaves the dialog open, and a valid request closes it.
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
     * Closing the list triggers a recount of unread messages, so the badge reflects chats read
     * meanwhile. A user click opens the chat before the list removes itself.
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
     * A new chat fragment is built each time. Its back action removes it and reopens the private
     * message list.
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
     * Shows the contribution ranking of the room owner, rebuilt on every open.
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
     * Guard list for the room owner, opened with isanchor false.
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
     * Calls the inherited focusRoomer, then marks the room as followed locally and updates the
     * anchor widget.
     */
    private void followUser(String anchor) {
        focusRoomer();
        mRoomInfo.isfav = "1";
        anchorInfoRL.postFollowChange("1".equals(mRoomInfo.isfav));
    }

    /**
     * Unlike the other fragments, back only hides this one, so it and its listener are reused. The
     * balance is refreshed before each show, and sending maps isGlobal to "1" or "0" for
     * sendPacket.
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
     * Requests up to 1000 entries of page 0 of the room's guard list and keeps only each guard's
     * user id. Parse failures are caught silently, which leaves the list empty but non-null.
     */
    private void getAdminList() {
        mAdminList = new ArrayList<>();
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("num", "1000");
        param.put("page", "0");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11//live/" + mRoomNumber + "/guard/list?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    AdminListResponse adminListResponse = gson.fromJson(response, AdminListResponse.class);
                    if (adminListResponse.getApi_code().equals("200")) {
                        ArrayList<Admin> adminList = adminListResponse.data;
                        mAdminList.clear();
                        if (adminList == null || adminList.size() == 0) {
                            return;
                        }
                        for (Admin admin : adminList) {
                            mAdminList.add(admin.guard.userid);
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Gesture engine for touchView. DOWN closes the keyboard and records a sample. MOVE locks a
     * direction and drags panels by the displacement from the first sample. UP and CANCEL hand the
     * displacement, elapsed time and samples to the matching done* method, then clear the gesture.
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
                    if (mTouches.size() >= 2) {
                        Touch top = mTouches.get(0);
                        Touch bot = mTouches.get(mTouches.size() - 1);
                        if (moveRight) {
                            transViewRight(bot.x - top.x);
                        } else if (moveLeft) {
                            transViewLeft(bot.x - top.x);
                        } else if (moveDown) {
                            transViewDown(bot.y - top.y);
                        } else if (moveUp) {
                            transViewUp(bot.y - top.y);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    addTouch(event);
                    if (mTouches.size() >= 2) {
                        Touch top = mTouches.get(0);
                        Touch bot = mTouches.get(mTouches.size() - 1);
                        if (moveRight) {
                            doneTransViewRight(bot.x - top.x, bot.time - top.time, mTouches);
                        } else if (moveLeft) {
                            doneTransViewLeft(bot.x - top.x, bot.time - top.time, mTouches);
                        } else if (moveDown) {
                            doneTransViewDown(bot.y - top.y, bot.time - top.time, mTouches);
                        } else if (moveUp) {
                            doneTransViewUp(bot.y - top.y, bot.time - top.time, mTouches);
                        }
                        // A gesture ending within 10 px of its start on both axes counts as a tap
                        // and sends a dianZan to the room owner.
                        float offX = bot.x - top.x;
                        float offY = bot.y - top.y;
                        if (Math.abs(offX) < 10 && Math.abs(offY) < 10) {//容差10像素
                            dianZan(mRoomInfo.userid, mRoomNumber);
                        }
                    }
                    // Any finished gesture reveals the progress bar and restarts its 3 s hide
                    // timer.
                    showControl();
                    clearTouch();
                    break;
                default:
                    break;
            }
        }
        // Every event is consumed, so views behind touchView never get touches from it.
        return true;
    }

    /**
     * Time comes from DateUtils.now(). The velocity limits in the done* methods are in pixels per
     * that time unit.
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
     * Runs on every MOVE until it locks. Flags are reset each time, and nothing locks while both
     * offsets are under 10 px. The larger axis wins, and ties go to vertical. For example, offX =
     * -30 and offY = 12 gives moveLeft.
     */
    private void lockXY() {
        if (lockXY) {
            return;
        }

        moveRight = false;
        moveUp = false;
        moveLeft = false;
        moveDown = false;

        if (mTouches == null || mTouches.size() < 2) {
            return;
        }

        float offX = mTouches.get(mTouches.size() - 1).x - mTouches.get(0).x;
        float offY = mTouches.get(mTouches.size() - 1).y - mTouches.get(0).y;

        if (Math.abs(offX) < 10 && Math.abs(offY) < 10) {//容差10像素
            return;
        }


        if (offX == 0) {
            if (offY != 0) {
                if (offY < 0) {
                    moveDown = false;
                    moveUp = true;
                    moveLeft = false;
                    moveRight = false;
                } else {
                    moveDown = true;
                    moveUp = false;
                    moveLeft = false;
                    moveRight = false;
                }
            }
        } else if (offY == 0) {
            if (offX != 0) {
                if (offX < 0) {
                    moveDown = false;
                    moveUp = false;
                    moveLeft = true;
                    moveRight = false;
                } else {
                    moveDown = false;
                    moveUp = false;
                    moveLeft = false;
                    moveRight = true;
                }
            }
        } else {
            if (Math.abs(offX) > Math.abs(offY)) {
                if (offX < 0) {
                    moveDown = false;
                    moveUp = false;
                    moveLeft = true;
                    moveRight = false;
                } else {
                    moveDown = false;
                    moveUp = false;
                    moveLeft = false;
                    moveRight = true;
                }
            } else {
                if (offY < 0) {
                    moveDown = false;
                    moveUp = true;
                    moveLeft = false;
                    moveRight = false;
                } else {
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
     * Live drag to the right, with x positive. Bottom web mode moves chrome and web together.
     * Touch mode moves the game first, and the chrome only after the game has been slid
     * (hasTransGameRight). Hidden mode moves only the chrome. Nothing moves if that layer is
     * already slid right.
     */
    private void transViewRight(float x) {
        if (roomwebRL.isBottomWeb()) {
            if (!hasTransViewRight) {
                transRoomViewX(x);
                roomwebRL.translateHorizontal(x);
            }
        } else if (roomwebRL.isTouchMode()) {
            if (!hasTransGameRight) {
                roomwebRL.translateHorizontal(x);
            } else if (!hasTransViewRight) {
                transRoomViewX(x);
            }
        } else if (roomwebRL.isHidden()) {
            if (!hasTransViewRight) {
                transRoomViewX(x);
            }
        }
    }

    /**
     * Left drags start from a layer already slid right, so the position is the full width plus a
     * negative x. With a width of 1080 and x = -200, the layer sits at 880. In touch mode the
     * chrome returns before the game does.
     */
    private void transViewLeft(float x) {
        if (roomwebRL.isBottomWeb()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + x);
                roomwebRL.translateHorizontal(touchView.getWidth() + x);
            }
        } else if (roomwebRL.isTouchMode()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + x);
            } else if (hasTransGameRight) {
                roomwebRL.translateHorizontal(touchView.getWidth() + x);
            }
        } else if (roomwebRL.isHidden()) {
            if (hasTransViewRight) {
                transRoomViewX(touchView.getWidth() + x);
            }
        }
    }

    /**
     * Downward drag from the open state, where the panel sits at minus the raised view's height.
     * With a game height of 600 and y = 150, the icons and messages sit at -450 while the web
     * layer moves down 150. The roomgiftRL variant uses its view height the same way.
     */
    private void transViewDown(float y) {
        if (roomwebRL.isBottomWeb()) {
            if (!hasTransViewDown) {
                if (roombottomiconView.isGiftShown()) {
                    roombottomiconView.setPanelTranslationY(y - roomwebRL.getGameHeight());
                    roomMsgRL.setOffsetY(y - roomwebRL.getGameHeight());
                    roomwebRL.translateVertical(y);
                } else if (roombottomiconView.isGameShown()) {
                    roombottomiconView.setPanelTranslationY(y - roomgiftRL.getViewHeight());
                    roomMsgRL.setOffsetY(y - roomgiftRL.getViewHeight());
                    roomgiftRL.setViewTranslationY(y);
                }
            }
        } else if (roomwebRL.isTouchMode()) {
            if (!hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(y - roomgiftRL.getViewHeight());
                roomMsgRL.setOffsetY(y - roomgiftRL.getViewHeight());
                roomgiftRL.setViewTranslationY(y);
            }
        } else if (roomwebRL.isHidden()) {
            if (!hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(y - roomgiftRL.getViewHeight());
                roomMsgRL.setOffsetY(y - roomgiftRL.getViewHeight());
                roomgiftRL.setViewTranslationY(y);
            }
        }
    }

    /**
     * Upward drag from the collapsed state, with y negative. The icons follow y from 0, and the
     * raised view moves from its full height back toward 0, for example 600 + (-150) = 450.
     */
    private void transViewUp(float y) {
        if (roomwebRL.isBottomWeb()) {
            if (hasTransViewDown) {
                if (roombottomiconView.isGiftShown()) {
                    roombottomiconView.setPanelTranslationY(y);
                    roomMsgRL.setOffsetY(y);
                    roomwebRL.translateVertical(roomwebRL.getGameHeight() + y);
                } else if (roombottomiconView.isGameShown()) {
                    roombottomiconView.setPanelTranslationY(y);
                    roomMsgRL.setOffsetY(y);
                    roomgiftRL.setViewTranslationY(roomgiftRL.getViewHeight() + y);
                }
            }
        } else if (roomwebRL.isTouchMode()) {
            if (hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(y);
                roomMsgRL.setOffsetY(y);
                roomgiftRL.setViewTranslationY(roomgiftRL.getViewHeight() + y);
            }
        } else if (roomwebRL.isHidden()) {
            if (hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(y);
                roomMsgRL.setOffsetY(y);
                roomgiftRL.setViewTranslationY(roomgiftRL.getViewHeight() + y);
            }

        }


    }

    /**
     * toShow true snaps back, and false commits the slide right. A distance of at least OFF_MOVE_X
     * commits. Below that, any sample moving left cancels. Otherwise speed decides: x = 80 over t
     * = 15 gives 5.3 > 4 and commits.
     */
    private void doneTransViewRight(float x, float t, ArrayList<Touch> tracks) {
        boolean toShow = false;
        if (x >= OFF_MOVE_X) {
            toShow = false;
        } else {
            boolean tooLow = false;
            for (int i = 1; i < tracks.size(); i++) {
                if (tracks.get(i).x < tracks.get(i - 1).x) {
                    tooLow = true;
                }
            }
            if (tooLow) {
                toShow = true;
            } else if ((double) x / t > 4) {
                toShow = false;
            } else {
                toShow = true;
            }
        }
        if (toShow) {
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
            if (roomwebRL.isBottomWeb()) {
                if (!hasTransViewRight) {
                    animateRoomViewX(touchView.getWidth(), viewAniTime);
                    roomwebRL.animateHorizontal(touchView.getWidth(), viewAniTime);
                    hasTransViewRight = true;
                }
            } else if (roomwebRL.isTouchMode()) {
                // Committing in touch mode first slides the game out and shows the room chrome. A
                // second committed swipe then slides the chrome.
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
     * Mirror of the right-swipe decision. A distance of at most -OFF_MOVE_X or a speed below -4
     * commits the return to 0, and any rightward sample cancels. Committing in touch mode restores
     * the chrome first, then brings the game back and hides the chrome again.
     */
    private void doneTransViewLeft(float x, float t, ArrayList<Touch> tracks) {
        boolean toShow = true;
        if (x <= -OFF_MOVE_X) {
            toShow = false;
        } else {
            boolean tooLow = false;
            for (int i = 1; i < tracks.size(); i++) {
                if (tracks.get(i).x > tracks.get(i - 1).x) {
                    tooLow = true;
                }
            }
            if (tooLow) {
                toShow = true;
            } else if ((double) x / t < -4) {
                toShow = false;
            } else {
                toShow = true;
            }
        }
        if (toShow) {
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
     * The all-zero, null-tracks call is a sentinel that skips the gesture checks and forces the
     * panel open.
     */
    private void doneTransViewUp() {
        doneTransViewUp(0, 0, null);
    }

    /**
     * toShow true keeps the panel collapsed, and false opens it. Opening lifts the icons and
     * messages by the raised view's height and brings that view to 0. A rise of at least
     * OFF_MOVE_Y or a speed under -3 opens it, while any downward sample cancels.
     */
    private void doneTransViewUp(float y, float t, ArrayList<Touch> tracks) {
        boolean toShow = true;
        if (y == 0 && t == 0 && tracks == null) {
            toShow = false;
        } else if (y <= -OFF_MOVE_Y) {
            toShow = false;
        } else {
            boolean tooLow = false;
            for (int i = 1; i < tracks.size(); i++) {
                if (tracks.get(i).y > tracks.get(i - 1).y) {
                    tooLow = true;
                }
            }
            if (tooLow) {
                toShow = true;
            } else if ((double) y / t < -3) {
                toShow = false;
            } else {
                toShow = true;
            }
        }
        if (toShow) {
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
        } else {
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
     * The sentinel call forces the panel closed, as onEdit and the icon handlers need.
     */
    private void doneTransViewDown() {
        doneTransViewDown(0, 0, null);
    }

    /**
     * toShow true collapses the panel: icons and messages go to 0, and the raised view drops by
     * its height. A drop of at least OFF_MOVE_Y or a speed above 3 collapses it, and any upward
     * sample restores the open position.
     */
    private void doneTransViewDown(float y, float t, ArrayList<Touch> tracks) {
        boolean toShow = true;
        if (y == 0 && t == 0 && tracks == null) {
            toShow = true;
        } else if (y >= OFF_MOVE_Y) {
            toShow = true;
        } else {
            boolean tooLow = false;
            for (int i = 1; i < tracks.size(); i++) {
                if (tracks.get(i).y < tracks.get(i - 1).y) {
                    tooLow = true;
                }
            }
            if (tooLow) {
                toShow = false;
            } else if ((double) y / t > 3) {
                toShow = true;
            } else {
                toShow = false;
            }
        }
        if (toShow) {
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
        } else {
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
        }
    }

    /**
     * INVISIBLE keeps each view's layout, so the panel translations applied elsewhere stay valid
     * while the chrome is hidden.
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
     * transRoomViewX sets positions instantly during drags, and animateRoomViewX animates them on
     * release. Both move the same seven views, so the two lists must stay identical.
     */
    private void transRoomViewX(float x) {
        roombottomiconView.setPanelTranslationX(x);
        roomMsgRL.setOffsetX(x);
        anchorInfoRL.setTranslationX(x);
        iv_shouhu.setTranslationX(x);
        totalpointLL.setTranslationX(x);
        roomUserListRL.setTranslationX(x);
        floadAdvFL.setTranslationX(x);
    }

    private void animateRoomViewX(float x, long time) {
        roombottomiconView.animatePanelX(x, time);
        roomMsgRL.animateOffsetX(x, time);
        anchorInfoRL.animate().translationX(x).setDuration(time);
        iv_shouhu.animate().translationX(x).setDuration(time);
        totalpointLL.animate().translationX(x).setDuration(time);
        roomUserListRL.animate().translationX(x).setDuration(time);
        floadAdvFL.animate().translationX(x).setDuration(time);
    }

    /**
     * Toggles the bottom panel through the sentinel versions of the done* methods.
     */
    private void iconArrowClick() {
        if (hasTransViewDown) {
            doneTransViewUp();
        } else {
            doneTransViewDown();
        }
    }

    /**
     * In bottom web mode the gift icon selects the isGameShown state, whose branches in the trans
     * methods move roomgiftRL. An open panel is first collapsed and then reopened with that
     * selection.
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
     * Counterpart of iconGiftClick. It selects the isGiftShown state, whose branches move the web
     * game layer.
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
     * Closes the soft input only when the edit panel is visible, before another view opens.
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
     * Restarting a played source stops and resets the player first. A source error shows a toast
     * and leaves the player idle. The seek bar is disabled with a 0..100 range until onPrepared
     * sets the real duration.
     */
    private void startVideo() {
        setPullAddress(mVideoPath);
        if (!TextUtils.isEmpty(mPullAddress)) {
            if (playcount > 0) {
                stopVideo();
                vv_live.reset();
            }
            try {
                vv_live.setDataSource(mPullAddress);
            } catch (IOException e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                return;
            }

            // Hardware decoding is chosen only when the decode whitelist reports that status and
            // supports H.264 or H.265. Otherwise the player keeps its default mode.
            if (KSYHardwareDecodeWhiteList.getInstance().getCurrentStatus() == 12) {
                if (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH264()) {
                    vv_live.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
                }
                if (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH265()) {
                    vv_live.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
                }
            }

            vv_live.prepareAsync();
            sb_progress.setMax(100);
            sb_progress.setProgress(0);
            sb_progress.setEnabled(false);
            showProgress();

            playcount = 1;
        }
    }

    private void stopVideo() {
        if (vv_live != null) {
            vv_live.stop();
            playcount--;
        }
    }

    /**
     * Removing the pending hide first means repeated calls extend the visible time instead of
     * stacking hides.
     */
    private void showControl() {
        progressLL.setVisibility(View.VISIBLE);
        mHandler.removeMessages(MSG_HIDE_PROGRESS);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 3000);
    }

    /**
     * Full mode clears the background and fills the parent. Window mode decodes the background
     * once and sizes the video to the lianmai window. On a 1080 px screen that window is 1080x810,
     * placed 120 dp down.
     */
    private void changeVideoSize() {
        if (fullVideo) {
            iv_bg_video.setImageBitmap(null);
            if (mBGBMVideo != null) {
                if (!mBGBMVideo.isRecycled()) {
                    mBGBMVideo.recycle();
                    mBGBMVideo = null;
                }
            }
            vv_live.setTranslationY(0);
            ViewGroup.LayoutParams layoutParams = vv_live.getLayoutParams();
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            vv_live.setLayoutParams(layoutParams);
            vv_live.setVideoScalingMode(2);
        } else {
            if (mBGBMVideo == null || mBGBMVideo.isRecycled()) {
                mBGBMVideo = BitmapUtil.decodeResource(getResources(), R.drawable.lianmai_bg);
                iv_bg_video.setImageBitmap(mBGBMVideo);
            }
            mesureLianmaiPosition();

            vv_live.setTranslationY(lianmaiWindowY);
            ViewGroup.LayoutParams layoutParams = vv_live.getLayoutParams();
            layoutParams.width = lianmaiWindowWidth;
            layoutParams.height = lianmaiWindowHeight;
            vv_live.setLayoutParams(layoutParams);
            vv_live.setVideoScalingMode(1);
        }
    }

    /**
     * Splits the window: the second player is half the width at the right, and the main video
     * shifts left by a quarter. With a width of 1080, vv_lianmai is 540x810 at x 540 and vv_live
     * moves -270. A source error releases the new player and stops without setting isLianMaiVideo.
     */
    private void startLianmaiVideo(String path) {
        mesureLianmaiPosition();

        vv_lianmai = new KSYTextureView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(lianmaiWindowWidth / 2, lianmaiWindowHeight);
        glviewFL.addView(vv_lianmai, layoutParams);
        vv_lianmai.setTranslationY(lianmaiWindowY);
        vv_lianmai.setTranslationX(lianmaiWindowWidth / 2);
        vv_live.setTranslationX(-lianmaiWindowWidth / 4);
        try {
            vv_lianmai.setDataSource(path);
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
     * Removes the second player if present and always restores vv_live to x 0, so it is also
     * called on PK reset and teardown.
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
     * Configures the shared streamer. Resolution height follows the screen shape: 1080 wide over
     * 1920 of content gives a ratio of 0.5625, and 640 / 0.5625 gives 1137, so preview and target
     * are 640x1137. The push URL comes from the user info.
     */
    private void initPush() {


        mPublisher = AgoraStreamerHolder.getStreamer(getApplicationContext());

        float DISPLAY_RATIO = (float) DisplayUtils.getDisplayMetrics(this).widthPixels / DisplayUtils.getContentHeight(this);
        mPublisher.setPreviewResolution(defaultPreviewResolution, (int) (defaultTargetResolution / DISPLAY_RATIO));
        mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / DISPLAY_RATIO));
        mPublisher.setPreviewFps(15);
        mPublisher.setTargetFps(15);
        mPublisher.setVideoKBitrate(800, 950, 650);
        mPublisher.setAudioSampleRate(44100);
        mPublisher.setAudioKBitrate(48); //48kb/s
        mPublisher.setEncodeMethod(3);
        mPublisher.setRotateDegrees(0);
        mPublisher.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);

        //美颜
        mPublisher.setFrontCameraMirror(mMirrorPush);
        // The first entry of the installed filter list is used as the beauty filter. Starting
        // values are grind 100 (ratio 1.0), whiten 90 (0.9) and ruddy 50 (0), each applied only if
        // supported.
        mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
        mImgFilter = (ImgFilterBase) (mPublisher.getImgTexFilterMgt().getFilter().get(0));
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
            mImgFilter.setRuddyRatio(nowRed / 50 - 1);
        }

        //音频设置
        mPublisher.getAudioFilterMgt().setFilter((List) null);
        mPublisher.getBGMAudioFilterMgt().setFilter((List) null);


        mPublisher.setOnInfoListener(this);
        mPublisher.setOnErrorListener(this);

        setPushAddress(App.getApp().getUserInfo().push_video_add2);
    }

    protected boolean isFaceCamera() {
        return mPublisher.isFrontCamera();
    }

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
     * Re-enabling installs a fresh filter and reapplies the saved now* values, so slider settings
     * survive a toggle. Disabling installs a null filter.
     */
    protected void toggleBeauty() {
        mIsBeautyOn = !mIsBeautyOn;
        if (mIsBeautyOn) {
            mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
            mImgFilter = (ImgFilterBase) (mPublisher.getImgTexFilterMgt().getFilter().get(0));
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
            mPublisher.getImgTexFilterMgt().setFilter((ImgFilterBase) null);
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
     * Stops every streamer activity and detaches all three listeners, so no error or info callback
     * reaches this activity after destroy.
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
     * Applies only during lianmai. Resuming restores camera and video, and pausing first switches
     * to audio only, then pauses and stops the preview.
     */
    private void resumePush() {
        if (mPublisher != null && isLianMai) {
            mPublisher.startCameraPreview();
            mPublisher.onResume();
            mPublisher.setAudioOnly(false);
        }
    }

    private void pausePush() {
        if (mPublisher != null && isLianMai) {
            mPublisher.setAudioOnly(true);
            mPublisher.onPause();
            mPublisher.stopCameraPreview();
        }
    }

    /**
     * Added once at the top right of the window, 55 dp from its right edge. On a 1080 px window at
     * density 3 that is x = 1080 - 165 = 915.
     */
    private void addLianMaiClose() {
        if (tv_lianmai_close == null) {
            tv_lianmai_close = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_lianmai_close, roomviewRL, false);
            roomviewRL.addView(tv_lianmai_close);
            tv_lianmai_close.setOnClickListener(this);
            tv_lianmai_close.setTranslationY(lianmaiWindowY);
            tv_lianmai_close.setTranslationX(lianmaiWindowWidth - DisplayUtils.dpToPx(55f, this));
        }
    }

    private void removeLianMaiClose() {
        if (tv_lianmai_close != null) {
            roomviewRL.removeView(tv_lianmai_close);
            tv_lianmai_close = null;
        }
    }


    /**
     * Creates the GL preview once, stacked over the media views, and starts the camera. The RTC
     * itself starts 1 s later through MSG_START_RTC and startRTCDelay, while isLianMai is set
     * right away.
     */
    private void startRTC() {
        if (mBGBMSurface == null || mBGBMSurface.isRecycled()) {
            mBGBMSurface = BitmapUtil.decodeResource(getResources(), R.drawable.lianmai_bg);
            iv_bg_surface.setImageBitmap(mBGBMSurface);
        }

        if (mGLView == null) {
            mGLView = new GLSurfaceView(this);
            glviewFL.addView(mGLView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
     * Computed once while either size is still 0. The width is the screen width, the height is
     * width / 4:3, and the top offset is 120 dp.
     */
    private void mesureLianmaiPosition() {
        if (lianmaiWindowHeight == 0 || lianmaiWindowWidth == 0) {
            lianmaiWindowWidth = DisplayUtils.getDisplayMetrics(this).widthPixels;
            lianmaiWindowHeight = (int) (lianmaiWindowWidth / lianmaiWindowRate);
            lianmaiWindowY = DisplayUtils.dpToPx(120, this);
        }
    }

    /**
     * Resizes the GL view to the window, shows the close button and sets a 720x540 target (4:3).
     * The main screen takes the right half (x 0.5, width 0.5) and the sub screen the left half.
     * Speaker volume starts at current over max music volume, for example 9 / 15 = 0.6.
     */
    private void startRTCDelay() {
        mesureLianmaiPosition();
        ViewGroup.LayoutParams layoutParams = mGLView.getLayoutParams();
        layoutParams.width = lianmaiWindowWidth;
        layoutParams.height = lianmaiWindowHeight;
        mGLView.setLayoutParams(layoutParams);
        mGLView.setTranslationY(lianmaiWindowY);
        addLianMaiClose();

        mPublisher.setTargetResolution(720, 540);
        mPublisher.setRTCMainScreenRect(0.5f, 0f, 0.5f, 1f, 0);
        mPublisher.setRTCSubScreenRect(0f, 0f, 0.5f, 1f, 0);
        mPublisher.setRTCMainScreen(1);

        mPublisher.startRTC(mRoomNumber);
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volum = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mPublisher.setSpeakerphoneVolume(volum / maxVol);

    }

    /**
     * Undoes startRTC only while isLianMai is set. It drops the close button and background, stops
     * RTC and preview, removes the GL view and restores the screen-shaped target resolution, so a
     * later startRTC builds a new GL view.
     */
    private void stopRTC() {
        if (isLianMai) {
            removeLianMaiClose();
            iv_bg_surface.setImageBitmap(null);
            if (mBGBMSurface != null) {
                if (!mBGBMSurface.isRecycled()) {
                    mBGBMSurface.recycle();
                    mBGBMSurface = null;
                }
            }

            mPublisher.stopRTC();
            mPublisher.stopCameraPreview();
            mPublisher.onPause();

            glviewFL.removeView(mGLView);
            mGLView = null;

            float DISPLAY_RATIO = (float) DisplayUtils.getDisplayMetrics(this).widthPixels / DisplayUtils.getContentHeight(this);
            mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / DISPLAY_RATIO));
            isLianMai = false;
        }
    }


    private void changePKStatus() {
        changePKStatus(null);
    }

    private void changePKStatus(String msg) {
    }

    /**
     * While lianmai runs, volume keys change the music stream and pass the new level to the
     * streamer as a fraction, and the event is consumed. At other times the default key handling
     * applies.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mPublisher != null && isLianMai) {
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volum = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPublisher.setSpeakerphoneVolume(volum / maxVol);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mPublisher != null && isLianMai) {
            AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            float maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volum = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPublisher.setSpeakerphoneVolume(volum / maxVol);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The first resume performs the one-time view setup and room connection. Every resume restarts
     * the publisher if lianmai is active, brings the player to the foreground and reloads the web
     * game.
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
    }

    /**
     * Stopping pauses gift animations and publishing and moves the player to the background.
     * onResume reverses these steps.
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
     * The empty body swallows the back key. The room is left only through iv_exit, the web close
     * button or the dialogs that call finish.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Any streamer error ends lianmai first. Camera, audio recorder and encoder codes then report
     * a device error, and connection, publish, DNS, A/V sync and unknown codes report a
     * disconnect.
     */
    @Override
    public void onError(int arg0, int arg1, int arg2) {
        finishLianMai();
        switch (arg0) {
            case -2007:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_EVICTED");
                onDeviceError();
                break;
            case -2006:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_SERVER_DIED");
                onDeviceError();
                break;
            case -2005:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case -2004:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_AV_ASYNC " + arg1 + "ms");
                onPushDisConnected();
                break;
            case -2003:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED");
                onDeviceError();
                break;
            case -2002:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_START_FAILED");
                onDeviceError();
                break;
            case -2001:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case -1011:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case -1010:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_PUBLISH_FAILED");
                onPushDisConnected();
                break;
            case -1009:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_DNS_PARSE_FAILED");
                onPushDisConnected();
                break;
            case -1008:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;
            case -1007:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_CONNECT_BREAKED");
                onPushDisConnected();
                break;
            case -1006:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_CONNECT_FAILED");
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
            default:
                Log.d(RTMP_TAG, "what=" + arg0 + " msg1=" + arg1 + " msg2=" + arg2);
                onPushDisConnected();
                break;
        }
    }

    /**
     * Info events are only logged. The bandwidth cases divide arg1 by 1000 for the log text.
     */
    @Override
    public void onInfo(int arg0, int arg1, int arg2) {

        switch (arg0) {
            case 0:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_STREAM_SUCCESS");
                break;
            case 1:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_FILE_SUCCESS");
                break;
            case 1000:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_INIT_DONE");
                break;
            case 3001:
                Log.d(RTMP_TAG, "KSY_STREAMER_FRAME_SEND_SLOW " + arg1 + "ms");
                break;
            case 3002:
                Log.d(RTMP_TAG, "BW raise to " + arg1 / 1000 + "kbps");
                break;
            case 3003:
                Log.d(RTMP_TAG, "BW drop to " + arg1 / 1000 + "kpbs");
                break;
            default:
                Log.d(RTMP_TAG, "OnInfo: " + arg0 + " msg1: " + arg1 + " msg2: " + arg2);
                break;
        }
    }

    /**
     * Both reports go through dialogData so that onShowDialog shows the toast on the main thread.
     */
    private void onPushDisConnected() {
        dialogData.postPushDisconnect();
    }

    private void onDeviceError() {
        dialogData.postDeviceError();
    }


    /**
     * Also called by the socket error dialog's confirm action to reconnect with the same room and
     * user credentials.
     */
    private void connectRoom() {
        setRoomAddress(ApiEndpoints.SOCKET_BASE_URL);
        connectToService(mRoomNumber, App.getApp().getUserInfo().nickname, App.getApp().getUserInfo().token, App.getApp().getUserInfo().usernumber, App.getApp().getUserInfo().userid);

    }

    /**
     * Only one balance is updated: the sender's if the current user sent, otherwise the receiver's
     * if the current user received. The room's point total changes only when the receiver is the
     * owner and a point value is present, and the text is then updated in onRoomPointChange.
     */
    private void checkRefreshInfo(String fromid, String fromBalance, String toid, String toBlance, String point) {
        if (fromid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = fromBalance;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.refreshBalance();
        } else if (toid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = toBlance;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.refreshBalance();
        }

        if (toid.equals(mRoomInfo.userid)) {
            if (!TextUtils.isEmpty(point)) {
                mRoomInfo.totalpoint = point;
                EventBus.getDefault().post(roomPointChangeData);
            }
        }
    }

    /**
     * When the owner rejoins, the room status is marked not ended after a 2 s delay through
     * MSG_ANCHOR_BACK. A join carrying a car with a gift name plays that gift's animation.
     */
    @Override
    protected void onSomeOneConnected(WelcomInfo welcomeInfo) {
        super.onSomeOneConnected(welcomeInfo);
        if (mRoomInfo.userid.equals(welcomeInfo.getUserinfo().getUserid())) {
            mHandler.sendEmptyMessageDelayed(MSG_ANCHOR_BACK, 2000);
        }

        if (App.getApp().getUserInfo().userid.equals(welcomeInfo.getUserinfo().getUserid())) {
            onSelfConnected();
        }

        WelcomInfo.Car car = welcomeInfo.getCar();
        if (car != null) {
            String giftname = car.getGiftname();
            if (!TextUtils.isEmpty(giftname)) {
                luxGiftView.loadGift(car.getGiftid());
            }
        }

        roomUserListRL.queueJoin(welcomeInfo);
        roomMsgRL.showWelcome(welcomeInfo);
    }

    /**
     * The owner leaving marks the room status ended. The leave is queued on the user list and
     * shown in the chat.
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

    /**
     * Built once. Its back-home action finishes the activity, and it shows the last viewer count.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomStatusChange(RoomStatusData roomStatusData) {
    }

    /**
     * Keeps the stored count and the open GuiBin list in step with each report.
     */
    @Override
    protected void onViewerCountChanged(String count) {
        super.onViewerCountChanged(count);
        anchorInfoRL.postViewCountChange(count);
        mViewerCount = count;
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
     * Balances update for every gift. Only valid gifts reach the banner queue, and a flash value
     * containing "swf" also plays the full-screen animation. The chat line is added in every case.
     */
    @Override
    protected void onGetGift(SGGInfo sggInfo) {
        super.onGetGift(sggInfo);
        checkRefreshInfo(sggInfo.getFromid(), sggInfo.getFromyue(), sggInfo.getToid(), sggInfo.getToyue(), sggInfo.getTopoint());
        if (sggInfo.isValiedGift()) {
            showingGiftRL.enqueueGift(sggInfo);
            if (!TextUtils.isEmpty(sggInfo.getGiftflash()) && sggInfo.getGiftflash().contains("swf")) {
                luxGiftView.loadGift(sggInfo.getGiftid());
            }
        }
        roomMsgRL.showGift(sggInfo);
    }

    /**
     * Points go to this room's owner only when the message names this room.
     */
    @Override
    protected void onGetFlyMsg(SFMInfo sfmInfo) {
        super.onGetFlyMsg(sfmInfo);
        String toUid = "";
        if (mRoomNumber.equals(sfmInfo.getRoomnumber())) {
            toUid = mRoomInfo.userid;
        }
        checkRefreshInfo(sfmInfo.getFromid(), sfmInfo.getFromyue(), toUid, sfmInfo.getToyue(), sfmInfo.getTopoint());
        operateSFMInfo(sfmInfo);
        roomMsgRL.showSFM(sfmInfo);
    }

    /**
     * Formatting runs on the pool, where getUserAvatar may build and cache a URL. Type 0 marks
     * this kind, type 1 marks SAN messages and FlyMsgItem.HONGBAO marks red packets.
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
        String toUid = "";
        if (mRoomNumber.equals(sanInfo.getRoomnumber())) {
            toUid = mRoomInfo.userid;
        }
        checkRefreshInfo(sanInfo.getFromid(), sanInfo.getFromyue(), toUid, sanInfo.getToyue(), sanInfo.getTopoint());
        operateSANInfo(sanInfo);
        roomMsgRL.showSAN(sanInfo);
    }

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
     * The fly message appears for red packets from any room. The packet itself and its chat line
     * appear only for this room.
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

    private void operateHBFInfo(HBFInfo hbfInfo) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }

        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Setting skiproomnumber lets a click on the fly message open the packet's room
                // through onFlyMsgClick.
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
     * When the current user took the packet, the new balance is the old one plus the amount taken,
     * with unparsable values counted as 0. For example, "500" and "20" give "520". Every result is
     * then posted for the notification.
     */
    @Override
    protected void onTakeRedPackResult(HBQInfo hbqInfo) {
        super.onTakeRedPackResult(hbqInfo);
        if (hbqInfo.getUserid().equals(App.getApp().getUserInfo().userid)) {
            long bl = 0;
            try {
                bl = Long.parseLong(App.getApp().getUserInfo().balance);
            } catch (Exception e) {
            }
            long getamount = 0;
            try {
                getamount = Long.parseLong(hbqInfo.getGet());
            } catch (Exception e) {

            }
            checkRefreshInfo(hbqInfo.getUserid(), String.valueOf(bl + getamount), "", "", "");

        }
        RedPackResultData data = new RedPackResultData();
        data.hbqInfo = hbqInfo;
        EventBus.getDefault().post(data);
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
    protected void onGetPublicMessage(PublicMsg publicMsg) {
        super.onGetPublicMessage(publicMsg);
        roomMsgRL.showPublicMsg(publicMsg);
    }

    @Override
    protected void onSomeOneDianZan(SKKInfo skkInfo) {
        super.onSomeOneDianZan(skkInfo);
        roomMsgRL.showHeart(skkInfo);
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
     * The admin list skips ids it already holds. The current user gets a tip when granted or
     * stripped of the role.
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

    @Override
    protected void onDelAdmin(DelAdmin admin) {
        if (mAdminList.contains(admin.getUserid())) {
            mAdminList.remove(admin.getUserid());
        }
        if (admin.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.showRoomTipTwo();
        }
    }

    @Override
    protected void onGetWanRefuse(WanRefuseInfo wanRefuseInfo) {
        super.onGetWanRefuse(wanRefuseInfo);
        wanRefuseData.info = wanRefuseInfo;
        EventBus.getDefault().post(wanRefuseData);
    }

    /**
     * The dialog is built once and refreshed with each refusal.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowWanRefuseTip(WanRefuseData wanRefuseData) {
        if (mWanRefusedDialog == null) {
            mWanRefusedDialog = new WanRefuseDialog(this);
        }
        mWanRefusedDialog.setRefuseInfo(wanRefuseData.info);
        mWanRefusedDialog.show();
    }

    @Override
    protected void onLianMaiRequest(LianMaiRequestInfo lianMaiRequestInfo) {
        super.onLianMaiRequest(lianMaiRequestInfo);
    }

    @Override
    protected void onAgreeLianMaiSuccess() {
        super.onAgreeLianMaiSuccess();
    }

    /**
     * The dialog is built once. Cancel and confirm send the requester's user number to the
     * inherited dissent and agree requests.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowLianmaiRequest(LianMaiConfrimData data) {
        if (mLianMaiRequestDialog == null) {
            mLianMaiRequestDialog = new LianMaiRequestDialog(this);
            mLianMaiRequestDialog.setListener(new LianMaiRequestDialog.LianMaiRequestListener() {
                @Override
                public void onCancel(LianMaiRequestInfo requestInfo) {
                    dissentLianMai(mRoomNumber, requestInfo.getUsernumber());
                }

                @Override
                public void onConfirm(LianMaiRequestInfo requestInfo) {
                    agreeLianMai(mRoomNumber, requestInfo.getUsernumber());
                }
            });
        }
        mLianMaiRequestDialog.setRequestInfo(data.info);
        mLianMaiRequestDialog.show();
    }

    @Override
    protected void onSomeOneShangMai(ShangMaiInfo shangMaiInfo) {
        super.onSomeOneShangMai(shangMaiInfo);
    }

    @Override
    protected void onSomeOneXiaMai(XiaMaiInfo xiaMaiInfo) {
        super.onSomeOneXiaMai(xiaMaiInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerShangMai(ShangMaiData shangMaiData) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerXiaMai(XiaMaiData xiaMaiData) {
    }


    @Override
    protected void onGetPKStart(PKStartInfo pkStartInfo) {
        super.onGetPKStart(pkStartInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKShangMai(PKStartData pkStartData) {
    }


    @Override
    protected void onGetPKEnd(PKEndInfo pkEndInfo) {
        super.onGetPKEnd(pkEndInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKEnd(PKEndData pkEndData) {
    }

    @Override
    protected void onGetPKValue(PKValueInfo pkValueInfo) {
        super.onGetPKValue(pkValueInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKValueChange(PKValueData data) {
    }

    /**
     * Only a cut-off aimed at the current user stops playback and lianmai, drops the connection
     * and shows the cut-off dialog.
     */
    @Override
    protected void onCutOff(UAAInfo uaaInfo) {
        super.onCutOff(uaaInfo);
        if (uaaInfo.getUserid().equals(App.getApp().getUserInfo().userid)) {
            stopVideo();
            finishLianMai();
            disconnectFromService();
            dialogData.postCutOff();
        }
    }

    /**
     * A force close applies to everyone in the room and ends with the force-close dialog, whose
     * confirm finishes the activity.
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
     * Kick info is saved before teardown and posted afterwards, so the tip dialog can show it on
     * the main thread.
     */
    @Override
    protected void onKickOut(KickOutInfo kickOutInfo) {
        super.onKickOut(kickOutInfo);
        kickOutData.info = kickOutInfo;
        stopVideo();
        if (isLianMai) {
            finishLianMai();
        }
        disconnectFromService();
        EventBus.getDefault().post(kickOutData);
    }

    /**
     * Built once on the first kick, and confirming finishes the activity.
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
                    VideoRoomActivity.this.finish();
                }
            });
        }
        mKickOutTip.show();
    }

    @Override
    protected void onGameWin(GameWinInfo gameWinInfo) {
        super.onGameWin(gameWinInfo);
        daShangData.info = gameWinInfo;
        EventBus.getDefault().post(daShangData);
    }

    /**
     * Binds the won gift's id, image and price. Sending gives one unit of it to the room owner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNeedDaShang(DaShangData data) {
        if (mDaShangTip == null) {
            mDaShangTip = new GiftDialog(this);
            mDaShangTip.setSendListener(new GiftDialog.GiftSendListener() {
                @Override
                public void onSend(String giftid) {
                    sendGift(giftid, 1, 1, VideoRoomActivity.this.mRoomInfo.userid, "", App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, "", VideoRoomActivity.this.mRoomInfo.showid, VideoRoomActivity.this.mRoomNumber);
                }
            });
        }
        GameWinInfo info = data.info;
        mDaShangTip.bindGift(info.getGiftid(), info.getGiftimg(), info.getGiftprice());
        mDaShangTip.show();
    }


    private GiftDialog mDaShangTip;

    private void onSelfConnected() {

    }

    private void onSelfDisConnected() {
    }

    /**
     * Builds the fly message item. A sender id that does not parse, or is not positive, gets no
     * avatar. Otherwise the avatar comes from getUserAvatar.
     */
    private void formatFlyItem(CostumFlyMsgExtra extra, int type, String msg, String fromid) {
        FlyMsgItem item = new FlyMsgItem();
        item.msg = msg;
        item.type = type;
        try {
            if (Long.valueOf(fromid) <= 0) {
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
     * Synchronized because pool threads call it in parallel and share mAvatars. The owner's URL
     * uses update_avatar_time. Other users get a URL stamped with the current time on first sight,
     * and later messages reuse that cached value.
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

    @Override
    protected void onRoomConnectClosed() {
        super.onRoomConnectClosed();
        dialogData.postRoomDisconnect();
    }

    /**
     * Maps each dialogData tag to a toast or dialog. Push and device errors are toasts, and
     * connection loss, cut-off and force close open dialogs.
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
     * Built once. Confirm reconnects through connectRoom, and cancel finishes the activity.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomPointChange(RoomPointChangeData data) {
        tv_totalpoint.setText(mRoomInfo.totalpoint);
    }

    /**
     * Shows a slide-in notice with the taker's name, the amount and the balance unit. It animates
     * for 150 ms and stays 1 s, inside notifyFL.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedPackResult(RedPackResultData data) {
        NotificationConfig config = new NotificationConfig.Builder()
                .setAnimDuration(150L)
                .setDisplayDuration(1000L)
                .build();
        View customView = LayoutInflater.from(this).inflate(R.layout.layout_redpack_notification, null);
        HBQInfo info = data.hbqInfo;
        ((TextView) customView.findViewById(R.id.tv_who)).setText(info.getUsername());
        ((TextView) customView.findViewById(R.id.tv_num)).setText(info.getGet());
        ((TextView) customView.findViewById(R.id.tv_unit)).setText(App.getApp().getAppConfig().balance_name);
        NotificationView.build(this, Effects.slideOnTop, R.id.notifyFL, customView, config).show();
    }

    /**
     * Runs the unread count on the pool with a null event, so the database query stays off the
     * main thread at startup and when the private list closes.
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
     * Runs on an EventBus background thread. It sums unreadcount over all stored conversations (0
     * when there are none) and posts the total for showUnreadCount on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        ArrayList<Conversation> conversations = (ArrayList<Conversation>) App.getApp().getUserDB().conversationDao().getAll();
        int totalCount = 0;
        if (conversations != null && conversations.size() != 0) {
            for (Conversation conversation : conversations) {
                totalCount += conversation.unreadcount;
            }
        }
        EventBus.getDefault().post(new UnreadCount(totalCount));
    }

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
     * Built once. Each button starts the matching charge request using the payment fields set
     * before the dialog opened.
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
     * Starts ProgressTask immediately and repeats it every 250 ms on a single scheduler thread
     * until onDestroy shuts it down.
     */
    private void startVideoTimeTask() {
        if (mScheduledExecutorService == null) {
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        mScheduledExecutorService.scheduleAtFixedRate(new ProgressTask(), 0, 250, TimeUnit.MILLISECONDS);
    }

    private class ProgressTask implements Runnable {

        @Override
        public void run() {
            // Reads the player off the main thread and casts to int, so positions are milliseconds
            // up to Integer.MAX_VALUE.
            int duration = (int) vv_live.getDuration();
            int currentPosition = (int) vv_live.getCurrentPosition();
            int cache = vv_live.getBufferPercentage();
            String progress = millisToText(currentPosition) + "/" + millisToText(duration);
            progressData.time = progress;
            progressData.current = currentPosition;
            progressData.cache = cache;
            EventBus.getDefault().post(progressData);
        }
    }

    /**
     * Applies the latest tick on the main thread. The seek bar uses the millisecond position
     * against the duration max set in onPrepared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChange(ProgressData data) {
        tv_progress.setText(data.time);
        sb_progress.setProgress(data.current);
    }


    /**
     * Hours are left out when zero, and each part is padded to two digits. 3,725,000 ms gives 1 h,
     * 2 min, 5 s, so "01:02:05". 65,000 ms gives "01:05".
     */
    private String millisToText(int millis) {
        String result = "";
        int hour = millis / 1000 / 60 / 60;
        int minute = millis / 1000 % (60 * 60) / 60;
        int s = millis / 1000 % 60;
        if (hour <= 0) {
            result += "" + "";
        } else if (hour > 0 && hour < 10) {
            result += "0" + hour + ":";
        } else {
            result += hour + ":";
        }

        if (minute <= 0) {
            result += "00:";
        } else if (minute > 0 && minute < 10) {
            result += "0" + minute + ":";
        } else {
            result += minute + ":";
        }

        if (s <= 0) {
            result += "00";
        } else if (s > 0 && s < 10) {
            result += "0" + s;
        } else {
            result += s;
        }

        return result;
    }


    private class ProgressData implements Serializable {
        public int current;
        public int cache;
        public String time;
    }

    /**
     * Forwards messages to the activity only while the WeakReference still resolves.
     */
    private class ActivityHandler extends Handler {
        private WeakReference<VideoRoomActivity> activityRef;

        public ActivityHandler(VideoRoomActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoRoomActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * MSG_PK_RESET clears the PK view and the second video. MSG_START_RTC runs the delayed RTC
     * setup. MSG_ANCHOR_BACK posts the room as not ended. MSG_HIDE_PROGRESS hides the progress
     * bar.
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
            case MSG_ANCHOR_BACK: {
                roomStatusData.end = false;
                EventBus.getDefault().post(roomStatusData);
            }
            break;
            case MSG_HIDE_PROGRESS: {
                progressLL.setVisibility(View.INVISIBLE);
            }
            break;
        }

    }

    /**
     * Creates and registers the WeChat API on first use. It then requests a charge for payRMB,
     * tagged with the gift and owner for gift payments. A "200" reply is copied field by field
     * into a PayReq and sent to WeChat. Other codes show the server message with a default text,
     * and parse errors show a JSON toast.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            WXApi.registerApp("YOUR_WX_APP_ID");
        }

        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("amount", payRMB);
        if (payTag == PAY_GIFT) {
            param.put("paytype", "gift_" + payGiftId);
            param.put("agentid", mRoomInfo.userid);
        }
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/wx/android?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    WxPayResponse wxPayResponse = gson.fromJson(response, WxPayResponse.class);
                    if (wxPayResponse.getApi_code().equals("200")) {
                        PayReq req = new PayReq();
                        req.appId = wxPayResponse.appid;
                        req.partnerId = wxPayResponse.partnerid;
                        req.prepayId = wxPayResponse.prepayid;
                        req.nonceStr = wxPayResponse.noncestr;
                        req.timeStamp = wxPayResponse.timestamp;
                        req.packageValue = wxPayResponse.packageValue;
                        req.sign = wxPayResponse.sign;

                        WXApi.sendReq(req);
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
     * Builds the query from the parameters in the order they were put: the first pair has no
     * leading "&", and each later one is joined with "&". The H5 pay page then opens in
     * WebActivity with type weixin.
     */
    private void wxH5Pay() {

        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.put("from", "android");
        param.put("type", "weixin");
        param.put("amount", payRMB);
        param.put("paytype", "gift_" + payGiftId);
        param.put("agentid", mRoomInfo.userid);

        ArrayList<RequestParam.ParamKV> kvs = param.getParams();
        String query = "";
        for (int i = 0; i < kvs.size(); i++) {
            RequestParam.ParamKV kv = kvs.get(i);
            if (i == 0) {
                query += kv.getKey() + "=" + kv.getValue();
            } else {
                query += "&" + kv.getKey() + "=" + kv.getValue();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + query);
        WebActivity.startFrom(this, intent);
    }

    /**
     * A "200" reply passes the order id, description, notify URL, partner, key and seller fields
     * from the response to AliPayActivity along with the price.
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
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String response) {
                try {
                    Gson gson = new Gson();
                    AliPayResponse aliPayResponse = gson.fromJson(response, AliPayResponse.class);
                    if (aliPayResponse.getApi_code().equals("200")) {
                        Intent intent = new Intent(VideoRoomActivity.this, AliPayActivity.class);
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
     * Same query building as wxH5Pay with type alipay, opened in WebActivity.
     */
    private void aliH5Pay() {

        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.put("from", "android");
        param.put("type", "alipay");
        param.put("amount", payRMB);
        param.put("paytype", "gift_" + payGiftId);
        param.put("agentid", mRoomInfo.userid);

        ArrayList<RequestParam.ParamKV> kvs = param.getParams();
        String query = "";
        for (int i = 0; i < kvs.size(); i++) {
            RequestParam.ParamKV kv = kvs.get(i);
            if (i == 0) {
                query += kv.getKey() + "=" + kv.getValue();
            } else {
                query += "&" + kv.getKey() + "=" + kv.getValue();
            }
        }

        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + query);
        WebActivity.startFrom(this, intent);
    }
}
