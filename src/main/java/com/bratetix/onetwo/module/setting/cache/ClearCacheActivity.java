/*
 * Shows the on-disk size of three cache groups and clears a group when its row is tapped. Every
 * size read and every clear runs on a cached thread pool created on first use. The task computes
 * the size string off the main thread, stores it in that group's event object, and posts the
 * object. A main-thread subscriber for each event type copies the stored string into the row's
 * text. A per-group generation counter lets only the newest task for a group publish, so an older
 * read that finishes late cannot overwrite a newer result. Sizes are shown in K, M or G with at
 * most two decimals, cut rather than rounded.
 */
package com.bratetix.onetwo.module.setting.cache;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.net.ImageLoader;

import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * 清除缓存界面
 */

public class ClearCacheActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_temp;
    private TextView tv_pic;
    private TextView tv_lux;
    private LinearLayout picLL;
    private LinearLayout luxLL;
    private LinearLayout tempLL;

    /**
     * Created by whichever task method runs first, and stopped in onDestroy.
     */
    private ExecutorService mExecutorService;
    /**
     * Each event object is both the posted event and the lock for its group's size field and
     * generation counter.
     */
    private PicCacheData picCacheData = new PicCacheData();
    private LuxCacheData luxCacheData = new LuxCacheData();
    private TempCacheData tempCacheData = new TempCacheData();
    // Guarded by picCacheData; only the latest picture size task may write its result.
    private int picGeneration;
    // Guarded by luxCacheData; only the latest lux size task may write its result.
    private int luxGeneration;
    // Guarded by tempCacheData; only the latest temp size task may write its result.
    private int tempGeneration;

    public static void startFrom(Context context) {
        Intent intent = new Intent(context, ClearCacheActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_clearcache);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        // The three reads are independent tasks and may finish in any order.
        picSize();
        luxSize();
        tempSize();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_pic = (TextView) findViewById(R.id.tv_pic);
        picLL = (LinearLayout) findViewById(R.id.picLL);
        tv_temp = (TextView) findViewById(R.id.tv_temp);
        tempLL = (LinearLayout) findViewById(R.id.tempLL);
        tv_lux = (TextView) findViewById(R.id.tv_lux);
        luxLL = (LinearLayout) findViewById(R.id.luxLL);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        picLL.setOnClickListener(this);
        tempLL.setOnClickListener(this);
        luxLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.picLL:
                clearPic();
                break;
            case R.id.luxLL:
                clearLux();
                break;
            case R.id.tempLL:
                clearTemp();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mExecutorService != null) {
            // shutdown stops queued tasks from starting, and shutdownNow also interrupts running
            // ones.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void picSize() {
        // This text stays until the task posts its result.
        tv_pic.setText(this.getResources().getString(R.string.Setting_txt_10));
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        final int generation;
        synchronized (picCacheData) {
            // Each submit takes a new number. For example, picSize takes 1, and a tap then makes
            // clearPic take 2. If task 1 finishes last, it sees 1 != 2 and drops its result.
            generation = ++picGeneration;
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // The slow directory walk happens outside the lock; only the check and the store
                // are locked.
                String result = cachePicSize();
                synchronized (picCacheData) {
                    if (generation != picGeneration) {
                        return;
                    }
                    picCacheData.size = result;
                }
                // Posting happens after the lock is released, so the subscriber never runs while
                // the lock is held.
                EventBus.getDefault().post(picCacheData);
            }
        });
    }

    private void clearPic() {
        tv_pic.setText(this.getResources().getString(R.string.Cache_txt_5));
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        final int generation;
        synchronized (picCacheData) {
            generation = ++picGeneration;
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // The disk cache is emptied and GLIDE_DIR deleted before measuring, so the posted
                // size reflects the state after deletion.
                ImageLoader.clearDiskCache(ClearCacheActivity.this);
                FileUtil.deleteFile(StoragePaths.GLIDE_DIR);
                String result = cachePicSize();
                synchronized (picCacheData) {
                    if (generation != picGeneration) {
                        return;
                    }
                    picCacheData.size = result;
                }
                EventBus.getDefault().post(picCacheData);
            }
        });

        // Runs on the calling thread right after submit, without waiting for the disk task.
        ImageLoader.clearMemory(ClearCacheActivity.this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCacheSizeChange(PicCacheData data) {
        // Reads the field rather than the parameter. They are the same object, since only
        // picCacheData is posted for this type.
        tv_pic.setText(picCacheData.size);
    }

    private void luxSize() {
        tv_lux.setText(this.getResources().getString(R.string.Setting_txt_10));

        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        final int generation;
        synchronized (luxCacheData) {
            generation = ++luxGeneration;
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                String result = cacheLuxSize();
                synchronized (luxCacheData) {
                    if (generation != luxGeneration) {
                        return;
                    }
                    luxCacheData.size = result;
                }
                EventBus.getDefault().post(luxCacheData);
            }
        });

    }

    private void clearLux() {
        tv_lux.setText(this.getResources().getString(R.string.Cache_txt_5));
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        final int generation;
        synchronized (luxCacheData) {
            generation = ++luxGeneration;
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Deletes the same directory that cacheLuxSize measures.
                FileUtil.deleteFile(StoragePaths.ROOM_DIR);
                String result = cacheLuxSize();
                synchronized (luxCacheData) {
                    if (generation != luxGeneration) {
                        return;
                    }
                    luxCacheData.size = result;
                }
                EventBus.getDefault().post(luxCacheData);
            }
        });

        // The in-memory image cache is also cleared here, right after submit.
        ImageLoader.clearMemory(ClearCacheActivity.this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCacheSizeChange(LuxCacheData data) {
        // Reads luxCacheData.size, the object posted for this event type.
        tv_lux.setText(luxCacheData.size);
    }

    private void tempSize() {
        tv_temp.setText(this.getResources().getString(R.string.Setting_txt_10));

        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        final int generation;
        synchronized (tempCacheData) {
            generation = ++tempGeneration;
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                String result = cacheTempSize();
                synchronized (tempCacheData) {
                    if (generation != tempGeneration) {
                        return;
                    }
                    tempCacheData.size = result;
                }
                EventBus.getDefault().post(tempCacheData);
            }
        });

    }

    private void clearTemp() {
        tv_temp.setText(this.getResources().getString(R.string.Cache_txt_5));

        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        final int generation;
        synchronized (tempCacheData) {
            generation = ++tempGeneration;
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // Deletes the two directories whose sizes cacheTempSize adds together.
                FileUtil.deleteFile(StoragePaths.TEMP_DIR);
                FileUtil.deleteFile(StoragePaths.ROOM_TEMP_DIR);
                String result = cacheTempSize();
                synchronized (tempCacheData) {
                    if (generation != tempGeneration) {
                        return;
                    }
                    tempCacheData.size = result;
                }
                EventBus.getDefault().post(tempCacheData);
            }
        });

        ImageLoader.clearMemory(ClearCacheActivity.this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCacheSizeChange(TempCacheData data) {
        // Reads tempCacheData.size, the object posted for this event type.
        tv_temp.setText(tempCacheData.size);
    }

    /**
     * Keeps at most two digits after the dot and drops the rest without rounding. For example,
     * 1.23456 becomes "1.23" plus the unit, and 0.0 becomes "0.0".
     */
    private String fixSize(float data, String danwei) {
        String result = "";
        // BigDecimal.toPlainString removes exponent notation. For example, the float text "1.0E-4"
        // becomes "0.00010", which is then cut to "0.00".
        String s = new BigDecimal(String.valueOf(data)).toPlainString();
        String[] temp = s.split("\\.");
        if ((temp != null ? temp.length : 0) != 2) {
            // If the plain text has no dot, it is used whole with the unit added.
            result = s + danwei;
        } else {
            String dianhoubufen = temp[1];
            if (dianhoubufen.length() > 2) {
                dianhoubufen = dianhoubufen.substring(0, 2);
            }
            result = temp[0] + "." + dianhoubufen + danwei;
        }
        return result;
    }

    /**
     * Each threshold is strict, so exactly 1024 bytes falls to the last branch and shows "1.0K".
     * For example, 1536 bytes gives "1.5K", 3145728 bytes gives "3.0M", and 512 bytes gives
     * "0.5K".
     */
    private String cachePicSize() {
        final long size = FileUtil.getSize(StoragePaths.GLIDE_DIR);
        final long MB = 1024 * 1024;
        // Evaluated in int arithmetic, and 2^30 fits below Integer.MAX_VALUE.
        final long GB = 1024 * 1024 * 1024;
        final long KB = 1024;
        String result = "";
        if (size > GB) {
            float data = (float) size / GB;
            result = fixSize(data, "G");
        } else if (size > MB) {
            float data = (float) size / MB;
            result = fixSize(data, "M");
        } else if (size > KB) {
            float data = (float) size / KB;
            result = fixSize(data, "K");
        } else {
            float data = (float) size / KB;
            result = fixSize(data, "K");
        }
        return result;
    }

    private String cacheLuxSize() {
        // Uses the same unit rules as cachePicSize, applied to ROOM_DIR.
        final long size = FileUtil.getSize(StoragePaths.ROOM_DIR);
        final long MB = 1024 * 1024;
        final long GB = 1024 * 1024 * 1024;
        final long KB = 1024;
        String result = "";
        if (size > GB) {
            float data = (float) size / GB;
            result = fixSize(data, "G");
        } else if (size > MB) {
            float data = (float) size / MB;
            result = fixSize(data, "M");
        } else if (size > KB) {
            float data = (float) size / KB;
            result = fixSize(data, "K");
        } else {
            float data = (float) size / KB;
            result = fixSize(data, "K");
        }
        return result;
    }

    private String cacheTempSize() {
        // Both temp directories are summed before choosing a unit. For example, 614400 + 614400
        // bytes is 1228800, which is over MB and gives 1.171875, shown as "1.17M".
        final long size = FileUtil.getSize(StoragePaths.TEMP_DIR) + FileUtil.getSize(StoragePaths.ROOM_TEMP_DIR);
        final long MB = 1024 * 1024;
        final long GB = 1024 * 1024 * 1024;
        final long KB = 1024;
        String result = "";
        if (size > GB) {
            float data = (float) size / GB;
            result = fixSize(data, "G");
        } else if (size > MB) {
            float data = (float) size / MB;
            result = fixSize(data, "M");
        } else if (size > KB) {
            float data = (float) size / KB;
            result = fixSize(data, "K");
        } else {
            float data = (float) size / KB;
            result = fixSize(data, "K");
        }
        return result;
    }
}
