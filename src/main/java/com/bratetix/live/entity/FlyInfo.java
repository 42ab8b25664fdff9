package com.bratetix.live.entity;

import java.io.Serializable;

/**
 * Common part of the room-wide banners (fly message "SFM" and service announcement "SAN"):
 * the room it was sent in, its text, the sender with his balance left, the anchor's points and
 * balance (BaseConnectActivity.EXCEPTION when the frame has none) and the banner's look.
 */
public abstract class FlyInfo implements Serializable {
    private String roomnumber;
    private String msg;
    private String fromid;
    private String fromname;
    private String fromyue;
    private String topoint;
    private String toyue;
    private CostumFlyMsgExtra extra;

    public String getRoomnumber() {
        return roomnumber;
    }

    public void setRoomnumber(String roomnumber) {
        this.roomnumber = roomnumber;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFromid() {
        return fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }

    public String getFromname() {
        return fromname;
    }

    public void setFromname(String fromname) {
        this.fromname = fromname;
    }

    public String getFromyue() {
        return fromyue;
    }

    public void setFromyue(String fromyue) {
        this.fromyue = fromyue;
    }

    public String getTopoint() {
        return topoint;
    }

    public void setTopoint(String topoint) {
        this.topoint = topoint;
    }

    public String getToyue() {
        return toyue;
    }

    public void setToyue(String toyue) {
        this.toyue = toyue;
    }

    public CostumFlyMsgExtra getExtra() {
        return extra;
    }

    public void setExtra(CostumFlyMsgExtra extra) {
        this.extra = extra;
    }
}
