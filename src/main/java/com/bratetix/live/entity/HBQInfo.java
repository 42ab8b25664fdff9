package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket userInfoUpdate "HBQ": who grabbed a red packet and how much they got.
 */
public class HBQInfo implements Serializable {
    private String username;
    private String userid;
    private String get;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getGet() {
        return get;
    }

    public void setGet(String get) {
        this.get = get;
    }
}
