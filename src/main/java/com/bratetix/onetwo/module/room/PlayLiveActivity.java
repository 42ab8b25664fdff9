/*
 * Short-lived launcher for the user's own broadcast: it shows a background and a progress message,
 * refuses to start while another AnchorActivity is open, fetches room info for the user's own room
 * number, then forwards the setup extras to a full-screen, audio or screen push activity chosen by
 * mode2 and finishes. onGetIntent reads the extras that the to*PushActivity methods later copy
 * forward. The background bitmap is decoded on a pool thread and delivered to onLoadBitmap through
 * EventBus; the loader and onDestroy both synchronize on the activity instance and share
 * mDestroyed so that a bitmap decoded after teardown is recycled.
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
import com.bratetix.onetwo.module.room.anchor.AudioPushActivity;
import com.bratetix.onetwo.module.room.anchor.FullScreenPushActivity;
import com.bratetix.onetwo.module.room.anchor.ScreenPushActivity;
import com.bratetix.onetwo.module.room.base.AnchorActivity;
import com.bratetix.onetwo.module.room.base.ViewerActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.HttpClient.ActionParam;
import com.bratetix.onetwo.pojo.room.RoomInfo;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayLiveActivity extends BaseActivity {

    private ImageView iv_bg;

    /**
     * Reuses the caller's intent when one is given, so its extras (mode2, gameid, title and so on)
     * reach onGetIntent; setClass retargets it to this activity.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, PlayLiveActivity.class);
        } else {
            intent.setClass(context, PlayLiveActivity.class);
        }
        context.startActivity(intent);
    }


    /**
     * Guarded by the activity's own monitor, which both the loader and onDestroy lock.
     */
    private BitmapData bitmapData;
    /**
     * Set once in onDestroy; the loader checks it before and after decoding.
     */
    private boolean mDestroyed;
    private ExecutorService mExecutorService;
    public static final int MODE1_NORMAL = 0;
    public static final int MODE1_BOTTOMGAME = 1;
    public static final int MODE1_FULLGAME = 2;
    public static final int MODE1_FULLBOTTOMGAME = 3;
    /**
     * Chosen by the mode2 extra; onGetRoomInfo handles 0, 1 and 3.
     */
    private int mMode2 = MODE2_NORMAL;
    public static final int MODE2_NORMAL = 0;
    public static final int MODE2_AUDIO = 1;//语音直播模式
    public static final int MODE2_SCREEN = 3;//屏幕直播模式

    private String mGameId;
    private String mTitle;
    private String mTag;
    private String mPwd;
    private String mCity;
    private boolean mEnableLocation;
    private boolean mIsPayMode;//是否收费模式

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mMode2 = intent.getIntExtra("mode2", MODE2_NORMAL);
        mGameId = intent.getStringExtra("gameid");
        mTitle = intent.getStringExtra("title");
        mTag = intent.getStringExtra("tagid");
        mPwd = intent.getStringExtra("roompwd");
        mCity = intent.getStringExtra("cityname");
        // Location is on unless the caller turns it off, and pay mode is off unless the caller
        // turns it on.
        mEnableLocation = intent.getBooleanExtra("enablelocation", true);
        mIsPayMode = intent.getBooleanExtra("ispaymode", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the subscription exists before the base class's
        // creation work; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_playlive);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The bitmap load starts before the anchor check, so the background is decoded even when
        // this screen closes at once.
        loadBitmap();
        showProgress(getResources().getString(R.string.ROOM_tip_1));
        // When another AnchorActivity is open, checkRoomActivity has already called finish, and no
        // room request is sent.
        if (!checkRoomActivity()) {
            return;
        }
        getRoomInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = findViewById(R.id.iv_bg);
    }

    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                BitmapData data;
                // Snapshot of the holder taken under the activity lock, which is released before
                // the decode.
                synchronized (PlayLiveActivity.this) {
                    if (mDestroyed) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                }
                Bitmap bm = data.bitmap;
                // An existing, unrecycled bitmap is posted again without a second decode.
                if (bm == null || bm.isRecycled()) {
                    bm = BitmapUtil.decodeResource(getResources(), R.drawable.startshow_bg);
                    synchronized (PlayLiveActivity.this) {
                        // If onDestroy ran during the decode, the fresh bitmap is recycled here
                        // because no other code would release it.
                        if (mDestroyed) {
                            if (bm != null && !bm.isRecycled()) {
                                bm.recycle();
                            }
                            return;
                        }
                        data.bitmap = bm;
                    }
                }
                // Delivered on the main thread to onLoadBitmap; PasswordEntryActivity does not
                // receive it, because it subscribes to a different event class.
                EventBus.getDefault().post(data);
            }
        });

    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            // shutdownNow interrupts a decode that is still running.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Locks the same monitor as the loader, so the flag change and the recycle cannot
        // interleave with the loader's check and store.
        synchronized (this) {
            mDestroyed = true;
            if (bitmapData != null) {
                Bitmap bm = bitmapData.bitmap;
                if (bm != null) {
                    if (!bm.isRecycled()) {
                        bm.recycle();
                    }
                }
                bitmapData = null;
            }
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bm = data.bitmap;
            // The bitmap may be recycled between the post and this delivery, so a recycled bitmap
            // is skipped.
            if (bm != null && !bm.isRecycled()) {
                iv_bg.setImageBitmap(bm);
            }
        }
    }

    private void getRoomInfo() {
        ActionParam param = new ActionParam();
        param.setAction("get_room_info");
        // Requests the user's own room, using their usernumber as the room number.
        param.put("roomnumber", App.getApp().getUserInfo().usernumber);
        param.put("platform", "android");
        param.put("token", App.getApp().getUserInfo().token);
        // gameid is sent only when the caller supplied a non-empty one.
        if (!TextUtils.isEmpty(mGameId)) {
            param.put("gameid", mGameId);
        }
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                // On a network failure the launcher closes, because there is nothing to forward.
                finish();
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                dismissProgress();
                try {
                    // The catch covers both the Gson parse and onGetRoomInfo, so any exception
                    // while starting the push screen also shows the parse-error toast and
                    // finishes.
                    RoomInfo info = new Gson().fromJson(result, RoomInfo.class);
                    onGetRoomInfo(info);
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    finish();
                }
            }
        });
    }

    private boolean checkRoomActivity() {
        boolean noPush = true;
        List<Activity> list = App.getApp().getActivityStack();
        // The loop does not stop at the first AnchorActivity, so every ViewerActivity in the stack
        // is still finished and the toast can repeat once per anchor. An empty stack returns true.
        for (int i = 0; i < list.size(); i++) {
            Activity rm = list.get(i);
            if (rm instanceof AnchorActivity) {
                showToastShort(getResources().getString(R.string.ROOM_tip_10));
                finish();
                noPush = false;
            } else if (rm instanceof ViewerActivity) {
                // Any open viewer is closed so that the user stops watching before broadcasting.
                rm.finish();
            }
        }
        return noPush;
    }

    private void onGetRoomInfo(RoomInfo info) {
        // A mode2 value outside 0, 1 and 3 matches no branch, so no push screen starts and this
        // activity stays open.
        if (mMode2 == MODE2_NORMAL) {//全屏模式
            toFullPushActivity(info);
        } else if (mMode2 == MODE2_AUDIO) {//语音模式
            toAudioPushActivity(info);
        } else if (mMode2 == MODE2_SCREEN) {//屏幕推送模式
            toScreenPushActivity(info);
        }
    }

    private void toFullPushActivity(RoomInfo info) {
        Intent intent = new Intent();
        intent.putExtra("gameid", mGameId);
        intent.putExtra("title", mTitle);
        intent.putExtra("tagid", mTag);
        intent.putExtra("roompwd", mPwd);
        // An empty city falls back to the default string and is stored back into mCity.
        if (TextUtils.isEmpty(mCity)) {
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        intent.putExtra("cityname", mCity);
        intent.putExtra("enablelocation", mEnableLocation);
        // Only the full-screen path forwards ispaymode; the audio and screen paths omit it.
        intent.putExtra("ispaymode", mIsPayMode);
        intent.putExtra("roominfo", info);
        intent.putExtra("roomnumber", App.getApp().getUserInfo().usernumber);
        FullScreenPushActivity.startFrom(this, intent);
        // Finishing removes this launcher from the back stack once the push screen is started.
        finish();
    }

    private void toAudioPushActivity(RoomInfo info) {
        Intent intent = new Intent();
        intent.putExtra("gameid", mGameId);
        intent.putExtra("title", mTitle);
        intent.putExtra("tagid", mTag);
        intent.putExtra("roompwd", mPwd);
        if (TextUtils.isEmpty(mCity)) {
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        intent.putExtra("cityname", mCity);
        intent.putExtra("enablelocation", mEnableLocation);
        intent.putExtra("roominfo", info);
        intent.putExtra("roomnumber", App.getApp().getUserInfo().usernumber);
        AudioPushActivity.startFrom(this, intent);
        finish();
    }

    private void toScreenPushActivity(RoomInfo info) {
        Intent intent = new Intent();
        intent.putExtra("gameid", mGameId);
        intent.putExtra("title", mTitle);
        intent.putExtra("tagid", mTag);
        intent.putExtra("roompwd", mPwd);
        if (TextUtils.isEmpty(mCity)) {
            mCity = getResources().getString(R.string.Location_failure_default);
        }
        intent.putExtra("cityname", mCity);
        intent.putExtra("enablelocation", mEnableLocation);
        intent.putExtra("roominfo", info);
        intent.putExtra("roomnumber", App.getApp().getUserInfo().usernumber);
        ScreenPushActivity.startFrom(this, intent);
        finish();
    }
}
