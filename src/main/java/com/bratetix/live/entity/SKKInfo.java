/*
 * Plain serializable holder for the six string fields of a heart sent to the anchor, each null
 * until set.
 */
package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket "kickbackResult" "SKK": a user sent a heart to the anchor.
 */
public class SKKInfo implements Serializable {
    /**
     * Kept as text like every field here; no field is parsed or validated.
     */
    private String roomnumber;
    private String userid;
    private String name;
    /**
     * The level is text, not a number, so a reader must parse it.
     */
    private String level;
    private String img;
    /**
     * Paired with img the same way as in PublicMsg and SGGInfo; both stay null when unset.
     */
    private String imgh;

    public String getRoomnumber() {
        return roomnumber;
    }

    public void setRoomnumber(String roomnumber) {
        this.roomnumber = roomnumber;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getImgh() {
        return imgh;
    }

    public void setImgh(String imgh) {
        this.imgh = imgh;
    }
}
