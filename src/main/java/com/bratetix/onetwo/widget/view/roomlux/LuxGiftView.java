/*
 * RelativeLayout hosting a FlashGLView that plays gift animations one at a time from a queue.
 * loadGift runs on a cached thread pool: it downloads and unpacks the gift archive when the local
 * config.ini version differs from the gift's uptime, then turns config.ini into a LuxGift and
 * queues it. The queue head is the gift playing; when its animation ends, playNext drops it on a
 * new thread and starts the next. Each gift plays a flajson or a plist sprite sheet, plus an
 * optional mp3. Hosts forward resume and pause to the GL view and call release when done.
 */
package com.bratetix.onetwo.widget.view.roomlux;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.shop.Gift;
import com.bratetix.onetwo.pojo.shop.HorseGroup;
import com.bratetix.onetwo.pojo.shop.HorseItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.flashsupport.FlashGLView;
import lib.flashsupport.FlashScene;
import lib.flashsupport.animation.FlashAnimator;
import lib.flashsupport.entity.PlistFrameInfo;
import lib.flashsupport.listener.AnimationListener;
import lib.flashsupport.parser.PListException;
import lib.flashsupport.parser.PlistArray;
import lib.flashsupport.parser.PlistDict;
import lib.flashsupport.parser.PlistParser;
import lib.flashsupport.player.FlaPlayer;
import lib.flashsupport.player.PlistPlayer;
import lib.okhttp.simple.HttpCallback;
import lib.util.AudioPlayer;
import lib.util.FileStreamUtil;
import lib.util.FileUtil;

import org.json.JSONObject;

public class LuxGiftView extends RelativeLayout {

    /**
     * Single GL surface from initView; every scene is added to and removed from it.
     */
    private FlashGLView flashView;

    /**
     * Playback queue, created lazily; index 0 is the gift playing now. Guarded by this object's
     * lock in enqueueGift, playNext and clearQueue.
     */
    private ArrayList<LuxGift> gifts;

    /**
     * Created on the first downloadGift call and shut down by release.
     */
    private ExecutorService executor;

    /**
     * Checked only when a config is parsed, so turning it off stops new gifts from being queued
     * but not the one already playing.
     */
    private boolean giftEnabled = true;
    /**
     * Read at parse time to decide whether a gift gets an mp3 path, not at playback.
     */
    private boolean soundEnabled = true;
    /**
     * Ids whose files are being updated; doubles as the lock so two tasks never download or unzip
     * the same id at once.
     */
    private ArrayList<String> downloadingIds = new ArrayList<>();

    public LuxGiftView(Context context) {
        super(context);
        initView();
    }

    public LuxGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LuxGiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LuxGiftView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Inflates without attaching, so inflate returns the FlashGLView root rather than this layout
     * and the cast holds; the view is then added by hand.
     */
    private void initView() {
        flashView = (FlashGLView) LayoutInflater.from(getContext()).inflate(R.layout.layout_flashview, this, false);
        addView(flashView);
    }

    public void resume() {
        flashView.onResume();
    }

    public void pause() {
        flashView.onPause();
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isGiftEnabled() {
        return giftEnabled;
    }

    public void setGiftEnabled(boolean giftEnabled) {
        this.giftEnabled = giftEnabled;
    }

    /**
     * shutdownNow interrupts running tasks, which the wait loop in updateGiftFiles and the check
     * in downloadGift respond to; the queue and shared AudioPlayer are then cleared.
     */
    public void release() {
        if (executor != null) {
            executor.shutdown();
            executor.shutdownNow();
        }
        clearQueue();
        AudioPlayer.getInstance().release();
    }

    /**
     * Parses a plist sprite sheet into frame infos and plays them in a new scene. Each image names
     * a png relative to the plist's folder plus subimages whose brace-wrapped strings are stripped
     * and split on commas. A parse or read failure calls playNext so the queue moves past this
     * gift.
     */
    private void loadPlistAnimation(String plist, final int repeat) {
        // These defaults survive only if no subimage is read; otherwise they hold the last frame's
        // source size.
        float width = 100;
        float height = 100;
        // Largest source height minus y offset over all frames, handed to PlistPlayer.
        float maxOffset = 0;
        File plistFile = new File(plist);
        File folder = plistFile.getParentFile();
        InputStream is = null;
        ArrayList<PlistFrameInfo> infos = new ArrayList<>();
        try {
            is = new FileInputStream(plist);

            PlistArray subimages;
            PlistDict dict = (PlistDict) PlistParser.parse(is);

            PlistArray array = dict.getArray("images");
            int size = array.size();
            for (int i = 0; i < size; i++) {
                PlistDict imageDict = array.getDict(i);
                String path = folder.getAbsolutePath() + "/" + imageDict.getString("path");
                subimages = imageDict.getArray("subimages");
                int subSize = subimages.size();
                for (int j = 0; j < subSize; j++) {
                    PlistDict subImagesDict = subimages.getDict(j);
                    String textureRect = subImagesDict.getString("textureRect");
                    String spriteOffset = subImagesDict.getString("spriteOffset");
                    String spriteSourceSize = subImagesDict.getString("spriteSourceSize");
                    // A value such as {120,80} becomes 120,80 and splits into width 120 and height
                    // 80.
                    spriteSourceSize = spriteSourceSize.replace("{", "");
                    spriteSourceSize = spriteSourceSize.replace("}", "");

                    String[] sizesplit = spriteSourceSize.split(",");

                    width = Float.valueOf(sizesplit[0]);
                    height = Float.valueOf(sizesplit[1]);

                    PlistFrameInfo info = new PlistFrameInfo();

                    textureRect = textureRect.replace("{", "");
                    textureRect = textureRect.replace("}", "");

                    // textureRect splits into x, y, width, height; {{4,8},{50,30}} gives
                    // 4,8,50,30.
                    String[] splits = textureRect.split(",");

                    info.x = Float.valueOf(splits[0]);
                    info.y = Float.valueOf(splits[1]);

                    spriteOffset = spriteOffset.replace("{", "");
                    spriteOffset = spriteOffset.replace("}", "");
                    String[] offsets = spriteOffset.split(",");

                    info.rotated = subImagesDict.getBoolean("textureRotated");

                    // When textureRotated is true the last two numbers are swapped: 4,8,50,30
                    // gives width 30 and height 50.
                    if (info.rotated) {
                        info.width = Float.valueOf(splits[3]);
                        info.height = Float.valueOf(splits[2]);
                    } else {
                        info.width = Float.valueOf(splits[2]);
                        info.height = Float.valueOf(splits[3]);
                    }

                    info.name = subImagesDict.getString("name");

                    info.offx = Float.valueOf(offsets[0]);
                    // With source height 100, frame height 30 and y offset 10, offy is 100 - 30 -
                    // 10 = 60.
                    info.offy = height - info.height - Float.valueOf(offsets[1]);

                    info.transx = 0;

                    // Same numbers give dyh 100 - 10 = 90; maxOffset keeps the largest across
                    // frames.
                    float dyh = height - Float.valueOf(offsets[1]);

                    if (dyh > maxOffset) {
                        maxOffset = dyh;
                    }
                    info.png = path;
                    infos.add(info);
                }
            }
            // Ordered by PlistFrameInfo's own comparison before playback.
            Collections.sort(infos);
        } catch (PListException e) {
            playNext();
            return;
        } catch (IOException e) {
            playNext();
            return;
        } catch (RuntimeException e) {
            playNext();
            return;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    playNext();
                    return;
                }
            }
        }


        final FlashScene scene = new FlashScene();
        PlistPlayer anim = new PlistPlayer(maxOffset, width, height, PlistPlayer.DEFAULT_MODE, infos);
        scene.setAnimation(anim.setListener(new AnimationListener() {
            @Override
            public void onAnimationEnd() {
                flashView.removeScene(scene);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        playNext();
                    }
                }).start();
            }
        }).setRepeatCount(repeat).setLoop(false)).build().play();
        flashView.addScene(scene);
    }

    /**
     * Same scene lifecycle as the plist path, but frames come from a FlashAnimator over the
     * flajson file and scale goes straight to FlaPlayer.
     */
    private void loadFlaAnimation(String flaPath, final int repeat, float scale) {
        final FlashScene scene = new FlashScene();
        FlaPlayer anim = new FlaPlayer(new FlashAnimator(flaPath), scale);
        scene.setAnimation(anim.setListener(new AnimationListener() {
            @Override
            public void onAnimationEnd() {
                flashView.removeScene(scene);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        playNext();
                    }
                }).start();
            }
        }).setRepeatCount(repeat).setLoop(false)).build().play();

        flashView.addScene(scene);
    }

    /**
     * Drops the finished head and starts the new head if one exists. Holding the lock means a
     * concurrent enqueueGift either sees the old head and only appends, or sees an empty queue and
     * starts its own gift.
     */
    private synchronized void playNext() {
        if (gifts != null && gifts.size() > 0) {
            gifts.remove(0);
            if (gifts.size() >= 1) {
                playGift(gifts.get(0));
            }
        }
    }

    /**
     * flajson wins when both paths are set. Scale is this view's width over size_x: width 1080 and
     * size_x 540 give 2. Sound plays only if the mp3 exists; player errors are ignored.
     */
    private void playGift(LuxGift gift) {
        if (!TextUtils.isEmpty(gift.flajson)) {
            loadFlaAnimation(gift.flajson, gift.repeat, getWidth() / gift.scale);
        } else if (!TextUtils.isEmpty(gift.plist)) {
            loadPlistAnimation(gift.plist, gift.repeat);
        }
        if (!TextUtils.isEmpty(gift.mp3)) {
            File mp3 = new File(gift.mp3);
            if (mp3.exists()) {
                try {
                    AudioPlayer.getInstance().play(mp3.getAbsolutePath(), 0.2f);
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Returns at once; the gift plays later, after its files are checked and fetched if needed.
     */
    public void loadGift(String giftId) {
        downloadGift(giftId);
    }

    /**
     * Gifts with no animation path are dropped. A gift starts here only when it is the sole entry;
     * otherwise playNext reaches it later.
     */
    private synchronized void enqueueGift(LuxGift gift) {
        if (!TextUtils.isEmpty(gift.plist) || !TextUtils.isEmpty(gift.flajson)) {
            if (gifts == null) {
                gifts = new ArrayList<>();
            }
            gifts.add(gift);
            if (gifts.size() == 1) {
                playGift(gift);
            }
        }
    }

    /**
     * Does not stop the scene already playing; when it ends, playNext finds nothing to remove or
     * start.
     */
    public synchronized void clearQueue() {
        if (gifts != null) {
            gifts.clear();
        }

    }


    /**
     * One task per call, so different ids download in parallel while the same id is serialized in
     * updateGiftFiles.
     */
    private void downloadGift(final String giftId) {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        /* 1 下载  2 解压  3 更新plist 和png到对应的路径 */
        executor.submit(new Runnable() {
            @Override
            public void run() {
                updateGiftFiles(giftId);
                // Skips parsing if release interrupted the task during the wait.
                if (!Thread.currentThread().isInterrupted()) {
                    parseGiftConfig(giftId);
                }
            }
        });


    }

    /**
     * Loaded from preferences on first lookup and reused for later ids.
     */
    private ArrayList<Gift> giftList;
    private ArrayList<HorseGroup> horseGroups;

    /**
     * Brings the gift's folder under ROOM_DIR up to the uptime found in the gift list, or failing
     * that the horse groups; unknown ids return without downloading.
     */
    private void updateGiftFiles(String giftId) {
        if (downloadingIds == null) {
            downloadingIds = new ArrayList<>();
        }
        // Polls once a second until no other task holds this id, then claims it; an interrupt ends
        // the wait and restores the flag for downloadGift to see.
        while (true) {
            synchronized (downloadingIds) {
                if (!downloadingIds.contains(giftId)) {
                    downloadingIds.add(giftId);
                    break;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        try {
            File zipFile;
            File config = new File(StoragePaths.ROOM_DIR + giftId + "/config.ini");
            String uptime = "";
            boolean findOne = false;

            if (giftList == null) {
                giftList = App.getApp().getGiftListFromPreference();
            }

            // Per-entry exceptions are swallowed so one malformed entry does not end the search.
            for (Gift gift : giftList) {
                try {
                    if (giftId.equals(gift.id)) {
                        uptime = gift.uptime;
                        findOne = true;
                        break;
                    }
                } catch (Exception e) {
                }
            }

            if (!findOne) {
                if (horseGroups == null) {
                    horseGroups = App.getApp().getHorseListFromPreference();
                }

                for (HorseGroup horseGroup : horseGroups) {
                    ArrayList<HorseItem> horses = horseGroup.horses;
                    for (HorseItem horse : horses) {
                        try {
                            if (giftId.equals(horse.id)) {
                                uptime = horse.uptime;
                                findOne = true;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // The claim is released before returning so tasks waiting on this id can go on.
            if (!findOne) {
                synchronized (downloadingIds) {
                    downloadingIds.remove(giftId);
                }
                return;
            }
            // A missing or unreadable config, or a version differing from uptime, forces a
            // download.
            boolean needLoad = true;
            if (config.exists()) {
                String configStr = null;
                try {
                    configStr = new String(FileStreamUtil.readBytes(config.getAbsolutePath()), "UTF-8");
                    JSONObject object = new JSONObject(configStr);
                    if (object.optString("version").equals(uptime)) {
                        needLoad = false;
                    }
                } catch (Exception e) {

                }
            }

            if (needLoad) {
                // uptime is appended as the query string, so each uptime yields a distinct URL.
                String url = ApiEndpoints.resolveGiftUrl(giftId + ".zip?" + uptime);
                zipFile = new File(StoragePaths.ROOM_TEMP_DIR + giftId + ".zip");
                // Blocks this worker thread; on failure nothing is unpacked and parsing uses
                // whatever files already exist.
                boolean success = HttpClient.getInstance().downloadFileSync(url, zipFile.getAbsolutePath(), new HttpCallback());
                if (success) {
                    String key = "YOUR_ZIP_PASSWORD";
                    // Unpacks into the gift's own folder, where parseGiftConfig later reads
                    // config.ini.
                    FileUtil.unzipEncrypted(zipFile, StoragePaths.ROOM_DIR + giftId, key);
                }
            }
        } catch (Exception e) {
            Log.e("tag_e", "downLoad" + "Lux" + ": ", e);
        }
        // Reached after success or any caught exception, so the id is released for waiting tasks.
        synchronized (downloadingIds) {
            downloadingIds.remove(giftId);
        }
    }

    /**
     * Builds a LuxGift from config.ini and queues it; with no config or gifts disabled nothing
     * plays, and any read or JSON error drops the gift silently.
     */
    private void parseGiftConfig(String giftId) {
        if (!giftEnabled) {
            return;
        }
        File config = new File(StoragePaths.ROOM_DIR + giftId + "/config.ini");
        if (config.exists()) {
            try {
                LuxGift gift = new LuxGift();
                String configStr = new String(FileStreamUtil.readBytes(config.getAbsolutePath()), "UTF-8");
                JSONObject object = new JSONObject(configStr);
                String mode = object.optString("mode");
                int repeat = object.optInt("repeat");
                // Without mode, a non-empty size_x picks flajson with that scale (size_x 540 sets
                // scale 540) and its absence picks plist; a non-integer size_x throws and the gift
                // is dropped.
                if (TextUtils.isEmpty(mode)) {
                    String sizex = object.optString("size_x");
                    if (!TextUtils.isEmpty(sizex)) {
                        float size_x = Integer.valueOf(sizex);
                        gift.flajson = StoragePaths.ROOM_DIR + giftId + "/" + giftId + ".flajson";
                        gift.repeat = repeat;
                        gift.scale = size_x;
                    } else {
                        gift.plist = StoragePaths.ROOM_DIR + giftId + "/" + giftId + ".plist";
                        gift.repeat = repeat;
                    }
                } else {
                    // An unrecognized mode leaves both paths empty, so enqueueGift discards the
                    // gift.
                    if ("plist".equals(mode)) {
                        gift.plist = StoragePaths.ROOM_DIR + giftId + "/" + giftId + ".plist";
                        gift.repeat = repeat;
                    } else if ("fla".equals(mode)) {
                        float size_x = object.optInt("size_x");
                        gift.flajson = StoragePaths.ROOM_DIR + giftId + "/" + giftId + ".flajson";
                        gift.repeat = repeat;
                        gift.scale = size_x;
                    }
                }
                if (soundEnabled) {
                    // Set even if the file is absent; playGift checks existence before playing.
                    gift.mp3 = StoragePaths.ROOM_DIR + giftId + "/" + giftId + ".mp3";
                }
                enqueueGift(gift);
            } catch (Exception e) {

            }
        }
    }

}
