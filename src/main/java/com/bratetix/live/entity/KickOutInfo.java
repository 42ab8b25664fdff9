package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "kickOut": the server code and text, and tag 1 (no noble), 2 (no money) or 0.
 */
public class KickOutInfo implements Serializable {
    private String code;
    private String msg;
    private int tag;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }
}
