/*
 * Lazily creates one KSYAgoraStreamer on the first call and returns that same instance to every
 * later caller, whatever context they pass.
 */
package com.bratetix.onetwo.module.room.anchor;

import android.content.Context;

import com.ksyun.media.diversity.agorastreamer.agora.kit.KSYAgoraStreamer;

public class AgoraStreamerHolder {
    private static KSYAgoraStreamer streamer;

    public static KSYAgoraStreamer getStreamer(Context context) {
        if (streamer == null) {
            streamer = new KSYAgoraStreamer(context);
        }
        return streamer;
    }

}
