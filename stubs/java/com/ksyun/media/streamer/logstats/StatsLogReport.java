/*
 * Stand-in for the KSYun streamer SDK (com.ksyun.media.streamer), which no registry serves.
 * Only the members the app calls are written.
 */
package com.ksyun.media.streamer.logstats;

/**
 * The streamer's statistics log. The app only clears its listener.
 */
public class StatsLogReport {

    public interface OnLogEventListener {
        void onLogEvent(StringBuilder log);
    }
}
