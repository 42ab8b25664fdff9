/*
 * Shows a control panel that switches between a prepare panel and an in-play panel, and forwards
 * grab and ready taps to a ZhuaListener. startZhua runs a countdown on a pooled worker thread that
 * posts one shared ZhuaTimeData per tick through the default EventBus. onZhuaStatusChange receives
 * each tick on the main thread, updates the time label and returns to the prepare panel on
 * STATUS_STOP. The running and generation fields are shared between the UI thread and the worker,
 * and they decide when the loop ends. register must come before startZhua for ticks to arrive, and
 * unregister stops the loop, unsubscribes and drops the executor.
 */
package com.bratetix.onetwo.widget.view.wawacontrol;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WaWaControlRL extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {
    private RelativeLayout rootView;
    private ImageView iv_left;
    private ImageView iv_up;
    private ImageView iv_right;
    private ImageView iv_down;
    private ImageView iv_zhua;
    private RelativeLayout ingRL;
    private RelativeLayout redayRL;
    private RelativeLayout prepareRL;
    private TextView tv_time;
    private TextView tv_price;
    /**
     * Written on the UI thread and read by the worker, so it is volatile: stopZhua, unregister or
     * the last tick end the loop. It also gates the grab button in onClick.
     */
    private volatile boolean running = false;
    /**
     * Incremented for each started countdown. A worker whose captured value no longer matches
     * exits on its next tick, so only the newest loop keeps posting.
     */
    private volatile int generation;
    private ExecutorService executor;
    /**
     * One instance is reused for every tick, and the worker keeps changing this same object after
     * posting it.
     */
    private ZhuaTimeData timeData = new ZhuaTimeData();

    /**
     * At most one listener is held, and it may be null.
     */
    public interface ZhuaListener {
        void onZhuaClick();

        void onReadyClick();
    }

    private ZhuaListener listener;

    public WaWaControlRL(Context context) {
        super(context);
        initViews();
    }

    public WaWaControlRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WaWaControlRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public WaWaControlRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Inflated without attaching and then added explicitly, so the layout's root becomes this
        // view's only child.
        rootView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_wawacontrol, this, false);
        addView(rootView);

        prepareRL = (RelativeLayout) rootView.findViewById(R.id.prepareRL);
        redayRL = (RelativeLayout) rootView.findViewById(R.id.redayRL);
        ingRL = (RelativeLayout) rootView.findViewById(R.id.ingRL);
        iv_left = (ImageView) rootView.findViewById(R.id.iv_left);
        iv_up = (ImageView) rootView.findViewById(R.id.iv_up);
        iv_right = (ImageView) rootView.findViewById(R.id.iv_right);
        iv_down = (ImageView) rootView.findViewById(R.id.iv_down);
        iv_zhua = (ImageView) rootView.findViewById(R.id.iv_zhua);
        tv_time = (TextView) rootView.findViewById(R.id.tv_time);
        tv_price = (TextView) rootView.findViewById(R.id.tv_price);

        // Starts in the prepare state, the same as setPlayingState(false).
        ingRL.setVisibility(INVISIBLE);
        prepareRL.setVisibility(VISIBLE);

        iv_zhua.setOnClickListener(this);
        iv_down.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        iv_up.setOnClickListener(this);
        iv_left.setOnClickListener(this);

        redayRL.setOnClickListener(this);

        setPrice("20");
    }

    @Override
    public void onClick(View v) {
        // Grab taps are forwarded only while a countdown is running. Ready taps are forwarded in
        // any state.
        switch (v.getId()) {
            case R.id.iv_left:
                if (!running) {

                    break;
                }
                break;
            case R.id.iv_up:
                if (!running) {

                    break;
                }
                break;
            case R.id.iv_right:
                if (!running) {

                    break;
                }
                break;
            case R.id.iv_down:
                if (!running) {

                    break;
                }
                break;
            case R.id.iv_zhua:
                if (!running) {
                    break;
                }
                if (listener != null) {
                    listener.onZhuaClick();
                }
                break;
            case R.id.redayRL:
                if (listener != null) {
                    listener.onReadyClick();
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Shows exactly one of the in-play and prepare panels; the ready panel's visibility is not
     * touched here.
     */
    public void setPlayingState(boolean playingState) {
        if (playingState) {
            ingRL.setVisibility(VISIBLE);
            prepareRL.setVisibility(INVISIBLE);
        } else {
            ingRL.setVisibility(INVISIBLE);
            prepareRL.setVisibility(VISIBLE);
        }
    }

    private void setPrice(String price) {
        // The label is the given amount followed by the configured balance name and a string
        // resource, for example "20" followed by that name and text.
        tv_price.setText(price + App.getApp().getAppConfig().balance_name + getResources().getString(R.string.ZhuaWaWa_txt_2));
    }

    /**
     * Does nothing while a countdown is already running. Switching to the in-play panel is left to
     * the caller through setPlayingState.
     */
    public void startZhua() {
        startCountdown();
    }

    public void stopZhua() {
        // A sleeping worker still decrements and posts one more ING tick when it wakes, then exits
        // without posting STOP, so the panel is not switched back by this call.
        running = false;
    }

    // Counts down from 60 once a second on a worker thread, posting each tick via EventBus.
    private void startCountdown() {
        // Repeated starts are ignored until the previous countdown ends or is stopped.
        if (!running) {
            running = true;
            if (executor == null) {
                // Created lazily, and created again after unregister has set it to null.
                executor = Executors.newCachedThreadPool();
            }
            // If stop and start both happen before the old worker wakes, running is true again;
            // only this changed generation makes the old loop exit instead of two loops ticking at
            // once.
            final int gen = ++generation;
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // Resets the shared data and posts 60 immediately, so the label shows 60
                    // before the first one-second wait.
                    timeData.time = 60;
                    timeData.status = ZhuaTimeData.STATUS_ING;
                    EventBus.getDefault().post(timeData);
                    while (running) {
                        try {
                            // An interrupt is swallowed and the tick still counts down. The loop
                            // only ends when running is false or a newer countdown has started.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }
                        if (gen != generation) {
                            break;
                        }
                        // 60 is posted first, then 59 after one second, and so on. The sixtieth
                        // decrement reaches 0, clears running and posts STATUS_STOP, and the loop
                        // exits after that post.
                        timeData.time--;
                        if (timeData.time <= 0) {
                            running = false;
                            timeData.status = ZhuaTimeData.STATUS_STOP;
                        }
                        EventBus.getDefault().post(timeData);
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onZhuaStatusChange(ZhuaTimeData data) {
        // Appends a double quote to the number, so 59 is shown as 59".
        tv_time.setText(data.time+"\"");
        // Only the final tick switches back to prepare, because loops that are stopped or
        // superseded never send STATUS_STOP.
        if (data.status == ZhuaTimeData.STATUS_STOP) {
            setPlayingState(false);
        }
    }

    public void register() {
        // EventBus throws if this view is registered twice without unregistering in between.
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        // Clearing running first makes a sleeping worker exit after its next tick. shutdownNow
        // also interrupts it, and that tick is no longer delivered here.
        running = false;
        EventBus.getDefault().unregister(this);
        if (executor != null) {
            executor.shutdown();
            executor.shutdownNow();
            executor = null;
        }
    }

    public void setListener(ZhuaListener listener) {
        this.listener = listener;
    }
}
