/*
 * Shows a live room to a viewer. The pulled stream plays in vv_live, and the room socket is joined
 * through the base class in connectRoom. Socket callbacks such as onGetGift and onSomeOneConnected
 * update the room widgets directly, or post a reused data object on EventBus so a @Subscribe
 * method does the work on the main thread. Touches on touchView are locked to one axis and slide
 * the overlay panels. The hasTransViewRight, hasTransGameRight and hasTransViewDown flags record
 * which panels have settled where. Side panels are swapped into extraFL through mFragmentManager,
 * and dialogs are built once and then reused. A co-streaming path drives a KSYAgoraStreamer with a
 * GLSurfaceView preview and a second player. RMB gifts are paid through server-created WeChat or
 * Alipay orders.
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

public class RestRoomActivity extends ViewerActivity implements View.OnTouchListener, KSYStreamer.OnErrorListener, KSYStreamer.OnInfoListener {
    /**
     * Callers put "roominfo" and "roomnumber" extras on the intent, because onGetIntent reads
     * both. A given intent is retargeted to this class so those extras are kept; with a null
     * intent an empty one is built.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, RestRoomActivity.class);
        } else {
            intent.setClass(context, RestRoomActivity.class);
        }
        context.startActivity(intent);
    }

    private RelativeLayout parentRL;
    /**
     * Main player for the room's pulled stream. changeVideoSize switches it between filling the
     * screen and a fixed window, and startLianmaiVideo shifts it left to make room for a second
     * stream.
     */
    private KSYTextureView vv_live;
    /**
     * Second player, created in startLianmaiVideo and added to glviewFL. stopLianmaiVideo stops
     * it, removes it and sets it back to null, so null means no second stream is on screen.
     */
    private KSYTextureView vv_lianmai;
    /**
     * Holds the room cover until vv_live reports prepared; the prepared listener then clears the
     * bitmap and hides the view so the video shows through.
     */
    private ImageView iv_cover;

    private ImageView iv_video_above;

    private TextView tv_video_above;

    private ImageView iv_bg_video;

    private ImageView iv_bg_surface;

    /**
     * Container for views added at run time: the GLSurfaceView camera preview from startRTC and
     * the second player from startLianmaiVideo.
     */
    private FrameLayout glviewFL;
    private RoomGiftRL roomgiftRL;

    private RelativeLayout roomviewRL;

    private RoomWebRL roomwebRL;

    private PeriscopeLayout heartPL;

    private RoomBottomIconView roombottomiconView;

    /**
     * Gesture surface; onTouch reacts only to events whose view id is this one. Its width is also
     * the distance the overlay and game layer slide when a horizontal swipe completes.
     */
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

    private FloatAdvFL floadAdvFL;

    /**
     * Created in afterOnCreate and bound to extraFL. Every show...Fragment method below calls it,
     * so none of them may run before afterOnCreate.
     */
    private FragmentSwitcher mFragmentManager;

    /**
     * Panel fragments below follow one pattern: a field is non-null while its fragment is in use,
     * and its close or back listener removes it from mFragmentManager and sets the field back to
     * null.
     */
    private WanListFragment mWanListFragment;
    private UserCardFragment mUserCardFragment;
    private GuanLiFragment mGuanLiFragment;

    private ShouHuListFragment mShouHuListFragment;
    private GuiBinListFragment mGuiBinListFragment;

    private AdminListFragment mAdminListFragment;
    private BlackListFragment mBlackListFragment;

    private FaHongBaoFragment mFaHongBaoFragment;

    private ChatFragment mChatFragment;
    private PrivateMsgFragment mPrivateMsgFragment;

    private ContributionFragment mContributionFragment;

    private GameListDialog mGameListDialog;

    private FinishedFragment mFinishedFragment;

    private WanApplyDialog mWanApplyConfirm;

    private LianMaiRequestDialog mLianMaiRequestDialog;

    private PkInviteDialog mPKToDialog;

    private GiftDialog mDaShangTip;

    private WanRefuseDialog mWanRefusedDialog;

    private SocketErrorDialog mSocketErrorConfirm;

    private KickOutDialog mKickOutTip;

    private ForceCloseDialog mForceCloseTip;

    private CutoffDialog mCutOffTip;

    private ViewFunctionDialog mViewFunctionDialog;

    private BeautyOptionDialog mBeautyOpDialog;

    private TextView tv_lianmai_close;

    /**
     * Created on first use by whichever of countUnread, operateSFMInfo, operateSANInfo or
     * operateHBFInfo runs first. It is a cached pool, so several fly-message tasks can run at the
     * same time; onDestroy shuts it down.
     */
    private ExecutorService mExecutorService;

    /**
     * Maps a user id to the avatar URL first built for it. getUserAvatar fills it from executor
     * threads and is synchronized for that reason.
     */
    private HashMap<String, String> mAvatars;

    /**
     * Samples of the gesture in progress, from ACTION_DOWN to ACTION_UP or ACTION_CANCEL. Index 0
     * is the start point, and clearTouch empties the list after each gesture.
     */
    private ArrayList<Touch> mTouches;

    private RoomInfo mRoomInfo;
    /**
     * Viewer and GuiBin counts as the strings the socket sends. They are copied into the GuiBin
     * and finished fragments' arguments and pushed to an open GuiBin list as they change.
     */
    private String mViewerCount;
    private String mGuiBinCount;
    private String mRoomNumber;
    /**
     * User ids from the guard list request, kept current by onAddAdmin and onDelAdmin. The same
     * list object is put into the user card and GuanLi bundles.
     */
    private ArrayList<String> mAdminList;
    /**
     * Passed to the more-functions dialog each time it opens, so it can show the video toggle
     * state.
     */
    private boolean mVideoOn = true;

    /**
     * Once true, lockXY returns at once and the four direction flags stay fixed until clearTouch
     * unlocks them at the end of the gesture.
     */
    private boolean lockXY = false;
    /**
     * At most one of the four direction flags is true after lockXY. onTouch uses the true one to
     * choose between the drag and the finish methods.
     */
    private boolean moveDown = false;
    private boolean moveUp = false;
    private boolean moveLeft = false;
    private boolean moveRight = false;
    /**
     * True while the room overlay sits slid right by touchView's width. transViewLeft and
     * doneTransViewLeft start from that offset.
     */
    private boolean hasTransViewRight = false;
    /**
     * In touch mode only: true once the game layer has been slid right. The next completed right
     * swipe then moves the room overlay instead.
     */
    private boolean hasTransGameRight = false;
    /**
     * True while the bottom icons and message list sit at rest and the gift or game view is pushed
     * down out of sight. False while they are raised above it.
     */
    private boolean hasTransViewDown = false;
    /**
     * Duration of every snap and slide animation started by the gesture and mode handlers. It is
     * passed to each animation as the duration.
     */
    private long viewAniTime = 150;
    /**
     * Minimum swipe length that completes a move regardless of speed. onInitViews replaces the 150
     * defaults: on a 1080 x 1920 screen, X becomes 1080 / 8 = 135 and Y becomes 1920 / 14 = 137
     * (integer division).
     */
    private float OFF_MOVE_X = 150;
    private float OFF_MOVE_Y = 150;
    private String mPullAddress;

    /**
     * Set to 1 after startVideo prepares a source and lowered by stopVideo. startVideo stops and
     * resets the player first only while it is above zero.
     */
    private int playcount = 0;

    /**
     * True for portrait video (width less than height), which fills the screen. False for
     * landscape or square video, which is shown in the fixed window.
     */
    private boolean fullVideo = true;

    private boolean isLianMaiVideo = false;
    private GLSurfaceView mGLView;
    private KSYAgoraStreamer mPublisher;

    /**
     * Front-camera mirror setting handed to the streamer in initPush.
     */
    private boolean mMirrorPush = false;

    /**
     * Width used for the streamer's preview and target size. The height is derived from the screen
     * ratio: a 1080 x 1920 content area gives 640 / 0.5625 = 1137.
     */
    private int defaultTargetResolution = 640;
    private int defaultPreviewResolution = 640;
    /**
     * Price and gift id of the last RMB gift chosen in roomgiftRL. The pay methods read them when
     * building the order.
     */
    private String payRMB;
    private String payGiftId;
    private boolean mIsBeautyOn = true;

    /**
     * Beauty slider values on a 0 to 100 scale. Grind and white map to 0..1 by dividing by 100;
     * red maps through now / 50 - 1 to -1..1, so 0 gives -1, 50 gives 0 and 100 gives 1.
     */
    private float nowGrind;
    private float nowWhite;
    private float nowRed;
    private ImgFilterBase mImgFilter;
    private boolean lighton = false;

    /**
     * Set true in startRTC and false in stopRTC. It gates resumePush, pausePush, the volume-key
     * handling and the work done in stopRTC.
     */
    private boolean isLianMai = false;
    /**
     * Width-to-height ratio of the co-stream window, about 4:3. A 1080 px wide screen gives a
     * window 1080 / 1.3333 = 810 px tall.
     */
    private double lianmaiWindowRate = 1.3333333730697632;// 连麦窗口的宽高比

    /**
     * Makes onResume run initRoomViews and connectRoom once, on the first resume after creation.
     */
    private boolean firstResume = true;

    /**
     * Event objects below are posted on EventBus. One instance is reused for every post of its
     * type, so its fields hold the latest values written before the post.
     */
    private WanRefuseData wanRefuseData = new WanRefuseData();

    private ShangMaiData shangMaiData = new ShangMaiData();
    private XiaMaiData xiaMaiData = new XiaMaiData();

    private PKStartData pkStartData = new PKStartData();
    private PKEndData pkEndData = new PKEndData();
    private PKValueData pkValueData = new PKValueData();

    private KickOutData kickOutData = new KickOutData();
    private DaShangData daShangData = new DaShangData();
    private DialogData dialogData = new DialogData();
    private RoomPointChangeData roomPointChangeData = new RoomPointChangeData();

    private boolean mVideoPause = false;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_restroom);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        // mRoomInfo and mRoomNumber are read by almost every method here, from afterOnCreate on.
        super.onGetIntent(intent);
        mRoomInfo = (RoomInfo) intent.getSerializableExtra("roominfo");
        mRoomNumber = intent.getStringExtra("roomnumber");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy. The @Subscribe methods rely on it to run
        // work on the main or a background thread after socket callbacks post.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

        // Each widget registration here is paired with an unregister in onDestroy.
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
        // Puts a tip text over the video area; nothing else in this class hides it.
        tv_video_above.setVisibility(View.VISIBLE);
        tv_video_above.setText(getResources().getString(R.string.ROOM_tip_17));

        // The room cover stays on screen until the player is prepared.
        ImageLoader.load(this, iv_cover, ApiEndpoints.resolveImageUrl(mRoomInfo.upload_cover));
        // Fragments are placed into extraFL; this has to exist before any panel can open.
        mFragmentManager = new FragmentSwitcher(this, R.id.extraFL);

        // Starts the guard list request; mAdminList is empty until the response arrives.
        getAdminList();

        floadAdvFL.setAdvList(mRoomInfo.img_list);


    }

    /**
     * Runs once, from the first onResume and before connectRoom, so the widgets hold room data
     * before socket events start to update them.
     */
    private void initRoomViews() {
        roomgiftRL.initData();
        roomwebRL.setRoomView(roomviewRL);
        // When the signed-in user owns the room, the follow button on the anchor header is turned
        // off.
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

        // The fly-message area first ends at the top of the message list; roomMsgRL's
        // onHeightChanged keeps it in step later.
        roomFlyMsgFL.setBottomHeight(roomMsgRL.getMsgTop());

        // Fills the private-message badge from the local database.
        countUnread();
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
        iv_shouhu = (ImageView) findViewById(R.id.iv_shouhu);
        pkvv = (PKValueView) findViewById(R.id.pkvv);
        floadAdvFL = (FloatAdvFL) findViewById(R.id.floadAdvFL);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Negative margins of one screen width on both sides, -1080 on a 1080 px screen.
        roomFlyMsgFL.setHorizontalMargins(-DisplayUtils.getDisplayMetrics(this).widthPixels, -DisplayUtils.getDisplayMetrics(this).widthPixels);
        OFF_MOVE_X = DisplayUtils.getDisplayMetrics(this).widthPixels / 8;
        OFF_MOVE_Y = DisplayUtils.getDisplayMetrics(this).heightPixels / 14;

        // Gift banners get 40% of the screen height, 1920 / 2.5 = 768 px on a 1920 px screen.
        float showGiftHeight = (float) (DisplayUtils.getDisplayMetrics(this).heightPixels / 2.5);
        showingGiftRL.setGiftHeight((int) showGiftHeight);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_exit.setOnClickListener(this);
        totalpointLL.setOnClickListener(this);
        iv_shouhu.setOnClickListener(this);
        touchView.setOnTouchListener(this);
        // Video size can change mid-stream, so the window mode is re-chosen here. A 1280 x 720
        // frame sets fullVideo false and uses the window; 720 x 1280 sets it true and fills the
        // screen.
        vv_live.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int max, int min) {
                if (mp.getVideoWidth() >= mp.getVideoHeight()) {
                    fullVideo = false;
                } else {
                    fullVideo = true;
                }
                changeVideoSize();
            }
        });
        // After preparing, the cover is dropped, the layout is chosen from the frame size, and
        // playback starts. Playback waits for this callback.
        vv_live.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                iv_cover.setImageBitmap(null);
                iv_cover.setVisibility(View.INVISIBLE);
                if (mp.getVideoWidth() >= mp.getVideoHeight()) {
                    fullVideo = false;
                } else {
                    fullVideo = true;
                }
                changeVideoSize();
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
        // Both kinds of red pack open through takePacket with the current room number and the pack
        // id from the view.
        redpackFL.setListener(new RedPackFramLayout.OpenListener() {
            @Override
            public void onOpen(String packid) {
                takePacket(mRoomNumber, packid);
            }
        });
        serviceredpackFL.setListener(new ServiceRedPackFramLayout.PackOpenListener() {
            @Override
            public void onPackOpened(String packId) {
                takePacket(mRoomNumber, packId);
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
        roomgiftRL.setListener(new RoomGiftRL.OnGiftSendListener() {

            @Override
            public void onRedPackClick() {
                showHongBaoView();
                iconArrowClick();
            }

            // The price is kept as a string because the pay requests send it as a parameter.
            // payTag marks the order as a gift before the pay type is chosen.
            @Override
            public void onSendRmbGift(String giftid, long price) {
                payRMB = String.valueOf(price);
                payGiftId = giftid;
                payTag = PAY_GIFT;
                showPayDialog();
            }

            // Receiver is the anchor, sender is the signed-in user. The empty string fills a slot
            // this call site leaves blank.
            @Override
            public void onSendGift(String giftid, int amount, int allCount) {
                sendGift(giftid, amount, allCount, mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, "", mRoomInfo.showid, mRoomNumber);
            }
        });
        // Listener for the web game layer. Its mode callbacks reposition the bottom panels, and
        // its swipe callbacks feed the same gesture methods touchView uses, so swipes over the
        // game act like swipes on touchView.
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

            // Bottom-web mode: the icons and message list rise by the game height above the game,
            // the overlay shows, and the panel counts as raised.
            @Override
            public void onBottomModeEntered() {
                roombottomiconView.showGift();
                roombottomiconView.animatePanelY(-roomwebRL.getGameHeight(), viewAniTime);
                roomMsgRL.animateOffsetY(-roomwebRL.getGameHeight(), viewAniTime);
                showRoomView();
                hasTransViewDown = false;
            }

            // Touch mode: the panels drop to rest, the overlay hides, and the game layer counts as
            // not slid right.
            @Override
            public void onTouchModeEntered() {
                roombottomiconView.showGift();
                roombottomiconView.animatePanelY(0, viewAniTime);
                roomMsgRL.animateOffsetY(0, viewAniTime);
                hideRoomView();
                hasTransViewDown = true;
                hasTransGameRight = false;
            }

            // No game mode: panels return to rest with the overlay visible and are marked as
            // lowered.
            @Override
            public void onModeCleared() {
                roombottomiconView.showGift();
                roombottomiconView.animatePanelY(0, viewAniTime);
                roomMsgRL.animateOffsetY(0, viewAniTime);
                showRoomView();
                hasTransViewDown = true;
            }

            @Override
            public void onSwipeDownMove(float ytran) {
                transViewDown(ytran);
            }

            @Override
            public void onSwipeUpMove(float ytran) {
                transViewUp(ytran);
            }

            @Override
            public void onSwipeDown(float distance, float time, ArrayList<Touch> mTouches) {
                doneTransViewDown(distance, time, mTouches);
            }

            @Override
            public void onSwipeUp(float distance, float time, ArrayList<Touch> mTouches) {
                doneTransViewUp(distance, time, mTouches);
            }

            @Override
            public void onSwipeRight(float distance, float time, ArrayList<Touch> mTouches) {
                doneTransViewRight(distance, time, mTouches);
            }
        });
        roombottomiconView.setListener(new RoomBottomIconView.RoomIconListener() {
            @Override
            public void onEdit() {
                // Lowers the panels before focusing the input so the keyboard opens over the
                // resting layout.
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

            // Room share data: anchor nickname, show title, room number and the resolved cover
            // URL.
            @Override
            public void onShareClick() {
                Intent intent = new Intent();
                intent.putExtra("mode", ShareActivity.MODE_ROOM_SHARE);
                intent.putExtra("nickname", mRoomInfo.nickname);
                intent.putExtra("showtitle", mRoomInfo.showtitle);
                intent.putExtra("roomnumber", mRoomNumber);
                intent.putExtra("sharepic", ApiEndpoints.resolveImageUrl(mRoomInfo.upload_cover));
                ShareActivity.startFrom(RestRoomActivity.this, intent);
            }

            @Override
            public void onMoreClick() {
                showMoreDialog();
            }

            // Keeps the message list just above the bottom icon bar when that bar changes height.
            @Override
            public void onHeightChanged(int height) {
                roomMsgRL.setMarginBottom(height);
            }
        });
        roomEditView.setListener(new RoomEditView.RoomEditListener() {
            @Override
            public void sendPublic(String content) {
                sendMessage(content);
            }

            @Override
            public void sendDanmu(String content) {
                sendFlyMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid,
                        App.getApp().getUserInfo().nickname, content, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void sendLaba(String content) {
                sendServiceMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid,
                        App.getApp().getUserInfo().nickname, content, mRoomInfo.showid, mRoomNumber);
            }

            @Override
            public void sendSkip(String content) {
                sendSkipMsg(mRoomInfo.userid, mRoomInfo.nickname, App.getApp().getUserInfo().userid,
                        App.getApp().getUserInfo().nickname, content, mRoomInfo.showid, mRoomNumber);
            }

            // The icon panel and message list move up by the keyboard height while it is open and
            // return to 0 when it closes.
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
        // Tapping a fly message opens another room only when it carries a skip room number
        // different from this one.
        roomFlyMsgFL.setListener(new RoomFlyMsgFL.FlyMsgClickListener() {
            @Override
            public void onFlyMsgClick(FlyMsgItem item) {
                if (!TextUtils.isEmpty(item.skiproomnumber)) {
                    if (!mRoomNumber.equals(item.skiproomnumber)) {
                        Intent intent = new Intent();
                        intent.putExtra("roomnumber", item.skiproomnumber);
                        WatchLiveActivity.startFrom(RestRoomActivity.this, intent);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // tv_lianmai_close is inflated in addLianMaiClose and its click listener is set there, so
        // it arrives here too.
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

    @Override
    protected void onDestroy() {
        // Pending handler messages are dropped first so a delayed startRTCDelay or room-status
        // post cannot run during teardown. shutdownNow after shutdown also interrupts tasks still
        // running.
        mHandler.removeCallbacksAndMessages(null);
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // The streamer is stopped before the widgets are released. stopRTC later does work only
        // while isLianMai is still true.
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
        stopRTC();
        stopLianmaiVideo();
        pkvv.clear();
        stopVideo();
        vv_live.release();

        // The background bitmaps are recycled and set to null here because they were decoded in
        // this activity.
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
     * The list fragment is kept while open. Its arguments are set again with the current room
     * number each time it is shown.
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

                // The confirm dialog is shown first, and then the list is closed through the same
                // path as its back button.
                @Override
                public void onItemClick(WanItem wanItem) {
                    showApplyWanConfirm(wanItem);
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
     * One confirm dialog is reused. setWanItem replaces the item each time, and the apply callback
     * receives the item from the dialog.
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
     * Any open user card is removed and a new one built, so each card starts from a fresh fragment
     * with the new user's arguments.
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

                @Override
                public void onManage(String userid, boolean isban, boolean isjinbo) {
                    onClose();
                    showGuanLiFragment(userid, isban, isjinbo);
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

                // Only local state changes here: isfav becomes "0" and the anchor header shows
                // not-followed.
                @Override
                public void onUnfollow(String userid) {
                    mRoomInfo.isfav = "0";
                    anchorInfoRL.postFollowChange("1".equals(mRoomInfo.isfav));
                }

                @Override
                public void onAddTag(String userid) {
                    onClose();
                    AddZhuBoTagActivity.startFrom(RestRoomActivity.this, mRoomNumber);
                }

                // Closes the card and sends a co-stream request for this room with the user's
                // haoma and id.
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
        // isanchor is true when the card is for the room's owner.
        bundle.putBoolean("isanchor", userid.equals(mRoomInfo.userid));
        bundle.putString("roomnumber", mRoomNumber);
        bundle.putStringArrayList("admins", mAdminList);
        mUserCardFragment.setArguments(bundle);
        mFragmentManager.show(mUserCardFragment);
    }

    /**
     * Rebuilt on every call like the user card. onCancel returns to that user's card when it
     * passes a non-empty id.
     */
    private void showGuanLiFragment(final String userid, final boolean isban, boolean isjinbo) {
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

                // toggleAdmin receives only the room and user. The requested state is not passed
                // on, so the server decides which way to flip.
                @Override
                public void onSetAdmin(String userid, boolean isadmin) {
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
        Bundle bundle = new Bundle();
        bundle.putString("userid", userid);
        bundle.putBoolean("isban", isban);
        bundle.putBoolean("isjinbo", isjinbo);
        bundle.putStringArrayList("admins", mAdminList);
        mGuanLiFragment.setArguments(bundle);
        mFragmentManager.show(mGuanLiFragment);
    }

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

                // Removal from the block list goes through the same switchChat call the GuanLi
                // panel uses.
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
     * Rebuilt each time with the counts known now. onViewerCountChanged and onGuiBinCountChanged
     * update it while it is open.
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
     * luxGiftView holds the sound and animation switches. The dialog's icons are refreshed from it
     * on each show, and again after each toggle.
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
     * A chosen game becomes a URL carrying the user's token, ids, room number and platform. It is
     * stored in mRoomInfo and then applied to the web layer through setRoomInfo.
     */
    private void showGameListDialog() {
        if (mGameListDialog == null) {
            mGameListDialog = new GameListDialog(this);
            mGameListDialog.setListener(new GameSelectListener() {
                @Override
                public void onGameSelected(GameItem gameItem) {
                    String url = ApiEndpoints.API_BASE_URL + "v2/goto_game_page?";
                    url += "gameid=" + gameItem.gameid;
                    url += "&token=" + App.getApp().getUserInfo().token;
                    url += "&userid=" + App.getApp().getUserInfo().userid;
                    url += "&usernumber=" + App.getApp().getUserInfo().usernumber;
                    url += "&roomnumber=" + mRoomNumber;
                    url += "&platform=android";

                    // A full game ("1") becomes game_url and clears the bottom slot, also taking
                    // its touch height. Any other value becomes the bottom URL and clears
                    // game_url. Both keep the item's height.
                    if ("1".equals(gameItem.full)) {
                        mRoomInfo.game_url = url;
                        mRoomInfo.bottom_url = "";
                        mRoomInfo.bottom_url_height = gameItem.height;
                        mRoomInfo.touch_height = gameItem.touch_height;
                    } else {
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

    /**
     * The dialog gets the stored values only when first built. Each slider change is applied when
     * a filter exists and supports that effect, using the 0..100 mappings described at nowGrind.
     */
    private void showBeautyOpDialog() {
        if (mBeautyOpDialog == null) {
            mBeautyOpDialog = new BeautyOptionDialog(this);
            mBeautyOpDialog.setValues(nowGrind, nowWhite, nowRed);
            mBeautyOpDialog.setListener(new BeautyOptionDialog.BeautyOptionListener() {
                @Override
                public void onGrindChanged(float now) {
                    if (mImgFilter != null && mImgFilter.isGrindRatioSupported()) {
                        nowGrind = now;
                        mImgFilter.setGrindRatio(nowGrind / 100);
                    }
                }

                @Override
                public void onRedChanged(float now) {
                    if (mImgFilter != null && mImgFilter.isRuddyRatioSupported()) {
                        nowRed = now;
                        mImgFilter.setRuddyRatio(nowRed / 50 - 1);
                    }
                }

                @Override
                public void onWhiteChanged(float now) {
                    if (mImgFilter != null && mImgFilter.isWhitenRatioSupported()) {
                        nowWhite = now;
                        mImgFilter.setWhitenRatio(nowWhite / 100);
                    }
                }
            });
        }
        mBeautyOpDialog.show();
    }

    /**
     * Random PK sends an empty opponent number; inviting needs a number. Both need a time and
     * close the dialog on success. Missing input shows a toast and keeps the dialog open.
     */
    private void showPKToDialog() {
        if (mPKToDialog == null) {
            mPKToDialog = new PkInviteDialog(this);
            mPKToDialog.setListener(new PkInviteDialog.PkInviteListener() {
                @Override
                public void onRandom(String time) {
                    if (TextUtils.isEmpty(time)) {
                        showToastShort(RestRoomActivity.this.getResources().getString(R.string.PK_tip_1));
                    } else {
                        applyZhuboPK(mRoomNumber, "", time);
                        mPKToDialog.cancel();
                    }
                }

                @Override
                public void onInvite(String number, String time) {
                    if (TextUtils.isEmpty(number)) {
                        showToastShort(RestRoomActivity.this.getResources().getString(R.string.PK_txt_1));
                    } else if (TextUtils.isEmpty(time)) {
                        showToastShort(RestRoomActivity.this.getResources().getString(R.string.PK_tip_1));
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
     * Closing the private list recounts unread messages so the badge matches what was read.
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

                // The chat is shown first, then the list is removed; the chat's back button
                // reopens the list.
                @Override
                public void onUserClick(String userid, String nickname) {
                    showChatFragment(userid, nickname);
                    onBackClick();
                }
            });
        }
        mFragmentManager.show(mPrivateMsgFragment);
    }

    private void showChatFragment(final String userid, final String nickname) {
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
     * isanchor is false because the list is opened from the viewer side.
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
     * Follows through focusRoomer, then marks the room as followed locally and updates the header
     * button.
     */
    private void followUser(String userid) {
        focusRoomer();
        mRoomInfo.isfav = "1";
        anchorInfoRL.postFollowChange("1".equals(mRoomInfo.isfav));
    }

    /**
     * Unlike the other panels, this one is hidden rather than removed on back, so the fragment is
     * kept. notifyBalance runs before each show.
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
                    // The global flag goes to the server as "1" or "0"; total comes before count
                    // in the call.
                    sendPacket(mRoomNumber, total, count, isGlobal ? "1" : "0", msg);
                }
            });
        }
        mFaHongBaoFragment.notifyBalance();
        mFragmentManager.show(mFaHongBaoFragment);
    }

    /**
     * A new empty list is assigned before the request. Up to 1000 entries are asked for in one
     * page.
     */
    private void getAdminList() {
        mAdminList = new ArrayList<>();
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("num", "1000");
        params.put("page", "0");

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11//live/" + mRoomNumber + "/guard/list?", params, new HttpCallback() {

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    AdminListResponse listResponse = new Gson().fromJson(response, AdminListResponse.class);

                    // On code 200 the list is cleared, then refilled with each guard's user id. An
                    // empty or missing data array leaves it empty. Other codes and parse errors
                    // leave it unchanged.
                    if (listResponse.getApi_code().equals("200")) {
                        ArrayList<Admin> data = listResponse.data;
                        mAdminList.clear();
                        if (data == null || data.size() == 0) {
                            return;
                        }
                        for (Admin item : data) {
                            mAdminList.add(item.guard.userid);

                        }
                    }

                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Events are always consumed. Without room info nothing else happens.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.touchView) {
            if (mRoomInfo == null) {
                return true;
            }
            switch (event.getAction()) {
                // The gesture ends here. The last sample is added, the locked direction picks the
                // finish method, and a movement under 10 px on both axes counts as a tap that
                // sends a like.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    addTouch(event);
                    if (mTouches.size() >= 2) {
                        Touch start = mTouches.get(0);
                        Touch end = mTouches.get(mTouches.size() - 1);
                        if (moveRight) {
                            doneTransViewRight(end.x - start.x, end.time - start.time, mTouches);
                        } else if (moveLeft) {
                            doneTransViewLeft(end.x - start.x, end.time - start.time, mTouches);
                        } else if (moveDown) {
                            doneTransViewDown(end.y - start.y, end.time - start.time, mTouches);
                        } else if (moveUp) {
                            doneTransViewUp(end.y - start.y, end.time - start.time, mTouches);
                        }
                        // Tap example: down at (100, 200), up at (105, 196) gives |5| and |4|,
                        // both under 10, so dianZan is sent.
                        float xdis = end.x - start.x;
                        float ydis = end.y - start.y;
                        if (Math.abs(xdis) < 10 && Math.abs(ydis) < 10) {
                            dianZan(mRoomInfo.userid, mRoomNumber);
                        }
                    }
                    clearTouch();

                    break;
                // Closes the keyboard and records the start point that later displacements are
                // measured from.
                case MotionEvent.ACTION_DOWN:
                    checkKeyBoard();
                    addTouch(event);
                    break;
                // lockXY fixes an axis once the finger has moved far enough. Until then no flag is
                // set and nothing is dragged.
                case MotionEvent.ACTION_MOVE:
                    addTouch(event);
                    lockXY();

                    if (mTouches.size() >= 2) {
                        Touch start = mTouches.get(0);
                        Touch end = mTouches.get(mTouches.size() - 1);

                        if (moveRight) {
                            transViewRight(end.x - start.x);
                        } else if (moveLeft) {
                            transViewLeft(end.x - start.x);
                        } else if (moveDown) {
                            transViewDown(end.y - start.y);
                        } else if (moveUp) {
                            transViewUp(end.y - start.y);
                        }
                        break;
                    }

            }
        }
        return true;
    }


    /**
     * Each sample stores the touch position and DateUtils.now(). The swipe speed tests divide
     * distance by the difference of these times.
     */
    private void addTouch(MotionEvent event) {
        if (mTouches == null) {
            mTouches = new ArrayList<>();
        }
        mTouches.add(new Touch(event.getX(), event.getY(), DateUtils.now()));
    }

    /**
     * Only the lock is released. The direction flags are reset on the next lockXY call of a later
     * gesture.
     */
    private void clearTouch() {
        lockXY = false;
        if (mTouches != null) {
            mTouches.clear();
        }
    }


    /**
     * Locks the first time the displacement from the start point reaches 10 px on either axis, and
     * picks the larger axis. Below that it returns with all flags false and unlocked, so the next
     * move tries again.
     */
    private void lockXY() {
        if (lockXY) {
            return;
        }
        moveLeft = false;
        moveRight = false;
        moveUp = false;
        moveDown = false;
        if (mTouches == null || mTouches.size() < 2) {
            return;
        }
        float moveX = mTouches.get(mTouches.size() - 1).x - mTouches.get(0).x;
        float moveY = mTouches.get(mTouches.size() - 1).y - mTouches.get(0).y;
        if (Math.abs(moveX) < 10 && Math.abs(moveY) < 10) {
            return;
        }
        if (moveX == 0 && moveY != 0) {
            if (moveY < 0) {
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
        } else if (moveX != 0 && moveY == 0) {
            if (moveX < 0) {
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
        } else if (moveX != 0 && moveY != 0) {
            // Equal magnitudes fall to the vertical branch. dx = -30, dy = 12 gives left; dx = 12,
            // dy = 12 gives down.
            if (Math.abs(moveX) > Math.abs(moveY)) {
                if (moveX < 0) {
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
                if (moveY < 0) {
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
     * Follows the finger while nothing has slid right yet. In bottom-web mode the overlay and the
     * web move together. In touch mode the game layer moves first, and the overlay moves once the
     * game is already slid.
     */
    private void transViewRight(float xtrans) {
        if (roomwebRL.isBottomWeb()) {
            if (!hasTransViewRight) {
                transRoomViewX(xtrans);
                roomwebRL.translateHorizontal(xtrans);
            }
        } else if (roomwebRL.isTouchMode()) {
            if (!hasTransGameRight) {
                roomwebRL.translateHorizontal(xtrans);
            } else {
                if (!hasTransViewRight) {
                    transRoomViewX(xtrans);
                }
            }
        } else if (roomwebRL.isHidden()) {
            if (!hasTransViewRight) {
                transRoomViewX(xtrans);
            }
        }
    }

    /**
     * xtrans is negative here. Adding touchView's width starts the drag from the slid-right
     * position: on a 1080 px wide view, -200 gives 880.
     */
    private void transViewLeft(float xtrans) {
        if (roomwebRL.isBottomWeb()) {
            if (hasTransViewRight) {
                transRoomViewX(xtrans + touchView.getWidth());
                roomwebRL.translateHorizontal(xtrans + touchView.getWidth());
            }
        } else if (roomwebRL.isTouchMode()) {
            if (hasTransViewRight) {
                transRoomViewX(xtrans + touchView.getWidth());
            } else {
                if (hasTransGameRight) {
                    roomwebRL.translateHorizontal(xtrans + touchView.getWidth());
                }
            }
        } else if (roomwebRL.isHidden()) {
            if (hasTransViewRight) {
                transRoomViewX(xtrans + touchView.getWidth());
            }
        }
    }

    /**
     * Runs only while the panels are raised. The icon panel and message list move from their
     * raised offset toward 0, and the web or gift view moves down by ytrans. With a 600 px gift
     * view and ytrans 150, the panel sits at -450 and the gift view at 150.
     */
    private void transViewDown(float ytrans) {
        if (roomwebRL.isBottomWeb()) {
            if (!hasTransViewDown) {
                if (roombottomiconView.isGiftShown()) {
                    roombottomiconView.setPanelTranslationY(ytrans - roomwebRL.getGameHeight());
                    roomMsgRL.setOffsetY(ytrans - roomwebRL.getGameHeight());
                    roomwebRL.translateVertical(ytrans);
                } else if (roombottomiconView.isGameShown()) {
                    roombottomiconView.setPanelTranslationY(ytrans - roomgiftRL.getViewHeight());
                    roomMsgRL.setOffsetY(ytrans - roomgiftRL.getViewHeight());
                    roomgiftRL.setViewTranslationY(ytrans);
                }
            }
        } else if (roomwebRL.isTouchMode()) {
            if (!hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(ytrans - roomgiftRL.getViewHeight());
                roomMsgRL.setOffsetY(ytrans - roomgiftRL.getViewHeight());
                roomgiftRL.setViewTranslationY(ytrans);
            }
        } else if (roomwebRL.isHidden()) {
            if (!hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(ytrans - roomgiftRL.getViewHeight());
                roomMsgRL.setOffsetY(ytrans - roomgiftRL.getViewHeight());
                roomgiftRL.setViewTranslationY(ytrans);
            }
        }
    }

    /**
     * ytrans is negative. From the lowered state the panels move up from 0, and the view moves up
     * from its full height: 600 + (-150) = 450.
     */
    private void transViewUp(float ytrans) {
        if (roomwebRL.isBottomWeb()) {
            if (hasTransViewDown) {
                if (roombottomiconView.isGiftShown()) {
                    roombottomiconView.setPanelTranslationY(ytrans);
                    roomMsgRL.setOffsetY(ytrans);
                    roomwebRL.translateVertical(roomwebRL.getGameHeight() + ytrans);
                } else {
                    if (roombottomiconView.isGameShown()) {
                        roombottomiconView.setPanelTranslationY(ytrans);
                        roomMsgRL.setOffsetY(ytrans);
                        roomgiftRL.setViewTranslationY(roomgiftRL.getViewHeight() + ytrans);
                    }
                }
            }
        } else if (roomwebRL.isTouchMode()) {
            if (hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(ytrans);
                roomMsgRL.setOffsetY(ytrans);
                roomgiftRL.setViewTranslationY(roomgiftRL.getViewHeight() + ytrans);
            }
        } else if (roomwebRL.isHidden()) {
            if (hasTransViewDown) {
                roombottomiconView.setPanelTranslationY(ytrans);
                roomMsgRL.setOffsetY(ytrans);
                roomgiftRL.setViewTranslationY(roomgiftRL.getViewHeight() + ytrans);
            }

        }
    }

    /**
     * A right swipe completes when it reaches OFF_MOVE_X, or when no sample stepped back left and
     * distance per time exceeds 4. With OFF_MOVE_X = 135, a steady 100 px swipe over 20 time units
     * gives 5, so it completes.
     */
    private void doneTransViewRight(float xdistance, float time, ArrayList<Touch> mTouches) {
        boolean bx = xdistance >= OFF_MOVE_X;
        boolean bdt = false;
        for (int i = 1; i < mTouches.size(); i++) {
            if (mTouches.get(i).x < mTouches.get(i - 1).x) {
                bdt = true;
            }
        }
        boolean bt = ((double) xdistance / time) > 4;
        boolean ischanged = bx || (!bdt && bt);

        // Below the threshold, whatever was dragged snaps back to 0. When complete, it animates to
        // touchView's width and the matching flag is set.
        if (!ischanged) {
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
                // In touch mode the first completed right swipe moves the game layer and shows the
                // overlay. A second moves the overlay itself.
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
     * Mirror of doneTransViewRight. It completes at -OFF_MOVE_X or faster than -4 with no sample
     * stepping right. A failed swipe returns to the slid position; a completed one goes back to 0
     * and clears the flag.
     */
    private void doneTransViewLeft(float xdistance, float time, ArrayList<Touch> mTouches) {
        boolean bx = xdistance <= -OFF_MOVE_X;
        boolean bdt = false;
        for (int i = 1; i < mTouches.size(); i++) {
            if (mTouches.get(i).x > mTouches.get(i - 1).x) {
                bdt = true;
            }
        }
        boolean bt = ((double) xdistance / time) < -4;
        boolean ischanged = bx || (!bdt && bt);

        if (!ischanged) {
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
                    // Sliding the game layer back in touch mode hides the overlay again, undoing
                    // what the right swipe showed.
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
     * Button-driven raise: zero distance, zero time and null samples make the move count as
     * completed.
     */
    private void doneTransViewUp() {
        doneTransViewUp(0, 0, null);
    }

    /**
     * An up swipe completes at -OFF_MOVE_Y, or faster than -3 with no sample moving down. The
     * samples are read only when touch data was given.
     */
    private void doneTransViewUp(float ydistance, float time, ArrayList<Touch> mTouches) {
        // a call without any touch data always counts as a completed move
        boolean ischanged = ydistance == 0 && time == 0 && mTouches == null;

        if (!ischanged) {
            boolean by = ydistance <= -OFF_MOVE_Y;
            boolean bdt = false;
            for (int i = 1; i < mTouches.size(); i++) {
                if (mTouches.get(i).y > mTouches.get(i - 1).y) {
                    bdt = true;
                }
            }
            boolean bt = ((double) ydistance / time) < -3;
            ischanged = by || (!bdt && bt);
        }
        // It acts only while the panels are lowered. A failed swipe puts them back at rest with
        // the view hidden at its height. A completed one raises the panel by the game or gift
        // height, brings the view to 0 and clears hasTransViewDown.
        if (!ischanged) {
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
                    } else {
                        if (roombottomiconView.isGameShown()) {
                            roombottomiconView.animatePanelY(-roomgiftRL.getViewHeight(), viewAniTime);
                            roomMsgRL.animateOffsetY(-roomgiftRL.getViewHeight(), viewAniTime);
                            roomgiftRL.animateViewTranslation(0, viewAniTime);
                            hasTransViewDown = false;
                        }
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
     * Button-driven lowering, completed in the same way as the no-argument doneTransViewUp.
     */
    private void doneTransViewDown() {
        doneTransViewDown(0, 0, null);
    }

    private void doneTransViewDown(float ydistance, float time, ArrayList<Touch> mTouches) {
        // Reaching OFF_MOVE_Y completes the move at once, without the sample or speed tests.
        boolean ischanged = ydistance >= OFF_MOVE_Y;

        if (!ischanged) {
            if (ydistance == 0 && time == 0 && mTouches == null) {
                // a call without any touch data always counts as a completed move
                ischanged = true;
            } else {
                boolean bdt = false;
                for (int i = 1; i < mTouches.size(); i++) {
                    if (mTouches.get(i).y < mTouches.get(i - 1).y) {
                        bdt = true;
                    }
                }
                boolean bt = ((double) ydistance / time) > 3;
                // A short down swipe completes only if it beats 3 and no sample moved up.
                ischanged = bt && !bdt;
            }
        }

        // It acts only while the panels are raised. A failed swipe restores the raised layout. A
        // completed one moves the panels to rest, pushes the view down by its height and sets
        // hasTransViewDown.
        if (!ischanged) {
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
     * Uses INVISIBLE rather than GONE, so the overlay views keep their layout space while hidden.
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
     * Sets the overlay offset at once during a drag. animateRoomViewX moves the same set of views
     * when the gesture ends, so the two lists must stay matched.
     */
    private void transRoomViewX(float xtrans) {
        roombottomiconView.setPanelTranslationX(xtrans);
        roomMsgRL.setOffsetX(xtrans);
        anchorInfoRL.setTranslationX(xtrans);
        iv_shouhu.setTranslationX(xtrans);
        totalpointLL.setTranslationX(xtrans);
        roomUserListRL.setTranslationX(xtrans);
        floadAdvFL.setTranslationX(xtrans);
    }

    private void animateRoomViewX(float xtrans, long duration) {
        roombottomiconView.animatePanelX(xtrans, duration);
        roomMsgRL.animateOffsetX(xtrans, duration);
        anchorInfoRL.animate().translationX(xtrans).setDuration(duration);
        iv_shouhu.animate().translationX(xtrans).setDuration(duration);
        totalpointLL.animate().translationX(xtrans).setDuration(duration);
        roomUserListRL.animate().translationX(xtrans).setDuration(duration);
        floadAdvFL.animate().translationX(xtrans).setDuration(duration);
    }

    /**
     * Toggles the bottom panel between raised and lowered.
     */
    private void iconArrowClick() {
        if (hasTransViewDown) {
            doneTransViewUp();
        } else {
            doneTransViewDown();
        }
    }

    /**
     * In bottom-web mode, showGame makes doneTransViewUp take its isGameShown branch, which raises
     * roomgiftRL. If the panel was raised, it is lowered and then raised again with that view.
     * Outside bottom-web mode a click while raised only lowers it.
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
     * Counterpart of iconGiftClick. showGift selects the isGiftShown branch, so doneTransViewUp
     * raises roomwebRL to its game height.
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

    private void checkKeyBoard() {
        if (roomEditView.isPanelVisible()) {
            roomEditView.closeInput();
        }
    }

    private void setPullAddress(String address) {
        mPullAddress = address;
    }

    /**
     * Uses the room's download address, and does nothing when it is empty. A player that has
     * already played is stopped and reset before the new source is set.
     */
    private void startVideo() {
        setPullAddress(mRoomInfo.download_video_add);
        if (!TextUtils.isEmpty(mPullAddress)) {
            if (playcount > 0) {
                stopVideo();
                vv_live.reset();
            }
            try {
                vv_live.setDataSource(mPullAddress);
            } catch (IOException e) {
            }
            // Hardware decoding is chosen only when the whitelist reports status 12 and the device
            // supports H.264 or H.265 hardware decoding. Otherwise the player keeps its default
            // mode.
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
     * Stops playback and lowers playcount; startVideo reads the count to decide whether to reset
     * first.
     */
    private void stopVideo() {
        if (vv_live != null) {
            vv_live.stop();
            playcount--;
        }
    }


    /**
     * Full mode drops the window background bitmap and fills the parent. Windowed mode decodes
     * lianmai_bg if needed and sizes the player to the co-stream window at its Y offset. On a 1080
     * px wide screen that is 1080 x 810.
     */
    private void changeVideoSize() {
        if (fullVideo) {
            iv_bg_video.setImageBitmap(null);
            if (mBGBMVideo != null && !mBGBMVideo.isRecycled()) {
                mBGBMVideo.recycle();
                mBGBMVideo = null;
            }
            vv_live.setTranslationY(0);
            ViewGroup.LayoutParams params = vv_live.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            vv_live.setLayoutParams(params);
            vv_live.setVideoScalingMode(2);

        } else {

            if (mBGBMVideo == null || mBGBMVideo.isRecycled()) {
                mBGBMVideo = BitmapUtil.decodeResource(getResources(), R.drawable.lianmai_bg);
                iv_bg_video.setImageBitmap(mBGBMVideo);
            }

            mesureLianmaiPosition();
            vv_live.setTranslationY(lianmaiWindowY);
            ViewGroup.LayoutParams params = vv_live.getLayoutParams();
            params.width = lianmaiWindowWidth;
            params.height = lianmaiWindowHeight;
            vv_live.setLayoutParams(params);
            vv_live.setVideoScalingMode(1);
        }
    }

    /**
     * Adds a second player in the right half of the window: half width wide, shifted right by half
     * width. The main player shifts left by a quarter width. At 1080 px: 540 px wide at x 540, and
     * vv_live moves by -270.
     */
    private void startLianmaiVideo(String address) {
        mesureLianmaiPosition();
        vv_lianmai = new KSYTextureView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(lianmaiWindowWidth / 2, lianmaiWindowHeight);
        glviewFL.addView(vv_lianmai, params);
        vv_lianmai.setTranslationY(lianmaiWindowY);
        vv_lianmai.setTranslationX(lianmaiWindowWidth / 2);
        vv_live.setTranslationX(-lianmaiWindowWidth / 4);
        // If the address cannot be set, the new player is released and the method returns before
        // isLianMaiVideo is set.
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
            public void onPrepared(IMediaPlayer mp) {
                vv_lianmai.setVideoScalingMode(2);
                vv_lianmai.start();
            }
        });
        isLianMaiVideo = true;
    }

    /**
     * vv_live's horizontal shift is reset even when no second player exists, undoing
     * startLianmaiVideo's -width/4.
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
     * Configures the shared streamer for camera pushing: preview and target size from the screen
     * ratio, 15 fps, audio at 44100 Hz, front camera, then the beauty filter with default
     * strengths.
     */
    private void initPush() {
        mPublisher = AgoraStreamerHolder.getStreamer(getApplicationContext());
        float dsr = (float) DisplayUtils.getDisplayMetrics(this).widthPixels / DisplayUtils.getContentHeight(this);
        mPublisher.setPreviewResolution(defaultPreviewResolution, (int) (defaultTargetResolution / dsr));
        mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / dsr));

        mPublisher.setPreviewFps(15);
        mPublisher.setTargetFps(15);

        mPublisher.setVideoKBitrate(800, 950, 650);

        mPublisher.setAudioSampleRate(44100);
        mPublisher.setAudioKBitrate(48);

        mPublisher.setEncodeMethod(3);
        mPublisher.setRotateDegrees(0);// 0 90 180 270
        mPublisher.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        mPublisher.setFrontCameraMirror(mMirrorPush);

        //美颜
        mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
        // Starting strengths: grind 100 gives 1.0, white 90 gives 0.9, red 50 gives 0.0, each
        // applied only if the filter supports it.
        mImgFilter = (ImgFilterBase) mPublisher.getImgTexFilterMgt().getFilter().get(0);
        if (mImgFilter.isGrindRatioSupported()) {
            nowGrind = 100f;
            mImgFilter.setGrindRatio(nowGrind / 100);
        }
        if (mImgFilter.isWhitenRatioSupported()) {
            nowWhite = 90f;
            mImgFilter.setWhitenRatio(nowWhite / 100);
        }
        if (mImgFilter.isRuddyRatioSupported()) {
            nowRed = 50f;
            mImgFilter.setRuddyRatio(nowRed / 50 - 1);
        }
        mPublisher.getAudioFilterMgt().setFilter((List) null);
        mPublisher.getBGMAudioFilterMgt().setFilter((List) null);

        // This activity receives the streamer's info and error callbacks; releasePush clears them
        // again.
        mPublisher.setOnInfoListener(this);
        mPublisher.setOnErrorListener(this);
        setPushAddress(App.getApp().getUserInfo().push_video_add2);

    }

    /**
     * These helpers call mPublisher directly, so initPush must have run first.
     */
    protected boolean isFaceCamera() {
        return mPublisher.isFrontCamera();
    }

    /**
     * The flag is flipped first, and the torch then follows its new value.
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
     * Turning beauty back on reinstalls the filter and reapplies the stored now values, so the
     * slider settings survive an off and on. Off sets a null filter.
     */
    protected void toggleBeauty() {
        mIsBeautyOn = !mIsBeautyOn;
        if (mIsBeautyOn) {
            mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
            mImgFilter = (ImgFilterBase) mPublisher.getImgTexFilterMgt().getFilter().get(0);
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
     * Stops recording, streaming, RTC, music, capture and preview. Clearing the listeners stops
     * the streamer calling back into this finished activity.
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
     * Resumes the camera and full audio/video push, but only during a co-stream. pausePush does
     * the same steps in reverse order for onStop.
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
     * Inflated once and placed at the co-stream window's top edge, 55 dp in from its right. At
     * 1080 px width and density 3, that is x = 1080 - 165 = 915.
     */
    private void addLianMaiClose() {
        if (tv_lianmai_close == null) {
            tv_lianmai_close = (TextView) LayoutInflater.from(this).inflate(R.layout
                    .layout_lianmai_close, roomviewRL, false);
            roomviewRL.addView(tv_lianmai_close);
            tv_lianmai_close.setOnClickListener(this);
            tv_lianmai_close.setTranslationY(lianmaiWindowY);
            tv_lianmai_close.setTranslationX(lianmaiWindowWidth - DisplayUtils.dpToPx(55, this));
        }
    }

    private void removeLianMaiClose() {
        if (tv_lianmai_close != null) {
            roomviewRL.removeView(tv_lianmai_close);
            tv_lianmai_close = null;
        }
    }

    /**
     * Background bitmaps decoded from lianmai_bg. onDestroy, changeVideoSize and stopRTC recycle
     * them and set them to null, so isRecycled checks come before reuse.
     */
    private Bitmap mBGBMSurface;
    private Bitmap mBGBMVideo;
    private Bitmap mBGBMAbove;

    /**
     * Adds the camera preview view and starts the preview once per co-stream. Message 1 then runs
     * startRTCDelay a second later, which sizes this view and joins the RTC session.
     */
    private void startRTC() {

        if (mBGBMSurface == null || mBGBMSurface.isRecycled()) {
            mBGBMSurface = BitmapUtil.decodeResource(getResources(), R.drawable.lianmai_bg);
            iv_bg_surface.setImageBitmap(mBGBMSurface);
        }

        if (mGLView == null) {
            mGLView = new GLSurfaceView(this);
            glviewFL.addView(mGLView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The preview surface is placed above the other views so the camera image is not
            // covered by the player views.
            mGLView.setZOrderOnTop(true);
            mGLView.setZOrderMediaOverlay(true);
            mPublisher.setDisplayPreview(mGLView);


            mPublisher.startCameraPreview();
            mPublisher.onResume();
            mPublisher.setAudioOnly(false);
        }

        mHandler.sendEmptyMessageDelayed(1, 1000);
        isLianMai = true;

    }

    /**
     * The window is measured once, when width or height is still 0. It is screen width wide, width
     * / ratio tall, and 120 dp from the top; later calls keep those values.
     */
    private void mesureLianmaiPosition() {
        if (lianmaiWindowHeight == 0 || lianmaiWindowWidth == 0) {
            lianmaiWindowWidth = DisplayUtils.getDisplayMetrics(this).widthPixels;
            lianmaiWindowHeight = (int) (lianmaiWindowWidth / lianmaiWindowRate);
            lianmaiWindowY = DisplayUtils.dpToPx(120, this);
        }
    }

    /**
     * The 720 x 540 target matches the window's 4:3 ratio. The main image goes to the right half
     * (x 0.5, width 0.5) and the sub image to the left half. The RTC session uses the room number.
     */
    private void startRTCDelay() {
        mesureLianmaiPosition();

        int height = lianmaiWindowHeight;
        int width = lianmaiWindowWidth;
        ViewGroup.LayoutParams params = mGLView.getLayoutParams();
        params.width = width;
        params.height = height;
        mGLView.setLayoutParams(params);
        mGLView.setTranslationY(lianmaiWindowY);

        addLianMaiClose();

        mPublisher.setTargetResolution(720, 540);

        mPublisher.setRTCMainScreenRect(0.5f, 0, 0.5f, 1, 0);
        mPublisher.setRTCSubScreenRect(0, 0, 0.5f, 1, 0);
        mPublisher.setRTCMainScreen(1);

        mPublisher.startRTC(mRoomNumber);

        // Starts speakerphone volume at the music stream's level, for example 9 / 15 = 0.6.
        AudioManager mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        float max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mPublisher.setSpeakerphoneVolume(volume / max);
    }

    /**
     * Runs only during a co-stream. It removes the close button and background, stops RTC and
     * preview, drops the GL view, and restores the default target size computed as in initPush.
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
            float dsr = (float) DisplayUtils.getDisplayMetrics(this).widthPixels / DisplayUtils.getContentHeight(this);
            mPublisher.setTargetResolution(defaultTargetResolution, (int) (defaultTargetResolution / dsr));

            isLianMai = false;
        }
    }

    private void changePKStatus() {
        changePKStatus(null);
    }

    private void changePKStatus(String rank) {

    }

    /**
     * During a co-stream the volume keys change the music stream without showing the system volume
     * bar, and copy the new level to the streamer. Returning true keeps the key from being handled
     * again. At 14 of 15, the speakerphone gets 0.933.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && mPublisher != null && isLianMai) {

            AudioManager mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, 0);

            float max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPublisher.setSpeakerphoneVolume(volume / max);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mPublisher != null && isLianMai) {

            AudioManager mAudioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, 0);

            float max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mPublisher.setSpeakerphoneVolume(volume / max);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the first resume builds the room views and connects the socket. Every resume restarts
     * the co-stream push if active, brings the player to the foreground and reloads the game.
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

    @Override
    protected void onStop() {
        // Pauses gift animation, drops the co-stream to audio-only and lets the player keep
        // running in the background until onResume.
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
     * The back key does nothing. Leaving goes through iv_exit, the web layer's close, or the
     * dialogs that call finish.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Any streamer error first ends the co-stream. Camera, encoder and audio recorder errors count
     * as device errors; connection, DNS, publish, A/V sync and unlisted codes count as push
     * disconnects.
     */
    @Override
    public void onError(int what, int msg1, int msg2) {
        finishLianMai();
        switch (what) {
            case -2001:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_UNKNOWN");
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
            case -2007:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_EVICTED");
                onDeviceError();
                break;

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

            case -1006:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_CONNECT_FAILED");
                onPushDisConnected();
                break;
            case -1007:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_CONNECT_BREAKED");
                onPushDisConnected();
                break;
            case -1009:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_DNS_PARSE_FAILED");
                onPushDisConnected();
                break;
            case -1010:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_PUBLISH_FAILED");
                onPushDisConnected();
                break;
            case -2004:
                Log.d(RTMP_TAG, "KSY_STREAMER_ERROR_AV_ASYNC " + msg1 + "ms");
                onPushDisConnected();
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

    @Override
    public void onInfo(int what, int msg1, int msg2) {
        // Only logs. For the bandwidth codes msg1 is divided by 1000 in the log, so 800000 prints
        // as 800.
        switch (what) {
            case 0:
                Log.d(RTMP_TAG, "KSY_STREAMER_OPEN_STREAM_SUCCESS");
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
            case 1000:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_INIT_DONE");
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
     * Both post the shared dialogData, and onShowDialog shows the toast on the main thread.
     */
    private void onPushDisConnected() {
        dialogData.postPushDisconnect();
    }

    private void onDeviceError() {
        dialogData.postDeviceError();
    }

    /**
     * Also used by the socket-error dialog to reconnect with the same room and user credentials.
     */
    private void connectRoom() {
        setRoomAddress(ApiEndpoints.SOCKET_BASE_URL);
        connectToService(mRoomNumber, App.getApp().getUserInfo().nickname, App.getApp().getUserInfo().token, App.getApp().getUserInfo().usernumber, App.getApp().getUserInfo().userid);
    }

    /**
     * If the sender is the signed-in user, their balance becomes fromyue; otherwise if the
     * receiver is, it becomes toyue. Either way user info is reposted and the web balance
     * refreshed. Separately, if the receiver is the anchor and a total is given, the room total is
     * stored and redrawn.
     */
    private void checkRefreshInfo(String fromid, String fromyue, String toid, String toyue, String totalpoint) {
        if (fromid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = fromyue;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.refreshBalance();
        } else if (toid.equals(App.getApp().getUserInfo().userid)) {
            App.getApp().getUserInfo().balance = toyue;
            EventBus.getDefault().post(App.getApp().getUserInfo());
            roomwebRL.refreshBalance();
        }
        if (toid.equals(mRoomInfo.userid) && !TextUtils.isEmpty(totalpoint)) {
            mRoomInfo.totalpoint = totalpoint;
            EventBus.getDefault().post(roomPointChangeData);
        }
    }

    @Override
    protected void onSomeOneConnected(WelcomInfo info) {
        super.onSomeOneConnected(info);
        // When the anchor rejoins, message 3 fires two seconds later and posts a room-status event
        // with end false.
        if (mRoomInfo.userid.equals(info.getUserinfo().getUserid())) {
            mHandler.sendEmptyMessageDelayed(3, 2000);
        }
        if (App.getApp().getUserInfo().userid.equals(info.getUserinfo().getUserid())) {
            onSelfConnected();
        }
        // A joining user's car with a gift name plays as a full-screen luxury gift by its gift id.
        WelcomInfo.Car car = info.getCar();
        if (car != null && !TextUtils.isEmpty(car.getGiftname())) {
            luxGiftView.loadGift(car.getGiftid());
        }
        roomUserListRL.queueJoin(info);
        roomMsgRL.showWelcome(info);
    }

    @Override
    protected void onSomeOneDisConnected(ByeInfo info) {
        super.onSomeOneDisConnected(info);
        // The anchor leaving posts the room-status object with end set to true.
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

    private RoomStatusData roomStatusData = new RoomStatusData();

    /**
     * When the anchor is back, a viewer who is not the owner is sent to WatchLiveActivity for the
     * same room number. This activity is not finished here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomStatusChange(RoomStatusData event) {
        if (!event.end) {
            if (!mRoomInfo.userid.equals(App.getApp().getUserInfo().userid)) {
                Intent intent = new Intent();
                intent.putExtra("roomnumber", mRoomNumber);
                WatchLiveActivity.startFrom(this, intent);
            }
        }
    }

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
    protected void onGuiBinCountChanged(String guibincount) {
        super.onGuiBinCountChanged(guibincount);
        roomUserListRL.postGuibinCount(guibincount);
        mGuiBinCount = guibincount;
        if (mGuiBinListFragment != null) {
            mGuiBinListFragment.setPopAndGuiBin(mViewerCount, mGuiBinCount);
        }
    }

    /**
     * Balances and the anchor total update first. Valid gifts join the banner queue, and a flash
     * name containing "swf" also plays the luxury animation. The chat line is shown for valid and
     * invalid gifts alike.
     */
    @Override
    protected void onGetGift(SGGInfo info) {
        super.onGetGift(info);
        checkRefreshInfo(info.getFromid(), info.getFromyue(), info.getToid(), info.getToyue(), info.getTopoint());
        if (info.isValiedGift()) {
            showingGiftRL.enqueueGift(info);
            if (!TextUtils.isEmpty(info.getGiftflash())) {
                if (info.getGiftflash().contains("swf")) {
                    luxGiftView.loadGift(info.getGiftid());
                }
            }
        }
        roomMsgRL.showGift(info);
    }

    @Override
    protected void onGetFlyMsg(SFMInfo info) {
        super.onGetFlyMsg(info);
        // The anchor is named as receiver only when the message belongs to this room. Otherwise
        // toid is empty, so neither the room total nor the receiver's balance changes.
        String toid = this.mRoomNumber.equals(info.getRoomnumber()) ? mRoomInfo.userid : "";
        checkRefreshInfo(info.getFromid(), info.getFromyue(), toid, info.getToyue(), info.getTopoint());
        operateSFMInfo(info);
        roomMsgRL.showSFM(info);
    }

    /**
     * The fly item is built on the executor because getUserAvatar runs there. Type 0 marks this
     * kind of fly message and type 1 the service kind.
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
        String toid = this.mRoomNumber.equals(info.getRoomnumber()) ? mRoomInfo.userid : "";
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

    /**
     * The sender's balance updates and a fly message is queued for any room. The pack overlay and
     * the chat line appear only when the pack belongs to this room.
     */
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
                // Copying the pack's room number into the extra lets a tap on the fly message open
                // that room through onFlyMsgClick.
                info.getExtra().setSkiproomnumber(info.getRoomnumber());
                formatFlyItem(info.getExtra(), FlyMsgItem.HONGBAO, info.getWord(), info.getFromid());
            }
        });
    }

    @Override
    protected void onGetRedPack(HBFInfo info) {
        super.onGetRedPack(info);
        checkRefreshInfo(info.getFromid(), info.getFromyue(), "", "", "");
        redpackFL.showPack(info);
        roomMsgRL.showHBF(info);
    }

    @Override
    protected void onTakeRedPackResult(HBQInfo info) {
        super.onTakeRedPackResult(info);
        // For the user's own pack the new balance is the old one plus the amount taken, with
        // unparseable values counted as 0. "120" and "30" give "150". It is passed as fromid so
        // checkRefreshInfo's first branch stores it.
        if (info.getUserid().equals(App.getApp().getUserInfo().userid)) {//是自己，那么余额也需要刷新
            long currentBalance = 0;
            try {
                currentBalance = Long.parseLong(App.getApp().getUserInfo().balance);
            } catch (Exception e) {
            }
            long packetAmount = 0;
            try {
                packetAmount = Long.parseLong(info.getGet());
            } catch (Exception e) {
            }
            String newBalance = String.valueOf(packetAmount + currentBalance);
            checkRefreshInfo(info.getUserid(), newBalance, "", "", "");
        }
        // Posted for every taker, so onRedPackResult shows a notification for each pack taken in
        // the room.
        RedPackResultData event = new RedPackResultData();
        event.hbqInfo = info;
        EventBus.getDefault().post(event);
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
    protected void onGetPublicMessage(PublicMsg publicMsg) {
        super.onGetPublicMessage(publicMsg);
        roomMsgRL.showPublicMsg(publicMsg);
    }

    @Override
    protected void onSomeOneDianZan(SKKInfo info) {
        super.onSomeOneDianZan(info);
        // A like adds a chat line now and a floating heart on the main thread through onShowHeart.
        roomMsgRL.showHeart(info);
        EventBus.getDefault().post(dianZanData);
    }

    private DianZanData dianZanData = new DianZanData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowHeart(DianZanData event) {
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
    public void onVideoStatusChange(VideoStatusData event) {
    }

    @Override
    protected void onAddAdmin(AddAdmin info) {
        super.onAddAdmin(info);
        // Duplicates are skipped. When the user is the one made admin, a room tip is shown.
        if (!mAdminList.contains(info.getUserid())) {
            mAdminList.add(info.getUserid());
        }
        if (info.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.showRoomTipOne();
        }
    }

    @Override
    protected void onDelAdmin(DelAdmin info) {
        if (mAdminList.contains(info.getUserid())) {
            // remove(Object) is used since the id is a String. The user's own demotion shows the
            // second room tip.
            mAdminList.remove(info.getUserid());
        }
        if (info.getUserid().equals(App.getApp().getUserInfo().userid)) {
            roomMsgRL.showRoomTipTwo();
        }
    }

    @Override
    protected void onGetWanRefuse(WanRefuseInfo info) {
        super.onGetWanRefuse(info);
        // The refusal is shown through the shared wanRefuseData, and the dialog is built on first
        // use.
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

    private LianMaiConfrimData lianMaiConfrimData = new LianMaiConfrimData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowLianmaiRequest(LianMaiConfrimData event) {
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
    public void onViewerShangMai(ShangMaiData event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewerXiaMai(XiaMaiData event) {
    }

    @Override
    protected void onGetPKStart(PKStartInfo info) {
        super.onGetPKStart(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKShangMai(PKStartData event) {
        changePKStatus();
    }

    @Override
    protected void onGetPKEnd(PKEndInfo info) {
        super.onGetPKEnd(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKEnd(PKEndData event) {
    }

    @Override
    protected void onGetPKValue(PKValueInfo info) {
        super.onGetPKValue(info);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPKValueChange(PKValueData event) {
    }

    private boolean pkStart;
    private long mPkStartTime;

    @Override
    protected void onCutOff(UAAInfo info) {
        super.onCutOff(info);
        // Applies only when the cut-off names the signed-in user. Playback, co-stream and socket
        // are stopped before the dialog is posted.
        if (info.getUserid().equals(App.getApp().getUserInfo().userid)) {
            stopVideo();
            finishLianMai();
            disconnectFromService();
            dialogData.postCutOff();
        }
    }

    @Override
    protected void onForceClose() {
        super.onForceClose();
        // Closes the room for everyone watching: playback, co-stream and socket stop, then the
        // force-close dialog is posted.
        stopVideo();
        finishLianMai();
        disconnectFromService();
        dialogData.postForceColse();
    }

    @Override
    protected void onKickOut(KickOutInfo info) {
        super.onKickOut(info);
        // The kick info is stored on the shared kickOutData. The co-stream is ended only if one is
        // running, and the socket is closed before the dialog is posted.
        kickOutData.info = info;
        stopVideo();
        if (isLianMai) {
            finishLianMai();
        }
        disconnectFromService();
        EventBus.getDefault().post(kickOutData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowKickOutTip(KickOutData event) {
        // Target id and kick info are bound only when the dialog is first built. Later kicks show
        // that same dialog.
        if (mKickOutTip == null) {
            mKickOutTip = new KickOutDialog(this);
            mKickOutTip.setTargetId(mRoomNumber);
            mKickOutTip.bindKickInfo(event.info);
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
     * A game win offers a one-click gift. Sending uses count 1 and an empty receiver nickname.
     */
    @Override
    protected void onGameWin(GameWinInfo info) {
        super.onGameWin(info);
        daShangData.info = info;
        EventBus.getDefault().post(daShangData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNeedDaShang(DaShangData event) {
        if (mDaShangTip == null) {
            mDaShangTip = new GiftDialog(this);
            mDaShangTip.setSendListener(new GiftDialog.GiftSendListener() {
                @Override
                public void onSend(String giftId) {
                    sendGift(giftId, 1, 1, mRoomInfo.userid, "", App.getApp().getUserInfo().userid, App.getApp().getUserInfo().nickname, "", mRoomInfo.showid, mRoomNumber);
                }
            });
        }
        GameWinInfo info = event.info;
        mDaShangTip.bindGift(info.getGiftid(), info.getGiftimg(), info.getGiftprice());
        mDaShangTip.show();
    }

    private void onSelfConnected() {
    }

    private void onSelfDisConnected() {
    }

    /**
     * Runs on an executor thread. A sender id that is 0, negative or not a number gets no avatar;
     * otherwise getUserAvatar supplies the URL.
     */
    private void formatFlyItem(CostumFlyMsgExtra extra, int type, String msg, String avatarid) {
        FlyMsgItem item = new FlyMsgItem();
        item.msg = msg;
        item.type = type;
        try {
            if (Long.valueOf(avatarid) <= 0) {
                item.avatar = null;
            } else {
                item.avatar = getUserAvatar(avatarid);
            }
        } catch (Exception e) {
            item.avatar = null;
        }
        roomFlyMsgFL.showFlyMsg(extra, item);
    }

    /**
     * The anchor's URL is built from the room's update_avatar_time. Other users get a URL stamped
     * with the first time they are seen, cached so later messages reuse it. synchronized because
     * several pool threads can call it at once.
     */
    private synchronized String getUserAvatar(String userid) {
        String avatar;
        if (mRoomInfo.userid.equals(userid)) {
            avatar = ApiEndpoints.buildAvatarUrl(userid, mRoomInfo.update_avatar_time);
        } else {
            if (mAvatars == null) {
                mAvatars = new HashMap<>();
            }
            avatar = mAvatars.get(userid);
            if (TextUtils.isEmpty(avatar)) {
                avatar = ApiEndpoints.buildAvatarUrl(userid, String.valueOf(DateUtils.now()));
            }
            mAvatars.put(userid, avatar);
        }
        return avatar;
    }

    @Override
    protected void onRoomConnectClosed() {
        super.onRoomConnectClosed();
        dialogData.postRoomDisconnect();
    }

    /**
     * Tags arrive from onPushDisConnected, onDeviceError, onRoomConnectClosed, onCutOff and
     * onForceClose. Push and device problems show toasts; the other three open dialogs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDialog(DialogData event) {
        if (event.tag == DialogData.PUSH_DISCONNECT) {//RTMP推流链接断开
            showToastShort(getResources().getString(R.string.RTMP_txt_2));
        } else if (event.tag == DialogData.ROOM_DISCONNECT) {//普通用户socket断开
            showSocketError();
        } else if (event.tag == DialogData.DEVICE_ERROR) {//设备问题
            showToastShort(getResources().getString(R.string.ROOM_tip_2));
        } else if (event.tag == DialogData.CUT_OFF) {//封号
            showCutOffTip();
        } else if (event.tag == DialogData.FORCE_CLOSE) {//关闭直播间
            showForceClose();
        }
    }

    /**
     * Confirm reconnects through connectRoom, and cancel leaves the room.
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
     * Reads the total that checkRefreshInfo stored, so the text updates on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomPointChange(RoomPointChangeData event) {
        tv_totalpoint.setText(mRoomInfo.totalpoint);
    }

    /**
     * Slides a 150 ms notification into notifyFL for one second, showing who took the pack, the
     * amount and the balance unit name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedPackResult(RedPackResultData event) {
        NotificationConfig inConfig = new NotificationConfig.Builder()
                .setAnimDuration(150)
                .setDisplayDuration(1000)
                .build();
        View wrapper = LayoutInflater.from(this).inflate(R.layout.layout_redpack_notification, null);
        HBQInfo info = event.hbqInfo;
        TextView tv_who = (TextView) wrapper.findViewById(R.id.tv_who);
        tv_who.setText(info.getUsername());
        TextView tv_num = (TextView) wrapper.findViewById(R.id.tv_num);
        tv_num.setText(info.getGet());
        TextView tv_unit = (TextView) wrapper.findViewById(R.id.tv_unit);
        tv_unit.setText(App.getApp().getAppConfig().balance_name);
        NotificationView.build(RestRoomActivity.this, Effects.slideOnTop, R.id.notifyFL, wrapper, inConfig).show();
    }

    /**
     * Runs the database count off the main thread by calling the BACKGROUND subscriber directly
     * with a null event.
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
     * Sums unreadcount over stored conversations and posts the total; an empty or missing list
     * posts 0. Counts 2, 0 and 5 post 7.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onNewXmppMessage(NewXmppMessageEvent event) {
        ArrayList<Conversation> list = (ArrayList<Conversation>) App.getApp().getUserDB().conversationDao().getAll();
        if (list == null || list.size() == 0) {
            EventBus.getDefault().post(new UnreadCount(0));
            return;
        }
        int unread = 0;
        for (Conversation c : list) {
            unread += c.unreadcount;
        }
        EventBus.getDefault().post(new UnreadCount(unread));
    }

    /**
     * The badge on the bottom bar shows only for a positive count.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showUnreadCount(UnreadCount data) {
        if (data.count > 0) {
            roombottomiconView.setUnreadVisible(true);
        } else {
            roombottomiconView.setUnreadVisible(false);
        }
    }

    private PayTypeDialog payTypeDialog;
    /**
     * PAY_GIFT is the only value set in this class, so the gift parameters are added to each pay
     * request.
     */
    private int payTag = PAY_GIFT;// 0是礼物支付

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

    private IWXAPI WXApi;

    /**
     * The API object is created and registered on first use. The server returns a signed prepay
     * order, whose fields are copied into a PayReq and sent to the WeChat app. A non-200 code
     * shows the server message, or Balance_tip_1 if there is none.
     */
    private void wxPay() {
        if (WXApi == null) {
            WXApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
            // 将该app注册到微信
            WXApi.registerApp("YOUR_WX_APP_ID");
        }
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("amount", payRMB);
        if (payTag == PAY_GIFT) {
            params.put("paytype", "gift_" + payGiftId);
            params.put("agentid", mRoomInfo.userid);
        }

        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/wx/android?",
                params, new HttpCallback() {
                    @Override
                    public void onFailure(Throwable t) {
                        showToastShort(getResources().getString(R.string.Tip_Net_E));
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            WxPayResponse wxpayresp = new Gson().fromJson(response,
                                    WxPayResponse.class);
                            if (wxpayresp.getApi_code().equals("200")) {
                                PayReq req = new PayReq();
                                req.appId = wxpayresp.appid;
                                req.partnerId = wxpayresp.partnerid;
                                req.prepayId = wxpayresp.prepayid;
                                req.nonceStr = wxpayresp.noncestr;
                                req.timeStamp = wxpayresp.timestamp;
                                req.packageValue = wxpayresp.packageValue;
                                req.sign = wxpayresp.sign;
                                WXApi.sendReq(req);
                            } else {
                                showToastShort(wxpayresp
                                        .getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                            }
                        } catch (Exception e) {
                            showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                        }
                    }
                });
    }

    /**
     * Builds a query string from the parameters in insertion order, with the first pair written
     * without a leading "&", for example "extra=..._6&from=android&...". It then opens the H5 pay
     * page in WebActivity.
     */
    private void wxH5Pay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.put("from", "android");
        param.put("type", "weixin");
        param.put("amount", payRMB);
        param.put("paytype", "gift_" + payGiftId);
        param.put("agentid", mRoomInfo.userid);
        ArrayList<RequestParam.ParamKV> paramKV = param.getParams();
        String suffix = "";
        for (int i = 0; i < paramKV.size(); i++) {
            RequestParam.ParamKV kv = paramKV.get(i);
            if (i == 0) {
                suffix += kv.getKey() + "=" + kv.getValue();
            } else {
                suffix += "&" + kv.getKey() + "=" + kv.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + suffix);
        WebActivity.startFrom(this, intent);
    }

    /**
     * On code 200 the order details from the server are passed to AliPayActivity together with the
     * price. Network failures and parse errors show toasts instead.
     */
    private void aliPay() {
        HttpClient.ActionParam params = new HttpClient.ActionParam();
        params.put("amount", payRMB);
        if (payTag == PAY_GIFT) {
            params.put("paytype", "gift_" + payGiftId);
            params.put("agentid", mRoomInfo.userid);
        }

        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/charge/zfb/android?",
                params, new HttpCallback() {
                    @Override
                    public void onFailure(Throwable t) {
                        showToastShort(getResources().getString(R.string.Tip_Net_E));
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            AliPayResponse aliresp = new Gson().fromJson(response,
                                    AliPayResponse.class);
                            if (aliresp.getApi_code().equals("200")) {
                                Intent intent = new Intent(RestRoomActivity.this,
                                        AliPayActivity.class);
                                intent.putExtra("price", payRMB);
                                intent.putExtra("orderid", aliresp.orderid);
                                intent.putExtra("body", aliresp.info_order);
                                intent.putExtra("notifyurl", aliresp.notify_url);
                                intent.putExtra("partner", aliresp.partner);
                                intent.putExtra("private", aliresp.private_key);
                                intent.putExtra("seller", aliresp.seller_email);
                                RestRoomActivity.this.startActivity(intent);
                            } else {
                                showToastShort(aliresp
                                        .getApi_msg(getResources().getString(R.string.Balance_tip_1)));
                            }
                        } catch (Exception e) {
                            showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                        }
                    }
                });
    }

    private void aliH5Pay() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("extra", App.getApp().getUserInfo().usernumber + "_" + payRMB);
        param.put("from", "android");
        param.put("type", "alipay");
        param.put("amount", payRMB);
        param.put("paytype", "gift_" + payGiftId);
        param.put("agentid", mRoomInfo.userid);
        ArrayList<RequestParam.ParamKV> paramKV = param.getParams();
        String suffix = "";
        for (int i = 0; i < paramKV.size(); i++) {
            RequestParam.ParamKV kv = paramKV.get(i);
            if (i == 0) {
                suffix += kv.getKey() + "=" + kv.getValue();
            } else {
                suffix += "&" + kv.getKey() + "=" + kv.getValue();
            }
        }
        Intent intent = new Intent();
        intent.putExtra("url", ApiEndpoints.API_BASE_URL + "w11/goto/h5pay?" + suffix);
        WebActivity.startFrom(this, intent);
    }

    private static final int PAY_GIFT = 0;

    private Handler mHandler = new WeakHandler(this);

    /**
     * Holds the activity weakly and forwards to its handleMessage only while the reference still
     * resolves.
     */
    private class WeakHandler extends Handler {
        private WeakReference<RestRoomActivity> activityRef;

        public WeakHandler(RestRoomActivity activity) {
            activityRef = new WeakReference<RestRoomActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RestRoomActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }

    /**
     * Message 1 comes from startRTC to finish RTC setup a second later. Message 3 comes from
     * onSomeOneConnected when the anchor rejoins. Message 0 resets the PK view and removes the
     * second player.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                pkvv.reset();
                stopLianmaiVideo();
                break;
            case 1:
                startRTCDelay();
                break;
            case 3:
                roomStatusData.end = false;
                EventBus.getDefault().post(roomStatusData);
                break;
            default:
                break;
        }
    }

    private static final String RTMP_TAG = "RTMP_TAG";

    /**
     * Co-stream window geometry in pixels. It stays 0 until mesureLianmaiPosition fills it, which
     * happens before each use.
     */
    private int lianmaiWindowWidth;
    private int lianmaiWindowHeight;
    private int lianmaiWindowY;
}
