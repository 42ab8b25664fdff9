/*
 * Stand-in for the KSYun media player SDK (com.ksyun.media.player), which no registry serves.
 * Only the members the app calls are written.
 */
package com.ksyun.media.player;

/**
 * The list of devices whose hardware decoders the player trusts. The stand-in's list is loaded
 * and names no decoder of this device, so playback keeps the software path.
 */
public class KSYHardwareDecodeWhiteList {

    /** Status once the list is loaded. */
    public static final int KSY_STATUS_OK = 12;

    private static final KSYHardwareDecodeWhiteList INSTANCE = new KSYHardwareDecodeWhiteList();

    public static KSYHardwareDecodeWhiteList getInstance() {
        return INSTANCE;
    }

    public int getCurrentStatus() {
        return KSY_STATUS_OK;
    }

    public boolean supportHardwareDecodeH264() {
        return false;
    }

    public boolean supportHardwareDecodeH265() {
        return false;
    }
}
