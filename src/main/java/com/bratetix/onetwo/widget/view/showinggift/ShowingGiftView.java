/*
 * Shows one gift event in a row that slides in from the left. The row holds the sender's avatar
 * and name, the recipient, a static gift image or a flash view, and the count with a bounce. A
 * reward multiple adds either a text banner or digit images with a looping frame animation. show
 * and setSgginfo fill the views and push back a hide deadline. A pooled thread polls until three
 * seconds pass with no update, then posts HideGiftData, and the main-thread subscriber whose id
 * matches slides the row out. Reward frames are cycled on another pooled thread and reach the main
 * thread as BitmapData events. Each registered instance counts every reward loop's start and stop
 * events, and recycles the cached frames when its count reaches zero.
 */
package com.bratetix.onetwo.widget.view.showinggift;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.live.entity.SGGInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.widget.view.AvatarView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.flashsupport.FlashView;
import lib.shapeview.magictextview.MagicTextView;
import lib.util.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own listener for the slide animations, so onAnimationStart and onAnimationEnd can
 * use the showing flag to tell a slide-in from a slide-out.
 */
public class ShowingGiftView extends LinearLayout implements Animator.AnimatorListener {
    private Bitmap rewardBitmap;

    /**
     * Slide-in and slide-out time in milliseconds.
     */
    private int duration = 200;
    private AvatarView avatarView;
    private TextView nameView;
    private TextView contentView;
    private ImageView giftImage;
    private FlashView flashView;
    private SpannableString message;
    private int nameColor;
    /**
     * False makes the next setSgginfo choose again between the static image and the flash view;
     * later updates of the same show skip that choice.
     */
    private boolean infoLoaded = false;
    private boolean showing = true;
    /**
     * One instance reused for every slide-out event.
     */
    private GiftHideData hideData = new GiftHideData();

    private AnimatorSet scaleAnimator;
    private MagicTextView countView;
    private RelativeLayout rewardLayout;
    private ImageView timesImage;
    private ImageView unitsDigit;
    private ImageView tensDigit;
    private ImageView hundredsDigit;
    private ImageView thousandsDigit;
    private ImageView tenThousandsDigit;
    private ImageView hundredThousandsDigit;
    private ImageView millionsDigit;
    private ImageView rewardImage;
    private TextView rewardText;
    /**
     * Slots run from millions down to units, so a shorter number fills the rightmost slots.
     */
    private ImageView[] digitViews;
    private long rewardTime;// 开始判断中奖倍数的时间
    /**
     * Target time per reward frame in milliseconds, so the 14 frames take about 1.4 s per cycle.
     */
    private long rewardInterval = 100;
    /**
     * True from startRewardLoop until stopRewardLoop or the loop thread's own exit, and keeps a
     * second loop from starting while one runs.
     */
    private boolean rewardRunning = false;
    private volatile boolean rewardLooping = false;// 中奖动画的循环
    /**
     * Bumped for each new loop. A loop thread exits once its captured value differs, so a quick
     * stop then start cannot leave two threads posting frames.
     */
    private volatile int rewardLoopGen = 0;
    /**
     * Created lazily by whichever of the hide timer or reward loop runs first, and shared by both.
     */
    private ExecutorService executor;
    private BitmapData bitmapData = new BitmapData();
    /**
     * hideScheduled and lastCheckTime are read and written under this instance's monitor, in both
     * startHideTimer and finishHideTimer.
     */
    private boolean hideScheduled = false;
    private long lastCheckTime;
    private HideGiftData hideGiftData = new HideGiftData();
    /**
     * Start events minus stop events that this instance has received from every registered
     * instance, kept at zero or above.
     */
    private int rewardUsers = 0;

    public ShowingGiftView(Context context) {
        super(context);
        initViews();
    }

    public ShowingGiftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ShowingGiftView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @SuppressLint("NewApi")
    public ShowingGiftView(Context context, AttributeSet attrs,
                           int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Inflated without a parent and added with MATCH_PARENT, so the layout's root fills this
        // view.
        addView(LayoutInflater.from(getContext()).inflate(
                R.layout.layout_room_showinggift_view, null),
                new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
        nameView = (TextView) this.findViewById(R.id.tv_name);
        contentView = (TextView) this.findViewById(R.id.tv_content);
        giftImage = (ImageView) this.findViewById(R.id.iv_showing_gift);
        flashView = (FlashView) this.findViewById(R.id.iv_showing_flash);
        avatarView = (AvatarView) this.findViewById(R.id.avatarView);
        countView = (MagicTextView) findViewById(R.id.tv_count);


        rewardLayout = (RelativeLayout) findViewById(R.id.rewardRL);
        timesImage = (ImageView) findViewById(R.id.iv_bei);
        unitsDigit = (ImageView) findViewById(R.id.iv_ge);
        tensDigit = (ImageView) findViewById(R.id.iv_shi);
        hundredsDigit = (ImageView) findViewById(R.id.iv_bai);
        thousandsDigit = (ImageView) findViewById(R.id.iv_qian);
        tenThousandsDigit = (ImageView) findViewById(R.id.iv_wan);
        hundredThousandsDigit = (ImageView) findViewById(R.id.iv_shiwan);
        millionsDigit = (ImageView) findViewById(R.id.iv_baiwan);
        rewardImage = (ImageView) findViewById(R.id.iv_reward);
        rewardText = (TextView) findViewById(R.id.tv_reward);
        digitViews = new ImageView[]{millionsDigit, hundredThousandsDigit, tenThousandsDigit, thousandsDigit, hundredsDigit, tensDigit, unitsDigit};

        nameColor = getContext().getResources().getColor(
                R.color.room_showing_gift_username);

        timesImage.setImageBitmap(BitmapCache.get(R.drawable.bei));

    }

    /**
     * Places the row one width to the left and slides it to 0. getWidth is 0 before the first
     * layout, so the first show has no visible slide.
     */
    public void show(SGGInfo info) {
        infoLoaded = false;
        bitmapData.userid = info.getFromid();
        bitmapData.giftid = info.getGiftid();
        setSgginfo(info);
        setTranslationX(-getWidth());
        // Set before start so onAnimationStart makes the row visible.
        showing = true;
        animate().translationX(0).setListener(this).setDuration(duration)
                .start();
    }

    /**
     * Clearing rewardTime means the next plain update with a time above 2000 also clears the
     * reward display. The slide-out ends in onAnimationEnd, which posts GiftHideData.
     */
    public void hide() {
        rewardTime = 0;
        infoLoaded = false;
        flashView.stop();
        showing = false;
        stopRewardLoop();
        animate().translationX(-getWidth()).setListener(this)
                .setDuration(duration).start();
    }

    public void resetFlash() {
        flashView.stop();
        flashView.clear();
    }

    /**
     * shutdownNow interrupts the pool's sleeping threads. The reward thread then sees
     * rewardLooping false and exits.
     */
    public void release() {
        rewardLooping = false;
        if (executor != null) {
            executor.shutdown();
            executor.shutdownNow();
        }
        resetFlash();
    }

    public void showFlash(String giftid, float hwScale) {
        // The width is read from the layout params because the view may not yet be measured.
        resetFlash();

        // hwScale must be positive. For example, width 300 and hwScale 1.5 give height 200. The
        // width comes from the layout, as the view may be gone and not yet measured.
        float height = flashView.getLayoutParams().width / hwScale;

        flashView.load(giftid, StoragePaths.ROOM_DIR + giftid, height);
        flashView.play(0);
    }

    public void setSgginfo(SGGInfo info) {
        // A null info only hides the row; timers and the reward loop keep their state.
        if (info == null) {
            setVisibility(View.INVISIBLE);
            return;
        }
        if (!infoLoaded) {
            boolean isflash = info.isflash();
            infoLoaded = true;
            if (!isflash) {
                giftImage.setVisibility(View.VISIBLE);
                flashView.setVisibility(View.GONE);
                ImageLoader.loadResized(getContext(), giftImage, 150, 150, ApiEndpoints.resolveGiftUrl(info.getGiftimg()));
            } else {
                giftImage.setVisibility(View.GONE);
                // Only made visible here; showFlash loads and plays the content.
                flashView.setVisibility(View.VISIBLE);
            }
        }
        avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(info.getFromid(), info.getUpdate_avatar_time()));
        avatarView.setVipTime("0");
        // Uses attach when it is non-empty, else giftcount. For example, an empty attach and
        // giftcount "5" give 5, while an attach of "abc" fails to parse and leaves 0, which is
        // shown as 1.
        long count = 0;
        if (TextUtils.isEmpty(info.getAttach())) {
            try {
                count = Long.valueOf(info.getGiftcount());
            } catch (Exception e) {
            }
        } else {
            try {
                count = Long.valueOf(info.getAttach());
            } catch (Exception e) {
            }
        }

        if (count == 0) {
            count = 1;
        }
        countView.setText(String.valueOf(count));

        String reward = info.getReward_multiple();

        // reward must parse as a long. "50" shows the text banner, and "1500" shows the digit
        // images.
        if (!TextUtils.isEmpty(reward) && !"0".equals(reward)) {// 是中奖动画
            rewardTime = info.getTime();
            long num = Long.parseLong(reward);
            if (num < 300) {// 大奖展示
                stopRewardLoop();
                rewardText.setVisibility(VISIBLE);
                rewardLayout.setVisibility(INVISIBLE);
                rewardText.setText("中" + reward + "倍大奖");
            } else {// 中奖动画
                rewardText.setVisibility(INVISIBLE);
                rewardLayout.setVisibility(VISIBLE);


                // For "1500" the length is 4, so slots 0–2 are GONE and slots 3–6 show 1, 5, 0, 0.
                int len = reward.length();
                // Any multiple longer than seven digits is shown as 9999999.
                if (len > 7) {
                    for (int i = 0; i < 7; i++) {
                        digitViews[i].setVisibility(VISIBLE);
                        digitViews[i].setImageResource(R.drawable.number9);
                    }
                } else {
                    for (int i = 0; i < 7 - len; i++) {
                        digitViews[i].setVisibility(GONE);
                    }

                    for (int i = 7 - len; i < 7; i++) {
                        digitViews[i].setVisibility(VISIBLE);
                        setDigitImage(digitViews[i], Integer.parseInt("" + reward.charAt(i - (7 - len))));
                    }
                }
                // Returns at once if a loop is already running, so repeated reward updates keep
                // the same thread.
                startRewardLoop();
            }


        } else {// 不是中奖动画

            // A plain update clears the reward display only when its time is more than 2000 past
            // the last reward update's, so the reward stays up while close updates of the same
            // gift arrive.
            if (info.getTime() - rewardTime > 2 * 1000) {// 超过2秒
                stopRewardLoop();
                rewardLayout.setVisibility(INVISIBLE);
                rewardText.setVisibility(INVISIBLE);
            }
        }


        message = new SpannableString("送了" + info.getToname());
        // The span covers just the recipient name. For a name of 3 characters it colors indices 2
        // to 5, after the two-character prefix.
        message.setSpan(new ForegroundColorSpan(nameColor), "送了".length(),
                "送了".length() + info.getToname().length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        contentView.setText(message);
        nameView.setText(info.getFromname());

        // Built once and reused for every update.
        if (scaleAnimator == null) {
            scaleAnimator = new AnimatorSet();
            scaleAnimator.playTogether(
                    ObjectAnimator.ofFloat(countView, "scaleX", 1.0f, 0.5f, 1.4f, 1.0f).setDuration(250),
                    ObjectAnimator.ofFloat(countView, "scaleY", 1.0f, 0.5f, 1.4f, 1.0f).setDuration(250)
            );
        }
        // Cancelling first lets each update restart the bounce from scale 1.0.
        scaleAnimator.cancel();
        setVisibility(View.VISIBLE);
        scaleAnimator.start();

        // Each update moves the hide deadline to three seconds from now.
        startHideTimer();
    }

    /**
     * Values outside 0–9 leave the image unchanged.
     */
    private void setDigitImage(ImageView imageView, int num) {
        switch (num) {
            case 0:
                imageView.setImageBitmap(BitmapCache.get(R.drawable.number0));
                break;
            case 1:
                imageView.setImageBitmap(BitmapCache.get(R.drawable.number1));
                break;
            case 2:
                imageView.setImageBitmap(BitmapCache.get(R.drawable.number2));
                break;
            case 3:
                imageView.setImageBitmap(BitmapCache.get(R.drawable.number3));
                break;
            case 4:
                imageView.setImageBitmap(BitmapCache.get(R.drawable.number4));
                break;
            case 5:
                imageView.setImageBitmap(BitmapCache.get(R.drawable.number5));
                break;
            case 6:
                imageView.setImageBitmap(BitmapCache.get(R.drawable.number6));
                break;
            case 7:
                imageView.setImageBitmap(BitmapCache.get(R.drawable.number7));
                break;
            case 8:
                imageView.setImageBitmap(BitmapCache.get(R.drawable.number8));
                break;
            case 9:
                imageView.setImageBitmap(BitmapCache.get(R.drawable.number9));
                break;
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        if (showing) {
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Only a slide-out posts GiftHideData, carrying this view's id.
        if (!showing) {
            setVisibility(View.INVISIBLE);
            hideData.viewId = getId();
            EventBus.getDefault().post(hideData);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    private void startRewardLoop() {
        if (!rewardRunning) {
            rewardRunning = true;
            rewardLooping = true;
        } else {
            return;
        }
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        // Every registered instance, this one included, counts this start.
        EventBus.getDefault().post(new RewardBmUsingData(true));
        // Captured so the thread can tell whether a newer loop has replaced it.
        final int gen = ++rewardLoopGen;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                int index = 0;
                while (rewardLooping && gen == rewardLoopGen) {
                    long start = DateUtils.now();
                    if (index == 0) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward0);
                    } else if (index == 1) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward1);
                    } else if (index == 2) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward2);
                    } else if (index == 3) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward3);
                    } else if (index == 4) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward4);
                    } else if (index == 5) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward5);
                    } else if (index == 6) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward6);
                    } else if (index == 7) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward7);
                    } else if (index == 8) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward8);
                    } else if (index == 9) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward9);
                    } else if (index == 10) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward10);
                    } else if (index == 11) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward11);
                    } else if (index == 12) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward12);
                    } else if (index == 13) {
                        rewardBitmap = BitmapCache.get(R.drawable.reward13);
                    }


                    // The event object is shared, but onBitMapLoad shows each receiver's own
                    // rewardBitmap field.
                    bitmapData.bitmap = rewardBitmap;
                    EventBus.getDefault().post(bitmapData);


                    index++;
                    index = index % 14;
                    long end = DateUtils.now();

                    // A frame that took 30 ms sleeps 70 ms; one that took over 100 ms goes
                    // straight to the next frame.
                    long d = rewardInterval - (end - start);
                    if (d > 0) {
                        try {
                            Thread.sleep(d);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // A replaced thread leaves rewardRunning to the newer loop.
                if (gen == rewardLoopGen) {
                    rewardRunning = false;
                }
            }
        });

    }

    private void startHideTimer() {
        synchronized (this) {
            // Updated even when a timer already runs, which is how repeated updates extend the
            // deadline.
            lastCheckTime = DateUtils.now();
            if (hideScheduled) {
                return;
            }
            hideScheduled = true;
        }
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Polls every 250 ms, so the hide fires up to about 250 ms after the deadline. For
                // updates at 0 and 2000 ms it fires between about 5000 and 5250 ms.
                while (!finishHideTimer()) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }
                }
                // Cleared by finishHideTimer before posting, so an update arriving after this starts
                // a fresh timer.
                hideGiftData.viewId = getId();
                EventBus.getDefault().post(hideGiftData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallHideGift(HideGiftData event) {
        // Every registered instance receives every view's HideGiftData, so only the one with a
        // matching id hides, and views need distinct ids.
        if (event.viewId == getId()) {
            hide();
        }
    }

    private boolean isHideTimeUp() {
        // Three seconds since the last update.
        return DateUtils.now() - lastCheckTime > 3 * 1000;
    }

    /**
     * Clears hideScheduled under the same monitor as startHideTimer, so an update is either
     * counted by this timer or schedules a new one.
     */
    private synchronized boolean finishHideTimer() {
        if (!isHideTimeUp()) {
            return false;
        }
        hideScheduled = false;
        return true;
    }

    private void stopRewardLoop() {
        rewardLooping = false;
        // Posts a stop only for a loop that is running, so each start event is matched by at most
        // one stop.
        if (rewardRunning) {
            rewardRunning = false;
            EventBus.getDefault().post(new RewardBmUsingData(false));
        }
    }

    /**
     * Needed before the hide, reward-count or frame events reach this view.
     */
    public void register() {
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardBMUsing(RewardBmUsingData event) {
        if (event.add) {
            rewardUsers++;
        } else {
            if (rewardUsers > 0) {
                rewardUsers--;
                if (rewardUsers == 0) {
                    clearRewardImages();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBitMapLoad(BitmapData event) {
        // Frames recycled by clearRewardImages are skipped instead of drawn.
        if (rewardBitmap != null && ! rewardBitmap.isRecycled()) {

            rewardImage.setImageBitmap(rewardBitmap);
        }


    }

    private void clearRewardImages() {
        // Cleared first so the ImageView never holds a frame this method recycles.
        rewardImage.setImageBitmap(null);

        // Leaves rewardBitmap null, so onBitMapLoad draws nothing until a loop sets it again.
        int frame = 0;
        while (frame < 14) {
            if (frame == 0) {
                rewardBitmap = BitmapCache.get(R.drawable.reward0);
            } else if (frame == 1) {
                rewardBitmap = BitmapCache.get(R.drawable.reward1);
            } else if (frame == 2) {
                rewardBitmap = BitmapCache.get(R.drawable.reward2);
            } else if (frame == 3) {
                rewardBitmap = BitmapCache.get(R.drawable.reward3);
            } else if (frame == 4) {
                rewardBitmap = BitmapCache.get(R.drawable.reward4);
            } else if (frame == 5) {
                rewardBitmap = BitmapCache.get(R.drawable.reward5);
            } else if (frame == 6) {
                rewardBitmap = BitmapCache.get(R.drawable.reward6);
            } else if (frame == 7) {
                rewardBitmap = BitmapCache.get(R.drawable.reward7);
            } else if (frame == 8) {
                rewardBitmap = BitmapCache.get(R.drawable.reward8);
            } else if (frame == 9) {
                rewardBitmap = BitmapCache.get(R.drawable.reward9);
            } else if (frame == 10) {
                rewardBitmap = BitmapCache.get(R.drawable.reward10);
            } else if (frame == 11) {
                rewardBitmap = BitmapCache.get(R.drawable.reward11);
            } else if (frame == 12) {
                rewardBitmap = BitmapCache.get(R.drawable.reward12);
            } else if (frame == 13) {
                rewardBitmap = BitmapCache.get(R.drawable.reward13);
            }

            // recycle the cached frame so its memory is freed
            if (rewardBitmap != null) {
                if (! rewardBitmap.isRecycled()) {
                    // Recycles the cached frame so its memory is freed. The next BitmapCache.get
                    // of it decodes the frame again.
                    rewardBitmap.recycle();
                }
                rewardBitmap = null;
            }


            frame++;

        }
    }

}
