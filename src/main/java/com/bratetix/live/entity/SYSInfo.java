package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket sendGiftResult "SYS": a system message line.
 */
public class SYSInfo implements Serializable {
    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
