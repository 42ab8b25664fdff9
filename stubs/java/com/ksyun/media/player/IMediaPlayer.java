/*
 * Stand-in for the KSYun media player SDK (com.ksyun.media.player), which no registry serves.
 * Only the members the app calls are written.
 */
package com.ksyun.media.player;

/**
 * What a player reports about the stream it plays; handed to the listeners.
 */
public interface IMediaPlayer {

    int getVideoWidth();

    int getVideoHeight();

    /** Length in milliseconds, 0 for a live stream. */
    long getDuration();

    long getCurrentPosition();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }
}
