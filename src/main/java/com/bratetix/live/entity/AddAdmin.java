package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "setadminadd": the user who was made a room admin.
 */
public class AddAdmin implements Serializable {
    private String userid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
