/*
 * End-of-live summary screen. It shows the viewer count passed in the intent, plus the fans and
 * points gained, computed as fresh totals minus the start values from the intent. afterOnCreate
 * decodes the background on an executor and delivers it as a BitmapData event. It shows cached
 * user info, then fetches the user from the server. Whatever the result, it posts the cached
 * UserInfo, so onUserInfoChange recomputes the gains. The loader and onDestroy share the activity
 * lock over bitmapData and the executor, so a bitmap is never left unrecycled after destroy.
 */
package com.bratetix.onetwo.module.room.anchor.finish;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.HttpClient.ActionParam;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.InfoView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FinishActivity extends BaseActivity {

    private TextView tv_backhome;// 返回首页
    private ImageView iv_bg;

    private TextView tv_fans;// 新增粉丝
    private TextView tv_point;
    private TextView tv_point_align;

    private TextView tv_viewercount;// 观看次数

    private AvatarView avatarView;
    private InfoView infoView;

    private String mViewerCount;
    private String mPoint;
    private String mFansCount;
    private ExecutorService mExecutorService;
    private BitmapData bitmapData;

    /**
     * Reuses the caller's intent so its viewercount, point and fanscount extras arrive here. With
     * a null intent there are no extras, and showInfo treats both start values as 0.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, FinishActivity.class);
        } else {
            intent.setClass(context, FinishActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_anchor_finish);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // All three extras are strings; point and fanscount are the totals at the start of the
        // live.
        mViewerCount = intent.getStringExtra("viewercount");// 观众数量
        mPoint = intent.getStringExtra("point");
        mFansCount = intent.getStringExtra("fanscount");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the subscriber methods are in place before anything
        // the base onCreate runs.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // loadBitmap returns at once, and the background arrives later through onLoadBitmap.
        // Cached info is shown before the progress indicator, which getUserInfo dismisses on every
        // outcome.
        loadBitmap();
        showBaseInfo();
        showProgress();
        getUserInfo();
    }


    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = findViewById(R.id.iv_bg);
        tv_backhome = findViewById(R.id.tv_backhome);
        tv_fans = findViewById(R.id.tv_fans);
        tv_point = findViewById(R.id.tv_point);
        tv_point_align = findViewById(R.id.tv_point_align);
        tv_viewercount = findViewById(R.id.tv_viewercount);

        infoView = findViewById(R.id.infoView);
        avatarView = findViewById(R.id.avatarView);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Label text followed by the configured point name.
        tv_point_align.setText(getResources().getString(R.string.ROOM_txt_25) + App.getApp().getAppConfig().point_name);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_backhome.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_backhome:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Same lock as the loader: either the loader stores its bitmap first and it is recycled
        // here, or it sees the executor shut down and recycles its own.
        synchronized (this) {
            if (mExecutorService != null) {
                // shutdownNow also interrupts a running decode; after this, isShutdown is true for
                // the loader's check.
                mExecutorService.shutdown();
                mExecutorService.shutdownNow();
            }
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                // Cleared so a loader that locks after this starts from a new holder instead of a
                // recycled bitmap.
                bitmapData = null;
            }
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void getUserInfo() {
        ActionParam params = new ActionParam();
        params.put("token", App.getApp().getUserInfo().token);
        // On failure only the progress indicator and a toast are shown; showInfo is not triggered,
        // so the gain fields keep their layout text.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/users?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String msg) {
                try {
                    User user = new Gson().fromJson(msg, User.class);
                    // The code is compared as the string "200". Any other code, or a parse failure
                    // (including a null user from an empty body), leaves the cached info
                    // unchanged.
                    if (user.getApi_code().equals("200")) {
                        saveUserInfo(user);
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
                // Posted in every success case, so the summary is computed even when saving was
                // skipped, using the cached totals.
                EventBus.getDefault().post(App.getApp().getUserInfo());
                dismissProgress();
            }
        });

    }

    /**
     * Runs on the main thread for any UserInfo posted while this screen is registered, not only
     * the one from getUserInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo user) {
        showInfo();
    }

    /**
     * Filled from the cached user before the network result, so the header does not wait for the
     * request.
     */
    private void showBaseInfo() {
        avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(App.getApp().getUserInfo().userid, App.getApp().getUserInfo().update_avatar_time));
        avatarView.setVipTime(App.getApp().getUserInfo().vip_util);

        infoView.setNickStyle(150, getResources().getColor(R.color.finish_live_name));
        infoView.setNick(App.getApp().getUserInfo().nickname);
        infoView.setGender(App.getApp().getUserInfo().gender);
        infoView.setLevel(App.getApp().getUserInfo().rank_id);
        tv_viewercount.setText(mViewerCount);
    }

    // Shows the gain since the live started: current totals minus the values passed in, never below zero.
    private void showInfo() {
        long startPoint = 0;
        try {
            // Unparsable or missing strings (null, "", "12.5") leave 0. A 0 start value makes the
            // gain equal to the full current total.
            startPoint = Long.valueOf(mPoint);
        } catch (Exception e) {
        }
        long point = 0;
        try {
            point = Long.valueOf(App.getApp().getUserInfo().totalpoint);
        } catch (Exception e) {
        }
        long startFans = 0;
        try {
            startFans = Long.valueOf(mFansCount);
        } catch (Exception e) {
        }

        long fans = 0;
        try {
            fans = Long.valueOf(App.getApp().getUserInfo().fans_num);
        } catch (Exception e) {
        }

        // Example: start point "1200", current total "1500", gain 300. If the current total is
        // lower than the start, or fails to parse, the result is clamped to 0.
        point = point - startPoint;
        fans = fans - startFans;
        if (point < 0) {
            point = 0;
        }
        if (fans < 0) {
            fans = 0;
        }

        tv_fans.setText(String.valueOf(fans));
        tv_point.setText(String.valueOf(point));
    }

    /**
     * Recycled bitmaps are skipped because onDestroy may recycle between the post and this
     * delivery.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null) {
            Bitmap bitmap = data.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_bg.setImageBitmap(bitmap);
            }
        }

    }

    /**
     * The executor is created lazily and kept in a field so onDestroy can shut it down; decoding
     * runs off the main thread.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                BitmapData data;
                // The shared holder is created or fetched under the lock that onDestroy also
                // takes.
                synchronized (FinishActivity.this) {
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                }
                // An already decoded, live bitmap is reused instead of decoding again.
                if (data.bitmap == null || data.bitmap.isRecycled()) {
                    Bitmap bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.playfinishbg);
                    synchronized (FinishActivity.this) {
                        // If the activity was destroyed during the decode, the new bitmap is
                        // recycled here and nothing is posted.
                        if (mExecutorService.isShutdown()) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                // Posted outside the lock; delivery happens on the main thread through
                // onLoadBitmap.
                EventBus.getDefault().post(data);
            }
        });
    }
}
