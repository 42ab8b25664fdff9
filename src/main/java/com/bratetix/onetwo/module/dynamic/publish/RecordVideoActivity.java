/*
 * Records a short camera clip with the KSYStreamer kit into a temporary MP4 and hands the file
 * path to PublishVideoActivity. init builds and configures the streamer, and onResume and onPause
 * drive its preview. Clicks start or stop recording, flip cameras, toggle the torch or close the
 * screen. While recording, a single-thread scheduler adds 250 ms to currentTime on each tick and
 * posts a ProgressData event; the main-thread subscriber advances the circular bar and stops the
 * recording once the count passes the 15 s cap. The activity stays subscribed to EventBus from
 * onCreate until onDestroy.
 */
package com.bratetix.onetwo.module.dynamic.publish;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.module.room.extra.DialogData;
import com.ksyun.media.streamer.filter.imgtex.ImgFilterBase;
import com.ksyun.media.streamer.kit.KSYStreamer;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lib.progressbar.circleprogressbar.CircleProgressBar;
import lib.util.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordVideoActivity extends BaseActivity implements KSYStreamer.OnErrorListener, KSYStreamer.OnInfoListener {
    protected GLSurfaceView mGLView;
    private KSYStreamer mPublisher;
    private String mFilePath;
    private ImageView iv_light;
    private ImageView iv_close;
    private ImageView iv_camera;
    private CircleProgressBar cpb_progress;
    private ImageView iv_start;
    private RelativeLayout stopRL;
    /**
     * Only used by onDeviceError to report streamer failures.
     */
    private DialogData dialogData = new DialogData();
    private static final String RTMP_TAG = "RTMP_TAG";

    private boolean isLightOn;
    private ScheduledExecutorService mExecutorService;

    /**
     * Set in startTimeTask and cleared on stop. While true, close and back are ignored, onPause
     * stops the recording, and progress events are honoured.
     */
    private boolean isRecording = false;
    /**
     * Cap in milliseconds (15000), also used as the progress bar's maximum, so bar units are
     * milliseconds.
     */
    private int maxTime = 15 * 1000;
    /**
     * The scheduler thread writes this and the main thread reads it, hence volatile.
     */
    private volatile int currentTime = 0;
    /**
     * 250 ms per tick. 60 ticks reach exactly 15000, and the 61st tick, at 15250, is the first to
     * pass the cap and end the recording.
     */
    private int stepTime = 1000 / 4;

    /**
     * A caller's intent is retargeted rather than replaced, so its extras and flags survive; null
     * gets a fresh intent.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, RecordVideoActivity.class);
        } else {
            intent.setClass(context, RecordVideoActivity.class);
        }
        context.startActivity(intent);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_record_video);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subscribes for ProgressData and DialogData events; the matching unregister is in
        // onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // init creates mPublisher, which onResume, onPause, onClick and onDestroy all dereference,
        // so it has to run before any of them.
        init();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_light = (ImageView) findViewById(R.id.iv_light);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        cpb_progress = (CircleProgressBar) findViewById(R.id.cpb_progress);
        iv_start = (ImageView) findViewById(R.id.iv_start);
        stopRL = (RelativeLayout) findViewById(R.id.stopRL);
        mGLView = (GLSurfaceView) findViewById(R.id.glSurfaceView);
    }


    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_start.setOnClickListener(this);
        stopRL.setOnClickListener(this);
        iv_camera.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        iv_light.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_start:
                startRecord();
                break;
            case R.id.stopRL:
                stopRecord();
                break;
            case R.id.iv_camera:
                // Leaving the back camera first turns the torch off and resets isLightOn and its
                // icon, so the light state never claims a lit torch on the front camera.
                if (mPublisher.isFrontCamera()) {
                    mPublisher.switchCamera();
                } else {
                    if (isLightOn) {
                        mPublisher.toggleTorch(false);
                        isLightOn = false;
                        iv_light.setImageResource(R.drawable.light_videorecord_no);
                    }
                    mPublisher.switchCamera();
                }

                break;
            case R.id.iv_light:
                checkLight();
                break;
            case R.id.iv_close:
                // Close is refused mid-recording; the stop button has to be used first.
                if (!isRecording) {
                    finish();
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        //开启摄像头采集
        mPublisher.onResume();
        // The preview restarts on every resume, not only the first.
        mPublisher.startCameraPreview();
    }

    @Override
    public void onPause() {
        //停止摄像头采集
        if (isRecording) {
            // Backgrounding mid-recording goes through the stop button's click handler. That stops
            // the recording, opens PublishVideoActivity with the partial file and finishes this
            // screen.
            stopRL.callOnClick();
        }
        mPublisher.onPause();
        super.onPause();
    }

    @Override
    public void onError(int what, int msg1, int msg2) {
        // Every listed video encoder, audio encoder, camera and audio recorder error is logged
        // under its name and handled identically through onDeviceError; unlisted codes are
        // ignored.
        switch (what) {
            //video encoder special errors
            case KSYStreamer.KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;
            //audio encoder errors
            case KSYStreamer.KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED");
                onDeviceError();
                break;

            //camera preview errors
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_START_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_START_FAILED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_SERVER_DIED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_SERVER_DIED");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_CAMERA_ERROR_EVICTED:
                Log.d(RTMP_TAG, "KSY_STREAMER_CAMERA_ERROR_EVICTED");
                onDeviceError();
                break;

            //audio recorder errors
            case KSYStreamer.KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN");
                onDeviceError();
                break;
            case KSYStreamer.KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED:
                Log.d(RTMP_TAG, "KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED");
                onDeviceError();
                break;
            default:
                break;
        }
    }

    private void onDeviceError() {
        dialogData.postDeviceError();
    }

    /**
     * Delivered on the main thread, so the toast can be shown whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowDialog(DialogData dialogData) {
        // The parameter shadows the field of the same name; only DEVICE_ERROR shows a toast.
        if (dialogData.tag == DialogData.DEVICE_ERROR) {
            showToastShort(getResources().getString(R.string.ROOM_tip_4));
        }
    }

    @Override
    public void onInfo(int what, int msg1, int msg2) {
    }


    @Override
    protected void onDestroy() {
        // Stops the ticker if it is still scheduled, so no more progress events are posted once
        // this activity has unregistered.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        mPublisher.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!isRecording) { //不录制，则退出
            super.onBackPressed();
        }
    }


    /**
     * Fixed capture settings are applied here: 15 fps for both preview and output, a video bitrate
     * triple of 600/800/400 kbps, 44100 Hz audio at 48 kbps, and front-camera mirroring. A beauty
     * filter is then installed and tuned, the microphone and background-music audio filters are
     * cleared, and this activity is registered as the info and error listener.
     */
    private void init() {
        //创建推流对象
        mPublisher = new KSYStreamer(this);
        //设置预览View
        mPublisher.setDisplayPreview(mGLView);
        //设置推流的URL
        mPublisher.setUrl("rtmp://xxx.xxx.xx/xxx/xxx?xxx=xxx.xxx.xxx");
        //设置预览分辨率
        mPublisher.setPreviewResolution(480, 0);
        //设置推流的分辨率
        mPublisher.setTargetResolution(480, 0);
        //设置预览帧率
        mPublisher.setPreviewFps(15f);
        //设置推流的帧率
        mPublisher.setTargetFps(15f);
        //目标视频码率范围
        mPublisher.setVideoKBitrate(600, 800, 400);
        //设置音频采样率
        mPublisher.setAudioSampleRate(44100);
        //设置音频码率
        mPublisher.setAudioKBitrate(48);
        //设置编码模式
        mPublisher.setEncodeMethod(3);
        //设置预览View旋转角度
        mPublisher.setRotateDegrees(0);
        //设置摄像头为前置或后置
        mPublisher.setCameraFacing(1);

        //设置前置摄像头镜像
        mPublisher.setFrontCameraMirror(true);
        //传入GLRender设置美颜滤镜
        mPublisher.getImgTexFilterMgt().setFilter(mPublisher.getGLRender(), 23);
        //get the current filter and set its parameters
        {
            // Takes index 0 of the filter list just set and only touches ratios the filter reports
            // as supported. Grind and whiten are multiplied by 1.0, so they keep their defaults;
            // ruddy drops to 30% of its default, e.g. 0.5 becomes 0.15.
            ImgFilterBase filterBase = (ImgFilterBase) mPublisher.getImgTexFilterMgt().getFilter().get(0);
            if (filterBase.isGrindRatioSupported()) {
                //设置磨皮程度
                filterBase.setGrindRatio(filterBase.getGrindRatio() * 1.0f);
            }
            if (filterBase.isWhitenRatioSupported()) {
                //设置美白程度
                filterBase.setWhitenRatio(filterBase.getWhitenRatio() * 1.0f);
            }
            if (filterBase.isRuddyRatioSupported()) {
                //设置粉嫩程度
                filterBase.setRuddyRatio(0.3f * filterBase.getRuddyRatio());
            }

        }

        //取消麦克风输入的音频滤镜
        mPublisher.getAudioFilterMgt().setFilter((List) null);
        //取消背景音乐的音频滤镜
        mPublisher.getBGMAudioFilterMgt().setFilter((List) null);
        //设置回调接口
        mPublisher.setOnInfoListener(this);
        mPublisher.setOnErrorListener(this);

    }

    // 录制视频
    private void startRecord() {
        // mkdir creates only the last directory level, so the parent of TEMP_DIR must already
        // exist.
        File file = new File(StoragePaths.TEMP_DIR);
        if (!file.exists()) {
            file.mkdir();
        }
        // The clip is named from the user id and DateUtils.now() joined by an underscore, plus
        // .mp4, inside TEMP_DIR; stopRecord later passes this path on.
        mFilePath = file + "/" + App.getApp().getUserInfo().userid + "_" + DateUtils.now() + ".mp4";
        // 开始录制
        mPublisher.startRecord(mFilePath);
        iv_start.setVisibility(View.INVISIBLE);
        stopRL.setVisibility(View.VISIBLE);
        // startTimeTask is what sets isRecording, so the progress and close guards only take
        // effect from here.
        startTimeTask();
    }

    // 停止录制
    private void stopRecord() {
        // Reached from the stop button, and also through callOnClick from onPause and from
        // stopTimeTask when the cap is passed.
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
        }
        mPublisher.stopRecord();
        iv_start.setVisibility(View.VISIBLE);
        stopRL.setVisibility(View.INVISIBLE);
        isRecording = false;
        // The path is forwarded even when the clip was cut short by onPause or by the time cap.
        PublishVideoActivity.startFrom(this, mFilePath);
        finish();
    }

    private void checkLight() {
        // On the front camera the icon is only reset to off and the torch is left alone.
        if (mPublisher.isFrontCamera()) {
            iv_light.setImageResource(R.drawable.light_videorecord_no);
        } else {
            if (isLightOn) {
                mPublisher.toggleTorch(false);
                isLightOn = false;
                iv_light.setImageResource(R.drawable.light_videorecord_no);
            } else {
                mPublisher.toggleTorch(true);
                isLightOn = true;
                iv_light.setImageResource(R.drawable.light_videorecord_on);
            }
        }
    }

    private void startTimeTask() {
        // Created on the first recording only; stopRecord then finishes the activity.
        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        currentTime = 0;
        // The first tick runs immediately, so the first event already sees currentTime at 250.
        mExecutorService.scheduleAtFixedRate(new ProgressTicker(), 0, stepTime, TimeUnit.MILLISECONDS);
        isRecording = true;
        // The progress value is reset to 0 before the maximum is set to 15000.
        cpb_progress.setProgress(currentTime);
        cpb_progress.setMax(maxTime);
    }

    /**
     * Called when the cap is passed. It clears isRecording and clicks the stop button, so
     * stopRecord saves the clip and forwards it; the bar is then reset to 0.
     */
    private void stopTimeTask() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        isRecording = false;
        stopRL.callOnClick();
        currentTime = 0;
        cpb_progress.setProgress(currentTime);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChange(ProgressData dialogData) {
        // Ticks still queued after a stop are dropped here.
        if (!isRecording) {
            return;
        }
        // Strictly greater: at 15000 the bar shows full, and the tick at 15250 ends the recording.
        if (currentTime > maxTime) {
            stopTimeTask();
        } else {
            cpb_progress.setProgress(currentTime);
        }
    }

    /**
     * One shared instance is posted on every tick. It carries no data; the handler reads
     * currentTime directly.
     */
    private ProgressData progressData = new ProgressData();

    private class ProgressData implements Serializable {

    }

    /**
     * Runs on the scheduler thread; the only thing it does besides counting is post, so all UI
     * work stays in the main-thread subscriber.
     */
    private class ProgressTicker implements Runnable {
        @Override
        public void run() {
            currentTime += stepTime;
            EventBus.getDefault().post(progressData);
        }
    }

}
