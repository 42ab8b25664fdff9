/*
 * Plays the video at the "videopath" extra in a KSYTextureView, with a play/pause toggle, a time
 * label and a seek bar. One background thread reads the duration, position and buffer every 250 ms
 * and posts a ProgressData event. EventBus delivers that event on the main thread to
 * onProgressChange, which updates the label and the bar. The activity lock guards the player
 * between that thread and onDestroy, which sets the view to null after releasing it so later reads
 * stop. The seek bar stays disabled with a max of 100 until the player is prepared, and after that
 * it counts milliseconds.
 */
package com.bratetix.onetwo.widget.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYHardwareDecodeWhiteList;
import com.ksyun.media.player.KSYMediaPlayer;
import com.ksyun.media.player.KSYTextureView;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoPreviewActivity extends BaseActivity {

    private RelativeLayout coloseRL;
    private LinearLayout parentLL;
    private KSYTextureView videoView;
    private TextView tv_progress;
    private RelativeLayout controlRL;
    private ImageView iv_status;
    private SeekBar sb_progress;

    private String mVideoPath;
    /**
     * Created lazily in startTimeTask and shut down in onDestroy.
     */
    private ScheduledExecutorService mScheduledExecutorService;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_video_preview);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mVideoPath = intent.getStringExtra("videopath");
    }

    public static void startFrom(Context context, String path) {
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("videopath", path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the base onCreate, so the subscriber exists before anything that runs
        // during creation can post progress events. It is unregistered first thing in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        initVideoView();
        startTimeTask();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        videoView = (KSYTextureView) findViewById(R.id.videoview);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        controlRL = (RelativeLayout) findViewById(R.id.controlRL);
        iv_status = (ImageView) findViewById(R.id.iv_status);
        sb_progress = (SeekBar) findViewById(R.id.sb_progress);
        parentLL = (LinearLayout) findViewById(R.id.parentLL);
        coloseRL = (RelativeLayout) findViewById(R.id.coloseRL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        coloseRL.setOnClickListener(this);
        controlRL.setOnClickListener(this);
        sb_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek. The timer's setProgress calls arrive with fromUser
                // false, so they never seek the player. Once the player is prepared, progress is
                // in milliseconds, so dragging to 30000 seeks to 30 s and resumes playback if it
                // was paused.
                if (fromUser) {
                    videoView.seekTo(progress);
                    if (!videoView.isPlaying()) {
                        videoView.start();
                        iv_status.setImageResource(R.drawable.preview_pause);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Once the player is prepared, the bar's range switches from the initial 0 to 100
                // to the real duration in milliseconds, and the user may seek.
                videoView.setVideoScalingMode(1);
                videoView.start();
                sb_progress.setEnabled(true);
                sb_progress.setMax((int) mp.getDuration());
                sb_progress.setProgress((int) mp.getCurrentPosition());
                dismissProgress();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.coloseRL:
                finish();
                break;
            case R.id.controlRL:
                // Tapping the control area toggles playback, and the icon shows the action the
                // next tap will take.
                if (videoView.isPlaying()) {
                    videoView.pause();
                    iv_status.setImageResource(R.drawable.preview_start);
                } else {
                    videoView.start();
                    iv_status.setImageResource(R.drawable.preview_pause);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Takes the same lock as ProgressUpdater, so a read in progress finishes before the player
        // is released. The null left behind makes later reads return at once.
        synchronized (this) {
            videoView.stop();
            videoView.release();
            videoView = null;
        }
        // Stops further ticks; any tick that still runs sees the null view and returns.
        if (mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService.shutdownNow();
        }
        super.onDestroy();
    }

    private void initVideoView() {

        // A missing path closes the screen. A data source that throws IOException also closes it,
        // after hiding the dialog.
        if (TextUtils.isEmpty(mVideoPath)) {
            finish();
        } else {
            showProgress();//显示加载进度

            try {
                videoView.setDataSource(mVideoPath);
            } catch (IOException e) {
                dismissProgress();
                finish();
                return;
            }
            // Hardware decoding is chosen only when the whitelist status equals 12 and the device
            // supports H.264 or H.265 hardware decoding. Otherwise the player keeps its default
            // decode mode.
            if (KSYHardwareDecodeWhiteList.getInstance().getCurrentStatus() == 12) {
                if (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH264())
                    videoView.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
                if (KSYHardwareDecodeWhiteList.getInstance().supportHardwareDecodeH265())
                    videoView.setDecodeMode(KSYMediaPlayer.KSYDecodeMode.KSY_DECODE_MODE_HARDWARE);
            }

            // Preparation runs asynchronously; the OnPreparedListener starts playback and
            // dismisses the dialog opened above.
            videoView.prepareAsync();
            iv_status.setImageResource(R.drawable.preview_pause);
            sb_progress.setMax(100);
            sb_progress.setProgress(0);
            sb_progress.setEnabled(false);
        }
    }


    private void startTimeTask() {
        // Reuses one executor. Each call adds another fixed-rate task that starts at once and
        // repeats every 250 ms.
        if (mScheduledExecutorService == null) {
            mScheduledExecutorService = Executors
                    .newSingleThreadScheduledExecutor();

        }
        mScheduledExecutorService.scheduleAtFixedRate(new ProgressUpdater(),
                0, 250, TimeUnit.MILLISECONDS);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChange(ProgressData pd) {
        // Runs on the main thread, which view updates require.
        tv_progress.setText(pd.time);
        sb_progress.setProgress(pd.current);
    }

    /**
     * A new ProgressData object is filled and posted on every tick.
     */
    private class ProgressUpdater implements Runnable {//获取缓存和进度

        @Override
        public void run() {
            // Values are copied under the lock, and the strings and event are built outside it, so
            // the lock is held only while the player is read.
            int total;
            int current;
            int cache;
            synchronized (VideoPreviewActivity.this) {
                if (videoView == null) {
                    return;
                }
                total = (int) videoView.getDuration();
                current = (int) videoView.getCurrentPosition();
                cache = videoView.getBufferPercentage();
            }

            // With a position of 65000 and a duration of 125000, the label reads "01:05/02:05".
            String info = millisToText(current) + "/" + millisToText(total);
            ProgressData progressData = new ProgressData();
            progressData.time = info;
            progressData.current = current;
            progressData.cache = cache;
            EventBus.getDefault().post(progressData);
        }
    }

    private String millisToText(int millis) {
        // Rounds to whole seconds, then splits the result into hours, minutes and seconds, each
        // padded to two digits, and leaves hours out when they are zero. 3725400 ms rounds to 3725
        // s and gives "01:02:05", and 59500 ms rounds to 60 s and gives "01:00".
        int rounded = (int) Math.round(millis / 1000.0);// 四舍五入
        int hour = rounded / (60 * 60);
        int minute = rounded % (60 * 60) / 60;
        int sec = rounded % 60;

        String temp = "";
        if (hour <= 0) {
            temp += "" + "";
        } else if (hour > 0 && hour < 10) {
            temp += "0" + hour + ":";
        } else {
            temp += hour + ":";
        }

        if (minute <= 0) {
            temp += "00:";
        } else if (minute > 0 && minute < 10) {
            temp += "0" + minute + ":";
        } else {
            temp += minute + ":";
        }

        if (sec <= 0) {
            temp += "00";
        } else if (sec > 0 && sec < 10) {
            temp += "0" + sec + "";
        } else {
            temp += sec + "";
        }
        return temp;
    }


    private class ProgressData implements Serializable {
        /**
         * Preformatted "current/total" label.
         */
        public String time;
        public int current;//毫秒
        public int cache;//缓冲百分比
    }

}
