/*
 * Stand-in for the KSYun media player SDK (com.ksyun.media.player), which no registry serves.
 * Only the members the app calls are written.
 */
package com.ksyun.media.player;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

/**
 * The player behind KSYTextureView. It decodes no frames: it goes through the player's states
 * (data source, prepared, playing, paused, stopped), keeps the play clock and reports preparation
 * and the video size to the listeners on the main looper, as the real player does once the stream
 * is open. A local file gives its real size and length when the platform can read them; a live
 * stream has no length and the size the app's anchors push (640 wide, portrait).
 */
public class KSYMediaPlayer implements IMediaPlayer {

    /** Decoder choice; software is the default. */
    public enum KSYDecodeMode {
        KSY_DECODE_MODE_SOFTWARE,
        KSY_DECODE_MODE_HARDWARE
    }

    private static final int STREAM_WIDTH = 640;
    private static final int STREAM_HEIGHT = 1136;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private String dataSource;
    private boolean prepared;
    private boolean playing;
    private int width;
    private int height;
    private long duration;
    /** Position at the last start, pause or seek; the clock runs on from startedAt while playing. */
    private long position;
    private long startedAt;

    KSYMediaPlayer() {
    }

    void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("no data source");
        }
        dataSource = path;
    }

    /**
     * Opens the source and reports on the main looper, so a listener set right after this call
     * still hears it.
     */
    void prepareAsync() {
        final String source = dataSource;
        if (source == null) {
            throw new IllegalStateException("prepareAsync called before setDataSource");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!source.equals(dataSource)) {
                    return;
                }
                probe(source);
                prepared = true;
                position = 0;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(KSYMediaPlayer.this);
                }
                if (onVideoSizeChangedListener != null) {
                    onVideoSizeChangedListener.onVideoSizeChanged(KSYMediaPlayer.this, width, height, 1, 1);
                }
            }
        });
    }

    private void probe(String source) {
        width = STREAM_WIDTH;
        height = STREAM_HEIGHT;
        duration = 0;
        Uri uri = Uri.parse(source);
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equals(scheme)) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(scheme == null ? source : uri.getPath());
            width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), width);
            height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), height);
            duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
        } catch (RuntimeException e) {
            // Unreadable file: played as a stream of unknown length.
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
            }
        }
    }

    private static int parse(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    void start() {
        if (prepared && !playing) {
            if (duration > 0 && position >= duration) {
                position = 0;
            }
            playing = true;
            startedAt = SystemClock.uptimeMillis();
        }
    }

    void pause() {
        if (playing) {
            position = getCurrentPosition();
            playing = false;
        }
    }

    void seekTo(long msec) {
        position = duration > 0 ? Math.max(0, Math.min(msec, duration)) : Math.max(0, msec);
        startedAt = SystemClock.uptimeMillis();
    }

    /** Stops playback, a pending preparation too; the source must be prepared again to play. */
    void stop() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        prepared = false;
        position = 0;
    }

    /** Back to the idle state: the data source is dropped, listeners stay. */
    void reset() {
        stop();
        dataSource = null;
    }

    void release() {
        reset();
        onPreparedListener = null;
        onVideoSizeChangedListener = null;
    }

    boolean isPlaying() {
        return playing && (duration <= 0 || getCurrentPosition() < duration);
    }

    /** Everything the stand-in plays is at hand once prepared. */
    int getBufferPercentage() {
        return prepared ? 100 : 0;
    }

    @Override
    public int getVideoWidth() {
        return prepared ? width : 0;
    }

    @Override
    public int getVideoHeight() {
        return prepared ? height : 0;
    }

    @Override
    public long getDuration() {
        return prepared ? duration : 0;
    }

    @Override
    public long getCurrentPosition() {
        long now = playing ? position + SystemClock.uptimeMillis() - startedAt : position;
        return duration > 0 ? Math.min(now, duration) : now;
    }
}
