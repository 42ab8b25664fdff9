/*
 * Stand-in for the KSYun media player SDK (com.ksyun.media.player), which no registry serves.
 * Only the members the app calls are written.
 */
package com.ksyun.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The player behind KSYTextureView. It decodes no frames: it goes through the player's states
 * (data source, prepared, playing, paused, stopped), keeps the play clock and reports preparation
 * and the video size to the listeners on the main looper, as the real player does once the stream
 * is open. An MP4 file, local or served over http, gives its real size and length from its header;
 * a live stream has no length and the size the app's anchors push (640 wide, portrait).
 */
public class KSYMediaPlayer implements IMediaPlayer {

    /** Decoder choice; software is the default. */
    public enum KSYDecodeMode {
        KSY_DECODE_MODE_SOFTWARE,
        KSY_DECODE_MODE_HARDWARE
    }

    private static final int STREAM_WIDTH = 640;
    private static final int STREAM_HEIGHT = 1136;
    /** The header is read from the first bytes only (a file whose moov comes last plays as a stream). */
    private static final int HEADER_LIMIT = 1 << 20;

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
    /** Counts openings and stops, so an opening that was stopped or redone reports nothing. */
    private int generation;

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
     * Opens the source on a worker, as the real player does, and reports on the main looper, so a
     * listener set right after this call still hears it.
     */
    void prepareAsync() {
        final String source = dataSource;
        if (source == null) {
            throw new IllegalStateException("prepareAsync called before setDataSource");
        }
        final int opening = ++generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long[] header = probe(source);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (opening != generation) {
                            return;
                        }
                        width = (int) header[0];
                        height = (int) header[1];
                        duration = header[2];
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
        }, "KSYMediaPlayer-open").start();
    }

    /**
     * Width, height and length (ms) of source. An MP4 file, local or over http(s), gives them from
     * its header (moov/mvhd, trak/tkhd); anything else (a live stream, an unreadable file) plays as
     * a stream of unknown length at the size the app's anchors push.
     */
    private static long[] probe(String source) {
        long[] header = {STREAM_WIDTH, STREAM_HEIGHT, 0};
        Uri uri = Uri.parse(source);
        String scheme = uri.getScheme();
        try {
            InputStream in;
            if ("http".equals(scheme) || "https".equals(scheme)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                if (connection.getResponseCode() != 200) {
                    return header;
                }
                in = connection.getInputStream();
            } else if (scheme == null || "file".equals(scheme)) {
                in = new FileInputStream(scheme == null ? source : uri.getPath());
            } else {
                return header;
            }
            byte[] head;
            try {
                head = new byte[HEADER_LIMIT];
                int n = 0;
                for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) {
                    n += r;
                }
                head = java.util.Arrays.copyOf(head, n);
            } finally {
                in.close();
            }
            readBoxes(ByteBuffer.wrap(head), header);
        } catch (IOException | RuntimeException e) {
            // Unreachable or unreadable: played as a stream.
        }
        return header;
    }

    /** Reads the boxes in buffer into header, going into moov and trak. */
    private static void readBoxes(ByteBuffer buffer, long[] header) {
        while (buffer.remaining() >= 8) {
            int start = buffer.position();
            long size = buffer.getInt() & 0xFFFFFFFFL;
            String type = new String(new byte[]{buffer.get(), buffer.get(), buffer.get(), buffer.get()}, StandardCharsets.ISO_8859_1);
            if (size < 8 || start + size > buffer.limit()) {
                return;
            }
            ByteBuffer body = buffer.duplicate().limit((int) (start + size)).slice();
            if ("moov".equals(type) || "trak".equals(type)) {
                readBoxes(body, header);
            } else if ("mvhd".equals(type)) {
                boolean v1 = body.get(0) == 1;
                long timescale = body.getInt(v1 ? 20 : 12) & 0xFFFFFFFFL;
                long length = v1 ? body.getLong(24) : body.getInt(16) & 0xFFFFFFFFL;
                header[2] = timescale == 0 ? 0 : length * 1000 / timescale;
            } else if ("tkhd".equals(type)) {
                int at = body.get(0) == 1 ? 88 : 76;
                int w = body.getInt(at) >>> 16;
                int h = body.getInt(at + 4) >>> 16;
                if (w > 0 && h > 0) {
                    header[0] = w;
                    header[1] = h;
                }
            }
            buffer.position((int) (start + size));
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
        generation++;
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
