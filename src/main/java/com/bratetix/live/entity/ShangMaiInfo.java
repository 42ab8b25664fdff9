package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket userInfoUpdate "lianmai_user": a user who joined the mic, with the stream to play and
 * the seat index.
 */
public class ShangMaiInfo implements Serializable {
    private String usernumber;
    private String videourl;
    private int index;

    public String getUsernumber() {
        return usernumber;
    }

    public void setUsernumber(String usernumber) {
        this.usernumber = usernumber;
    }

    public String getVideourl() {
        return videourl;
    }

    public void setVideourl(String videourl) {
        this.videourl = videourl;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
