/*
 * Routes a viewer into a live room. It reads the room number and optional mode from the launching
 * intent, closes other viewer rooms (or refuses if a broadcaster room is open), and fetches room
 * info from the server. It then checks pay mode, password and block level before starting the
 * matching room activity and finishing itself. A background thread decodes the backdrop image and
 * hands it to the main thread through EventBus, sharing bitmapData with onDestroy under a lock on
 * the activity. Pay confirmation and password results re-enter onGetRoomInfo with the matching
 * flag set, so each check is passed once.
 */
package com.bratetix.onetwo.module.room;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.room.base.AnchorActivity;
import com.bratetix.onetwo.module.room.base.ViewerActivity;
import com.bratetix.onetwo.module.room.extra.DialogData;
import com.bratetix.onetwo.module.room.extra.PaymodeTipDialog;
import com.bratetix.onetwo.module.room.viewer.AudioPullActivity;
import com.bratetix.onetwo.module.room.viewer.FullScreenPullActivity;
import com.bratetix.onetwo.module.room.viewer.HalfScreenPullActivity;
import com.bratetix.onetwo.module.room.viewer.RestRoomActivity;
import com.bratetix.onetwo.module.room.viewer.VideoRoomActivity;
import com.bratetix.onetwo.module.room.viewer.WebGameRoomActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.room.RoomInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 观看直播的房间进入检测,用于检测是否需要密码进入,是否付费模式,计算应该进入的模式activity,进入等操作
 */
public class WatchLiveActivity extends BaseActivity {

    public static final int MODE1_NORMAL = 0;
    public static final int MODE1_BOTTOMGAME = 1;
    public static final int MODE1_FULLGAME = 2;
    public static final int MODE1_FULLBOTTOMGAME = 3;

    /**
     * Modes resolved in onGetRoomInfo; each value is dispatched to exactly one room activity at
     * the end of that method.
     */
    public static final int MODE2_NORMAL = 0;//0是正常模式
    public static final int MODE2_GAME = 1;//1是游戏模式
    public static final int MODE2_VIDEO = 2;//2是视频模式
    public static final int MODE2_AUDIO = 3;//3是语音模式
    public static final int MODE2_REST = 4;//4是休息模式

    public static final int MODE3_FULLSCREEN = 0;
    public static final int MODE3_HALFSCREEN = 1;

    private String mRoomNumber;
    private RoomInfo mRoomInfo;
    /**
     * When true the password check in onGetRoomInfo is skipped; set from the intent, a successful
     * password result, or video mode.
     */
    private boolean pwdCanEntry = false;
    private ImageView iv_bg;
    /**
     * Shared between the loader thread and onDestroy; both read and replace it only while holding
     * the activity's lock.
     */
    private BitmapData bitmapData;
    private ExecutorService mExecutorService;
    /**
     * Starts as the intent's mode2 and may be rewritten by onGetRoomInfo from the room's living
     * and audio state.
     */
    private int mMode2 = MODE2_NORMAL;
    private PaymodeTipDialog mPayModeInTip;
    private boolean canSendMsg = true;
    /**
     * Becomes true once the pay-mode dialog is confirmed or the entry is in video mode, letting
     * onGetRoomInfo pass the pay check on its next run.
     */
    private boolean payModeCanEntry = false;
    private String mVideoPath;
    private DialogData dialogData = new DialogData();

    /**
     * Keeps any extras the caller put on its intent and only retargets it at this class; a null
     * intent starts the screen with no extras.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, WatchLiveActivity.class);
        } else {
            intent.setClass(context, WatchLiveActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_watchlive);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with the unregister in onDestroy; needed so onLoadBitmap and onShowDialog receive
        // posted events.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        showProgress(getResources().getString(R.string.ROOM_tip_1));
        // If a broadcaster room is open, checkRoomActivity has already finished this screen, so
        // the room info request is never sent.
        if (checkRoomActivity()) {
            getRoomInfo();
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        String extraMap = intent.getStringExtra("extraMap");
        // With extraMap present only the room number is taken from its JSON; pwdCanEntry, mMode2
        // and mVideoPath keep their defaults (false, MODE2_NORMAL, null).
        if (TextUtils.isEmpty(extraMap)) {
            mRoomNumber = intent.getStringExtra("roomnumber");
            pwdCanEntry = intent.getBooleanExtra("pwdentry", false);
            mMode2 = intent.getIntExtra("mode2", MODE2_NORMAL);
            mVideoPath = getIntent().getStringExtra("videopath");
        } else {
            try {
                JSONObject jsonObject = new JSONObject(extraMap);
                mRoomNumber = jsonObject.optString("roomnumber");
            } catch (JSONException e) {
                // Unparseable extraMap leaves a placeholder room number, so the request still goes
                // out.
                mRoomNumber = "-";
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Takes the same lock as the loader so a bitmap stored concurrently is either seen and
        // recycled here or recycled by the loader itself.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                BitmapData data;
                synchronized (WatchLiveActivity.this) {
                    // The shutdown check under the lock stops work once onDestroy has run.
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                }
                Bitmap bitmap = data.bitmap;
                // Decoding happens outside the lock; a bitmap already cached and not recycled is
                // reused instead.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.startshow_bg);
                    synchronized (WatchLiveActivity.this) {
                        // If the activity was destroyed during decoding, the new bitmap is
                        // recycled at once and never stored or posted.
                        if (mExecutorService.isShutdown()) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                // Delivered to onLoadBitmap on the main thread, since views may only be touched
                // there.
                EventBus.getDefault().post(data);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData bitmapData) {
        if (bitmapData != null) {
            Bitmap bitmap = bitmapData.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }
    }

    private void getRoomInfo() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.setAction("get_room_info");
        param.put("roomnumber", mRoomNumber);
        param.put("platform", "android");
        param.put("token", App.getApp().getUserInfo().token);
        // The success handler parses with Gson and calls onGetRoomInfo inside one try, so any
        // exception from either shows the parse error toast and closes the screen.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                finish();
            }

            @Override
            public void onSuccess(String t) {
                super.onSuccess(t);
                dismissProgress();
                try {
                    Gson gson = new Gson();
                    RoomInfo roomInfo = gson.fromJson(t, RoomInfo.class);
                    onGetRoomInfo(roomInfo);
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    finish();
                }
            }
        });

    }

    private boolean checkRoomActivity() {
        boolean ret = true;
        // An open AnchorActivity anywhere in the stack blocks entry; every ViewerActivity found is
        // finished so only the new room remains.
        for (Activity a : App.getApp().getActivityStack()) {
            if (a instanceof AnchorActivity) {
                showToastShort(getResources().getString(R.string.ROOM_tip_10));
                finish();
                ret = false;
            } else if (a instanceof ViewerActivity) {
                a.finish();
            }
        }
        return ret;
    }

    private void onGetRoomInfo(RoomInfo roomInfo) {
        mRoomInfo = roomInfo;
        // Video mode bypasses both the pay and password checks by presetting both flags.
        if (mMode2 == MODE2_VIDEO) {
            payModeCanEntry = true;
            pwdCanEntry = true;
        }
        // Root users skip the pay, password and block-level checks and go straight to mode
        // resolution.
        if (!App.getApp().getUserInfo().isRootUser()) {//管理员可以随便进入
            //先判断是否付费模式
            if (mRoomInfo.isPayMode()) {
                // Returns early; the dialog's confirm callback sets payModeCanEntry and calls this
                // method again.
                if (!payModeCanEntry) {//需要弹窗确认
                    showPayModeTipEntry();
                    return;
                }
            }
            //判断密码模式
            if (!TextUtils.isEmpty(roomInfo.pwd)) {
                if (!pwdCanEntry) {//需要弹窗输入密码
                    // Returns early; onActivityResult sets pwdCanEntry and reruns this method, so
                    // a paid room that needs a password passes the pay check, then this one, on
                    // separate runs.
                    PasswordEntryActivity.startFromForResult(WatchLiveActivity.this, roomInfo.pwd);
                    return;
                }
            }
            // Block level "0" allows messages, "1" refuses entry, and "2", any other value or null
            // disables messaging and shows the ROOM_tip_6 toast.
            if ("0".equals(roomInfo.blocklevel)) {//允许观众留言
                canSendMsg = true;
            } else if ("1".equals(roomInfo.blocklevel)) {//观众禁止进入房间
                showToastLong(getResources().getString(R.string.ROOM_tip_5));
                finish();
                return;
            } else if ("2".equals(roomInfo.blocklevel)) {//观众禁止留言
                canSendMsg = false;
            } else {
                canSendMsg = false;
            }
            if (!canSendMsg) {
                showToastLong(getResources().getString(R.string.ROOM_tip_6));
            }
        }
        //判断游戏模式
        if (mMode2 == MODE2_NORMAL) {
            if (mRoomInfo.isLiving()) {
                if (mRoomInfo.isAudioRoom()) {
                    mMode2 = MODE2_AUDIO;
                }
            } else {
                mMode2 = MODE2_REST;
            }
        } else if (mMode2 == MODE2_GAME) {

        } else if (mMode2 == MODE2_VIDEO) {

        } else if (mMode2 == MODE2_AUDIO) {

        } else if (mMode2 == MODE2_REST) {
            if (mRoomInfo.isLiving()) {
                mMode2 = MODE2_NORMAL;
                if (mRoomInfo.isAudioRoom()) {
                    mMode2 = MODE2_AUDIO;
                }

            }
        }

        if (mMode2 == MODE2_NORMAL) {
            toFullScreenPullActivity();
        } else if (mMode2 == MODE2_GAME) {
            toGameRoomActivity();
        } else if (mMode2 == MODE2_VIDEO) {
            toVideoRoomActivity();
        } else if (mMode2 == MODE2_AUDIO) {
            toAudioPullActivity();
        } else if (mMode2 == MODE2_REST) {
            toRestRoomActivity();
        }

    }

    /**
     * Each to* method passes the room info and number, then finishes this screen so it does not
     * stay in the back stack.
     */
    private void toFullScreenPullActivity() {
        Intent intent = new Intent();
        intent.putExtra("roominfo", mRoomInfo);
        intent.putExtra("roomnumber", mRoomNumber);
        FullScreenPullActivity.startFrom(this, intent);
        finish();
    }

    private void toHalfScreenPullActivity() {
        Intent intent = new Intent();
        intent.putExtra("roominfo", mRoomInfo);
        intent.putExtra("roomnumber", mRoomNumber);
        HalfScreenPullActivity.startFrom(this, intent);
        finish();
    }

    private void toAudioPullActivity() {
        Intent intent = new Intent();
        intent.putExtra("roominfo", mRoomInfo);
        intent.putExtra("roomnumber", mRoomNumber);
        AudioPullActivity.startFrom(this, intent);
        finish();
    }

    private void toGameRoomActivity() {
        Intent intent = new Intent();
        intent.putExtra("roominfo", mRoomInfo);
        intent.putExtra("roomnumber", mRoomNumber);
        WebGameRoomActivity.startFrom(this, intent);
        finish();
    }

    private void toVideoRoomActivity() {
        Intent intent = new Intent();
        intent.putExtra("roominfo", mRoomInfo);
        intent.putExtra("roomnumber", mRoomNumber);
        // Only video entry forwards the path received from the launching intent.
        intent.putExtra("videopath", mVideoPath);
        VideoRoomActivity.startFrom(this, intent);
        finish();
    }

    private void toRestRoomActivity() {
        Intent intent = new Intent();
        intent.putExtra("roominfo", mRoomInfo);
        intent.putExtra("roomnumber", mRoomNumber);
        RestRoomActivity.startFrom(this, intent);
        finish();
    }

    private void showPayModeTipEntry() {
        dialogData.postPayModeInTip();
    }

    /**
     * Any DialogData not tagged PAYMODE_IN_TIP is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDialog(DialogData dialogData) {
        if (dialogData.tag != DialogData.PAYMODE_IN_TIP) {
            return;
        }
        // The dialog and its text are built once from mRoomInfo; later shows reuse them. Example:
        // with room_price "10" the tip is PayMode_txt_5 followed by PayMode_txt_4, "10" and the
        // balance name; an empty price leaves just PayMode_txt_5.
        if (mPayModeInTip == null) {
            mPayModeInTip = new PaymodeTipDialog(this);
            String room_price = !TextUtils.isEmpty(mRoomInfo.room_price) ? getResources().getString(R.string.PayMode_txt_4) + mRoomInfo.room_price + App.getApp().getAppConfig().balance_name : "";
            mPayModeInTip.setTip(getResources().getString(R.string.PayMode_txt_5) + room_price);
            mPayModeInTip.setListener(new PaymodeTipDialog.PaymodeListener() {
                @Override
                public void onConfirm() {
                    payModeCanEntry = true;
                    onGetRoomInfo(mRoomInfo);

                }

                @Override
                public void onCancel() {
                    payModeCanEntry = false;
                    finish();
                }
            });
        }
        mPayModeInTip.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 16 is handled. RESULT_OK reruns routing with the password check
        // passed, and any other result closes the screen.
        if (requestCode == 16) {
            if (resultCode == Activity.RESULT_OK) {
                pwdCanEntry = true;
                onGetRoomInfo(mRoomInfo);
            } else {
                pwdCanEntry = false;
                finish();
            }
        }
    }

}
