/*
 * Stand-in for the KSYun streamer SDK (com.ksyun.media.streamer), which no registry serves.
 * Only the members the app calls are written.
 */
package com.ksyun.media.streamer.filter.audio;

import java.util.List;

/**
 * The chain of audio filters on a streamer's microphone or background-music path. The stand-in
 * captures no sound, so the chain has nothing to work on.
 */
public class AudioFilterMgt {

    /** Replaces the chain; null or empty leaves the sound as captured. */
    public void setFilter(List<?> filters) {
    }
}
