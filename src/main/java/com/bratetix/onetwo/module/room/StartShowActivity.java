/*
 * Drives the setup screen shown before a broadcast starts. The user sets a title (cached in
 * preferences), and can add a tag, a game, a room password flag and pay mode, pick one broadcast
 * type and at most one share target, and turn location on or off. During setup the background
 * bitmap is decoded on a worker thread and handed back through EventBus, and a verification check
 * decides whether location permission is requested. Pressing begin runs checkShare, which either
 * opens ShareActivity or goes straight to the camera/audio permission request. Once that
 * permission is held, skipToPlay packs every choice into an Intent for PlayLiveActivity and closes
 * this screen.
 */
package com.bratetix.onetwo.module.room;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.module.identity.IdentingActivity;
import com.bratetix.onetwo.module.identity.IdentityActivity;
import com.bratetix.onetwo.module.main.LocationHelper;
import com.bratetix.onetwo.module.room.extra.GameListDialog;
import com.bratetix.onetwo.module.room.extra.GameSelectListener;
import com.bratetix.onetwo.module.room.extra.TagListDialog;
import com.bratetix.onetwo.module.room.extra.TagSelectListener;
import com.bratetix.onetwo.module.room.extra.VerifyTipDialog;
import com.bratetix.onetwo.pojo.game.GameItem;
import com.bratetix.onetwo.widget.activity.ShareActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * PermissionsDispatcher processes the annotated permission methods below; none of them is called
 * directly in this class, and the requests go through StartShowPermissionHelper.
 */
@RuntimePermissions
public class StartShowActivity extends BaseActivity {

    private ImageView iv_bg;
    private ImageView iv_close;
    private TextView tv_beginlive;
    private ImageView iv_disablelocation;
    private ImageView iv_disabletag;
    private TextView tv_location;
    private TextView tv_addtag;
    private EditText et_title;
    private TextView tv_pwd;
    private ImageView iv_disablegame;
    private TextView tv_addgame;

    private ImageView iv_weixincircle;
    private ImageView iv_weixin;
    private ImageView iv_qqzone;
    private ImageView iv_qq;
    private ImageView iv_sina;

    private TextView tv_type_normal;
    private TextView tv_type_screen;
    private TextView tv_type_audio;

    private TextView tv_paymode;

    /**
     * Each type setter sets exactly one of these three flags, and afterOnCreate starts with the
     * normal type selected.
     */
    private boolean isNormalType = false;
    private boolean isScreenType = false;
    private boolean isAudioType = false;


    /**
     * Flipped by the tv_paymode click and sent to PlayLiveActivity as the "ispaymode" extra.
     */
    private boolean mIsPayMode = false;

    private GameListDialog mGameDialog;
    /**
     * Null while no game is chosen; skipToPlay sends it as "gameid" either way.
     */
    private String mGameId;

    private TagListDialog mTagDialog;
    /**
     * Holds the tag id, not the shown title; null after disableTag.
     */
    private String mTag;
    /**
     * Copied from the location label in onLocationChanged, so it matches the shown text;
     * skipToPlay fills in a default string when it is empty.
     */
    private String mCity;
    /**
     * Created lazily in loadBitmap and shut down in onDestroy; the worker checks isShutdown under
     * the activity's lock to learn that the screen is gone.
     */
    private ExecutorService mExecutorService;


    /**
     * Each share toggle clears the other four flags, so at most one share target is active at a
     * time.
     */
    private boolean isQQShare = false;
    private boolean isQQZone = false;
    private boolean isWeiXinShare = false;
    private boolean isWeiXinCircleShare = false;

    private boolean isSinaShare = false;
    /**
     * "1" means password on and "0" means off; sent as the "roompwd" extra.
     */
    private String mPwd = "0";
    /**
     * Sent as "enablelocation"; the city name is sent even when this is false.
     */
    private boolean mEnableLocation = true;
    private String mTitle;
    /**
     * Shared between the decode worker and onDestroy, and only read or replaced while holding the
     * activity's monitor.
     */
    private BitmapData bitmapData;
    private VerifyTipDialog mVerifyStartShowTip;

    private Intent nextIntent; // 为方便权限申请，用来保存

    /**
     * Reuses a caller's Intent so its extras reach this screen, retargeting it with setClass; a
     * null Intent gets a bare one instead.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, StartShowActivity.class);
        } else {
            intent.setClass(context, StartShowActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_startshow);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate puts the BitmapData and AMapLocation subscribers in
        // place before the base class's creation work runs.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Starts the decode first so it runs while the verification check and its dialog or toast
        // are handled.
        loadBitmap();
        typeNormalSelected();
        boolean verified = checkVerify();
        // Location is requested only for a user who passed checkVerify; otherwise the screen is
        // finishing or showing the verification dialog.
        if (verified) {
            StartShowPermissionHelper.requestLocationPermission(this);
        }
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        tv_beginlive = (TextView) findViewById(R.id.tv_beginlive);
        iv_disablelocation = (ImageView) findViewById(R.id.iv_disablelocation);
        iv_disabletag = (ImageView) findViewById(R.id.iv_disabletag);
        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_addtag = (TextView) findViewById(R.id.tv_addtag);
        et_title = (EditText) findViewById(R.id.et_title);
        tv_pwd = (TextView) findViewById(R.id.tv_pwd);
        iv_disablegame = (ImageView) findViewById(R.id.iv_disablegame);
        tv_addgame = (TextView) findViewById(R.id.tv_addgame);


        iv_weixincircle = (ImageView) findViewById(R.id.iv_weixincircle);
        iv_weixin = (ImageView) findViewById(R.id.iv_weixin);
        iv_qqzone = (ImageView) findViewById(R.id.iv_qqzone);
        iv_qq = (ImageView) findViewById(R.id.iv_qq);
        iv_sina = (ImageView) findViewById(R.id.iv_sina);

        tv_type_normal = (TextView) findViewById(R.id.tv_type_normal);
        tv_type_screen = (TextView) findViewById(R.id.tv_type_screen);
        tv_type_audio = (TextView) findViewById(R.id.tv_type_audio);

        tv_paymode = (TextView) findViewById(R.id.tv_paymode);
    }


    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Fallback chain: the cached title, then the app config default, then a string resource.
        // For example, on first launch the cache returns "", so the config value is used unless it
        // is empty too.
        mTitle = getCacheTitle();
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = App.getApp().getAppConfig().default_kaibo_title;
            if (TextUtils.isEmpty(mTitle)) {
                mTitle = getResources().getString(R.string.StartShow_txt_2);
            }
        }
        et_title.setText(mTitle);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_beginlive.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        tv_addtag.setOnClickListener(this);
        tv_location.setOnClickListener(this);
        iv_disabletag.setOnClickListener(this);
        iv_disablelocation.setOnClickListener(this);
        tv_pwd.setOnClickListener(this);

        iv_disablegame.setOnClickListener(this);
        tv_addgame.setOnClickListener(this);


        iv_weixincircle.setOnClickListener(this);
        iv_weixin.setOnClickListener(this);
        iv_qqzone.setOnClickListener(this);
        iv_qq.setOnClickListener(this);
        iv_sina.setOnClickListener(this);
        tv_type_normal.setOnClickListener(this);
        tv_type_screen.setOnClickListener(this);
        tv_type_audio.setOnClickListener(this);
        tv_paymode.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each view registered in onSetListener maps to one handler; tv_beginlive starts the
        // validate, share and permission chain.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_close:
                finish();
                break;
            case R.id.tv_pwd:
                togglePwd();
                break;
            case R.id.tv_addtag:
                chooseTag();
                break;
            case R.id.iv_disabletag:
                disableTag();
                break;
            case R.id.tv_location:
                enableLocation();
                break;
            case R.id.iv_disablelocation:
                disableLocation();
                break;
            case R.id.tv_addgame:
                chooseGame();
                break;
            case R.id.iv_disablegame:
                disableGame();
                break;
            case R.id.tv_paymode:
                payModeSelected();
                break;
            case R.id.iv_qq:
                qqShareSelected();
                break;
            case R.id.iv_weixin:
                weixinShareSelected();
                break;
            case R.id.iv_qqzone:
                qqzoneShareSelected();
                break;
            case R.id.iv_weixincircle:
                weixincircleShareSelected();
                break;
            case R.id.iv_sina:
                sinaShareSelected();
                break;
            case R.id.tv_type_normal:
                typeNormalSelected();
                break;
            case R.id.tv_type_screen:
                typeScreenSelected();
                break;
            case R.id.tv_type_audio:
                typeAudioSelected();
                break;
            case R.id.tv_beginlive:
                checkShare();
                break;

        }
    }


    /**
     * Decodes the background off the UI thread and publishes it as a BitmapData event that
     * onLoadBitmap shows on the main thread. An existing, unrecycled bitmap is reused rather than
     * decoded again.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                BitmapData data;
                // The lock covers only the shutdown check and creation of the shared holder, so
                // onDestroy is never blocked by the slow decode below.
                synchronized (StartShowActivity.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                }
                Bitmap bitmap = data.bitmap;
                // Decodes only when no bitmap is held or the held one was already recycled.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.startshow_bg);
                    // onDestroy may have run during the decode; in that case the new bitmap is
                    // recycled here, because nothing else would ever recycle it.
                    synchronized (StartShowActivity.this) {
                        if (mExecutorService.isShutdown()) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                // Posted from the worker thread; the subscriber's MAIN thread mode moves delivery
                // to the UI thread.
                EventBus.getDefault().post(data);
            }
        });
    }

    /**
     * The dialog and its listener are built once and reused; a selection stores the tag id and
     * shows its title in tv_addtag.
     */
    private void chooseTag() {
        if (mTagDialog == null) {
            mTagDialog = new TagListDialog(this);
            mTagDialog.setListener(new TagSelectListener() {
                @Override
                public void onTagSelected(String title, String tagid) {
                    iv_disabletag.setVisibility(View.VISIBLE);
                    tv_addtag.setText(title);
                    mTag = tagid;
                }
            });
        }
        mTagDialog.show();
    }

    /**
     * Restores the placeholder text and clears the tag id, so "tagid" is sent as null.
     */
    private void disableTag() {
        iv_disabletag.setVisibility(View.INVISIBLE);
        tv_addtag.setText(getResources().getString(R.string.StartShow_txt_3));
        mTag = null;
    }

    /**
     * Shows the city last recorded by onLocationChanged and marks location as enabled.
     */
    private void enableLocation() {
        iv_disablelocation.setVisibility(View.VISIBLE);
        tv_location.setText(mCity);
        mEnableLocation = true;
    }

    private void disableLocation() {
        iv_disablelocation.setVisibility(View.INVISIBLE);
        tv_location.setText(getResources().getString(R.string.StartShow_txt_4));
        mEnableLocation = false;
    }

    private void chooseGame() {
        if (mGameDialog == null) {
            mGameDialog = new GameListDialog(this);
            mGameDialog.setListener(new GameSelectListener() {
                @Override
                public void onGameSelected(GameItem item) {
                    iv_disablegame.setVisibility(View.VISIBLE);
                    tv_addgame.setText(item.name);
                    mGameId = item.gameid;
                }
            });
        }
        mGameDialog.show();
    }

    /**
     * Mirrors disableTag for the game: placeholder text, hidden clear icon and a null game id.
     */
    private void disableGame() {
        iv_disablegame.setVisibility(View.INVISIBLE);
        tv_addgame.setText(getResources().getString(R.string.StartShow_txt_5));
        mGameId = null;
    }

    /**
     * Any value other than "1" counts as off, so the first tap from the initial "0" turns the
     * password on.
     */
    private void togglePwd() {
        if ("1".equals(mPwd)) {
            mPwd = "0";
            tv_pwd.setSelected(false);
        } else {
            mPwd = "1";
            tv_pwd.setSelected(true);
        }

    }

    private void typeNormalSelected() {
        isNormalType = true;
        isScreenType = false;
        isAudioType = false;
        checkTypeSelected();
    }

    private void typeScreenSelected() {
        isNormalType = false;
        isScreenType = true;
        isAudioType = false;
        checkTypeSelected();
    }

    private void typeAudioSelected() {
        isNormalType = false;
        isScreenType = false;
        isAudioType = true;
        checkTypeSelected();
    }

    /**
     * Copies the three type flags onto the views' selected states, which the layout draws as the
     * highlighted choice.
     */
    private void checkTypeSelected() {
        tv_type_normal.setSelected(isNormalType);
        tv_type_screen.setSelected(isScreenType);
        tv_type_audio.setSelected(isAudioType);
    }

    private void payModeSelected() {
        mIsPayMode = !mIsPayMode;
        tv_paymode.setSelected(mIsPayMode);
    }

    /**
     * Tapping the active target turns it off and leaves none active; tapping another target moves
     * the selection. For example, with QQ on, a tap on weixin leaves only isWeiXinShare true.
     */
    private void qqShareSelected() {
        isQQShare = !isQQShare;
        isQQZone = false;
        isWeiXinShare = false;
        isWeiXinCircleShare = false;
        isSinaShare = false;
        checkShareSelected();
    }

    private void qqzoneShareSelected() {
        isQQShare = false;
        isQQZone = !isQQZone;
        isWeiXinShare = false;
        isWeiXinCircleShare = false;
        isSinaShare = false;
        checkShareSelected();
    }

    private void sinaShareSelected() {
        isQQShare = false;
        isQQZone = false;
        isWeiXinShare = false;
        isWeiXinCircleShare = false;
        isSinaShare = !isSinaShare;
        checkShareSelected();
    }

    private void weixinShareSelected() {
        isQQShare = false;
        isQQZone = false;
        isWeiXinShare = !isWeiXinShare;
        isWeiXinCircleShare = false;
        isSinaShare = false;
        checkShareSelected();
    }

    private void weixincircleShareSelected() {
        isQQShare = false;
        isQQZone = false;
        isWeiXinShare = false;
        isWeiXinCircleShare = !isWeiXinCircleShare;
        isSinaShare = false;
        checkShareSelected();
    }

    /**
     * Redraws all five icons, because one toggle can change two flags at once: the one turned on
     * and the one it cleared.
     */
    private void checkShareSelected() {
        if (isQQShare) {
            iv_qq.setImageResource(R.drawable.qq_on);
        } else {
            iv_qq.setImageResource(R.drawable.qq_no);
        }

        if (isQQZone) {
            iv_qqzone.setImageResource(R.drawable.qqkj_on);
        } else {
            iv_qqzone.setImageResource(R.drawable.qqkj_no);
        }

        if (isWeiXinCircleShare) {
            iv_weixincircle.setImageResource(R.drawable.pyq_on);
        } else {
            iv_weixincircle.setImageResource(R.drawable.pyq_no);
        }

        if (isWeiXinShare) {
            iv_weixin.setImageResource(R.drawable.wx_on);
        } else {
            iv_weixin.setImageResource(R.drawable.wx_no);
        }

        if (isSinaShare) {
            iv_sina.setImageResource(R.drawable.sina_on);
        } else {
            iv_sina.setImageResource(R.drawable.sina_no);
        }
    }


    private void checkShare() {
        // The title is read from the edit field at press time, so edits made after onInitViews are
        // what gets cached and sent.
        mTitle = et_title.getText().toString();
        if (TextUtils.isEmpty(mTitle)) {
            // An empty title stops here, before it can overwrite the cached title.
            showToastLong(getResources().getString(R.string.StartShow_tip_1));
            return;
        }
        // Cached before branching, so the next visit prefills it even if sharing or the permission
        // request fails.
        setCacheTitle(mTitle);

        // Only one flag can be true, so the order of these checks never chooses between two of
        // them.
        if (isQQShare) {
            shareKaibo(ShareActivity.QQ);
            return;
        }
        if (isQQZone) {
            shareKaibo(ShareActivity.QQZONE);
            return;
        }

        if (isWeiXinShare) {
            shareKaibo(ShareActivity.WX);
            return;
        }
        if (isWeiXinCircleShare) {
            shareKaibo(ShareActivity.WXCIRCLE);
            return;
        }
        if (isSinaShare) {
            shareKaibo(ShareActivity.SINA);
            return;
        }
        // With no share target active, this goes straight to the media permission request.
        nextActivity();
    }

    /**
     * Also reached from onActivityResult when a request code 1 returns RESULT_OK.
     */
    private void nextActivity() {
        StartShowPermissionHelper.requestMediaPermission(this);
    }

    private void shareKaibo(int platform) {
        Intent it = new Intent();
        // Together with "platform", "mode" and "showtitle" are the extras ShareActivity receives
        // from this screen.
        it.putExtra("mode", ShareActivity.MODE_STARTSHOW_KAIBO);
        it.putExtra("platform", platform);
        it.putExtra("showtitle", mTitle);
        // Opened for a result; the broadcast flow continues only through onActivityResult.
        ShareActivity.startFromResult(this, it);
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            // The shutdown flag is set before the lock below is taken, so a worker that later
            // enters its synchronized block sees isShutdown and recycles its own bitmap;
            // shutdownNow then interrupts running tasks.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        // Recycles the shown bitmap and drops the holder under the same monitor the worker uses,
        // so the two never race on bitmapData.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }

        // Unregistering stops further BitmapData and location events from reaching this destroyed
        // screen.
        EventBus.getDefault().unregister(this);
        if (mGameDialog != null) {
            mGameDialog.release();
        }
        if (mTagDialog != null) {
            mTagDialog.release();
        }
        super.onDestroy();
    }


    /**
     * Returns true only when the user may go live now. A user flagged isNoPlay gets a toast, the
     * screen finishes and false is returned. A verified user, or any user when need_person_verify
     * is off, gets true. An unverified user with need_person_verify on sees the verification
     * dialog and gets false.
     */
    private boolean checkVerify() {
        if (App.getApp().getUserInfo().isNoPlay()) {
            showToastLong(getResources().getString(R.string.StartShow_tip_3));
            finish();
            return false;
        } else if (App.getApp().getUserInfo().isVerified()) {
            return true;
        } else if (App.getApp().getAppConfig().need_person_verify) {
            showVerifyTip();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Built once. Confirm opens IdentingActivity for a user who is verified or in verification,
     * otherwise IdentityActivity; dismissing the dialog finishes this screen.
     */
    private void showVerifyTip() {
        if (mVerifyStartShowTip == null) {
            mVerifyStartShowTip = new VerifyTipDialog(this);
            mVerifyStartShowTip.setListener(new VerifyTipDialog.VerifyListener() {
                @Override
                public void onConfirm() {
                    if (App.getApp().getUserInfo().isVerified() || App.getApp().getUserInfo().isVerifing()) {
                        IdentingActivity.startFrom(StartShowActivity.this, null);
                    } else {
                        IdentityActivity.startFrom(StartShowActivity.this, null);
                    }
                }

                @Override
                public void onDismissed() {
                    StartShowActivity.this.finish();
                }
            });
        }
        mVerifyStartShowTip.show();
    }

    @NeedsPermission({"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"})
    public void onLocationPermission() {
        // The AMapLocation subscriber below stops location after the first event it receives.
        LocationHelper.getInstance().startLocation();
    }

    @OnShowRationale({"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"})
    public void showLocationPermissionTip(PermissionRequest request) {
        // Proceeds at once, without showing any explanation first.
        request.proceed();
    }

    @OnPermissionDenied({"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"})
    public void onLocationPermissionRefuse() {
    }

    @OnNeverAskAgain({"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"})
    public void onLocationPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Location_failure));
    }


    @NeedsPermission({"android.permission.CAMERA", "android.permission.RECORD_AUDIO"})
    public void skipToPlay() {
        // The Intent is reused across calls, so a repeat attempt overwrites each extra key by key.
        if (nextIntent == null) {
            nextIntent = new Intent();
        }
        if (isNormalType) {
            nextIntent.putExtra("mode2", PlayLiveActivity.MODE2_NORMAL);
        } else if (isScreenType) {
            nextIntent.putExtra("mode2", PlayLiveActivity.MODE2_SCREEN);
        } else if (isAudioType) {
            nextIntent.putExtra("mode2", PlayLiveActivity.MODE2_AUDIO);
        }
        nextIntent.putExtra("gameid", mGameId);
        nextIntent.putExtra("title", mTitle);
        nextIntent.putExtra("ispaymode", mIsPayMode);
        nextIntent.putExtra("tagid", mTag);
        nextIntent.putExtra("roompwd", mPwd);
        // A city that never arrived is sent as the default failure string rather than as null or
        // empty.
        if (TextUtils.isEmpty(mCity)) {
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        nextIntent.putExtra("cityname", mCity);
        nextIntent.putExtra("enablelocation", mEnableLocation);
        PlayLiveActivity.startFrom(this, nextIntent);
        // Finishing means Back from the broadcast screen does not return here.
        finish();
    }

    @OnShowRationale({"android.permission.CAMERA", "android.permission.RECORD_AUDIO"})
    public void showMediaPermissionTip(PermissionRequest request) {
        // Like the location rationale, proceeds without any explanation UI.
        request.proceed();
    }

    @OnPermissionDenied({"android.permission.CAMERA", "android.permission.RECORD_AUDIO"})
    public void onMediaPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain({"android.permission.CAMERA", "android.permission.RECORD_AUDIO"})
    public void onMediaPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the helper can dispatch it to the annotated grant, denial or
        // never-ask method.
        StartShowPermissionHelper.handlePermissionResult(this, requestCode, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChanged(@Nullable AMapLocation location) {
        // An error code of 0 means the fix succeeded; anything else, including a null event, shows
        // the default failure text.
        if (location != null && location.getErrorCode() == 0) {
            tv_location.setText(location.getCity());
        } else {
            tv_location.setText(getResources().getString(R.string.Location_failure_default));
        }
        // Reads the text back from the label so mCity always equals what the user sees.
        mCity = tv_location.getText().toString();
        LocationHelper.getInstance().stopLocation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            // Skips a bitmap already recycled by onDestroy.
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code 1 continues to the media permission; any other result
        // leaves the user on this screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                nextActivity();
            }
        }
    }


    private String getCacheTitle() {
        // The preferences file and the key are both "showtitle".
        SharedPreferences sp = getSharedPreferences("showtitle", Context.MODE_PRIVATE);
        // Returns "" when nothing was saved yet, which onInitViews treats as empty.
        return sp.getString("showtitle", "");
    }

    private void setCacheTitle(String title) {
        SharedPreferences sp = getSharedPreferences("showtitle", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("showtitle", title);
        // commit writes synchronously on the calling thread, so the title is stored before
        // checkShare goes on.
        ed.commit();
    }
}
