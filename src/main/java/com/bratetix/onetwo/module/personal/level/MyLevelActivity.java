/*
 * Shows the user's level, level name and experience progress from the user info held by App, and
 * decodes a badge image off the main thread. The worker and onDestroy share one BitmapData and an
 * mDestroyed flag, both guarded by the activity's monitor, so a bitmap decoded after teardown is
 * recycled instead of stored. The finished holder is posted on the default EventBus and drawn by
 * onLoadBitmap on the main thread.
 */
package com.bratetix.onetwo.module.personal.level;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.entity.UserLevel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.progressbar.roundcorner.RoundCornerProgressBar;
import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyLevelActivity extends BaseActivity {

    private ImageView iv_back;
    private ImageView iv_large;
    private TextView tv_level;
    private TextView tv_levelname;
    private TextView tv_exp;
    private RoundCornerProgressBar progress;


    /**
     * Reuses a caller's intent, keeping its extras, and only retargets it to this activity; a null
     * intent is replaced by a new one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, MyLevelActivity.class);
        } else {
            intent.setClass(context, MyLevelActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mylevel);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before any bitmap load is submitted, because EventBus delivers a post
        // only to subscribers registered when it is made.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        showInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_large = (ImageView) findViewById(R.id.iv_large);
        tv_level = (TextView) findViewById(R.id.tv_level);
        tv_levelname = (TextView) findViewById(R.id.tv_levelname);
        tv_exp = (TextView) findViewById(R.id.tv_exp);
        progress = (RoundCornerProgressBar) findViewById(R.id.progress);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }


    private ExecutorService mExecutorService;
    /**
     * Shared with the worker thread and touched only inside blocks synchronized on this activity.
     * mDestroyed is set once under the same lock.
     */
    private BitmapData bitmapData;
    private boolean mDestroyed;

    @Override
    protected void onDestroy() {

        if (mExecutorService != null) {
            // shutdown stops new submissions and shutdownNow interrupts a running task. A decode
            // that still completes is caught by the worker's mDestroyed check.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        // This uses the same monitor as the worker's synchronized blocks. A bitmap stored before
        // this block is recycled here, and one decoded after it is recycled by the worker.
        synchronized (this) {
            mDestroyed = true;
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

    private void showInfo() {
        UserInfo userinfo = App.getApp().getUserInfo();
        if (TextUtils.isEmpty(userinfo.rank_id)) {
            tv_level.setText("LV 1");
            tv_levelname.setText("1级");
            progress.setMax(100);
            progress.setProgress(0);
            tv_exp.setText("0/0");
        } else {
            // An unknown rank_id yields null and leaves the views as the layout set them.
            UserLevel level_info = App.getApp().getLevel(userinfo.rank_id);
            if (level_info != null) {
                tv_levelname.setText(level_info.name);
                tv_level.setText("LV " + level_info.level);
                // Progress is measured within the level's range: min "100", max "300" and exp
                // "150" give 50/200. Non-numeric strings throw NumberFormatException.
                long exp = Long.parseLong(userinfo.exp) - Long.parseLong(level_info.min);
                long max = Long.parseLong(level_info.max) - Long.parseLong(level_info.min);
                tv_exp.setText(exp + "/" + max);
                progress.setMax(max);
                progress.setProgress(exp);
            }
        }

    }

    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                BitmapData data;
                Bitmap bitmap;
                // The worker takes a snapshot under the lock and decodes outside it, so onDestroy
                // is never held up by a decode.
                synchronized (MyLevelActivity.this) {
                    if (mDestroyed) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                    bitmap = data.bitmap;
                }

                // A live bitmap from an earlier load is reused; only a missing or recycled one is
                // decoded again.
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.badge);
                    synchronized (MyLevelActivity.this) {
                        // The activity may have been destroyed during the decode; nothing else
                        // holds this new bitmap, so it is recycled here.
                        if (mDestroyed) {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                // Posted from the worker thread; the ThreadMode.MAIN subscriber receives it on the
                // main thread.
                EventBus.getDefault().post(data);
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData bmpData) {
        if (bmpData != null) {
            Bitmap bitmap = bmpData.bitmap;
            // Skips a holder whose bitmap was never set or has been recycled.
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_large.setImageBitmap(bitmap);
            }
        }
    }
}
