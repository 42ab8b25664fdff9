/*
 * Event posted on the default EventBus carrying one of eight integer codes, 0 to 7, in tag. Each
 * post method first sets tag to its own code and then posts this very instance, so subscribers
 * tell the cases apart by reading tag.
 */
package com.bratetix.onetwo.module.room.extra;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;

public class DialogData implements Serializable {

    public static final int PUSH_DISCONNECT = 0;
    public static final int ROOM_DISCONNECT = 1;
    public static final int PAYMODE_IN_TIP = 2;
    public static final int PAYMODE_BEGIN_TIP = 3;
    public static final int PAYMODE_END_TIP = 4;
    public static final int DEVICE_ERROR = 5;
    public static final int CUT_OFF = 6;//断网了
    public static final int FORCE_CLOSE = 7;
    /**
     * Holds the last code set; before any post it is 0, the same value as PUSH_DISCONNECT.
     */
    public int tag;

    public void postPushDisconnect() {
        this.tag=PUSH_DISCONNECT;
        // The tag is written before posting because subscribers may read it during the post call
        // itself.
        EventBus.getDefault().post(this);
    }

    public void postRoomDisconnect() {
        this.tag=ROOM_DISCONNECT;
        EventBus.getDefault().post(this);
    }

    public void postPayModeInTip() {
        this.tag=PAYMODE_IN_TIP;
        EventBus.getDefault().post(this);
    }

    public void postPayModeBeginTip() {
        this.tag=PAYMODE_BEGIN_TIP;
        EventBus.getDefault().post(this);
    }

    public void postPayModeEndTip() {
        this.tag=PAYMODE_END_TIP;
        EventBus.getDefault().post(this);
    }
    public void postDeviceError() {
        this.tag=DEVICE_ERROR;
        EventBus.getDefault().post(this);
    }

    public void postCutOff() {
        this.tag=CUT_OFF;
        EventBus.getDefault().post(this);
    }

    public void postForceColse(){
        this.tag=FORCE_CLOSE;
        EventBus.getDefault().post(this);
    }
}
