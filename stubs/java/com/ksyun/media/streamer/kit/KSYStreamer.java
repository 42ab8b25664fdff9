/*
 * Stand-in for the KSYun streamer SDK (com.ksyun.media.streamer), which no registry serves.
 * Only the members the app calls are written.
 */
package com.ksyun.media.streamer.kit;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import com.ksyun.media.streamer.filter.audio.AudioFilterMgt;
import com.ksyun.media.streamer.filter.imgtex.ImgTexFilterMgt;
import com.ksyun.media.streamer.logstats.StatsLogReport;
import com.ksyun.media.streamer.util.gles.GLRender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;

/**
 * The camera streamer: previews the camera, pushes to an RTMP url and records to a file. The
 * stand-in is a device with no camera and no microphone: it goes through the same states and
 * reports them to the info listener on the main looper (camera ready after startCameraPreview,
 * stream open after startStream, file open after startRecord), and sends and writes no frames.
 * The one failure it has is the network's: a push url whose host can't be looked up is reported
 * to the error listener as ERROR_DNS_PARSE_FAILED.
 */
public class KSYStreamer {

    public static final int KSY_STREAMER_OPEN_STREAM_SUCCESS = 0;
    public static final int KSY_STREAMER_OPEN_FILE_SUCCESS = 1;
    public static final int KSY_STREAMER_CAMERA_INIT_DONE = 1000;
    public static final int KSY_STREAMER_FRAME_SEND_SLOW = 3001;
    public static final int KSY_STREAMER_EST_BW_RAISE = 3002;
    public static final int KSY_STREAMER_EST_BW_DROP = 3003;

    public static final int KSY_STREAMER_VIDEO_ENCODER_ERROR_UNKNOWN = -1003;
    public static final int KSY_STREAMER_VIDEO_ENCODER_ERROR_UNSUPPORTED = -1004;
    public static final int KSY_STREAMER_ERROR_CONNECT_FAILED = -1006;
    public static final int KSY_STREAMER_ERROR_CONNECT_BREAKED = -1007;
    public static final int KSY_STREAMER_AUDIO_ENCODER_ERROR_UNSUPPORTED = -1008;
    public static final int KSY_STREAMER_ERROR_DNS_PARSE_FAILED = -1009;
    public static final int KSY_STREAMER_ERROR_PUBLISH_FAILED = -1010;
    public static final int KSY_STREAMER_AUDIO_ENCODER_ERROR_UNKNOWN = -1011;
    public static final int KSY_STREAMER_CAMERA_ERROR_UNKNOWN = -2001;
    public static final int KSY_STREAMER_CAMERA_ERROR_START_FAILED = -2002;
    public static final int KSY_STREAMER_AUDIO_RECORDER_ERROR_START_FAILED = -2003;
    public static final int KSY_STREAMER_ERROR_AV_ASYNC = -2004;
    public static final int KSY_STREAMER_AUDIO_RECORDER_ERROR_UNKNOWN = -2005;
    public static final int KSY_STREAMER_CAMERA_ERROR_SERVER_DIED = -2006;
    public static final int KSY_STREAMER_CAMERA_ERROR_EVICTED = -2007;

    public interface OnInfoListener {
        void onInfo(int what, int msg1, int msg2);
    }

    public interface OnErrorListener {
        void onError(int what, int msg1, int msg2);
    }

    /** Camera facing as android.hardware.Camera.CameraInfo numbers it. */
    private static final int FACING_BACK = 0;
    private static final int FACING_FRONT = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GLRender glRender = new GLRender();
    private final ImgTexFilterMgt imgTexFilterMgt = new ImgTexFilterMgt();
    private final AudioFilterMgt audioFilterMgt = new AudioFilterMgt();
    private final AudioFilterMgt bgmAudioFilterMgt = new AudioFilterMgt();
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private String url;
    private int cameraFacing = FACING_BACK;
    private boolean previewing;
    private boolean streaming;
    private boolean recording;

    public KSYStreamer(Context context) {
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnLogEventListener(StatsLogReport.OnLogEventListener listener) {
    }

    /** Reports on the main looper to whichever listener is set by then. */
    protected void postInfo(final int what) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onInfoListener != null) {
                    onInfoListener.onInfo(what, 0, 0);
                }
            }
        });
    }

    /** Reports an error on the main looper to whichever error listener is set by then. */
    protected void postError(final int what) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onErrorListener != null) {
                    onErrorListener.onError(what, 0, 0);
                }
            }
        });
    }

    // Capture and encoder settings: taken as given; nothing is captured or encoded.

    public void setDisplayPreview(GLSurfaceView view) {
    }

    public void setPreviewResolution(int width, int height) {
    }

    public void setTargetResolution(int width, int height) {
    }

    public void setPreviewFps(float fps) {
    }

    public void setTargetFps(float fps) {
    }

    public void setVideoKBitrate(int initBitrate, int maxBitrate, int minBitrate) {
    }

    public void setAudioSampleRate(int sampleRate) {
    }

    public void setAudioKBitrate(int bitrate) {
    }

    public void setEncodeMethod(int method) {
    }

    public void setRotateDegrees(int degrees) {
    }

    public void setFrontCameraMirror(boolean mirror) {
    }

    public void setEnableRepeatLastFrame(boolean enable) {
    }

    public void setAudioOnly(boolean audioOnly) {
    }

    public GLRender getGLRender() {
        return glRender;
    }

    public ImgTexFilterMgt getImgTexFilterMgt() {
        return imgTexFilterMgt;
    }

    public AudioFilterMgt getAudioFilterMgt() {
        return audioFilterMgt;
    }

    public AudioFilterMgt getBGMAudioFilterMgt() {
        return bgmAudioFilterMgt;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCameraFacing(int facing) {
        cameraFacing = facing;
    }

    public boolean isFrontCamera() {
        return cameraFacing == FACING_FRONT;
    }

    public void switchCamera() {
        cameraFacing = isFrontCamera() ? FACING_BACK : FACING_FRONT;
    }

    /** Only the back camera has a torch. */
    public boolean toggleTorch(boolean open) {
        return !open || !isFrontCamera();
    }

    public void startCameraPreview() {
        if (!previewing) {
            previewing = true;
            postInfo(KSY_STREAMER_CAMERA_INIT_DONE);
        }
    }

    public void stopCameraPreview() {
        previewing = false;
    }

    /** Activity resumed / paused: the preview surface comes and goes with it. */
    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Opens the stream to the url; false when no url is set or a stream is already open. The url's
     * host is looked up off the main thread: the stream opens when it is found, and the error
     * ERROR_DNS_PARSE_FAILED is reported (the stream closed) when it isn't.
     */
    public boolean startStream() {
        if (streaming || url == null || url.isEmpty()) {
            return false;
        }
        streaming = true;
        final String target = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean found;
                try {
                    String host = new URI(target).getHost();
                    found = host != null && InetAddress.getByName(host) != null;
                } catch (Exception e) {
                    found = false;
                }
                if (found) {
                    postInfo(KSY_STREAMER_OPEN_STREAM_SUCCESS);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            streaming = false;
                        }
                    });
                    postError(KSY_STREAMER_ERROR_DNS_PARSE_FAILED);
                }
            }
        }).start();
        return true;
    }

    public boolean stopStream() {
        boolean was = streaming;
        streaming = false;
        return was;
    }

    /** Opens the file the recording goes to; it stays empty, as no frame is captured. */
    public boolean startRecord(String path) {
        if (recording) {
            return false;
        }
        File file = new File(path);
        try {
            new FileOutputStream(file).close();
        } catch (IOException e) {
            return false;
        }
        recording = true;
        postInfo(KSY_STREAMER_OPEN_FILE_SUCCESS);
        return true;
    }

    public void stopRecord() {
        recording = false;
    }

    /** No background music or photo capture runs in the stand-in. */
    public void stopBgm() {
    }

    public void stopImageCapture() {
    }

    /** Stops everything and drops the listeners. */
    public void release() {
        stopStream();
        stopRecord();
        stopCameraPreview();
        handler.removeCallbacksAndMessages(null);
        onInfoListener = null;
        onErrorListener = null;
    }
}
