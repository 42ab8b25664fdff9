/*
 * Stacks timed red-pack cards side by side, and each card can be opened only after its countdown
 * ends. postPack wraps an HBFInfo in one shared NewServiceRedPackData and posts it on the default
 * EventBus. onNewPack receives it on the main thread, and addPackView inflates a card, stores a
 * running PackCountDownTimer in the card's tag and re-spreads the cards. register must be called
 * before posts are delivered; unregister stops delivery and cancels the card timers.
 */
package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.live.entity.HBFInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.widget.view.redpack.NewServiceRedPackData;

import lib.util.CountDown;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServiceRedPackFramLayout extends FrameLayout {
    /**
     * One instance is reused for every post, so each postPack overwrites its hbfInfo before
     * posting.
     */
    private NewServiceRedPackData packData;
    private PackOpenListener listener;
    /**
     * Set by unregister and cleared by register; while it is true, postPack drops packs.
     */
    private boolean isDetached;

    public ServiceRedPackFramLayout(Context context) {
        super(context);
        packData = new NewServiceRedPackData();
        isDetached = false;
    }

    public ServiceRedPackFramLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        packData = new NewServiceRedPackData();
        isDetached = false;
    }

    public ServiceRedPackFramLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        packData = new NewServiceRedPackData();
        isDetached = false;
    }


    public static class PackOpenListener {
        public void onPackOpened(String uuid) {

        }

    }

    public void postPack(HBFInfo info) {
        if (!isDetached) {
            packData.hbfInfo = info;
            EventBus.getDefault().post(packData);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewPack(NewServiceRedPackData data) {
        addPackView(data.hbfInfo, null);
    }

    private void addPackView(HBFInfo hbfInfo, PackOpenListener listener) {
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_serviceredpack, this, false);
        TextView tv_open = (TextView) root.findViewById(R.id.tv_open);
        ImageView iv_bg = (ImageView) root.findViewById(R.id.iv_bg);
        ImageView iv_close = (ImageView) root.findViewById(R.id.iv_close);

        iv_bg.setImageBitmap(BitmapCache.get(R.drawable.serviceredpack_bg));

        tv_open.setText(hbfInfo.getTime());
        tv_open.setEnabled(false);
        // Closing takes the card's timer from its tag, cancels it, removes the card and re-spreads
        // the rest. The tag is set right after the card is added, before any click can arrive.
        iv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PackCountDownTimer) root.getTag()).cancel();
                removeView(root);
                layoutPacks();
            }
        });

        tv_open.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener argument wins when given. onNewPack always passes null, so the
                // view-level listener from setListener receives the uuid.
                if (listener != null) {
                    listener.onPackOpened(hbfInfo.getUuid());
                } else if (ServiceRedPackFramLayout.this.listener != null) {
                    ServiceRedPackFramLayout.this.listener.onPackOpened(hbfInfo.getUuid());
                }

                ((PackCountDownTimer) root.getTag()).cancel();
                removeView(root);
                layoutPacks();
            }
        });

        FrameLayout.LayoutParams lp = new LayoutParams(DisplayUtils.dpToPx(180, getContext()), DisplayUtils.dpToPx(210, getContext()));
        lp.gravity = Gravity.CENTER;

        root.setLayoutParams(lp);

        // Index 0 puts the newest card first in child order, so it is drawn beneath the older
        // cards and layoutPacks shifts it furthest right.
        addView(root, 0);

        // getTime must be a whole number of seconds in decimal or parseInt throws. For "5" the
        // timer runs 5000 ms with a 10 ms interval.
        PackCountDownTimer timer = new PackCountDownTimer(Integer.parseInt(hbfInfo.getTime()) * 1000, 10, hbfInfo, tv_open);
        timer.start();
        root.setTag(timer);

        layoutPacks();
    }

    /**
     * Spreads the centered cards across the screen width minus one card width (180 dp). With n
     * cards, card i moves by max/2 - i*max/(n-1). For max = 540 px and three cards the shifts are
     * 270, 0 and -270, so card 0 sits at the right and the last card at the left. A single card is
     * moved back to the center.
     */
    private void layoutPacks() {
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getContext());
        float max = dm.widthPixels - DisplayUtils.dpToPx(180, getContext());
        int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        if (childCount == 1) {
            View view0 = getChildAt(0);
            view0.setTranslationX(0);
            return;
        }
        float part = max / (childCount - 1);//分成几段
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.setTranslationX(max / 2 - part * i);
        }

    }

    private class PackCountDownTimer extends CountDown {
        private HBFInfo info;
        private TextView view;

        public PackCountDownTimer(long durationInMillis, long
                countDownInterval, HBFInfo info, TextView tv_open) {
            super(durationInMillis, countDownInterval);
            this.info = info;
            this.view = tv_open;
        }

        @Override
        public void onStart() {
            view.setText(info.getTime());
            view.setEnabled(false);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows whole seconds left, truncated, so 2999 ms reads 2.
            view.setText(millisUntilFinished / 1000 + "");
        }

        @Override
        public void onFinish() {
            // Only when the countdown completes does the button show the open label and accept
            // clicks.
            view.setText(getResources().getString(R.string.ROOM_txt_2));
            view.setEnabled(true);
        }
    }

    public void register() {
        EventBus.getDefault().register(this);
        isDetached = false;
    }

    /**
     * Cancels each card's timer but leaves the cards in place. Children without a
     * PackCountDownTimer tag are skipped.
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
        isDetached = true;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getTag() instanceof PackCountDownTimer) {
                ((PackCountDownTimer) getChildAt(i).getTag()).cancel();
            }
        }
    }

    public void setListener(PackOpenListener listener) {
        this.listener = listener;
    }
}
