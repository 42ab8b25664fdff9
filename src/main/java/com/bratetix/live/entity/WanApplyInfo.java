/*
 * Plain serializable holder for a viewer's paid play request: seven string fields, stored and
 * returned unchanged.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "wan_toshow": a viewer asks the anchor for a paid play offer.
 */
public class WanApplyInfo implements Serializable {
    /**
     * id and userid are separate fields, and the class never ties one to the other.
     */
    private String id;
    private String title;
    private String introduce;
    /**
     * The price is text, so a reader must parse it and handle null, empty or non-numeric values
     * itself.
     */
    private String money;
    private String nickname;
    private String userid;
    /**
     * Stored as given; nothing here checks its form or loads it.
     */
    private String avatar;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
