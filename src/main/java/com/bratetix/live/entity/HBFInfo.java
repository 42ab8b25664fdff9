package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Room socket userInfoUpdate "HBF": a red packet was sent. time is the count-down in seconds,
 * uuid the packet to grab, fromyue the sender's balance left; service is true for a packet of
 * the whole service (not only this room). extra is the banner look of the frame.
 */
public class HBFInfo implements Serializable {
    private String time;
    private String fromname;
    private String fromid;
    private String word;
    private String uuid;
    private String fromyue;
    private String roomnumber;
    private boolean service;
    private CostumFlyMsgExtra extra;
    /** The sender's avatar version; the frame carries none, so it stays null. */
    private String avatartime;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFromname() {
        return fromname;
    }

    public void setFromname(String fromname) {
        this.fromname = fromname;
    }

    public String getFromid() {
        return fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFromyue() {
        return fromyue;
    }

    public void setFromyue(String fromyue) {
        this.fromyue = fromyue;
    }

    public String getRoomnumber() {
        return roomnumber;
    }

    public void setRoomnumber(String roomnumber) {
        this.roomnumber = roomnumber;
    }

    public boolean isService() {
        return service;
    }

    public void setService(boolean service) {
        this.service = service;
    }

    public CostumFlyMsgExtra getExtra() {
        return extra;
    }

    public void setExtra(CostumFlyMsgExtra extra) {
        this.extra = extra;
    }

    public String getAvatartime() {
        return avatartime;
    }
}
