package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "infoAlert": an alert text to show to the user.
 */
public class AlertInfo implements Serializable {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
