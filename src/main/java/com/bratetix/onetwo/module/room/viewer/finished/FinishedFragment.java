/*
 * End screen that shows a count taken from the fragment arguments over a background image decoded
 * off the main thread. loadBitmap decodes the drawable on a cached thread pool into a shared
 * BitmapData and posts it on EventBus, and onLoadBitmap receives it on the main thread and sets it
 * on iv_bg. onCreate registers the fragment with EventBus before calling super.onCreate, and
 * onDestroy unregisters it after shutting the pool down and recycling the bitmap under the same
 * lock the decode task holds. The back-home button is reported through BackHomeListener.
 */
package com.bratetix.onetwo.module.room.viewer.finished;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FinishedFragment extends BaseFragment {

    private String mCount;

    private RelativeLayout parentRL;
    private ImageView iv_bg;
    private TextView tv_count;
    private TextView tv_backhome;

    private BackHomeListener listener;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_anchor_bye);
    }

    @Override
    protected void onGetBundle(Bundle b) {
        super.onGetBundle(b);
        // Null when the argument is absent; afterOnCreate then shows "0".
        mCount = b.getString("count");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        // A null or empty count is shown as "0".
        if (TextUtils.isEmpty(mCount)) {
            mCount = "0";
        }
        tv_count.setText(mCount);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = findViewById(R.id.parentRL);
        iv_bg = findViewById(R.id.iv_bg);
        tv_count = findViewById(R.id.tv_count);
        tv_backhome = findViewById(R.id.tv_backhome);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_backhome.setOnClickListener(this);
        // Clicks on parentRL have no case in the switch below and reach only super.onClick.
        parentRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_backhome:
                if (listener != null) {
                    listener.onBackHome();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        if (mExecutorService != null) {
            // shutdownNow drops queued decode tasks and interrupts a running one; a task already
            // waiting for the lock sees isShutdown and returns.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Holds the same lock as the decode task, so the bitmap is never recycled while a decode
        // is in progress, and a task that enters afterwards returns without decoding again.
        synchronized (this) {
            if (bitmapData != null) {
                if (bitmapData.bitmap != null && !bitmapData.bitmap.isRecycled()) {
                    bitmapData.bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Created on the first loadBitmap call and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;

    /**
     * Written by the worker thread and cleared by onDestroy, both under the fragment's lock.
     */
    private BitmapData bitmapData;

    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        final Resources resources = getActivity().getResources();
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (FinishedFragment.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    // Reuses an existing live bitmap, so repeated loads decode the drawable only
                    // once.
                    if (bitmapData.bitmap == null || bitmapData.bitmap.isRecycled()) {
                        bitmapData.bitmap = BitmapUtil.decodeResource(resources, R.drawable.playfinishbg);
                    }
                    // Because onLoadBitmap uses ThreadMode.MAIN, posting from this worker thread
                    // has EventBus deliver the event on the main thread.
                    EventBus.getDefault().post(bitmapData);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData bitmapData) {
        // The bitmap may have been recycled by onDestroy between the post and this delivery, so it
        // is checked again before use.
        if (bitmapData != null && bitmapData.bitmap != null && !bitmapData.bitmap.isRecycled()) {
            iv_bg.setImageBitmap(bitmapData.bitmap);
        }
    }

    public static interface BackHomeListener {
        void onBackHome();
    }

    public void setListener(BackHomeListener listener) {
        this.listener = listener;
    }
}
