/*
 * Hosts a single-page banner and prepares two background bitmaps for it on a worker thread.
 * afterOnCreate starts the load, builds one LivePoint1Fragment with the shared BitmapData, and
 * installs the pager adapter and a scaling page transformer. The worker creates the BitmapData
 * under the activity's lock, decodes each drawable outside the lock, stores it, and posts the same
 * object on EventBus after each step. onDestroy shuts the executor down, then recycles both
 * bitmaps and drops the data under the same lock. A worker that then finds the executor shut down
 * recycles what it just decoded instead of storing it.
 */
package com.bratetix.onetwo.module.personal.shouyi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseBannerFragmentAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.module.personal.shouyi.live.LivePoint1Fragment;
import com.bratetix.onetwo.module.personal.shouyi.record.TixianRecordActivity;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;
import lib.util.PhoneUtil;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.transform.ABaseTransformer;

import org.greenrobot.eventbus.EventBus;

public class MyShouYi1Activity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_withdrawrecord;
    private ImageView iv_kefu;
    private ConvenientBanner cb_banner;
    /**
     * Cached thread pool used only for the bitmap load; its shutdown state is how the worker
     * learns the activity is gone.
     */
    private ExecutorService mExecutorService;
    /**
     * Shared by the fragment and the worker; the worker creates and fills it under the activity's
     * lock, and onDestroy nulls it after recycling.
     */
    private BitmapData bitmapData;

    public static void startFrom(Context context, Intent it) {
        if (it == null) {
            it = new Intent(context, MyShouYi1Activity.class);
        } else {
            it.setClass(context, MyShouYi1Activity.class);
        }
        context.startActivity(it);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_myshouyi);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        ArrayList<BaseFragment> pages = new ArrayList<>();
        // bitmapData is created inside the worker, so depending on timing this may pass null; the
        // posted events carry the same object once it exists.
        BaseFragment fragment1 = new LivePoint1Fragment(bitmapData);
        pages.add(fragment1);
        ShouYi1PagerAdapter adapter1 = new ShouYi1PagerAdapter(this, getSupportFragmentManager(), pages);
        cb_banner.setAdapter(adapter1);
        // The ViewPager keeps one page on each side of the current one alive.
        cb_banner.getViewPager().setOffscreenPageLimit(1);
        cb_banner.getViewPager().setPageTransformer(true, new ShouYi1PageTransformer());
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_withdrawrecord = (TextView) findViewById(R.id.tv_withdrawrecord);
        iv_kefu = (ImageView) findViewById(R.id.iv_kefu);
        cb_banner = (ConvenientBanner) findViewById(R.id.cb_banner);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_kefu.setOnClickListener(this);
        tv_withdrawrecord.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_withdrawrecord:
                TixianRecordActivity.startFrom(this, null);
                break;
            case R.id.iv_kefu:
                PhoneUtil.dial(this, App.getApp().getAppConfig().kefu_phone_number);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow after shutdown also tries to interrupt a running task; either way, the
        // worker sees isShutdown at its next locked check.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Recycling runs under the same lock as the worker's stores, and shutdown has already
        // happened, so no bitmap can be stored after this block.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap1 = bitmapData.bitmap1;
                if (bitmap1 != null && !bitmap1.isRecycled()) {
                    bitmap1.recycle();
                }
                Bitmap bitmap2 = bitmapData.bitmap2;
                if (bitmap2 != null && !bitmap2.isRecycled()) {
                    bitmap2.recycle();
                }
                bitmapData = null;
            }
        }
        super.onDestroy();
    }

    private class ShouYi1PagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public ShouYi1PagerAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> list) {
            super(context, fm, list);
        }
    }

    /**
     * Reuses the pool if present; a bitmap that is already set and not recycled is not decoded
     * again.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // Decodes the backgrounds off the main thread and posts the data after each one
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                BitmapData data;
                boolean need1;
                // First locked phase: return if destroyed, create the shared data if needed, and
                // decide whether bitmap1 must be decoded.
                synchronized (MyShouYi1Activity.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                    Bitmap bitmap1 = data.bitmap1;
                    need1 = bitmap1 == null || bitmap1.isRecycled();
                }
                // Decoding runs outside the lock, so onDestroy is not held up waiting for it.
                Bitmap bmp1 = need1 ? BitmapUtil.decodeResource(getResources(), R.drawable.shouyibg1) : null;
                boolean need2;
                // Shutdown is checked again because onDestroy may have run during decoding; in
                // that case the new bitmap is recycled, not stored.
                synchronized (MyShouYi1Activity.this) {
                    if (mExecutorService.isShutdown()) {
                        if (bmp1 != null) {
                            bmp1.recycle();
                        }
                        return;
                    }
                    if (need1) {
                        data.bitmap1 = bmp1;
                    }
                    // Posted even when bitmap1 was already present, so subscribers get the data
                    // after the first step.
                    EventBus.getDefault().post(data);
                    Bitmap bitmap2 = data.bitmap2;
                    need2 = bitmap2 == null || bitmap2.isRecycled();
                }

                Bitmap bmp2 = need2 ? BitmapUtil.decodeResource(getResources(), R.drawable.shouyibg2) : null;
                // Final phase mirrors the second for bitmap2, then posts the data again with both
                // bitmaps set.
                synchronized (MyShouYi1Activity.this) {
                    if (mExecutorService.isShutdown()) {
                        if (bmp2 != null) {
                            bmp2.recycle();
                        }
                        return;
                    }
                    if (need2) {
                        data.bitmap2 = bmp2;
                    }
                    EventBus.getDefault().post(data);
                }
            }
        });
    }

    /**
     * Shrinks side pages and slides them toward the centre. At position 0: scale 0.9, pivot at
     * full height, no shift. At position 0.5: scale 0.7, pivot at 0.8 of the height, shift of
     * -0.1675 widths. From position 1 on, scale stays at 0.5 and the pivot at 0.6.
     */
    private class ShouYi1PageTransformer extends ABaseTransformer {
        @Override
        protected void onTransform(View page, float position) {
            float pivotYFraction = -0.4f * Math.abs(position) + 1;
            if (pivotYFraction < 0.6f) {
                pivotYFraction = 0.6f;
            }
            page.setPivotX(page.getWidth() * 0.5f);
            page.setPivotY(page.getHeight() * pivotYFraction);

            float scaleRatio = -0.4f * Math.abs(position) + 0.9f;
            if (scaleRatio < 0.5f) {
                scaleRatio = 0.5f;
            }

            page.setScaleX(scaleRatio);
            page.setScaleY(scaleRatio);

            // Translation has no clamp; it grows by -0.335 page widths per unit of position.
            float translationX = -0.335f * position * page.getWidth();

            page.setTranslationX(translationX);

            // Alpha is set to 1 so pages stay fully opaque at every position.
            page.setAlpha(1);
        }
    }
}
