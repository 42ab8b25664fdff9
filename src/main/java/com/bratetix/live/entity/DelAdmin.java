package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "setadmindel": the user whose room admin right was taken away.
 */
public class DelAdmin implements Serializable {
    private String userid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
