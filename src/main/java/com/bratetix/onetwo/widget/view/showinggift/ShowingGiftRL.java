/*
 * Shows incoming gifts on two gift views, merging repeats from the same sender and queuing the
 * rest. enqueueGift adds to a pending list that one background worker drains: it fetches and
 * unpacks a gift's assets when the stored config version differs, decides whether the gift plays
 * as a flash effect, then schedules it into a free view, the view already showing the same gift
 * from the same sender, or an overflow queue. A hide event frees a view and starts a dispatcher
 * that retries queued gifts every 100 ms until both queues are empty. Display calls go through the
 * event bus onto the main thread.
 */
package com.bratetix.onetwo.widget.view.showinggift;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bratetix.live.entity.SGGInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.shop.Gift;
import com.bratetix.onetwo.pojo.shop.HorseGroup;
import com.bratetix.onetwo.pojo.shop.HorseItem;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.DateUtils;
import lib.util.FileStreamUtil;
import lib.util.FileUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ShowingGiftRL extends RelativeLayout {
    /**
     * Overflow queues for gifts that found no free or matching view; which one a gift lands in
     * follows the side rule in scheduleGift.
     */
    private ConcurrentLinkedQueue<SGGInfo> leftQueue;
    private ConcurrentLinkedQueue<SGGInfo> rightQueue;
    /**
     * Gift currently occupying each view; null marks the view as free. Read and written only while
     * this object's lock is held.
     */
    private SGGInfo leftGift;
    private SGGInfo rightGift;
    private long intervalMillis = 100; //默认间隔100毫秒

    private LinearLayout container;
    private RelativeLayout.LayoutParams containerParams;
    private ShowingGiftView leftGiftView;
    private ShowingGiftView rightGiftView;

    private boolean dispatching = false;// 是否已经在派发数据
    /**
     * Created lazily by whichever worker starts first, then shared by the pending worker and the
     * dispatcher.
     */
    private ExecutorService executor;
    private int activeSide = 1; // 1为左，2为右

    /**
     * Gifts awaiting asset preparation; the head stays in the list while it is being processed.
     */
    private ArrayList<SGGInfo> pendingGifts;
    /**
     * Gift and horse catalogues, read from preferences on first use and never reloaded here.
     */
    private ArrayList<Gift> giftList;
    private ArrayList<HorseGroup> horseGroups;
    /**
     * Ids whose assets are being fetched, so a second request for the same id waits instead of
     * downloading twice.
     */
    private ArrayList<String> loadingGiftIds;
    /**
     * paused stops the pending worker after its current gift; pendingRunning records that a
     * pending worker exists.
     */
    private boolean paused = false;
    private boolean pendingRunning = false;

    public ShowingGiftRL(Context context) {
        super(context);
        init();
    }

    public ShowingGiftRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowingGiftRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ShowingGiftRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflating with this as parent but without attaching yields RelativeLayout params from
        // the XML, which the cast below and setGiftHeight rely on; addView then attaches it.
        container = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_showinggift, this, false);
        addView(container);

        containerParams = (LayoutParams) container.getLayoutParams();

        leftGiftView = container.findViewById(R.id.gift1);
        rightGiftView = container.findViewById(R.id.gift2);
        // Both views start hidden until a gift is shown.
        leftGiftView.setVisibility(View.INVISIBLE);
        rightGiftView.setVisibility(View.INVISIBLE);

        leftQueue = new ConcurrentLinkedQueue<>();
        rightQueue = new ConcurrentLinkedQueue<>();
    }

    public void setGiftHeight(int height) {
        // Raises the gift area by setting the container's bottom margin; reassigning the params
        // makes the layout pick up the change.
        containerParams.bottomMargin = height;
        container.setLayoutParams(containerParams);
    }

    public synchronized void enqueueGift(SGGInfo info) {
        // Callable from any thread; the lock orders these adds against the worker's reads and
        // removes.
        if (pendingGifts == null) {
            pendingGifts = new ArrayList<>();
        }
        pendingGifts.add(info);
        // Starts the worker only when none is running; later gifts are picked up by its running
        // loop, which removes a gift only after handling it.
        if (!pendingRunning) {
            startPendingThread();
        }
    }

    //第一个队长优先，第一个效果播完后播第二个效果，第二个效果播完后播第一个效果，如没有新效果停止
    private void scheduleGift(SGGInfo info) {
        info.setTime(DateUtils.now());

        // Overflow goes to the left queue whenever it is empty, otherwise to the right queue if
        // that is empty; when both hold gifts the previous side is kept. Example: left holds one
        // gift and right is empty, so activeSide becomes 2 and an overflowing gift joins the right
        // queue.
        if (leftQueue.size() == 0) {
            activeSide = 1;//leftQueue=0时收到左边礼物，left优先
        } else if (rightQueue.size() == 0) {
            activeSide = 2;
        }
        if (activeSide == 1) {
            showOnView(info, leftQueue);
        } else {
            showOnView(info, rightQueue);
        }
    }

    private boolean isLeftEmpty() {
        return leftGift == null;
    }

    private boolean isRightEmpty() {
        return rightGift == null;
    }

    private boolean isSameAsLeft(SGGInfo info) {
        // A gift continues the left display only if both gift id and sender id match; callers must
        // check isLeftEmpty first because leftGift is dereferenced.
        return info.getGiftid().equals(leftGift.getGiftid()) && info.getFromid().equals(leftGift.getFromid());
    }

    private boolean isSameAsRight(SGGInfo info) {
        return info.getGiftid().equals(rightGift.getGiftid()) && info.getFromid().equals(rightGift.getFromid());
    }

    /***
     * 准备展示礼物
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowGift(ShowGiftData data) {
        // Runs on the main thread because the event is posted from the worker threads; a new gift
        // starts the view's display, a repeat only replaces its info.
        if (data.isnew) {
            data.showingGiftView.show(data.sggInfo);
        } else {
            data.showingGiftView.setSgginfo(data.sggInfo);
        }

    }

    public void register() {
        // Must be called to receive show and hide events; it also unpauses and restarts the
        // pending worker if gifts piled up while paused.
        leftGiftView.register();
        rightGiftView.register();
        EventBus.getDefault().register(this);
        // The lock makes the running check and the start atomic with enqueueGift, so two pending
        // workers are not started.
        synchronized (this) {
            paused = false;
            if (!pendingRunning && pendingGifts != null && pendingGifts.size() > 0) {
                startPendingThread();
            }
        }
    }

    public void unregister() {
        // Stops event delivery and pauses the pending worker, which exits at its next check and
        // leaves remaining gifts for register to resume.
        leftGiftView.unregister();
        rightGiftView.unregister();
        EventBus.getDefault().unregister(this);
        paused = true;
    }

    public void release() {
        // Drops queued overflow gifts and stops both workers; shutdownNow interrupts running
        // tasks. Pending gifts are not cleared.
        leftQueue.clear();
        rightQueue.clear();
        if (executor != null) {
            executor.shutdown();
            executor.shutdownNow();
        }
        leftGiftView.release();
        rightGiftView.release();
    }

    private synchronized void startDispatchThread() {
        // The flag is set here and cleared only by the loop, both under this object's lock, so at
        // most one dispatcher runs and a hide event after the loop exits starts a new one.
        if (dispatching == false) {
            dispatching = true;
            if (executor == null) {
                executor = Executors.newCachedThreadPool();
            }
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        synchronized (ShowingGiftRL.this) {
                            // Exits only when both queues are empty; while both views stay busy
                            // the loop keeps cycling.
                            if (leftQueue.size() + rightQueue.size() == 0) {
                                dispatching = false;//队列中数据为空时才关闭
                                return;
                            }
                        }
                        long st = DateUtils.now();

                        // This side choice guarantees the polled queue is non-empty: left empty
                        // means poll the right, right empty means poll the left, and with both
                        // non-empty either works. A gift that still finds no view is added to the
                        // other queue, so it moves between sides each pass. Example: right holds A
                        // and left is empty, so A is polled from right and, if both views show
                        // other gifts, lands in left; on the next pass right is empty and A moves
                        // back.
                        if (leftQueue.size() == 0) {
                            activeSide = 1;//leftQueue=0时收到左边礼物，left优先
                        } else if (rightQueue.size() == 0) {
                            activeSide = 2;
                        }

                        if (activeSide == 1) {
                            showOnView(rightQueue.poll(), leftQueue);
                        } else {
                            showOnView(leftQueue.poll(), rightQueue);
                        }

                        long et = DateUtils.now();
                        // Paces passes to at least intervalMillis: a pass taking 30 ms sleeps 70
                        // ms, one taking 120 ms does not sleep.
                        long offset = intervalMillis - (et - st);
                        if (offset > 0) {
                            try {
                                Thread.sleep(offset);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            });
        }
    }

    /***
     * 展示效果
     *
     * @param info
     * @param queue
     */
    private synchronized void showOnView(SGGInfo info, ConcurrentLinkedQueue queue) {
        // Checks in this order: free left view, same gift as left, free right view, same gift as
        // right, else queue. Each emptiness check must precede its same-gift check because that
        // one dereferences the current gift. A match replaces the stored info so the view updates
        // rather than restarts.
        info.setTime(DateUtils.now());
        if (isLeftEmpty()) {
            leftGift = info;
            // Flash setup happens here on the calling worker thread, before the show event reaches
            // the main thread.
            if (leftGift.isflash()) {
                leftGiftView.showFlash(leftGift.getGiftid(), leftGift.getFlashscale());
            } else {
                leftGiftView.resetFlash();
            }
            EventBus.getDefault().post(new ShowGiftData(leftGift, leftGiftView, true));
        } else if (isSameAsLeft(info)) {//比较上一个礼物和当前礼物是否是同一个礼物
            leftGift = info;

            EventBus.getDefault().post(new ShowGiftData(leftGift, leftGiftView, false));
        } else if (isRightEmpty()) {
            rightGift = info;
            if (rightGift.isflash()) {
                rightGiftView.showFlash(rightGift.getGiftid(), rightGift.getFlashscale());
            } else {
                rightGiftView.resetFlash();
            }
            EventBus.getDefault().post(new ShowGiftData(rightGift, rightGiftView, true));
        } else if (isSameAsRight(info)) {
            rightGift = info;
            EventBus.getDefault().post(new ShowGiftData(rightGift, rightGiftView, false));
        } else {
            // Raw queue type; both callers pass one of the two SGGInfo queues.
            queue.add(info);
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public synchronized void onCallHideGift(GiftHideData data) {
        // Background delivery keeps this lock-taking handler off the main thread. A view id
        // matching neither view frees nothing but still starts the dispatcher.
        if (data.viewId == leftGiftView.getId()) {
            leftGift = null;
        } else if (data.viewId == rightGiftView.getId()) {
            rightGift = null;
        }
        //直接尝试显示另外的礼物
        startDispatchThread();
    }

    private void startPendingThread() {
        // Called with this object's lock held by enqueueGift and register. While paused nothing
        // starts and gifts stay pending until register.
        if (!paused) {
            pendingRunning = true;
            if (executor == null) {
                executor = Executors.newCachedThreadPool();
            }
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        SGGInfo info;
                        synchronized (ShowingGiftRL.this) {
                            // The exit decision and flag reset happen under the lock, so
                            // enqueueGift either sees the worker still running or starts a new
                            // one.
                            if (pendingGifts.size() == 0 || paused) {
                                pendingRunning = false;
                                return;
                            }
                            info = pendingGifts.get(0);
                        }
                        // Asset fetching runs outside the lock, so enqueueGift and hide events are
                        // not blocked during downloads.
                        ensureGiftResources(info.getGiftid());
                        prepareFlashInfo(info);
                        // Removed only after it is scheduled; the running flag keeps enqueueGift
                        // from starting a second worker.
                        synchronized (ShowingGiftRL.this) {
                            pendingGifts.remove(0);
                        }
                    }
                }
            });
        }
    }

    private void ensureGiftResources(String giftid) {
        // Blocks the pending worker until the gift's files under the gift directory match the
        // catalogue's uptime, downloading and unpacking the zip when needed. Ids found in neither
        // catalogue are skipped; a caught failure is logged and the id is still released.
        if (loadingGiftIds == null) {
            loadingGiftIds = new ArrayList<>();
        }
        // Polls once a second while another call is fetching the same id.
        while (loadingGiftIds.size() > 0 && loadingGiftIds.contains(giftid)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        loadingGiftIds.add(giftid);

        try {
            File configFile = new File(StoragePaths.GIFT_DIR + giftid + "/config.ini");
            boolean download = false;
            String uptime = "";
            if (giftList == null) {
                giftList = App.getApp().getGiftListFromPreference();
            }
            // The gift catalogue is searched first, then the horse items; a match supplies the
            // uptime used as the expected version.
            for (Gift gift : giftList) {
                try {
                    if (giftid.equals(gift.id)) {
                        uptime = gift.uptime;
                        download = true;
                        break;
                    }
                } catch (Exception e) {
                }
            }
            if (!download) {
                if (horseGroups == null) {
                    horseGroups = App.getApp().getHorseListFromPreference();
                }
                for (HorseGroup group : horseGroups) {
                    for (HorseItem horse : group.horses) {
                        try {
                            if (giftid.equals(horse.id)) {
                                uptime = horse.uptime;
                                download = true;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            if (!download) {
                loadingGiftIds.remove(giftid);
                return;
            }
            boolean needDownload = false;
            // A stored config.ini whose version field differs from uptime, or that cannot be read
            // or parsed, triggers a fresh download. Example: stored version equals uptime, so
            // nothing is fetched.
            if (configFile.exists()) {      //如果存在，先比较版本
                try {
                    String result = new String(FileStreamUtil.readBytes(configFile.getAbsolutePath()), "UTF-8");
                    JSONObject jo = new JSONObject(result);
                    String version = jo.optString("version");
                    if (!version.equals(uptime)) {
                        needDownload = true;
                    }
                } catch (Exception e) {
                    needDownload = true;
                }
            } else {                        //不存在，直接下载
                needDownload = true;
            }

            if (needDownload) {
                // uptime is appended as the query string, so each version yields a distinct URL.
                String url = ApiEndpoints.resolveGiftUrl(giftid + ".zip?" + uptime);
                File zipFile = new File(StoragePaths.GIFT_ZIP_DIR + giftid + ".zip");
                boolean success = HttpClient.getInstance().downloadFileSync(url, zipFile.getAbsolutePath(), new HttpCallback());
                // A failed download leaves the existing files in place.
                if (success) {
                    FileUtil.unzipEncrypted(zipFile, StoragePaths.GIFT_DIR + giftid, "9jsJmx38dhs_82jdKS");
                }
            }
        } catch (Exception e) {
            Log.e("tag_e", "downLoadLux: ", e);
        }
        // Reached after both success and a caught exception, so callers waiting on this id can
        // proceed.
        loadingGiftIds.remove(giftid);
    }

    private void prepareFlashInfo(SGGInfo info) {
        // A giftflash value containing swf turns the flash effect off; otherwise a readable
        // config.ini turns it on with size_x as the scale, which is 0 if the field is absent. A
        // missing or unparsable config also turns it off.
        if (!TextUtils.isEmpty(info.getGiftflash()) && info.getGiftflash().contains("swf")) {
            info.setIsflash(false);
        } else {
            File file = new File(StoragePaths.GIFT_DIR + info.getGiftid() + "/config.ini");
            if (file.exists()) {
                info.setIsflash(true);
                try {
                    String result = new String(FileStreamUtil.readBytes(file.getAbsolutePath()), "UTF-8");
                    JSONObject jo = new JSONObject(result);
                    int size = jo.optInt("size_x");
                    info.setFlashscale(size);
                } catch (Exception e) {
                    info.setIsflash(false);
                }
            } else {
                info.setIsflash(false);
            }
        }
        // Every gift is scheduled, flash or not.
        scheduleGift(info);
    }
}
