/*
 * Stand-in for the KSYun Agora streamer kit (com.ksyun.media.diversity.agorastreamer), which no
 * registry serves. Only the members the app calls are written.
 */
package com.ksyun.media.diversity.agorastreamer.agora.kit;

import android.content.Context;

import com.ksyun.media.streamer.kit.KSYStreamer;

/**
 * The camera streamer with an Agora call (RTC) mixed into the pushed picture: the anchor's and
 * the linked guest's video side by side, for mic linking and PK. The stand-in joins no call:
 * there is no Agora service here, so the pushed picture stays the anchor's alone.
 */
public class KSYAgoraStreamer extends KSYStreamer {

    public KSYAgoraStreamer(Context context) {
        super(context);
    }

    /** Joins the call named channel (the room number, or a "pk" channel). */
    public void startRTC(String channel) {
    }

    public void stopRTC() {
    }

    /** Position of the local picture in the mixed frame, as fractions of it, and its scaling. */
    public void setRTCMainScreenRect(float left, float top, float width, float height, int mode) {
    }

    /** Position of the remote picture in the mixed frame. */
    public void setRTCSubScreenRect(float left, float top, float width, float height, int mode) {
    }

    /** Which picture is the main one (the camera or the remote). */
    public void setRTCMainScreen(int screen) {
    }

    /** Volume of the remote party, 0..1. */
    public void setSpeakerphoneVolume(float volume) {
    }
}
