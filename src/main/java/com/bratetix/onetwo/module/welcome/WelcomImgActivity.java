/*
 * Shows a cached launcher image with a skip countdown, then opens Main2Activity. The "picpath"
 * extra is reduced to its file name and looked up under StoragePaths.PICTURE_DIR. If the file
 * exists, a pool thread decodes it, posts a BitmapData for display and then posts a TimeData tick
 * once a second. If it is absent, the image is downloaded for a later launch and this screen is
 * skipped. The countdown, the skip label and a missing path all exit through nextActivity, whose
 * isExited flag lets Main2Activity start at most once.
 */
package com.bratetix.onetwo.module.welcome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.module.main.Main2Activity;
import com.bratetix.onetwo.net.HttpClient;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.BitmapUtil;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WelcomImgActivity extends BaseActivity {
    private ImageView iv_welcome;
    private TextView tv_skip;
    private BitmapData bitmapData;
    private TimeData timeData;
    private int delayTime = 3;//启动页显示的时间长度
    /**
     * Skip-label prefix, loaded from resources in afterOnCreate before any tick can arrive.
     */
    private String txt = "";
    private ExecutorService mExecutorService;
    private String mLauncherImg;
    /**
     * volatile because the worker loop reads it while the UI thread's skip click sets it through
     * nextActivity.
     */
    private volatile boolean isExited = false;

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, WelcomImgActivity.class);
        } else {
            intent.setClass(context, WelcomImgActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_welcomimg);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mLauncherImg = intent.getStringExtra("picpath");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        txt = getResources().getString(R.string.Welcome_txt_1);
        // With no image path there is nothing to show, so the screen exits at once.
        if (TextUtils.isEmpty(mLauncherImg)) {
            nextActivity();
            return;
        }
        String[] strings = mLauncherImg.split("/");
        // Only the last path segment names the local file; for example, a path ending in
        // "/img/start.png" maps to PICTURE_DIR + "start.png".
        String fileName = strings[strings.length - 1];
        File file = new File(StoragePaths.PICTURE_DIR + fileName);
        if (file.exists()) {
            loadBitmap(file.getAbsolutePath());
        } else {
            HttpClient httpClient = HttpClient.getInstance();
            // The download only fills the cache for a future launch; this launch continues without
            // waiting for it.
            httpClient.downloadFile(mLauncherImg, file.getAbsolutePath(), new HttpCallback());//下载下次更新启动图
            nextActivity();
        }
    }

    private void loadBitmap(String absolutePath) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Reuses a bitmap already decoded unless it has been recycled.
                if (bitmapData == null) {
                    bitmapData = new BitmapData();
                }
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = BitmapUtil.decodeFile(absolutePath);
                    bitmapData.bitmap = bitmap;
                }
                if (timeData == null) {
                    timeData = new TimeData();
                }
                timeData.time = delayTime + "";
                EventBus.getDefault().post(bitmapData);
                // Each pass sleeps one second, shows the current value and then decrements it.
                // With delayTime 3, the label reads 3, 2, 1, 0 over about four seconds before
                // exiting. A skip sets isExited, which ends the loop at its next check.
                while (delayTime >= 0 && !isExited) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    timeData.time = delayTime + "";
                    EventBus.getDefault().post(timeData);
                    delayTime--;
                }
                // After a skip, this call finds isExited already set and does nothing.
                nextActivity();
            }
        });

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData bitmapData) {
        if (bitmapData == null) {
            return;
        }
        Bitmap bitmap = bitmapData.bitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        iv_welcome.setImageBitmap(bitmap);
        DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(this);
        float screenWidth = displayMetrics.widthPixels;
        float screenHeight = displayMetrics.heightPixels;

        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();

        // Scales the image to cover the screen while keeping its aspect ratio. On a 1080x1920
        // screen, a 1080x1080 image gives tempHeight 1080 < 1920, so it becomes 1920x1920 and
        // overflows the width. A 720x1280 image gives tempHeight 1920 and fills the screen exactly
        // at 1080x1920.
        float tempHeight = screenWidth / bitmapWidth * bitmapHeight;
        if (tempHeight < screenHeight) {
            float tempWidth = screenHeight / bitmapHeight * bitmapWidth;
            iv_welcome.getLayoutParams().width = (int) tempWidth;
            iv_welcome.getLayoutParams().height = (int) screenHeight;
        } else {
            iv_welcome.getLayoutParams().width = (int) screenWidth;
            iv_welcome.getLayoutParams().height = (int) tempHeight;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeNotify(TimeData timeData) {
        if (timeData == null) {
            return;
        }
        // Shows the prefix text, a space and the remaining seconds.
        tv_skip.setText(txt + " " + timeData.time);
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            // shutdownNow also interrupts a countdown thread that is sleeping.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Recycles the decoded image and drops the holder.
        if (bitmapData != null) {
            Bitmap bitmap = bitmapData.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmapData = null;
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_welcome = (ImageView) findViewById(R.id.iv_welcome);
        tv_skip = (TextView) findViewById(R.id.tv_skip);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_skip.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_skip:
                nextActivity();
                break;
        }
    }

    /**
     * synchronized plus the flag let only the first caller, from either the worker thread or the
     * UI thread, start Main2Activity and finish.
     */
    private synchronized void nextActivity() {
        if (!isExited) {
            isExited = true;
            Main2Activity.startFrom(this, null);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back skips the default handling and goes to App.exitApplication(false) instead.
        App.getApp().exitApplication(false);
    }

}
