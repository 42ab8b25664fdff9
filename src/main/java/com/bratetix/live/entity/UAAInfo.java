package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket userInfoUpdate "UAA": the account logged in elsewhere and this session is cut off.
 */
public class UAAInfo implements Serializable {
    private String userid;
    private String nickname;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
