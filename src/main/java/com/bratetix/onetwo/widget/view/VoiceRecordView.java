/*
 * Records microphone audio to a file and shows a microphone icon whose level follows the input
 * volume. startRecording prepares a MediaRecorder, shows the view and starts a refresh loop. In
 * that loop updateVolumeIcon picks an icon and posts a message that calls it again 500 ms later
 * while recording is true. stopRecording reports the path and elapsed time, and cancelRecording
 * reports only a cancel; both release the recorder, end the loop and hide the view.
 */
package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;

import java.io.File;
import java.io.IOException;

import lib.util.DateUtils;

public class VoiceRecordView extends RelativeLayout {

    /**
     * Divisor applied to the recorder's peak amplitude before it is turned into decibels.
     */
    private static final int amplitudeScale = 600;
    private TextView tipText;
    private MediaRecorder recorder;
    private String filePath;
    private long startTime = 0;
    private long stopTime = 0;
    private long duration = 0;
    private boolean recording = false;
    private ImageView volumeIcon;
    private RecordListener listener;

    /**
     * Created without an explicit Looper, so it handles messages on the thread that built the
     * view. Checking recording here ends the 500 ms loop once a recording stops.
     */
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (recording) {
                updateVolumeIcon();
            }
        }
    };


    public VoiceRecordView(Context context) {
        super(context);
        initViews();
    }

    public VoiceRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VoiceRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflated with no parent, so the layout root's layout_ attributes are not applied and
        // addView gives it default params.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_voicerecord, null);
        addView(root);
        volumeIcon = (ImageView) root.findViewById(R.id.iv_volume);
        tipText = (TextView) root.findViewById(R.id.tv_tip);
    }

    public void setTip(String tip) {
        if (tipText != null) {
            tipText.setText(tip);
        }
    }

    public void startRecording(String path) {

        setTip(getResources().getString(R.string.Chat_txt_4));
        filePath = path;
        File file = new File(filePath);
        // Parent folders and the file are created ahead of time. An IOException here is ignored
        // and setup continues.
        if (!file.exists()) {
            try {
                File fileParent = file.getParentFile();
                if (!fileParent.exists()) {
                    fileParent.mkdirs();
                }
                file.createNewFile();
            } catch (IOException e) {
            }
        }

        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setOutputFile(filePath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.prepare();
            recorder.start();
            startTime = DateUtils.now();
            recording = true;
            setVisibility(VISIBLE);
            if (listener != null) {
                listener.onStart();
            }
            updateVolumeIcon();
        } catch (Exception e) {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            if (listener != null) {
                listener.onError();
            }
        }

    }

    /**
     * Expects a recording started by startRecording, and duration is the difference of the two
     * DateUtils.now readings. If stop throws, onError fires instead of onStop. Either way the
     * finally block releases the recorder, ends the volume loop and hides the view.
     */
    public void stopRecording() {
        try {
            recorder.stop();
            recorder.reset();
            stopTime = DateUtils.now();
            duration = stopTime - startTime;
            if (listener != null) {
                listener.onStop(filePath, duration);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError();
            }
        } finally {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            recording = false;
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Works like stopRecording, except that errors from stop are swallowed. onCancel fires from
     * the finally block whether or not stop succeeded.
     */
    public void cancelRecording() {
        try {
            recorder.stop();
            recorder.reset();
            stopTime = DateUtils.now();
            duration = stopTime - startTime;
        } catch (Exception e) {

        } finally {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            recording = false;
            setVisibility(INVISIBLE);
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    /**
     * Divides the peak amplitude by 600, takes 20*log10 of the result, casts that to int and
     * divides by 4. An amplitude of 6000 gives 10, 20 dB and level 5. The largest 16-bit value,
     * 32767, gives 54, about 34.6 dB and level 8. Scaled values of 0 or 1 give level 0.
     */
    private int getVolumeValue() {
        int vol = 0;
        if (recorder != null) {
            int maxAmplitude = recorder.getMaxAmplitude() / amplitudeScale;
            double ratio = 0;

            if (maxAmplitude > 1) {
                ratio = maxAmplitude;
                double db = 20 * Math.log10(ratio);
                vol = (int) db / 4;
            }
        }
        return vol;
    }

    private void updateVolumeIcon() {
        int volume = getVolumeValue();
        // Levels 0 and 1 each get their own icon. Above that, levels 2–3, 4–5 and 6–8 share one
        // icon per group, and any other value falls back to the first icon.
        switch (volume) {
            case 0:
                volumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.microphone1));
                break;
            case 1:
                volumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.microphone2));
                break;
            case 2:
                volumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.microphone3));
                break;
            case 3:
                volumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.microphone3));
                break;
            case 4:
                volumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.microphone4));
                break;
            case 5:
                volumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.microphone4));
                break;
            case 6:
                volumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.microphone5));
                break;
            case 7:
                volumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.microphone5));
                break;
            case 8:
                volumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.microphone5));
                break;
            default:
                volumeIcon.setImageDrawable(getResources().getDrawable(R.drawable.microphone1));
                break;
        }
        volumeHandler.sendEmptyMessageDelayed(0, 500);//500毫秒后再次更新
    }

    public static class RecordListener {
        public void onStart() {

        }

        public void onStop(String path, long duration) {

        }

        public void onCancel() {

        }

        public void onError() {

        }
    }

    public void setListener(RecordListener l) {
        this.listener = l;
    }
}
