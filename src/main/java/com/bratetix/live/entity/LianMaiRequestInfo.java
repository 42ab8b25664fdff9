/*
 * Plain serializable holder for the three string fields of a mic invitation, each null until set
 * and never checked.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket userInfoUpdate "lianmai_message": the anchor invites this viewer to link the mic.
 */
public class LianMaiRequestInfo implements Serializable {
    private String userid;
    private String usernumber;
    /**
     * The display name is kept as given, so an empty or null value passes through untouched.
     */
    private String nickname;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsernumber() {
        return usernumber;
    }

    public void setUsernumber(String usernumber) {
        this.usernumber = usernumber;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
