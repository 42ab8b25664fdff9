/*
 * Screen showing a background image over a card and a line built from the app config's balance
 * name and new-user reward. The background is decoded on a worker thread into a BalanceTipBitmap
 * holder, posted on the default EventBus and set on the main thread only if that holder is still
 * the one this activity owns. onInitViews sizes the card from the screen width, the back button
 * finishes the activity, and onDestroy stops the worker, recycles the bitmap under the activity's
 * lock and unregisters from the bus.
 */
package com.bratetix.onetwo.module.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BalanceTipActivity extends BaseActivity {

    private ImageView iv_back;
    private ImageView iv_bg;
    private TextView tv_balance;
    private RelativeLayout signbgRL;
    private BalanceTipBitmap bitmapData;
    private ExecutorService mExecutorService;


    /**
     * Explicit intent with no extras, so callers only need a Context.
     */
    public static void startFrom(Context context) {
        Intent intent = new Intent(context, BalanceTipActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_balancetip);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so the subscriber is on the bus before loadBitmap can
        // post; a non-sticky event posted with no subscriber would be dropped.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        showData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        signbgRL = (RelativeLayout) findViewById(R.id.signbgRL);
        tv_balance = (TextView) findViewById(R.id.tv_balance);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Card width is 80% of the screen width and height 1.273 times that width: at 1080px wide,
        // 864px by 1099px (864 * 1.273 = 1099.872, truncated).
        ViewGroup.LayoutParams params = signbgRL.getLayoutParams();
        params.width = (int) (DisplayUtils.getDisplayMetrics(this).widthPixels * 0.8f);
        params.height = (int) (params.width * 1.273F);
        signbgRL.setLayoutParams(params);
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
            case R.id.iv_back: {
                finish();
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow after shutdown also interrupts a decode already in progress.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        // Nulling bitmapData under the lock is what makes the worker's identity check fail, so a
        // decode finishing after this point recycles its bitmap instead of storing it.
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

    /**
     * One background task per call on a lazily created pool. A holder that already has a live
     * bitmap is posted again without decoding; otherwise the drawable is decoded outside the lock
     * and stored only if bitmapData is still the holder taken at the start.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                BalanceTipBitmap data;
                synchronized (BalanceTipActivity.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BalanceTipBitmap();
                    }
                    data = bitmapData;
                }
                // Stays null when the holder already has a live bitmap, and the store below then
                // leaves that bitmap in place.
                Bitmap bitmap = null;
                if (data.bitmap == null || data.bitmap.isRecycled()) {
                    bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.getbalance);
                }
                synchronized (BalanceTipActivity.this) {
                    // The holder is no longer this activity's, because onDestroy has nulled the
                    // field, so the new bitmap is recycled and nothing is posted.
                    if (bitmapData != data) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                        return;
                    }
                    if (bitmap != null) {
                        data.bitmap = bitmap;
                    }
                }
                // Sent outside the lock; onLoadBitmap checks identity and recycling again on the
                // main thread, since onDestroy may run in between.
                EventBus.getDefault().post(data);
            }
        });
    }

    /**
     * Any BalanceTipBitmap on the default bus arrives here. A null or recycled bitmap, or one not
     * held by this screen, is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BalanceTipBitmap data) {
        if (data != null && data == bitmapData && data.bitmap != null && !data.bitmap.isRecycled()) {
            iv_bg.setImageBitmap(data.bitmap);
        }
    }

    /**
     * Joins the configured balance name, a "+" and the new-user reward with no spaces: a name "N"
     * and a reward of 100 give "N+100".
     */
    private void showData() {
        tv_balance.setText(App.getApp().getAppConfig().balance_name + "+" + App.getApp().getAppConfig().new_user_reward);
    }
}
