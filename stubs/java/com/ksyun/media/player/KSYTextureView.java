/*
 * Stand-in for the KSYun media player SDK (com.ksyun.media.player), which no registry serves.
 * Only the members the app calls are written.
 */
package com.ksyun.media.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * The video view: a KSYMediaPlayer with the surface it would draw on. The stand-in draws no
 * frames; the player's states and clock are real, and the listeners hear the player.
 */
public class KSYTextureView extends FrameLayout {

    private final KSYMediaPlayer player = new KSYMediaPlayer();

    public KSYTextureView(Context context) {
        super(context);
    }

    public KSYTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        player.setOnPreparedListener(listener);
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        player.setOnVideoSizeChangedListener(listener);
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
    }

    /** Any decoder is accepted; the stand-in decodes nothing. */
    public void setDecodeMode(KSYMediaPlayer.KSYDecodeMode mode) {
    }

    /** Seconds to wait for the connection and for data; the stand-in opens at once. */
    public void setTimeout(int prepareTimeout, int readTimeout) {
    }

    /** 1 fits the video in the view, 2 crops it to fill; with no frames there is nothing to scale. */
    public void setVideoScalingMode(int mode) {
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void seekTo(long msec) {
        player.seekTo(msec);
    }

    public void stop() {
        player.stop();
    }

    public void reset() {
        player.reset();
    }

    public void release() {
        player.release();
    }

    /** Back from the background: rendering resumes (nothing to resume here). */
    public void runInForeground() {
    }

    /** Into the background: rendering stops, sound goes on if asked (nothing plays here). */
    public void runInBackground(boolean keepAudio) {
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getBufferPercentage() {
        return player.getBufferPercentage();
    }
}
