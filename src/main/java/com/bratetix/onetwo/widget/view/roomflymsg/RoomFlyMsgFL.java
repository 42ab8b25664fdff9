/*
 * Shows floating message banners that slide across this container. showFlyMsg hands each item to a
 * pool thread, where fillItemFromExtra parses the extra's fields into the item and loadBitmap
 * downloads the background if needed. loadBitmap then decodes the background into the shared
 * bitmapCache and posts the item on EventBus. onCallToShowFlyMsg receives the item on the main
 * thread, builds a FlyMsgView, positions it and animates it. bitmapCache is guarded by bitmapLock
 * and downloadingFiles by downloadLock, since both pool and main threads touch them. Items are
 * shown only while the container is registered on the bus, and new calls are dropped after
 * unregisterBus.
 */
package com.bratetix.onetwo.widget.view.roomflymsg;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bratetix.live.entity.CostumFlyMsgExtra;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.net.HttpClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.BitmapUtil;
import lib.util.DisplayUtils;
import lib.util.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomFlyMsgFL extends FrameLayout {


    /**
     * Decoded backgrounds keyed by item.filename, so banners that share a background share one
     * bitmap.
     */
    private HashMap<String, Bitmap> bitmapCache;

    /**
     * Count of banners on screen for each filename; once it reaches zero the cached bitmap is
     * removed and recycled.
     */
    private HashMap<String, Integer> showCounts;

    /**
     * Absolute temp paths currently being downloaded, letting a second worker wait instead of
     * writing the same file at once.
     */
    private ArrayList<String> downloadingFiles;

    /**
     * Created lazily on the first showFlyMsg; a cached pool starts threads as tasks arrive.
     */
    private ExecutorService executor;

    private final Object downloadLock = new Object();

    private final Object bitmapLock = new Object();

    public RoomFlyMsgFL(@NonNull Context context) {
        super(context);
    }

    public RoomFlyMsgFL(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RoomFlyMsgFL(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomFlyMsgFL(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Assumes the parent is a RelativeLayout and edits its params in place.
     */
    public void setBottomHeight(int bottomheight) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.bottomMargin = bottomheight;
    }

    public void setHorizontalMargins(int leftMargin, int rightMargin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.leftMargin = leftMargin;
        params.rightMargin = rightMargin;
    }

    /**
     * Calls made while paused are dropped, not queued.
     */
    public void showFlyMsg(CostumFlyMsgExtra extra, FlyMsgItem item) {
        if (paused) {
            return;
        }
        prepareAndDownload(extra, item);
    }

    /**
     * True from unregisterBus until the next registerBus.
     */
    private boolean paused = false;

    /**
     * Stops the pool, clears the show counts and recycles every cached bitmap under bitmapLock.
     */
    public void release() {
        if (executor != null) {
            executor.shutdown();
            executor.shutdownNow();
        }
        if (showCounts != null) {
            showCounts.clear();
        }
        synchronized (bitmapLock) {
            if (bitmapCache != null) {
                Collection<Bitmap> values = bitmapCache.values();
                for (Bitmap bitmap : values) {
                    if (bitmap != null) {
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
                bitmapCache.clear();
            }
        }
    }

    public void registerBus() {
        EventBus.getDefault().register(this);
        paused = false;
    }

    public void unregisterBus() {
        EventBus.getDefault().unregister(this);
        paused = true;
    }

    private void prepareAndDownload(final CostumFlyMsgExtra extra, final FlyMsgItem item) {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // If a numeric field fails to parse, the exception ends this task before
                // loadBitmap, so nothing is posted for this item.
                fillItemFromExtra(extra, item);

                loadBitmap(item);
            }
        });

    }

    private void fillItemFromExtra(CostumFlyMsgExtra extra, FlyMsgItem item) {
        // For the HONGBAO type an empty message is replaced with a string resource.
        if (item.type == FlyMsgItem.HONGBAO && TextUtils.isEmpty(item.msg)) {
            item.msg = getResources().getString(R.string.ROOM_tip_20);
        }

        item.bg_url = ApiEndpoints.resolveSfmBgUrl(extra.getBg());
        // The raw bg value is the file name under both storage dirs and the cache key.
        item.filename = extra.getBg();
        item.skiproomnumber = extra.getSkiproomnumber();

        ArrayList<CostumFlyMsgExtra.Colorz> colors = extra.getColors();
        if (colors != null && colors.size() != 0) {
            ArrayList<MColor> mColors = new ArrayList<>();
            for (CostumFlyMsgExtra.Colorz z : colors) {
                MColor mc = new MColor();
                mc.color = z.getColor();
                // Integer.valueOf and the other parses throw NumberFormatException on non-numeric
                // text.
                mc.start = Integer.valueOf(z.getStart());
                mc.end = Integer.valueOf(z.getEnd());
                mColors.add(mc);
            }
            item.colors = mColors;
        }

        item.txtsize = Float.valueOf(extra.getSize());
        item.txtcolor = extra.getColor();
        item.paddingleft = Integer.valueOf(extra.getPl());
        item.paddingright = Integer.valueOf(extra.getPr());
        item.paddingtop = Integer.valueOf(extra.getSizeTop());
        item.staytime = Long.valueOf(extra.getStaytime());
        item.nl = Integer.valueOf(extra.getNl());
        item.nt = Integer.valueOf(extra.getNt());
        item.nr = Integer.valueOf(extra.getNr());
        item.nb = Integer.valueOf(extra.getNb());
        item.positiony = Float.valueOf(extra.getPos());
        item.avatarsize = Integer.valueOf(extra.getAsize());
        item.avatar_marleft = Integer.valueOf(extra.getAleft());
        item.avatar_martop = Integer.valueOf(extra.getAtop());

    }

    private void loadBitmap(FlyMsgItem item) {
        synchronized (downloadLock) {
            if (downloadingFiles == null) {
                downloadingFiles = new ArrayList<>();
            }
        }
        File f = new File(StoragePaths.ROOM_DIR + item.filename);
        File tmp_file = new File(StoragePaths.ROOM_TEMP_DIR + item.filename);
        // Rejects a filename that resolves outside the storage dirs, for example one containing
        // "..", and marks the item as failed.
        if (!isInsideDir(StoragePaths.ROOM_DIR, f) || !isInsideDir(StoragePaths.ROOM_TEMP_DIR, tmp_file)) {
            item.success = false;
            return;
        }

        item.bg_file = f.getAbsolutePath();
        // Success is assumed when the file already exists; the download result replaces it
        // otherwise.
        item.success = true;
        if (!f.exists()) {
            // wait while the same file is already being downloaded
            while (true) {
                synchronized (downloadLock) {
                    if (!downloadingFiles.contains(tmp_file.getAbsolutePath())) {
                        downloadingFiles.add(tmp_file.getAbsolutePath());
                        break;
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
            // The download goes to the temp file and is copied to the final path only after it
            // reports success.
            boolean downloadResult = HttpClient.getInstance().downloadFileSync(item.bg_url, tmp_file.getAbsolutePath(), new HttpCallback());
            if (downloadResult) {
                item.success = FileUtil.tryCopyFile(tmp_file.getAbsolutePath(), f.getAbsolutePath());
            } else {
                item.success = false;
            }
            // The claim is released whether the download succeeded or failed, so waiting workers
            // can go on.
            synchronized (downloadLock) {
                downloadingFiles.remove(tmp_file.getAbsolutePath());
            }
        }

        if (item.success) {
            Bitmap bitmap;
            synchronized (bitmapLock) {
                if (bitmapCache == null) {
                    bitmapCache = new HashMap<>();
                }
                // A background is decoded once per filename; any Throwable, out-of-memory errors
                // included, is swallowed and leaves the bitmap null, so nothing is posted.
                bitmap = bitmapCache.get(item.filename);
                if (bitmap == null) {
                    try {
                        bitmap = BitmapUtil.decodeFile(item.bg_file);
                        bitmapCache.put(item.filename, bitmap);
                    } catch (Throwable e) {
                    }
                }
            }
            if (bitmap != null) {
                // ThreadMode.MAIN on the subscriber delivers this post to onCallToShowFlyMsg on
                // the main thread.
                EventBus.getDefault().post(item);
            }
        }
    }


    /**
     * Canonical paths resolve ".." and symlinks; the trailing separator stops base /data/room from
     * matching /data/room2/x.png while /data/room/x.png passes. An IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallToShowFlyMsg(final FlyMsgItem item) {
        Bitmap bitmap;
        synchronized (bitmapLock) {
            // The bitmap is decoded again if it was removed or recycled after the worker posted,
            // e.g. when an earlier banner with the same background finished.
            bitmap = bitmapCache.get(item.filename);
            if (bitmap == null || bitmap.isRecycled()) {
                try {
                    bitmap = BitmapUtil.decodeFile(item.bg_file);
                    bitmapCache.put(item.filename, bitmap);
                } catch (Throwable e) {
                }
            }
        }
        if (showCounts == null) {
            showCounts = new HashMap<>();
        }
        Integer count = showCounts.get(item.filename);
        // Two banners with the same background give a count of 2; each animation end takes one
        // off.
        if (count == null || count <= 0) {
            count = 1;
        } else {
            count++;
        }
        showCounts.put(item.filename, count);

        final FlyMsgView flyMsgView = new FlyMsgView(getContext());
        flyMsgView.bind(item, bitmap);
        addView(flyMsgView);
        if (listener != null) {
            flyMsgView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onFlyMsgClick(item);
                }
            });
        }

        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getContext());
        float screenWidth = dm.widthPixels;
        // Starts one screen width to the right, just off screen.
        flyMsgView.setTranslationX(screenWidth);
        float positiony = item.positiony;
        // A positiony outside 0 to 100, or NaN, picks a random y from 1/10 to 3/5 of the height,
        // e.g. 100 up to 600 for a 1000-pixel container.
        if (!(positiony >= 0 && positiony <= 100)) {
            int min = getHeight() / 10;
            min *= 1;
            int max = getHeight() / 5;
            max *= 3;
            int next = (int) (min + Math.random() * (max - min));
            flyMsgView.setTranslationY(next);
        } else {
            // A percentage of the container height, clamped so the banner's bottom stays inside,
            // e.g. height 1000, positiony 95 and banner 150 give 950, clamped to 850.
            int py = (int) (positiony * getHeight() / 100);
            if ((py + flyMsgView.getMyHeight()) > getHeight()) {
                py = getHeight() - flyMsgView.getMyHeight();
            }
            flyMsgView.setTranslationY(py);
        }

        // slides in, stays for most of the duration, then slides out to the left
        ObjectAnimator moveIn = ObjectAnimator.ofFloat(flyMsgView, "translationX", screenWidth, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f
                , 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f - screenWidth);
        // The keyframes are spaced evenly over staytime, so each slide takes one interval; adding
        // or removing zero entries changes how long the slides take.
        moveIn.setDuration(item.staytime);
        moveIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // The view is removed, its count is decremented and the bitmap is recycled at
                    // zero; any exception here is swallowed.
                    removeView(flyMsgView);

                    Integer count = showCounts.get(item.filename);
                    count--;
                    showCounts.put(item.filename, count);
                    if (count <= 0) {
                        Bitmap remove;
                        synchronized (bitmapLock) {
                            remove = bitmapCache.remove(item.filename);
                        }
                        if (remove != null) {
                            if (!remove.isRecycled()) {
                                remove.recycle();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        moveIn.start();
    }

    /**
     * A click handler is attached only to banners created while a listener is set.
     */
    public interface FlyMsgClickListener {
        public void onFlyMsgClick(FlyMsgItem item);
    }

    private FlyMsgClickListener listener;

    public void setListener(FlyMsgClickListener listener) {
        this.listener = listener;
    }
}
