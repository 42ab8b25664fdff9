/*
 * Hosts a four-page banner of fragments that share one BitmapData of two background bitmaps
 * decoded on a worker thread. afterOnCreate starts the load, passes the current bitmapData to each
 * fragment, and sets up the pager with a scaling transformer. The worker creates the data under
 * the activity's lock, decodes each missing bitmap outside it, stores the result under the lock,
 * and posts the data on EventBus after each bitmap step. onDestroy shuts the executor down and
 * recycles both bitmaps inside one locked block. A worker that stores after that point sees the
 * shutdown and recycles its own bitmap instead.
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
import com.bratetix.onetwo.module.personal.shouyi.game.GamePointFragment;
import com.bratetix.onetwo.module.personal.shouyi.live.LivePointFragment;
import com.bratetix.onetwo.module.personal.shouyi.record.TixianRecordActivity;
import com.bratetix.onetwo.module.personal.shouyi.tuiguang.TuiGuangPointFragment;
import com.bratetix.onetwo.module.personal.shouyi.xingtan.XingTanPointFragment;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;
import lib.util.PhoneUtil;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.transform.ABaseTransformer;

import org.greenrobot.eventbus.EventBus;

public class MyShouYiActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_withdrawrecord;
    private ImageView iv_kefu;
    private ConvenientBanner cb_banner;
    /**
     * Cached pool for the bitmap load; its shutdown flag tells the worker the activity has been
     * destroyed.
     */
    private ExecutorService mExecutorService;
    /**
     * One object shared by all four fragments and the worker; created by the worker and nulled in
     * onDestroy after recycling.
     */
    private BitmapData bitmapData;

    public static void startFrom(Context context, Intent it) {
        if (it == null) {
            it = new Intent(context, MyShouYiActivity.class);
        } else {
            it.setClass(context, MyShouYiActivity.class);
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
        // bitmapData is created by the worker, so these fragments may get null if it has not run
        // yet; all four get the same reference.
        BaseFragment fragment1 = new LivePointFragment(bitmapData);
        BaseFragment fragment2 = new GamePointFragment(bitmapData);
        BaseFragment fragment3 = new XingTanPointFragment(bitmapData);
        BaseFragment fragment4 = new TuiGuangPointFragment(bitmapData);
        pages.add(fragment1);
        pages.add(fragment2);
        pages.add(fragment3);
        pages.add(fragment4);
        ShouYiPagerAdapter adapter1 = new ShouYiPagerAdapter(this, getSupportFragmentManager(), pages);
        cb_banner.setAdapter(adapter1);
        // The ViewPager keeps up to four pages on each side of the current one alive.
        cb_banner.getViewPager().setOffscreenPageLimit(4);
        cb_banner.getViewPager().setPageTransformer(true, new ShouYiPageTransformer());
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
        // Shutdown and recycling share one locked block, so no locked worker phase can run between
        // them.
        synchronized (this) {
            if (mExecutorService != null) {
                mExecutorService.shutdown();
                mExecutorService.shutdownNow();
            }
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

    private class ShouYiPagerAdapter extends BaseBannerFragmentAdapter<BaseFragment> {

        public ShouYiPagerAdapter(Context context, FragmentManager fm, ArrayList<BaseFragment> list) {
            super(context, fm, list);
        }
    }

    /**
     * Reuses the pool if present; bitmaps already set and not recycled are skipped.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // Decodes the backgrounds off the main thread and posts the data after each one
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                final BitmapData data;
                // The locked phase only checks for shutdown and creates or picks up the shared
                // data.
                synchronized (MyShouYiActivity.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                }
                // The existing bitmap is read without the lock; the lock is taken only around
                // storing a newly decoded one.
                Bitmap bitmap1 = data.bitmap1;
                if(bitmap1 ==null || bitmap1.isRecycled()){
                    // Decoding happens outside the lock, so onDestroy is not kept waiting on it.
                    Bitmap bmp = BitmapUtil.decodeResource(getResources(), R.drawable.shouyibg1);
                    synchronized (MyShouYiActivity.this) {
                        // If the activity was destroyed during decoding, the fresh bitmap is
                        // recycled and nothing more is posted.
                        if (mExecutorService.isShutdown()) {
                            if (bmp != null) {
                                bmp.recycle();
                            }
                            return;
                        }
                        data.bitmap1 = bmp;
                    }
                }
                // Posted after the first step whether or not a decode happened, so subscribers see
                // bitmap1 before bitmap2 is ready.
                EventBus.getDefault().post(data);

                Bitmap bitmap2 = data.bitmap2;
                if(bitmap2 ==null || bitmap2.isRecycled()){
                    Bitmap bmp = BitmapUtil.decodeResource(getResources(), R.drawable.shouyibg2);
                    synchronized (MyShouYiActivity.this) {
                        if (mExecutorService.isShutdown()) {
                            if (bmp != null) {
                                bmp.recycle();
                            }
                            return;
                        }
                        data.bitmap2 = bmp;
                    }
                }
                // This second post carries the data with bitmap2 filled in as well.
                EventBus.getDefault().post(data);
            }
        });
    }

    /**
     * Scales and slides side pages toward the centre. For example, position -0.5 gives scale 0.7,
     * a pivot at 0.8 of the height and a shift of +0.1675 widths. A position of magnitude 1 or
     * more hits the floors of scale 0.5 and pivot 0.6.
     */
    private class ShouYiPageTransformer extends ABaseTransformer {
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

            // Translation is not clamped and keeps growing in proportion to position.
            float translationX = -0.335f * position * page.getWidth();

            page.setTranslationX(translationX);

            // Opacity is reset to full on every transform.
            page.setAlpha(1);
        }
    }
}
